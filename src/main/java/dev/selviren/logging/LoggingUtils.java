/*
 * Formats epoch milliseconds as local date and time with millisecond precision.
 */
package dev.selviren.logging;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class LoggingUtils {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private LoggingUtils() {
    }

    public static String formatDateTime(long epochMillis) {
        // Uses the JVM's default zone at the moment of the call.
        return FORMATTER.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }
}
