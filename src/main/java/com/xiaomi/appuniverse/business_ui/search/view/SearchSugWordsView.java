/*
 * Lists search suggestions vertically in a recycler view. onBindData strips suggestions with an
 * empty word from the bean's own list, creates the adapter and linear layout manager on the first
 * bind only, then hands the list to the adapter. Exposure reporting asks the adapter for the items
 * in the currently visible range.
 */
package com.xiaomi.appuniverse.business_ui.search.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.component.base.BaseBeanBinderAdapter;
import com.xiaomi.appuniverse.common.component.base.BaseNativeRecyclerView;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean;
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSugWords;
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSugWordsData;
import com.xiaomi.appuniverse.common.component.itembinders.IBindable;
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface;
import com.xiaomi.appuniverse.common.utils.UIUtils;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.Iterator;
import java.util.List;

/**
 * 支持联想词组件
 */
public class SearchSugWordsView extends BaseNativeRecyclerView implements IBindable, INestedAnalyticInterface {

    private BaseBeanBinderAdapter mAdapter;

    private SearchSugWordsData mSugWordsData;

    public SearchSugWordsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public List<AnalyticParams> getExposeEventItems(boolean isEndExpose) {
        int[] range = UIUtils.Companion.getVisibleRange(this);
        // No visible range, or no adapter before the first bind, gives null rather than an empty
        // list.
        if (range == null) return null;

        return mAdapter != null ? mAdapter.getExposeEventItems(false, range) : null;
    }

    @Override
    public void onBindData(INativeFragmentContext<BaseFragment> baseFragment, BaseNativeBean baseNativeBean, int position) {
        // The same bean instance is neither filtered nor set on the adapter a second time.
        if (mSugWordsData == baseNativeBean) {
            return;
        }
        mSugWordsData = (SearchSugWordsData) baseNativeBean;
        mSugWordsData = filterData(mSugWordsData);
        // The adapter and layout manager are created once and reused for later beans.
        if (mAdapter == null) {
            mAdapter = new BaseBeanBinderAdapter(baseFragment);
            setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            setAdapter(mAdapter);
        }
        mAdapter.setDataList(mSugWordsData.getSuggestionList());
    }

    private SearchSugWordsData filterData(SearchSugWordsData bean) {
        // Removes entries in place through the iterator, so the bean passed in is modified and
        // returned, not copied.
        Iterator<SearchSugWords> iterator = bean.getSuggestionList().iterator();
        while (iterator.hasNext()) {
            if (TextUtils.isEmpty(iterator.next().getWord())) {
                iterator.remove();
            }
        }
        return bean;
    }
}
