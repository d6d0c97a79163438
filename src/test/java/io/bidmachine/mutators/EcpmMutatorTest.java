/*
 * Checks that EcpmMutator turns the price history of each ad type, inter and rewarded, into six
 * eCPM metrics suffixed with the type. It also accepts those metrics when they are already
 * present. A history map holds a total count, up to five first prices and the latest prices, and
 * the metrics are computed from the last five prices overall. Input the mutator cannot reconcile
 * stops the record instead of throwing.
 */
package io.bidmachine.mutators;

import static io.bidmachine.mutators.TestRecords.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.bidmachine.data.FeatureRecord;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EcpmMutatorTest {
    private final EcpmMutator mutator = new EcpmMutator("ecpm");

    /**
     * Builds a history map in the shape the mutator reads. A null array stands for prices that are
     * absent.
     */
    private static Map<String, Object> history(int aCount, float[] aFirst, float[] aLast) {
        Map<String, Object> m = new HashMap<>();
        m.put("count", aCount);
        m.put("firstPrices", aFirst);
        m.put("lastPrices", aLast);
        return m;
    }

    @Test
    void lastFivePricesGiveTheMetrics() {
        // count 7: the tail of the first five and both last ones, 3, 4, 5, 6, 7
        FeatureRecord fr = mutator.mutate(record("ecpm_inter", history(7, new float[]{1, 2, 3, 4, 5}, new float[]{6, 7}),
                "ecpm_rewarded", history(12, new float[]{9, 9, 9, 9, 9}, new float[]{1, 2, 4})));
        assertEquals(7f, fr.get("last_real_ecpm_inter"));
        assertEquals(5f, fr.get("avg_real_ecpm_inter"));
        // The three-price window is (5 + 6 + 7) / 3, and the overall average over 3 to 7 is 5.
        assertEquals(6f, fr.get("avg_real_ecpm_w3_inter"));
        // 2 * 7 - 6; 7 + (7 - 6) + ((7 - 6) - (6 - 5))
        assertEquals(8f, fr.get("real_ecpm_lin_pred_l2_inter"));
        assertEquals(8f, fr.get("real_ecpm_newt_pred_l3_inter"));
        // count 10 or more: the last prices 1, 2, 4; newton 4 + 2 + (2 - 1)
        assertEquals(7f, fr.get("real_ecpm_newt_pred_l3_rewarded"));
        // The five-price average covers only the three prices known, (1 + 2 + 4) / 3.
        assertEquals(7f / 3, (float) fr.get("avg_real_ecpm_w5_rewarded"), 1e-6);
        // one price: the linear prediction is the price itself
        FeatureRecord one = mutator.mutate(record("ecpm_inter", history(1, new float[]{2}, null), "ecpm_rewarded", null));
        assertEquals(2f, one.get("real_ecpm_lin_pred_l2_inter"));
    }

    @Test
    void noHistoryGivesNaNs() {
        // A count of 0 for inter and a null rewarded history both give NaN for every metric, and
        // the record goes on.
        FeatureRecord fr = mutator.mutate(record("ecpm_inter", history(0, null, null), "ecpm_rewarded", null));
        for (String m : EcpmMutator.ECPM_METRICS) {
            assertTrue(Float.isNaN((Float) fr.get(m + "_inter")), m);
            assertTrue(Float.isNaN((Float) fr.get(m + "_rewarded")), m);
        }
        assertFalse(fr.isStopped());
    }

    @Test
    void inconsistentInputStops() {
        // some but not all metrics
        assertTrue(mutator.mutate(record("ecpm_inter", null, "avg_real_ecpm_inter", 1f)).isStopped());
        // neither history nor metrics
        assertTrue(mutator.mutate(record("ecpm_inter", null)).isStopped());
        // a history and the metrics
        FeatureRecord both = record("ecpm_inter", null, "ecpm_rewarded", null);
        for (String m : EcpmMutator.ECPM_METRICS) {
            both.put(m + "_rewarded", 1f);
        }
        // The rewarded key together with all rewarded metrics is ambiguous and stops the record
        // too.
        assertTrue(mutator.mutate(both).isStopped());
        // count 3 but two prices
        assertTrue(mutator.mutate(record("ecpm_inter", history(3, new float[]{1, 2}, null), "ecpm_rewarded", null)).isStopped());
        // all six metrics instead of the history is fine
        FeatureRecord ready = record("ecpm_inter", null);
        for (String m : EcpmMutator.ECPM_METRICS) {
            ready.put(m + "_rewarded", 1f);
        }
        // The rewarded key is absent, and the six metrics already present stand in for it.
        assertFalse(mutator.mutate(ready).isStopped());
    }
}
