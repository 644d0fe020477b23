/*
 * A related-app row that, on each rebind, passes the app to its info view and action button, and
 * opens that app's detail screen when tapped. All rows share one static reference object, and the
 * child views are looked up in onFinishInflate, which must run before rebind.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.data.AppInfoBindable;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.AppInfoView;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ViewUtils;

public class CardRelateAppItem extends RelativeLayout implements AppInfoBindable {

    /**
     * One static instance, shared by every row, used for both the action button and the detail
     * launch.
     */
    private static RefInfo sRefInfo = new RefInfo("card_relate_app", -1L);

    private AppInfoView mAppInfoView;
    private ActionContainer actionContainer;

    private AppInfo mAppInfo;

    public CardRelateAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        mAppInfoView = (AppInfoView) ViewUtils.getViewById(this, R.id.app_info);
        actionContainer = (ActionContainer) ViewUtils.getViewById(this, R.id.download_progress_btn);
    }

    @Override
    public void rebind(final AppInfo appInfo) {
        mAppInfo = appInfo;

        mAppInfoView.rebind(appInfo);
        actionContainer.rebind(appInfo, sRefInfo);

        // A new listener replaces the previous one on each rebind, and it captures the appInfo
        // passed to that call.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketUtils.startAppDetailActivity(getContext(), appInfo.appId, sRefInfo);
            }
        });
    }

    /**
     * Nothing is released, so the last app and its click listener stay attached after unbinding.
     */
    @Override
    public void unbind() {
    }
}
