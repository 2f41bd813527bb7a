package com.mivorio.dev540217.app691273;

/** Formats a play time for the time views. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** m:ss of a time in milliseconds; minutes go past 59 ("75:03"). */
    public static String format(int ms) {
        int seconds = ms / 1000;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
