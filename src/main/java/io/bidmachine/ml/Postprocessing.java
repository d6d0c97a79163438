package io.bidmachine.ml;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Turns the per-cut predictions of the models into one floor, as the floor selection strategies
 * of {@link FloorPredictor#predictBestFloor} need it. The cuts are ascending, and every array
 * holds one value per cut, in cut order. The caller's arrays are never changed: the fixes work on
 * copies.
 */
public class Postprocessing {

    private Postprocessing() {}

    /**
     * A fixed copy of the chances: smoothed over a window centred on each cut, then made
     * non-increasing from the lowest cut up, then clamped into [0, 1], each as the params turn it
     * on.
     */
    private static double[] fixProbabilities(PostprocessingParams aPp, double[] aProbs) {
        int n = aProbs.length;
        double[] result = aProbs.clone();
        int window = aPp.getSmoothWindow();
        if (aPp.isFixSmooth() && window > 1) {
            for (int i = 0; i < n; i++) {
                int from = Math.max(0, i - window / 2);
                int to = Math.min(n - 1, i + window / 2);
                double sum = 0;
                for (int j = from; j <= to; j++) {
                    sum += aProbs[j];
                }
                result[i] = sum / (to - from + 1);
            }
        }
        if (aPp.isFixIncreasing()) {
            // A higher floor never raises a chance.
            for (int i = 1; i < n; i++) {
                result[i] = Math.min(result[i], result[i - 1]);
            }
        }
        if (aPp.isFixBounds()) {
            for (int i = 0; i < n; i++) {
                result[i] = Math.min(Math.max(result[i], 0.0), 1.0);
            }
        }
        return result;
    }

    /**
     * Per cut: the chance of good bids times the win probability times what the cut earns.
     */
    private static double[] scores(double[] aProbHasGoodBids, double[] aProbIsSpendNurl, double[] aIncome) {
        double[] result = new double[aIncome.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = aProbHasGoodBids[i] * aProbIsSpendNurl[i] * aIncome[i];
        }
        return result;
    }

    /**
     * Both chances fixed; the mean of the cuts of the topK best-scoring candidates (equal scores:
     * the lower cut first). A candidate has good bids at least as likely as bidProbThreshold and,
     * with fixBounds, is not above floorUpperBound. No candidate: the lowest cut.
     */
    private static double smartTopK(PostprocessingParams aPp, float[] aCuts, double[] aProbHasGoodBids,
                                    double[] aProbIsSpendNurl, double[] aIncome) {
        double[] goodBids = fixProbabilities(aPp, aProbHasGoodBids);
        double[] scores = scores(goodBids, fixProbabilities(aPp, aProbIsSpendNurl), aIncome);
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < aCuts.length; i++) {
            boolean aboveBound = aPp.isFixBounds() && aCuts[i] > aPp.getFloorUpperBound();
            if (goodBids[i] >= aPp.getBidProbThreshold() && !aboveBound) {
                candidates.add(i);
            }
        }
        if (candidates.isEmpty()) {
            return aCuts[0];
        }
        // The sort is stable, so among equal scores the lower cut stays first.
        candidates.sort(Comparator.<Integer>comparingDouble(i -> scores[i]).reversed());
        int k = Math.min(aPp.getTopK(), candidates.size());
        double sum = 0;
        for (int i = 0; i < k; i++) {
            sum += aCuts[candidates.get(i)];
        }
        return sum / k;
    }

    /**
     * The cut with the highest expected income if a win pays the floor; no fixes; equal scores:
     * the lower cut.
     */
    public static double calcPlainWin(float[] aCuts, double[] aProbHasGoodBids, double[] aProbIsSpendNurl) {
        double[] income = new double[aCuts.length];
        for (int i = 0; i < aCuts.length; i++) {
            income[i] = aCuts[i];
        }
        return calcPlainSpend(aCuts, aProbHasGoodBids, aProbIsSpendNurl, income);
    }

    /**
     * The cut with the highest expected spend; no fixes; equal scores: the lower cut.
     */
    public static double calcPlainSpend(float[] aCuts, double[] aProbHasGoodBids, double[] aProbIsSpendNurl,
                                        double[] aPredictedSpend) {
        double[] scores = scores(aProbHasGoodBids, aProbIsSpendNurl, aPredictedSpend);
        int best = 0;
        for (int i = 1; i < scores.length; i++) {
            if (scores[i] > scores[best]) {
                best = i;
            }
        }
        return aCuts[best];
    }

    /**
     * Top K by expected income, where a floor earns no more than the win pays.
     */
    public static double calcSmartWin(PostprocessingParams aPp, float[] aCuts, double[] aProbHasGoodBids,
                                      double[] aProbIsSpendNurl, double[] aPredictedSpend) {
        double[] income = new double[aCuts.length];
        for (int i = 0; i < aCuts.length; i++) {
            income[i] = Math.min(aCuts[i], aPredictedSpend[i]);
        }
        return smartTopK(aPp, aCuts, aProbHasGoodBids, aProbIsSpendNurl, income);
    }

    /**
     * Top K by expected spend; with fixBounds a win at a floor pays at least the floor.
     */
    public static double calcSmartSpend(PostprocessingParams aPp, float[] aCuts, double[] aProbHasGoodBids,
                                        double[] aProbIsSpendNurl, double[] aPredictedSpend) {
        double[] spend = aPredictedSpend.clone();
        if (aPp.isFixBounds()) {
            for (int i = 0; i < aCuts.length; i++) {
                spend[i] = Math.max(spend[i], aCuts[i]);
            }
        }
        return smartTopK(aPp, aCuts, aProbHasGoodBids, aProbIsSpendNurl, spend);
    }

    /**
     * The mean of {@link #calcSmartWin} and {@link #calcSmartSpend} on the same arguments.
     */
    public static double calcMiddleSmartSpendSmartWin(PostprocessingParams aPp, float[] aCuts, double[] aProbHasGoodBids,
                                                      double[] aProbIsSpendNurl, double[] aPredictedSpend) {
        return (calcSmartWin(aPp, aCuts, aProbHasGoodBids, aProbIsSpendNurl, aPredictedSpend)
                + calcSmartSpend(aPp, aCuts, aProbHasGoodBids, aProbIsSpendNurl, aPredictedSpend)) / 2;
    }

    /**
     * The highest cut whose fixed win probability still reaches medProbThreshold; none: the lowest
     * cut.
     */
    public static double calcReachWinProb(PostprocessingParams aPp, float[] aCuts, double[] aProbIsSpendNurl) {
        double[] p = fixProbabilities(aPp, aProbIsSpendNurl);
        for (int i = p.length - 1; i >= 0; i--) {
            if (p[i] >= aPp.getMedProbThreshold()) {
                return aCuts[i];
            }
        }
        return aCuts[0];
    }

    /**
     * The cut where the fixed win probability starts to fall fast: the first step whose fall (the
     * negated derivative over the cut or its logarithm, the derivative no lower than
     * smartReachProbDerivativeMinValue) reaches the threshold, absolute or relative to the
     * steepest fall. No such step: the highest cut.
     */
    public static double calcSmartReachWinProb(PostprocessingParams aPp, float[] aCuts, double[] aProbIsSpendNurl) {
        double[] p = fixProbabilities(aPp, aProbIsSpendNurl);
        int steps = aCuts.length - 1;
        double[] fall = new double[Math.max(steps, 0)];
        double steepest = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < steps; i++) {
            double x0 = aPp.getSmartReachProbUseLogScaleDerivative() ? Math.log(aCuts[i]) : aCuts[i];
            double x1 = aPp.getSmartReachProbUseLogScaleDerivative() ? Math.log(aCuts[i + 1]) : aCuts[i + 1];
            fall[i] = -Math.max((p[i + 1] - p[i]) / (x1 - x0), aPp.getSmartReachProbDerivativeMinValue());
            steepest = Math.max(steepest, fall[i]);
        }
        double limit = aPp.getSmartReachProbDerivativeThreshold();
        if (aPp.getSmartReachProbUseRelativeThreshold()) {
            limit *= steepest;
        }
        for (int i = 0; i < steps; i++) {
            if (fall[i] >= limit) {
                return aCuts[i];
            }
        }
        return aCuts[aCuts.length - 1];
    }

    /**
     * The predicted eCPM times ecpmMultiplier; with fixBounds no more than floorUpperBound.
     */
    public static double calcEcpm(PostprocessingParams aPp, double aPredictedEcpm) {
        double result = aPredictedEcpm * aPp.getEcpmMultiplier();
        return aPp.isFixBounds() ? Math.min(result, aPp.getFloorUpperBound()) : result;
    }

    /**
     * With notLessThanOriginalFloor and a known (not NaN) original floor, the result is raised to
     * at least the original floor times originalFloorMultiplier.
     */
    public static double applyOriginalFloorFix(double aResult, PostprocessingParams aPp, double aOriginalFloor) {
        if (aPp.isNotLessThanOriginalFloor() && !Double.isNaN(aOriginalFloor)) {
            return Math.max(aResult, aOriginalFloor * aPp.getOriginalFloorMultiplier());
        }
        return aResult;
    }
}
