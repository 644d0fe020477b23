/*
 * A horizontally scrolling tab strip bound to a ViewPager. It builds one TextView tab per adapter
 * page inside a single horizontal LinearLayout, with an empty spacer view before every tab after
 * the first, so tab i is child 2i and the spacer before it is child 2i-1. adjustTabSpacing sizes
 * spacers and tabs, and onMeasure later caps the spacers and removes the extra width that bold
 * large text needs. The PageListener installed by setViewPager feeds the page position and swipe
 * offset into fields that onDraw uses to slide a fixed-width rounded indicator between tabs, while
 * scrollTab keeps the active tab near the middle. Each scroll change restarts an 800 ms timer that
 * reports idleness to an optional listener.
 */
package com.xiaomi.appuniverse.common.component.pager;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.OriginalViewPager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.TabInfo;
import com.xiaomi.appuniverse.ui.FragmentPagerAdapter;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.UIUtils;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import miuix.viewpager.widget.ViewPager;

public class BasePagerTabContainer extends HorizontalScrollView {
    /**
     * Read with obtainStyledAttributes in the constructor, where index 0 is read as the text size
     * and index 1 as the text color, so the order here must match those reads.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.textSize,
            android.R.attr.textColor
    };
    /**
     * Upper bound in px on a tab's width. A tab whose bold, big-size text measures wider than this
     * gets setMaxWidth and is ellipsized at the end instead of being sized to its text.
     */
    private static final int MAX_TAB_TEXT_LENGTH = ResourceUtils.dp2px(109.3f);
    /**
     * Fixed indicator width in px. onDraw centers the indicator inside the tab rather than
     * stretching it to the tab's width.
     */
    private static final int INDICATOR_WIDTH = ResourceUtils.dp2px(17.393333f);
    /**
     * Icon height used by startAnim when a tab with an icon becomes selected. The drawable is
     * rescaled to this height while keeping its aspect ratio.
     */
    private static final float TAB_DRAWABLE_SELECTED_HEIGHT = ResourceUtils.dp2px(32.73f);
    private static final float TAB_DRAWABLE_UNSELECT_HEIGHT = ResourceUtils.dp2px(32.73f);

    /**
     * 用于异常 Tab 中识别是图标还是文字
     */
    protected static final String TAG_IS_ABNORMAL = "isAbnormal";

    private static final String TAG = BasePagerTabContainer.class.getSimpleName();

    /**
     * Single listener instance that setViewPager installs on the pager.
     */
    private final PageListener pageListener = new PageListener();

    private ViewPager pager;
    /**
     * Number of tabs, taken from the adapter in notifyDataSetChanged. It bounds every tab loop,
     * and the container then holds 2*tabCount-1 children counting spacers.
     */
    protected int tabCount;

    // 当前选中的tab的位置
    private int selectedPos = -1;
    /**
     * Page the indicator is anchored to. It is set by onPageScrolled, which during a swipe reports
     * the left of the two pages, and is restored from SavedState. It differs from selectedPos,
     * which changes only in updateTitleSelectedState.
     */
    private int currentPosition = 0;
    /**
     * Fraction from 0 toward 1 of the way from currentPosition to the next page during a swipe.
     * onDraw blends the indicator between the two tabs with it.
     */
    private float currentPositionOffset = 0f;

    // 指示器Item高度
    protected int indicatorHeight = ResourceUtils.dp2px(3.3f);
    /**
     * Largest text-line bottom plus margin seen so far by onDraw. Because it only grows through
     * Math.max, the indicator keeps one baseline across tabs whose text sits at different heights.
     */
    private int tabIndicatorHeight;
    /**
     * Fixed spacer width in px. A value of 0 or less means spacers are sized adaptively between
     * minTabSpacing and maxTabSpacing. The constructor sets it from the styleable with a default
     * of 0.
     */
    protected int tabSpacing = -1;
    private int minTabSpacing = ResourceUtils.dp2px(24.7f);
    /**
     * Cap that onMeasure applies to the spacers when the minimum layout leaves spare room.
     */
    protected int maxTabSpacing = ResourceUtils.dp2px(35f);

    /**
     * 内部tab左右边距
     */
    private int minPadding = ResourceUtils.dp2px(29.81f);
    // tab字大小
    protected int tabTextSize = ResourceUtils.sp2px(18.2f);
    // 正常字号大小
    protected int smallSize = ResourceUtils.sp2px(15.3f);
    // 选中字号大小
    protected int bigSize = ResourceUtils.sp2px(18.2f);
    /**
     * Null family, so setTabStyle changes only the bold or normal style of the default typeface.
     */
    private Typeface tabTypeface = null;

    /**
     * Set by notifyDataSetChanged so that the next global layout selects the pager's current item
     * exactly once.
     */
    private boolean firstLayout = true;
    protected int tabBoldTypefaceStyle = Typeface.BOLD;
    protected int tabNormalTypefaceStyle = Typeface.NORMAL;
    /**
     * Indicator left edge from the previous scrollTab call. The strip scrolls by the difference
     * between this and the new left edge.
     */
    private int lastScrollX = 0;
    /**
     * Background applied to every tab by updateTabStyles. The value 0 clears the background.
     */
    protected int tabBackgroundResId = 0;

    /* 存放 TabChangedListener 对象 */
    private Set<TabListener> tabChangedListenerSet = new HashSet<>();
    // 统一TextView字号
    protected int unifiedTextSize = -1;

