package com.xiaomi.appuniverse.common.webview;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.moshi.o;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.comment.CommentsManager;
import com.xiaomi.appuniverse.business_core.debug.DebugUtilsKt;
import com.xiaomi.appuniverse.business_ui.main.recommend.RecommendFloatWebActivity;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.CommentCountInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.ITouchInterceptor;
import com.xiaomi.appuniverse.ui.IWebLoading;
import com.xiaomi.appuniverse.ui.IWebView;
import com.xiaomi.appuniverse.ui.LoadingWindow;
import com.xiaomi.appuniverse.ui.SearchActivityPhone;
import com.xiaomi.appuniverse.ui.ShareController;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.splash.SplashManager;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.KeyboardUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.market.business_ui.chat.ChatHelper;
import com.xiaomi.xmsf.account.LoginManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import miuix.appcompat.app.i_2;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge exposed to page script; WebView calls these methods on its own background thread, not the
 * UI thread, so anything that touches views is posted to the main thread. Every gated method
 * returns early and logs to the page when canTrustApi refuses the named api.
 */
public class WebEvent {
    /**
     * Shared "{}" reply for calls that succeed with no data.
     */
    private static final String EMPTY_JSON_STRING = new JSONObject().toString();
    protected String mUrl;
    private IWebView mWebView;
    private LoadingWindow mLoadingWindow;
    private UIThreadHandler mUIThreadHandler;
    private UIContext<BaseActivity> mUIContext;

    private String emiDeeplink;
    private AppInfo emiAppInfo;
    private RefInfo emiRefInfo;
    private WeakReference<ITouchInterceptor> mTouchInterceptorReference = null;
    private String mLoginStateCallbackUrl = null;
    private boolean needVerifyPName = true;

    @JavascriptInterface
    public void saveBitmap2Local(final String json) {
        if(!canTrustApi("saveBitmap2Local")){
            logToFe("you don't have permission to use the api");
            return;
        }
        // The activity is captured weakly before going async so the task does not keep a finished
        // activity alive; the cast runs on the calling thread, so a non-BaseActivity host fails
        // here.
        final WeakReference<BaseActivity> reference = new WeakReference<>((BaseActivity) this.mUIContext.context());
        ThreadUtils.runInAsyncTask(() -> {
            BaseActivity activity = reference.get();
            if (activity == null) {
                return;
            }

            if (!ActivityMonitor.isActive(activity)) {
                return;
            }

            FileOutputStream os = null;
            try {
                Log.i("WebEvent", "JSBridge saveBitmap2Local is called, url=" + mUrl);
                String image = new JSONObject(json).getString("image");
                HashMap<String, Object> additionalParam = new HashMap<>();
                additionalParam.put("url", mUrl);
                additionalParam.put("request_type", "web_save_bitmap_local");
                OneTrackRequestUtil.trackRequestEvent(additionalParam);
                byte[] bytes = Coder.decodeBase64Bytes(image);
                // With saveBitmap2LocalSecure on, a random suffix is added after the timestamp;
                // without it, two saves that produce the same timestamp name map to one file.
                File icon_file = new File(FileUtils.getIconDir(), ClientConfig.get().saveBitmap2LocalSecure ? FileUtils.createNameByTimeStamp() + "_" + getRandomString() + ".jpg": FileUtils.createNameByTimeStamp() + ".jpg");
                // An existing file is never overwritten, so the second of two colliding saves is
                // dropped without an error.
                if (!icon_file.exists()) {
                    os = new FileOutputStream(icon_file);
                    os.write(bytes);
                    os.flush();
                }
                // The picture check runs only after the bytes are on disk; a non-picture file is
                // deleted again, and with the flag off no check runs at all.
                if (ClientConfig.get().saveBitmap2LocalSecure) {
                    if (!isPicture(icon_file)) {
                        icon_file.delete();
                        Log.e("WebEvent", "Downloaded file is not picture, url=" + mUrl + " json=" + json);
                    }
                }
            } catch (Exception e) {
                // Bad JSON, bad base64 and write errors all end here; the page gets no result
                // either way.
                Log.e("WebEvent", "Exception when decode image: " + e);
            } finally {
                // os stays null when the write was skipped, which closeQuietly has to accept.
                IOUtils.closeQuietly(os);
            }
        });
    }

