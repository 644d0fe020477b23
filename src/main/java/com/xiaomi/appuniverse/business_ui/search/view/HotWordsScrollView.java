/*
 * Shows hot words as a horizontal list of fixed-width pages, each page a HotWordsPageView holding
 * three lines of words. bindData first groups the suggestions into pages by line number, with at
 * most two pages. On the first call it also adds the page spacing, sets a horizontal
 * LinearLayoutManager and creates the adapter; later calls only replace the page list. Each page,
 * when bound, gets a new FlexboxLayoutManager limited to three lines and receives its own sublist
 * of words.
 */
package com.xiaomi.appuniverse.business_ui.search.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.xiaomi.appuniverse.common.component.base.BaseNativeRecyclerView;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsData;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsItemData;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsViewConfig;
import com.xiaomi.appuniverse.ui.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HotWordsScrollView extends BaseNativeRecyclerView {

    private ScrollAdapter mAdapter;

    public HotWordsScrollView(Context context) {
        this(context, null);
    }

    public HotWordsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindData(INativeFragmentContext<BaseFragment> iNativeContext, HotWordsData
            hotWordsData) {
        bindData(iNativeContext, hotWordsData.getSuggestionList());
    }

    public void bindData(INativeFragmentContext<BaseFragment> iNativeContext,
                         List<HotWordsItemData> list) {
        // Decoration, layout manager and adapter are set up only on the first bind.
        if (mAdapter == null) {
            int pageStartSpacing = HotWordsViewConfig.Companion.getPageStartSpacing();
            int pageEndSpacing = HotWordsViewConfig.Companion.getPageEndSpacing();
            int pageMiddleSpacing = HotWordsViewConfig.Companion.getPageMiddleSpacing();
            initDecoration(pageStartSpacing, pageEndSpacing, pageMiddleSpacing, 0, 0);
            setLayoutManager(new LinearLayoutManager(getContext(),
                    RecyclerView.HORIZONTAL, false));
            mAdapter = new ScrollAdapter(iNativeContext, list);
            setAdapter(mAdapter);
        } else {
            mAdapter.setData(list);
        }
    }

    private void initDecoration(final int startSpacing, final int endSpacing,
            final int middleSpacing, final int topSpacing, final int bottomSpacing) {
        // Each side of a gap between neighbouring pages gets half the middle spacing; e.g.
        // middleSpacing 20 puts 10 after one page and 10 before the next.
        final int halfDividerMargin = middleSpacing / 2;
        RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent
                    , RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // A single page matches this first branch, so it gets startSpacing on the left and
                // half the middle spacing on the right.
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.left = startSpacing;
                    outRect.right = halfDividerMargin;
                } else if (parent.getChildLayoutPosition(view) == parent.getAdapter()
                        .getItemCount() - 1) {
                    outRect.left = halfDividerMargin;
                    outRect.right = endSpacing;
                } else {
                    outRect.right = outRect.left = halfDividerMargin;
                }
                outRect.top = topSpacing;
                outRect.bottom = bottomSpacing;
            }
        };
        // Adding only when none is present keeps repeated calls from stacking offsets.
        if (getItemDecorationCount() == 0) {
            addItemDecoration(decoration);
        }
    }

    class ScrollAdapter extends BaseQuickAdapter<List<HotWordsItemData>, BaseViewHolder> {

        private INativeFragmentContext<BaseFragment> mNativeContext;

        public ScrollAdapter(INativeFragmentContext<BaseFragment> iNativeContext,
                List<HotWordsItemData> list) {
            // Layout id 0 because the page views are created in code by createView.
            super(0);
            mNativeContext = iNativeContext;
            setNewInstance(parseData(list));
        }

        @Override
        protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent,
                int viewType) {
            return createBaseViewHolder(createView(parent));
        }

        public void setData(List<HotWordsItemData> dataList) {
            setList(parseData(dataList));
        }

        @Override
        protected void convert(BaseViewHolder holder, List<HotWordsItemData>
                item) {
            HotWordsPageView hotWordsPageView = (HotWordsPageView) holder.itemView;
            // Each bind gets a new layout manager whose max line count of three matches the three
            // lines that parseData puts on each page.
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
            layoutManager.setMaxLine(3);
            hotWordsPageView.setLayoutManager(layoutManager);
            hotWordsPageView.bindData(mNativeContext, item);
        }

        private View createView(ViewGroup parent) {
            HotWordsPageView hotWordsPageView = new HotWordsPageView(getContext());
            // Pages have the fixed config page width, the same width calculateCoordinate uses to
            // place words, and wrap their height.
            hotWordsPageView.setLayoutParams(new ViewGroup.LayoutParams(
                    HotWordsViewConfig.Companion.getPageWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return hotWordsPageView;
        }

        // Splits the words into pages of three lines each; at most two pages are kept.
        private List<List<HotWordsItemData>> parseData(List<HotWordsItemData> list) {
            // Null or empty input gives no pages.
            if (list == null || list.isEmpty()) {
                return Collections.emptyList();
            }
            List<HotWordsItemData> firstLine = new ArrayList<>();
            List<HotWordsItemData> secondLine = new ArrayList<>();
            List<List<HotWordsItemData>> pages = new ArrayList<>();
            for (HotWordsItemData item : list) {
                if (item.getLinesNum() < 3) {
                    firstLine.add(item);
                } else if (item.getLinesNum() < 6) {
                    secondLine.add(item);
                } else {
                    break;
                }
            }
            // The first page is always added, even when empty, while the second is added only if
            // it holds words.
            pages.add(firstLine);
            if (!secondLine.isEmpty()) {
                pages.add(secondLine);
            }
            return pages;
        }
    }
}
