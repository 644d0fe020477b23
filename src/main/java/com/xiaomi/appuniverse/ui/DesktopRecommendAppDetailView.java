/*
 * Shows one recommended app as a card with its name, summary, category, size, rating, ad tag, icon
 * and an action button. bindData stores the app and its RefInfo and wires the hot area to open the
 * app's detail screen. It then fills the card from a locally cached AppInfo or, if there is none,
 * fetches one on a background executor. Either way it registers a listener that reposts content
 * and status updates to the main thread, so updateContentView redraws the card. onFinishInflate
 * must run before bindData, because it resolves every child view the other methods use.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.market.sdk.AppstoreAppInfo;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.component.downloadbutton.LaunchListener;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.ColorUtils;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.widget.CommonRatingBar;

import java.lang.ref.WeakReference;

public class DesktopRecommendAppDetailView extends CardView {
    /**
     * Broadcast action sent just before a download is arranged; it carries the appId and folderId
     * extras.
     */
    public static final String INTENT_DOWNLOAD_START
            = "com.xiaomi.appuniverse.DesktopRecommendDownloadStart";
    private ActionContainer actionContainer;
    private AppstoreAppInfo mAppstoreAppInfo;
    private RefInfo mRefInfo;
    private TextView mAdTagView;
    private TextView mCategoryView;
    private ImageSwitcher mIconView;
    private TextView mNameView;
    private TextView mSizeView;
    private TextView mSummaryView;
    private CommonRatingBar mScore;
    private View mHotArea;
    private long mFolderId;
    /**
     * 0xffffffff is -1 as a Java int, so the "== -1" checks below read this as not yet computed,
     * and the first memory-cached bitmap triggers ColorUtils.calIconBackaground.
     */
    private int mMainIconColor = 0xffffffff;

    /**
     * Both callbacks may arrive off the main thread, so each posts updateContentView to the main
     * thread before touching views. The same instance is registered on whichever AppInfo gets
     * bound.
     */
    private AppInfo.AppInfoUpdateListener mUpdateListener = new AppInfo.AppInfoUpdateListener() {
        @Override
        public void onContentUpdate(final AppInfo appInfo) {
            MarketApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    updateContentView(appInfo);
                }
            });
        }

        @Override
        public void onStatusUpdate(final AppInfo appInfo) {
            MarketApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    updateContentView(appInfo);
                }
            });
        }
    };

    public DesktopRecommendAppDetailView(Context context) {
        this(context, null);
    }

    /**
     * Shows the placeholder drawable while no real icon is available; mIconView must already be
     * set by onFinishInflate.
     */
    private void initBackground() {
        ImageLoader.getImageLoader().bindImagePlaceHolder(mIconView,
                R.drawable.place_holder_icon);
    }

    public DesktopRecommendAppDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Writes the ad, di and expid extra params into the caller's RefInfo, which later feeds both
     * the detail intent and the action button; refInfo must be non-null and mHotArea already
     * inflated.
     */
    public void bindData(
            final AppstoreAppInfo appstoreAppInfo, final RefInfo refInfo, long folderId) {
        this.mAppstoreAppInfo = appstoreAppInfo;
        this.mRefInfo = refInfo;
        this.mRefInfo.addExtraParam("ad", String.valueOf(appstoreAppInfo.ads));
        this.mRefInfo.addExtraParam("di", appstoreAppInfo.digest);
        this.mRefInfo.addExtraParam("expid", appstoreAppInfo.experimentalId);
        this.mFolderId = folderId;
        // mFolderId is read when the click happens, so the intent carries the folder from the
        // latest bindData call.
        mHotArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MarketUtils.getIntentForAppDetailActivity(
                        getContext(), appstoreAppInfo.appId,
                        refInfo, Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("folderId", mFolderId);
                getContext().startActivity(intent);
            }
        });

        // On a cache hit the card is drawn synchronously. On a miss the placeholder is set in
        // onPreExecute on the main thread, and the server lookup runs on
        // ThreadExecutors.EXECUTOR_ASYNC_TASK.
        AppInfo localAppInfo = AppInfo.get(mAppstoreAppInfo.appId);
        if (localAppInfo != null) {
            updateContentView(localAppInfo);
            localAppInfo.addUpdateListener(mUpdateListener, false);
        } else {
            new AsyncTask<Void, Void, AppInfo>() {
                @Override
                public void onPreExecute() {
                    initBackground();
                }

                @Override
                protected AppInfo doInBackground(Void... params) {
                    return AppInfo.getFromServer(mAppstoreAppInfo.appId, null);
                }

                @Override
                public void onPostExecute(AppInfo appInfo) {
                    // A null server result leaves the placeholder in place and registers no
                    // listener, so this card never updates.
                    if (appInfo != null) {
                        updateContentView(appInfo);
                        appInfo.addUpdateListener(mUpdateListener, false);
                    }
                }
            }.executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK, new Void[0]);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // All lookups happen here, before any bindData or updateContentView call can use these
        // fields.
        mIconView = ((ImageSwitcher) findViewById(R.id.icon));
        mNameView = ((TextView) findViewById(R.id.name));
        mSummaryView = ((TextView) findViewById(R.id.summary));
        mCategoryView = ((TextView) findViewById(R.id.category));
        mSizeView = ((TextView) findViewById(R.id.size));
        mAdTagView = ((TextView) findViewById(R.id.ad_tag_view));
        actionContainer = ((ActionContainer) findViewById(
                R.id.download_progress_btn));
        mScore = ((CommonRatingBar) findViewById(R.id.score));
        mHotArea = findViewById(R.id.hot_area);
        // Runs before the button arranges a download. When online, it removes the enclosing card
        // if the ref's closeDesRec extra is "1" (taken from the uri's close parameter in
        // DesktopRecommendView), then broadcasts INTENT_DOWNLOAD_START. When offline, it only
        // shows a toast. The cast requires the parent to be a DesktopRecommendDetailView.
        actionContainer.getHelper().setBeforeArrangeListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        if (ConnectivityManagerCompat.isConnected()) {
                            if (TextUtils.equals(mRefInfo.getExtraParams().get("closeDesRec"), "1")) {
                                ((DesktopRecommendDetailView) getParent()).remove();
                            }

                            Intent intent = new Intent(INTENT_DOWNLOAD_START);
                            intent.putExtra("appId", mAppstoreAppInfo.appId);
                            intent.putExtra("folderId", mFolderId);
                            getContext().sendBroadcast(intent);

                        } else {
                            MarketApp.showToast(getContext().getString(R.string.no_network_description),
                                    Toast.LENGTH_SHORT);
                        }
                    }
                });
        // After the button launches the app, the hosting screen is finished; the cast requires the
        // context to be an Activity.
        actionContainer.getHelper().setLaunchWrappedListener(
                new LaunchListener() {

                    @Override
                    public void onClick(View v, boolean isLaunchSuccess) {
                        ((Activity) getContext()).finish();
                    }
                });
    }

    /**
     * Must run on the main thread. Every field comes from appInfo except the ad tag, which comes
     * from the AppstoreAppInfo given to bindData.
     */
    public void updateContentView(AppInfo appInfo) {
        mNameView.setText(appInfo.displayName);
        if (TextUtils.isEmpty(appInfo.introWord)) {
            // INVISIBLE rather than GONE keeps the summary's space, so the surrounding rows do not
            // shift when it is empty.
            mSummaryView.setVisibility(View.INVISIBLE);
        } else {
            mSummaryView.setVisibility(View.VISIBLE);
            mSummaryView.setText(appInfo.introWord);
        }
        mCategoryView.setText(appInfo.getDisplayCategoryName());
        mSizeView.setText(TextUtils.getByteString(appInfo.getApkSize()));
        // Hands the button the current AppInfo together with the RefInfo built in bindData.
        actionContainer.rebind(appInfo, mRefInfo);
        mAdTagView.setVisibility(mAppstoreAppInfo.isAd() ? View.VISIBLE : View.GONE);
        mScore.setRating((float) appInfo.rating);

        Image icon = ImageUtils.getDefaultIcon(appInfo);
        Resources resources = getContext().getResources();
        // On a memory-cache hit the icon is set at once. Otherwise the placeholder goes up and an
        // async load starts; the callback receives a copy of mMainIconColor, so a color it
        // computes never reaches this field.
        Bitmap icnBmp = icon.getMemoryCachedBitmap();
        if (icnBmp != null) { //No need to create icon background
            if (mMainIconColor == -1) {
                mMainIconColor = ColorUtils.calIconBackaground(icnBmp);
            }
            mIconView.setImageDrawable(new BitmapDrawable(resources, icnBmp));
        } else {
            initBackground();
            ImageLoadCallback callback =
                    new ImageLoadCallback(getContext(), mMainIconColor, mIconView);
            ImageLoader.getImageLoader().loadImage(ImageUtils.getDefaultIcon(appInfo), callback);
        }
    }

    /**
     * Holds the context and icon view only through weak references, so a pending load does not by
     * itself keep them reachable.
     */
    static class ImageLoadCallback implements Image.ImageLoadCallback {
        private final WeakReference<Context> refContext;
        private final WeakReference<ImageSwitcher> refIconView;
        private int mMainIconColor;

        public ImageLoadCallback(Context context, int mainIconColor, ImageSwitcher iconView) {
            this.refContext = new WeakReference<Context>(context);
            this.refIconView = new WeakReference<ImageSwitcher>(iconView);
            this.mMainIconColor = mainIconColor;
        }

        /**
         * Failure and cancellation leave the placeholder showing.
         */
        @Override
        public void onImageLoadFailed(Image image) {
        }

        @Override
        public void onImageLoadCanceled(Image image) {
        }

        @Override
        public void onImageLoadSuccessful(final Image image) {
            // If the bitmap has already left the memory cache, nothing is shown.
            final Bitmap bmp = image.getMemoryCachedBitmap();
            if (bmp != null) {
                if (mMainIconColor == -1) {
                    mMainIconColor = ColorUtils.calIconBackaground(bmp);
                }
                // The callback thread is not guaranteed, so the view update is posted to the main
                // thread. It is skipped if the context or view has been collected, or if
                // ActivityMonitor reports the context as not active.
                MarketApp.runOnMainThread(() -> {
                    final Context context = refContext.get();
                    final ImageSwitcher iconView = refIconView.get();

                    if (context != null && ActivityMonitor.isActive(context)
                            && iconView != null) {
                        iconView.setImageDrawable(new BitmapDrawable(
                                context.getResources(), bmp));
                    }
                });
            }
        }
    }
}
