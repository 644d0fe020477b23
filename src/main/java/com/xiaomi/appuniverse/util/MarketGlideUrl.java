/*
 * Appends image-monitoring query parameters to absolute image URLs when the client config asks for
 * them, and derives a page name for those parameters from a context. getContextDesc supplies the
 * optional imageLoadContext value, which amendUrlBaseParams adds beside imageLoadMethod.
 */
package com.xiaomi.appuniverse.util;

import android.content.Context;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.BaseFragment;

import java.util.HashMap;
import java.util.Map;

public class MarketGlideUrl {
    private static final String TAG = "MarketGlideUrl";
    /**
     * 新增imageLoadMethod基础参数
     */
    public static String amendUrlBaseParams(Context context, String urlStr, String imageLoadType) {
        // A null URL or a disabled config flag returns the input unchanged.
        if (urlStr != null && ClientConfig.get().isImgMonitorNeedBaseParam) {
            // Non-absolute URLs, such as local resources, are only logged and returned as given.
            if (!UriUtils.isAbsoluteUrl(urlStr)) {
                Log.i(TAG, "GlideLoadlocal image type : " + imageLoadType);
                return urlStr;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("imageLoadMethod", imageLoadType);//加载方式 网络/内置资源

            String contextDesc = getContextDesc(context);
            if (!TextUtils.isEmpty(contextDesc)) {
                params.put("imageLoadContext", contextDesc);//加载的页面
            }
            String url = UriUtils.appendParameters(urlStr, params);

            // If appending yields an empty result, the original URL is returned instead.
            return TextUtils.isEmpty(url) ? urlStr : url;
        } else {
            return urlStr;
        }
    }

    /**
     * 获取图片加载的页面描述
     */
    public static String getContextDesc(Context context) {
        // Returns null for a null context or on any exception; the caller then adds no page
        // parameter.
        try {
            if (context != null) {
                // The application context does not identify a page, so the current activity is
                // used instead; if that is null, getClass below throws and the catch returns null.
                if (context instanceof MarketApp) {
                    context = ActivityMonitor.getCurrentActivity();
                }
                // Inside a BaseActivity, the visible fragment's class name is used in preference
                // to the activity's.
                if (context instanceof BaseActivity) {
                    String fragmentName = null;
                    BaseFragment fragment = ((BaseActivity) context).getCurrentFragment();
                    if (fragment != null) {
                        fragmentName = fragment.getClass().getSimpleName();
                        return fragmentName;
                    } else {
                        return context.getClass().getSimpleName();
                    }
                } else {
                    return context.getClass().getSimpleName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "amendUrlBaseParams context fail!" + e.getMessage());
        }
        return null;
    }
}
