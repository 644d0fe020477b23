/*
 * Single-method contract for applying screen adaptation to a target within an activity.
 */
package com.xiaomi.appuniverse.common.autosize;

import android.app.Activity;

public interface AutoAdaptStrategy {
    void applyAdapt(Object target, Activity activity);
}
