/*
 * The same H5 search bar, except that after inflation it makes the inherited download view's icon
 * visible.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ActionBarSearchViewH5DownloadList extends ActionBarSearchViewH5 {

    public ActionBarSearchViewH5DownloadList(Context context) {
        this(context, null);
    }

    public ActionBarSearchViewH5DownloadList(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ActionBarSearchViewH5DownloadList(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the parent has attached its search listeners, so search behaviour is
        // unchanged.
        downloadView.getDownloadIcon().setVisibility(View.VISIBLE);
    }
}
