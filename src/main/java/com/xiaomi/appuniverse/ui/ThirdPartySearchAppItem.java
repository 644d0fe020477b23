/*
 * Search result list item for apps that adds a version label and keeps the action container
 * visible. A click opens the third-party detail activity, passing appId and ref extras, for apps
 * from a third-party market, and the standard detail page otherwise.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.MarketUtils;

/**
 * 第三方市场应用条目：显示版本号，点击进入第三方市场详情页
 */
public class ThirdPartySearchAppItem extends CommonAppItem {

    private TextView versionName;

    public ThirdPartySearchAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        versionName = findViewById(R.id.version_name);
        // The action container is forced visible once the layout is inflated.
        actionContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onUpdateViewContent() {
        super.onUpdateViewContent();
        // Null when the inflated layout has no version_name view, in which case the label is
        // skipped.
        if (versionName != null) {
            if (TextUtils.isEmpty(appInfo.versionName)) {
                versionName.setVisibility(View.GONE);
            } else {
                // Formats the version through the version_name string resource.
                versionName.setText(getContext().getString(R.string.version_name, appInfo.versionName));
                versionName.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void performClickAction() {
        if (appInfo != null && appInfo.isFromThirdPartMarket()) {
            final Intent intent = new Intent(getContext(), ThirdPartAppDetailActivity.class);
            intent.putExtra("appId", appInfo.appId);
            // Ref extras are added only when refInfo is set.
            if (refInfo != null) {
                intent.putExtra("ref", refInfo.getRef());
                intent.putExtra("refPosition", refInfo.getRefPosition());
            }
            getContext().startActivity(intent);
        } else {
            MarketUtils.startAppDetailActivity(getContext(), appInfo.appId, refInfo);
        }
    }
}
