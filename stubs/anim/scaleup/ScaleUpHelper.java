// Stand-in for the launcher scale-up transition helper (anim.scaleup): see scaleup.support.ScaleUpSupport.
// A plain device has no such launcher feature, so isSupported() is false.
package anim.scaleup;

import android.app.ActivityOptions;
import android.graphics.Rect;
import android.view.View;

public class ScaleUpHelper {

    public static boolean isSupported() {
        return false;
    }

    /** The platform scale-up animation out of rect (in the view's coordinates). */
    public static ActivityOptions makeOptions(View view, Rect rect, int roundRadius, int foregroundColor) {
        return ActivityOptions.makeScaleUpAnimation(view, rect.left, rect.top, rect.width(), rect.height());
    }
}
