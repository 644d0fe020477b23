package com.xiaomi.appuniverse.common.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

import com.xiaomi.appuniverse.util.BaseActivityLifecycleCallbacks;
import com.xiaomi.appuniverse.util.Log;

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

    /**
     * The application meta-data that gives the design width.
     */
    private static final String KEY_DESIGN_WIDTH_IN_DP = "design_width_in_dp";

    private AutoSizeConfig() {
    }

    /**
     * Records the start density and the design width (meta-data design_width_in_dp of the
     * application), then adapts every activity, and the fragments of FragmentActivities, as they
     * are created.
     */
    public void init(Application application) {
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        mInitDensity = metrics.density;
        mInitDensityDpi = metrics.densityDpi;
        mInitScaledDensity = metrics.scaledDensity;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                mDesignWidthInDp = info.metaData.getInt(KEY_DESIGN_WIDTH_IN_DP, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AutoSize", "no application info: " + e.getMessage());
        }
        final AutoAdaptStrategy strategy = new WrapperAutoAdaptStrategy(new DefaultAutoAdaptStrategy());
        application.registerActivityLifecycleCallbacks(new BaseActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof FragmentActivity) {
                    ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                            new FragmentLifecycleCallbacksImplToAndroidx(strategy), true);
                }
                strategy.applyAdapt(activity, activity);
            }
        });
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
