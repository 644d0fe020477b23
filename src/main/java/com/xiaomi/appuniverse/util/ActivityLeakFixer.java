package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Cuts the links from drawables back to a destroyed activity's views. Drawables can outlive the
 * activity (shared through caches or constant states), and their callback would otherwise keep the
 * whole view tree, and with it the activity, in memory.
 */
public class ActivityLeakFixer {

    /**
     * Call from onDestroy, after super.onDestroy(). Clears the drawable callbacks of every view
     * under the content view and empties its view groups.
     */
    public static void unbindDrawables(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        unbindDrawables(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        clearCallback(view.getBackground());
        if (view instanceof ImageView) {
            clearCallback(((ImageView) view).getDrawable());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            // An AdapterView does not allow removing its children this way.
            if (!(view instanceof AdapterView)) {
                try {
                    group.removeAllViews();
                } catch (RuntimeException e) {
                    Log.w("ActivityLeakFixer", "removeAllViews failed: " + e.getMessage());
                }
            }
        }
    }

    private static void clearCallback(Drawable drawable) {
        if (drawable != null) {
            drawable.setCallback(null);
        }
    }
}
