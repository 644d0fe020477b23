/*
 * Picks the adaptation by orientation: landscape activities have adaptation cancelled and a log
 * line written, while all others get AutoSize's global density conversion.
 */
package com.xiaomi.appuniverse.common.autosize;

import android.app.Activity;

import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.UIUtils;

public class DefaultAutoAdaptStrategy implements AutoAdaptStrategy {
    @Override
    public void applyAdapt(Object target, Activity activity) {
        if (UIUtils.isLandscape(activity)) {
            AutoSize.cancelAdapt(activity);
            Log.i("AutoSize", "skip activity which is landscape..");
        } else {
            AutoSize.autoConvertDensityOfGlobal(activity);
        }
    }
}
