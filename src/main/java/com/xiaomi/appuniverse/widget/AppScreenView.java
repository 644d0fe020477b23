/*
 * Shows an app's screenshots as horizontally paged screens of a ScreenView. bindData keeps a copy
 * of the screenshot URLs and the video id, and only when these differ from the last bound values
 * does updateDetailScreenshots rebuild one child per screenshot, using the video screenshot layout
 * for the first child when the app has a video. Images load lazily: when a snap reaches the
 * three-argument snapToScreen override, the listener installed by initView loads the target screen
 * and the screens after it. A loaded screenshot can open the full-screen screenshot activity at
 * its index.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.ui.AppScreenshotsActivity;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.ArrayList;
import java.util.List;

/** 应用详情界面的截图区域 */
public class AppScreenView extends ScreenView {

    private static final String TAG = "AppScreenView";

    /**
     * Last bound app; getImageSwitcher and the click handler read its screenShot list directly
     * rather than the copy in mScreenUrlList.
     */
    private AppInfo mAppInfo;
    /**
     * Checked only when a screen is loaded, so changing it affects just the screens loaded
     * afterwards.
     */
    private boolean mSupportFullScreen = true;
    //当前显示的截图地址
    private List<String> mScreenUrlList = CollectionUtils.newArrayList();
    //带视频的截图View
    private VideoScreenshotView mVideoScreenshotView;
    //视频ID
    private long mVideoId;

    private int mHorizontalSpacing;
    /**
     * Number of consecutive screens loaded per snap, starting at the target: with 3, a snap to
     * screen 2 loads screens 2, 3 and 4, and getImageSwitcher skips indices past the last
     * screenshot.
     */
    private int mLoadScreenCount;
    /**
     * Set by initView to the lazy loader; a later public setScreenChangeListener call replaces it,
     * and then snaps load no images.
     */
    private ScreenChangeListener mScreenChangeListener;

    private int mScreenHeight;
    private int mScreenWidth;
    private int mScreenOffset;

