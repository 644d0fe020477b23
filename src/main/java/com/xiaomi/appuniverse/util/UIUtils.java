/*
 * Static helpers for Android screen geometry, system-bar appearance, window flags, day/night view
 * colours and image loading. Height helpers share one cached aspect-ratio check, which decides
 * whether the navigation bar height is subtracted from the real display height. Most appearance
 * setters change single bits through setSystemUiVisibility, setWindowFlag or setWindowExtraFlag
 * and leave the other bits as they were. Methods that need a window use checkWindow, and colour
 * setters also use checkAndSdk, returning quietly when either check fails. Two nested classes wrap
 * dialog click listeners and assemble an image URL for GlideUtil.
 */
package com.xiaomi.appuniverse.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.MiuiWindowManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.market.sdk.utils.VersionUtils;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.compat.WindowManagerCompat;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.StatusBarConfigable;
import com.xiaomi.appuniverse.util.reflect.Field;
import com.xiaomi.appuniverse.widget.ActionBarIconView;

import java.lang.reflect.Method;

public class UIUtils {
    /**
     * Extra window flags passed to setWindowExtraFlag by setUseNotchSpace. 0x100 marks that a
     * notch choice was made, and 0x200 and 0x400 choose portrait and landscape use.
     */
    public static final int FLAG_USE_NOTCH_IN_LANDSCAPE = 0x400;
    public static final int FLAG_USE_NOTCH_IN_PORTRAIT = 0x200;
    public static final int FLAG_NOTCH_CONFIG_SPECIFIED = 0x100;
    private static final String TAG = "UIUtils";
    /**
     * Result of isAllScreenDevice. It is meaningful only once mHasCheckAllScreen is true, and
     * after that it stays fixed for the life of the process.
     */
    private static volatile boolean mIsAllScreenDevice;
    private static volatile boolean mHasCheckAllScreen;
    /**
     * Same bit as WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. Written as a
     * signed int, it is Integer.MIN_VALUE.
     */
    public static final int FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS = 0x80000000;
    /**
     * Same value as View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (0x2000).
     */
    public static final int SYSTEM_UI_FLAG_LIGHT_STATUS_BAR = 8192;
    private UIUtils() {}

    /**
     * Logs a warning and returns false when the running SDK is older than requiredSdkInt. Callers
     * use the result to skip window APIs that the device lacks.
     */
    private static boolean checkAndSdk(int requiredSdkInt) {
        if (Build.VERSION.SDK_INT < requiredSdkInt) {
            Log.w("UIUtils", "setStatusBarColor: not supproted");
            return false;
        }
        return true;
    }

    private static boolean checkWindow(Activity activity) {
        return activity.getWindow() != null;
    }

