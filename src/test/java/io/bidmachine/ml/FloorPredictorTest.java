/*
 * Runs whole predictions against the test bundle. It checks that the zip and 7z forms give equal
 * floors and that each FloorSelectionStrategy gives a hand-worked floor. It also covers the random
 * and no-original-floor cases, stored versus per-call params, the backend field list, typed versus
 * map input, and the problem type each failure carries. One predictor, loaded once, serves the
 * tests that need no stored params of their own, and request() hands each test a fresh map to
 * change.
 */
package io.bidmachine.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.bidmachine.config.exceptions.ConfigProviderException;
import io.bidmachine.config.providers.SevenZConfigProvider;
import io.bidmachine.config.providers.ZipConfigProvider;
import io.bidmachine.example.FloorPredictorExample;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Whole jobs through the test bundle (see README). Raw scores per cut (0.1, 0.5, 1, 2, 4) of the
 * request below, from the trees of the five models:
 * is_spend_nurl 2.6, 1.6, 0.8, -0.2, -1.4 -> w = sigmoid = 0.9309, 0.8320, 0.6900, 0.4502, 0.1978;
 * has_good_bids 2.8, 2.8, 1.3, 1.3, -0.2 -> g = 0.9427, 0.9427, 0.7858, 0.7858, 0.4502;
 * spend_nurl -1.0, -0.02, -0.02, 0.98, 0.98 -> spend = exp = 0.3679, 0.9802, 0.9802, 2.6645, 2.6645;
 * lossPrice_lurl 0.47 + 0.25 = 0.72; lossPrice_lurl_aggregated 0.693.
 * Fixed with the defaults (window 3, running minimum, [0, 1]):
 * fw = 0.8814, 0.8176, 0.6574, 0.4460, 0.3240; fg = 0.9427, 0.8904, 0.8381, 0.6739, 0.6180.
 * The original floor 0.2 is below every floor unless a test says otherwise.
 */
class FloorPredictorTest {
    /**
     * Both names end in the version string that getVersion is expected to report.
     */
    static final String ZIP = "src/test/resources/bundle_20240115_103000.zip";
    static final String SEVEN_Z = "src/test/resources/bundle_20240115_103000.7z";
    private static final double EPS = 1e-6;
    private static FloorPredictor predictor;

    @BeforeAll
    static void load() throws FloorPredictorException {
        predictor = new FloorPredictor(ZIP);
    }

    /** The request of {@link FloorPredictorExample#request()} as a map: every other field null. */
    static Map<String, Object> request() {
        // Seeding every InputData field with null makes the map match the typed request, where
        // each setter is called.
        Map<String, Object> m = new HashMap<>();
        for (String f : InputData.getPrivateFields()) {
            m.put(f, null);
        }
        Instant ts = Instant.parse("2024-01-15T20:00:00Z");
        Map<String, Object> ecpmInter = new HashMap<>();
        ecpmInter.put("firstPrices", new float[]{0.5f, 1.5f, 2.0f});
        ecpmInter.put("count", 3);
        // Map.of takes at most ten pairs (exactly the ten here) and rejects null values, so a test
        // that needs a null puts it in afterwards, as randomFloorAndOriginalFloorWithoutOne does
        // for originalFloor.
        m.putAll(Map.of("adt", "inter", "ts", ts, "sessionStart", ts.toEpochMilli() - 120_000,
                "bundle", "com.game.app", "country", "US", "region", "ny", "city", "new york",
                "originalFloor", 0.2, "ecpm_inter", ecpmInter,
                "demandstats_inter", new long[][]{{132, 5, 7}, {80, 1}}));
        // Each call builds a new HashMap, so one test's changes never reach another.
        return m;
    }

