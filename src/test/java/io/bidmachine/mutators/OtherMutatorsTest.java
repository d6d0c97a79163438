/*
 * Checks mutators that derive ad request gaps, demand competition statistics, looked-up fields,
 * normalised value types and upper-cased US regions from one record each. Each test builds its
 * input with TestRecords.record. It asserts both the derived values and the cases where a record
 * is stopped or an exception is thrown instead.
 */
package io.bidmachine.mutators;

import static io.bidmachine.mutators.TestRecords.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.bidmachine.config.data.DataTypeEnum;
import io.bidmachine.config.data.FieldConfig;
import io.bidmachine.config.data.SchemaConfig;
import io.bidmachine.data.FeatureRecord;
import io.bidmachine.data.InMemoryDataFrame;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class OtherMutatorsTest {

    @Test
    void adRequestGapsNewestFirst() throws MutatorException {
        AdRequestTimestampsMutator mutator = new AdRequestTimestampsMutator("ts");
        // after the start 5000: 7000, 9000 and the request at 10000 -> gaps 1000, 2000
        FeatureRecord fr = mutator.mutate(record("sessionStart", 5000L, "ts", Instant.ofEpochMilli(10000),
                "adRequestTimestamps_inter", new long[]{7000, 4000}, "adRequestTimestamps_rewarded", new long[]{9000}));
        // Gaps run newest first: 10000 - 9000, then 9000 - 7000. The 4000 timestamp falls before
        // the session start and is dropped.
        assertEquals(1000L, fr.get("f_ad_request_timestamp_1"));
        assertEquals(2000L, fr.get("f_ad_request_timestamp_2"));
        // Only two gaps exist, so the later slots up to 20 stay null.
        assertNull(fr.get("f_ad_request_timestamp_20"));
        assertEquals(2, fr.get("f_ad_request_timestamps_len"));
        assertEquals(1500.0, fr.get("f_ad_request_timestamps_avg"));
        // The deviation divides by the count: each gap is 500 from the mean 1500, where the n - 1
        // form would give about 707.
        assertEquals(500.0, fr.get("f_ad_request_timestamps_stddev"));
        // A missing session start or request time stops the record.
        assertTrue(mutator.mutate(record("sessionStart", null, "ts", Instant.ofEpochMilli(10000))).isStopped());
        assertTrue(mutator.mutate(record("sessionStart", 5000L, "ts", null)).isStopped());
    }

    @Test
    void demandStatsOverBothAdTypes() throws MutatorException {
        // sizes 3, 2, 1, 0; 132 and 80 are performance bidders
        FeatureRecord fr = new DemandStatsMutator("ds").mutate(record(
                "demandstats_inter", new long[][]{{132, 5, 7}, {80, 1}}, "demandstats_rewarded", new long[][]{{7}, null}));
        // A null list counts as size 0. Sizes 3, 2, 1, 0 give mean 1.5, median (1 + 2) / 2 and std
        // sqrt((2.25 + 0.25 + 0.25 + 2.25) / 4).
        assertEquals(4, fr.get("competition_level_n"));
        assertEquals(6.0, fr.get("competition_level_sum"));
        assertEquals(1.5, fr.get("competition_level_cnt_avg"));
        assertEquals(1.5, fr.get("competition_level_cnt_median"));
        assertEquals(Math.sqrt(1.25), (double) fr.get("competition_level_cnt_std"), 1e-12);
        // 0.5 matches two of the four lists holding a performance bidder.
        assertEquals(0.5, fr.get("performance_demand"));
    }

    @Test
    void lookupCopiesFieldsByTheirOverwriteRule() throws MutatorException {
        SchemaConfig schema = new SchemaConfig(new String[]{"country"}, List.of(
                new FieldConfig("country", DataTypeEnum.STRING, true), new FieldConfig("tz", DataTypeEnum.STRING, true),
                new FieldConfig("lang", DataTypeEnum.STRING, true)));
        InMemoryDataFrame geo = new InMemoryDataFrame(schema, List.<Object[]>of(new Object[]{"DE", "Europe/Berlin", "de"}));
        // Looks up rows by country, copies tz as a new field and lang as an overwritable one.
        LookupMutator mutator = new LookupMutator("geo", geo, List.of("country"), List.of("tz"), List.of("lang"), true);

        FeatureRecord found = mutator.mutate(record("country", "DE", "lang", "en"));
        assertEquals("Europe/Berlin", found.get("tz"));
        // lang was "en" and is overwritten from the frame row.
        assertEquals("de", found.get("lang"));
        // a field that is not overwritable may not be there already
        assertThrows(IllegalArgumentException.class, () -> mutator.mutate(record("country", "DE", "tz", "x")));

        // For a country missing from the frame, tz comes back null and the existing lang is kept.
        FeatureRecord notFound = mutator.mutate(record("country", "FR", "lang", "fr"));
        assertNull(notFound.get("tz"));
        assertEquals("fr", notFound.get("lang"));
        // Built with no overwritable fields and false as its last argument, this mutator stops a
        // record whose key is missing from the frame.
        assertTrue(new LookupMutator("geo", geo, List.of("country"), List.of("tz"), null, false)
                .mutate(record("country", "FR")).isStopped());
        // A record without the key field, or with a non-string key, throws MutatorException rather
        // than stopping.
        assertThrows(MutatorException.class, () -> mutator.mutate(record("region", "x")));
        assertThrows(MutatorException.class, () -> mutator.mutate(record("country", 5)));
    }

    @Test
    void typeFixesCategoricalAndNumericalValues() throws MutatorException {
        TypeMutator mutator = new TypeMutator("types", List.of("a", "b", "c", "d"), List.of("x", "y", "z"));
        // Categorical fields become strings, with null and blank mapped to "__NULL__". Numerical
        // fields become Float, with null mapped to NaN.
        FeatureRecord fr = mutator.mutate(record("a", null, "b", " ", "c", 5, "d", "US", "x", null, "y", 2.5, "z", 3));
        assertEquals("__NULL__", fr.get("a"));
        assertEquals("__NULL__", fr.get("b"));
        assertEquals("5", fr.get("c"));
        assertEquals("US", fr.get("d"));
        assertTrue(Float.isNaN((Float) fr.get("x")));
        assertEquals(2.5f, fr.get("y"));
        assertEquals(3f, fr.get("z"));
        // A string in a numerical field, here x = "1", throws.
        assertThrows(MutatorException.class, () -> mutator.mutate(record("a", "", "b", "", "c", "", "d", "", "x", "1", "y", 1, "z", 1)));
        FeatureRecord stopped = record("a", null);
        stopped.stop("earlier");
        // A record stopped earlier is left alone, so its null is not replaced.
        assertNull(mutator.mutate(stopped).get("a"));
    }

    @Test
    void uppercaseMutatorForUsOnlyTouchesUsRegions() {
        UppercaseMutatorForUS mutator = new UppercaseMutatorForUS("upper");
        assertEquals("CA", mutator.mutate(record("country", "US", "region", "ca")).get("region"));
        assertEquals("by", mutator.mutate(record("country", "DE", "region", "by")).get("region"));
        // With a null country the region is left unchanged.
        assertEquals("ca", mutator.mutate(record("country", null, "region", "ca")).get("region"));
    }
}
