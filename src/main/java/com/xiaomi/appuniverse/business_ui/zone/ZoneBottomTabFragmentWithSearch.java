/*
 * Fragment that ZoneConfig.getFragmentInfo picks for a zone tab with no sub-tabs. It uses its own
 * layout, hides check-in and reports itself as a zone page. Once the base has built the view, it
 * writes the page title into a native title bar.
 */
package com.xiaomi.appuniverse.business_ui.zone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.view.NativeCommonTitleBar;
import com.xiaomi.appuniverse.ui.MainBottomTabFragmentWithSearch;

public class ZoneBottomTabFragmentWithSearch extends MainBottomTabFragmentWithSearch {

    private NativeCommonTitleBar mTitleBar;

    @Override
    protected int getLayoutResId() {
        return R.layout.zone_bottom_web_fragment_with_search;
    }

    @Override
    protected boolean showCheckin() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // Skipped when the base returns no view; otherwise the layout must contain a
        // NativeCommonTitleBar with id title_bar.
        if(root != null) {
            mTitleBar = (NativeCommonTitleBar)root.findViewById(R.id.title_bar);
            mTitleBar.setTitle(getPageTitle());
        }
        return root;
    }

    @Override
    public boolean isZonePage() {
        return true;
    }
}
