/*
 * Shows a horizontally scrolling row of search-history tags next to a history icon and a clear
 * button, and reports which tags are exposed. onBindData records the row position and passes the
 * bean to a SearchHistoryBinder presenter kept in the view tag. bindData stores the data, applies
 * the padding and pushes the element list into the tag view. setViewState shows or collapses the
 * row and also gates exposure. getExposeEventItems turns the fully visible tags into analytic
 * params by looking up each tag's text in the data's child ref-info map.
 */
package com.xiaomi.appuniverse.business_ui.search.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean;
import com.xiaomi.appuniverse.common.component.componentbeans.SearchHistoryData;
import com.xiaomi.appuniverse.common.component.itembinders.IBindable;
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface;
import com.xiaomi.appuniverse.common.component.itembinders.SearchHistoryBinder;
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ElderChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 包含历史词和删除按钮区域的ContainerView
 */
public class SearchHistoryContainerView extends RelativeLayout implements IBindable, INestedAnalyticInterface {

    private SearchHistoryView mHistoryView;
    private ImageView mClearHistory;
    private ImageView mSearchHistoryView;
    private HorizontalScrollView mHistoryScrollView;
    private SearchHistoryData mHistoryData;

    private View mEndGradient;
    /**
     * Set only by setViewState; while it is false, getExposureRect returns null, so no tag is
     * reported as exposed.
     */
    private boolean mViewState;
    /**
     * Adapter position from onBindData; position 0 gets a different bottom padding and a non-zero
     * collapsed height.
     */
    private int mPosition;

    @Nullable
    @Override
    public List<AnalyticParams> getExposeEventItems(boolean isEndExpose) {
        // Each RefInfo that NativeAnalyticUtils turns into a null param is dropped, so the result
        // can be shorter than the visible tags, and it is empty rather than null when nothing
        // qualifies.
        List<RefInfo> data = getExposureData();
        List<AnalyticParams> params = new ArrayList<>();
        for (RefInfo refInfo : data) {
            AnalyticParams param = NativeAnalyticUtils.Companion.createItemParams(refInfo, true, true);
            if (param != null) {
                params.add(param);
            }
        }
        return params;
    }

    private List<RefInfo> getExposureData(){
        // Reads mHistoryData, so bindData must have run before any exposure query.
        if (mHistoryData.getChildRefInfoMap() == null){
            return Collections.emptyList();
        }
        Rect visibleRect = getExposureRect();
        // Nothing counts as exposed unless the visible height of the scroll view equals its full
        // height, that is, the row is not clipped vertically.
        if (visibleRect == null || visibleRect.height() != mHistoryScrollView.getHeight()) {
            return Collections.emptyList();
        }
        int scrollX = mHistoryScrollView.getScrollX();
        int maxX = mHistoryScrollView.getWidth();
        List<View> childList = mHistoryView.getChildViews();
        List<RefInfo> visibleChild = new ArrayList<>();
        int startX = 0;
        // Walks the tags left to right, subtracting each width from scrollX. A positive remainder
        // means the tag lies wholly left of the viewport. A remainder within one tag width means
        // the tag is cut at the left edge, and its visible part seeds startX. Otherwise startX
        // becomes the tag's right edge in viewport terms. E.g. scrollX 50, tag widths 100,
        // viewport 220: the first tag is partial (startX 50), the second ends at 150 and is
        // recorded, and the third would end at 250 > 220, so the loop stops.
        for (View view : childList) {
            int viewWidth = view.getWidth();
            scrollX -= viewWidth;
            if(scrollX > 0) {
                continue;
            }
            if(Math.abs(scrollX) < viewWidth) {
                startX = Math.abs(scrollX);
                continue;
            }
            startX += viewWidth;
            if(startX > maxX) {
                break;
            }
            // Only TextView children are reported, and the ref info is looked up by the displayed
            // text, so tags with no map entry are skipped.
            if(view instanceof TextView) {
                RefInfo refInfo = mHistoryData.getChildRefInfoMap().get(((TextView) view).getText());
                if (refInfo != null){
                    visibleChild.add(refInfo);
                }
            }
        }
        return visibleChild;
    }

    private Rect getExposureRect(){
        if (!mViewState) {
            return null;
        }
        Rect visibleRect = new Rect(0, 0, 0, 0);
        mHistoryScrollView.getLocalVisibleRect(visibleRect);
        if (!(visibleRect.top < 0
                || visibleRect.bottom > mHistoryScrollView.getHeight())) {
            return visibleRect;
        }
        return null;
    }



