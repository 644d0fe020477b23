/*
 * Callbacks run around one adaptation step, receiving the same target and activity.
 */
package com.xiaomi.appuniverse.common.autosize;

import android.app.Activity;

public interface OnAdaptListener {

    void onAdaptBefore(Object target, Activity activity);

    void onAdaptAfter(Object target, Activity activity);
}
