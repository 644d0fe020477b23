/*
 * Sub-level tab strip built on PagerTabContainer that shows each tab on a fixed-height background
 * with fixed-width dividers. It marks the selected tab by text color and typeface rather than a
 * size animation, and it draws no indicator bar. The constructor runs init() after the superclass
 * constructor. That replaces the text size, background and dimensions with sub-tab resources and
 * pads the tab row by the page margin on both ends.
 */
package com.xiaomi.appuniverse.common.component.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.ResourceUtils;

public class SubPagerTabContainer extends PagerTabContainer {
    /**
     * Horizontal text padding in pixels that adjustTabSpacing gives every tab.
     */
    private final int paddingHorizontal = ResourceUtils.dp2px(12);

    private void init() {
        tabTextSize = getResources().getDimensionPixelSize(R.dimen.sub_tab_text_size);
        tabBackgroundResId = R.drawable.sub_tab_bg;
        tabWidth = getResources().getDimensionPixelSize(R.dimen.sub_tab_bg_width);
        tabHeight = getResources().getDimensionPixelSize(R.dimen.sub_tab_bg_height);
        dividerWidth = getResources().getDimensionPixelOffset(R.dimen.sub_tab_divider_width);
        int pageMargin = getResources().getDimensionPixelOffset(R.dimen.page_margin);
        //设置首尾间距
        tabsContainer.setPadding(pageMargin, 0, pageMargin ,0);
    }

    public SubPagerTabContainer(Context context) {
        this(context, null);
    }

    public SubPagerTabContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubPagerTabContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init() writes inherited fields and pads tabsContainer, so it has to run after super()
        // has built the container.
        init();
    }

    private int dividerWidth;

    private int tabWidth;
    private int tabHeight;

    /**
     * Gives each divider from index 1 onward a fixed width of dividerWidth with weight 0, so
     * dividers do not stretch to share leftover space. It then sets every tab's horizontal padding
     * and fixed height, skipping any null tab.
     */
    protected void adjustTabSpacing(int tabSpacing) {
        // 设置间距
        for (int i = 1; i < tabCount; i++) {
            View divider = getDividerViewAt(i);
            LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams)divider.getLayoutParams();
            dividerParams.width = dividerWidth;
            dividerParams.weight = 0;
            divider.setLayoutParams(dividerParams);
        }
        for (int i = 0; i < tabCount; i++) {
            TextView tabView = (TextView) getTabViewAt(i);
            if (tabView == null) {
                continue;
            }
            tabView.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            // 设置tab高度
            params.height = tabHeight;
            tabView.setLayoutParams(params);
        }
    }

    protected void highlightSelectedIfNeed(View tab) {
        if (tab instanceof TextView) {
            TextView textView = (TextView) tab;
            if (textView.isSelected()) {
                setTabStyle(textView, selectedUseNormalTextStyle ? tabNormalTypefaceStyle : tabBoldTypefaceStyle);
                // Selection is shown by resource colors here, in place of the size animation used
                // by PagerTabContainer.
                textView.setTextColor(getResources().getColor(R.color.sub_tab_text_color_selected));
            } else {
                setTabStyle(textView, tabNormalTypefaceStyle);
                textView.setTextColor(getResources().getColor(R.color.sub_tab_text_color));
            }
        }
    }

    @Override
    protected void performDraw(int left, float tabWidth, float width, int height, float currentPositionOffset, Paint rectPaint, Canvas canvas) {
        // Draws nothing, so no indicator bar appears and the fading from getAbnormalIconAlpha is
        // not applied for this strip.
        return;
    }
}