    @Test
    void zipAndSevenZGiveTheSameFloorAndVersion() throws FloorPredictorException {
        ZipConfigProvider zip = new ZipConfigProvider(ZIP);
        SevenZConfigProvider sevenZ = new SevenZConfigProvider(SEVEN_Z);
        assertEquals("20240115_103000", zip.getVersion());
        assertEquals("20240115_103000", sevenZ.getVersion());
        // SMART_SPEND, top 3 of g * w * max(cut, spend) over fw, fg: 4 (0.8009), 2 (0.8009),
        // 0.5 (0.7136) -> (4 + 2 + 0.5) / 3
        assertEquals(6.5 / 3, new FloorPredictor(sevenZ).predictBestFloor(request()), EPS);
        // The smoothed arrays fw and fg come from a window-3 mean that shrinks at the ends. For
        // example, fw at 0.1 is (0.9309 + 0.8320) / 2 = 0.8814, and at 0.5 it is (0.9309 + 0.8320
        // + 0.6900) / 3 = 0.8176. Cut 4 then scores 0.6180 × 0.3240 × max(4, 2.6645) = 0.8009.
        assertEquals(6.5 / 3, new FloorPredictor(zip).predictBestFloor(request()), EPS);
        // Given only a path, the constructor chooses the provider for the .7z name by itself.
        assertEquals(6.5 / 3, new FloorPredictor(SEVEN_Z).predictBestFloor(request()), EPS);
    }

    /**
     * Each row gives a strategy, a postprocessingParams JSON and the expected floor; lines
     * starting with # are CsvSource comments that hold the hand-working. The rows also show
     * defaults: SMART_SPEND with {} averages three cuts, so topK defaults to 3, and the
     * original-floor raise stays on until notLessThanOriginalFloor is false.
     */
    @ParameterizedTest(name = "{0} {1}")
    @CsvSource(delimiter = '|', textBlock = """
            # g * w * max(cut, spend): top 3 is 4, 2, 0.5; top 2 is 4 (0.80091) and 2 (0.80086)
            SMART_SPEND                  | {}                                             | 2.1666667
            SMART_SPEND                  | {"topK": 2}                                    | 3
            # g * w * min(cut, spend): 2 (0.6011), 1 (0.5401), 4 (0.5335), 0.5 (0.3640)
            SMART_WIN                    | {}                                             | 2.3333333
            SMART_WIN                    | {"topK": 1}                                    | 2
            # (2.3333 + 2.1667) / 2; top 5 takes every cut for both: (0.1 + 0.5 + 1 + 2 + 4) / 5
            MIDDLE_SMART_WIN_SMART_SPEND | {}                                             | 2.25
            MIDDLE_SMART_WIN_SMART_SPEND | {"topK": 5}                                    | 1.52
            # g * w * cut, unfixed: 0.0878, 0.3922, 0.5422, 0.7075, 0.3562
            PLAIN_WIN                    | {}                                             | 2
            # g * w * spend, unfixed: 0.3228, 0.7688, 0.5315, 0.9426, 0.2373
            PLAIN_SPEND                  | {}                                             | 2
            # the highest cut whose fw reaches 0.4: 2 (0.4460); 0.7: 0.5 (0.8176; 1 has 0.6574)
            REACH_WIN_PROB               | {}                                             | 2
            REACH_WIN_PROB               | {"medProbThreshold": 0.7}                      | 0.5
            # falls of fw over ln(cut): 0.0397, 0.2312, 0.3050, 0.1760, none >= 0.3639 -> 4;
            # with 0.2 the step from 0.5
            SMART_REACH_WIN_PROB         | {}                                             | 4
            SMART_REACH_WIN_PROB         | {"smartReachProbDerivativeThreshold": 0.2}     | 0.5
            # exp(0.72) = 2.054433; times 0.5
            ECPM_PLAIN                   | {}                                             | 2.0544332
            ECPM_PLAIN                   | {"ecpmMultiplier": 0.5}                        | 1.0272166
            # exp(0.693) = 1.999706; capped by floorUpperBound
            ECPM_PLAIN_AGGREGATED        | {}                                             | 1.9997057
            ECPM_PLAIN_AGGREGATED        | {"floorUpperBound": 1.5}                       | 1.5
            # the given 0.2; the fix raises it to 0.2 * 3
            ORIGINAL_FLOOR               | {}                                             | 0.2
            ORIGINAL_FLOOR               | {"originalFloorMultiplier": 3}                 | 0.6
            # floor instead of spend: 2 * cut, raised to the cut, ranks as fg * fw * cut: 4, 2, 1
            SMART_SPEND                  | {"floorInsteadOfSpend": true, "floorInsteadOfSpendMultiplier": 2} | 2.3333333
            # 2.1667 rounded
            SMART_SPEND                  | {"roundToDecimals": 2}                         | 2.17
            # not below 0.2 * 15 = 3, unless turned off
            PLAIN_WIN                    | {"originalFloorMultiplier": 15}                | 3
            PLAIN_WIN                    | {"originalFloorMultiplier": 15, "notLessThanOriginalFloor": false} | 2
            """)
    void strategyPicksTheHandWorkedFloor(FloorSelectionStrategy aStrategy, String aPostprocessing, double aExpected)
            throws FloorPredictorException {
        // An enum's toString is its constant name, the form Gson reads back into
        // FloorSelectionStrategy.
        String json = String.format("{\"floorSelectionStrategy\": \"%s\", \"postprocessingParams\": %s}",
                aStrategy, aPostprocessing);
        // Each row passes its params per call, so the shared predictor's stored params stay the
        // defaults between rows.
        assertEquals(aExpected, predictor.predictBestFloor(request(), json), EPS);
    }

