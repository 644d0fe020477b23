// Stand-in for scaleup.support.ScaleUpSupport (MIUI launcher scale-up animation support): on a plain device the platform's thumbnail scale-up launch animation.
package scaleup.support;

import android.app.ActivityOptions;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

public class ScaleUpSupport {
    /** The platform scales a launched activity up from a view's thumbnail on every device. */
    public static boolean isSupported() {
        return true;
    }

    /** The view as it looks now, or null while it has no size. */
    public static Bitmap captureBitmap(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Launch options that grow the next activity out of the view; the corner radius, colour, scale,
     * handler and MIUI callbacks have no platform counterpart and are not used.
     */
    public static ActivityOptions makeScaleUpOptions(View view, Bitmap bitmap, int startX, int startY, int radius,
            int foregroundColor, float scale, Handler handler, Object startedListener, Object finishedListener,
            Object returnStartedListener, Object returnFinishedListener) {
        if (bitmap != null) {
            return ActivityOptions.makeThumbnailScaleUpAnimation(view, bitmap, 0, 0);
        }
        return ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
    }
}
