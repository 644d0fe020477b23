/*
 * Base for the phone search screen. onCreateView() inflates the subclass layout, finds the hint
 * list and takes the native search view from a hosting SearchActivityPhone. onActivityCreated(),
 * which the fragment lifecycle runs after onCreateView(), gives that view the hint list and result
 * panel and then initializes its controllers.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.xiaomi.appuniverse.R;

public abstract class SearchFragmentPhoneBase extends CommonSearchFragment {

    private ActionBarSearchViewNative mSearchView;
    private ListView mSearchHintView;

    /**
     * Returns null when the host is not SearchActivityPhone or its search view is not the native
     * one; onActivityCreated() then skips the wiring.
     */
    private ActionBarSearchViewNative getSearchView() {
        if (context() instanceof SearchActivityPhone ) {
            ActionBarSearchView view = ((SearchActivityPhone)context()).getSearchView();
            if (view instanceof ActionBarSearchViewNative) {
                return (ActionBarSearchViewNative) view;
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mSearchView != null) {
            mSearchView.setSearchHintListView(mSearchHintView);
            mSearchView.setSearchListPannel(getSearchResultPanel());
            mSearchView.initControllers();
        }
    }

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);

        mSearchHintView = (ListView) v.findViewById(R.id.hint_list);
        mSearchView = getSearchView();

        return v;
    }
}
