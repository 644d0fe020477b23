/*
 * App list item that puts the app's rank position in front of its display name.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;

public class RankAppItem extends CommonAppItem {
    private int rank;

    public RankAppItem(Context context) {
        super(context);
    }

    public RankAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankAppItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onUpdateViewContent() {
        super.onUpdateViewContent();

        // Skipped when appId is empty, which leaves the name the base class set; otherwise a rank
        // such as 3 and the display name are formatted through R.string.rank_app_name.
        if (!TextUtils.isEmpty(appInfo.appId)) {
            name.setText(getContext().getString(R.string.rank_app_name, String.valueOf(rank),
                    appInfo.displayName));
        }
    }

    public void rebind(AppInfo appInfo, RefInfo refInfo, int rank) {
        // rank is stored before super.rebind, so any onUpdateViewContent call made during the
        // rebind uses the new rank.
        this.rank = rank;
        super.rebind(appInfo, refInfo);
    }
}
