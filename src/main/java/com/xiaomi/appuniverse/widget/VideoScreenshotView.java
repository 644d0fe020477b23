/*
 * Shows an app's video screenshot with a play button, and starts a video player activity when the
 * button is tapped. If the bound AppInfo holds a video URL that has not expired, it is played at
 * once. Otherwise a background task asks the server for a URL, caches it on the AppInfo with an
 * expiry time, and then plays it. updateView switches between the idle state and the fetching
 * state: in the idle state the play button shows; in the fetching state a progress view and a mask
 * show. Any result from the player activity returns the view to the idle state.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadUtils;

import org.json.JSONObject;

public class VideoScreenshotView extends FrameLayout {
    private static final String TAG = "VideoScreenshotView";
    private View mPlayBtn;
    private View mVideoUrlFetchProgressView;
    private MaskIconView mVideoScreenView;
    private AppInfo mAppInfo;

    public VideoScreenshotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout is attached to this view, so its children can be looked up in
        // onFinishInflate.
        LayoutInflater.from(context).inflate(
                R.layout.video_screenshot_image_switcher, this, true);
    }

    /**
     * Needs a non-null mAppInfo for the title. The context must be a BaseActivity or the cast
     * throws. This method also runs from the background fetch task.
     */
    private void sendPlayRequestToPlayer(String videoUrl) {
        final Intent intent = new Intent("duokan.intent.action.VIDEO_PLAY");
        intent.putExtra("mediaTitle", mAppInfo.displayName);

        intent.setData(Uri.parse(videoUrl));
        ((BaseActivity) getContext()).startActivityForResult(intent, new BaseActivity.ActivityResultCallback() {
            @Override
            public void onResult(Intent resultIntent, int resultCode) {
                // Whatever result code comes back, the view returns to the idle state.
                stopFetchUrl();
            }
        });
    }

    private void stopFetchUrl() {
        updateView(false);
    }

    /**
     * because the view is accessed by two thread, it is better to be encapsulate.
     *
     * @param showFetchUrl if play data, show the progress view and hide the play button.
     */
    private void updateView(final boolean showFetchUrl) {
        // Posting moves the view changes onto the UI thread, so both the background fetch and UI
        // code can call this method.
        post(new Runnable() {
            @Override
            public void run() {
                if (showFetchUrl) {
                    mPlayBtn.setVisibility(View.GONE);
                    mVideoUrlFetchProgressView.setVisibility(View.VISIBLE);
                    mVideoScreenView.setNeedDrawMask(true);
                } else {
                    mPlayBtn.setVisibility(View.VISIBLE);
                    mVideoUrlFetchProgressView.setVisibility(View.GONE);
                    mVideoScreenView.setNeedDrawMask(false);
                }
            }
        });
    }

    /**
     * Exposes the screenshot view so callers can set its image.
     */
    public MaskIconView getImageSwitcher() {
        return mVideoScreenView;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        mPlayBtn = findViewById(R.id.play_btn);
        mVideoUrlFetchProgressView = findViewById(R.id.progress);
        mVideoScreenView = (MaskIconView) findViewById(R.id.switcher);
        // The mask marks only the fetching state, so pressing the view must not draw it.
        mVideoScreenView.setDrawMaskWhenPressed(false);
        mVideoScreenView.setNeedDrawMask(false);

        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicks before an AppInfo is bound are ignored.
                if (mAppInfo == null) {
                    return;
                }
                // For example, a URL fetched at time T with outTimeInSec 600 is reused for clicks
                // up to T+600000 ms; later clicks fetch again.
                if (System.currentTimeMillis() > mAppInfo.videoUrlExpiresTime || TextUtils.isEmpty(mAppInfo.videoUrl)) {
                    //  send request to get video play url.
                    ThreadUtils.runInAsyncTask(() -> {
                        // Shows progress before the network call so the user sees the fetch start.
                        updateView(true);
                        Connection connection = ConnectionBuilder.newConnection(
                                Constants.VIDEO_URL);
                        connection.getParameter().add("packageName", mAppInfo.packageName);
                        if (connection.requestJSON() == Connection.NetworkError.OK) {
                            JSONObject json = connection.getResponse();
                            try {
                                String videoUrl = json.getString("videoUrl");
                                // optLong gives 0 when the field is absent, so the cached URL then
                                // expires at once and the next click fetches again.
                                long outTimeInSec = json.optLong("outTimeInSec");
                                if (!TextUtils.isEmpty(videoUrl)) {
                                    // The player is launched first, and the URL and its expiry are
                                    // cached afterwards.
                                    sendPlayRequestToPlayer(videoUrl);
                                    //  cache video url
                                    mAppInfo.videoUrl = videoUrl;
                                    // Converts seconds to milliseconds for comparison with
                                    // currentTimeMillis.
                                    mAppInfo.videoUrlExpiresTime = System.currentTimeMillis() + (outTimeInSec * 1000);
                                } else {
                                    // An empty URL restores the play button without showing a
                                    // toast.
                                    updateView(false);
                                }
                            } catch (Exception e) {
                                // Reached when the videoUrl key is missing or the response cannot
                                // be read. The view resets and a no-network toast is shown.
                                Log.e(TAG, "JSONException: " + e);
                                updateView(false);
                                MarketApp.showToast(getContext().getString(R.string.no_network), Toast.LENGTH_SHORT);
                            }
                        } else {
                            // Any network result other than OK resets the view and shows the same
                            // toast.
                            updateView(false);
                            MarketApp.showToast(getContext().getString(R.string.no_network), Toast.LENGTH_SHORT);
                        }
                    });
                } else {
                    // The cached URL is still valid, so it plays without showing progress.
                    sendPlayRequestToPlayer(mAppInfo.videoUrl);
                }
            }
        });
    }

    /**
     * Resets the fetching state for the new app. Must run after onFinishInflate, because it
     * touches the child views found there.
     */
    public void setAppInfo(AppInfo appInfo) {
        mAppInfo = appInfo;
        mVideoScreenView.setNeedDrawMask(false);
        mVideoUrlFetchProgressView.setVisibility(View.GONE);
        // With no app, or a videoId of zero or less, the play button stays hidden.
        if (appInfo == null || appInfo.videoId <= 0) {
            mPlayBtn.setVisibility(View.GONE);
        } else {
            mPlayBtn.setVisibility(View.VISIBLE);
        }
    }
}