    @Test
    void randomFloorAndOriginalFloorWithoutOne() throws FloorPredictorException {
        // RANDOM_FLOOR is checked against [randomMin, randomMax) over twenty draws: 0.5 is
        // accepted and 2.0 is not.
        String random = "{\"floorSelectionStrategy\": \"RANDOM_FLOOR\", \"postprocessingParams\": {\"randomMin\": 0.5, \"randomMax\": 2.0}}";
        for (int i = 0; i < 20; i++) {
            double floor = predictor.predictBestFloor(request(), random);
            assertTrue(floor >= 0.5 && floor < 2.0, String.valueOf(floor));
        }
        Map<String, Object> noFloor = request();
        // This is set after request() because Map.of refuses nulls; with no original floor and
        // default params, ORIGINAL_FLOOR yields 0.01.
        noFloor.put("originalFloor", null);
        assertEquals(0.01, predictor.predictBestFloor(noFloor, "{\"floorSelectionStrategy\": \"ORIGINAL_FLOOR\"}"), EPS);
    }

    @Test
    void paramsSetLaterReplaceTheStoredOnes() throws FloorPredictorException {
        // Params given to the constructor are stored: PLAIN_WIN picks 2, which is raised to 0.2 ×
        // 15 = 3.
        FloorPredictor p = new FloorPredictor(ZIP, "{\"floorSelectionStrategy\": \"PLAIN_WIN\", \"postprocessingParams\": {\"originalFloorMultiplier\": 15}}");
        assertEquals(3, p.predictBestFloor(request()), EPS);
        // A record replaces the stored params outright, so the multiplier of 15 is gone and
        // PLAIN_WIN's 2 stands.
        p.setMLParams(new MLParams(FloorSelectionStrategy.PLAIN_WIN, PostprocessingParams.defaultValues()));
        assertEquals(2, p.predictBestFloor(request()), EPS);
        // The JSON overload replaces them too: with medProbThreshold 0.7, the highest qualifying
        // cut is 0.5.
        p.setMLParams("{\"floorSelectionStrategy\": \"REACH_WIN_PROB\", \"postprocessingParams\": {\"medProbThreshold\": 0.7}}");
        assertEquals(0.5, p.predictBestFloor(request()), EPS);
        // a per-call JSON leaves the stored params alone
        assertEquals(2, p.predictBestFloor(request(), "{\"floorSelectionStrategy\": \"PLAIN_WIN\"}"), EPS);
        assertEquals(0.5, p.predictBestFloor(request()), EPS);
    }

