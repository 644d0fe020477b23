/*
 * Loads second-floor content for a page tag, from a cached server response or from the network,
 * then fetches its images and hands the model to a listener. load runs as a delayed background
 * task: it parses the cached response and checks a per-page timestamp against a 10-minute window
 * to decide whether to request the server. Otherwise it only fills in missing image bytes. Both
 * paths end in loadImageAndNotifyUI, which loads the resource image, then the empty-state image,
 * and calls the listener once. Successful responses refresh the timestamp and the cache, and
 * failures are reported as analytics events.
 */
package com.xiaomi.appuniverse.business_ui.secondfloor;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.image.GifImage;
import com.xiaomi.appuniverse.common.image.GifLoadCallback;
import com.xiaomi.appuniverse.common.image.GifLoader;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.model.Cached;
import com.xiaomi.appuniverse.model.CachedConnection;
import com.xiaomi.appuniverse.model.CachedConnectionKt;
import com.xiaomi.appuniverse.model.CachedKey;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.ResultCallback;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class SupriseInfoLoader {

    private static final String SF_LAST_LOAD_PREFIX = "sf_last_load_time_";
    private static final String TAG = "SupriseInfoLoader";
    /**
     * 两次刷新的间隔 10分钟
     */
    private static final long SF_LOAD_INTERVAL_MILLIS = 600000L;
    /**
     * Copy-on-write set, so listeners can be added from any thread without extra locking, and a
     * listener added twice is kept once.
     */
    private Set<SupriseInfoLoadedCallback> callbacks = new CopyOnWriteArraySet<>();

    /**
     * Builds a new loader on every call, so callers share no state, the callbacks set included.
     */
    public static synchronized SupriseInfoLoader get() {
        return new SupriseInfoLoader();
    }

    private Connection getConnection() {
        return ConnectionBuilder.newConnection(Constants.SECOND_FLOOR_URL);
    }

    /**
     * getCachedSupriseModel and loadFromServer pass this same set to the cache, so a response
     * saved by one is found by the other.
     */
    private Set<String> getIgnoredParams() {
        Set<String> ignoredParams = CachedConnectionKt.getDefaultIgnoredParams();
        // 这些参数不作为二楼的缓存key
        ignoredParams.add("webResVersion");
        ignoredParams.add("clientConfigVersion");
        ignoredParams.add("pageConfigVersion");
        return ignoredParams;
    }

    /**
     * One key per page tag, so each page has its own throttle; for example "home" gives
     * "sf_last_load_time_home".
     */
    private String getPrefKey(String pageTag) {
        return SF_LAST_LOAD_PREFIX + pageTag;
    }

    /**
     * A failed download still notifies, with the model lacking empty-image bytes. With a null
     * model or no URL the download is skipped, and notifyUI then drops a null model.
     */
    private void loadEmptyImage(final SupriseModel model, final SupriseInfoLoadedCallback listener,
                                final boolean notifyUi, final Connection.NetworkError networkError) {
        if (model == null
                || TextUtils.isEmpty(model.getEmptyImageUrl())) {
            notifyUI(model, listener, notifyUi, networkError);
        } else {
            GifLoader.get().loadGif(GifImage.get(model.getEmptyImageUrl()),
                    new GifLoadCallback() {
                        @Override
                        public void onGifLoadFailed(GifImage gifImage) {
                            recordFailed(model.getPageTag(), "emptyImage");
                            notifyUI(model, listener, notifyUi, networkError);
                        }

                        @Override
                        public void onGifLoadSuccess(GifImage gifImage) {
                            if (model != null) {
                                model.setEmptyImageBytes(gifImage.getBytes());
                            }
                            notifyUI(model, listener, notifyUi, networkError);
                        }
                    });
        }
    }

    /**
     * Requires a non-null model and yields one listener call per run. If the resource image loads,
     * the UI is notified at once and the empty-state image is then fetched silently. On failure,
     * or with no URL, the notification waits for the empty-state step.
     */
    private void loadImageAndNotifyUI(final SupriseModel model, final SupriseInfoLoadedCallback listener,
                                      final Connection.NetworkError networkError) {
        if (!TextUtils.isEmpty(model.getSfResourceImageUrl())) {
            GifLoader.get().loadGif(GifImage.get(model.getSfResourceImageUrl()),
                    new GifLoadCallback() {
                        @Override
                        public void onGifLoadFailed(GifImage gifImage) {
                            recordFailed(model.getPageTag(), "resourceImage");
                            loadEmptyImage(model, listener, true, networkError);
                        }

                        @Override
                        public void onGifLoadSuccess(GifImage gifImage) {
                            model.setSfResourceImageBytes(gifImage.getBytes());
                            notifyUI(model, listener, true, networkError);
                            // The listener was just called, so this only fills emptyImageBytes on
                            // the same model for later reads.
                            loadEmptyImage(model, listener, false, networkError);
                        }
                    });
        } else {
            loadEmptyImage(model, listener, true, networkError);
        }
    }

    /**
     * forceRefresh always wins. Otherwise a request is allowed once 10 minutes have passed since
     * the last successful response; with a last success at T, now T+300000 gives false and
     * T+600000 gives true. cachedModel is not consulted.
     */
    private boolean needLoadFromServer(String pageTag, SupriseModel cachedModel, boolean forceRefresh) {
        Log.d(TAG, "needLoadFromServer (" + pageTag + ", " + forceRefresh + ")");
        // 如果需要强制刷新, 肯定从服务端加载
        if (forceRefresh) {
            return true;
        } else {
            // 距离上次加载时间
            long lastLoadTime = PrefUtils.getLong(getPrefKey(pageTag));
            long curTime = System.currentTimeMillis();
            if (curTime - lastLoadTime < SF_LOAD_INTERVAL_MILLIS) {
                // 频次控制 ，不需要加载
                Log.d(TAG, "Ignore this request due to frequency limit");
                return false;
            }
            // 需要加载
            Log.d(TAG, "Need a refresh");
            return true;
        }
    }

    /**
     * Gate for every listener call: nothing happens when notify is false or either argument is
     * null.
     */
    private void notifyUI(final SupriseModel model, final SupriseInfoLoadedCallback listener,
                          final boolean notify, final Connection.NetworkError networkError) {
        if (notify) {
            if (listener != null && model != null) {
                listener.onSupriseInfoLoaded(model, networkError);
            }
        }
    }

    private void recordFailed(String pageTag, String type) {
        // 统计加载失败
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "secondFloor",
                AnalyticParams.commonParams()
                        .add("pageTag", pageTag)
                        .add("type", type));
    }

    /**
     * Synchronous read; returns null when nothing is cached or the JSON fails to parse, since the
     * exception is only printed.
     */
    public SupriseModel getCachedSupriseModel() {
        Connection connection = getConnection();
        Cached cached = CachedConnection.INSTANCE.getCached(CachedKey.NORMAL, connection, getIgnoredParams());
        if (cached == null) return null;

        String json = cached.getResponse();
        SupriseModel cachedModel = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            cachedModel = DataParser.parseSupriseModel(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cachedModel;
    }

    /**
     * The work is passed to ThreadUtils with a 2000 ms argument, so the cache read and the
     * throttle check happen later, off the caller's thread.
     */
    public void load(final String pageTag, final SupriseInfoLoadedCallback listener, final boolean forceRefresh) {
        ThreadUtils.runInAsyncTaskNotBefore(new Runnable() {
            @Override
            public void run() {
                // 先看一下本地缓存
                SupriseModel cachedModel = getCachedSupriseModel();
                if (needLoadFromServer(pageTag, cachedModel, forceRefresh)) {
                    // 需要从服务端获取
                    loadFromServer(pageTag, listener);
                } else if (cachedModel != null
                        && ((cachedModel.getCurrentSfResource() != null && cachedModel.getSfResourceImageBytes() == null)
                            || cachedModel.getEmptyImageBytes() == null)) {
                    // 缓存的model中至少应该有背景图和前景图的bytes
                    loadImageAndNotifyUI(cachedModel, listener, Connection.NetworkError.OK);
                }
            }
        }, 2000L);
    }

    /**
     * The listener is recorded before the ClientConfig check, so it is kept even when requests are
     * switched off and the method returns without any callback.
     */
    public void loadFromServer(final String pageTag, final SupriseInfoLoadedCallback listener) {
        callbacks.add(listener);
        if (!ClientConfig.get().optionalRequest.secondFloor) {
            Log.w(TAG, "ClientConfig: allowSecondFloorRequest = "
                    + ClientConfig.get().optionalRequest.secondFloor);
            return;
        }
        final Connection conn = getConnection();
        conn.getParameter().add("pageTag", pageTag);
        conn.requestAsync(new ResultCallback<Connection.Response>() {
            @Override
            public void onResult(Connection.Response response) {
                final SupriseModel model = DataParser.parseSupriseModel(response.getResponseAsJSON());
                Log.d(TAG, "onResult model " + model);
                // The listener gets the response's error code with the model, and images load
                // whatever that code is.
                loadImageAndNotifyUI(model, listener, response.errorCode);
                // Writing only on OK means a failed request neither starts the 10-minute window
                // nor replaces the cached response.
                if (response.errorCode == Connection.NetworkError.OK) {
                    // 更新缓存时间戳
                    PrefUtils.setLong(getPrefKey(pageTag), System.currentTimeMillis());
                    CachedConnection.INSTANCE.saveCached(CachedKey.NORMAL, conn, getIgnoredParams());
                } else {
                    recordFailed(pageTag, "secondRequest");
                }
            }
        });
    }

    /**
     * Receives the model and either the server's error code or OK when the model came from the
     * cache.
     */
    public interface SupriseInfoLoadedCallback {
        void onSupriseInfoLoaded(final SupriseModel supriseModel,
                                 Connection.NetworkError networkError);
    }
}
