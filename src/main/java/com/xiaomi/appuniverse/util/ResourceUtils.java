/*
 * Converts sizes between dp, sp and pixels with the app context's display metrics, rescales a
 * bitmap height to a target width at the same aspect ratio, maps the display scale factor to a
 * density bucket name, and range-checks a char.
 */
package com.xiaomi.appuniverse.util;

import android.graphics.Bitmap;
import android.util.TypedValue;

import com.xiaomi.appuniverse.AppGlobals;

public class ResourceUtils {

  public enum DensityClassifier {
    XHDPI("xhdpi"),
    XXHDPI("xxhdpi"),
    XXXDPI("xxxhdpi"),
    NODPI("nodpi");

    private String name;

    DensityClassifier(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * @return adjusted height
   */
  public static int adjustBitmapHeightByWidth(Bitmap src, int dstWidth) {
    int width = src.getWidth();
    // e.g. a 200x100 bitmap with dstWidth 100 gives ratio 2.0 and height 50; dstWidth 0 makes the
    // ratio infinite and the height 0.
    float widthRatio = width * 1.0f / dstWidth;
    return (int) (src.getHeight() / widthRatio);
  }

  /**
   * 向上取整
   */
  public static int adjustDp2px(float dpValue) {
    final float density = AppGlobals.getContext().getResources().getDisplayMetrics().density;
    // 向上取整
    final int decimal = (int) Math.ceil(density);
    // At density 2.75, 10dp becomes 3 × 10 = 30px, whereas dp2px gives 27 because it truncates
    // 27.5.
    return (int) (dpValue * decimal);
  }

  public static int dp2px(float dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, AppGlobals.getContext().getResources().getDisplayMetrics());
  }

  public static DensityClassifier getDensityClassifier() {
    // A factor of 2.75 rounds to 3 and gives XXHDPI; any factor that doesn't round to 2, 3 or 4,
    // such as 1.0, gives NODPI.
    int scale = Math.round(Client.getDisplayScaleFactor());
    if (scale == 2) {
      return DensityClassifier.XHDPI;
    } else if (scale == 3) {
      return DensityClassifier.XXHDPI;
    } else if (scale == 4) {
      return DensityClassifier.XXXDPI;
    } else {
      return DensityClassifier.NODPI;
    }
  }

  public static float px2dp(float pxValue) {
    float unit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, AppGlobals.getContext().getResources().getDisplayMetrics());
    return pxValue / unit;
  }

  public static float px2dp(int pxValue) {
    return px2dp((float) pxValue);
  }

  public static int sp2px(float sp) {
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, AppGlobals.getResources().getDisplayMetrics());
  }

  /**
   * @return true if ch is Chinese
   */
  public static boolean isChinese(char ch) {
    // Compares the char's UTF-16 code unit with an inclusive range, so surrogate halves of
    // supplementary characters always fail.
    return ch >= 0x4E00 && ch <= 0x9FA5;
  }
}
