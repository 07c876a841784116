/*
 * Truncates to whole seconds, so 3725000 ms gives 1:02:05 and 65999 ms gives 1:05; hours grow
 * without wrapping.
 */
package com.ellavo.topnadaderingnokia;

/** Formats a player position for the screens' time text. */
public class TimeFormatter {

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
