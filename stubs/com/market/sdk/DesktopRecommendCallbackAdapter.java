// Stand-in for the market SDK's desktop recommendation callback (com.market.sdk): the market service answers a
// launcher's folder recommendation request through the ResultReceiver the launcher passed, with the result codes
// and key below.
package com.market.sdk;

import android.os.Bundle;
import android.os.ResultReceiver;

public class DesktopRecommendCallbackAdapter {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final String KEY_RECOMMEND_INFO = "desktopRecommendInfo";

    /** The service's side: sends the answer to the receiver; a null receiver is told nothing. */
    public static class ResultProxy {
        private final ResultReceiver mReceiver;

        public ResultProxy(ResultReceiver receiver) {
            mReceiver = receiver;
        }

        public void onLoadSuccess(DesktopRecommendInfo info) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(KEY_RECOMMEND_INFO, info);
            send(RESULT_SUCCESS, bundle);
        }

        public void onLoadFailed() {
            send(RESULT_FAILED, new Bundle());
        }

        private void send(int resultCode, Bundle bundle) {
            if (mReceiver != null) {
                mReceiver.send(resultCode, bundle);
            }
        }
    }
}
