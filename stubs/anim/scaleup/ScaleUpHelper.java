// Stand-in for anim.scaleup.ScaleUpHelper (MIUI launcher scale-up animation helper): on a plain device the platform's scale-up launch animation.
package anim.scaleup;

import android.app.ActivityOptions;
import android.graphics.Rect;
import android.view.View;

public class ScaleUpHelper {
    /** The platform scales a launched activity up from a view on every device. */
    public static boolean isSupported() {
        return true;
    }

    /** Launch options that grow the next activity out of the given part of the view; radius and colour are MIUI-only. */
    public static ActivityOptions makeOptions(View view, Rect rect, int roundRadius, int foregroundColor) {
        return ActivityOptions.makeScaleUpAnimation(view, rect.left, rect.top, rect.width(), rect.height());
    }
}
