package io.bidmachine.mutators;

import io.bidmachine.data.FeatureRecord;
import io.bidmachine.ml.InputData;

import java.util.HashMap;
import java.util.Map;

/** Records for the mutator tests, from key-value pairs (values may be null). */
final class TestRecords {
    private TestRecords() {}

    static FeatureRecord record(Object... aKeyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < aKeyValues.length; i += 2) {
            m.put((String) aKeyValues[i], aKeyValues[i + 1]);
        }
        return new FeatureRecord(m);
    }

    /** Every field of an InputData, null unless given. */
    static FeatureRecord request(Object... aKeyValues) {
        FeatureRecord fr = record(aKeyValues);
        for (String f : InputData.getPrivateFields()) {
            fr.putIfNotExists(f, null);
        }
        return fr;
    }
}
