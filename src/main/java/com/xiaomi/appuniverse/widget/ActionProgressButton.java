/*
 * Abstract Android view for an app's download, install and launch button, built on
 * ActionProgressArea. The constructor reads styled attributes into a default config, copies them
 * into the live color and size fields, then calls the subclass's initView. ActionProgressArea's
 * bind* and updateProgress* callbacks each set a state code through the abstract setState, an
 * enabled flag, a click listener and a label, and then trigger a redraw that the subclass performs
 * in drawActionButton. unbind resets the progress and, for most button types, the theme. Progress,
 * state and label survive view recreation through SavedState.
 */
package com.xiaomi.appuniverse.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress;
import com.xiaomi.appuniverse.common.utils.BetaTestHelperKt;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.ui.ActionProgressArea;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.ColorUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ResUtilsKt;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.Locale;

/**
 * 应用下载按钮
 */
@Deprecated
public abstract class ActionProgressButton extends ActionProgressArea {
    /**
     * Lower bound used when clamping progress in setProgressNoText and setProgressText.
     */
    protected static final int MIN_PROGRESS = 0;

    /**
     * Upper bound for the same clamp, so progress is treated as a percentage from 0 to 100.
     */
    protected static final int MAX_PROGRESS = 100;

    /**
     * The STATE_* and STATUS_* codes are separate value sets (0 and 7 to 9, and 1 to 6), so both
     * kinds can go through the same setState call without clashing.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_DOWNLOADING = 7;
    public static final int STATE_PAUSE = 8;
    public static final int STATE_FINISH = 9;

    public static final int STATUS_CONNECTING = 0x1;    // connecting to server
    public static final int STATUS_WAITING = 0x2;
    public static final int STATUS_PENDING = 0x3;
    public static final int STATUS_VERIFYING = 0x4; // file is verifying
    public static final int STATUS_INSTALLING = 0x5;    // file is installing
    public static final int STATUS_WAITING_INSTALL = 0x6;   // file has been downloaded and is waiting to install

    protected int btnBgFillColor;
    protected int mBackgroundColor;
    protected int mBackgroundProgressColor;
    protected int mTextColor;
    protected int mTextEndColor;
    protected int mTextDisableColor;
    protected int mUpdateTextColor;
    protected int mProgressTextColor;
    protected int mBorderColor;
    protected int coverTextColor;
    /**
     * Always clamped to 0 to 100 by the setProgress* methods; onSaveInstanceState keeps only its
     * integer part.
     */
    protected float mProgress = 0;

    /**
     * Within this class it is only reset to 0, by release.
     */
    protected float mProgressPercent;

    protected int mState;
    protected float mButtonRadius;
    protected float mBorderWidth;
    protected float mTextSize;
    protected float fontScale;
    protected float mTextPadding;
    protected CharSequence mCurrentText;
    protected DownloadButtonType mDownloadButtonType = DownloadButtonType.NORMAL;
    /**
     * This class reads mTextPaint and mBackgroundPaint but never creates them; initView, which the
     * constructor runs right after the attributes are loaded, is where a subclass sets them up.
     */
    protected volatile Paint mTextPaint;
    protected Paint mBackgroundPaint;
    protected RectF mBackgroundBounds = new RectF();
    protected boolean isUpdate = false;
    /**
     * Holds the themed values resolved once from XML attributes, so initButtonTheme can restore
     * them after per-state color overrides.
     */
    protected DefaultDownloadButtonConfig defaultConfig = new DefaultDownloadButtonConfig();

    protected boolean pageInDarkMode = false;

    protected int mTextAppearance = R.style.TextAppearance;
    protected int mTextStyle = Typeface.BOLD;

    public enum DownloadButtonType {
        NORMAL,
        DETAIL_V2,
        TRANSPARENT_BG,
        ONE_PAGE,
        VIDEO
    }

    protected boolean ignoreInstallingState = false;

    public ActionProgressButton(Context context) {
        this(context, null);
    }

