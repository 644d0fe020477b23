/*
 * A row offering to repeat the current search in another market. onFinishInflate finds the child
 * views, so bind must follow inflation. bind then fills the name and icon, rebuilds the strip of
 * suggested app icons and sets a click handler. That handler opens SearchThirdPartyActivity with
 * the query and market details as extras.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.SearchThirdPartInfo;

import java.util.List;

public class SearchThirdPartItem extends LinearLayout {

    private ImageSwitcher mIcon;
    private LinearLayout mSuggestIconContainer;
    private TextView mNameView;

    /**
     * Copied from the bound info, so the click handler sends whatever the latest bind stored.
     */
    private String mMarketName;
    private String mIconUrl;
    private String mMarketType;

    public SearchThirdPartItem(Context context,
                               AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchThirdPartItem(Context context) {
        super(context);
    }

    public void bind(SearchThirdPartInfo searchThirdPartInfo) {
        Context context = getContext();
        mMarketName = searchThirdPartInfo.mMarketName;
        mMarketType = searchThirdPartInfo.mMarketType;
        mIconUrl = searchThirdPartInfo.mMarketIconUrl;
        mNameView.setText(context.getString(R.string.search_other_market, mMarketName));
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The context must be a SearchActivityPhone, which supplies the current query.
                SearchActivityPhone context = (SearchActivityPhone) getContext();
                Intent intent = new Intent(context, SearchThirdPartyActivity.class);
                // These extra keys must match the ones SearchThirdPartyActivity reads.
                intent.putExtra("searchQuery", context.getCurrQuery());
                intent.putExtra("searchMarketType", mMarketType);
                intent.putExtra("searchMarketName", mMarketName);
                intent.putExtra("searchMarketIcon", mIconUrl);
                context.startActivity(intent);
            }
        });
        ImageUtils.loadIcon(mIcon, mIconUrl);
        List<String> suggestIconList = searchThirdPartInfo.mSuggestIconList;
        // With no suggestions the container is hidden, and its earlier icons are left as they are.
        if (suggestIconList == null || suggestIconList.isEmpty()) {
            mSuggestIconContainer.setVisibility(View.GONE);
        } else {
            mSuggestIconContainer.setVisibility(View.VISIBLE);
            // Clearing first keeps a rebound row from accumulating icons from earlier binds.
            mSuggestIconContainer.removeAllViews();
            int suggestIconSize =
                      context.getResources().getDimensionPixelSize(R.dimen.search_suggest_icon_size);
            int suggestIconMarginSize =
                      context.getResources().getDimensionPixelSize(R.dimen.search_suggest_icon_margin);
            for (String url : searchThirdPartInfo.mSuggestIconList) {
                ImageSwitcher imageSwitcher = (ImageSwitcher) LayoutInflater.from(
                            context).inflate(R.layout.normal_image_switcher, mSuggestIconContainer, false);
                // LayoutParams here resolves to LinearLayout.LayoutParams: a square of the
                // suggest-icon size, with a left margin before each icon.
                LayoutParams lp = new LayoutParams(suggestIconSize, suggestIconSize);
                lp.leftMargin = suggestIconMarginSize;
                mSuggestIconContainer.addView(imageSwitcher, lp);
                ImageUtils.loadIcon(imageSwitcher, url);
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mNameView = findViewById(R.id.name);
        mIcon = findViewById(R.id.icon);
        mSuggestIconContainer = findViewById(R.id.suggest_icon_list_container);
    }

}
