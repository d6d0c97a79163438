/*
 * Checks the static floor-choosing functions of Postprocessing on small hand-computed arrays. Each
 * index holds one cut with its matching win, good-bid and spend values. Params come from a JSON
 * fragment through pp, so any field left out keeps its default. The fixSmooth, fixIncreasing and
 * fixBounds switches are turned on one at a time to show what each changes. The comments beside
 * the assertions trace how each expected cut is reached.
 */
package io.bidmachine.ml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

class PostprocessingTest {
    /**
     * Turns all three fixes off so a test sees the raw arrays. Other fields are appended after a
     * comma, or a switch is swapped out with replace.
     */
    private static final String NO_FIXES = "\"fixSmooth\": false, \"fixIncreasing\": false, \"fixBounds\": false";
    /**
     * Tolerance for the double comparisons, since averages such as 8 / 3 and products such as 0.45
     * * 1.5 are not exact in binary.
     */
    private static final double EPS = 1e-9;

    /** Params from the JSON form, every field left out keeping its default. */
    private static PostprocessingParams pp(String aJsonFields) {
        // Wrapping the fields in braces gives a complete JSON object. An empty argument yields all
        // defaults, which pp("") relies on further down.
        return new Gson().fromJson("{" + aJsonFields + "}", PostprocessingParams.class);
    }

    @Test
    void reachWinProbTakesHighestCutReachingThresholdAfterEachFix() {
        // The second call keeps only fixIncreasing, which replaces each chance by the minimum so
        // far. The third keeps only fixSmooth, a moving average whose window shrinks at both ends.
        float[] cuts = {1, 2, 3, 4};
        double[] win = {0.9, 0.3, 0.7, 0.3};
        // The copy lets the last assertion prove that no call, not even the smoothing or
        // running-minimum ones, wrote into the caller's array.
        double[] winCopy = win.clone();
        // medProbThreshold 0.4; unfixed: the last value >= 0.4 is 0.7 at cut 3
        assertEquals(3, Postprocessing.calcReachWinProb(pp(NO_FIXES), cuts, win), EPS);
        // running minimum: 0.9, 0.3, 0.3, 0.3 -> only cut 1
        assertEquals(1, Postprocessing.calcReachWinProb(
                pp("\"fixSmooth\": false, \"fixBounds\": false"), cuts, win), EPS);
        // window 3, cut short at the ends: 0.6, 0.633, 0.433, 0.5 -> cut 4
        assertEquals(4, Postprocessing.calcReachWinProb(
                pp("\"fixIncreasing\": false, \"fixBounds\": false"), cuts, win), EPS);
        // window 1 changes nothing
        assertEquals(3, Postprocessing.calcReachWinProb(pp(NO_FIXES.replace("\"fixSmooth\": false", "\"smoothWindow\": 1")),
                cuts, win), EPS);
        // none reaches 0.95: the lowest cut
        assertEquals(1, Postprocessing.calcReachWinProb(pp(NO_FIXES + ", \"medProbThreshold\": 0.95"), cuts, win), EPS);
        assertArrayEquals(winCopy, win);
    }

    @Test
    void plainStrategiesTakeBestUnfixedScoreLowerCutOnTies() {
        // calcPlainWin scores a cut as good-bid chance times win chance times the cut.
        // calcPlainSpend uses spend in place of the cut. Neither takes params, so no threshold or
        // fix applies.
        float[] cuts = {1, 2, 4};
        double[] goodBids = {1, 1, 1};
        double[] win = {0.9, 0.6, 0.2};
        // win: 0.9 * 1, 0.6 * 2 = 1.2, 0.2 * 4 = 0.8 -> 2
        assertEquals(2, Postprocessing.calcPlainWin(cuts, goodBids, win), EPS);
        // spend: 0.9 * 1, 0.6 * 1, 0.2 * 10 = 2 -> 4
        assertEquals(4, Postprocessing.calcPlainSpend(cuts, goodBids, win, new double[]{1, 1, 10}), EPS);
        // 1 * 1, 0.5 * 2, 0.25 * 4 all equal 1 -> the lower cut
        assertEquals(1, Postprocessing.calcPlainWin(cuts, goodBids, new double[]{1, 0.5, 0.25}), EPS);
        // no fixes: a chance above 1 counts as it is, 3 * 0.2 * 4 = 2.4 -> 4
        assertEquals(4, Postprocessing.calcPlainWin(cuts, new double[]{1, 1, 3}, win), EPS);
    }