    public AppScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each attribute falls back to an app resource value when the XML leaves it unset, except
        // screenOffset, which defaults to 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppScreenView);
        Resources res = context.getResources();
        mScreenHeight = a.getDimensionPixelSize(R.styleable.AppScreenView_screenHeight,
                res.getDimensionPixelSize(R.dimen.screenshot_height));
        mScreenWidth = a.getDimensionPixelSize(R.styleable.AppScreenView_screenWidth,
                res.getDimensionPixelSize(R.dimen.screenshot_width));
        mLoadScreenCount = a.getInt(R.styleable.AppScreenView_loadCount,
                res.getInteger(R.integer.num_app_detail_screenshots));
        mHorizontalSpacing = a.getDimensionPixelSize(R.styleable.AppScreenView_horizontalSpacing,
                res.getDimensionPixelSize(R.dimen.screenview_horizontal_padding));
        mScreenOffset = a.getDimensionPixelSize(R.styleable.AppScreenView_screenOffset, 0);
        // Runs after all attributes are read because initView passes mScreenOffset to
        // setScreenOffset.
        initView();
        a.recycle();
    }

    public interface ScreenChangeListener {
        void snapToScreen(int whichScreen);
    }

    public void bindData(AppInfo appInfo) {
        // Unchanged data returns early, so rebinding the same app keeps the current scroll
        // position and loaded images.
        if (!isDataChanged(appInfo)) {
            return;
        }

        mAppInfo = appInfo;
        mScreenUrlList.clear();
        // A null screenshot list leaves the copy empty; updateDetailScreenshots then hides the
        // whole view.
        if (appInfo.screenShot != null) {
            mScreenUrlList.addAll(appInfo.screenShot);
        }
        mVideoId = appInfo.videoId;
        updateDetailScreenshots();
    }

    private ImageSwitcher getImageSwitcher(int screenIndex) {
        if (screenIndex < 0 || screenIndex >= mAppInfo.screenShot.size()) {
            return null;
        }

        ImageSwitcher imageSwitcher;
        View screenView = getChildAt(screenIndex);
        // Only the first child can be a video screenshot wrapping its switcher; every other child
        // is inflated from screenshot_switcher and cast straight to ImageSwitcher.
        if (screenView instanceof VideoScreenshotView) {
            //带视频的截图，取其中的ImageSwitcher
            imageSwitcher = ((VideoScreenshotView) screenView).getImageSwitcher();
        } else {
            //普通的ImageSwitcher
            imageSwitcher = (ImageSwitcher) screenView;
        }
        return imageSwitcher;
    }

    /**
     * 加载应用详情截图
     * @param screenIndex 需要加载图片的Screen位置
     * */
    private void loadScreenShot(final int screenIndex) {
        ImageSwitcher imageSwitcher = getImageSwitcher(screenIndex);
        if (imageSwitcher == null) {
            return;
        }

        ImageUtils.loadScreenShot(imageSwitcher, mAppInfo, screenIndex,
                R.drawable.place_holder_screen, false);

        if (mSupportFullScreen) {
            // The listener captures this screenIndex, and loading the same screen again replaces
            // it; the whole URL list is passed so the activity can page from that index.
            imageSwitcher.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("screen_index", screenIndex);
                    intent.putStringArrayListExtra("screenshot", mAppInfo.screenShot);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    AppScreenshotsActivity.startWithAnimeation(getContext(), intent);
                }
            });
        }
    }

    private void initView() {
        setOverScrollRatio(0.2f);
        setOvershootTension(0.0f);
        setScreenAlignment(0);
        setScreenChangeListener(new ScreenChangeListener() {
            @Override
            public void snapToScreen(int whichScreen) {
                // Each snap reloads its range even for screens loaded before.
                for (int i = 0; i < mLoadScreenCount; i++) {
                    loadScreenShot(whichScreen + i);
                }
            }
        });
        setScreenOffset(mScreenOffset);
    }

    /**
     * 截图和视频是否有改变，有变化才需要自动滚到第一页
     * */
    private boolean isDataChanged(AppInfo data) {
        // Compared in order of cost: video id, then null list, then size, then each URL; old [a,
        // b] against new [a, c] passes the size check and returns true at index 1.
        if (mVideoId != data.videoId) {
            return true;
        }

        if (data.screenShot == null) {
            // A null list always counts as changed, so binding it always reaches
            // updateDetailScreenshots, which hides the view.
            return true;
        }

        if (mScreenUrlList.size() != data.screenShot.size()) {
            return true;
        }

        for (int i = 0; i < mScreenUrlList.size(); i++){
            String currentUrl = mScreenUrlList.get(i);
            String newUrl = data.screenShot.get(i);
            if(!TextUtils.equals(currentUrl, newUrl)){
                return true;
            }
        }

        return false;
    }

    /**
     * 更新应用详情截图布局
     * */
    private void updateDetailScreenshots() {
        Log.d(TAG, "updateDetailScreenshots: " + mScreenWidth + " * " + mScreenHeight);
        // An empty or null list hides the view and returns before the screens are rebuilt.
        if ((mAppInfo.screenShot == null) || mAppInfo.screenShot.size() == 0) {
            setVisibility(GONE);
            return;
        }

        //清空所有screenshot, 重新执行截图加载
        removeAllScreens();

        // The inflate loop and the trim loop below bring the screen count to the screenshot count
        // from either side.
        int childrenCount = getScreenCount();
        //加入截图item
        final int size = mAppInfo.screenShot.size();
        if (childrenCount < size) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            while (childrenCount < size) {
                View view;
                // With videoId 5 and three screenshots, child 0 uses the video layout and gets the
                // AppInfo, children 1 and 2 use the plain switcher.
                if ((childrenCount == 0) && (mAppInfo.videoId > 0)) {
                    view = (VideoScreenshotView) inflater.inflate
                            (R.layout.detail_video_screenshot, this, false);
                    mVideoScreenshotView = (VideoScreenshotView) view;
                    mVideoScreenshotView.setAppInfo(mAppInfo);
                } else {
                    view = inflater.inflate(R.layout.screenshot_switcher, this, false);
                }

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = mScreenWidth;
                layoutParams.height = mScreenHeight;
                // The spacing is added inside the fixed width, so each image area is
                // mHorizontalSpacing narrower than mScreenWidth and the gap appears on its right.
                int paddingRight = mHorizontalSpacing + view.getPaddingRight();
                view.setPadding(view.getPaddingLeft(),view.getPaddingTop(),paddingRight,view.getPaddingBottom());

                addView(view,  layoutParams);
                childrenCount++;
            }
        } else if (childrenCount > size) {
            while (childrenCount > size) {
                removeScreen(childrenCount - 1);
                childrenCount--;
            }
        }
        setVisibility(VISIBLE);
        // Resets to the first screen and snaps there so the first mLoadScreenCount screenshots get
        // loaded.
        setCurrentScreen(0);
        snapToScreen(0);
    }

    public void setScreenChangeListener(ScreenChangeListener listener) {
        mScreenChangeListener = listener;
    }

    public void setSupportFullScreen(boolean supportFullScreen) {
        mSupportFullScreen = supportFullScreen;
    }

    @Override
    protected void snapToScreen(int whichScreen, int velocity, boolean settle) {
        Log.d(TAG, "snapToScreen: " + whichScreen);
        // The listener runs before the base snap, so image loading for the target starts before
        // the scroll completes.
        if (mScreenChangeListener != null) {
            mScreenChangeListener.snapToScreen(whichScreen);
        }
        super.snapToScreen(whichScreen, velocity, settle);
    }
}