    /**
     * On an ordinary screen this returns the display-metrics height. On an all-screen device it
     * returns the real height minus the same amount that getNavigationBarHeightIfShow returns.
     * Example: real height 2340, full-surface mode with the gesture line shown and a 130 px bar
     * gives 2210. Any exception, such as a null window, yields 0.
     */
    public static int getActivityHeightByContext(Activity context) {
        try {
            return !isAllScreenDevice() ? getScreenHeight(context)
                    : getScreenRealHeight(context) - (
                            DeviceUtils.isFullSurfaceMode(context) ?
                                    DeviceUtils.isGestureLineShow(context) ?
                                            getNavigationBarHeight(context) :
                                            0 :
                                    ClientFlags.isXMS() ? 0 :
                                            getNavigationBarHeight(context));
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * The width comes from the decor view's visible display frame, so it reflects the window's
     * current visible area rather than the physical screen. Any failure yields 0.
     */
    public static int getActivityWidthByContext(Activity context) {
        try {
            Rect rect = new Rect();
            context.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            return rect.right - rect.left;
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Looks up the framework dimension by name. getIdentifier returns 0 when the name is absent,
     * and that case returns 0 instead of throwing.
     */
    private static int getNavigationBarHeight(Context context) {
        int identifier = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return identifier > 0 ? context.getResources().getDimensionPixelSize(identifier) : 0;
    }

    /**
     * Uses the same branch order as getActivityHeightByContext. Non all-screen devices give 0.
     * Full-surface mode gives the bar height only when the gesture line shows. Otherwise
     * ClientFlags.isXMS() gives 0, and anything else gives the bar height.
     */
    public static int getNavigationBarHeightIfShow(Activity context) {
        try {
            return !isAllScreenDevice() ? 0 : (
                    DeviceUtils.isFullSurfaceMode(context) ?
                            DeviceUtils.isGestureLineShow(context) ?
                                    getNavigationBarHeight(context) :
                                    0 :
                            ClientFlags.isXMS() ? 0 :
                                    getNavigationBarHeight(context));
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Display metrics can exclude system decorations, so this value can be smaller than
     * getScreenRealHeight. A null context returns 0.
     */
    public static int getScreenHeight(Context context) {
        return context != null ? context.getResources().getDisplayMetrics().heightPixels : 0;
    }

    public static int getScreenRealHeight(Context context) {
        Point[] points = new Point[2];
        // The index only picks a slot in points; either way the value returned is
        // getRealSize().y for the current rotation. A null context falls back to AppGlobals.
        int slot = (context != null ? context.getResources().getConfiguration().orientation
                : AppGlobals.getResources().getConfiguration().orientation) == Configuration.ORIENTATION_PORTRAIT ? 0 : 1;
        // A null context uses AppGlobals for the window manager. If no window manager is found,
        // the method falls back to the display-metrics height, which is 0 for a null context.
        WindowManager windowManager = context != null ? (WindowManager) context.getSystemService("window")
                : (WindowManager) AppGlobals.getSystemService("window");
        if (windowManager == null) {
            return getScreenHeight(context);
        }
        Display defaultDisplay = windowManager.getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getRealSize(point);
        points[slot] = point;
        return points[slot].y;
    }

    public static int getScreenWidth(Context context) {
        return context != null ? context.getResources().getDisplayMetrics().widthPixels : 0;
    }

    /**
     * The check runs at most once. mHasCheckAllScreen is set before any measuring, so below
     * Lollipop, or when no window manager is available, false is cached for good.
     */
    private static boolean isAllScreenDevice() {
        float shortSide;
        if (mHasCheckAllScreen) {
            return mIsAllScreenDevice;
        }
        mHasCheckAllScreen = true;
        mIsAllScreenDevice = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        WindowManager windowManager = (WindowManager) AppGlobals.getSystemService("window");
        if (windowManager != null) {
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getRealSize(point);
            if (point.x < point.y) {
                shortSide = point.x;
            } else {
                shortSide = point.y;
            }
            // long side to short side ratio of at least 1.97 counts as an all-screen device
            if ((point.x < point.y ? point.y : point.x) / shortSide >= 1.97f) {
                mIsAllScreenDevice = true;
            }
        }
        return mIsAllScreenDevice;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Clears the five bits that showFullScreen sets and keeps every other system UI bit. Finishing
     * or destroyed activities are skipped.
     */
    public static void quitFullScreen(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(
                ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION &
                        ~View.SYSTEM_UI_FLAG_FULLSCREEN & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN &
                        ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY & activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    public static void refreshActivityStatusBarColor(Activity activity) {
        // The status bar style follows Client.isNightMode() at the time of the call, so call this
        // again after the mode changes.
        setActivityStatusBarColor(activity, Client.isNightMode());
    }

    /**
     * dayBgRes is the day background and nightBgRes the night background.
     */
    public static void refreshViewBgByMode(View view, int dayBgRes, int nightBgRes) {
        if (view == null) {
            return;
        }
        // The mode is read on each call, not stored, so a view keeps its old background until this
        // runs again.
        if (Client.isNightMode()) {
            view.setBackgroundResource(nightBgRes);
        } else {
            view.setBackgroundResource(dayBgRes);
        }
    }

    /**
     * dayColorRes is used in day mode and nightColorRes in night mode. TextViews get a text color,
     * ImageViews a color filter, other views are left unchanged.
     */
    public static void refreshViewContentColorByMode(View view, int dayColorRes, int nightColorRes) {
        if (view == null) {
            return;
        }
        int color;
        if (Client.isNightMode()) {
            // Colours are resolved from AppGlobals resources, not from the view's own context.
            color = AppGlobals.getResources().getColor(nightColorRes);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(color);
            }
        } else {
            color = AppGlobals.getResources().getColor(dayColorRes);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(color);
            }
        }
    }

    /**
     * A colour string that ColorUtils cannot parse is printed and ignored, leaving the action bar
     * unchanged.
     */
    public static void setActionBarBackgroundColor(BaseActivity baseActivity, String color) {
        try {
            setActionBarBackgroundColor(baseActivity, ColorUtils.stringToColorInt(color));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public static void setActionBarEnabled(Activity activity, boolean isShow) {
        // setTheme affects views inflated after the call, so this has to run before the content
        // view is set.
        activity.setTheme(isShow ? R.style.HasActionBar : R.style.NoActionBar);
    }

    public static void setActionBarIconColorMode(Activity activity, boolean isDark) {
        if (activity instanceof BaseActivity) {
            ActionBarIconView actionBarEndView = ((BaseActivity) activity).getActionBarEndView();
            if (actionBarEndView != null) {
                actionBarEndView.setMode(isDark);
            }
        }
    }

    public static void setActionBarThemeMode(Context context, boolean isDark) {
        context.setTheme(isDark ? R.style.DarkActionBarActivity : R.style.LightActionBarActivity);
    }

    /**
     * On M and later, the whole system UI visibility value is replaced, not masked, so any other
     * bits, such as fullscreen flags, are cleared at the same time. Night mode gives 0 and day
     * mode gives only the light status bar bit.
     */
    public static void setActivityStatusBarColor(Activity activity, boolean isNightMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        isNightMode ? 0 : SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return;
            }
            return;
        }
        try {
            {
                Window window = activity.getWindow();
                Class isMiuiLayoutClass = window.getClass();
                // Before M, the dark-mode extra flag is looked up by reflection. Any missing
                // class, field or method is printed and ignored.
                Class clz = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                java.lang.reflect.Field field = clz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkInt = field.getInt(clz);
                Method setExtraFlagsMethod = isMiuiLayoutClass.getMethod("setExtraFlags", int.class, int.class);
                if (isNightMode) {
                    // setExtraFlags(value, mask): in night mode a value of 0 clears the bit, and
                    // in day mode a value equal to the mask sets it. This matches the M+ branch.
                    setExtraFlagsMethod.invoke(window, 0, darkInt);
                } else {
                    setExtraFlagsMethod.invoke(window, darkInt, darkInt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * context must be an Activity, because any other Context fails the cast.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void setFitSystemWindow(Context context, boolean isWindow) {
        ((Activity) context).findViewById(android.R.id.content).setFitsSystemWindows(isWindow);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setFullScreen(Activity activity, boolean isFull) {
        setSystemUiVisibility(activity, View.SYSTEM_UI_FLAG_FULLSCREEN, isFull);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setHideNavigationBar(Activity activity, boolean needHide) {
        setSystemUiVisibility(activity, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, needHide);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setImmersive(Activity activity, boolean immersive) {
        setSystemUiVisibility(activity, View.SYSTEM_UI_FLAG_IMMERSIVE, immersive);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setImmersiveSticky(Activity activity, boolean immersiveSticky) {
        setSystemUiVisibility(activity, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, immersiveSticky);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setLayoutFullScreen(Activity activity, boolean layoutFull) {
        setSystemUiVisibility(activity, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, layoutFull);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setLayoutHideNavigationBar(Activity activity, boolean needHide) {
        setSystemUiVisibility(activity, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, needHide);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setLayoutStable(Activity activity, boolean needHide) {
        setSystemUiVisibility(activity, View.SYSTEM_UI_FLAG_LAYOUT_STABLE, needHide);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setLowProfile(Activity activity, boolean isProfile) {
        setSystemUiVisibility(activity, View.SYSTEM_UI_FLAG_LOW_PROFILE, isProfile);
    }

    /**
     * Below SDK 23, or without a window, nothing happens. A parse failure skips the colour but
     * still sets the draw-bar-backgrounds flag.
     */
    public static void setNavigationBarColor(Activity activity, String color) {
        if (checkAndSdk(23) && checkWindow(activity)) {
            try {
                setNavigationBarColor(activity, ColorUtils.stringToColorInt(color));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            setWindowFlag(activity, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, true);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setShowActionBar(BaseActivity baseActivity, boolean isShow) {
        // Activities without an AppCompat action bar are left unchanged.
        ActionBar appCompatActionBar = baseActivity.getAppCompatActionBar();
        if (appCompatActionBar == null) {
            return;
        }
        if (isShow) {
            appCompatActionBar.show();
        } else {
            appCompatActionBar.hide();
        }
    }

    /**
     * Colour strings that cannot be parsed are logged and ignored. The int overload repeats the
     * SDK and window checks.
     */
    public static void setStatusBarColor(Activity activity, String color) {
        if (checkAndSdk(Build.VERSION_CODES.M) && checkWindow(activity)) {
            try {
                setStatusBarColor(activity, ColorUtils.stringToColorInt(color));
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public static void setStatusBarDarkMode(Activity activity, boolean isDarkMode) {
        Window window = activity.getWindow();
        // The reflective extra-flag step runs only when VersionUtils reports the system is older
        // than both given version strings. On newer systems only the window flag and the
        // light-status-bar bit below are used.
        if (!VersionUtils.isDevVersionAtLeast("9.0.0") && !VersionUtils.isStableVersionAtLeast("V9.0.0.0")) {
            Field field = ReflectUtils.getField(MiuiWindowManager.LayoutParams.class,
                    "EXTRA_FLAG_STATUS_BAR_DARK_MODE", "I");
            if (field != null) {
                // setExtraFlags(value, mask): dark mode passes 0 to clear the bit, and light mode
                // passes the bit itself to set it.
                ReflectUtils.invoke(window.getClass(), window, "setExtraFlags", "(II)V",
                        isDarkMode ? 0 : field.getInt(window), field.getInt(window));
            }
        }
        // The draw-bar-backgrounds flag is only ever added here, never removed when switching back
        // to dark mode.
        if (!isDarkMode) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // The light status bar bit is the inverse of isDarkMode. Example: isDarkMode = false sets
        // 0x2000.
        setSystemUiVisibility(activity, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, !isDarkMode);
    }

    public static void setStatusBarPadding(Activity activity, boolean enabled) {
        // Activities that do not implement StatusBarConfigable are ignored.
        if (activity instanceof StatusBarConfigable) {
            ((StatusBarConfigable)activity).setStatusBarPadding(enabled);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setSystemUiVisibility(Activity activity, int flag, boolean isVisibility) {
        View decorView = activity.getWindow().getDecorView();
        int systemUiVisibility = decorView.getSystemUiVisibility();
        // Read, modify, write keeps every other bit. Example: current 0x0600 with flag = 0x4
        // gives 0x0604 when set and 0x0600 when cleared.
        decorView.setSystemUiVisibility(isVisibility ? flag | systemUiVisibility : (~flag) & systemUiVisibility);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranscluentNavigation(Activity activity, boolean isNav) {
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, isNav);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranscluentStatus(Activity activity, boolean isStatus) {
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, isStatus);
    }

    /**
     * Mode 0 drops the notch choice. Mode 1 marks a choice and allows the notch in both
     * orientations. Mode 2 marks a choice and forbids it in both. Other values change no extra
     * flags.
     */
    public static void setUseNotchSpace(Activity activity, int mode) {
        switch (mode) {
            case 0:
                setWindowExtraFlag(activity, FLAG_NOTCH_CONFIG_SPECIFIED, false);
                break;
            case 1:
                setWindowExtraFlag(activity, FLAG_NOTCH_CONFIG_SPECIFIED, true);
                setWindowExtraFlag(activity, FLAG_USE_NOTCH_IN_PORTRAIT, true);
                setWindowExtraFlag(activity, FLAG_USE_NOTCH_IN_LANDSCAPE, true);
                break;
            case 2:
                setWindowExtraFlag(activity, FLAG_NOTCH_CONFIG_SPECIFIED, true);
                setWindowExtraFlag(activity, FLAG_USE_NOTCH_IN_PORTRAIT, false);
                setWindowExtraFlag(activity, FLAG_USE_NOTCH_IN_LANDSCAPE, false);
                break;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // mode is written straight into layoutInDisplayCutoutMode, so 0, 1 and 2 line up with
            // the platform's DEFAULT, SHORT_EDGES and NEVER cutout modes.
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode = mode;
        }
    }

    public static void setWindowExtraFlag(Activity activity, int flag, boolean add) {
        if (!checkWindow(activity)) {
            return;
        }
        Window window = activity.getWindow();
        if (add) {
            // The add and clear work is left to WindowManagerCompat. Without a window, nothing is
            // changed.
            WindowManagerCompat.addExtraFlags(window, flag);
        } else {
            WindowManagerCompat.clearExtraFlags(window, flag);
        }
    }

    public static void setWindowFlag(Activity activity, int flag, boolean isShow) {
        if (!checkWindow(activity)) {
            return;
        }
        Window window = activity.getWindow();
        // setFlags(value, mask) only touches bits in mask. Example: with flag = 0x4000000, add
        // passes value 0x4000000 and sets the bit. Clear passes ~0x4000000, which ANDed with the
        // mask leaves 0 and clears only that bit.
        window.setFlags(isShow ? flag : (~flag), flag);
    }

    public static void showFullScreen(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // ORs the fullscreen, hidden-navigation, sticky-immersive and matching layout bits into
        // the current value, so existing bits such as light status bar stay set.
        activity.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility() |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    public static Bitmap zoomImage(Bitmap bitmap, float scaleX, float scaleY) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Scale factors are applied to the full bitmap with filtering. Example: 100x50 with
        // scaleX = 2 and scaleY = 0.5 gives 200x25. A null bitmap returns null.
        matrix.postScale(scaleX, scaleY);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setActionBarBackgroundColor(BaseActivity baseActivity, int color) {
        // An activity without an AppCompat action bar is left untouched. Otherwise the background
        // becomes a plain ColorDrawable of the given ARGB int.
        ActionBar appCompatActionBar = baseActivity.getAppCompatActionBar();
        if (appCompatActionBar == null) {
            return;
        }
        appCompatActionBar.setBackgroundDrawable(new ColorDrawable(color));
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void setStatusBarColor(Activity activity, int color) {
        // Both the SDK check and the window check must pass, and otherwise the call is a no-op.
        if (checkAndSdk(Build.VERSION_CODES.M) && checkWindow(activity)) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void setNavigationBarColor(Activity activity, int color) {
        if (checkAndSdk(Build.VERSION_CODES.M) && checkWindow(activity)) {
            activity.getWindow().setNavigationBarColor(color);
            // Sets the draw-bar-backgrounds flag after the colour, which the window needs before
            // it paints bar colours itself.
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, true);
        }
    }

    public static int getLoadingProgressDrawable() {
        return R.drawable.miuix_appcompat_progressbar_indeterminate_light;
    }

    /**
     * Click listener that forwards clicks to a wrapped listener. After clearOnDetach, the wrapped
     * listener is dropped once the dialog window detaches, so the dialog stops holding it.
     */
    public static class DetachClickListener implements DialogInterface.OnClickListener {
        private DialogInterface.OnClickListener mDelegate;

        private DetachClickListener(DialogInterface.OnClickListener delegate) {
            this.mDelegate = delegate;
        }

        public static DetachClickListener wrap(DialogInterface.OnClickListener listener) {
            return new DetachClickListener(listener);
        }

        /**
         * Call after the dialog has a window. If getWindow() is null, no detach hook is registered
         * and the delegate is kept.
         */
        public void clearOnDetach(Dialog dialog) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.getDecorView().getViewTreeObserver().addOnWindowAttachListener(
                        new ViewTreeObserver.OnWindowAttachListener() {
                            public void onWindowAttached() {
                            }

                            public void onWindowDetached() {
                                // Once cleared, later clicks reach onClick but are dropped, and
                                // the delegate can be garbage collected independently of the
                                // dialog.
                                mDelegate = null;
                            }
                        });
            }
        }

        public void onClick(DialogInterface dialog, int which) {
            // The field is read once into a local, so the null check and the call use the same
            // reference even if a detach clears the field in between.
            DialogInterface.OnClickListener delegate = mDelegate;
            if (delegate != null) {
                delegate.onClick(dialog, which);
            }
        }
    }

    /**
     * Collects icon parameters with chained setters, then load builds one URL and hands it to
     * GlideUtil with size and placeholder drawables. Unset ints stay 0 and unset strings stay
     * null.
     */
    public static class LoadImageBuilder {
        private ImageView appIconView;
        private String icon;
        private String iconFullUrl;
        private String iconStamp;
        private String thumbnail;
        private int imageWidth;
        private int imageHeight;
        private String imageHost;
        private String dynamicIcon;
        private int defaultImage;
        private int errorImage;

        public LoadImageBuilder(ImageView iconIv) {
            appIconView = iconIv;
        }

        public void load(Context context) {
            if (context == null || appIconView == null) {
                return;
            }
            // URL precedence: a non-empty iconFullUrl is used as is. Otherwise a non-empty
            // dynamicIcon is combined with imageHost. Otherwise a sized image URL is built from
            // thumbnail.
            String tempUrl = iconFullUrl;
            if (TextUtils.isEmpty(iconFullUrl)) {
                if (TextUtils.isEmpty(dynamicIcon)) {
                    // The stamp is icon when non-empty, else iconStamp, else an empty string.
                    // Example: icon "" and iconStamp "s1" gives "s1".
                    String stampStr = TextUtils.isEmpty(icon) ? iconStamp == null ? "" : iconStamp : icon;
                    tempUrl = UriUtils.getImageUrl(thumbnail, stampStr, imageWidth, imageHeight, 80);
                } else {
                    tempUrl = UriUtils.getDynamicImageUrl(imageHost, dynamicIcon);
                }
            }
            Drawable defaultDrawable = null, errorDrawable = null;
            try {
                // Both lookups share one try block, so when defaultImage is unset (0) and throws,
                // errorDrawable stays null as well, even if errorImage is valid.
                defaultDrawable = context.getDrawable(defaultImage);
                errorDrawable = context.getDrawable(errorImage);
            } catch (Exception e) {
                // missing resources leave the placeholders null
            }
            // Width and height are passed again here, alongside any size already built into the
            // URL.
            GlideUtil.loadImageBySize(context, appIconView, tempUrl, imageWidth, imageHeight, defaultDrawable,
                    errorDrawable);
        }

        public LoadImageBuilder setDefaultImage(int defaultImage) {
            this.defaultImage = defaultImage;
            return this;
        }

        public LoadImageBuilder setDynamicIcon(String dynamicIcon) {
            this.dynamicIcon = dynamicIcon;
            return this;
        }

        public LoadImageBuilder setErrorImage(int errorImage) {
            this.errorImage = errorImage;
            return this;
        }

        public LoadImageBuilder setHeight(int height) {
            this.imageHeight = height;
            return this;
        }

        public LoadImageBuilder setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public LoadImageBuilder setIconFullUrl(String iconFullUrl) {
            this.iconFullUrl = iconFullUrl;
            return this;
        }

        public LoadImageBuilder setIconStamp(String iconStamp) {
            this.iconStamp = iconStamp;
            return this;
        }

        public LoadImageBuilder setImageHost(String imageHost) {
            this.imageHost = imageHost;
            return this;
        }

        public LoadImageBuilder setImageThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public LoadImageBuilder setWidth(int width) {
            this.imageWidth = width;
            return this;
        }
    }
}
