package com.xiaomi.appuniverse.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DownloadTrack;
import com.xiaomi.appuniverse.ui.DownloadListActivity;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The download entry of a title bar: an icon that opens the download list, with the badge of
 * running downloads on it. While registered (registerDownloadTrack) the icon of an app whose
 * download starts flies from its place on screen into this entry.
 */
public class MainDownloadView extends FrameLayout {
    private static final long TRACK_ANIMATION_DURATION = 500L;

    public ImageView downloadIcon;
    private NumberTextView mNumberView;
    private final ColorStateList mNumberTextColors;
    private String mPageTag;
    private boolean mRegistered;
    private View mFlyingIcon;

    public MainDownloadView(Context context) {
        this(context, null);
    }

    public MainDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.main_download_view, this, true);
        downloadIcon = findViewById(R.id.download_icon);
        mNumberView = findViewById(R.id.download_number);
        mNumberTextColors = mNumberView.getTextColors();
        setOnClickListener(v -> {
            mNumberView.trackClickEvent();
            Intent intent = DownloadListActivity.getDownloadListIntent(mPageTag);
            getContext().startActivity(intent);
        });
    }

    /**
     * pageTag names the page in the click tracking and in the download list's launch tag.
     */
    public void initView(String pageTag) {
        initView(false, pageTag);
    }

    public ImageView getDownloadIcon() {
        return downloadIcon;
    }

    /**
     * showProgress also draws the download progress around the icon.
     */
    public void initView(boolean showProgress, String pageTag) {
        mPageTag = pageTag;
        mNumberView.initView(showProgress, pageTag);
    }

    /**
     * Over video the icon is drawn white so that it shows on dark frames.
     */
    public void adapterVideoScene(boolean isVideoScene) {
        downloadIcon.setImageResource(isVideoScene ? R.drawable.icon_top_bar_download_white
                : R.drawable.native_home_download_icon);
    }

    /**
     * Tints the icon, e.g. white while the title bar lies over a picture; resetDownloadIconUi undoes it.
     */
    public void setDownloadIconColor(int color) {
        downloadIcon.setColorFilter(color);
    }

    public void resetDownloadIconUi() {
        downloadIcon.clearColorFilter();
    }

    /**
     * In immersive mode the progress badge of running downloads is drawn white, otherwise in its
     * own colours.
     */
    public void setDownloadProgressColor(boolean immersiveMode) {
        if (immersiveMode) {
            mNumberView.setTextColor(Color.WHITE);
        } else {
            mNumberView.setTextColor(mNumberTextColors);
        }
    }

    public void registerDownloadTrack() {
        if (!mRegistered) {
            mRegistered = true;
            EventBusWrapper.register(this);
        }
    }

    public void unregisterDownloadTrack() {
        if (mRegistered) {
            mRegistered = false;
            EventBusWrapper.unregister(this);
        }
    }

    /**
     * A child page was hidden: a flight still running ends at once.
     */
    public void onChildFragmentInvisible() {
        removeFlyingIcon();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadTrackEvent(DownloadTrack track) {
        if (!isShown() || !(getContext() instanceof Activity)) {
            return;
        }
        ViewGroup decorView = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        removeFlyingIcon();
        ImageView flyingIcon = new ImageView(getContext());
        flyingIcon.setImageDrawable(track.getIconDrawable());
        flyingIcon.setClipToOutline(track.getIconCornerRadius() > 0);
        decorView.addView(flyingIcon, new FrameLayout.LayoutParams(track.getWidth(), track.getHeight()));
        mFlyingIcon = flyingIcon;

        int[] target = new int[2];
        downloadIcon.getLocationOnScreen(target);
        float targetX = target[0] + (downloadIcon.getWidth() - track.getWidth()) / 2f;
        float targetY = target[1] + (downloadIcon.getHeight() - track.getHeight()) / 2f;
        float scale = track.getWidth() > 0 ? (float) downloadIcon.getWidth() / track.getWidth() : 1f;

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(flyingIcon, View.TRANSLATION_X, track.getX(), targetX),
                ObjectAnimator.ofFloat(flyingIcon, View.TRANSLATION_Y, track.getY(), targetY),
                ObjectAnimator.ofFloat(flyingIcon, View.SCALE_X, 1f, scale),
                ObjectAnimator.ofFloat(flyingIcon, View.SCALE_Y, 1f, scale),
                ObjectAnimator.ofFloat(flyingIcon, View.ALPHA, 1f, 0.3f));
        set.setDuration(TRACK_ANIMATION_DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mFlyingIcon == flyingIcon) {
                    removeFlyingIcon();
                }
                mNumberView.updateDownloadView(false);
            }
        });
        set.start();
    }

    private void removeFlyingIcon() {
        if (mFlyingIcon != null) {
            mFlyingIcon.animate().cancel();
            if (mFlyingIcon.getParent() instanceof ViewGroup) {
                ((ViewGroup) mFlyingIcon.getParent()).removeView(mFlyingIcon);
            }
            mFlyingIcon = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeFlyingIcon();
    }
}
