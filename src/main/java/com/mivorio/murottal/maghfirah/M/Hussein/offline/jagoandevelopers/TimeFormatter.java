/*
 * Formats a play position or duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import java.util.Locale;

public class TimeFormatter {
    public static String formatTime(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
