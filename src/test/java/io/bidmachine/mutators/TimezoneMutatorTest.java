/*
 * Checks that TimezoneMutator picks a usable zone from timezone, tz_name and tz_mostfrequent and
 * derives the client's local hour, hour offset and weekday from ts. A record with no usable zone
 * gets null client features, and a stopped record is returned as it is.
 */
package io.bidmachine.mutators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.bidmachine.data.FeatureRecord;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TimezoneMutatorTest {

    /**
     * The record holds only the three zone fields and a fixed UTC time.
     */
    private static FeatureRecord record(String aTimezone, String aTzName, String aTzMostFrequent) {
        Map<String, Object> m = new HashMap<>();
        m.put("timezone", aTimezone);
        m.put("tz_name", aTzName);
        m.put("tz_mostfrequent", aTzMostFrequent);
        m.put("ts", Instant.parse("2024-01-15T20:00:00Z"));
        return new FeatureRecord(m);
    }

    @Test
    void localTimeFromTheFirstKnownTimezone() throws MutatorException {
        FeatureRecord fr = new TimezoneMutator("tz").mutate(record(" ", "America/New_York", "Europe/Berlin"));
        // The blank timezone is skipped, so tz_name wins over tz_mostfrequent.
        assertEquals("America/New_York", fr.get("tz_name_union"));
        // 20:00Z is 15:00 in New York, a Monday
        assertEquals(15, fr.get("client_h"));
        assertEquals(-5.0, fr.get("client_hours_diff"));
        // Weekdays count from Monday as 0.
        assertEquals(0, fr.get("client_dow"));
    }

    @Test
    void noTimezoneSetsEveryClientFeatureToNull() throws MutatorException {
        TimezoneMutator mutator = new TimezoneMutator("tz");
        // An unknown zone name is treated like a missing one.
        FeatureRecord fr = mutator.mutate(record(null, null, "Not/AZone"));
        for (String f : mutator.infoCalcFeatures()) {
            // tz_name_union is left out of the check; only the client features must be null.
            if (!"tz_name_union".equals(f)) {
                assertNull(fr.get(f), f);
            }
        }
        assertNull(fr.get("client_h"));
    }

    @Test
    void stoppedRecordPassesThroughUntouched() throws MutatorException {
        Map<String, Object> m = new HashMap<>();
        m.put("ts", Instant.parse("2024-01-15T20:00:00Z"));
        FeatureRecord stopped = new FeatureRecord(m);
        stopped.stop("partial metrics");
        FeatureRecord fr = new TimezoneMutator("tz").mutate(stopped);
        assertSame(stopped, fr);
        // The single key ts shows that nothing was added to the record.
        assertEquals(1, fr.getKeys().size());
    }
}
