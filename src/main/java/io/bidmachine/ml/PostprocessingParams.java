/*
 * Holds the twenty tuning values of a prediction postprocessing step as one mutable object. Each
 * field starts from a default in its initializer; the no-argument constructor and defaultValues
 * keep those defaults, while the long constructor replaces every field at once. After construction
 * only fixSmooth, fixIncreasing, fixBounds and originalFloorMultiplier can be changed, through
 * their setters, and all other values can only be read through getters. toString prints every
 * field for logging.
 */
package io.bidmachine.ml;

public class PostprocessingParams {
  /**
   * These initializers are the only source of defaults: the no-argument constructor sets nothing
   * else, and the full constructor overwrites all of them.
   */
  private boolean fixSmooth = true;
  private boolean fixIncreasing = true;
  private boolean fixBounds = true;
  private int smoothWindow = 3;
  private int  topK = 3;
  private double bidProbThreshold = 0.1;
  private double medProbThreshold = 0.4;
  private double floorUpperBound = 1_000_000;
  private boolean floorInsteadOfSpend = false;
  private double floorInsteadOfSpendMultiplier = 1;
  private double ecpmMultiplier = 1;

  private double randomMin = 0.0; // lowest random value
  private double randomMax = 1.0; // highest random value

  private boolean notLessThanOriginalFloor = true;
  private double originalFloorMultiplier = 1;

  private int roundToDecimals = -1;

  private double smartReachProbDerivativeThreshold = 0.3639;
  private double smartReachProbDerivativeMinValue = -1.0;
  private boolean smartReachProbUseLogScaleDerivative = true;
  private boolean smartReachProbUseRelativeThreshold = false; // if true, derivative threshold is a relative value

  /**
   * Leaves every field at its initializer value, exactly as defaultValues does.
   */
  public PostprocessingParams() {
  }

  /**
   * Builds a new instance on every call, so a caller that flips a flag through a setter never
   * alters the defaults seen by other callers.
   */
  public static PostprocessingParams defaultValues() {
    return new PostprocessingParams();
  }

  /**
   * Assigns all twenty fields positionally, with no checks or clamping, so values such as a
   * negative window or randomMin above randomMax are kept as given. The parameter order differs
   * from the field declarations: notLessThanOriginalFloor, originalFloorMultiplier and
   * roundToDecimals come before randomMin and randomMax. Many neighbouring parameters share a type
   * (double or boolean), so two swapped arguments still compile.
   */
  public PostprocessingParams(boolean fixSmooth, boolean fixIncreasing, boolean fixBounds,
                              int smoothWindow, int topK, double bidProbThreshold, double medProbThreshold, 
                              double floorUpperBound, boolean floorInsteadOfSpend,
                              double floorInsteadOfSpendMultiplier, double ecpmMultiplier,
                              boolean notLessThanOriginalFloor,
                              double originalFloorMultiplier,
                              int roundToDecimals,
                              double randomMin, double randomMax,
                              double smartReachProbDerivativeThreshold,
                              double smartReachProbDerivativeMinValue,
                              boolean smartReachProbUseLogScaleDerivative,
                              boolean smartReachProbUseRelativeThreshold) {
    this.fixSmooth = fixSmooth;
    this.fixIncreasing = fixIncreasing;
    this.fixBounds = fixBounds;
    this.smoothWindow = smoothWindow;
    this.topK = topK;
    this.bidProbThreshold = bidProbThreshold;
    this.medProbThreshold = medProbThreshold;
    this.floorUpperBound = floorUpperBound;
    this.floorInsteadOfSpend = floorInsteadOfSpend;
    this.floorInsteadOfSpendMultiplier = floorInsteadOfSpendMultiplier;
    this.ecpmMultiplier = ecpmMultiplier;
    this.notLessThanOriginalFloor = notLessThanOriginalFloor;
    this.originalFloorMultiplier = originalFloorMultiplier;
    this.roundToDecimals = roundToDecimals;

    this.randomMin = randomMin;
    this.randomMax = randomMax;

    this.smartReachProbDerivativeThreshold = smartReachProbDerivativeThreshold;
    this.smartReachProbDerivativeMinValue = smartReachProbDerivativeMinValue;
    this.smartReachProbUseLogScaleDerivative = smartReachProbUseLogScaleDerivative;
    this.smartReachProbUseRelativeThreshold = smartReachProbUseRelativeThreshold;
  }

