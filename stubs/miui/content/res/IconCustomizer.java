// Stand-in for miui.content.res.IconCustomizer (MIUI framework): icon theming; a plain device has no icon theme, so icons keep their own look.
package miui.content.res;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class IconCustomizer {
    /** The size of a launcher icon on this device. */
    public static int getCustomizedIconWidth() {
        return Resources.getSystem().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    /** No icon theme keeps icons of its own here, so there is none to return. */
    public static BitmapDrawable getCustomizedIconFromCache(String packageName, String className) {
        return null;
    }

    /** No icon theme keeps icons of its own here, so there is nothing to clear. */
    public static void clearCustomizedIcons(String packageName) {
    }

    /** The icon drawn at launcher icon size. */
    public static Drawable generateIconStyleDrawable(Drawable icon, boolean cropOutside) {
        int size = getCustomizedIconWidth();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = icon.copyBounds();
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        icon.setBounds(bounds);
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    /** Layers the icon the way an icon style does: background, icon cut by the mask, pattern, border. */
    public static BitmapDrawable generateIconStyleDrawable(Drawable icon, Bitmap mask, Bitmap background,
            Bitmap pattern, Bitmap border, boolean highDefinition) {
        int size = getCustomizedIconWidth();
        if (highDefinition && icon.getIntrinsicWidth() > size) {
            size = icon.getIntrinsicWidth();
        }
        Rect dst = new Rect(0, 0, size, size);
        Bitmap iconLayer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(iconLayer);
        Rect bounds = icon.copyBounds();
        icon.setBounds(dst);
        icon.draw(iconCanvas);
        icon.setBounds(bounds);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (mask != null) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            iconCanvas.drawBitmap(mask, null, dst, paint);
            paint.setXfermode(null);
        }
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (Bitmap layer : new Bitmap[] {background, iconLayer, pattern, border}) {
            if (layer != null) {
                canvas.drawBitmap(layer, null, dst, paint);
            }
        }
        return new BitmapDrawable(Resources.getSystem(), result);
    }
}
