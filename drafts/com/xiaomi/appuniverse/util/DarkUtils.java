package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.appuniverse.ui.debug.DebugActivity;

/**
 * Dark mode for views and resources. The adaptDark* calls change a view only while the app is in
 * dark mode (Client.isEnableDarkMode), so the light look set by the layout stays as it is.
 */
public class DarkUtils {
    private static final String TAG = "DarkUtils";

    /**
     * Opacity of top bar titles and icons in dark mode, so white ones don't glare on black.
     */
    private static final float DARK_ALPHA = 0.8f;

    private static boolean isDarkMode() {
        return Client.isEnableDarkMode();
    }

    /**
     * darkRes in dark mode, res otherwise. Works for any pair of ids or colour values.
     */
    public static int adaptDarkRes(int res, int darkRes) {
        return isDarkMode() ? darkRes : res;
    }

    /**
     * Like adaptDarkRes(int, int), but a page shown dark on its own (pageInDarkMode) also gets
     * darkRes.
     */
    public static int adaptDarkRes(int res, int darkRes, boolean pageInDarkMode) {
        return isDarkMode() || pageInDarkMode ? darkRes : res;
    }

    /**
     * Call before super.onCreate, so the theme is in place when the window is built.
     */
    public static void adaptDarkTheme(Activity activity, int theme, int darkTheme) {
        activity.setTheme(adaptDarkRes(theme, darkTheme));
    }

    /**
     * Sets darkTheme in dark mode and keeps the manifest theme otherwise.
     */
    public static void adaptDarkTheme(Activity activity, int darkTheme) {
        if (isDarkMode()) {
            activity.setTheme(darkTheme);
        }
    }

    /**
     * The page background colour of the current mode: black in dark mode, white otherwise.
     */
    public static int getBackgroundColorAdaptDark() {
        return isDarkMode() ? Color.BLACK : Color.WHITE;
    }

    /**
     * Gives the view the dark page background in dark mode.
     */
    public static void adaptDarkBackground(View view) {
        if (view != null && isDarkMode()) {
            view.setBackgroundColor(getBackgroundColorAdaptDark());
        }
    }

    /**
     * Sets the drawable as background in dark mode.
     */
    public static void adaptDarkBackground(View view, int darkDrawableRes) {
        if (view != null && isDarkMode()) {
            view.setBackgroundResource(darkDrawableRes);
        }
    }

    public static void adaptDarkBackgroundColor(View view, int darkColorRes) {
        if (view != null && isDarkMode()) {
            view.setBackgroundColor(view.getResources().getColor(darkColorRes, null));
        }
    }

    public static void adaptDarkTextColor(TextView textView, int darkColorRes) {
        if (textView != null && isDarkMode()) {
            textView.setTextColor(textView.getResources().getColor(darkColorRes, null));
        }
    }

    /**
     * Like adaptDarkTextColor, with a colour value rather than a resource.
     */
    public static void adaptDarkTextColorValue(TextView textView, int darkColor) {
        if (textView != null && isDarkMode()) {
            textView.setTextColor(darkColor);
        }
    }

    public static void adaptDarkHintTextColor(TextView textView, int darkColorRes) {
        if (textView != null && isDarkMode()) {
            textView.setHintTextColor(textView.getResources().getColor(darkColorRes, null));
        }
    }

    public static void adaptDarkAlpha(View view) {
        if (view != null && isDarkMode()) {
            view.setAlpha(DARK_ALPHA);
        }
    }

    /**
     * In dark mode draws the image with its colours scaled by brightness: 1.0 keeps them, 0.5
     * halves them. Transparency is kept.
     */
    public static void adaptDarkImageBrightness(ImageView imageView, float brightness) {
        if (imageView == null || !isDarkMode()) {
            return;
        }
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(brightness, brightness, brightness, 1f);
        imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /**
     * Colours a background drawable: a shape drawable gets the colour as its fill, other drawables
     * are tinted. The drawable is mutated first, so drawables sharing its state keep theirs.
     */
    public static void adaptDrawableColor(Drawable drawable, int color) {
        if (drawable == null) {
            return;
        }
        Drawable mutated = drawable.mutate();
        if (mutated instanceof GradientDrawable) {
            ((GradientDrawable) mutated).setColor(color);
        } else {
            mutated.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Status bar icons light on a dark page and dark on a light one.
     */
    public static void adaptDarkStatusBar(Activity activity) {
        if (activity != null) {
            UIUtils.setActivityStatusBarColor(activity, isDarkMode());
        }
    }

    /**
     * In dark mode the web page is rendered dark by the WebView. With the debug switch on, the
     * debug screen's CSS is injected instead, to try a page's own dark style.
     */
    public static void adaptDarkWebView(WebView webView) {
        if (webView == null || !isDarkMode()) {
            return;
        }
        if (DebugActivity.isEnabled(DebugActivity.KEY_DARK_MODE_WEB_USE_CSS)) {
            String css = DebugActivity.getString(DebugActivity.KEY_DARK_MODE_WEB_CSS_CODE, "");
            String script = "(function(){var s=document.createElement('style');s.innerHTML="
                    + org.json.JSONObject.quote(css) + ";document.head.appendChild(s);})()";
            webView.evaluateJavascript(script, null);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.getSettings().setForceDark(WebSettings.FORCE_DARK_ON);
        }
    }
}
