package com.belralin.playersdk.videoplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.xiaomi.appuniverse.R;

/**
 * A {@link FrameLayout} that resizes itself to match a specified aspect ratio.
 *
 */
public final class PlayerAspectRatioFrameLayout extends FrameLayout {

  /**
   * Width divided by height. Zero, the default, or any negative value turns resizing off in
   * onMeasure.
   */
  private double aspectRatio;
  // 0: fit, 1: fixed width, 2: fixed height, 3: fill
  private int resizeMode = 0;

  public PlayerAspectRatioFrameLayout(Context context) {
    this(context, null);
  }

  public PlayerAspectRatioFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Without attributes, resizeMode keeps its default of 0 (fit).
    if (null == attrs){
      return;
    }

    TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
      R.styleable.PlayerAspectRatioFrameLayout, 0, 0);

    try {
      resizeMode = a.getInt(R.styleable.PlayerAspectRatioFrameLayout_player_resize_mode,
        0);
    } finally {
      // Recycled in finally so the TypedArray is released even if reading the attribute throws.
      a.recycle();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measure the view to its own ratio to get the ideal width and height.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (resizeMode == 3 || aspectRatio <= 0) {
      // Resizing not required.
      return;
    }

    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    // Relative gap between the wanted and measured ratios. For example, 16/9 wanted on a 1000x1000
    // measurement gives 1.78 / 1.0 - 1 = 0.78.
    double ratioDiff = aspectRatio / ((double) width / height) - 1;
    // A gap of up to 1% either way keeps the first measurement.
    if (Math.abs(ratioDiff) <= 0.01f) {
      // We're within the maximum allowable ratio difference. Ignore the ratio.
      return;
    }

    // Any mode other than 1 or 2 falls through to fit; mode 3 has already returned.
    switch (resizeMode) {
      case 1: // fixed width
        height = (int) (width / aspectRatio);
        break;
      case 2: // fixed height
        width = (int) (height * aspectRatio);
        break;
      case 0: // fit
      default:
        // A positive gap means the wanted shape is wider than the measured box, so height shrinks;
        // otherwise width shrinks. For example, 1000x1000 at 16/9 becomes 1000x562, always inside
        // the box.
        if (ratioDiff > 0) {
          height = (int) (width / aspectRatio);
        } else {
          width = (int) (height * aspectRatio);
        }
        break;
    }

    // Re-measure the view to match the desired ratio.
    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  /**
   * Sets the aspect ratio that this {@link PlayerAspectRatioFrameLayout} should satisfy.
   *
   * @param widthHeightRatio The width to height ratio.
   */
  public void setAspectRatio(double widthHeightRatio) {
    // Only a changed value triggers a new layout pass.
    if (this.aspectRatio != widthHeightRatio) {
      this.aspectRatio = widthHeightRatio;
      requestLayout();
    }
  }

  /**
   * Sets the resize mode.
   *
   * @param resizeMode The resize mode.
   */
  public void setResizeMode(int resizeMode) {
    if (this.resizeMode != resizeMode) {
      this.resizeMode = resizeMode;
      requestLayout();
    }
  }

}
