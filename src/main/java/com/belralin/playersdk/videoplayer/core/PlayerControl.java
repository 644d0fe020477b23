package com.belralin.playersdk.videoplayer.core;

/**
 * 播放器控制器,控制播放器的播放行为
 */
public interface PlayerControl {

    /**
     * 开始播放
     */
    void start();

    /**
     * 调整播放位置
     * @param msec 播放位置 毫秒
     */
    void seekTo(long msec);

    /**
     * 暂停
     */
    void pause();

    /**
     * 获取当前的播放时长
     * @return 时长 毫秒
     */
    long getCurrentPosition();

    /**
     * 获取总长度
     * @return 总时长 毫秒
     */
    long getDuration();

    /**
     * 是否正在播放
     * @return 播放状态
     */
    boolean isPlaying();

    /**
     * 获取当前缓冲百分比
     * @return 百分比
     */
    int getBufferPercentage();

    /**
     * 设置播放器声音开关
     * @param enable 是否开启声音
     */
    void setSoundEnable(boolean enable);

    /**
     * 获取播放器状态
     * @return 播放器状态
     */
    int getPlayerState();
}