    public SearchHistoryContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initPadding() {
        // Top padding is the same at every position; only the bottom padding differs for the first
        // row.
        if (mPosition == 0) {
            setPadding(0, AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_6_17), 0, AppGlobals
                    .getResources().getDimensionPixelSize(R.dimen.dp_6_9));
        } else {
            setPadding(0, AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_6_17), 0, AppGlobals
                    .getResources().getDimensionPixelSize(R.dimen.dp_6_17));
        }
    }

    public void bindData(INativeFragmentContext<BaseFragment> nativeFragmentContext, SearchHistoryData data) {
        mHistoryData = data;
        // initPadding reads mPosition, so the position must already be set, as onBindData does
        // before binding.
        initPadding();
        data.initChildRefInfo(nativeFragmentContext);
        // An empty element list leaves the tags already shown in mHistoryView as they are.
        if (!CollectionUtils.isEmpty(data.getElementList())) {
            mHistoryView.setTags(data.getElementList());
        }
    }

    public SearchHistoryView getHistoryView() {
        return mHistoryView;
    }

    @Override
    public void onBindData(INativeFragmentContext<BaseFragment> baseFragment, BaseNativeBean baseNativeBean, int position) {
        mPosition = position;
        // The presenter lives in the view tag: the first bind creates and binds it, and later
        // binds pass the new bean to that same presenter's checkData. The bean must be a
        // SearchHistoryData or the cast throws.
        if (getTag() == null) {
            SearchHistoryBinder.SearchHistoryPresenter presenter = new SearchHistoryBinder.SearchHistoryPresenter(baseFragment);
            presenter.bind(this, (SearchHistoryData) baseNativeBean);
            this.setTag(presenter);
        } else {
            ((SearchHistoryBinder.SearchHistoryPresenter) getTag()).checkData((SearchHistoryData) baseNativeBean);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mClearHistory = findViewById(R.id.clearHistory);
        mHistoryView = findViewById(R.id.historyView);
        mHistoryScrollView = findViewById(R.id.history_scroll);
        mEndGradient = findViewById(R.id.end_gradient);
        mSearchHistoryView = findViewById(R.id.search_history_icon);
        mEndGradient.setBackgroundResource(DarkUtils.adaptDarkRes(R.drawable.search_history_gradient_cover_end_shape, R.drawable.search_history_gradient_cover_end_dark_shape));
        mClearHistory.setImageResource(DarkUtils.adaptDarkRes(R.drawable.search_delete_history_icon, R.drawable.search_delete_history_icon_dark));
        mSearchHistoryView.setImageResource(DarkUtils.adaptDarkRes(R.drawable.search_history_icon, R.drawable.search_history_icon_dark));
        // Elder mode enlarges both icons to 60 pixels (layout params are in pixels), centres them
        // vertically and lets the scroll view wrap its content height.
        if (ElderChecker.INSTANCE.isElderMode()) {
            LayoutParams layoutParams = (LayoutParams) mClearHistory.getLayoutParams();
            layoutParams.width = 60;
            layoutParams.height = 60;
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            mClearHistory.setLayoutParams(layoutParams);
            LayoutParams historyIconParams = (LayoutParams) mSearchHistoryView.getLayoutParams();
            historyIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            historyIconParams.width = 60;
            historyIconParams.height = 60;
            historyIconParams.rightMargin = 20;
            mSearchHistoryView.setLayoutParams(historyIconParams);

            LayoutParams scrollViewParams = (LayoutParams) mHistoryScrollView.getLayoutParams();
            scrollViewParams.height = LayoutParams.WRAP_CONTENT;
            mHistoryScrollView.setLayoutParams(scrollViewParams);
        }
    }

    public void setClearHistoryListener(OnClickListener listener) {
        mClearHistory.setOnClickListener(listener);
    }

    public void setViewState(boolean isVisible) {
        mViewState = isVisible;
        setVisibility(isVisible ? VISIBLE : GONE);
        // Collapsing keeps a fixed height for the first row and zero height elsewhere, and removes
        // all padding; showing again restores wrap-content height and the position-based padding.
        if (!isVisible) {
            getLayoutParams().height = (mPosition == 0)
                    ? AppGlobals.getResources().getDimensionPixelSize(R.dimen.dp_3_64 ) : 0 ;
            setPadding(0, 0, 0, 0);
        } else {
            getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            initPadding();
        }
    }

}
