/*
 * Presets for a progress button: each public method overwrites style fields inherited from
 * ActionMainProgressButton to give the button one particular look. setDetailV2ThemeColor and
 * setTransparentBg finish with invalidate to redraw. The other three finish by setting the button
 * text from a string resource.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.ColorUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;

@Deprecated
public class DownloadProgressButton extends ActionMainProgressButton {

    private static final String TAG = "DownloadProgressButton";

    public DownloadProgressButton(Context context) {
        this(context, null);
    }

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNotIncludeButtonUI() {
        // Disabled and greyed out: the text, finish and update text colours are all the same grey,
        // over a white background and a white progress fill.
        this.setEnabled(false);
        mBorderColor = ColorUtils.stringToColorInt("#E5E5E5");
        mTextColor = ColorUtils.stringToColorInt("#CCCCCC");
        mTextEndColor = mTextColor;
        mUpdateTextColor = mTextColor;
        mBackgroundColor = Color.WHITE;
        mBackgroundProgressColor = Color.WHITE;
        setCurrentText(getContext().getString(R.string.btn_install));
    }

    public void setVideoInstallButtonUI() {
        // The border and every text colour become white, over a partly transparent white
        // background and progress fill, with the text sized from 14.5 dp.
        mDownloadButtonType = DownloadButtonType.VIDEO;
        int color = getResources().getColor(R.color.white);
        mBorderColor = getResources().getColor(R.color.white);
        mTextColor = color;
        mTextEndColor = color;
        mUpdateTextColor = color;
        mBackgroundProgressColor = getResources().getColor(R.color.white_80_transparent);
        mTextSize = ResourceUtils.dp2px(14.5f);
        mBackgroundColor = getResources().getColor(R.color.white_30_transparent);
        setCurrentText(getContext().getString(R.string.btn_install));
    }

    public void setMinaButtonUI(View.OnClickListener listener) {
        // Enables the button and attaches the click listener. mBackgroundColor is not set here, so
        // it keeps whatever value it had.
        setEnabled(true);
        setOnClickListener(listener);
        int color = getContext().getResources().getColor(R.color.quick_game_theme_color);
        mBorderColor = color;
        mTextColor = color;
        mTextEndColor = color;
        mUpdateTextColor = color;
        mBackgroundProgressColor = Color.TRANSPARENT;

        setCurrentText(getContext().getResources().getString(R.string.btn_quick_open));
    }

    public void setDetailV2ThemeColor(int backgroundColor, int backgroundProgressColor, int textColor,
            int coverTextColor, int btnBgFillColor) {
        mDownloadButtonType = DownloadButtonType.DETAIL_V2;
        // fontScale is fixed at 1 and the two extra colours are stored. The border colour and the
        // finish and update text colours keep their earlier values.
        fontScale = 1;
        mBackgroundColor = backgroundColor;
        mBackgroundProgressColor = backgroundProgressColor;
        mTextColor = textColor;
        this.coverTextColor = coverTextColor;
        this.btnBgFillColor = btnBgFillColor;
        invalidate();
    }

    public void setTransparentBg(boolean ignoreInstallingState) {
        // Only the button type and this flag change; all colours stay as they were.
        this.ignoreInstallingState = ignoreInstallingState;
        mDownloadButtonType = DownloadButtonType.TRANSPARENT_BG;
        invalidate();
    }
}