    @Test
    void smartStrategiesScoreCandidatesAndAverageTopK() {
        float[] cuts = {1, 2, 3, 4};
        // cut 2 is no candidate: 0.05 < bidProbThreshold 0.1
        double[] goodBids = {0.9, 0.05, 0.9, 0.9};
        double[] win = {0.9, 0.9, 0.5, 0.1};
        // The smart-win score multiplies the chances by min(cut, spend), while the smart-spend
        // score multiplies them by spend alone.
        double[] spend = {1, 5, 1.5, 30};
        String top1 = NO_FIXES + ", \"topK\": 1";
        // win: 0.81 * min(1, 1), 0.45 * min(3, 1.5) = 0.675, 0.09 * min(4, 30) = 0.36 -> 1
        assertEquals(1, Postprocessing.calcSmartWin(pp(top1), cuts, goodBids, win, spend), EPS);
        // spend: 0.81, 0.675, 0.09 * 30 = 2.7 -> 4
        assertEquals(4, Postprocessing.calcSmartSpend(pp(top1), cuts, goodBids, win, spend), EPS);
        // With topK 1 the result is 2.5, midway between the smart-win pick 1 and the smart-spend
        // pick 4.
        assertEquals(2.5, Postprocessing.calcMiddleSmartSpendSmartWin(pp(top1), cuts, goodBids, win, spend), EPS);
        // top 2 by spend: 4 and 1; more than the candidates: all three, (1 + 3 + 4) / 3
        assertEquals(2.5, Postprocessing.calcSmartSpend(pp(NO_FIXES + ", \"topK\": 2"), cuts, goodBids, win, spend), EPS);
        // A topK larger than the three candidates averages all of them instead of failing.
        assertEquals(8 / 3.0, Postprocessing.calcSmartSpend(pp(NO_FIXES + ", \"topK\": 9"), cuts, goodBids, win, spend), EPS);
        // no candidate: the lowest cut
        assertEquals(1, Postprocessing.calcSmartSpend(pp(top1), cuts, new double[]{0.05, 0.05, 0.05, 0.05}, win, spend), EPS);
        // equal scores 0.5 * 1 = 0.25 * 2 = 0.125 * 4: the lower cut first
        float[] tieCuts = {1, 2, 4};
        double[] ones = {1, 1, 1};
        double[] tieWin = {0.5, 0.25, 0.125};
        // Spend equals the cut here, so the smart-spend scores tie exactly like the win scores.
        double[] tieSpend = {1, 2, 4};
        assertEquals(1, Postprocessing.calcSmartSpend(pp(top1), tieCuts, ones, tieWin, tieSpend), EPS);
        // With topK 2 the tied cuts 1 and 2 are taken, giving 1.5, which shows that ties are
        // ranked by ascending cut.
        assertEquals(1.5, Postprocessing.calcSmartSpend(pp(NO_FIXES + ", \"topK\": 2"), tieCuts, ones, tieWin, tieSpend), EPS);
    }

    @Test
    void smartBoundsClampChancesRaiseSpendAndCapCandidates() {
        float[] cuts = {1, 2, 3, 4};
        double[] goodBids = {0.9, 0.05, 0.9, 0.9};
        double[] win = {0.9, 0.9, 0.5, 0.1};
        // Spend is below the cut at cuts 3 and 4, so raising it to the cut under fixBounds changes
        // the scores.
        double[] lowSpend = {1, 5, 0.5, 2};
        // Smoothing and the monotone fix are off, so only fixBounds and its bound vary between the
        // calls.
        String off = "\"fixSmooth\": false, \"fixIncreasing\": false, \"topK\": 1";
        // no bounds: 0.81, 0.45 * 0.5, 0.09 * 2 -> 1
        assertEquals(1, Postprocessing.calcSmartSpend(pp(off + ", \"fixBounds\": false"), cuts, goodBids, win, lowSpend), EPS);
        // spend raised to the cut: 0.81, 0.45 * 3 = 1.35, 0.09 * 4 -> 3
        assertEquals(3, Postprocessing.calcSmartSpend(pp(off), cuts, goodBids, win, lowSpend), EPS);
        // floorUpperBound 2.5 leaves only cut 1
        assertEquals(1, Postprocessing.calcSmartSpend(pp(off + ", \"floorUpperBound\": 2.5"), cuts, goodBids, win, lowSpend), EPS);
        // a chance of 3 clamped to 1: 1 * 1 * 2 ties 1 * 1 * max(1, 2) -> 1; unclamped 3 -> 2
        float[] two = {1, 2};
        double[] goodBidsOver = {1, 3};
        double[] ones = {1, 1};
        double[] spend = {2, 1};
        assertEquals(1, Postprocessing.calcSmartSpend(pp(off), two, goodBidsOver, ones, spend), EPS);
        assertEquals(2, Postprocessing.calcSmartSpend(pp(off + ", \"fixBounds\": false"), two, goodBidsOver, ones, spend), EPS);
        // The spend array still holds {2, 1} after the bounded call, so raising spend to the cut
        // does not write back into the caller's array.
        assertArrayEquals(new double[]{2, 1}, spend);
    }

