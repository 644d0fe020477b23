/*
 * Shows one recommended app in a horizontal list: icon, name, size and a download button. The
 * constructor looks up the child views once, and inflateData fills them for whichever app the
 * adapter passes in, so a recycled holder simply shows the new app.
 */
package com.xiaomi.appuniverse.ui.minicard.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardRecApps;
import com.xiaomi.appuniverse.util.TextUtils;

public class DetailMiniCardHorizontalViewHolder extends RecyclerView.ViewHolder {
    private ImageView mIcon;
    private TextView mAppName;
    private TextView mAppSize;
    private ActionContainer actionContainer;

    public DetailMiniCardHorizontalViewHolder(View itemView) {
        super(itemView);
        actionContainer = itemView.findViewById(R.id.download_progress_btn);
        mIcon = itemView.findViewById(R.id.iv_icon);
        mAppName = itemView.findViewById(R.id.tv_name);
        mAppSize = itemView.findViewById(R.id.tv_size);
    }

    public void inflateData(SuperMiniCardRecApps data, RefInfo refInfo) {
        AppInfo info = data.getAppInfo();

        Image icon = ImageUtils.getIcon(info.iconUrl);
        ImageLoader.getImageLoader().loadImage(mIcon, icon);

        mAppName.setText(info.displayName);
        // getApkSize is turned into a readable byte string by TextUtils.getByteString, not shown
        // as a raw number.
        mAppSize.setText(TextUtils.getByteString(info.getApkSize()));
        // The button is rebound with the caller's RefInfo so its downloads are attributed to this
        // card's tracking context.
        actionContainer.rebind(info, refInfo);
    }
}
