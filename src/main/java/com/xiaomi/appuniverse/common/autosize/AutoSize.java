package com.xiaomi.appuniverse.common.autosize;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Scales an activity's density so that the screen is as many dp wide as the layouts were designed
 * for, and puts the original density back when an activity should not be scaled.
 */
public class AutoSize {

    /**
     * Sets the density of the activity and of the application from the current screen width and
     * the configured design width. Does nothing while no design width is configured.
     */
    public static void autoConvertDensityOfGlobal(Activity activity) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        int designWidthInDp = config.getDesignWidthInDp();
        if (designWidthInDp <= 0 || config.getInitDensity() <= 0) {
            return;
        }
        int screenWidth = ScreenUtils.getScreenSize(activity)[0];
        float targetDensity = screenWidth * 1.0f / designWidthInDp;
        float targetScaledDensity = targetDensity * (config.getInitScaledDensity() / config.getInitDensity());
        int targetDensityDpi = (int) (targetDensity * DisplayMetrics.DENSITY_DEFAULT);
        setDensity(activity, targetDensity, targetDensityDpi, targetScaledDensity);
    }

    /**
     * Gives the activity and the application back the density they started with.
     */
    public static void cancelAdapt(Activity activity) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        if (config.getInitDensity() <= 0) {
            return;
        }
        setDensity(activity, config.getInitDensity(), config.getInitDensityDpi(), config.getInitScaledDensity());
    }

    private static void setDensity(Activity activity, float density, int densityDpi, float scaledDensity) {
        setDensity(activity.getResources().getDisplayMetrics(), density, densityDpi, scaledDensity);
        setDensity(activity.getApplication().getResources().getDisplayMetrics(), density, densityDpi, scaledDensity);
    }

    private static void setDensity(DisplayMetrics metrics, float density, int densityDpi, float scaledDensity) {
        metrics.density = density;
        metrics.densityDpi = densityDpi;
        metrics.scaledDensity = scaledDensity;
    }
}
