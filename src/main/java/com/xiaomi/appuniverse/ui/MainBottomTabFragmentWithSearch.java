/*
 * Web page shown as a primary tab under a search header, using a layout that includes the search
 * container. After the view is created, the search container is hidden when the page URL sets
 * hideSearchView to true. Then, for the "software_sub5" tab only, the header divider and search
 * bar background are adjusted for dark mode.
 */
package com.xiaomi.appuniverse.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.UriUtils;

public class MainBottomTabFragmentWithSearch extends SinglePageWebFragment {
    /**
     * Applies only to the "software_sub5" tab. In dark mode it hides the divider and paints the
     * search bar opaque black; otherwise it shows the divider and paints the bar transparent.
     */
    private void initHeaderBackground(View view) {
        if ("software_sub5".equals(getTabTag()) && view != null && this.mainSearchContainer != null) {
            View divider = view.findViewById(R.id.market_common_title_bar_divide_line_include);
            if (divider != null) {
                if (Client.isEnableDarkMode()) {
                    divider.setVisibility(View.GONE);
                    this.mainSearchContainer.setSearchBarBackground(new ColorDrawable(Color.BLACK));
                    return;
                }
                divider.setVisibility(View.VISIBLE);
                this.mainSearchContainer.setSearchBarBackground(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    public boolean isInPrimaryTab() {
        return true;
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The parameter defaults to false, so a URL without hideSearchView keeps the search view
        // shown; a null container skips this step.
        if (this.mainSearchContainer != null && UriUtils.getBooleanParameter(this.url, "hideSearchView", false)) {
            this.mainSearchContainer.setVisibility(View.GONE);
        }
        // Runs after the base view setup, so the divider it looks up already exists in the
        // inflated layout.
        initHeaderBackground(view);
    }

    protected int getLayoutResId() {
        return R.layout.common_web_fragment_with_search;
    }
}
