package com.belralin.playersdk.videoplayer;

/**
 * 对外暴露方法类
 */
public class VideoPlayerControl {

    // 空实现，调用即抛出 NullPointerException
    public void perform() {
        // Throwing null raises NullPointerException, so this method never returns normally.
        throw null;
    }

    // 空实现，调用即抛出 NullPointerException
    public boolean isAvailable() {
        throw null;
    }

    /**
     * This base holds no player, so nothing is playing.
     */
    public boolean isPlaying() {
        return false;
    }

    /**
     * Nothing to pause in this base; subclasses that hold a player pause it.
     */
    public void pause() {
    }

}