    @Test
    void smartReachWinProbStopsWhereChanceFallsFast() {
        float[] cuts = {1, 2, 4, 8};
        // calcSmartReachWinProb divides the fall in win chance between neighbouring cuts by the
        // step in ln(cut), or in the cut. It returns the lower cut of the first step whose fall
        // reaches the threshold, or the highest cut when none does.
        double[] win = {0.9, 0.85, 0.5, 0.1};
        // over ln(cut), steps of ln 2 = 0.693: falls 0.072, 0.505, 0.577; the first >= 0.3639 -> 2
        assertEquals(2, Postprocessing.calcSmartReachWinProb(pp(NO_FIXES), cuts, win), EPS);
        // over the cut: falls 0.05, 0.175, 0.1, none >= 0.3639 -> the highest cut
        assertEquals(8, Postprocessing.calcSmartReachWinProb(
                pp(NO_FIXES + ", \"smartReachProbUseLogScaleDerivative\": false"), cuts, win), EPS);
        // relative: 0.9 * 0.577 = 0.519 -> the step from 4
        String relative = NO_FIXES + ", \"smartReachProbUseRelativeThreshold\": true, \"smartReachProbDerivativeThreshold\": 0.9";
        // In relative mode the limit is the factor times the largest fall, so only the step from 4
        // to 8 (0.577) reaches 0.519.
        assertEquals(4, Postprocessing.calcSmartReachWinProb(pp(relative), cuts, win), EPS);
        // derivatives no lower than -0.5: falls 0.072, 0.5, 0.5, limit 0.45 -> 2
        assertEquals(2, Postprocessing.calcSmartReachWinProb(
                pp(relative + ", \"smartReachProbDerivativeMinValue\": -0.5"), cuts, win), EPS);
    }

    @Test
    void ecpmAndOriginalFloorFix() {
        // 2 * 1.5, capped by floorUpperBound only with fixBounds
        assertEquals(3, Postprocessing.calcEcpm(pp("\"ecpmMultiplier\": 1.5"), 2), EPS);
        assertEquals(2.5, Postprocessing.calcEcpm(pp("\"ecpmMultiplier\": 1.5, \"floorUpperBound\": 2.5"), 2), EPS);
        assertEquals(3, Postprocessing.calcEcpm(pp("\"ecpmMultiplier\": 1.5, \"floorUpperBound\": 2.5, \"fixBounds\": false"), 2), EPS);

        // With defaults, a predicted floor of 1 below an original floor of 2 is raised to 2. The
        // fix keeps the larger of the prediction and the original times originalFloorMultiplier.
        assertEquals(2, Postprocessing.applyOriginalFloorFix(1, pp(""), 2), EPS);
        // 2 * 0.4 = 0.8 < 1
        assertEquals(1, Postprocessing.applyOriginalFloorFix(1, pp("\"originalFloorMultiplier\": 0.4"), 2), EPS);
        // A NaN original floor leaves the prediction as it is, and turning
        // notLessThanOriginalFloor off disables the raise altogether.
        assertEquals(1, Postprocessing.applyOriginalFloorFix(1, pp(""), Double.NaN), EPS);
        assertEquals(1, Postprocessing.applyOriginalFloorFix(1, pp("\"notLessThanOriginalFloor\": false"), 2), EPS);
    }
}
