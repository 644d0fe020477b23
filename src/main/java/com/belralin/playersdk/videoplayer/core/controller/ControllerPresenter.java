/*
 * Drives a controller view from player events and user input. It receives playback callbacks
 * through a listener registered with the player dispatcher, pushes times, progress and button
 * state into the view, and turns clicks and seek bar drags into player calls. The overlay views
 * fade in and out, and a single delayed hide task, restarted on each interaction, hides them after
 * FADE_OUT milliseconds. The duration field, taken from setPlayer and refreshed by every progress
 * callback, turns drag progress into a preview time, and isDragSeekBar keeps player progress from
 * overwriting the seek bar while the user drags.
 */
package com.belralin.playersdk.videoplayer.core.controller;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.exoplayer2.Player;

import com.belralin.playersdk.videoplayer.ViewFader;
import com.belralin.playersdk.videoplayer.ViewIds;
import com.belralin.playersdk.videoplayer.VideoPlayerControl;
import com.belralin.playersdk.videoplayer.config.PlayerBinder;
import com.belralin.playersdk.videoplayer.core.PlayerControl;
import com.belralin.playersdk.videoplayer.flags.PlaybackFlags;
import com.belralin.playersdk.videoplayer.listener.ControlListenerDispatcher;
import com.belralin.playersdk.videoplayer.listener.PlayerListenerAdapter;
import com.belralin.playersdk.videoplayer.listener.PlayerListenerDispatcher;
import com.belralin.playersdk.videoplayer.util.TimeFormatter;
import com.belralin.playersdk.videoplayer.util.ViewUtils;
import com.xiaomi.appuniverse.util.Log;

/**
 * 处理BaseControllerView的业务逻辑相关的处理,及和ItemView之间绑定
 */
public class ControllerPresenter extends PlayerBinder {

    /**
     * Delay in milliseconds before the controls hide themselves, passed to postDelayed.
     */
    public static final int FADE_OUT = 3000;
    public BaseControllerView mControllerView;
    public PlayerControl mPlayer;
    private ViewFader mPlayerViewAnimation = new ViewFader();

    private VideoPlayerControl mFullScreenController;
    /**
     * True while the user is moving the seek bar; onProgress then leaves the seek bar and time
     * text alone.
     */
    private boolean isDragSeekBar = false;
    private View mBottomTopView;
    /**
     * Last known total length, used to convert drag progress into a position; zero or less
     * disables that preview.
     */
    private long duration;// 视频总时长

    public ControllerPresenter(BaseControllerView controllerView) {
        mControllerView = controllerView;
        // 获取动画View
        mBottomTopView = mControllerView.getAnimationView();
        // The controls start hidden; the animation view comes from the subclass, so its initView
        // must already have run.
        ViewUtils.setVisible(mBottomTopView, false);
    }

    /**
     * 点击播放暂停按钮
     */
    private void clickPlayImage() {
        if (mPlayer != null) {
            // An ended player is restarted from the beginning rather than resumed; otherwise the
            // button toggles between pause and start.
            if (mPlayer.getPlayerState() == Player.STATE_ENDED) {
                //重新播放
                restart();
            } else if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            //播放或暂停播放计时器重新计时
        }
        // Runs even without a player, so every press restarts the countdown to hiding the
        // controls.
        postRunnable(FADE_OUT);
    }


    /**
     * 隐藏UIView显示----有动画
     */
    public void hideControllerView() {
        View[] animationViews = new View[]{mBottomTopView};
        // Unlike the unanimated variant below, this fades out and brings back the thin bottom
        // progress bar.
        mPlayerViewAnimation.fade(animationViews, false);
        // 隐藏ControllerView的时候 会调用此方法
        mControllerView.showBottomProgressBar();
        // 当隐藏ControllerView时动作保持一致
        PlayerListenerDispatcher.getInstance().onCoverViewVisibilityChanged(false);
    }

    /**
     * 隐藏控制器View显示----无动画
     */
    private void hideControllerViewWithNoAnimation() {
        // Hides instantly and leaves the bottom progress bar as it is; used on completion,
        // buffering, mobile network and errors.
        ViewUtils.setVisible(mBottomTopView, false);
        // 隐藏ControllerView的时候 会调用此方法
        // 当隐藏ControllerView时动作保持一致
        PlayerListenerDispatcher.getInstance().onCoverViewVisibilityChanged(false);
    }


