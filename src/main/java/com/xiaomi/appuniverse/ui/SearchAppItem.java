/*
 * Shows one app row in search results. bind() looks up the child views, then rebind() attaches an
 * AppInfo and its RefInfo, fills in name, rating, category, size and icon, and passes the download
 * action to the ActionContainer. While an app is bound, the row listens on that AppInfo and
 * reapplies content or status on the main thread when it changes. Detaching from the window calls
 * unbind(), which cancels image loads, restores placeholders and removes the listener.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.ImageLoadable;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.widget.CommonRatingBar;
import com.xiaomi.appuniverse.widget.SizeView;
import com.xiaomi.appuniverse.widget.SizeViewWithDiff;

public class SearchAppItem extends FrameLayout implements ImageLoadable {
    private final static String TAG = "SearchAppItem";

    // views
    private ImageSwitcher mIcon;
    private ImageSwitcher mScreenshot;
    private TextView mName;
    private CommonRatingBar mRating;
    protected TextView mCategory;
    private ActionContainer actionContainer;
    private TextView mAdIndicatorView;
    protected SizeViewWithDiff mSize;

    private AppInfo mAppInfo;
    private RefInfo mRefInfo;
    private int mMaxScreenShotHeight;

    // if appinfo is updated,will call this update listener
    private AppInfo.AppInfoUpdateListener mUpdateListener = new AppInfo.AppInfoUpdateListener() {

        @Override
        public void onContentUpdate(final AppInfo newAppInfo) {
            ThreadUtils.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    updateViewContent(newAppInfo);
                }
            });
        }

        @Override
        public void onStatusUpdate(final AppInfo newAppInfo) {
            ThreadUtils.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    updateViewStatus(newAppInfo);
                }
            });
        }
    };

    public SearchAppItem(Context context) {
        super(context);
        init();
    }

    public SearchAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchAppItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    /**
     * Placeholders are set before the pending loads are cancelled, so a reused row shows
     * placeholders rather than the previous app's images.
     */
    private void cancelLoadImage() {
        ImageLoader.getImageLoader().bindImagePlaceHolder(mIcon, R.drawable.place_holder_icon);
        ImageLoader.getImageLoader()
                .bindImagePlaceHolder(mScreenshot, R.drawable.place_holder_screen);
        ImageLoader.getImageLoader().cancelLoadingViewImage(mIcon);
        ImageLoader.getImageLoader().cancelLoadingViewImage(mScreenshot);
    }

    /**
     * INVISIBLE rather than GONE keeps the indicator's space, so rows with and without the ad
     * label keep the same layout.
     */
    private void setAdIndicator(boolean displayAd) {
        if (displayAd) {
            mAdIndicatorView.setVisibility(View.VISIBLE);
        } else {
            mAdIndicatorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Must run before rebind() or unbind(), since both use the views looked up here. The action
     * container is made visible on every bind.
     */
    public void bind() {
        mIcon = (ImageSwitcher) this.findViewById(R.id.icon);
        mName = (TextView) this.findViewById(R.id.name);
        mRating = (CommonRatingBar) this.findViewById(R.id.ratingbar);
        actionContainer = (ActionContainer) this.findViewById(R.id.download_progress_btn);
        actionContainer.setVisibility(View.VISIBLE);
        mAdIndicatorView = (TextView) this.findViewById(R.id.ad_indicator);
        mCategory = (TextView) this.findViewById(R.id.category);
        mSize = (SizeViewWithDiff) this.findViewById(R.id.size);
    }

    @Override
    public void loadImage() {
        final ImageSwitcher icon = mIcon;
        ImageUtils.loadAppIcon(icon, mAppInfo);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbind();
    }

    /**
     * Does nothing until an app has been bound. It opens the detail page with the stored RefInfo,
     * so the visit carries this row's ref.
     */
    public void onItemClick() {
        if (mAppInfo != null) {
            MarketUtils.startAppDetailActivity(getContext(), mAppInfo.appId, mRefInfo);
        }
    }

    /**
     * The listener is removed from the previous AppInfo first, so the old app's updates cannot
     * redraw this reused row. A null appInfo keeps the old binding but still updates the ad
     * indicator.
     */
    public void rebind(AppInfo appInfo, RefInfo refInfo, boolean displayAd) {
        if (appInfo != null) {
            if (mAppInfo != null) {
                mAppInfo.removeUpdateListener(mUpdateListener);
            }
            this.mAppInfo = appInfo;
            this.mRefInfo = refInfo;
            this.mAppInfo.addUpdateListener(mUpdateListener, true);
            updateViewContent(appInfo);
            updateViewStatus(appInfo);
        }
        setAdIndicator(displayAd);

    }

    public void unbind() {
        cancelLoadImage();
        // the item may be detached before any app info was bound
        if (mAppInfo != null) {
            mAppInfo.removeUpdateListener(mUpdateListener);
        }
        actionContainer.unbind();
    }

    /**
     * if appinfo is updated,child view should override this method
     *
     * @param appInfo
     */
    protected void updateViewContent(AppInfo appInfo) {
        // An empty appId leaves the views with their current contents.
        if (TextUtils.isEmpty(appInfo.appId)) {
            return;
        }
        mName.setText(mAppInfo.displayName);
        mRating.setRating((float) mAppInfo.rating);
        if (mCategory != null) {
            mCategory.setText(appInfo.getDisplayCategoryName());
            // The category view is removed entirely when the name is empty, so no blank line
            // remains.
            mCategory.setVisibility(TextUtils.isEmpty(appInfo.getDisplayCategoryName()) ? GONE : VISIBLE);
        }
        if (mSize != null) {
            mSize.updateSize(appInfo);
        }
        loadImage();
    }

    /**
     * Uses the stored mRefInfo, so rebind() sets the ref before calling this.
     */
    protected void updateViewStatus(AppInfo appInfo) {
        if (!TextUtils.isEmpty(appInfo.appId)) {
            actionContainer.rebind(appInfo, mRefInfo);
        }
    }
}
