package com.lordaria.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Duration text such as "1d12h" or "permanent" to an expiry, and remaining time back to text.
 */
public final class TimeUtil {

    private static final String UNITS = "dhms";
    private static final long[] UNIT_MILLIS = {86_400_000, 3_600_000, 60_000, 1000};
    private static final Pattern PART = Pattern.compile("(\\d+)([dhms])");

    private TimeUtil() {
    }

    /**
     * "permanent" in any case gives 0, which Punishment reads as permanent; otherwise now plus the
     * span in epoch milliseconds.
     */
    public static long calculateExpiry(String durationRaw) {
        if (durationRaw.equalsIgnoreCase("permanent")) return 0;
        // The whole text must be number-unit pairs, so "", "10", "5x" and "1d 2h" are rejected.
        // Units may repeat and add up: "1h1h" is 2h.
        if (!durationRaw.matches("(\\d+[dhms])+")) {
            throw new IllegalArgumentException("Durata non valida: " + durationRaw);
        }
        long millis = 0;
        Matcher m = PART.matcher(durationRaw);
        while (m.find()) millis += Long.parseLong(m.group(1)) * UNIT_MILLIS[UNITS.indexOf(m.group(2))];
        return System.currentTimeMillis() + millis;
    }

    /**
     * Largest unit first with zero parts left out, e.g. "1d 2h 3m 4s"; "0s" under one second.
     */
    public static String formatRemaining(long millis) {
        StringBuilder text = new StringBuilder();
        // 86,584,999 ms gives 1d, then no hours, then 184,999 / 60,000 = 3m, then 4,999 / 1000 =
        // 4s; the 999 ms left over are dropped.
        for (int i = 0; i < UNIT_MILLIS.length; i++) {
            if (millis >= UNIT_MILLIS[i]) text.append(' ').append(millis / UNIT_MILLIS[i]).append(UNITS.charAt(i));
            millis %= UNIT_MILLIS[i];
        }
        return text.isEmpty() ? "0s" : text.substring(1);
    }
}
