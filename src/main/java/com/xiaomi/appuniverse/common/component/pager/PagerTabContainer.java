/*
 * Draws a rounded bar under the current tab and, when shouldScaleTextView() allows, animates tab
 * text between the small and big sizes as selection changes. performDraw builds the bar's
 * rectangle and asks getAbnormalIconAlpha how close it sits to any tab tagged "isAbnormal". It
 * paints the bar with that alpha, so the bar fades near such tabs and vanishes over them.
 * highlightSelectedIfNeed sets the typeface style and starts a 100 ms size animation, whose end
 * restores tabTextColor.
 */
package com.xiaomi.appuniverse.common.component.pager;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ResourceUtils;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * 带有ViewPager指示器的容器View
 *  <PagerTabContainer
 *  android:id="@+id/tabStrip1"
 *  android:layout_width="match_parent"
 *  android:layout_height="wrap_content"
 *  android:layout_marginBottom="7dp"
 *  android:layout_constraintBottom_toBottomOf="parent"
 *  android:background="@android:color/darker_gray"
 *  />
 */
public class PagerTabContainer extends BasePagerTabContainer {
    private static final String TAG = "PagerTabContainer";
    /**
     * Height of the indicator bar in pixels; performDraw places the bar in the bottom
     * indicatorHeight pixels of the view.
     */
    protected int indicatorHeight = ResourceUtils.dp2px(3.6f);

    public PagerTabContainer(Context context) {
        this(context, null);
    }

    public PagerTabContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerTabContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both sizes are pixels, matching getTextSize() and the COMPLEX_UNIT_PX update. When scaling
     * is off nothing is animated, and the end-of-animation color reset does not run either.
     */
    private void startAnim(final TextView textView, float start, float end) {
        if (!shouldScaleTextView()) {
            return;
        }
        ValueAnimator va = ValueAnimator.ofFloat(start, end);
        va.setDuration(100);
        // Updater to change the text size to animate the font changes.
        va.setInterpolator(new FastOutSlowInInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float textSizeAnim = (float) animation.getAnimatedValue();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeAnim);
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                textView.setTextColor(tabTextColor);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        va.start();
    }

    /**
     * Returns 1 when the bar is far from every abnormal tab. It returns 0 when either bar edge
     * lies within such a tab widened by half a divider on each side. Inside a fade band three
     * quarters of a divider wide beside that tab, it returns 0.2 to 0.8.
     */
    protected float getAbnormalIconAlpha(RectF rect) {
        int childCount = tabsContainer.getChildCount();
        float alpha = 1.0f;
        boolean overlapsAbnormalTab = false;
        //越靠近被遮挡层，透明度越低
        for (int i = 0; i < childCount; i++) {
            View view = tabsContainer.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                if (TextUtils.equals((CharSequence) textView.getTag(), "isAbnormal")) {
                    int dividerWidth = tabSpacing;
                    // The width of divider 1 stands for every gap; with a single tab there is no
                    // divider, so tabSpacing is used instead.
                    if (tabCount > 1) {
                        View dividerView = getDividerViewAt(1);
                        dividerWidth = dividerView.getWidth();
                    }
                    int viewLeft = view.getLeft() - dividerWidth / 2;
                    int viewRight = view.getRight() + dividerWidth / 2;
                    float left = rect.left;
                    float right = rect.right;
                    int intermediateLeft = viewLeft - (int)(dividerWidth * 3f / 4f);
                    int intermediateRight = viewRight + (int)(dividerWidth * 3f / 4f);
                    Log.d(TAG, " viewLeft :" + viewLeft + " viewRight :" + viewRight + " left :" + left + " right :" + right);
                    if ((left >= viewLeft && left <= viewRight)
                            || (right >= viewLeft && right <= viewRight)) {
                        alpha = 0f;
                        overlapsAbnormalTab = true;
                    } else if (right > intermediateLeft && right < viewLeft) {
                        // Example: a 40 px divider gives a 30 px band; a bar whose right edge is
                        // 15 px left of viewLeft gets 0.2 + 15/30 * 0.6 = 0.5, dropping toward 0.2
                        // as it nears the tab.
                        alpha = 0.2f + (viewLeft - right) / (int)(dividerWidth * 3f / 4f) * 0.6f;
                    } else if (left > viewRight && left < intermediateRight) {
                        alpha = 0.2f + (left - viewRight) / (int)(dividerWidth * 3f / 4f) * 0.6f;
                    }
                }
            }
        }
        Log.d(TAG, "alpha : " + alpha);
        // A later abnormal tab may overwrite alpha, so the flag keeps an overlap seen on any tab.
        return overlapsAbnormalTab ? 0f : alpha;
    }

    @Override
    protected int getTabBigSize() {
        // With scaling off, selected and unselected tabs share unifiedTextSize.
        return shouldScaleTextView() ? bigSize : unifiedTextSize;
    }

    @Override
    protected int getTabSize() {
        return shouldScaleTextView() ? smallSize : unifiedTextSize;
    }

    @Override
    protected void highlightSelectedIfNeed(View tab) {
        if (tab instanceof TextView) {
            TextView textView = (TextView) tab;
            if (textView.isSelected()) {
                setTabStyle(textView, selectedUseNormalTextStyle ? tabNormalTypefaceStyle : tabBoldTypefaceStyle);
                startAnim(textView, textView.getTextSize(), bigSize);
            } else {
                setTabStyle(textView, tabNormalTypefaceStyle);
                startAnim(textView, textView.getTextSize(), smallSize);
            }
        }
    }

    @Override
    protected void performDraw(int left, float tabWidth, float width, int height, float currentPositionOffset, Paint rectPaint, Canvas canvas) {
        // The bar is centered in the span from left + tabWidth to left + width and is 16.6 dp
        // wide, or the whole span if that is narrower. For example, an 80 px span with 16.6 dp =
        // 50 px gives margin 15 and a 50 px bar.
        float margin = Math.max(0, (width - tabWidth - ResourceUtils.dp2px(16.6f)) / 2);
        RectF rect = new RectF(left + tabWidth + margin, height - indicatorHeight,
                left + width - margin, height);
        float alpha = getAbnormalIconAlpha(rect);
        rectPaint.setColor(indicatorColor);
        // Scales alpha to 0..255; for example, 0.5 gives Math.round(127.5) = 128.
        rectPaint.setAlpha(Math.round(255 * alpha));
        canvas.drawRoundRect(rect, 50, 50, rectPaint);
    }
}