    /**
     *
     * 重新开始播放，实际接口从头开始播放
     */
    private void restart() {
        if (mPlayer != null) {
            // Start comes before the seek to 0, and status 0 and the playing icon are set at once
            // without waiting for a player callback.
            mPlayer.start();
            mPlayer.seekTo(0);
        }
        changePlayerStatus(0);
        setPlayImage(true);
    }

    /**
     * 加载子View的点击事件实现
     */
    public void onClickView(View v) {
        int id = v.getId();
        if (id == ViewIds.player_change_screen_layout) {
            changeScreen();
        } else if (id == ViewIds.movie_play_pause_image) {
            clickPlayImage();
        } else if (id == ViewIds.player_back_layout) {
            // Back first pauses a playing full-screen controller; only otherwise is the back click
            // reported, which needs mPlayer set because it is read without a null check.
            if (mFullScreenController != null && mFullScreenController.isPlaying()) {
                mFullScreenController.pause();
            } else { //正常go-back->
                ControlListenerDispatcher.getInstance().onBackClick(mPlayer.isPlaying(), mPlayer.getCurrentPosition());
            }
        }
    }

    /**
     * 换屏处理实现
     */
    protected void changeScreen() {
        ControlListenerDispatcher.getInstance().onChangeScreenClick();
        postRunnable(FADE_OUT);
    }

