/*
 * Loads the page config into mPageConfig before the superclass onCreate runs, so setup there can
 * read it.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;

public abstract class DoubleTabActivity extends ProxyActivity {
    protected PageConfig mPageConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPageConfig = getPageConfig();
        super.onCreate(savedInstanceState);
    }

}
