/*
 * Checks that CommonMutator turns a raw request record into derived features. These are session
 * counts summed over ad types, ratios and averages, session timing, and cleaned geo, device and
 * language fields. Records come from TestRecords.request, so every request field is present and
 * null unless set.
 */
package io.bidmachine.mutators;

import static io.bidmachine.mutators.TestRecords.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.bidmachine.data.FeatureRecord;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommonMutatorTest {
    /**
     * Fixed request time. sessionStart is placed 2000 ms before it to give a known session length.
     */
    private static final Instant TS = Instant.parse("2024-01-15T20:00:00Z");
    private final CommonMutator mutator = new CommonMutator("common");

    @Test
    void sumsRatiosAndSessionTimes() {
        // Only the inter counts are set, so the sum bid_count_sess equals the inter count 4 and
        // missing rewarded counts become 0. The ratios are 2 / 4 wins per bid and 4 / 8 bids per
        // request. The average clear price is 3.0 / 2.
        FeatureRecord fr = mutator.mutate(request("ts", TS, "sessionStart", TS.toEpochMilli() - 2000,
                "bid_count_inter_sess", 4, "bid_win_count_inter_sess", 2, "session_depth_inter", 8,
                "bid_win_cumsum_clearPrice_inter_sess", 3.0, "ifa", "0000-00"));
        assertEquals(4, fr.get("bid_count_sess"));
        assertEquals(0, fr.get("bid_count_rewarded_sess"));
        assertEquals(1.5, fr.get("bid_win_avg_clearPrice_inter_sess"));
        assertEquals(0.5, fr.get("win_bid_ratio_inter_sess"));
        assertEquals(0.5, fr.get("bid_ad_request_ratio_inter_sess"));
        // a zero denominator gives 0
        assertEquals(0.0, fr.get("win_bid_ratio_rewarded_sess"));
        // 2000 ms becomes 2.0 seconds, and bids_per_ms_inter_sess is the 4 bids over that 2.0.
        assertEquals(2.0, fr.get("session_duration"));
        assertEquals(2.0, fr.get("bids_per_ms_inter_sess"));
        assertNull(fr.get("seconds_since_last_active"));
        // A null originalFloor becomes 0.0, and an ifa of "0000-00" gives is_ifa 0 while "6d1f"
        // gives 1.
        assertEquals(0.0, fr.get("originalFloor"));
        assertEquals(0, fr.get("is_ifa"));
        assertEquals(1, mutator.mutate(request("ts", TS, "ifa", "6d1f")).get("is_ifa"));
    }

    @Test
    void cleansGeoDeviceAndLanguage() {
        // A US region is upper-cased, a blank city becomes null, the model is lower-cased, and a
        // language array is sorted and joined with ';'. A missing contype becomes -1.
        FeatureRecord us = mutator.mutate(request("ts", TS, "country", "US", "region", "ca", "city", " ",
                "model", "iPhone", "inputlanguage", new String[]{"fr", "en"}));
        assertEquals("CA", us.get("region"));
        assertNull(us.get("city"));
        assertEquals("iphone", us.get("model"));
        assertEquals("en;fr", us.get("inputlanguage"));
        assertEquals(-1, us.get("contype"));
        // Outside the US the region is kept as given, and a List of languages is sorted and joined
        // the same way as an array.
        FeatureRecord de = mutator.mutate(request("ts", TS, "country", "DE", "region", "by", "inputlanguage", List.of("b", "a")));
        assertEquals("by", de.get("region"));
        assertEquals("a;b", de.get("inputlanguage"));
        assertFalse(de.isStopped());
        // A language value that is neither an array nor a list stops the record rather than
        // throwing.
        assertTrue(mutator.mutate(request("ts", TS, "inputlanguage", 5)).isStopped());
    }
}
