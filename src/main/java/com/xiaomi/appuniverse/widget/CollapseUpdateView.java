package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.util.ResourceUtils;

import java.util.List;

/**
 * The folded part of an update list: the icons of some of the hidden apps and a hint such as how
 * many more there are. A tap on it is left to the list.
 */
public class CollapseUpdateView extends LinearLayout {
    private static final int ICON_SIZE_DP = 24;
    private static final int ICON_MARGIN_DP = 4;

    private LinearLayout mIconContainer;
    private TextView mHintView;

    public CollapseUpdateView(Context context) {
        super(context);
    }

    public CollapseUpdateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIconContainer = findViewById(R.id.icon_container);
        mHintView = findViewById(R.id.hint);
    }

    /**
     * Shows one icon for each app, in order, and the hint text after them.
     */
    public void updateData(List<AppInfo> apps, String hint) {
        mIconContainer.removeAllViews();
        int size = ResourceUtils.dp2px(ICON_SIZE_DP);
        int margin = ResourceUtils.dp2px(ICON_MARGIN_DP);
        if (apps != null) {
            for (AppInfo appInfo : apps) {
                ImageView icon = new ImageView(getContext());
                LayoutParams params = new LayoutParams(size, size);
                params.setMarginEnd(margin);
                mIconContainer.addView(icon, params);
                ImageUtils.loadNativeAppIcon(icon, ICON_SIZE_DP, ICON_SIZE_DP, appInfo, null, null, 0);
            }
        }
        mIconContainer.setVisibility(mIconContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        mHintView.setText(hint);
    }
}
