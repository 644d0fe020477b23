// Stand-in for the launcher scale-up transition support (scaleup.support): the system-wide "app opens out of
// its icon" transition. A plain device has no such launcher feature, so isSupported() is false; the options it
// makes are the platform's own scale-up animation.
package scaleup.support;

import android.app.ActivityOptions;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

public class ScaleUpSupport {

    public static boolean isSupported() {
        return false;
    }

    /** What the view shows now, as a bitmap of its size; null for a view not laid out yet. */
    public static Bitmap captureBitmap(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A transition that grows the new window out of the view; startX/startY are screen coordinates of
     * the view's corner. The corner radius, colour, scale, handler and extra callbacks shape the
     * launcher's own transition, which the platform animation has no use for.
     */
    public static ActivityOptions makeScaleUpOptions(View view, Bitmap bitmap, int startX, int startY, int radius,
                                                     int foregroundColor, float scale, Handler handler,
                                                     Runnable onStarted, Runnable onFinished, Rect clip,
                                                     Bitmap foreground) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return ActivityOptions.makeScaleUpAnimation(view, startX - location[0], startY - location[1],
                view.getWidth(), view.getHeight());
    }
}
