/*
 * Mutable static values shared across the whole process: an enabled switch and a status code.
 */
package com.belralin.playersdk.videoplayer.flags;

public class PlaybackFlags {

    public static boolean enabled = true;

    public static int playerStatus = 0;

}
