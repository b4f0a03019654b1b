package com.valterio.laguhits2019.offline;

import java.util.Locale;

// Milliseconds as m:ss, or h:mm:ss from one hour on; a negative (unknown) time is 0:00.
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