    private boolean needRemoveDefaultToMiddle;
    /**
     * Tab whose count text tryDrawCommentsView draws. It stays -1 until initCommentsCount is
     * called.
     */
    private int commentTabIndex = -1;
    private String commentsCountStr = "";

    private Paint rectPaint;
    /**
     * Used only to measure the comment tab's upper-cased title, so the count can be placed just
     * right of it.
     */
    private TextPaint commentsPaint;
    /**
     * Remains null until initCommentsCount runs. tryDrawCommentsView draws nothing while it is
     * null.
     */
    private TextPaint commentsCountPaint;
    /**
     * Reused by onDraw for text line bounds, so no Rect is allocated per frame.
     */
    private Rect textRect = new Rect();

    /**
     * Bound to the thread that builds the view. It runs the idle runnable after the scroll
     * debounce delay.
     */
    private Handler handler = new Handler();
    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            // 滚动停止一段时间后触发
            if (idleListener != null) {
                // Runs only when no further scroll change arrived within the delay posted in
                // onScrollChanged.
                idleListener.onIdle();
            }
        }
    };
    /**
     * Makes adjustTabSpacing divide this view's measured width among the tabs instead of the
     * display width.
     */
    protected boolean isHomePagerTabContainer = false;
    /**
     * Width of the current tab at the last onDraw. A value of 0 means the tabs are not laid out
     * yet; onLayout then calls invalidate so drawing is retried.
     */
    private int tabWidth = -1;

    /**
     * Carries only currentPosition across instance-state saving. The tabs, the selection and the
     * scroll offset are rebuilt from the pager.
     */
    static class SavedState extends BaseSavedState {
        int currentPosition;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: superclass state first, then the position
         * int.
         */
        private SavedState(Parcel in) {
            super(in);
            currentPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPosition);
        }

        /**
         * Parcelable requires this CREATOR so the framework can rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    private boolean showIndicator = true;
    /**
     * Start-aligned layout. It uses a fixed 24.19 dp left padding, and adjustTabSpacing forces the
     * spacers to minPadding.
     */
    private boolean styleLeft = false;
    private IdleListener idleListener;
    protected boolean selectedUseNormalTextStyle = false;
    protected ColorStateList tabTextColor;
    protected int indicatorColor;
    private boolean supportTabColor = true;
    /**
     * Draws the indicator at the very bottom of the view and centers tab text only horizontally.
     */
    protected boolean indicatorForceBottom;
    protected LinearLayout tabsContainer;
    /**
     * Holds, for each tab i at index i+1, the extra px that bold big text needs over normal text.
     * onMeasure reads and clears it; its fixed length bounds how many tabs can be recorded.
     */
    private int[] spaceArr = new int[50];
    /**
     * Number of spacers, which is tabCount-1. Used in calculateMinTabContainerWidth.
     */
    private int dividerViewCount;

    /**
     * Set when adjustTabSpacing takes the per-tab sizing branch. The next onMeasure then turns the
     * weighted spacers into fixed widths once and clears it.
     */
    private boolean ischanged = false;

    public BasePagerTabContainer(Context context) {
        this(context, null);
    }

    public BasePagerTabContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the text attributes, then the PagerTabContainer styleable, prepares the paints, and
     * adds tabsContainer as the only child, padded by minPadding.
     */
    public BasePagerTabContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stretches the content to at least the viewport width, so spacer weights and
        // CENTER_HORIZONTAL gravity can spread spare room.
        setFillViewport(true);
        // ViewGroups skip onDraw by default. Without this line the indicator and the comment count
        // would never be drawn.
        setWillNotDraw(false);

        Resources res = context.getResources();

        // 直接来自android:attr/textXXX的属性
        TypedArray tconst = context.obtainStyledAttributes(attrs, ATTRS);
        // Index 0 of ATTRS, the text size. It falls back to the current tabTextSize when the
        // attribute is absent.
        tabTextSize = tconst.getDimensionPixelSize(0, tabTextSize);
        tabTextColor = tconst.getColorStateList(1);
        // No text color was given, so the strip uses the dark-mode-aware default color list.
        if (tabTextColor == null) {
            tabTextColor = res.getColorStateList(DarkUtils.adaptDarkRes(R.color.pager_tab_title_color, R.color.pager_tab_title_color_dark));
            setTitleColorStateList(tabTextColor);
        }
        tconst.recycle();

        // The values below are read by positional index into the PagerTabContainer styleable
        // array, so the indices must match that array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerTabContainer);
        minTabSpacing = a.getDimensionPixelSize(5, minTabSpacing);
        maxTabSpacing = a.getDimensionPixelSize(3, maxTabSpacing);
        minPadding = a.getDimensionPixelSize(4, minPadding);

        // 小号字
        smallSize = a.getDimensionPixelSize(9, smallSize);
        // 大号字
        bigSize = a.getDimensionPixelSize(10, bigSize);
        // A positive fixed spacing pins both min and max to it. The onMeasure cap and the spacing
        // setters then all see the same value.
        tabSpacing = a.getDimensionPixelSize(11, 0);
        if (tabSpacing > 0) {
            maxTabSpacing = tabSpacing;
            minTabSpacing = tabSpacing;
        }

        indicatorColor = a.getColor(0, res.getColor(DarkUtils.adaptDarkRes(R.color.pager_indicator_color, R.color.pager_indicator_color_dark)));
        indicatorHeight = a.getDimensionPixelSize(2, indicatorHeight);

        // 统一字号大小，不经过放大
        unifiedTextSize = a.getDimensionPixelSize(13, unifiedTextSize);
        // A unified size (anything but -1) replaces tabTextSize. Here getTabBigSize and getTabSize
        // both return tabTextSize, so width measuring uses the unified size as well.
        if (!shouldScaleTextView()) {
            tabTextSize = unifiedTextSize;
        }

        styleLeft = a.getBoolean(7, styleLeft);
        selectedUseNormalTextStyle = a.getBoolean(6, selectedUseNormalTextStyle);
        indicatorForceBottom = a.getBoolean(1, false);
        a.recycle();

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        commentsPaint = new TextPaint();
        commentsPaint.setAntiAlias(true);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        if (styleLeft) {
            tabsContainer.setPadding(ResourceUtils.dp2px(24.19f), 0, minPadding, 0);
            tabsContainer.setGravity(Gravity.START);
        } else {
            // Centered layout with equal minPadding on both sides.
            tabsContainer.setPadding(minPadding, 0, minPadding, 0);
            tabsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // WRAP_CONTENT width together with fillViewport lets the container grow past the viewport
        // to scroll, or fill it when narrower.
        addView(tabsContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 根据位置添加默认的tab
     */
    private void addTab(final int position, View tab) {
        tab.setFocusable(true);
        // A click acts only when the tab is not already selected. Listeners get onTabPreChange
        // with the old and new index before the pager moves; the tab highlight updates later
        // through onPageSelected.
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position != selectedPos) {
                    notifyTabPreChange(selectedPos, position);
                    pager.setCurrentItem(position);
                }
            }
        });
        // A spacer goes before every tab except the first, keeping tab i at child 2i. It starts at
        // zero size, and adjustTabSpacing later gives it a width or a weight.
        if (position > 0) {
            /**
             * tabs 之间的间隔根据设置均等布局
             */
            View view = new View(getContext());
            tabsContainer.addView(view, new LinearLayout.LayoutParams(0, 0));
        }
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds a single-line TextView tab that ends in an ellipsis when too wide. With
     * indicatorForceBottom the text is centered only horizontally, so it sits at the top while the
     * indicator stays at the bottom.
     */
    private void addTextTab(final int position, CharSequence title) {
        TextView textView = new TextView(getContext());
        textView.setText(title);

        if (indicatorForceBottom) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            textView.setGravity(Gravity.CENTER);
        }
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);

        addTab(position, textView);
    }

    /**
     * @return
     *         间距超过最大间距时按最大间距重新调整，返回是否做了调整
     */
    private boolean adjustToMatchMaxSpacing() {
        // The first spacer's measured width stands for all of them, since adjustTabSpacing gives
        // every spacer the same rule.
        int currentSpacing = getTabSpacing();
        if (currentSpacing > maxTabSpacing) {
            // Returning true tells onMeasure to measure again with the capped spacers.
            adjustTabSpacing(maxTabSpacing);
            return true;
        }

        return false;
    }

    private void anim4AbnormalTab(View tab, boolean isSelectedItem, int position, int selectedPos) {
        // Only TextView tabs are animated. The newly selected tab grows from the unselected to the
        // selected icon height, the previously selected one goes back, and all other tabs are left
        // alone.
        if (!(tab instanceof TextView)) {
            return;
        }
        TextView tabTextView = (TextView) tab;
        if (isSelectedItem) {
            startAnim(tabTextView, TAB_DRAWABLE_UNSELECT_HEIGHT, TAB_DRAWABLE_SELECTED_HEIGHT);
        } else if (position == selectedPos) {
            startAnim(tabTextView, TAB_DRAWABLE_SELECTED_HEIGHT, TAB_DRAWABLE_UNSELECT_HEIGHT);
        }
    }

    /**
     * @return
     *         返回最小的Tab容器宽度
     *         注意：此中对应排版逻辑是：tab 实际宽度 + 间距宽度 + 左右padding值
     */
    private int calculateMinTabContainerWidth() {
        // Example: tabs measuring 100, 120 and 80 px, two spacers at minTabSpacing 50 and
        // minPadding 60 give 300 + 100 + 120 = 520 px.
        return calculateTotalTabWidth() + minTabSpacing * dividerViewCount + minPadding * 2;
    }

    /**
     * @return
     *         计算所有tab宽度总和
     */
    private int calculateTotalTabWidth() {
        int tabWidthSum = 0;
        for (int i = 0; i < tabCount; i++) {
            // Uses measured widths, so the sum is 0 until the tabs have been through a measure
            // pass.
            tabWidthSum += getTabViewAt(i).getMeasuredWidth();
        }

        return tabWidthSum;
    }

    /**
     * @return
     *         计算显示区域内最大宽度
     */
    private int getAvailableParentWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Scales the drawable so its height equals anchorHeight while keeping its aspect ratio.
     * Example: an intrinsic 120x60 drawable with anchor 30 gives scale 2 and a Rect of (0, 0, 60,
     * 30).
     */
    private static Rect getBoundsRect(View tab, Drawable drawable, float anchorHeight) {
        float containerHeight = drawable.getIntrinsicHeight();

        float scale = containerHeight / anchorHeight;
        float containerWidth = drawable.getIntrinsicWidth();
        float targetWidth = containerWidth / scale;
        int iconWidth = Math.round(targetWidth);

        return new Rect(0, 0, iconWidth, (int) anchorHeight);
    }

    /**
     * Blends linearly between the current and next tab's edges, and only left and right carry
     * meaning. Example: current left 100, next left 300, offset 0.25 gives left 150.
     */
    private Rect getIndicatorPos(int position, float positionOffset) {
        View currentTab = getTabViewAt(position);
        View nextTab = getTabViewAt(position + 1);
        Rect pos = new Rect();
        // Last tab: there is no next tab to blend toward, so its own edges are returned and the
        // offset is ignored.
        if (nextTab == null) {
            pos.left = currentTab.getLeft();
            pos.top = 0;
            pos.right = currentTab.getRight();
            pos.bottom = 0;
            return pos;
        }

        float effectOffset = positionOffset;

        pos.left = (int) (nextTab.getLeft() * effectOffset + currentTab.getLeft() * (1.0f - effectOffset));
        pos.top = 0;
        pos.right = (int) (nextTab.getRight() * effectOffset + currentTab.getRight() * (1.0f - effectOffset));
        pos.bottom = 0;
        return pos;
    }

    private int getTabSpacing() {
        // With one tab or none there is no spacer; otherwise child 1 is the first spacer.
        if (tabCount <= 1) {
            return 0;
        }
        return tabsContainer.getChildAt(1).getMeasuredWidth();
    }

    private boolean isAbnormalTab(int position) {
        // Icon tabs exist only with this app's FragmentPagerAdapter and only when its abnormal-tab
        // feature is enabled. This needs pager to be set.
        if (pager.getAdapter() instanceof FragmentPagerAdapter) {
            FragmentPagerAdapter fragmentPagerAdapter = (FragmentPagerAdapter) pager.getAdapter();
            if (fragmentPagerAdapter.subTabAbnormalEnabled() && fragmentPagerAdapter.isAbnormalTab(position)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPagerInit() {
        return pager != null && pager.getAdapter() != null;
    }

    private void notifyTabPreChange(int oldPosition, int newPosition) {
        // Called in HashSet iteration order, which is unspecified. A listener added twice is
        // notified once.
        for (TabListener listener : tabChangedListenerSet) {
            listener.onTabPreChange(oldPosition, newPosition);
        }
    }

    /**
     * 滚动Tab使其居中
     */
    private void scrollTab(int position, float positionOffset) {
        Rect indicatorPos = getIndicatorPos(position, positionOffset);
        int left = indicatorPos.left;
        // Center of the indicator in on-screen coordinates, found by subtracting the current
        // scroll.
        int center = (indicatorPos.right + left) / 2 - getScrollX();
        int halfWidth = getWidth() >> 1;
        // Follows the indicator only once it has crossed the middle: moving right with its center
        // at or past half the width, or moving left with its center before it. Example: last 200,
        // left 260, center 400, width 720 gives scrollBy(60).
        if (left > lastScrollX && center >= halfWidth) {
            this.scrollBy(left - lastScrollX, 0);
        } else
        if (left < lastScrollX && center < halfWidth) {
            this.scrollBy(left - lastScrollX, 0);
        }

        // Updated even when no scroll happened, so the next call measures movement from here.
        lastScrollX = left;
    }

    private static void setTabIconWidth(TextView tabText, Rect rect) {
        // The cast holds because every tab is added to tabsContainer with LinearLayout params.
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) tabText.getLayoutParams();
        int iconWidth = rect.right;
        layout.width = iconWidth;
        tabText.setLayoutParams(layout);
    }

    private void startAnim(final TextView tabTextView, float start, float end) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end);
        // A 100 ms eased animation. Each frame rescales the left compound drawable to the animated
        // height and resizes the tab to match the icon.
        valueAnimator.setDuration(100);
        valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                Drawable[] drawables = tabTextView.getCompoundDrawables();
                // Skips tabs without a left drawable, and skips a zero height, which getBoundsRect
                // would divide by.
                if (drawables.length > 0 && drawables[0] != null && value != 0) {
                    Drawable drawable = drawables[0];
                    Rect boundsRect = getBoundsRect(tabTextView, drawable, value);
                    drawable.setBounds(boundsRect);
                    setTabIconWidth(tabTextView, boundsRect);
                    tabTextView.setCompoundDrawables(drawable, null, null, null);
                }
            }
        });
        valueAnimator.start();
    }

    private void updateTitleSelectedState(int position) {
        // An out-of-range position is ignored, leaving the previous selection in place.
        if (position < 0 || position >= tabCount) {
            return;
        }

        // The old selection is kept so the animation can shrink the tab that lost selection.
        int oldPosition = this.selectedPos;
        selectedPos = position;
        for (int i = 0; i < tabCount; i++) {
            View tab = getTabViewAt(i);
            boolean isSelected = (position == i);
            // The selected state drives the state-based text colors from tabTextColor.
            tab.setSelected(isSelected);

            highlightSelectedIfNeed(tab);
            anim4AbnormalTabIfNeed(tab, i, isSelected, oldPosition);
        }

        // Redraws the indicator and comment count for the new selection.
        invalidate();
    }

    public void addTabChangedListener(TabListener tabChangedListener) {
        this.tabChangedListenerSet.add(tabChangedListener);
    }

    /**
     * 根据实际总宽度对不同类型的Tab使用不同布局
     * @param tabSpacing tab间隔
     */
    protected void adjustTabSpacing(int tabSpacing) {

        // Start-aligned layout always uses minPadding as a fixed spacer width, whatever was passed
        // in.
        if (styleLeft) {
            tabSpacing = minPadding;
        }

        int totalDividerWidth = 0;
        /**
         * 非左对齐且不超过3个tab时，tab均分宽度
         */
        if (!styleLeft && (tabCount <= 3)) {
            // Stays 0 in landscape, which makes the tabs below share the width by weight instead
            // of by fixed width.
            int containerWidth = 0;
            if (DeviceUtils.isScreenOrientationPortrait(getResources().getConfiguration())) {
                containerWidth = isHomePagerTabContainer ? getMeasuredWidth() : getResources().getDisplayMetrics().widthPixels;
            }
            for (int i = 0; i < tabCount; i++) {
                View tab = getTabViewAt(i);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
                if (containerWidth <= 0) {
                    layoutParams.weight = 1;
                } else {
                    // Example: width 1080 with minPadding 90 and 3 tabs gives (1080 - 180) / 3 =
                    // 300 px per tab.
                    layoutParams.width = (containerWidth - minPadding * 2) / tabCount;
                }
                tab.setLayoutParams(layoutParams);
            }
        } else {
            /**
             * Tab 的宽度使用放大字体时的宽度计算
             */
            for (int i = 1; i < tabCount; i++) {
                // Spacers exist for tabs 1 through tabCount-1 only.
                View dividerView = getDividerViewAt(i);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dividerView.getLayoutParams();
                if (tabSpacing > 0) {
                    // 设置了单位tab间距，则使用单位tab间距
                    layoutParams.width = tabSpacing;
                    // A zero weight makes the fixed width exact, so the spacer takes no share of
                    // spare room.
                    layoutParams.weight = 0;

                    totalDividerWidth += tabSpacing;
                } else {
                    // A weight of 1 spreads spare room equally among spacers, and the minimum
                    // width keeps each at least minTabSpacing.
                    layoutParams.weight = 1;
                    dividerView.setMinimumWidth(minTabSpacing);
                }
                dividerView.setLayoutParams(layoutParams);
            }

            // 计算 Tab 的宽度
            for (int i = 0; i < tabCount; i++) {
                // This cast requires every tab to be a TextView.
                TextView tabsView = (TextView) getTabViewAt(i);

                // 计算大号字体下 width
                Paint paint = tabsView.getPaint();
                // The paint belongs to the TextView, so its typeface and text size are saved here
                // and restored after measuring.
                Typeface orgTypeface = paint.getTypeface();

                paint.setTypeface(Typeface.defaultFromStyle(tabBoldTypefaceStyle));
                float textSize = paint.getTextSize();
                paint.setTextSize(getTabBigSize());
                // Measures the title as it would look when selected, bold at the big size. The
                // extra 1 px leaves a rounding margin.
                float bigWidth = paint.measureText((String) tabsView.getText()) + 1;
                paint.setTypeface(orgTypeface);

                paint.setTextSize(getTabSize());
                // Width at the normal size. The difference from bigWidth is recorded below.
                float width = paint.measureText((String) tabsView.getText());
                paint.setTextSize(textSize);

                // Tabs are sized to their selected width, so their width does not change when the
                // selection changes.
                if (bigWidth > MAX_TAB_TEXT_LENGTH) {
                    tabsView.setMaxWidth(MAX_TAB_TEXT_LENGTH);
                } else {
                    tabsView.setWidth((int) bigWidth);
                }
                // Example: bigWidth 130 and width 110 store 20 for this tab, and onMeasure later
                // takes half of it from each neighboring spacer.
                spaceArr[i + 1] = (int) (bigWidth - width);
            }

            ischanged = true;
        }

        // Fixed spacing: when tabs plus spacers are narrower than the view, equal side padding
        // centers the whole group.
        if (tabSpacing > 0) {
            // 所有tab+间距的宽度和
            totalDividerWidth += calculateTotalTabWidth();
            /**
             * 所有tab 宽度和 < 控件宽度时，tab整体居中
             */
            if (totalDividerWidth < getMeasuredWidth()) {
                // 左右各留出的空白间距，使tab按分配间距居中
                int padding = 0;
                if (styleLeft) {
                    padding = ResourceUtils.dp2px(24.19f);
                } else {
                    // Example: container 1080 px and tabs plus spacers 580 px give (1080 - 580) /
                    // 2 = 250 px on each side.
                    padding = (tabsContainer.getMeasuredWidth() - totalDividerWidth) >> 1;
                }

                tabsContainer.setPadding(padding, tabsContainer.getPaddingTop(), padding, tabsContainer.getPaddingBottom());
            }
        }
    }

    /**
     * Hook that subclasses can override. By default it animates only icon tabs.
     */
    protected void anim4AbnormalTabIfNeed(View tab, int position, boolean isSelectedItem, int selectedPos) {
        if (isAbnormalTab(position)) {
            anim4AbnormalTab(tab, isSelectedItem, position, selectedPos);
        }
    }

    public void ensureInitCurrentPosition() {
        if (pager != null) {
            currentPosition = pager.getCurrentItem();
        }
    }

    /**
     * @param position
     *            获取index的分隔View
     * @return
     */
    protected View getDividerViewAt(int position) {
        if (position <= 0) { // 第一个tab前没有分隔view
            return null;
        }
        // Example: the spacer before tab 3 is child 3 * 2 - 1 = 5.
        return tabsContainer.getChildAt(position * 2 - 1);
    }

    /**
     * Both sizes return tabTextSize here. Subclasses can override them to measure selected and
     * normal text at different sizes.
     */
    protected int getTabBigSize() {
        return tabTextSize;
    }

    protected int getTabSize() {
        return tabTextSize;
    }

    /**
     * @param position
     *            获取index的tabView
     * @return
     */
    public View getTabViewAt(int position) {
        // position << 1 is 2 * position, skipping the spacers. getChildAt returns null past the
        // last child, which getIndicatorPos relies on for the last tab.
        return tabsContainer.getChildAt(position << 1);
    }

    public int getTextSize() {
        return tabTextSize;
    }

    /**
     * Turns on drawing of count text beside one tab's title. transparent is passed to
     * Paint.setAlpha, which takes 0 to 255.
     */
    public void initCommentsCount(int tabIndex, String commentsCountStr, int countTextSize, int transparent) {
        this.commentTabIndex = tabIndex;
        this.commentsCountStr = commentsCountStr;
        commentsCountPaint = new TextPaint();
        commentsCountPaint.setAntiAlias(true);
        commentsCountPaint.setStyle(Paint.Style.FILL);
        commentsCountPaint.setTextAlign(Paint.Align.LEFT);
        commentsCountPaint.setAlpha(transparent);
        commentsCountPaint.setTextSize(countTextSize);
    }

    public boolean isNeedRemoveDefaultToMiddle() {
        return needRemoveDefaultToMiddle;
    }

    public void notifyDataSetChanged() {
        // Set before the early return, so a later rebuild with an adapter still performs the
        // one-time selection.
        firstLayout = true;
        if (!isPagerInit()) {
            return;
        }

        // Drops all old tabs and spacers before rebuilding from the adapter's current count.
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        dividerViewCount = tabCount - 1;

        /**
         * 先根据排版逻辑计算tab
         */
        for (int i = 0; i < tabCount; i++) {
            if (pager.getAdapter() instanceof FragmentPagerAdapter) {
                final FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
                if (adapter.subTabAbnormalEnabled() && adapter.isAbnormalTab(i)) {
                    adapter.getPageTitle(i).toString();
                    adapter.getIconNormalUrl(i);
                    adapter.getIconPressedUrl(i);
                    adapter.getIconNormalDarkUrl(i);
                    adapter.getIconPressedDarkUrl(i);
                } else {
                    addTextTab(i, adapter.getPageTitle(i));
                }
            } else {
                addTextTab(i, pager.getAdapter().getPageTitle(i));
            }
        }

        // Sizes spacers and tabs at once. onMeasure finishes the spacer widths after the first
        // measure.
        adjustTabSpacing(tabSpacing);

        updateTabStyles();

        final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first, so the listener runs on the next global layout only.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (firstLayout) {
                    firstLayout = false;
                    currentPosition = pager.getCurrentItem();
                    // Math.max keeps the selection at 0 or above.
                    setSelectedItem(Math.max(0, currentPosition));
                }

                // 如果View存在再执行滚动操作
                if (tabsContainer.getChildCount() > currentPosition) {
                    // Snaps the strip to the current tab with no swipe offset.
                    scrollTab(currentPosition, 0f);
                }

                if (BasePagerTabContainer.this.isNeedRemoveDefaultToMiddle()) {
                    int halfScreenWidth = UIUtils.getScreenWidth(getContext()) / 2;
                    int halfTabWidth = getTabViewAt(currentPosition).getWidth() / 2;
                    // 将当前 tab 平移到屏幕中间
                    int offsetX = halfScreenWidth - halfTabWidth;
                    int left = getTabViewAt(pager.getCurrentItem()).getLeft();
                    scrollTo(left - offsetX, 0);
                }
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        // Removes the layout listener on detach in case it never fired. Each rebuild registers
        // another attach-state listener.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View view) {
                getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }

            @Override
            public void onViewAttachedToWindow(View view) {
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Edit mode and an empty strip draw only the base content.
        if (this.isInEditMode() || tabCount == 0) {
            return;
        }

        View currentTab = getTabViewAt(currentPosition);
        tabWidth = currentTab.getWidth();
        // Zero width means layout has not happened yet. onLayout triggers a redraw later.
        if (tabWidth == 0) {
            return;
        }

        if (showIndicator) {
            // By default the indicator's bottom sits 1 dp above the view's bottom when the view is
            // taller than 1 dp.
            int rectBottom = getHeight() > ResourceUtils.dp2px(1) ? getHeight() - ResourceUtils.dp2px(1) : getHeight();
            if (indicatorForceBottom) {
                rectBottom = getHeight();
            } else if (currentTab instanceof TextView) {
                // 考虑文字下方渲染指示器
                ((TextView) currentTab).getLineBounds(0, textRect);
                // indicator和文字间距距离
                int indicatorMarginTop = ResourceUtils.dp2px(4.73f);
                int textIndicatorBottom = textRect.bottom + indicatorMarginTop;
                tabIndicatorHeight = Math.max(tabIndicatorHeight, textIndicatorBottom);
                rectBottom = tabIndicatorHeight;
            }
            // Tab lefts are relative to tabsContainer, so the container's own left offset is added
            // when drawing.
            int containerOffset = tabsContainer.getLeft();

            // indicator 在 tab 内水平居中
            int offset =  ((tabWidth - INDICATOR_WIDTH) >> 1);
            float rectLeft = currentTab.getLeft() + offset;
            float rectRight = rectLeft + INDICATOR_WIDTH;
            // While swiping toward a next tab, both edges blend by the offset. Example: lefts 74
            // and 374 at offset 0.5 give 224.
            if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
                View nextTab = getTabViewAt(currentPosition + 1);
                float nextTabLeft = nextTab.getLeft();
                float nextOffset = ((nextTab.getWidth() - INDICATOR_WIDTH) >> 1);
                float nextRectLeft = nextTabLeft + nextOffset;
                float nextRectRight = nextRectLeft + INDICATOR_WIDTH;
                rectLeft = currentPositionOffset * nextRectLeft + (1f - currentPositionOffset) * rectLeft;
                rectRight = currentPositionOffset * nextRectRight + (1f - currentPositionOffset) * rectRight;
            }
            // Hook that lets subclasses change the indicator shape. By default it draws a rounded
            // rectangle in indicatorColor.
            performDraw(containerOffset, rectLeft, rectRight, rectBottom, indicatorHeight, rectPaint, canvas);
        }

        // Drawn after the indicator, so the count text paints over it.
        tryDrawCommentsView(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A layout pass that changed nothing while tabs still had zero width triggers a redraw to
        // retry the indicator.
        if (!changed && tabWidth == 0) {
            invalidate();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        // When even minimum spacing leaves spare room, the spacers are capped at maxTabSpacing and
        // measured again.
        if (calculateMinTabContainerWidth() < measuredWidth) {
            boolean needRelayout = adjustToMatchMaxSpacing();
            if (needRelayout) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        // Runs once after adjustTabSpacing sized the tabs. Each weighted spacer becomes fixed at
        // its measured width minus half the extra widths of its two neighboring tabs. Example:
        // measured 80 with extras 20 and 16 gives 62.
        if (ischanged) {
            for (int i = 1; i < tabCount; i++) {
                View dividerView = getDividerViewAt(i);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dividerView.getLayoutParams();
                layoutParams.width = dividerView.getMeasuredWidth() - (spaceArr[i] + spaceArr[i + 1]) / 2;
                layoutParams.weight = 0;
                // Clears the left neighbor's entry. The last tab's entry stays, since no spacer
                // follows it.
                spaceArr[i] = 0;
            }
            ischanged = false;
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state to come from this class's onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        this.currentPosition = ss.currentPosition;
        // Relayout so the restored position is used in the next draw.
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.currentPosition = currentPosition;
        return ss;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Each scroll change restarts the 800 ms timer, so the idle listener fires only once
        // scrolling pauses.
        handler.removeCallbacks(idleRunnable);
        handler.postDelayed(idleRunnable, 800);
    }

    /**
     * The rectangle spans indicatorHeight upward from rectBottom and is shifted by
     * containerOffset, with 5 px corner radii.
     */
    protected void performDraw(int containerOffset, float rectLeft, float rectRight, int rectBottom, float indicatorHeight, Paint paint, Canvas canvas) {
        // Draw indicator line
        RectF rectF = new RectF(containerOffset + rectLeft,
                rectBottom - indicatorHeight,
                containerOffset + rectRight,
                rectBottom);
        paint.setColor(indicatorColor);
        canvas.drawRoundRect(rectF, 5, 5, paint);
    }

    public void removeIdleCallBack() {
        // Cancels a pending idle notification, for example before the view goes away.
        handler.removeCallbacks(idleRunnable);
    }

    public void setIdleListener(IdleListener idleListener) {
        this.idleListener = idleListener;
    }

    public void setImmersiveStyle(boolean immersive, int tabSelectedColor, ColorStateList textColor) {
        // Immersive mode uses the immersive color list and a white indicator; otherwise the
        // passed-in values are used.
        this.tabTextColor = (immersive) ? AppGlobals.getResources().getColorStateList(R.color.pager_tab_title_color_immersive) : textColor;
        this.indicatorColor = (immersive) ? AppGlobals.getResources().getColor(R.color.color_FFFFFF) : tabSelectedColor;
        updateTabStyles();
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setIndicatorVisibility(boolean showIndicator) {
        // There is no invalidate here, so the change shows on the next draw.
        this.showIndicator = showIndicator;
    }

    /**
     * Tab间最大间距
     * @param maxTabSpacing px
     */
    public void setMaxTabSpacing(int maxTabSpacing) {
        // Ignored while a fixed spacing is set. The minimum is kept at or below the new maximum,
        // and -1 reapplies adaptive spacing.
        if (maxTabSpacing > 0 && tabSpacing <= 0) {
            this.maxTabSpacing = maxTabSpacing;
            minTabSpacing = Math.min(this.maxTabSpacing, minTabSpacing);
            adjustTabSpacing(-1);
        }
    }

    /**
     * tab 间最小间距
     * @param minTabSpacing
     */
    public void setMinTabSpacing(int minTabSpacing) {
        if (minTabSpacing > 0 && tabSpacing <= 0) {
            this.minTabSpacing = minTabSpacing;
            // The maximum is raised when needed so it never falls below the new minimum.
            maxTabSpacing = Math.max(this.maxTabSpacing, minTabSpacing);
            adjustTabSpacing(-1);
        }
    }

    public void setNeedRemoveDefaultToMiddle(boolean needRemoveDefaultToMiddle) {
        this.needRemoveDefaultToMiddle = needRemoveDefaultToMiddle;
    }

    public void setSelectedItem(int index) {
        updateTitleSelectedState(index);
    }

    public void setSupportTabColor(boolean supportTabColor) {
        this.supportTabColor = supportTabColor;
    }

    public void setTabColor(int color) {
        if (supportTabColor) {
            setBackgroundColor(color);
        }
    }

    /**
     * Tab间间距,此时需要忽略最大间距和最小间距
     * @param tabSpacing px
     */
    public void setTabSpacing(int tabSpacing) {
        // 不设情况下间距是自适应的，因此这边判断是否小于0
        if (tabSpacing <= 0) {
            // Values of 0 or less are ignored, leaving the spacing as it is.
            return;
        }

        // Pinning min, max and fixed spacing to one value also stops the onMeasure cap from
        // changing it.
        this.maxTabSpacing = tabSpacing;
        this.minTabSpacing = tabSpacing;
        this.tabSpacing = tabSpacing;

        adjustTabSpacing(tabSpacing);
    }

    protected void setTabStyle(TextView tabView, int newTypeFace) {
        // Hook that applies the bold or normal style. Subclasses can override it to change the
        // emphasis.
        tabView.setTypeface(tabTypeface, newTypeFace);
    }

    public void setTextSize(int textSize) {
        tabTextSize = textSize;
        updateTabStyles();
    }

    public void setTitleColor(ColorStateList textColor) {
        this.tabTextColor = textColor;
        updateTabStyles();
    }

    public void setTitleColorStateList(ColorStateList textColor) {
        // Only stores the colors. Tabs are not restyled until updateTabStyles runs.
        this.tabTextColor = textColor;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;

        if (!isPagerInit()) {
            // The adapter must already be set, because tabs are built right away from its count
            // and titles.
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        // Installs the page listener before building the tabs.
        pager.setOnPageChangeListener(pageListener);

        notifyDataSetChanged();
    }

    protected boolean shouldScaleTextView() {
        // -1 means no unified size attribute was given.
        return unifiedTextSize == -1;
    }

    protected void tryDrawCommentsView(Canvas canvas) {
        // Nothing is drawn until initCommentsCount has created the count paint.
        if (null == commentsCountPaint) {
            return;
        }

        View tab = getTabViewAt(commentTabIndex);
        if (!(tab instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) tab;
        commentsPaint.setTextSize(textView.getTextSize());
        // The title is measured upper-cased at the tab's text size to find where the count text
        // starts.
        String comment_details = textView.getText().toString().toUpperCase();
        commentsCountPaint.setColor(textView.getCurrentTextColor());
        float detailsW = commentsPaint.measureText(comment_details);

        // Starts 2 dp right of the end of the centered title.
        float commentsCountStrX = textView.getX() + textView.getWidth() / 2.0f + detailsW / 2 + ResourceUtils.dp2px(2);
        Paint.FontMetricsInt fontMetricsInt = commentsCountPaint.getFontMetricsInt();
        // Centers the count's font box on the tab's middle. Example: middle 60, top -40, bottom 10
        // give a baseline of 60 - 25 + 40 = 75.
        float baseline = (textView.getY() + textView.getHeight() / 2.0f) - (fontMetricsInt.bottom - fontMetricsInt.top) / 2.0f - fontMetricsInt.top;
        canvas.drawText(commentsCountStr, commentsCountStrX, baseline, commentsCountPaint);
    }

    protected void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            View v = getTabViewAt(i);
            // Uses the spacer-aware index, so it styles tabs only and never spacers.
            v.setBackgroundResource(tabBackgroundResId);

            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
                // Only the selected tab gets its typeface style set here.
                if (selectedPos == i) {
                    setTabStyle(tab, selectedUseNormalTextStyle ? tabNormalTypefaceStyle : tabBoldTypefaceStyle);
                }

                // A state list, so selected and unselected tabs take their colors from
                // setSelected.
                tab.setTextColor(tabTextColor);
            }
        }
    }

    /**
     * Empty hook called for every tab on each selection change.
     */
    protected void highlightSelectedIfNeed(View view) {
    }

    public interface IdleListener {
        void onIdle();
    }

    public interface TabListener {
        void onTabPreChange(int oldPosition, int newPosition);
    }

    /**
     * Holds the tab weakly so a pending icon load does not keep the view alive. It applies the
     * icon on the main thread.
     */
    private static class TabIconLoadCallback implements TabInfo.TabIconLoadCallback {
        private WeakReference<TextView> tabViewRef = null;

        TabIconLoadCallback(TextView tabView) {
            tabViewRef = new WeakReference<>(tabView);
        }

        @Override
        public void onLoadFailed(Drawable drawable) {
        }

        @Override
        public void onTabIconLoaded(final Drawable drawable) {
            MarketApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    TextView tabView = tabViewRef.get();
                    // The icon is skipped when the tab has been collected or is no longer attached
                    // to a window.
                    if (tabView == null || !tabView.isAttachedToWindow()) {
                        return;
                    }

                    // Clears the title, sizes the icon to the unselected height, fits the tab's
                    // width to the icon and tags it as an icon tab.
                    tabView.setText(null);
                    Rect boundsRect = getBoundsRect(tabView, drawable, TAB_DRAWABLE_UNSELECT_HEIGHT);
                    drawable.setBounds(boundsRect);
                    setTabIconWidth(tabView, boundsRect);
                    tabView.setTag(TAG_IS_ABNORMAL);
                    tabView.setCompoundDrawables(drawable, null, null, null);
                }
            });
        }
    }

    private class PageListener implements OriginalViewPager.OnPageChangeListener {

        @SuppressLint("RestrictedApi")
        @Override
        public void onPageScrollStateChanged(int state) {
            // When a swipe settles, the strip is snapped to the resting page's tab.
            if (state == OriginalViewPager.SCROLL_STATE_IDLE) {
                scrollTab(pager.getCurrentItem(), 0f);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            BasePagerTabContainer.this.currentPosition = position;
            BasePagerTabContainer.this.currentPositionOffset = positionOffset;
            // Moves the strip with the swipe, then redraws so the indicator follows.
            scrollTab(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // Selection state changes only here and in setSelectedItem, not during the swipe.
            updateTitleSelectedState(position);
        }
    }
}
