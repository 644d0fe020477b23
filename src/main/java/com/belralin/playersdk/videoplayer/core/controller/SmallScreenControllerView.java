/*
 * Implements the default inline controller: it inflates a layout into itself, looks up its child
 * views by id, and forwards clicks and seek bar changes to the presenter created by the base
 * class. The presenter then calls back into the setters here to show times, progress, the play or
 * pause icon and the screen mode icon. A thin bottom progress bar is hidden when the controls show
 * and shown again when they fade out.
 */
package com.belralin.playersdk.videoplayer.core.controller;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belralin.playersdk.videoplayer.LayoutIds;
import com.belralin.playersdk.videoplayer.DrawableIds;
import com.belralin.playersdk.videoplayer.ViewIds;
import com.belralin.playersdk.videoplayer.core.MediaMetadata;
import com.belralin.playersdk.videoplayer.util.ViewUtils;

public class SmallScreenControllerView extends BaseControllerView {

    private static final String TAG = SmallScreenControllerView.class.getSimpleName();
    private SeekBar mSeekBar;
    private TextView mPlayTime;
    private TextView mPlayDuration;
    /**
     * Starts false and becomes true the first time the controls are shown; it is never reset here.
     */
    private boolean needShowProgress;
    protected ImageView mPlayPauseImg;
    private RelativeLayout mToFullLayout;
    private ProgressBar mProgressBar;
    private View mBack;
    private TextView mTitle;
    private ImageView mToFullImage;

    private RelativeLayout mBottomTopView;

    public SmallScreenControllerView(Context context) {
        // All views are found during this super call, so the fields above must keep having no
        // initializers.
        super(context);
    }

    @Override
    public View getAnimationView() {
        return mBottomTopView;
    }

    /**
     * Subclasses can return another layout, which must contain every id looked up in initView,
     * since the lookups are used without null checks.
     */
    protected int getLayoutId() {
        return LayoutIds.player_small_screen;
    }

    @Override
    public void hideBottomProgressBar() {
        ViewUtils.setVisible(mProgressBar, false);
        needShowProgress = true;
    }

    @Override
    protected void initListener() {
        mToFullLayout.setOnClickListener(mClickListener);
        mSeekBar.setOnClickListener(mClickListener);
        mPlayPauseImg.setOnClickListener(mClickListener);
        // Read from mPresenter, which works only because initData runs before initListener in the
        // base constructor.
        mSeekBar.setOnSeekBarChangeListener(mPresenter.getOnSeekBarChangeListener());
        mBack.setOnClickListener(mClickListener);
    }

    @Override
    protected void initView() {
        // Inflates into this view itself, so the layout's content becomes a child of this
        // FrameLayout.
        FrameLayout.inflate(getContext(), getLayoutId(), this);
        mSeekBar = findViewById(ViewIds.player_small_screen_seekBar);
        mToFullImage = findViewById(ViewIds.player_change_screen_image);
        mToFullLayout = findViewById(ViewIds.player_change_screen_layout);
        mPlayTime = findViewById(ViewIds.player_time);
        mPlayDuration = findViewById(ViewIds.player_duration);
        mPlayPauseImg = findViewById(ViewIds.movie_play_pause_image);
        mProgressBar = findViewById(ViewIds.player_bottom_seekBar);
        mBack = findViewById(ViewIds.player_back_layout);
        mTitle = findViewById(ViewIds.player_name);
        mBottomTopView = findViewById(ViewIds.bottom_top_view);
    }

    @Override
    public void setPlayImage(boolean isPlay, int state) {
        if (isPlay) {
            mPlayPauseImg.setImageResource(DrawableIds.player_pause);
        } else {
            mPlayPauseImg.setImageResource(DrawableIds.player_play);
        }
    }

    @Override
    protected void setPlayTimeContent(String time, String duration) {
        mPlayTime.setText(time);
        mPlayDuration.setText(duration);
    }

    @Override
    public void setProgressBarValue(int progress, int secondaryProgress) {
        // Negative values are skipped, leaving that part of the bar unchanged.
        if (progress >= 0) {
            mProgressBar.setProgress(progress);
        }

        if (secondaryProgress >= 0) {
            mProgressBar.setSecondaryProgress(secondaryProgress);
        }
    }

    @Override
    public void setSeekBar(int progress) {
        mSeekBar.setProgress(progress);
    }

    @Override
    public void setViewData(MediaMetadata mediaMetadata) {
        // Only the description of the metadata is shown, as the title text.
        ViewUtils.setText(mTitle, mediaMetadata.getDescription());
    }

    /**
     * Shows the bar only while needShowProgress is true, that is once hideBottomProgressBar has hidden
     * it; otherwise its visibility stays as it was.
     */
    @Override
    public void showBottomProgressBar() {
        if (needShowProgress) {
            ViewUtils.setVisible(mProgressBar, true);
        }
    }

    @Override
    public void updateControllerView(boolean isFullScreen) {
        // In full screen the button shows the icon for returning to the small screen, otherwise
        // the one for going full screen.
        if (isFullScreen) {
            mToFullImage.setImageResource(DrawableIds.inline_to_small_screen);
        } else {
            mToFullImage.setImageResource(DrawableIds.inline_to_full_screen);
        }
    }

    @Override
    public void updatePlayTime(String time) {
        mPlayTime.setText(time);
    }
}
