// Stand-in for the market SDK (com.market.sdk) desktop recommendation answer sent through a ResultReceiver: the
// store side packs the recommendation (or its failure) into the result the launcher's receiver gets.
package com.market.sdk;

import android.os.Bundle;
import android.os.ResultReceiver;

public class DesktopRecommendCallbackAdapter {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final String KEY_RECOMMEND_INFO = "desktopRecommendInfo";

    /** Sends each answer to the launcher's receiver. */
    public static class ReceiverProxy {
        private final ResultReceiver mReceiver;

        public ReceiverProxy(ResultReceiver receiver) {
            mReceiver = receiver;
        }

        public void onLoadSuccess(DesktopRecommendInfo info) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(KEY_RECOMMEND_INFO, info);
            mReceiver.send(RESULT_SUCCESS, bundle);
        }

        public void onLoadFailed() {
            mReceiver.send(RESULT_FAILED, null);
        }
    }
}
