package com.xiaomi.appuniverse.common.autosize;

/**
 * The screen adaptation settings: the width the layouts were designed for and the display metrics
 * the app started with, which AutoSize scales from and restores to.
 */
public class AutoSizeConfig {
    private static volatile AutoSizeConfig sInstance;

    private OnAdaptListener mOnAdaptListener;
    /**
     * 0 until the design width is known; AutoSize leaves the density alone until then.
     */
    private int mDesignWidthInDp;
    private float mInitDensity;
    private int mInitDensityDpi;
    private float mInitScaledDensity;

    private AutoSizeConfig() {
    }

    public static AutoSizeConfig getInstance() {
        if (sInstance == null) {
            synchronized (AutoSizeConfig.class) {
                if (sInstance == null) {
                    sInstance = new AutoSizeConfig();
                }
            }
        }
        return sInstance;
    }

    /**
     * Called before and after each adaptation; null when nobody listens.
     */
    public OnAdaptListener getOnAdaptListener() {
        return mOnAdaptListener;
    }

    int getDesignWidthInDp() {
        return mDesignWidthInDp;
    }

    float getInitDensity() {
        return mInitDensity;
    }

    int getInitDensityDpi() {
        return mInitDensityDpi;
    }

    float getInitScaledDensity() {
        return mInitScaledDensity;
    }
}
