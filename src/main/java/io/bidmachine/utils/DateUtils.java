package io.bidmachine.utils;

import java.time.Instant;
import java.util.Date;

/** Date utilities */
public class DateUtils {

    private DateUtils() {}

    /**
     * Reads a timestamp as the record holds it: an Instant as is, a Date (what a DATETIME CSV cell
     * becomes) or a Number of epoch milliseconds converted.
     * @return null for null; any other type throws ClassCastException.
     */
    public static Instant getInstant(Object aValue) {
        if (aValue instanceof Date) {
            return ((Date) aValue).toInstant();
        }
        if (aValue instanceof Number) {
            return Instant.ofEpochMilli(((Number) aValue).longValue());
        }
        return (Instant) aValue;
    }
}
