/*
 * Shows a titled block of hot search words, with a label above a horizontally scrolling set of
 * word pages, and reports which words are fully on screen for exposure analytics. onBindData keeps
 * the fragment context and skips everything else when the same data object comes back. Otherwise
 * it sets padding, prepares the items' ref info, binds the label and the scroll view, and swaps in
 * a fresh exposure scroll listener. For exposure, getExposureData works out each word's rect in
 * scroll-content coordinates once and caches it on the item. It then keeps the words whose rect
 * lies inside the visible area shifted by the horizontal scroll offset.
 */
package com.xiaomi.appuniverse.business_ui.search.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean;
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsData;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsItemData;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsViewConfig;
import com.xiaomi.appuniverse.common.component.itembinders.IBindable;
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface;
import com.xiaomi.appuniverse.common.component.label.CommonLabelView;
import com.xiaomi.appuniverse.common.utils.ExposeScene;
import com.xiaomi.appuniverse.common.utils.IExposureEvent;
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils;
import com.xiaomi.appuniverse.common.utils.RecyclerViewExposureHelper;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HorizontalHotWordsView extends LinearLayout implements IBindable,
        INestedAnalyticInterface, IExposureEvent {
    private CommonLabelView mLabelView;
    private HotWordsScrollView mHotWordsScrollView;
    private HotWordsData mHotWordsData;
    private INativeFragmentContext<BaseFragment> iNativeContext;
    private RecyclerViewExposureHelper mExposureHelper;

    public HorizontalHotWordsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("WrongViewCast")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLabelView = findViewById(R.id.hot_words_label_view);
        mHotWordsScrollView = findViewById(R.id.hotwords_scroll);
    }

    /**
     * Compares by reference only, so a new but equal object counts as a change, and a mutated but
     * identical object does not.
     */
    private boolean hasChange(HotWordsData oldData, HotWordsData newData) {
        return oldData != newData;
    }

    @Override
    public void onBindData(
            INativeFragmentContext<BaseFragment> iNativeContext,
            BaseNativeBean bean, int position) {
        // Stored before the early return so the latest context is kept even when the data is
        // unchanged.
        this.iNativeContext = iNativeContext;

        if (!hasChange(mHotWordsData, (HotWordsData) bean)) {
            return;
        }
        mHotWordsData = (HotWordsData) bean;
        initPadding(position);
        initChildRefInfo();

        String title = mHotWordsData.getTitle();
        mLabelView.onBindItem(iNativeContext, new CommonLabelData(title, false, null,
                null, null, bean.getNativeItemUiConfig(), null, null, null));

        mHotWordsScrollView.bindData(iNativeContext, mHotWordsData);
        // The old helper is removed first; otherwise every rebind would add another listener and
        // scroll events would be reported several times.
        if (mExposureHelper != null) {
            mHotWordsScrollView.removeOnScrollListener(mExposureHelper);
        }
        mExposureHelper = new RecyclerViewExposureHelper(iNativeContext, this, ExposeScene.NORMAL);
        mHotWordsScrollView.addOnScrollListener(mExposureHelper);
    }

    private void initPadding(int position) {
        // The first row gets a dp_10_54 top padding and the other rows get dp_3_27; the bottom
        // padding is dp_10_54 in both cases.
        if (position == 0) {
            setPadding(0, AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_54),
                    0, AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_54));
        } else {
            setPadding(0, AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_3_27),
                    0, AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_10_54));
        }
    }

    private void initChildRefInfo() {
        List<HotWordsItemData> dataList = mHotWordsData.getSuggestionList();
        // With no suggestions there is nothing to give ref info to, so the data object is left
        // untouched.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        mHotWordsData.initChildRefInfo(iNativeContext);
    }

    @Override
    public List<AnalyticParams> getExposeEventItems(boolean auto) {
        List<HotWordsItemData> itemList = getExposureData();
        if (CollectionUtils.isEmpty(itemList)) {
            // Returns null rather than an empty list when no word is visible; items whose params
            // come back null are dropped below.
            return null;
        }
        List<AnalyticParams> paramsList = new ArrayList<>();
        for (HotWordsItemData item : itemList) {
            AnalyticParams itemParams = NativeAnalyticUtils.Companion.createItemParams(
                    item.getItemRefInfo(), true, true);
            if (itemParams != null) {
                paramsList.add(itemParams);
            }
        }
        return paramsList;
    }

    public List<HotWordsItemData> getExposureData() {
        // Reads mHotWordsData directly, so onBindData must have run before exposure is queried.
        List<HotWordsItemData> dataList = mHotWordsData.getSuggestionList();
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyList();
        }
        Rect scrollVisibleRect = getExposureRect();
        if (scrollVisibleRect == null) {
            return Collections.emptyList();
        }
        int hotWordVerticalPadding = HotWordsViewConfig.Companion.getItemVerticalPadding();
        // Splits the scroll view's height, minus one vertical padding above and one below, into
        // three line heights; e.g. height 300 and padding 15 give (300 - 30) / 3 = 90.
        int itemHeight = (mHotWordsScrollView.getHeight() - hotWordVerticalPadding * 2) / 3;

        List<HotWordsItemData> itemList = new ArrayList<>();
        HotWordsItemData firstData = dataList.get(0);
        // Coordinates are computed only when the first item has none, then reused on later calls;
        // a later change of height does not recompute them.
        if (firstData.getLocalCoordinate() == null) {
            calculateCoordinate(dataList, itemHeight);
        }

        for (HotWordsItemData item : dataList) {
            // Rect.contains(Rect) needs full containment, so a word cut off at the edge is not
            // counted as exposed.
            if (scrollVisibleRect.contains(item.getLocalCoordinate())) {
                itemList.add(item);
            }
        }
        return itemList;
    }

    private Rect getExposureRect() {
        Rect scrollVisibleRect = new Rect(0, 0, 0, 0);
        mHotWordsScrollView.getLocalVisibleRect(scrollVisibleRect);
        // When the visible rect runs outside the view's own height, the block is treated as not
        // measurable and nothing is reported.
        if (scrollVisibleRect.top < 0 || scrollVisibleRect.bottom > mHotWordsScrollView.getHeight()) {
            return null;
        }
        // Shifting by the scroll offset moves the window into content coordinates, the same space
        // calculateCoordinate uses for the items.
        int horizontalScrollOffset = mHotWordsScrollView.computeHorizontalScrollOffset();
        scrollVisibleRect.left += horizontalScrollOffset;
        scrollVisibleRect.right += horizontalScrollOffset;
        return scrollVisibleRect;
    }

    // Lays out every word's rect in scroll content coordinates: three lines per page, pages side by side.
    private void calculateCoordinate(List<HotWordsItemData> dataList, int itemHeight) {
        int pageStartSpacing = HotWordsViewConfig.Companion.getPageStartSpacing();
        int pageMiddleSpacing = HotWordsViewConfig.Companion.getPageMiddleSpacing();
        int sizeMargin = HotWordsViewConfig.Companion.getSizeMargin();
        int hotWordVerticalPadding = HotWordsViewConfig.Companion.getItemVerticalPadding();
        int pageWidth = HotWordsViewConfig.Companion.getPageWidth();
        int wordsSpace = HotWordsViewConfig.Companion.getSizeMarginHalf();

        int lastLineNum = -1;
        int left = 0, top = 0;
        for (HotWordsItemData data : dataList) {
            // A new line starts whenever linesNum changes, so the items are expected in line
            // order; later words on the same line continue from the running left.
            if (data.getLinesNum() != lastLineNum) {
                lastLineNum = data.getLinesNum();
                // Row within the page is linesNum % 3 and page is linesNum / 3; e.g. linesNum 4
                // gives top = itemHeight + padding and left = pageStartSpacing + pageMiddleSpacing
                // + pageWidth.
                top = (itemHeight + hotWordVerticalPadding) * (data.getLinesNum() % 3);
                left = pageStartSpacing + data.getLinesNum() / 3 * (pageMiddleSpacing + pageWidth);
            }
            // The rect starts after the half margin the chip has on its left, matching the margins
            // set in HotWordsPageView.setupView.
            data.setLocalCoordinate(new Rect(left + wordsSpace, top,
                    left + data.getItemWidth(), top + itemHeight));
            left += data.getItemWidth() + sizeMargin;
        }
    }

    @Override
    public List<AnalyticParams> getExposeEventItems(boolean forced, int[] exposeScene) {
        // Forced requests get null; other requests are answered like an automatic exposure check.
        if (forced) {
            return null;
        }
        return getExposeEventItems(true);
    }
}
