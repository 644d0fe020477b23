/*
 * Serves an icon to the WebView as a stream. The constructor at once asks the image fetcher for a
 * borderless image of the URL, tagged for data-usage accounting as a proxied third-party load. On
 * success the cached file is opened into the inherited buffer, while failure and cancel leave the
 * buffer untouched. Failure, cancel and a success that reaches the file open all signal the base
 * stream through notifyFetchFinish.
 */
package com.xiaomi.appuniverse.common.webview;

import android.util.Log;

import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageFetcher;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.util.CollectionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

public class IconBufferStream extends WebResourceInputStream {
    private static final String TAG = "IconBufferStream";
    private String mUrl;

    public IconBufferStream(String urlString) {
        mUrl = urlString;
        // Fetching starts during construction, so mUrl has to be assigned before it.
        startFetchResource();
    }

    @Override
    public void startFetchResource() {
        //获取原始ICON大小一致
        Image img = ImageUtils.getImageWithNoBorder(mUrl);
        Map<String, String> params = CollectionUtils.newHashMap();
        params.put(DataUsageEvent.PARAM_TAG, "ProxiedIcon");
        params.put(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
        img.setDataUsageParams(params);
        ImageFetcher.getImageFetcher().fetchImage(img, new Image.ImageLoadCallback() {
            @Override
            public void onImageLoadSuccessful(Image img) {
                File iconFile = img.getCacheFile();
                if (!iconFile.exists()) {
                    return;
                }
                try {
                    mBuffered = new BufferedInputStream(new FileInputStream(iconFile));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    // Inside finally so that waiting readers are released even when opening the
                    // file throws; mBuffered then stays as it was.
                    notifyFetchFinish();
                }
            }

            @Override
            public void onImageLoadFailed(Image img) {
                notifyFetchFinish();
            }

            @Override
            public void onImageLoadCanceled(Image img) {
                notifyFetchFinish();
            }
        }, false);
    }
}