    @Test
    void fieldsToBeSubmittedAreModelAndMutatorInputsLessComputedOnes() {
        // assertEquals on lists checks order as well. The names are in String order, where an
        // upper-case letter sorts before an underscore, so sessionStart comes before
        // session_depth_inter.
        assertEquals(List.of("adRequestTimestamps_inter", "adRequestTimestamps_rewarded",
                "bid_count_inter_sess", "bid_count_rewarded_sess", "bid_loss_count_inter_sess", "bid_loss_count_rewarded_sess",
                "bid_win_count_inter_sess", "bid_win_count_rewarded_sess",
                "bid_win_cumsum_clearPrice_inter_sess", "bid_win_cumsum_clearPrice_rewarded_sess",
                "bundle", "contype", "country", "demandstats_inter", "demandstats_rewarded", "ecpm_inter", "ecpm_rewarded",
                "flr", "inputlanguage", "lastActivity", "lurl_count_inter_sess", "lurl_count_rewarded_sess",
                "lurl_cumsum_lossPrice_inter_sess", "lurl_cumsum_lossPrice_rewarded_sess", "make", "model",
                "nurl_count_inter_sess", "nurl_count_rewarded_sess", "nurl_cumsum_spend_inter_sess",
                "nurl_cumsum_spend_rewarded_sess", "originalFloor", "region", "sessionStart",
                "session_depth_inter", "session_depth_rewarded", "session_impressions_inter",
                "session_impressions_rewarded", "timezone", "ts"),
                predictor.getFieldsToBeSubmittedByBackend());
    }

    @Test
    void typedInputGivesTheMapsFloorAndNamesMissedSetters() throws FloorPredictorException {
        // The typed request and the map request must give the same floor, so builder input and map
        // input are read alike.
        assertEquals(predictor.predictBestFloor(request()), predictor.predictBestFloor(FloorPredictorExample.request()));
        // Only adt and country are set, so the message must name uncalled setters such as
        // sourceRequestId and ts, but not the called country.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> InputData.builder().adt("inter").country("US").build());
        assertTrue(ex.getMessage().contains("sourceRequestId") && ex.getMessage().contains("ts"), ex.getMessage());
        assertFalse(ex.getMessage().contains("country"), ex.getMessage());
    }

    @Test
    void errorsCarryTheirProblemType() {
        Map<String, Object> partialMetrics = request();
        // avg_real_ecpm_inter is not in the backend field list, and supplying it stops the
        // prediction with MUTATOR_STOPPED.
        partialMetrics.put("avg_real_ecpm_inter", 1.0f);
        assertEquals(FloorPredictorProblemType.MUTATOR_STOPPED,
                assertThrows(FloorPredictorException.class, () -> predictor.predictBestFloor(partialMetrics)).getProblemType());

        Map<String, Object> banner = request();
        // Ad type banner fails under ECPM_PLAIN with MODEL_MISSING_FOR_ADTYPE.
        banner.put("adt", "banner");
        assertEquals(FloorPredictorProblemType.MODEL_MISSING_FOR_ADTYPE, assertThrows(FloorPredictorException.class,
                () -> predictor.predictBestFloor(banner, "{\"floorSelectionStrategy\": \"ECPM_PLAIN\"}")).getProblemType());

        Map<String, Object> withFloor = request();
        // A request that carries flr is refused with IllegalArgumentException, not with a
        // FloorPredictorException.
        withFloor.put("flr", 1.0f);
        assertThrows(IllegalArgumentException.class, () -> predictor.predictBestFloor(withFloor));
        // A .tar path throws IllegalArgumentException, while a .zip path with no file behind it
        // throws ConfigProviderException.
        assertThrows(IllegalArgumentException.class, () -> new FloorPredictor("src/test/resources/bundle.tar"));
        assertThrows(ConfigProviderException.class, () -> new FloorPredictor("src/test/resources/missing.zip"));
    }

    @Test
    void countryWithoutTimezoneStillGetsAFloor() throws FloorPredictorException {
        // Only the country differs from request(). The top PLAIN_SPEND score is now at cut 0.5:
        // sigmoid(2.2) 0.9002 × sigmoid(1.0) 0.7311 × 0.9802 = 0.6451. For US, the same strategy
        // picked 2.
        Map<String, Object> fr = request();
        fr.put("country", "FR");
        // no geo row: client_h is NaN (its tree takes the false leaf), and FR takes the non-US leaves:
        // is_spend_nurl 2.0, 1.0, 0.2, -0.8, -2.0; has_good_bids 2.2, 2.2, 0.7, 0.7, -0.8;
        // g * w * spend = 0.2917, 0.6451, 0.3601, 0.5520, 0.0985 -> 0.5
        assertEquals(0.5, predictor.predictBestFloor(fr, "{\"floorSelectionStrategy\": \"PLAIN_SPEND\"}"), EPS);
    }
}