  public boolean isFixSmooth() {
    return fixSmooth;
  }

  /**
   * This is one of only four setters; because the object is mutable, a change here is seen by
   * every holder of this same instance.
   */
  public void setFixSmooth(boolean aFixSmooth) {
    fixSmooth = aFixSmooth;
  }

  /**
   * Declared among the flag setters, but it changes the multiplier that getOriginalFloorMultiplier
   * returns; like the other setters it does no range check.
   */
  public void setOriginalFloorMultiplier(double aOriginalFloorMultiplier) {
    originalFloorMultiplier = aOriginalFloorMultiplier;
  }

  public boolean isFixIncreasing() {
    return fixIncreasing;
  }

  public void setFixIncreasing(boolean aFixIncreasing) {
    fixIncreasing = aFixIncreasing;
  }

  public boolean isFixBounds() {
    return fixBounds;
  }

  public void setFixBounds(boolean aFixBounds) {
    fixBounds = aFixBounds;
  }

  public int getSmoothWindow() {
    return smoothWindow;
  }

  public int getTopK() {
    return topK;
  }

  public double getBidProbThreshold() {
    return bidProbThreshold;
  }

  public double getMedProbThreshold() {
    return medProbThreshold;
  }

  public double getFloorUpperBound() {
    return floorUpperBound;
  }

  public double getEcpmMultiplier() {
    return ecpmMultiplier;
  }

  public boolean isNotLessThanOriginalFloor() {
    return notLessThanOriginalFloor;
  }

  public double getOriginalFloorMultiplier() {
    return originalFloorMultiplier;
  }

  public boolean isFloorInsteadOfSpend() {
    return floorInsteadOfSpend;
  }

	public double getFloorInsteadOfSpendMultiplier() {
		return floorInsteadOfSpendMultiplier;
	}

  public int getRoundToDecimals() {
    return roundToDecimals;
  }

  public double getSmartReachProbDerivativeThreshold() {
    return smartReachProbDerivativeThreshold;
  }

  public double getSmartReachProbDerivativeMinValue() {
    return smartReachProbDerivativeMinValue;
  }

  /**
   * The boolean getters for the smartReachProb settings use a get prefix rather than is, so code
   * that finds accessors by name must use these exact names.
   */
  public boolean getSmartReachProbUseLogScaleDerivative() {
    return smartReachProbUseLogScaleDerivative;
  }

  public boolean getSmartReachProbUseRelativeThreshold() {
    return smartReachProbUseRelativeThreshold;
  }

  public double getRandomMin() {
    return randomMin;
  }

  public double getRandomMax() {
    return randomMax;
  }

  @Override
  public String toString() {
      // Fields are listed in constructor parameter order rather than declaration order, so a
      // logged line can be matched against the full constructor argument by argument. Any new
      // field has to be added here by hand.
      return "PostprocessingParams{" +
              "fixSmooth=" + fixSmooth +
              ", fixIncreasing=" + fixIncreasing +
              ", fixBounds=" + fixBounds +
              ", smoothWindow=" + smoothWindow +
              ", topK=" + topK +
              ", bidProbThreshold=" + bidProbThreshold +
              ", medProbThreshold=" + medProbThreshold +
              ", floorUpperBound=" + floorUpperBound +
              ", floorInsteadOfSpend=" + floorInsteadOfSpend +
              ", floorInsteadOfSpendMultiplier=" + floorInsteadOfSpendMultiplier +
              ", ecpmMultiplier=" + ecpmMultiplier +
              ", notLessThanOriginalFloor=" + notLessThanOriginalFloor +
              ", originalFloorMultiplier=" + originalFloorMultiplier +
              ", roundToDecimals=" + roundToDecimals +
              ", randomMin=" + randomMin +
              ", randomMax=" + randomMax +
              ", smartReachProbDerivativeThreshold=" + smartReachProbDerivativeThreshold +
              ", smartReachProbDerivativeMinValue=" + smartReachProbDerivativeMinValue +
              ", smartReachProbUseLogScaleDerivative=" + smartReachProbUseLogScaleDerivative +
              ", smartReachProbUseRelativeThreshold=" + smartReachProbUseRelativeThreshold +
              '}';
  }
}
