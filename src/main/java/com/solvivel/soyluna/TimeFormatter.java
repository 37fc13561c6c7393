package com.solvivel.soyluna;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * @return "m:ss" (minutes unbounded, "0:00" for 0 or less)
     */
    public static String format(int millis)
    {
        // Negative times clamp to zero; 61500 ms gives 61 s, shown as 1:01.
        int seconds = Math.max(millis, 0) / 1000;

        // Locale.US keeps the digits ASCII whatever the device language.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
