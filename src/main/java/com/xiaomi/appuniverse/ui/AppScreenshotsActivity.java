/*
 * Full-screen pager for an app's screenshots, whose URLs and starting index arrive in the intent.
 * handleIntent reads them, and onCreate sizes mLoaded and builds one ImageSwitcher per URL inside
 * the AppScreenView. On each page change, the listener loads the current screenshot, preloads
 * pages within loadDistance and cancels loads for pages farther away. ScreenshotLoadCallback puts
 * each loaded bitmap into its switcher and sets its mLoaded flag, and that flag also decides
 * whether the progress bar shows. The page is saved in onPause and restored in onResume, and a tap
 * on a screenshot closes the activity with its back animation.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.UIUtils;
import com.xiaomi.appuniverse.widget.AppScreenView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AppScreenshotsActivity extends BaseActivity {
    /**
     * Milliseconds between starting the current page's load and preloading its neighbours.
     */
    public static final int PRELOAD_DELAY = 300;
    private static final String TAG = "AppScreenshotsActivity";

    private ArrayList<String> mScreenshotUrls;

    /**
     * Index of the page currently shown, updated by the screen change listener.
     */
    private int mPosition;
    /**
     * Page to restore in onResume; it starts from the intent extra and is overwritten with
     * mPosition in onPause.
     */
    private int mScreenIndex;
    private ProgressBar mLoadingView;
    private AppScreenView mScreenshotView;
    /**
     * One flag per URL, set once that page's bitmap is applied. The flags prevent repeat loads and
     * drive the loading spinner.
     */
    private boolean[] mLoaded;

    /**
     * A static class holding the activity weakly, so a pending load does not keep a finished
     * activity in memory.
     */
    static class ScreenshotLoadCallback implements Image.ImageLoadCallback {
        WeakReference<AppScreenshotsActivity> mActivityWeakReference;
        int mImagePosition;
        boolean mIsUserClick;

        ScreenshotLoadCallback(AppScreenshotsActivity activity, int imagePosition,
                               boolean isUserClick) {
            mActivityWeakReference = new WeakReference<>(activity);
            mImagePosition = imagePosition;
            mIsUserClick = isUserClick;
        }

        @Override
        public void onImageLoadCanceled(final Image image) {
        }

        @Override
        public void onImageLoadFailed(final Image image) {
        }

        @Override
        public void onImageLoadSuccessful(final Image image) {
            final AppScreenshotsActivity activity = mActivityWeakReference.get();
            // The result is dropped if the activity is gone, finishing, or has no views yet.
            if (activity == null || activity.isFinishing() || activity.mScreenshotView == null) {
                return;
            }
            // Uses the bitmap from the memory cache and does nothing if it is no longer there.
            final Bitmap bitmap = image.getMemoryCachedBitmap();
            if (bitmap == null) {
                return;
            }
            // The child index equals the URL index because initView adds one switcher per URL, in
            // order.
            final ImageSwitcher view = (ImageSwitcher) activity.mScreenshotView
                    .getChildAt(mImagePosition);
            if (view == null) {
                return;
            }
            // The flag is checked and set before posting, so a second success for the same
            // position is ignored.
            if (activity.mLoaded[mImagePosition]) {
                return;
            } else {
                activity.mLoaded[mImagePosition] = true;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                    view.setImageDrawable(drawable);
                    // The drawable now holds the bitmap, so the cache entry is released.
                    image.removeMemoryCachedBitmap();
                    ImageView currentView = (ImageView) view.getCurrentView();
                    currentView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // The spinner changes only when the loaded page is the one on screen.
                    if (activity.mPosition == mImagePosition) {
                        activity.changeLoadingView(mImagePosition);
                    }
                    ((FrameLayout.LayoutParams) currentView.getLayoutParams()).gravity = Gravity.CENTER;
                    // Height*width string, used only in the debug log below.
                    String loadSize = bitmap.getHeight() + "*" + bitmap.getWidth();
                    // Logged only in debug builds and for loads from the server, with file size in
                    // KB and load time.
                    if (MarketUtils.DEBUG && image.isLoadFromServer()) {
                        Log.v(TAG, "screenshot loaded, " + loadSize + ", "
                                + image.getFileSize() / 1024 + "k, "
                                + image.getLoadTimeLength() + "ms: " + image.getUrl());
                    }
                }
            });


        }
    }

    public AppScreenshotsActivity() {
    }

    /**
     * The spinner is visible while the given page's bitmap has not yet been applied.
     */
    private void changeLoadingView(int position) {
        if (!mLoaded[position]) {
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the immersive full-screen flags; onResume applies them again because the system can
     * restore its bars.
     */
    private void hideSystemUI() {
        UIUtils.setLayoutStable(this, true);
        UIUtils.setLayoutFullScreen(this, true);
        UIUtils.setFullScreen(this, true);
        UIUtils.setLayoutHideNavigationBar(this, true);
        UIUtils.setTranscluentNavigation(this, true);
        UIUtils.setImmersiveSticky(this, true);
        UIUtils.setStatusBarDarkMode(this, true);
    }

    private void initView() {
        mScreenshotView = (AppScreenView) findViewById(R.id.screen_shots);
        // Seek bar at bottom centre, lifted by the margin dimension.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        Resources resources = getResources();
        layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.seek_bar_margin_bottom);
        mScreenshotView.setSeekBarBackgroundResources(R.drawable.seekbar_bg);
        mScreenshotView.setSeekBarPosition(layoutParams);
        mScreenshotView.setOvershootTension(0);
        mScreenshotView.setOverScrollRatio(0.1f);
        mScreenshotView.setSeekPointResource(R.drawable.full_screen_shot_seek_point);
        mScreenshotView.setSeekPointMargin(resources.getDimensionPixelSize(R.dimen.seek_point_margin));

        mLoadingView = (ProgressBar) findViewById(R.id.loading_view);

        // Pages on each side of the current one that keep loading; loads beyond this distance are
        // canceled.
        final int loadDistance = getResources().getInteger(R.integer.num_app_detail_screenshots);
        mScreenshotView.setScreenChangeListener(new AppScreenView.ScreenChangeListener() {
            @Override
            public void snapToScreen(int nowPosition) {
                // Positions outside the URL list are ignored.
                if (nowPosition < 0 || nowPosition >= mScreenshotUrls.size()) {
                    return;
                }
                mPosition = nowPosition;
                changeLoadingView(nowPosition);
                // Cancels loads for pages outside the window. With loadDistance 2 and page 5,
                // pages 0–2 and 8 onward are canceled while pages 3–7 keep loading.
                for (int i = 0; i < mScreenshotUrls.size(); i++) {
                    ImageSwitcher view = (ImageSwitcher) mScreenshotView.getChildAt(i);
                    if (i < nowPosition - loadDistance || i > nowPosition + loadDistance) {
                        ImageLoader.getImageLoader().cancelLoadingViewImage(view);
                    }
                }
                // If the current page is already loaded, its neighbours are preloaded at once.
                // Otherwise the current page is requested first and the neighbours only after
                // PRELOAD_DELAY.
                if (mLoaded[nowPosition]) {
                    preloadFullScreenScreenshot(nowPosition, loadDistance);
                } else {
                    loadFullScreenScreenShot(nowPosition, true);
                    MarketApp.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            preloadFullScreenScreenshot(nowPosition, loadDistance);
                        }
                    }, PRELOAD_DELAY);
                }
            }
        });
        // Adds one switcher per URL, in order, so child i shows URL i.
        for (int i = 0; i < mScreenshotUrls.size(); i++) {
            final ImageSwitcher switcher = (ImageSwitcher) LayoutInflater.from(this)
                    .inflate(R.layout.screenshot_fullscreen, mScreenshotView, false);
            // Custom tap detection: an up event within 30 dp of the down event counts as a click,
            // so a swipe between pages does not close the activity. At density 3 the threshold is
            // 90 px.
            switcher.setOnTouchListener(new View.OnTouchListener() {
                private float mLastDownPosX = -1;
                private float mLastDownPosY = -1;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (isFinishing()) {
                        return false;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mLastDownPosX = event.getX();
                            mLastDownPosY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float x = event.getX();
                            float y = event.getY();
                            float density = getResources().getDisplayMetrics().density;
                            float threshold = 30 * density;
                            if (Math.abs(x - mLastDownPosX) < threshold
                                    && Math.abs(y - mLastDownPosY) < threshold) {
                                switcher.performClick();
                            }
                            mLastDownPosX = -1;
                            mLastDownPosY = -1;
                            break;
                    }
                    // Consumes every event, so the switcher keeps receiving the gesture through
                    // ACTION_UP.
                    return true;
                }
            });
            switcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithBackAnimation();
                }
            });
            mScreenshotView.addView(switcher);
        }
    }

    /**
     * Already-loaded positions are skipped. The full-screen image uses RGB_565, which takes 2
     * bytes per pixel instead of the 4 taken by ARGB_8888.
     */
    private void loadFullScreenScreenShot(int position, boolean isUserClick) {
        if (mLoaded[position]) {
            return;
        }
        Image image = ImageUtils.getFullScreenScreenshot(mScreenshotUrls.get(position));
        image.setBitmapConfig(Bitmap.Config.RGB_565);
        ImageLoader.getImageLoader().loadImage(image,
                new ScreenshotLoadCallback(this, position, isUserClick));
    }

    /**
     * Loads only pages within count of both the requested position and the current mPosition, so a
     * delayed preload after the user has moved on stays near the visible page. For position 4,
     * mPosition 6 and count 2, that is pages 4 to 6.
     */
    private void preloadFullScreenScreenshot(int position, int count) {
        for (int i = 0; i < mScreenshotUrls.size(); i++) {
            if (i < position - count || i > position + count) {
                continue;
            }
            if (i < mPosition - count || i > mPosition + count) {
                continue;
            }
            loadFullScreenScreenShot(i, false);
        }
    }

    /**
     * Lets the layout use the notch area for the current orientation.
     */
    private void setUseNotchSpace() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            UIUtils.setUseNotchSpace(this, Configuration.ORIENTATION_LANDSCAPE);
        } else {
            UIUtils.setUseNotchSpace(this, Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Sets the target class and stores the exit and enter animations as extras, then starts the
     * activity with the scale-up animation.
     */
    public static void startWithAnimeation(Context caller, Intent intent) {
        intent.setClass(caller, AppScreenshotsActivity.class);
        intent.putExtra("post_exit_anim", R.anim.scale_down_disappear);
        intent.putExtra("post_enter_anim", R.anim.empty);
        MarketUtils.startActivityWithAnim(caller, intent, R.anim.scale_up_appear_screenshot, R.anim.stay);
    }

    @Override
    protected boolean handleIntent(boolean reset) {
        super.handleIntent(reset);
        Intent intent = getIntent();
        // Returns false when the extra is missing or empty; onCreate later sizes mLoaded from this
        // list.
        mScreenshotUrls = intent.getStringArrayListExtra("screenshot");
        if (mScreenshotUrls == null || mScreenshotUrls.isEmpty()) {
            return false;
        }
        // Starting page, defaulting to the first one.
        mScreenIndex = intent.getIntExtra("screen_index", 0);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup if the base class has already finished the activity.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.app_screenshots_transparent);
        // Must exist before initView, because the listener and the load callbacks index into it.
        mLoaded = new boolean[mScreenshotUrls.size()];
        initView();
        hideSystemUI();
        setUseNotchSpace();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the current page so that onResume returns to it.
        mScreenIndex = mPosition;
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
        // Posted to the view's queue so it runs after the current pass, once the switchers have
        // been added; moving to the saved page triggers its load.
        mScreenshotView.post(new Runnable() {
            @Override
            public void run() {
                mScreenshotView.setCurrentScreen(mScreenIndex);
                mScreenshotView.snapToScreen(mScreenIndex);
            }
        });
    }
}
