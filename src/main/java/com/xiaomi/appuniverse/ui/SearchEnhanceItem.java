/*
 * Shows an enhanced search card: an embedded app row, a download-percent label, an optional
 * introduction and a row of screenshots. onFinishInflate() finds the children. bind() and rebind()
 * look up the AppInfo by the card's app id, and rebind() also fills the views and starts
 * screenshot loads. Detaching cancels those loads and unbinds the embedded row.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SearchEnhanceInfo;
import com.xiaomi.appuniverse.widget.VideoScreenshotView;

import java.util.ArrayList;

public class SearchEnhanceItem extends LinearLayout {
    private TextView mDownloadPercentTextView;
    private RecommendedAppItem mNormalAppInfoView;
    private LinearLayout mScreenShots;
    private TextView mDetailTextView;
    private AppInfo mAppInfo;
    private SearchEnhanceInfo mSearchEnhanceInfo;

    public SearchEnhanceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps a screenshot index to the image switcher in that child. Returns null when the app or
     * its screenshots are missing, the index is outside the screenshot list, or no child is at
     * that index. A VideoScreenshotView child gives its inner switcher.
     */
    private ImageSwitcher getImageSwitcher(int id) {
        // app info or its screenshots may be missing
        if (mAppInfo == null || mAppInfo.screenShot == null) {
            return null;
        }
        if (id < 0 || id >= mAppInfo.screenShot.size()) {
            return null;
        }
        View screenshotView = mScreenShots.getChildAt(id);
        if (screenshotView == null) {
            return null;
        }
        if (screenshotView instanceof VideoScreenshotView) {
            return ((VideoScreenshotView) screenshotView).getImageSwitcher();
        } else {
            return (ImageSwitcher) screenshotView;
        }
    }

    /**
     * Only the first child is checked for a video view, and it is handed the AppInfo looked up
     * here.
     */
    public void bind(SearchEnhanceInfo info) {
        mSearchEnhanceInfo = info;
        mAppInfo = AppInfo.get(info.getAppId());
        View v = mScreenShots.getChildAt(0);
        if (v instanceof VideoScreenshotView) {
            ((VideoScreenshotView) v).setAppInfo(mAppInfo);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbind();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        mDownloadPercentTextView = (TextView) findViewById(R.id.percent);
        mNormalAppInfoView = (RecommendedAppItem) findViewById(R.id.app_info);
        mDetailTextView = (TextView) findViewById(R.id.detail);
        mScreenShots = (LinearLayout) findViewById(R.id.screen_shots);
        // A click anywhere on the card is forwarded to the embedded app row, so it acts like a
        // click on that row.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mNormalAppInfoView.performClick();
            }
        });
    }

    public void rebind(SearchEnhanceInfo info, RefInfo ref, boolean indication) {
        mSearchEnhanceInfo = info;
        mAppInfo = AppInfo.get(info.getAppId());
        View first = mScreenShots.getChildAt(0);
        if (first instanceof VideoScreenshotView) {
            ((VideoScreenshotView) first).setAppInfo(mAppInfo);
        }
        // The embedded row handles the app text, ad indicator and download button.
        mNormalAppInfoView.rebind(AppInfo.get(info.getAppId()), ref, indication);
        mDownloadPercentTextView.setText(mSearchEnhanceInfo.getPercentInfo());
        // The introduction view is hidden when the text is empty, so the card closes up around it.
        if (TextUtils.isEmpty(mSearchEnhanceInfo.getIntroduction())) {
            mDetailTextView.setVisibility(View.GONE);
        } else {
            mDetailTextView.setText(mSearchEnhanceInfo.getIntroduction());
            mDetailTextView.setVisibility(View.VISIBLE);
        }
        if (mAppInfo != null && mAppInfo.screenShot != null
                && mAppInfo.screenShot.size() != 0) {
            int childCount = mScreenShots.getChildCount();
            // Loads stop at the smaller of the child count and the screenshot count. With three
            // child views and five screenshots, screenshots 0 to 2 load.
            for (int i = 0; i < childCount && i < mAppInfo.screenShot.size(); ++i) {
                ImageUtils.loadScreenShot(getImageSwitcher(i), mAppInfo, i,
                        R.drawable.place_holder_screen, false);
            }
        }
    }

    public void unbind() {
        // Each child index gets a placeholder and has its load cancelled, then the embedded row
        // releases its own resources.
        for (int index = 0; index < mScreenShots.getChildCount(); ++index) {
            ImageSwitcher is = getImageSwitcher(index);
            ImageLoader.getImageLoader().bindImagePlaceHolder(is, R.drawable.place_holder_screen);
            ImageLoader.getImageLoader().cancelLoadingViewImage(is);
        }
        mNormalAppInfoView.unbind();
    }
}