    public ActionProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor, neither the attributes nor the view are initialized, and onDraw
        // skips drawing to match.
        if (!isInEditMode()) {
            initAttrs(context, attrs);
            initView();
        }
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // The integer arguments to the getters below are positions in the
        // R.styleable.ActionProgressButton array; each fallback is a resource picked for light or
        // dark pages by DarkUtils.adaptDarkRes.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ActionProgressButton);
        try {
            // This is read from the theme attribute before any color, because every following
            // color fallback depends on it.
            defaultConfig.pageInDarkMode = ResUtilsKt.getAttrBoolean(getContext(), R.attr.pageInDarkMode);
            pageInDarkMode = defaultConfig.pageInDarkMode;
            defaultConfig.mBorderColor = array.getColor(0, context.getResources().getColor(DarkUtils.adaptDarkRes(R.color.progress_btn_background_color, R.color.progress_btn_background_color_dark, pageInDarkMode)));
            defaultConfig.mBackgroundColor = array.getColor(2, context.getResources().getColor(DarkUtils.adaptDarkRes(R.color.progress_btn_background_second_color, R.color.progress_btn_background_second_color_dark, pageInDarkMode)));
            defaultConfig.mBackgroundProgressColor = array.getColor(1, context.getResources().getColor(DarkUtils.adaptDarkRes(R.color.progress_btn_background_hint_color, R.color.progress_btn_background_hint_color_dark, pageInDarkMode)));
            // The fallback is a raw 100 pixels rather than a dp value, which gives a fully rounded
            // pill shape at typical button heights.
            defaultConfig.mButtonRadius = array.getDimension(6, 100);
            defaultConfig.mTextColor = array.getColor(8, context.getResources().getColor(DarkUtils.adaptDarkRes(R.color.progress_btn_text_color, R.color.progress_btn_text_color_dark, pageInDarkMode)));
            defaultConfig.mTextEndColor = array.getColor(10, context.getResources().getColor(DarkUtils.adaptDarkRes(R.color.progress_btn_text_end_color, R.color.progress_btn_text_end_color_dark, pageInDarkMode)));
            defaultConfig.mTextDisableColor = array.getColor(9, context.getResources().getColor(DarkUtils.adaptDarkRes(R.color.progress_btn_text_disable_color, R.color.progress_btn_text_disable_color_dark, pageInDarkMode)));
            defaultConfig.mInstallBgColor = array.getColor(4, context.getResources().getColor(DarkUtils.adaptDarkRes(R.color.progress_btn_install_color, R.color.progress_btn_install_color_dark)));
            defaultConfig.mUpdateTextColor = array.getColor(14, context.getResources().getColor(R.color.progress_btn_update_text_color));
            defaultConfig.mProgressTextColor = array.getColor(5, context.getResources().getColor(R.color.progress_btn_update_text_color));
            // Unlike the radius, the border width fallback is converted from 2 dp, so it scales
            // with screen density.
            defaultConfig.mBorderWidth = array.getDimension(3, ResourceUtils.dp2px(2.0f));

            defaultConfig.mTextSize = array.getDimension(12, context.getResources().getDimension(R.dimen.download_btn_text_size));
            defaultConfig.mTextPadding = array.getDimension(11, context.getResources().getDimension(R.dimen.download_btn_text_padding));

            // These fallbacks are the field initializers, R.style.TextAppearance and
            // Typeface.BOLD, because the fields have not yet been overwritten at this point.
            defaultConfig.mTextAppearance = array.getResourceId(7, mTextAppearance);
            defaultConfig.mTextStyle = array.getInt(13, mTextStyle);
        } finally {
            // The TypedArray is recycled in finally, so it is returned even if a lookup throws.
            array.recycle();
        }
        initButtonTheme();
    }

    /**
     * Copies the default config into the live fields. The bind* methods overwrite these fields for
     * the subscribe, quick-game and installed looks, and this copy undoes those changes.
     */
    private void initButtonTheme() {
        pageInDarkMode = defaultConfig.pageInDarkMode;
        mBorderColor = defaultConfig.mBorderColor;
        mBackgroundColor = defaultConfig.mBackgroundColor;
        mBackgroundProgressColor = defaultConfig.mBackgroundProgressColor;
        mButtonRadius = defaultConfig.mButtonRadius;

        mTextColor = defaultConfig.mTextColor;
        mTextEndColor = defaultConfig.mTextEndColor;
        mTextDisableColor = defaultConfig.mTextDisableColor;

        mUpdateTextColor = defaultConfig.mUpdateTextColor;
        mProgressTextColor = defaultConfig.mProgressTextColor;

        mBorderWidth = defaultConfig.mBorderWidth;

        mTextSize = defaultConfig.mTextSize;
        mTextPadding = defaultConfig.mTextPadding;
        mTextAppearance = defaultConfig.mTextAppearance;
        mTextStyle = defaultConfig.mTextStyle;
    }

    /**
     * Resets the view to an idle state when the area is unbound, so a recycled view starts with no
     * progress. mDownloadButtonType itself is not reset, so a TRANSPARENT_BG set by bindSubscribe
     * or bindQuickGame stays in place.
     */
    private void release() {
        setState(STATE_NORMAL);
        mProgress = 0;
        mProgressPercent = 0;

        // DETAIL_V2 & VIDEO keep their current theme
        if (mDownloadButtonType != DownloadButtonType.DETAIL_V2
                && mDownloadButtonType != DownloadButtonType.VIDEO) {
            initButtonTheme();
        }
    }

    /**
     * Every field starts at -1 until initAttrs fills it.
     */
    static class DefaultDownloadButtonConfig {
        public boolean pageInDarkMode = false;
        public int mBorderColor = -1;
        public int mBackgroundColor = -1;
        public int mBackgroundProgressColor = -1;
        public int mTextColor = -1;
        public int mTextEndColor = -1;
        public int mTextDisableColor = -1;
        public int mInstallBgColor = -1;
        public int mUpdateTextColor = -1;
        public int mProgressTextColor = -1;
        public float mButtonRadius = -1;
        public float mBorderWidth = -1;
        public float mTextSize = -1;
        public float mTextPadding = -1;
        public int mTextStyle = Typeface.BOLD;
        public int mTextAppearance = R.style.TextAppearance;
    }

    public CharSequence getCurrentText() {
        return mCurrentText;
    }

    public int getState() {
        return mState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isInEditMode()) {
            drawActionButton(canvas);
        }
    }

    /**
     * The state must be the SavedState produced by onSaveInstanceState; the progress comes back as
     * a whole number.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mState = savedState.state;
        mProgress = savedState.progress;
        mCurrentText = savedState.currentText;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Progress is truncated to an int here, so for example 42.7 is restored as 42. A null or
        // empty label is stored as an empty string.
        return new SavedState(superState, (int) mProgress, mState, TextUtils.isEmpty(mCurrentText) ? "" : mCurrentText.toString());
    }

    /**
     * Installable state: the label is Install, or Pre-install while the game's opening time
     * applies, and the click goes to mArrangeClickListener.
     */
    @Override
    protected void bindNormal(AppInfo info) {
        setState(STATE_NORMAL);
        setOnClickListener(mArrangeClickListener);
        setEnabled(true);
        String buttonText = getContext().getString(R.string.btn_install);
        if (info != null && info.isGameOpeningTime()) {
            buttonText = getContext().getString(R.string.btn_pre_install);
        }
        // On the DETAIL_V2 page, when the client config allows it, the combined APK and expansion
        // size is appended to the label. Full-width brackets are used when the text paint's locale
        // is Chinese, and ASCII parentheses otherwise.
        if (ClientConfig.get().showSizeInAppDetailButton && isDetailV2Page() && info != null) {
            // use size of total apk
            String name = mTextPaint.getTextLocale().getLanguage();
            if (TextUtils.equals(name, Locale.CHINESE.getLanguage())) {
                buttonText += "（" + TextUtils.getByteString(info.getApkSize() + info.expansionSize) + "）";
            } else {
                buttonText += "(" + TextUtils.getByteString(info.getApkSize() + info.expansionSize) + ")";
            }
        }
        setCurrentText(buttonText);
    }

    protected boolean isDetailV2Page() {
        return mDownloadButtonType == DownloadButtonType.DETAIL_V2;
    }

    @Override
    protected void bindUpdate(AppInfo info) {
        // Same enabled, normal-state setup as bindNormal, but it also sets isUpdate, which only
        // release-independent rebinding paths can change later.
        setState(STATE_NORMAL);
        setOnClickListener(mArrangeClickListener);
        setEnabled(true);
        String text = getContext().getString(R.string.btn_update);
        setCurrentText(text);
        isUpdate = true;
    }

    @Override
    protected void bindSubscribe(AppInfo info) {
        String text;
        int stateColor;
        if (BetaTestHelperKt.getSubscribeStateWithBetaTest(info) == AppInfo.AppSubscribeState.CAN_SUBSCRIBE.getState()) {
            text = getContext().getString(info.getSubscribeShowText());
            stateColor = ColorUtils.stringToColorInt("#FA9A0B");
            setEnabled(true);
            setState(STATE_NORMAL);
            mBorderColor = ColorUtils.stringToColorInt("#FA9A0B", "B3");
        } else if (BetaTestHelperKt.getSubscribeStateWithBetaTest(info) == AppInfo.AppSubscribeState.SUBSCRIBED.getState()) {
            text = getContext().getString(info.getSubscribedShowText());
            stateColor = ColorUtils.stringToColorInt("#B2B2B2");
            mBackgroundColor = Color.WHITE;
            setEnabled(true);
            setState(STATE_NORMAL);
            mBorderColor = ColorUtils.stringToColorInt("#CCCCCC");
        } else {
            return;
        }
        // Both handled states switch to the transparent style and use one color for text in every
        // phase. Registering subscribeStatusUpdateTask with SubscribeAppManager lets later
        // subscription changes reach this button.
        mDownloadButtonType = DownloadButtonType.TRANSPARENT_BG;
        mTextColor = stateColor;
        mTextEndColor = stateColor;
        mUpdateTextColor = stateColor;
        setOnClickListener(subscribeClickListener);
        SubscribeAppManager.getManager().addTask(subscribeStatusUpdateTask);
        setCurrentText(text);
    }

    @Override
    protected void bindPrice(AppInfo info) {
        setState(STATE_NORMAL);
        setOnClickListener(mArrangeClickListener);
        setEnabled(true);
        String text = getContext().getString(R.string.btn_price, info.price);
        setCurrentText(text);
    }

    @Override
    protected void bindQuickGame(AppInfo info) {
        setState(STATE_NORMAL);
        setEnabled(true);
        mDownloadButtonType = DownloadButtonType.TRANSPARENT_BG;
        int themeColorLight = getContext().getResources().getColor(R.color.quick_game_theme_color);
        int themeColorDark = getContext().getResources().getColor(R.color.quick_game_theme_color_dark);
        mBorderColor = DarkUtils.adaptDarkRes(getContext().getResources().getColor(R.color.quick_game_theme_bolder_color), getContext().getResources().getColor(R.color.quick_game_theme_bolder_color_dark));
        mTextColor = DarkUtils.adaptDarkRes(themeColorLight, themeColorDark);
        mTextEndColor = themeColorLight;
        mUpdateTextColor = themeColorLight;
        mBackgroundColor = Color.WHITE;
        mBackgroundProgressColor = Color.WHITE;
        setOnClickListener(quickGameClickListener);
        String text = getContext().getString(R.string.native_quickGamesOpen);
        setCurrentText(text);
    }

    /**
     * Delegates with retry enabled, so an app that has just been installed gets one more chance to
     * expose a launch intent.
     */
    @Override
    protected void bindInstalled(AppInfo info) {
        bindInstalled(info, true);
    }

    /**
     * If no launch intent is available yet, the button shows a disabled Installed label and calls
     * itself once after 1000 ms with needRetry false, so there is at most one retry. Once an
     * intent exists, the button becomes an enabled Open action backed by mLaunchClickListener.
     */
    private void bindInstalled(AppInfo info, boolean needRetry) {
        setState(STATE_FINISH);
        Intent intent = null;
        if (info != null) {
            intent = LocalAppManager.getManager().getLaunchIntent(info.packageName);
        }
        if (intent == null) {
            setEnabled(false);
            mTextEndColor = ColorUtils.stringToColorInt("#B2B2B2");
            String text = getContext().getString(R.string.btn_installed);
            setCurrentText(text);
            if (needRetry) {
                postDelayed(() -> bindInstalled(info, false), 1000);
            }
        } else {
            if (Client.isEnableDarkMode()) {
                mTextDisableColor = Color.parseColor("#4DFFFFFF");
            }
            refreshLaunchIntent(intent);
            setOnClickListener(mLaunchClickListener);
            setEnabled(true);
            String text = getContext().getString(R.string.btn_launch);
            setCurrentText(text);
        }
    }

    /**
     * Only the listener and label change; the state code and the enabled flag keep whatever the
     * previous callback set.
     */
    public void bindFailed() {
        setOnClickListener(mRetryClickListener);
        String text = getContext().getString(R.string.btn_retry);
        setCurrentText(text);
    }

    /**
     * Maps installing to STATUS_WAITING and disables clicks without changing the label.
     */
    @Override
    protected void bindInstalling(AppInfo info) {
        setState(STATUS_WAITING);
        setEnabled(false);
    }

    @Override
    public boolean isUpdate() {
        return isUpdate;
    }

    @Override
    public void refreshLaunchIntent(Intent intent) {
        mLaunchClickListener.setIntent(intent);
    }

    /**
     * Also written into defaultConfig, so the color survives the theme reset in release. Clearing
     * the shader drops any gradient set by the array overload below.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        defaultConfig.mBackgroundColor = color;
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setShader(null);
        invalidate();
    }

    /**
     * The label doubles as the accessibility content description.
     */
    public void setCurrentText(CharSequence text) {
        mCurrentText = text;
        setContentDescription(text);
        invalidate();
    }

    public void setDownloadBtnType(DownloadButtonType type) {
        mDownloadButtonType = type;
    }

    /**
     * Moves the bar without touching the label; for example 120 becomes 100 and -5 becomes 0.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setProgressNoText(float progress) {
        mProgress = Math.max(progress, MIN_PROGRESS);
        mProgress = Math.min(mProgress, MAX_PROGRESS);
        invalidate();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setProgressText(float progress) {
        setProgressText("", progress);
    }

    @Override
    public void setTextColor(int color) {
        mTextColor = color;
        mTextPaint.setColor(mTextColor);
        invalidate();
    }

    public void setTextDisableColor(int color) {
        this.mTextDisableColor = color;
    }

    /**
     * The label is the prefix plus Float.toString of the clamped value and "%". For example, 42.5
     * gives "42.5%" and 42 gives "42.0%", but 100 is special-cased to "100%". Unlike
     * setCurrentText, this does not update the content description.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setProgressText(String progressText, float progress) {
        mProgress = Math.max(progress, MIN_PROGRESS);
        mProgress = Math.min(mProgress, MAX_PROGRESS);
        mCurrentText = progressText + (Float.toString(mProgress).equals("100.0") ? "100" : Float.toString(mProgress)) + "%";
        invalidate();
    }

    /**
     * A four-element orientation is parsed as integer pixel coordinates x0, y0, x1, y1, so a
     * non-integer string throws NumberFormatException. Any other length uses a default line from
     * (30, 0) to (70, 100). The null positions spread the colors evenly, and CLAMP extends the end
     * colors beyond the line.
     */
    public void setBackgroundColor(int[] colors, String[] orientation) {
        LinearGradient linearGradient;
        if (orientation.length == 4) {
            linearGradient = new LinearGradient(Integer.valueOf(orientation[0]), Integer.valueOf(orientation[1]), Integer.valueOf(orientation[2]), Integer.valueOf(orientation[3]), colors, null, Shader.TileMode.CLAMP);
        } else {
            linearGradient = new LinearGradient(30, 0, 70, 100, colors, null, Shader.TileMode.CLAMP);
        }
        mBackgroundPaint.setShader(linearGradient);
        this.invalidate();
    }

    @Override
    public void unbind() {
        // The superclass unbind runs before the local reset.
        super.unbind();
        release();
    }

    /**
     * Subclasses draw the whole button here, reading the shared color, progress, state and text
     * fields.
     */
    protected abstract void drawActionButton(Canvas canvas);

    protected abstract void initView();

    /**
     * Receives both STATE_* and STATUS_* codes; the implementation decides how each one looks.
     */
    protected abstract void setState(int state);

    @Override
    protected void updateProgressVerifying(AppInfo info, Progress progress) {
        setState(STATUS_VERIFYING);
        setEnabled(false);
        String text = getContext().getString(R.string.btn_verifying);
        setCurrentText(text);
    }

    @Override
    protected void updateProgressConnecting(AppInfo info, Progress progress) {
        setState(STATUS_CONNECTING);
        setEnabled(false);
        String text = getContext().getString(R.string.btn_connecting);
        setCurrentText(text);
    }

    /**
     * While downloading, a click pauses the download, and the label is the percentage built by
     * setProgressText.
     */
    @Override
    protected void updateProgressDownloading(AppInfo info, Progress progress) {
        setState(STATE_DOWNLOADING);
        setEnabled(true);

        setOnClickListener(mPauseClickListener);

        setProgressText(progress.getPercentage());
    }

    /**
     * While paused, the bar keeps its position through setProgressNoText, the label changes to
     * Resume, and a click resumes the download.
     */
    @Override
    protected void updateProgressPaused(AppInfo info, Progress progress) {
        setState(ActionProgressButton.STATE_PAUSE);
        setEnabled(true);
        setOnClickListener(mResumeClickListener);
        setProgressNoText(progress.getPercentage());
        String text = getContext().getString(R.string.btn_resume);
        setCurrentText(text);
    }

    /**
     * A pending download stays clickable so that the user can pause it before it starts.
     */
    @Override
    protected void updateProgressPending(AppInfo info, Progress progress) {
        setState(STATUS_PENDING);
        setEnabled(true);
        String text = getContext().getString(R.string.btn_pending);
        setCurrentText(text);
        setOnClickListener(mPauseClickListener);

    }

    @Override
    protected void updateProgressInstalling(AppInfo info, Progress progress) {
        setState(STATUS_INSTALLING);
        setEnabled(false);
        String text = getContext().getString(R.string.btn_installing);
        setCurrentText(text);
    }

    @Override
    protected void updateProgressWaitingInstall(AppInfo info, Progress progress) {
        setState(STATUS_WAITING_INSTALL);
        setEnabled(false);
        String text = getContext().getString(R.string.btn_holding);
        setCurrentText(text);
    }

    /**
     * Carries progress, state and label across view recreation. writeToParcel and the Parcel
     * constructor must keep the same field order: progress, state, text.
     */
    public static class SavedState extends View.BaseSavedState {

        private int progress;
        private int state;
        private String currentText;

        public SavedState(Parcelable superState, int progress, int state, String currentText) {
            super(superState);
            this.progress = progress;
            this.state = state;
            this.currentText = currentText;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(progress);
            out.writeInt(state);
            out.writeString(currentText);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            progress = parcel.readInt();
            state = parcel.readInt();
            currentText = parcel.readString();
        }

        /**
         * The framework uses CREATOR to rebuild SavedState from a parcel; it goes through the
         * private Parcel constructor.
         */
        public static final Parcelable.Creator<ActionProgressButton.SavedState> CREATOR = new Parcelable.Creator<ActionProgressButton.SavedState>() {
            @Override
            public ActionProgressButton.SavedState createFromParcel(Parcel parcel) {
                return new ActionProgressButton.SavedState(parcel);
            }

            @Override
            public ActionProgressButton.SavedState[] newArray(int size) {
                return new ActionProgressButton.SavedState[size];
            }
        };
    }
}