    @JavascriptInterface
    public void saveChatToLocal(String conversionId, String json, String callBack) {
        if(!canTrustApi("saveChatToLocal")){
            logToFe("you don't have permission to use the api");
            return;
        }
        ThreadUtils.runInAsyncTask(new Runnable(){

            @Override
            public void run() {
                int result = ChatHelper.INSTANCE.saveChatToLocal(conversionId, json);
                sendDataToCallback(callBack,String.valueOf(result));
            }
        });
    }

    @JavascriptInterface
    public void search(String argJson) {
        if(!canTrustApi("search")){
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            // The host must be a SearchActivityPhone; only JSONException is caught, so a failed
            // cast escapes to the caller.
            SearchActivityPhone activity = (SearchActivityPhone) this.mUIContext.context();
            if (!ActivityMonitor.isActive(activity)) {
                return;
            }

            JSONObject jsonObject=new JSONObject(argJson);
            String  keyword=jsonObject.getString("keyword");
            String  searchFrom=jsonObject.getString("searchFrom");
            // keyword and searchFrom are required; extra_params is optional and becomes "" when
            // absent.
            String  extraParams=jsonObject.optString("extra_params");
            activity.search(new SearchQuery(keyword,searchFrom,extraParams));
        } catch (JSONException e) {
            Log.e("WebEvent","JSONException for search",e);
        }
    }

