/*
 * Small static helpers for elapsed seconds and time zone handling. convertToLocal relies on
 * getValidTimezone returning null instead of throwing.
 */
package io.bidmachine.utils;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public class TimeUtils {

    public final static ZoneOffset UTCZoneOffset = ZoneOffset.UTC;

    public static double secondsSince(long aStartMilli, Instant aNow) {
        long nowMillis = aNow.toEpochMilli();
        // Dividing by 1000.0 keeps fractions: 1500 ms gives 1.5, and a start after aNow gives a
        // negative value.
        return (nowMillis - aStartMilli)/1000.0;
    }

    @SuppressWarnings("WeakerAccess")
    public static ZoneId getValidTimezone(String tzStr) {

        if ( tzStr == null || tzStr.trim().isEmpty() ) {
            return null;
        }

        try {
            // ZoneId.of throws DateTimeException for bad or unknown ids, and that becomes null.
            return ZoneId.of(tzStr);
        } catch (DateTimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unused")
    public static Instant convertToLocal(Instant aInstant, String aTimezone) {

        // "__NULL__" is treated like a missing timezone.
        if ( aTimezone == null || aTimezone.trim().isEmpty() || "__NULL__".equals(aTimezone) ) {
            return null;
        }

        ZoneId zone = getValidTimezone(aTimezone);

        if ( zone == null || aInstant == null ) {
            return null;
        }

        ZonedDateTime targetZone = ZonedDateTime.ofInstant(aInstant, zone);
        // The zone's wall-clock time is read back as UTC: 12:00Z in a +02:00 zone gives 14:00Z.
        return targetZone.toLocalDateTime().toInstant(UTCZoneOffset);
    }
}
