/*
 * A common app list row that adds an ad label. The label is found once after inflation and shown
 * or hidden on each rebind.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;

public class RecommendedAppItem extends CommonAppItem {

    private TextView adIndicatorView;

    public RecommendedAppItem(Context context, AttributeSet attr) {
        super(context, attr);
    }

    private void setAdIndicator(boolean isEnable) {
        if (isEnable) {
            this.adIndicatorView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so rows with and without an ad
            // line up the same way.
            this.adIndicatorView.setVisibility(View.INVISIBLE);
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.adIndicatorView = (TextView) findViewById(R.id.ad_indicator);
    }

    public void rebind(AppInfo appInfo, RefInfo refInfo, boolean isShowAd) {
        super.rebind(appInfo, refInfo);
        setAdIndicator(isShowAd);
    }
}