    public  void sendDataToCallback(String callback, String jsonData) {
        // Does nothing until a handler is attached or when no callback name is given.
        if (mUIThreadHandler == null || TextUtils.isEmpty(callback)) {
            return;
        }

        Message msg = mUIThreadHandler.obtainMessage();

        ContentValues cv = new ContentValues();
        cv.put("callBack", callback);
        cv.put("data", jsonData);

        // Callback name and payload travel together as the message object under the keys
        // "callBack" and "data".
        msg.obj = cv;

        mUIThreadHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void setActionBarStyle(final String jsonString) {
        if(!canTrustApi("setActionBarStyle")){
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the main thread because the activity may finish between posting and
                // running.
                if (!ActivityMonitor.isActive(mUIContext.context())) {
                    return;
                }
                UIController.setActionBarStyle((BaseActivity) mUIContext.context(), jsonString);
            }
        });
    }

    @JavascriptInterface
    public void setCommentMessageCount(String json) {

        if(!canTrustApi("setCommentMessageCount")){
            logToFe("you don't have permission to use the api");
            return;
        }

        try {
            // Parsing happens on the calling thread so that a bad payload is reported to the page
            // before any async work starts.
            final CommentCountInfo info = JSONParser.get().fromJSONUnsafe(json, CommentCountInfo.class);
            ThreadUtils.runInAsyncTask(new Runnable() {
                @Override
                public void run() {
                    Log.d("WebEvent", "setCommentMessageCount: reply " + info.replyCount + ", like " + info.likeCount);
                    CommentsManager.setCount(info);
                }
            });
        } catch (Exception e) {
            logExceptionToFe("setCommentMessageCount", e, json);
        }
    }

    public void setEmiAppInfo(AppInfo emiAppInfo) {
        this.emiAppInfo = emiAppInfo;
    }

    public void setEmiDeeplink(String emiDeeplink) {
        this.emiDeeplink = emiDeeplink;
    }

    public void setEmiRefInfo(RefInfo emiRefInfo) {
        this.emiRefInfo = emiRefInfo;
    }

    @JavascriptInterface
    public void setFloatWebLoaded() {
        if(!canTrustApi("setFloatWebLoaded")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        // The loaded flag is set even when the web view cannot stop its loading indicator.
        RecommendFloatWebActivity.setFloatWebPageLoaded(true);

        if (mWebView instanceof IWebLoading) {
            ThreadUtils.runOnMainThread(() -> {
                // Read once into a local so the null check and the call see the same reference.
                IWebView webView = mWebView;
                if (webView != null) {
                    ((IWebLoading) webView).stopLoading(0, null);
                }
            });
        }
    }

    @JavascriptInterface
    public String setLanguage(String json) throws Exception {
        if(!canTrustApi("setLanguage")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        JSONObject jsonObject = new JSONObject(json);
        String la = jsonObject.getString("la");
        String co = jsonObject.getString("co");
        LanguageManager.get().update(la, co);
        return EMPTY_JSON_STRING;
    }

    @JavascriptInterface
    public String setLoginStateCallback(String json) {
        if(!canTrustApi("setLoginStateCallback")) {
            logToFe("you don't have permission to use the api");
            return null;
        }
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            callback = jsonObject.getString("callBack");
        } catch (JSONException e) {
            Log.e("WebEvent", "[setLoginStateCallback] : get input failed", e);
            return null;
        }
        final String savedCallbackUrl = callback;
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mLoginStateCallbackUrl = savedCallbackUrl;
            }
        });
        // Login flag is 1 when logged in, otherwise 0.
        return generateLoginStateResult(LoginManager.getManager().getCUserId(), LoginManager.getManager().isUserLogin() ? 1 : 0);
    }

    @JavascriptInterface
    public void setNavigationBarStyle(final String jsonString) {
        if(!canTrustApi("setNavigationBarStyle")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!ActivityMonitor.isActive(mUIContext.context())) {
                    return;
                }

                UIController.setNavigationBarStyle((Activity) mUIContext.context(), jsonString);
            }
        });
    }

    public void setNeedVerifyPName(boolean flag) {
        needVerifyPName = flag;
    }

    @JavascriptInterface
    public void setShowOngoingNotification(boolean show) {
        if(!canTrustApi("setShowOngoingNotification")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        SettingsUtils.setShowOngoingNotification(show);
        Log.i("WebEvent", "ShowOngoingNotification has been set to " + show);
    }

    @JavascriptInterface
    public void setSplashAdInfo(String jsonString) {
        if(!canTrustApi("setSplashAdInfo")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        SplashManager.getInstance().setAdInfo(jsonString);
    }

    @JavascriptInterface
    public void setSplashAdRect(final String jsonString) {
        if(!canTrustApi("setSplashAdRect")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (mWebView == null) {
            return;
        }

        try {
            JSONObject json = parseInputJson(jsonString);
            // A missing bannerLocation leaves this null and the next line throws into the catch
            // below, which only logs.
            JSONObject bannerLocation = json.optJSONObject("bannerLocation");

            // Page values are dp and become px; e.g. y = 10dp at density 3 is 30px.
            int x = ResourceUtils.dp2px(bannerLocation.optInt("x", 0));
            int y = ResourceUtils.dp2px(bannerLocation.optInt("y", 0));
            int width = ResourceUtils.dp2px(bannerLocation.optInt("width", 0));
            int height = ResourceUtils.dp2px(bannerLocation.optInt("height", 0));

            int[] location = new int[]{0, 0};
            mWebView.asWebView().getLocationInWindow(location);

            // Only y is shifted by the web view's window position, giving window coordinates; with
            // the view's top at 200px, 30px becomes 230px. x is taken as is.
            y += location[1];

            Rect bannerRect = new Rect(x, y, x + width, y + height);

            SplashManager.getInstance().setTransitionAnimation(bannerRect);
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void setStatusBarStyle(final String jsonString) {
        if(!canTrustApi("setStatusBarStyle")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!ActivityMonitor.isActive(mUIContext.context())) {
                    return;
                }
                // Style first, then padding, both from the same JSON.
                UIController.setStatusBarStyle((Activity) mUIContext.context(), jsonString);


                UIController.setStatusBarPadding((Activity) mUIContext.context(), jsonString);
            }
        });
    }

    @JavascriptInterface
    public String setStorage(String jsonString) throws Exception {
        if(!canTrustApi("setStorage")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        JSONObject jsonObject = new JSONObject(jsonString);
        String key = jsonObject.getString("key");
        int type = jsonObject.getInt("type");

        boolean result = false;
        // type: 1 boolean, 2 int, 3 long, 4 float, 5 string
        switch (type) {
            case 1:
                result = PrefUtils.setBooleanSync(key, jsonObject.getBoolean("value"), PrefUtils.PrefFile.H5_STORAGE);
                break;
            case 2:
                result = PrefUtils.setIntSync(key, jsonObject.getInt("value"), PrefUtils.PrefFile.H5_STORAGE);
                break;
            case 3:
                result = PrefUtils.setLongSync(key, jsonObject.getLong("value"), PrefUtils.PrefFile.H5_STORAGE);
                break;
            case 4:
                // The value is read as double and narrowed to float.
                result = PrefUtils.setFloatSync(key, (float) jsonObject.getDouble("value"), PrefUtils.PrefFile.H5_STORAGE);
                break;
            case 5:
                result = PrefUtils.setStringSync(key, jsonObject.getString("value"), PrefUtils.PrefFile.H5_STORAGE);
                break;
            default:
                Exception e = new IllegalArgumentException("invalid type for storage: " + type);
                Log.e("WebEvent", e.getMessage());
                throw e;
        }
        JSONObject jsonResult = new JSONObject();
        jsonResult.put("result",result);
        return jsonResult.toString();
    }

    /**
     * The reference is swapped on the main thread; it is weak so a stored interceptor can still be
     * collected.
     */
    public void setTouchInterceptor(final ITouchInterceptor interceptor) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mTouchInterceptorReference = new WeakReference<>(interceptor);
            }
        });
    }

    @JavascriptInterface
    public void share(final String json) {
        // Permission is checked under the api name "isShareAvailable", not "share", so granting
        // share to a page means granting that name.
        if(!canTrustApi("isShareAvailable")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        final WeakReference<BaseActivity> weakContext = new WeakReference<>((BaseActivity) this.mUIContext.context());

        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                ShareController.WebShareInfo shareInfo = new ShareController.WebShareInfo();
                // Parsing runs before the activity is looked up; the activity is checked only once
                // the share info is valid.
                if (shareInfo.parseShareInfo(json)) {
                    BaseActivity activity = weakContext.get();
                    if (activity == null) {
                        return;
                    }

                    if (!ActivityMonitor.isActive(activity)) {
                        return;
                    }
                    ShareController.webShare(shareInfo,activity);
                } else {
                    Log.e("WebEvent", "[ share ] : failed!");
                }
            }
        });
    }

    @JavascriptInterface
    public boolean shouldShowOngoingNotification() {
        if(!canTrustApi("shouldShowOngoingNotification")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return SettingsUtils.shouldShowOngoingNotification();
    }

    @JavascriptInterface
    public void showDebugModeDialog(String json) {
        if(!canTrustApi("showDebugModeDialog")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            AppInfoNative appInfoNative = (AppInfoNative) new o.a_2().a().a(AppInfoNative.class).a(json);
            DebugUtilsKt.showDebugDialog(this.mUIContext.context(),appInfoNative);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showDialog(String json) {
        if(!canTrustApi("showDialog")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (!ActivityMonitor.isActive(this.mUIContext.context())) {
            return;
        }

        String title, content, positiveContent, positiveCallback, negativeContent, negativeCallback, remindKey;
        // positiveContent and negativeContent need no default because the catch returns before
        // they are read.
        title = content = positiveCallback = negativeCallback = remindKey = null;
        // One-element array so the checkbox listener lambda can change the value the button
        // handlers read later.
        final boolean[] remindPref = new boolean[]{false};

        try {
            JSONObject jsonObject = new JSONObject(json);
            // title and positiveText are required; the other fields become "" when absent.
            title = jsonObject.getString("title");
            content = jsonObject.optString("message");
            positiveContent = jsonObject.getString("positiveText");
            negativeContent = jsonObject.optString("negativeText");
            positiveCallback = jsonObject.optString("positiveCb");
            negativeCallback = jsonObject.optString("negativeCb");
            remindKey = jsonObject.optString("remindKey");
        } catch (JSONException e) {
            Log.e("WebEvent", "[showDialog] : show toast failed, json = " + json, e);
            return;
        }

        final String finalTitle, finalContent, finalPositiveContent, finalPositiveCallback, finalNegativeContent, finalNegativeCallback, finalRemindKey;
        finalTitle = title;
        finalContent = content;
        finalPositiveContent = positiveContent;
        finalPositiveCallback = positiveCallback;
        finalNegativeContent = negativeContent;
        finalNegativeCallback = negativeCallback;
        finalRemindKey = remindKey;

        final boolean shouldRemind = !TextUtils.isEmpty(finalRemindKey);
        // Once the user has opted out for this remindKey, only the message is shown as a toast,
        // even when it is empty.
        if (shouldRemind && PrefUtils.getBoolean(finalRemindKey, false)) {
            // show toast instead
            if (ActivityMonitor.isActive(mUIContext.context())) {
                MarketApp.showToast(finalContent, Toast.LENGTH_SHORT);
            }
            return;
        }

        MarketApp.runOnMainThread(()-> {
            if (!ActivityMonitor.isActive(mUIContext.context())) {
                return;
            }

            i_2.b builder = new i_2.b(mUIContext.context());
            builder.b(finalTitle);
            if(!TextUtils.isEmpty(finalContent)){
                builder.a(finalContent);
            }

            // The opt-out checkbox appears only when a remindKey is given and starts unchecked.
            if (shouldRemind) {
                LayoutInflater inflater = (LayoutInflater) mUIContext.context().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout mView = (LinearLayout) inflater.inflate(R.layout.auto_single_button_checkbox, null, false);
                final CheckBox remindCB = mView.findViewById(R.id.auto_single_checkbox);
                remindCB.setChecked(false);
                remindCB.setOnCheckedChangeListener((buttonView, isChecked) -> remindPref[0] = isChecked);
                builder.b(mView);
            }
            builder.b(finalPositiveContent, (dialog, which) -> {
                // The opt-out is saved only when the box is ticked and a button is pressed; either
                // button saves it.
                if(shouldRemind){
                    if (remindPref[0]) {
                        PrefUtils.setBoolean(finalRemindKey, true);
                    }
                }
                if(!TextUtils.isEmpty(finalPositiveCallback)){
                    // The page callback receives the literal string "positiveCb" as its data.
                    WebViewUtils.sendDataToJsCallBack(mWebView.asWebView(),finalPositiveCallback,"positiveCb");
                }
            });
            // Without negativeText the dialog has a single button.
            if (!TextUtils.isEmpty(finalNegativeContent)) {
                builder.a(finalNegativeContent, (dialog, which) -> {
                    if(shouldRemind){
                        if (remindPref[0]) {
                            PrefUtils.setBoolean(finalRemindKey, true);
                        }
                    }
                    if(!TextUtils.isEmpty(finalNegativeCallback)){
                        // The page callback receives the literal string "negativeCb" as its data.
                        WebViewUtils.sendDataToJsCallBack(mWebView.asWebView(),finalNegativeCallback,"negativeCb");
                    }
                });
            }
            builder.a().show();
        });
    }

    @JavascriptInterface
    public void showLoadingDialog(String json) {
        if(!canTrustApi("showLoadingDialog")){
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            // Only one loading window is tracked; a new call replaces and dismisses the old one.
            if (mLoadingWindow != null) {
                mLoadingWindow.dismiss();
            }
            JSONObject jsonObject = new JSONObject(json);
            boolean closePageWhenCancel = jsonObject.optBoolean("closePageWhenCancel", false);
            mLoadingWindow = new LoadingWindow(mUIContext.context());
            // Defaults: dim 0, full-size window, centred. A missing verticalMargin gives NaN. The
            // first setCancelable(true) is overridden by the "cancelable" field.
            mLoadingWindow.setMessage(jsonObject.optString("message"))
                          .setDimAmount((float) jsonObject.optDouble("dim", 0))
                          .setCancelable(true)
                          .setSize(jsonObject.optInt("width", ViewGroup.LayoutParams.MATCH_PARENT),
                                  jsonObject.optInt("height",
                                          ViewGroup.LayoutParams.MATCH_PARENT))
                          .setGravity(jsonObject.optInt("gravity",
                                          Gravity.CENTER))
                          .setVerticalMargin((float) jsonObject.optDouble("verticalMargin"))
                          .setCancelable(jsonObject.optBoolean("cancelable", true))
                          .show();
            if (closePageWhenCancel) {
                mLoadingWindow.setOnCancelListener(new LoadingWindow.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        BaseActivity activity = (BaseActivity) mUIContext.context();
                        // Skips finishing when the activity is already finishing.
                        if (!activity.isFinishCalled()) {
                            activity.finishWithBackAnimation();
                        }
                    }
                });
                // Forced cancelable again so closePageWhenCancel takes effect even when the page
                // sent "cancelable": false.
                mLoadingWindow.setCancelable(true);
            }
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }


    @JavascriptInterface
    public void showSoftInput() {
        if(!canTrustApi("showSoftInput")){
            logToFe("you don't have permission to use the api");
            return;
        }
        if (mWebView != null && mWebView.asWebView() != null) {
            KeyboardUtils.showSoftInput(mWebView.asWebView());
        }
    }

    @Deprecated
    @JavascriptInterface
    public void showTabNumber(int number) {
        // Kept only so old pages get a log entry instead of a missing method; no permission check.
        logToFe("Deprecated interface: showTabNumber");
    }

    @JavascriptInterface
    public void showToast(String message) {
        if(!canTrustApi("showToast")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        // The two toast entry points differ only in the flag passed to the shared overload.
        showToast(message, false);
    }

    @JavascriptInterface
    public void showToastWithAppContext(String message) {
        if(!canTrustApi("showToastWithAppContext")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        showToast(message, true);
    }
}
