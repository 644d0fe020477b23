/*
 * Formats a millisecond duration as MM:SS, or as HH:MM:SS from one hour up; for example, 3,725,000
 * ms is 3725 s and prints 01:02:05, while 65,000 ms prints 01:05.
 */
package com.belralin.playersdk.videoplayer.util;

public final class TimeFormatter {

    public static String formatDuration(final long duration) {
        final int totalSeconds = (int) (duration / 1000L);
        final int seconds = totalSeconds % 60;
        final int minutes = totalSeconds / 60 % 60;
        final int hours = totalSeconds / 3600;
        String time = null;
        try {
            if (hours > 0) {
                time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                time = String.format("%02d:%02d", minutes, seconds);
            }
        } catch (Exception e) {
        }
        return time;
    }

}
