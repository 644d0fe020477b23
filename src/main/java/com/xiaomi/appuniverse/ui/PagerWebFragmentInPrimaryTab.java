/*
 * Pager fragment for the primary tab that, once its view exists, brings the pager's swipe setting
 * in line with the client configuration.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.view.View;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.base.NativeBasePagerFragment;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.TalkBackUtil;

public class PagerWebFragmentInPrimaryTab extends NativeBasePagerFragment {
    private static final String TAG = "PagerWebFragmentInPrimaryTab";

    /**
     * Acts only when a pager exists and the configured value differs from the pager's current
     * state. In that case elder mode or TalkBack forces swiping off whatever the configuration
     * says; otherwise the configured value is applied.
     */
    public void checkViewPagerSwipeEnabled() {
        final boolean viewPagerSwipeEnabled = ClientConfig.get().isHomeViewPagerSwipeEnabled();
        if (pager != null && isInPrimaryTab() && viewPagerSwipeEnabled != pager.isSwipeEnabled()) {
            if (ElderChecker.INSTANCE.isElderMode()
                    || TalkBackUtil.INSTANCE.isTalkBackEnable()) {
                pager.setSwipeEnabled(false);
            } else {
                pager.setSwipeEnabled(viewPagerSwipeEnabled);
            }
        }
    }

    @Override protected RefInfo createRefInfoOfPage() {
        return new RefInfo("", 0L);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated; if pager is still null at that point, the check does
        // nothing.
        checkViewPagerSwipeEnabled();
    }

    @Override protected int getLayoutResId() {
        return R.layout.pager_web_fragment_with_search;
    }

    @Override public boolean isInPrimaryTab() {
        return true;
    }
}
