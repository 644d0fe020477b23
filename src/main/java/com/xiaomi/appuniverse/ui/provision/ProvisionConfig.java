/*
 * A process-wide singleton holds the remote provision config as a key-to-description map, which
 * screens use to decide which provision flows to show. loadProvisionConfig fetches JSON on the io
 * scheduler and parses its "config" array on the main thread. parseAndListenData then swaps in the
 * new map, falling back to a single default OOBE key when the map is empty, and notifies the
 * weakly held listener. mHasRequestData separates "not yet requested" from "requested", and
 * onDestroy resets it and disposes the pending request.
 */
package com.xiaomi.appuniverse.ui.provision;

import android.content.Context;

import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.NetworkException;
import com.xiaomi.appuniverse.data.OverlayedJSONObject;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvisionConfig {
    private static final String TAG = "ProvisionConfig";
    /**
     * The listener is held weakly; if it has been collected, the change notification is simply
     * skipped.
     */
    private WeakReference<ProvisionConfigListener> mWeakListener;
    private Disposable mDisposable;
    private boolean mHasRequestData = false;
    /**
     * The map is replaced as a whole, not changed in place. It starts empty, so isEmpty and
     * isInitDataNull are true until the first load delivers.
     */
    private ConcurrentHashMap<String, String> mConfigMap = new ConcurrentHashMap<>();

    private static volatile ProvisionConfig provisionConfig;

    private ProvisionConfig(){

    }

    public interface ProvisionConfigListener {
        void onProvisionConfigChanged();
    }

    /**
     * The fallback holds only the OOBE key, so afterwards containProvision is true, containDynamic
     * is false and size is 1.
     */
    private ConcurrentHashMap<String, String> getDefaultProvisionConfig(){
        ConcurrentHashMap<String, String> result = new ConcurrentHashMap<>();
        result.put("intl-provision-first","OOBE");
        return result;
    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static ProvisionConfig getInstance(){
        if(null == provisionConfig){
            synchronized (ProvisionConfig.class){
                if(null == provisionConfig){
                    provisionConfig = new ProvisionConfig();
                }
            }
        }
        return provisionConfig;
    }

    /**
     * 是否处于 preProvision Page
     */
    public static boolean isProvisionPage(Context context){
        // This is decided purely by the concrete activity type of the given context.
        return (context instanceof ProvisionRecommendActivity) || (context instanceof ProvisionDynamicActivity);
    }

    private void parseAndListenData(ConcurrentHashMap<String, String> map) {
        // Both the success path and the error path end here on the main thread, so the map swap
        // and the listener callback always happen on the main thread.
        mConfigMap = map;
        if (mConfigMap.isEmpty()) {
            mConfigMap = getDefaultProvisionConfig();
        }

        if (mWeakListener != null) {
            final ProvisionConfigListener listener = mWeakListener.get();
            if (listener != null) {
                listener.onProvisionConfigChanged();
            }
        }
    }

    /**
     * remote config 中是否包含 dynamic install
     */
    public boolean containDynamic() {
        return mConfigMap.containsKey("intl-dynamic-first");
    }

    /**
     * 只有一个，是 OOBE 或者 Dynamic
     */
    public boolean containOnlyProvisionOrDynamic(){
        // Example: {intl-provision-first} gives true; {intl-dynamic-first} gives true; both keys
        // give size 2 and so false; a single unrelated key gives false.
        return size() <= 1 && (containProvision() || containDynamic());
    }

    /**
     * remote config 中是否包含 OOBE
     */
    public boolean containProvision() {
        return mConfigMap.containsKey("intl-provision-first");
    }

    /**
     * remote config 中是否同时包含 OOBE 和 dynamic install
     */
    public boolean containProvisionAndDynamic() {
        return containProvision() && containDynamic();
    }

    /**
     * 是否 config 为空
     */
    public boolean isEmpty() {
        return mConfigMap.isEmpty();
    }

    /**
     * 是否还没请求数据且 config 为空
     */
    public boolean isInitDataNull() {
        // mHasRequestData is set only on a successful response. The error path leaves it false but
        // fills in the default map, so this turns false either way once a load finishes.
        return !mHasRequestData && mConfigMap.isEmpty();
    }

    /**
     * 是否为请求数据为空
     */
    public boolean isRequestDataNull() {
        return mHasRequestData && mConfigMap.isEmpty();
    }

    /**
     * 加载配置
     */
    public void loadProvisionConfig() {
        // The request runs on the io scheduler and results are observed on the main thread. The
        // returned Disposable is kept so onDestroy can cancel it.
        mDisposable = Observable.create(new ObservableOnSubscribe<JSONObject>() {
            @Override
            public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                Connection connection = ConnectionBuilder.newConnection(Constants.PREVISION_CONFIG_URL);
                Connection.NetworkError error = connection.requestJSON();
                // A non-OK error is wrapped with its ordinal as the code and goes to the error
                // consumer. With RxJava's create emitter, the onComplete that follows is ignored
                // once onError has been sent.
                if (error != Connection.NetworkError.OK) {
                    emitter.onError(new NetworkException("load from server failed!", error.ordinal()));
                } else {
                    JSONObject region = connection.getResponse();
                    emitter.onNext(region);
                }
                emitter.onComplete();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject data) throws Exception {
                        ConcurrentHashMap<String, String> configMap = new ConcurrentHashMap<>();
                        try {
                            // Entries with an empty key are skipped. If a key repeats, the later
                            // entry's description overwrites the earlier one.
                            JSONArray array = new OverlayedJSONObject(data.toString()).optJSONArray("config");
                            if (array != null) {
                                for (int index = 0; index < array.length(); index++) {
                                    JSONObject object = array.getJSONObject(index);
                                    if (object != null) {
                                        String key = object.optString("key");
                                        String description = object.optString("description");
                                        if (!TextUtils.isEmpty(key)) {
                                            configMap.put(key, description);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // On a parse exception, entries put before it stay in configMap, and
                            // that partial map is still applied below.
                            e.printStackTrace();
                        }
                        // The flag is set before the listener fires, so isRequestDataNull and
                        // isInitDataNull already reflect the completed request inside the
                        // callback.
                        mHasRequestData = true;
                        parseAndListenData(configMap);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed request falls back to the default OOBE-only config and leaves
                        // mHasRequestData false.
                        parseAndListenData(getDefaultProvisionConfig());
                    }
                });
    }

    public void onDestroy(){
        // Only the flag is reset; the current config map is kept.
        mHasRequestData = false;
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    /**
     * @return 是否触发预置网页按钮点击事件
     */
    public boolean provisionAction(BaseActivity activity){
        // Returns true only when the activity's current wrapper is the matching list wrapper. A
        // LoadingProvisionWrapper or any other wrapper falls through to false.
        if(activity instanceof ProvisionRecommendActivity){
            ProxyActivity recommendActivity = (ProvisionRecommendActivity) activity;
            if(recommendActivity.getWrapper() != null && recommendActivity.getWrapper() instanceof ProvisionRecommendationListWrapper){
                ((ProvisionRecommendationListWrapper) recommendActivity.getWrapper()).onProvisionHtmlFinish();
                return true;
            }
        }
        if(activity instanceof ProvisionDynamicActivity){
            ProxyActivity dynamicActivity = (ProvisionDynamicActivity) activity;
            if(dynamicActivity.getWrapper() != null && dynamicActivity.getWrapper() instanceof ProvisionDynamicListWrapper){
                ((ProvisionDynamicListWrapper) dynamicActivity.getWrapper()).onProvisionHtmlFinish();
                return true;
            }
        }
        return false;
    }

    public void setProvisionConfigListener(ProvisionConfigListener listener) {
        // Each call replaces the previous listener, so only one listener is notified.
        this.mWeakListener = new WeakReference<>(listener);
    }

    public int size(){
        return mConfigMap.size();
    }
}
