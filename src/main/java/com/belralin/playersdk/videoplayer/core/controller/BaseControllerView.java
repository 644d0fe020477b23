/*
 * Supplies the base for player control overlays: a factory builds the configured subclass by
 * reflection, and each instance is wired to a ControllerPresenter that holds the playback logic.
 * The constructor runs initView, initData and initListener in that order. Subclass views therefore
 * exist before the presenter asks for the animation view, and the presenter exists before
 * listeners read its seek bar listener. Attach and detach register and unregister the presenter
 * with the player event dispatcher, and the abstract setters are the display hooks the presenter
 * calls back into.
 */
package com.belralin.playersdk.videoplayer.core.controller;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.belralin.playersdk.videoplayer.VideoPlayerControl;
import com.belralin.playersdk.videoplayer.config.PlayerManager;
import com.belralin.playersdk.videoplayer.core.MediaMetadata;
import com.belralin.playersdk.videoplayer.core.PlayerControl;

import java.lang.reflect.Constructor;

/**
 * ControllerView的基类--处理显示时长、点击事件、进度等
 */
public abstract class BaseControllerView extends FrameLayout {

    protected ControllerPresenter mPresenter;// 显示和业务逻辑的管理类

    /**
     * 使用反射创建配置的ControllerView
     * 如果失败则使用SmallScreenControllerView
     */
    public static BaseControllerView create(Context context) {
        BaseControllerView itemControllerView;
        // The seventh entry of the configured names list must be a fully qualified
        // BaseControllerView subclass with a public constructor taking a Context.
        String className = PlayerManager.getInstance().getNames().get(6);
        try {
            Class<?> controllerClass = Class.forName(className);
            Constructor<?> constructor = controllerClass.getConstructor(Context.class);
            itemControllerView = (BaseControllerView) constructor.newInstance(context);
        } catch (Exception e) {
            itemControllerView = new SmallScreenControllerView(context);
        }
        return itemControllerView;
    }

    /**
     * 点击事件交给presenter处理
     */
    protected OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mPresenter.onClickView(v);
        }
    };

    public BaseControllerView(Context context) {
        // Field initializers of this class, including mClickListener, have already run here, but a
        // subclass's own field initializers run only after this constructor returns, so a subclass
        // field with an initializer would overwrite what its initView stored in it.
        super(context);
        initView();
        initData();
        initListener();
    }

    /**
     * ItemView中各种View初始化实现
     */
    protected abstract void initView();

    /**
     * 创建presenter
     */
    protected void initData() {
        mPresenter = new ControllerPresenter(this);
    }

    /**
     * Item View中对于Listener的实现
     */
    protected abstract void initListener();


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mPresenter.bind();
    }

    @Override
    protected void onDetachedFromWindow() {
        mPresenter.unBind();
        super.onDetachedFromWindow();
    }

    /**
     * 设置全屏控制器
     */
    public void setFullScreenController(VideoPlayerControl controller) {
        mPresenter.setFullScreenController(controller);
    }

    /**
     * 将ItemView绑定的Player
     */
    public void setPlayer(PlayerControl playerControl) {
        mPresenter.setPlayer(playerControl);
    }


    /**
     * 更新全屏IV显示
     *
     * @param isFullScreen //是否全屏
     */
    public abstract void updateControllerView(boolean isFullScreen);

    /**
     * 设置MV数据
     */
    public abstract void setViewData(MediaMetadata mediaMetadata);

    /**
     * 设置播放按钮状态
     */
    public abstract void setPlayImage(boolean playing, int playerStatus);

    /**
     * 更新进度条的进度
     */
    protected abstract void setProgressBarValue(int progress, int secondaryProgress);


    /**
     * 设置SeekBar进度
     */
    protected abstract void setSeekBar(int progress);

    /**
     * 更新播放时间
     */
    protected abstract void updatePlayTime(String time);

    /**
     * 设置播放时间,总时间
     */
    protected abstract void setPlayTimeContent(String playTime, String duration);

    /**
     * 显示底部ProgressBar
     */
    protected abstract void showBottomProgressBar();

    /**
     * 隐藏bottom ProgressBar
     */
    protected abstract void hideBottomProgressBar();

    /**
     * 获取动画执行View
     */
    protected abstract View getAnimationView();
}
