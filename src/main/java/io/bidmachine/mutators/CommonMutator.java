/*
 * Normalizes a feature record and derives session-level bid features from it. mutate returns a
 * stopped record untouched; otherwise it fills ts and cleans the location, device and language
 * fields, stopping the record if inputlanguage has an unsupported type. It then runs the static
 * tables in a fixed order: per-ad-type counts and spend are zero-filled and summed into combined
 * _sess totals, those totals are divided into averages, session timings are computed, and the
 * ratio tables divide fields that the earlier steps have already made non-null. Adding a row to a
 * table changes both what mutate computes and what infoCalcFeatures reports.
 */
package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;
import io.bidmachine.utils.DateUtils;
import io.bidmachine.utils.StringUtils;
import io.bidmachine.utils.TimeUtils;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CommonMutator extends BaseMutator implements Mutator {
    // (newField, field1, field2): newField = field1+field2
    public final static String[][] BID_DENSITY_SUM_INT = {
        {"bid_count_sess", "bid_count_inter_sess", "bid_count_rewarded_sess"},
        {"bid_win_count_sess", "bid_win_count_inter_sess", "bid_win_count_rewarded_sess"},
        {"bid_loss_count_sess", "bid_loss_count_inter_sess", "bid_loss_count_rewarded_sess"},
        {"lurl_count_sess", "lurl_count_inter_sess", "lurl_count_rewarded_sess"},
        {"nurl_count_sess", "nurl_count_inter_sess", "nurl_count_rewarded_sess"},
    };
    /**
     * Same row layout as the integer sums, but the inputs are read as Double, and a null or NaN
     * input is written back as 0.0 before adding, so a NaN never reaches the total.
     */
    public final static String[][] BID_DENSITY_SUM_DOUBLE = {
        {"nurl_cumsum_spend_sess", "nurl_cumsum_spend_inter_sess", "nurl_cumsum_spend_rewarded_sess"},
        {"lurl_cumsum_lossPrice_sess", "lurl_cumsum_lossPrice_inter_sess", "lurl_cumsum_lossPrice_rewarded_sess"},
        {"bid_win_cumsum_clearPrice_sess", "bid_win_cumsum_clearPrice_inter_sess", "bid_win_cumsum_clearPrice_rewarded_sess"},
    };
    // (newField, field1, field2): newField = field1/field2, denominated with integer field
    public final static String[][] BID_DENSITY_DIV = {
        {"bid_win_avg_clearPrice_sess", "bid_win_cumsum_clearPrice_sess", "bid_win_count_sess"},
        {"lurl_avg_lossPrice_sess", "lurl_cumsum_lossPrice_sess", "lurl_count_sess"},
        {"nurl_avg_spend_sess", "nurl_cumsum_spend_sess", "nurl_count_sess"},
        {"bid_win_avg_clearPrice_inter_sess", "bid_win_cumsum_clearPrice_inter_sess", "bid_win_count_inter_sess"},
        {"lurl_avg_lossPrice_inter_sess", "lurl_cumsum_lossPrice_inter_sess", "lurl_count_inter_sess"},
        {"nurl_avg_spend_inter_sess", "nurl_cumsum_spend_inter_sess", "nurl_count_inter_sess"},
        {"bid_win_avg_clearPrice_rewarded_sess", "bid_win_cumsum_clearPrice_rewarded_sess", "bid_win_count_rewarded_sess"},
        {"lurl_avg_lossPrice_rewarded_sess", "lurl_cumsum_lossPrice_rewarded_sess", "lurl_count_rewarded_sess"},
        {"nurl_avg_spend_rewarded_sess", "nurl_cumsum_spend_rewarded_sess", "nurl_count_rewarded_sess"},
    };


    /**
     * Each row is (newField, numerator, denominator) over Integer fields, giving a double: for
     * example, 3 wins over 4 bids gives 0.75, and a zero denominator gives 0.0. Every field named
     * here must be non-null when these rows run, because the values are unboxed directly.
     */
    public final static String[][] RATIO_FEATURES_INT_INT = {
        {"nurl_win_ratio_inter_sess", "nurl_count_inter_sess", "bid_win_count_inter_sess"},
        {"nurl_bid_ratio_inter_sess", "nurl_count_inter_sess", "bid_count_inter_sess"},
        {"win_bid_ratio_inter_sess", "bid_win_count_inter_sess", "bid_count_inter_sess"},
        {"nurl_ad_request_ratio_inter_sess", "nurl_count_inter_sess", "session_depth_inter"},
        {"win_ad_request_ratio_inter_sess", "bid_win_count_inter_sess", "session_depth_inter"},
        {"bid_ad_request_ratio_inter_sess", "bid_count_inter_sess", "session_depth_inter"},
        {"nurl_win_ratio_rewarded_sess", "nurl_count_rewarded_sess", "bid_win_count_rewarded_sess"},
        {"nurl_bid_ratio_rewarded_sess", "nurl_count_rewarded_sess", "bid_count_rewarded_sess"},
        {"win_bid_ratio_rewarded_sess", "bid_win_count_rewarded_sess", "bid_count_rewarded_sess"},
        {"nurl_ad_request_ratio_rewarded_sess", "nurl_count_rewarded_sess", "session_depth_rewarded"},
        {"win_ad_request_ratio_rewarded_sess", "bid_win_count_rewarded_sess", "session_depth_rewarded"},
        {"bid_ad_request_ratio_rewarded_sess", "bid_count_rewarded_sess", "session_depth_rewarded"},
        };

    /**
     * Rows divide an Integer count by the Double session_duration computed earlier in mutate; a
     * zero duration gives 0.0 rather than infinity or NaN.
     */
    public final static String[][] RATIO_FEATURES_INT_DOUBLE = {
        {"ad_requests_per_ms_inter_sess", "session_depth_inter", "session_duration"},
        {"bids_per_ms_inter_sess", "bid_count_inter_sess", "session_duration"},
        {"wins_per_ms_inter_sess", "bid_win_count_inter_sess", "session_duration"},
        {"ad_requests_per_ms_rewarded_sess", "session_depth_rewarded", "session_duration"},
        {"bids_per_ms_rewarded_sess", "bid_count_rewarded_sess", "session_duration"},
        {"wins_per_ms_rewarded_sess", "bid_win_count_rewarded_sess", "session_duration"},
        };

    @Override
    public Set<String> infoCalcFeatures(){
        // Collects the output column of every table plus the three features that mutate sets
        // directly; the set removes any name listed twice.
        HashSet<String> features = new HashSet<>();
        for(String[] keys: BID_DENSITY_SUM_INT) {
            features.add(keys[0]);
        }
        for(String[] keys: BID_DENSITY_SUM_DOUBLE) {
            features.add(keys[0]);
        }
        for(String[] keys: BID_DENSITY_DIV) {
            features.add(keys[0]);
        }
        for(String[] keys: RATIO_FEATURES_INT_INT) {
            features.add(keys[0]);
        }
        for(String[] keys: RATIO_FEATURES_INT_DOUBLE) {
            features.add(keys[0]);
        }
        features.add("session_duration");
        features.add("seconds_since_last_active");
        features.add("is_ifa");
        return features;
    }

    @Override
    public Set<String> infoInputFeatures(){
        // Lists the two operand columns of the sum and division tables plus the raw fields mutate
        // reads. The division operands include the combined _sess totals that the sum tables
        // produce, and the HashSet collapses the duplicates.
        HashSet<String> features = new HashSet<>();
        for(String[] keys: BID_DENSITY_SUM_INT) {
            features.add(keys[1]);
            features.add(keys[2]);
        }
        for(String[] keys: BID_DENSITY_SUM_DOUBLE) {
            features.add(keys[1]);
            features.add(keys[2]);
        }
        for(String[] keys: BID_DENSITY_DIV) {
            features.add(keys[1]);
            features.add(keys[2]);
        }
        features.add("country");
        features.add("region");
        features.add("model");
        features.add("make");
        features.add("inputlanguage");
        features.add("contype");
        features.add("session_depth_inter");
        features.add("session_impressions_inter");
        features.add("session_depth_rewarded");
        features.add("session_impressions_rewarded");
        features.add("originalFloor");
        features.add("sessionStart");
        features.add("lastActivity");
        return features;
    }

    public CommonMutator(String aID) {
        super(aID);
    }

    @Override
    public FeatureRecord mutate(FeatureRecord aFeatureRecord) {
        // A record stopped by an earlier mutator is passed through with no change at all, not even
        // a ts.
        if (aFeatureRecord.isStopped()) {
            return aFeatureRecord;
        }

        Instant tsNow = null;

        // ts anchors every time-based feature below; when it is absent, the current time is stored
        // so that later readers see the same instant.
        if (!aFeatureRecord.containsKey("ts")) {
            tsNow = Instant.now();
            aFeatureRecord.put("ts", tsNow);
        } else {
            tsNow = DateUtils.getInstant(aFeatureRecord.get("ts"));
        }

        String country = (String) aFeatureRecord.get("country");
        String region = (String) aFeatureRecord.get("region");
        String city = (String) aFeatureRecord.get("city");

        // Values that StringUtils.isNullOrEmptyOrSpace flags are stored as null, and the local
        // variables are cleared too, so the US check below sees null instead of a blank string.
        if (StringUtils.isNullOrEmptyOrSpace(country)) {
            country = null;
            aFeatureRecord.overwrite("country", null);
        }
        if (StringUtils.isNullOrEmptyOrSpace(region)) {
            region = null;
            aFeatureRecord.overwrite("region", null);
        }
        if (StringUtils.isNullOrEmptyOrSpace(city)) {
            aFeatureRecord.overwrite("city", null);
        }
        // Regions are uppercased only for US, after the blank cleanup: region "ca" with country
        // "US" becomes "CA", while other countries keep their case.
        if ("US".equals(country) && region != null) {
            aFeatureRecord.overwrite("region", region.toUpperCase());
        }

        // Model and make are rewritten only when the key is present.
        if (aFeatureRecord.containsKey("model")) {
            String modelLower = StringUtils.lowercase((String) aFeatureRecord.get("model"));
            aFeatureRecord.overwrite("model", modelLower);
        }

        if (aFeatureRecord.containsKey("make")) {
            String makeLower = StringUtils.lowercase((String) aFeatureRecord.get("make"));
            aFeatureRecord.overwrite("make", makeLower);
        }

        // Language lists are reduced to one string: the elements are sorted and joined with ';',
        // so ["en","de"] becomes "de;en" whatever the input order. A plain String is kept as is
        // and null is left alone; any other type stops the record and ends mutate early, skipping
        // every derived feature.
        if (aFeatureRecord.containsKey("inputlanguage")) {
            Object obj = aFeatureRecord.get("inputlanguage");
            if (obj != null) {
                if (!(obj instanceof String)) {
                    if (obj instanceof String[]) {
                        String[] languages = (String[])obj;
                        // The sort runs in place, so the array held by the record is reordered
                        // before the joined string replaces it.
                        Arrays.sort(languages);
                        aFeatureRecord.overwrite("inputlanguage", String.join(";", languages));
                    } else if (obj instanceof Collection) {
                        @SuppressWarnings("unchecked")
                        Collection<String> languages = (Collection<String>)obj;
                        String[] languagesArray = languages.toArray(new String[0]);
                        Arrays.sort(languagesArray);
                        aFeatureRecord.overwrite("inputlanguage", String.join(";", languagesArray));
                    } else {
                        aFeatureRecord.stop("inputlanguage has a bad value: must be a string, String[] or Collection<String>");
                        return aFeatureRecord;
                    }
                }
            }
        }

        if (aFeatureRecord.containsKey("contype")) {
            Object obj = aFeatureRecord.get("contype");
            // A present but null contype becomes -1; an absent key stays absent.
            if (obj == null) {
                aFeatureRecord.overwrite("contype", -1);
            }
        }

        // The sums must run before the division and ratio steps, because they write 0 into missing
        // per-ad-type inputs and create the combined _sess totals that those steps read.
        for(String[] keys: BID_DENSITY_SUM_INT) {
            addSumFieldInt(aFeatureRecord, keys[0], keys[1], keys[2]);
        }
        for(String[] keys: BID_DENSITY_SUM_DOUBLE) {
            addSumFieldDouble(aFeatureRecord, keys[0], keys[1], keys[2]);
        }
        for(String[] keys: BID_DENSITY_DIV) {
            addDivField(aFeatureRecord, keys[0], keys[1], keys[2]);
        }

        // sessionStart and lastActivity must be Long epoch milliseconds, matching the
        // tsNow.toEpochMilli() fallback. A missing sessionStart makes the session start at ts, and
        // Math.max keeps the duration from going below zero when sessionStart lies after ts.
        Object sessionStartObject = aFeatureRecord.get("sessionStart");
        long sessionStart = (sessionStartObject == null) ? tsNow.toEpochMilli() : (Long)sessionStartObject;
        double sessionDuration = Math.max(0, TimeUtils.secondsSince(sessionStart, tsNow));
        aFeatureRecord.put("session_duration", sessionDuration);
        Object lastActivityObject = aFeatureRecord.get("lastActivity");
        // Without lastActivity the feature is stored as null rather than a number. Unlike
        // session_duration, this value is not clamped at zero.
        if (lastActivityObject == null) {
            aFeatureRecord.put("seconds_since_last_active", null);
        } else {
            double secondsSinceLastActive = TimeUtils.secondsSince((Long)lastActivityObject, tsNow);
            aFeatureRecord.put("seconds_since_last_active", secondsSinceLastActive);
        }

        // The depth fields are zeroed here because the ratio tables below use them as denominators
        // and unbox them without null checks.
        setIntegerNullToZero(aFeatureRecord, "session_depth_inter");
        setIntegerNullToZero(aFeatureRecord, "session_impressions_inter");

        setIntegerNullToZero(aFeatureRecord, "session_depth_rewarded");
        setIntegerNullToZero(aFeatureRecord, "session_impressions_rewarded");

        // Every ratio input is non-null by now: the counts were zeroed by the sum step and the
        // depths just above.
        for(String[] keys: RATIO_FEATURES_INT_INT) {
            addDivFieldIntInt(aFeatureRecord, keys[0], keys[1], keys[2]);
        }

        for(String[] keys: RATIO_FEATURES_INT_DOUBLE) {
            addDivFieldIntDouble(aFeatureRecord, keys[0], keys[1], keys[2]);
        }

        // A null or NaN floor is stored as 0.0.
        setDoubleNullToZero(aFeatureRecord, "originalFloor");

        String ifa = (String) aFeatureRecord.get("ifa");
        // is_ifa is 1 unless StringUtils.isUserIdEmpty reports the ifa value as empty.
        aFeatureRecord.put("is_ifa", StringUtils.isUserIdEmpty(ifa) ? 0 : 1);

        return aFeatureRecord;
    }
    
    /**
     * Returns the field as a double and writes 0.0 back for null or NaN, so the caller gets a
     * usable number and the record is cleaned too. A non-Double value fails the cast with
     * ClassCastException.
     */
    private static double setDoubleNullToZero(FeatureRecord aFr, String aField) {
        Object v = aFr.get(aField);
        if (v == null) {
            aFr.overwrite(aField, 0.0);
            return 0.0;
        }
        Double dv = (Double)v;
        if (dv.isNaN()) {
            aFr.overwrite(aField, 0.0);
            return 0.0;
        }
        return dv;
    }

    /**
     * Integer counterpart, with no NaN case; the field must hold an Integer or null.
     */
    private static int setIntegerNullToZero(FeatureRecord aFr, String aField) {
        Integer v = (Integer)aFr.get(aField);
        if (v == null) {
            aFr.overwrite(aField, 0);
            return 0;
        }
        return v;
    }

    private static long setLongNullToZero(FeatureRecord aFr, String aField) {
        Long v = (Long)aFr.get(aField);
        if (v == null) {
            aFr.overwrite(aField, 0L);
            return 0L;
        }
        return v;
    }

    /**
     * The operands are zero-filled in the record as a side effect: for example, inter=2 with
     * rewarded missing stores rewarded=0 and a total of 2.
     */
    private static void addSumFieldInt(FeatureRecord aFr, String aSumField, String aField1, String aField2) {
        Integer value1 = setIntegerNullToZero(aFr, aField1);
        Integer value2 = setIntegerNullToZero(aFr, aField2);

        int newValue = value1 + value2;
        aFr.put(aSumField, newValue);
    }

    private static void addSumFieldDouble(FeatureRecord aFr, String aSumField, String aField1, String aField2) {
        Double value1 = setDoubleNullToZero(aFr, aField1);
        Double value2 = setDoubleNullToZero(aFr, aField2);

        double newValue = value1 + value2;
        aFr.put(aSumField, newValue);
    }

    /**
     * Average of a Double sum over an Integer count: a count of 0 gives 0.0, otherwise 3.0 over 2
     * gives 1.5. Both operands are also cleaned in the record.
     */
    private static void addDivField(FeatureRecord aFr, String aNewField, String aNominator, String aDenominator) {
        int denominator = setIntegerNullToZero(aFr, aDenominator);
        double nominator = setDoubleNullToZero(aFr, aNominator);

        double newValue = denominator != 0 ? nominator / denominator : 0.;
        aFr.put(aNewField, newValue);
    }

    /**
     * Adding .0 forces floating-point division; plain int division would turn 3/4 into 0.
     */
    private static void addDivFieldIntInt(FeatureRecord aFr, String aNewField, String aNominator, String aDenominator) {
        int denominator = (Integer)aFr.get(aDenominator);
        int nominator = (Integer)aFr.get(aNominator);

        double newValue = denominator != 0 ? (nominator + .0) / denominator : 0.;
        aFr.put(aNewField, newValue);
    }

    /**
     * The denominator is a Double, so the division is already floating point. Unboxing throws
     * NullPointerException if either field is missing, which the earlier steps prevent for the
     * listed rows.
     */
    private static void addDivFieldIntDouble(FeatureRecord aFr, String aNewField, String aNominator, String aDenominator) {
        int nominator = (Integer)aFr.get(aNominator);
        double denominator = (Double)aFr.get(aDenominator);

        double newValue = denominator != 0 ? nominator / denominator : 0.;
        aFr.put(aNewField, newValue);
    }
}
