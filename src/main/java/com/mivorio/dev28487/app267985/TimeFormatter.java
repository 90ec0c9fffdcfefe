/*
 * Converts a millisecond playback position into a clock string, dropping leftover milliseconds and
 * treating negative positions as zero.
 */
package com.mivorio.dev28487.app267985;

import java.util.Locale;

/** Formats a playback position in milliseconds as m:ss, or h:mm:ss from one hour on. */
public class TimeFormatter {
    // Negative positions count as 0, so format(-1) is "0:00".
    public static String format(int position) {
        int seconds = Math.max(position, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap at 60 only in this branch: 3723000 ms is 3723 s, so one hour with 62 %
            // 60 = 2 minutes and 3 seconds prints 1:02:03.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
