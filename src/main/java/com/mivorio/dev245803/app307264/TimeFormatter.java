/*
 * Turns a millisecond position into clock text for display.
 */
package com.mivorio.dev245803.app307264;

import java.util.Locale;

/**
 * Formats playback positions for the time display.
 */
public class TimeFormatter {
    /**
     * Returns m:ss, or h:mm:ss from one hour up, for a time in ms; a negative time gives "0:00".
     */
    static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        // Fractions of a second are dropped: 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5
        // s, so "1:02:05"; 59,999 ms gives "0:59".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
