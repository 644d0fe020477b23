/*
 * Binds one recommended app in the vertical ad list: icon, name, summary, version, download button
 * and, when the app asks for it, a developer line with privacy-policy and permission links. It is
 * not a RecyclerView holder but wraps one fixed item view, which the parent hides or fills.
 * inflateData always makes the view visible again, so an item hidden earlier reappears when data
 * comes back. The button takes its RefInfo from the analytics node made for this position.
 */
package com.xiaomi.appuniverse.ui.minicard.viewholder;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.ui.minicard.analytics.MiniCardAnalyticsNode;
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardRecApps;
import com.xiaomi.appuniverse.ui.permission.PermissionActivity;

public class VerticalAdItemViewHolder {

    private final View mView;
    private ImageView mIcon;
    private TextView mAppName;
    private TextView mAppSummary;
    private ActionContainer actionContainer;
    private TextView versionName;

    private View extraInfoView;
    private TextView developer;
    private TextView adPermissions;
    private TextView adPrivacyPolicy;


    public VerticalAdItemViewHolder(View itemView) {
        mView = itemView;

        mIcon = itemView.findViewById(R.id.iv_icon);
        mAppName = itemView.findViewById(R.id.tv_name);
        mAppSummary = itemView.findViewById(R.id.tv_summary);
        actionContainer = itemView.findViewById(R.id.download_progress_btn);

        versionName = itemView.findViewById(R.id.txt_version);

        extraInfoView = itemView.findViewById(R.id.ll_ExtraInfo);
        developer = itemView.findViewById(R.id.developer);
        adPrivacyPolicy = itemView.findViewById(R.id.adPrivacyPolicy);
        adPermissions = itemView.findViewById(R.id.adPermissions);
    }

    public void hide() {
        mView.setVisibility(View.GONE);
    }

    public void inflateData(SuperMiniCardRecApps miniCardRecApps, MiniCardAnalyticsNode node) {
        mView.setVisibility(View.VISIBLE);

        AppInfo info = miniCardRecApps.getAppInfo();

        Image icon = ImageUtils.getIcon(info.iconUrl);
        ImageLoader.getImageLoader().loadImage(mIcon, icon);

        mAppName.setText(info.displayName);
        mAppSummary.setText(miniCardRecApps.getAppInfo().introWord);
        // The version label comes from a format string resource with the version name filled in,
        // for example a pattern like "Version %s" with "1.2.0".
        String version = String.format(AppGlobals.getString(R.string.app_detail_version_name), info.versionName);
        versionName.setText(version);

        // The extra block shows if either flag is set, so a privacy-only app still gets the
        // developer line and both links.
        if (info.showExtraInfo || info.showPrivacy) {
            extraInfoView.setVisibility(View.VISIBLE);
            handleExtraInfo(info);
        } else {
            extraInfoView.setVisibility(View.GONE);
        }

        actionContainer.rebind(info, node.getRefInfo());
    }

    private void handleExtraInfo(AppInfo info) {
        developer.setText(info.developer);

        setTvStyle(adPrivacyPolicy);
        setTvStyle(adPermissions);
        // Each listener captures the current AppInfo, so a later binding replaces both listeners
        // with ones for the new app.
        adPrivacyPolicy.setOnClickListener(v -> AppDetailUtils.Companion.openPrivacyPage(AppGlobals.getContext(), info.appPrivacy, info.privacyUrl));
        adPermissions.setOnClickListener(v -> openPermissionsPage(info));
    }

    /**
     * Starts the permission screen in the item view's context, passing only the app's id under the
     * "appId" extra.
     */
    public void openPermissionsPage(AppInfo appInfo) {
        Intent intent = new Intent(mView.getContext(), PermissionActivity.class);
        intent.putExtra("appId", appInfo.appId);
        mView.getContext().startActivity(intent);
    }

    public void setTvStyle(TextView textView) {
        // setFlags replaces all paint flags with underline alone, so anti-aliasing must be turned
        // back on afterwards; reversing the two calls would drop it.
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);
    }

}
