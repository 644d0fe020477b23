/*
 * Decorates another strategy with the globally configured OnAdaptListener: the before hook runs
 * first, then the wrapped strategy, then the after hook. Each part is skipped when it is null.
 */
package com.xiaomi.appuniverse.common.autosize;

import android.app.Activity;

public class WrapperAutoAdaptStrategy implements AutoAdaptStrategy {
    private final AutoAdaptStrategy mAutoAdaptStrategy;

    public WrapperAutoAdaptStrategy(AutoAdaptStrategy autoAdaptStrategy) {
        this.mAutoAdaptStrategy = autoAdaptStrategy;
    }

    @Override
    public void applyAdapt(Object target, Activity activity) {
        // The listener is read once per call, so the same instance gets both hooks even if the
        // config changes during the wrapped call.
        OnAdaptListener onAdaptListener = AutoSizeConfig.getInstance().getOnAdaptListener();
        if (onAdaptListener != null) {
            onAdaptListener.onAdaptBefore(target, activity);
        }
        if (mAutoAdaptStrategy != null) {
            mAutoAdaptStrategy.applyAdapt(target, activity);
        }
        if (onAdaptListener != null) {
            onAdaptListener.onAdaptAfter(target, activity);
        }
    }
}