    /**
     * 加载显示时长 进度监听
     */
    SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (duration > 0 && fromUser) {
                // Multiplying before dividing keeps integer precision: duration 200000 and
                // progress 25 give 50000.
                long newPosition = (duration * progress) / 100;
                updatePlayTime(newPosition);
            }
            // Set from every change, so a programmatic setProgress call resets it to false.
            isDragSeekBar = fromUser;
            PlayerListenerDispatcher.getInstance().onSeekBarChanged(seekBar, progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekBar.setPressed(true);
            // Cancels the auto-hide so the controls stay up for the whole drag.
            removeRunnable();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isDragSeekBar = false;
            // Passes the seek bar's progress value straight to the player's seekTo, then restarts
            // the hide countdown.
            seekTo(seekBar);
            postRunnable(FADE_OUT);
            seekBar.setPressed(false);
            PlayerListenerDispatcher.getInstance().onStopTrackingTouch(seekBar);
        }
    };

    /**
     *
     * 设置点击控制View的实现
     */
    public void enableClickMenu() {
        mControllerView.setOnClickListener(view -> {

            // Taps on the whole view toggle the controls by the current visibility of the animated
            // view.
            if (mBottomTopView.getVisibility() == View.VISIBLE) {
                hideControllerView();
            } else {
                showControllerView();
            }
        });
    }

    /**
     * 定义恢复播放的回调,主要是恢复播放后，播放器控制栏的UI变化
     */
    public final PlayerListenerAdapter simplePlayerListener = new PlayerListenerAdapter() {

        private void log(String msg){
            Log.d("playerController", msg);
        }

        @Override
        public void onStart() {
            super.onStart();
            // 开始播放
            changePlayerStatus(0);
            setPlayImage(true);
            log("onStart");
        }

        /**
         * 暂停播放
         */
        @Override
        public void onPause() {
            super.onPause();
            setPlayImage(false);
            // Stops the pending hide, leaving the controls as they are while paused; onResume
            // posts it again.
            removeRunnable();
            log("onPause");
        }


        @Override
        public void onFirstLoading(String url, Bitmap bitmap) {
            super.onFirstLoading(url, bitmap);
            // 首次加载
            changePlayerStatus(7);
        }

        @Override
        public void onProgress(long currentPosition, long duration,
                               int progress, int bufferPercent) {
            super.onProgress(currentPosition, duration, progress, bufferPercent);
            // The bottom bar is updated even during a drag; only the seek bar and time text wait
            // for the drag to end.
            mControllerView.setProgressBarValue(progress, bufferPercent);
            if (isDragSeekBar) {
                return;
            }
            // Also refreshes the stored duration used by drag previews.
            setPlayTime(currentPosition, duration);
            mControllerView.setSeekBar(progress);
        }

        @Override
        public void onComplete() {
            super.onComplete();
            // 播放完毕
            changePlayerStatus(2);
            hideControllerViewWithNoAnimation();
        }

        @Override
        public void onBuffering() {
            super.onBuffering();
            // Reads mPlayer without a null check, so buffering events require setPlayer to have
            // been called.
            if (!mPlayer.isPlaying()) {
                // 未在播放时不处理
                return;
            }
            // 加载中...
            changePlayerStatus(1);
            log("onBuffering");
            // 隐藏UI
            hideControllerViewWithNoAnimation();
        }

        @Override
        public void onResume() {
            super.onResume();
            // 恢复播放
            setPlayImage(true);
            postRunnable(FADE_OUT);
            log("onResume");
        }

        @Override
        public void onMobileNet() {
            super.onMobileNet();
            // 移动网络
            changePlayerStatus(4);
            // 隐藏UI
            hideControllerViewWithNoAnimation();
            log("onMobileNet");
        }

        @Override
        public void onError(String msg) {
            super.onError(msg);
            // 播放错误
            changePlayerStatus(3);
            hideControllerViewWithNoAnimation();
            log("onError");
        }
    };

    /**
     * 设置播放器状态
     */
    protected void changePlayerStatus(int status) {
        // PlaybackFlags.playerStatus is static, so every presenter shares and overwrites one status
        // value.
        PlaybackFlags.playerStatus = status;
    }

    /**
     * 显示控制器UI
     */
    public void showControllerView() {
        View[] animationViews = new View[]{mBottomTopView};
        mPlayerViewAnimation.fade(animationViews, true);
        // 当展示ControllerView的时候 会调用此方法.
        mControllerView.hideBottomProgressBar();

        postRunnable(FADE_OUT);
        // 当展示ControllerView的时候 会调用此方法
        // 当展示ControllerView时动作保持一致
        PlayerListenerDispatcher.getInstance().onCoverViewVisibilityChanged(true);
    }

    /**
     * 设置该控制器的播放实例
     */
    public void setPlayer(PlayerControl mPlayer) {
        this.mPlayer = mPlayer;
        // The argument is dereferenced at once, so it must not be null; the stored duration is
        // later replaced by each onProgress callback.
        this.duration = this.mPlayer.getDuration();
    }

    /**
     * 设置是否有声音
     */
    public void setSoundEnable(boolean enable) {
        if (mPlayer != null) {
            mPlayer.setSoundEnable(enable);
        }
    }

    /**
     * 设置播放按钮状态
     */
    public void setPlayImage(boolean isPlaying) {
        // The status comes from the shared PlaybackFlags value, so it reflects the last status any
        // presenter wrote.
        mControllerView.setPlayImage(isPlaying, PlaybackFlags.playerStatus);
    }

    /**
     * 移除隐藏UI的Runnable
     */
    public void removeRunnable() {
        if (mControllerView != null) {
            mControllerView.removeCallbacks(mRunnable);
        }
    }

    /**
     * mRunnable : 当一定一定时间后调用此方法隐藏控制器的方法
     */
    private final Runnable mRunnable = this::hideControllerView;

    public void postRunnable(int delayMillis) {
        if (mControllerView != null) {
            // Removing first keeps at most one hide task pending, so each call restarts the full
            // FADE_OUT countdown.
            removeRunnable();
            mControllerView.postDelayed(mRunnable, delayMillis);
        }
    }

    /**
     * 跳转到seekBar指定的进度
     */
    public void seekTo(SeekBar seekBar) {
        if (mPlayer != null) {
            mPlayer.seekTo(seekBar.getProgress());
        }
    }

    /**
     * 小部分数据设置：--进度条上的时间--
     * 这里只是 设置时间内容 不包括动画
     *
     * @param time  //当前时间
     * @param duration  //总时间
     */
    public void setPlayTime(long time, long duration) {
        try {
            // Stored before formatting so drag previews use the latest duration even if formatting
            // then fails; any exception leaves the view text unchanged.
            this.duration = duration;
            String playTime = TimeFormatter.formatDuration(time);
            String durationTime = TimeFormatter.formatDuration(duration);
            mControllerView.setPlayTimeContent(playTime, durationTime);
        } catch (Exception ignored) {//ignored
        }
    }

    /**
     * 小部分更新：
     * 当进度条手动拖动时 更新时间数据
     */
    public void updatePlayTime(long newPosition) {
        try {
            String playTime = TimeFormatter.formatDuration(newPosition);
            mControllerView.updatePlayTime(playTime);
        } catch (Exception ignored) {//ignored
        }
    }

    @Override
    protected void bind() {
        // Paired with unBind on detach, so the listener stays registered only while the view is
        // attached.
        PlayerListenerDispatcher.getInstance().register(simplePlayerListener);
    }

    @Override
    protected void unBind() {
        PlayerListenerDispatcher.getInstance().unregister(simplePlayerListener);
    }

    public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener() {
        return mOnSeekBarChangeListener;
    }

    /**
     * 设置全屏控制器
     */
    public void setFullScreenController(VideoPlayerControl mFullScreenController) {
        this.mFullScreenController = mFullScreenController;
    }
}
