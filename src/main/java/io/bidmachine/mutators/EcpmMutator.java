/*
 * Derives six real-eCPM features for each of the ad types "inter" and "rewarded" from a price
 * history stored in the record. For each ad type, mutate needs either the input map under
 * "ecpm_<adtype>" or the full set of six precomputed metric keys. It stops the record when it
 * finds a partial set, both, or neither. With the input map, processEcpm picks a window of at most
 * five prices and calcRealEcpmFeaturesRowByRow turns it into the last value, averages and two
 * extrapolations. A null map or an empty history writes NaN instead, and the first stop ends
 * mutate before later ad types.
 */
package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;
import io.bidmachine.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EcpmMutator extends BaseMutator implements Mutator {
    public static final String[] ECPM_AD_TYPES = {"inter", "rewarded"};

    /**
     * Each name gets the suffix "_<adtype>"; mutate compares the number of found keys with this
     * array's length (6) to tell a full set from a partial one.
     */
    public static final String[] ECPM_METRICS = {"last_real_ecpm", "avg_real_ecpm", "avg_real_ecpm_w3", "avg_real_ecpm_w5", "real_ecpm_lin_pred_l2", "real_ecpm_newt_pred_l3"};

    @Override
    public Set<String> infoCalcFeatures() {
        // Each of the six metric names suffixed with each ad type: 12 keys.
        HashSet<String> features = new HashSet<>();
        for (String adtype : ECPM_AD_TYPES) {
            for (String m : ECPM_METRICS) {
                features.add(m + "_" + adtype);
            }
        }
        return features;
    }


    @Override
    public Set<String> infoInputFeatures() {
        HashSet<String> features = new HashSet<>();
        for (String adt : ECPM_AD_TYPES) {
            features.add("ecpm_" + adt);
        }
        return features;
    }

    public EcpmMutator(String aID) {
        super(aID);
    }

    private void fillNaN(FeatureRecord aFeatureRecord, String aAdType) {
        for (String metric : ECPM_METRICS) {
            aFeatureRecord.put(metric + "_" + aAdType, Float.NaN);
        }
    }

    // If any of ecpm metrics found for a given adtype, this function returns them as a list, otherwise null.
    private List<String> readyMetricsKeysGet(FeatureRecord aFeatureRecord, String aAdType) {
        // Stays null when no key matches, which mutate counts as zero found metrics.
        List<String> result = null;
        for (String metric : ECPM_METRICS) {
            if (aFeatureRecord.containsKey(metric + "_" + aAdType)) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(metric);
            }
        }
        return result;
    }


    private Map<String, Object> calcRealEcpmFeaturesRowByRow(
            float[] aPrices,
            String aAdType    // Use only for constructing names of keys in the resulting map
    ) {
        float last_elem_col = aPrices[aPrices.length - 1];
        // if there are no second-last and third-last elements, we have to replace them by NaNs.

        float second_last_elem_col = aPrices.length >= 2 ? aPrices[aPrices.length - 2] : Float.NaN;
        float third_last_elem_col = aPrices.length >= 3 ? aPrices[aPrices.length - 3] : Float.NaN;
        // This is a linear extrapolation clamped at zero: for [3, 5] it gives max(10 - 3, 0) = 7.
        // A single price leaves it NaN because second_last is NaN, so lin_pred_real_ecpm falls
        // back to the last price.
        float lin_pred_col = Math.max(2 * last_elem_col - second_last_elem_col, 0f);
        float lin_pred_real_ecpm_col = aPrices.length > 1 ? lin_pred_col : last_elem_col;

        float d1_col = (second_last_elem_col - third_last_elem_col);
        float d2_col = (last_elem_col - second_last_elem_col);
        float d2_2_col = (d2_col - d1_col);
        // Second-order Newton step: for [2, 3, 5], d1 = 1, d2 = 2 and d2_2 = 1, so newt = max(5 +
        // 2 + 1, 0) = 8; with fewer than three prices a NaN term makes this NaN.
        float newt_pred_col = Math.max(last_elem_col + d2_col + d2_2_col, 0f);

        // The 2nd-order term can be only calculated if there are three elements in the sequence.
        // So we use newt_pred only when there are 3+ elements in the sequence, otherwise we use lin_pred
        float newt_pred_real_ecpm_col = aPrices.length > 2 ? newt_pred_col : lin_pred_real_ecpm_col;

        return Map.ofEntries(
                Map.entry("last_real_ecpm_" + aAdType, last_elem_col),
                Map.entry("avg_real_ecpm_" + aAdType, avg(aPrices)),
                Map.entry("avg_real_ecpm_w3_" + aAdType, dynamicAvg(aPrices, 3)),
                Map.entry("avg_real_ecpm_w5_" + aAdType, dynamicAvg(aPrices, 5)),
                Map.entry("real_ecpm_lin_pred_l2_" + aAdType, lin_pred_real_ecpm_col),
                Map.entry("real_ecpm_newt_pred_l3_" + aAdType, newt_pred_real_ecpm_col)
        );
    }


    // ecpm-features processor
    private void processEcpm(FeatureRecord aFeatureRecord, String aAdType, Map<String, Object> aMap) {
        float[] firstPrices = (float[]) aMap.get("firstPrices");
        float[] lastPrices = (float[]) aMap.get("lastPrices");
        // A missing count becomes 0, which leads to the NaN branch; missing arrays become empty.
        Object countObject = aMap.get("count");
        int count = 0;
        if (countObject != null) {
            count = (int) countObject;
        }

        if (firstPrices == null) {
            firstPrices = new float[0];
        }
        if (lastPrices == null) {
            lastPrices = new float[0];
        }

        if (count <= 0 || firstPrices.length + lastPrices.length == 0) {
            // no price history: all the ecpm metrics are NaNs
            fillNaN(aFeatureRecord, aAdType);
        } else {
            // The lengths must add up to count only when count is 10 or less, so count 7 with
            // lengths 5 and 2 passes while 5 and 1 stops the record.
            if (count <= 10 && (firstPrices.length + lastPrices.length) != count) {
                // This is an Error
                String errorMessage =
                        String.format(
                                "Troubles with adt=%s  count=%d:  first.length=%d, second.length=%d",
                                aAdType, count, firstPrices.length, lastPrices.length);
                aFeatureRecord.stop(errorMessage);
            } else {
                // a sequence of prices from the window of the last 5 historical records
                float[] prices;

                // Up to 5 entries use firstPrices whole, 10 or more use lastPrices, and 6 to 9
                // stitch the two arrays into exactly five prices.
                if (count <= 5) {
                    prices = firstPrices;
                } else if (count >= 10) {
                    prices = lastPrices;
                } else {
                    prices = new float[5];
                    // Takes firstPrices from index lastPrices.length onward, then all of
                    // lastPrices: for count 7 with lengths 5 and 2 this gives first[2..4] followed
                    // by last[0..1]. firstPrices needs at least five entries here, or arraycopy
                    // throws IndexOutOfBoundsException.
                    System.arraycopy(firstPrices, lastPrices.length, prices, 0, 5 - lastPrices.length);
                    System.arraycopy(lastPrices, 0, prices, 5 - lastPrices.length, lastPrices.length);
                }
                Map<String, Object> ecpmFeatures = calcRealEcpmFeaturesRowByRow(
                        prices,
                        aAdType
                );
                aFeatureRecord.put(ecpmFeatures);
            }
        }
    }

    // this is a moving average over the last aWindow elements.
    private float dynamicAvg(float[] a, int aWindow) {
        // A window longer than the array averages all of it, so dynamicAvg([2, 3, 5], 5) = 10 / 3;
        // an empty array gives 0 / 0 = NaN.
        int start = Math.max(a.length - aWindow, 0);
        float s = 0.0f;
        for (int i = start; i < a.length; ++i) {
            s += a[i];
        }
        return s / (a.length - start);
    }


    private float avg(float[] a) {
        float s = 0.0f;
        for (int i = 0; i < a.length; ++i) {
            s += a[i];
        }
        return s / a.length;
    }

    @Override
    public FeatureRecord mutate(FeatureRecord aFeatureRecord) {
        for (String adt : ECPM_AD_TYPES) {
            List<String> readyMetrics = readyMetricsKeysGet(aFeatureRecord, adt);
            int cntMetrics = readyMetrics == null ? 0 : readyMetrics.size();

            // Finding between 1 and 5 of the six metric keys means a partial set, which stops the
            // record.
            if (cntMetrics > 0 && cntMetrics < ECPM_METRICS.length) {
                String foundMetrics = CollectionUtils.toStr(readyMetrics);
                String message = String.format("adt=%s, part of ecpm metrics (%s) are found which should not be like that: either all or none should be filled in", adt, foundMetrics);
                aFeatureRecord.stop(message);
                return aFeatureRecord;
            }

            // With no input map and all six metrics already present, the record is left as it is
            // for this ad type.
            if (!aFeatureRecord.containsKey("ecpm_" + adt)) {
                if (cntMetrics == 0) {
                    aFeatureRecord.stop(String.format("ecpm_%s is not present, but the individual metrics are not found too", adt));
                    return aFeatureRecord;
                }
            } else {
                if (cntMetrics > 0) {
                    aFeatureRecord.stop(String.format("ecpm_%s key is present, but %d metrics are present too, and this shoul'd be like that", adt, cntMetrics));
                    return aFeatureRecord;
                }
                Object value = aFeatureRecord.get("ecpm_" + adt);
                // A key that is present but null means no history, so the six metrics become NaN.
                if (value == null) {
                    fillNaN(aFeatureRecord, adt);
                } else {
                    processEcpm(aFeatureRecord, adt, (Map<String, Object>) value);
                }
            }
        }
        return aFeatureRecord;
    }
}
