/*
 * Builds a bottom bar for an app detail screen by inflating a fixed layout into itself, giving
 * callers favorite and share buttons and an ActionContainer. Callers attach the two click
 * listeners and pass an AppInfo. That AppInfo decides whether the side buttons show and whether
 * favorite appears selected. App and ref data reach the action container through
 * updateActionButton. The last non-null AppInfo is kept, so the side buttons can be refreshed
 * later without passing it again.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;

public class AppDetailBottomBar extends LinearLayout {

    protected ImageView favoriteButton;
    protected ImageView shareButton;
    protected ActionContainer actionContainer;
    protected AppInfo mAppInfo;

    public AppDetailBottomBar(Context context) {
        super(context);
        initViews();
    }

    public AppDetailBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    public AppDetailBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Each constructor calls this. The layout is inflated with no parent, so its root size
     * attributes are dropped, and the explicit MATCH_PARENT params make it fill the bar again. The
     * lookups must come after addView, because findViewById searches only this view's current
     * children.
     */
    private void initViews() {
        View parent = LinearLayout.inflate(getContext(), R.layout.app_detail_bottom_bar, null); 
        parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(parent);
        favoriteButton = (ImageView) findViewById(R.id.favorite_button);
        shareButton = (ImageView) findViewById(R.id.share_button);
        actionContainer = (ActionContainer) findViewById(R.id.download_progress_btn);
        actionContainer.getBaseViewConfig().setDontCareLocalDataLoaded(true);
    }
    
    public void setButtonClickListeners(View.OnClickListener favoriteButtonListener, View.OnClickListener shareButtonListener) {
        favoriteButton.setOnClickListener(favoriteButtonListener);
        shareButton.setOnClickListener(shareButtonListener);
    }
    
    /**
     * A null appInfo is ignored, and the AppInfo stored earlier stays in effect.
     */
    public void setSideButtonVisibility(AppInfo appInfo) {
        if (appInfo != null){
            mAppInfo = appInfo;
            setSideButtonVisibility();
        }
    }
    
    /**
     * Does nothing until an AppInfo has been stored. Third-party-market apps get INVISIBLE rather
     * than GONE, so the buttons disappear but keep their space in the bar.
     */
    public void setSideButtonVisibility() {
        if (mAppInfo != null){
            if (mAppInfo.isFromThirdPartMarket()) {
                favoriteButton.setVisibility(View.INVISIBLE);
                shareButton.setVisibility(View.INVISIBLE);
            } else {
                favoriteButton.setVisibility(View.VISIBLE);
                favoriteButton.setSelected(mAppInfo.favorite == AppInfo.FAVORITED);
                shareButton.setVisibility(View.VISIBLE);
            }
        }       
    }
    
    public void updateActionButton(AppInfo appInfo, RefInfo refInfo) {
        actionContainer.rebind(appInfo, refInfo);
    }
}
