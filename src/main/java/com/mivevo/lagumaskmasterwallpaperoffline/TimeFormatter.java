package com.mivevo.lagumaskmasterwallpaperoffline;

import java.util.Locale;

/** Formats playback times. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time is "0:00".
     * For example 65000 gives "1:05" and 3723000 gives "1:02:03".
     */
    static String format(int milliseconds) {
        // Rounds down to whole seconds: 1999 gives "0:01".
        int seconds = Math.max(milliseconds, 0) / 1000;
        // Hours do not wrap at 24: 90000000 gives "25:00:00".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
