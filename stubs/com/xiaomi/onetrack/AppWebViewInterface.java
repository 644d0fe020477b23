// Stand-in for the OneTrack analytics SDK (com.xiaomi.onetrack): the JavaScript bridge web pages track through;
// their events are dropped like the app's own.
package com.xiaomi.onetrack;

import android.webkit.JavascriptInterface;

public class AppWebViewInterface {
    private final OneTrack mOneTrack;

    public AppWebViewInterface(OneTrack oneTrack) {
        mOneTrack = oneTrack;
    }

    @JavascriptInterface
    public void track(String eventName, String paramsJson) {
    }
}
