// Stand-in for the market SDK's desktop folder config callback (com.market.sdk): the market service answers a
// launcher's folder config request through the ResultReceiver the launcher passed, with the result codes and keys
// below.
package com.market.sdk;

import android.os.Bundle;
import android.os.ResultReceiver;

public class DesktopFolderConfigCallbackAdapter {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final String KEY_CONFIG = "config";
    public static final String KEY_ERROR = "error";

    /** The service's side: sends the answer to the receiver; a null receiver is told nothing. */
    public static class ResultProxy {
        private final ResultReceiver mReceiver;

        public ResultProxy(ResultReceiver receiver) {
            mReceiver = receiver;
        }

        /** config: the folder config as the server gave it (JSON). */
        public void onSuccess(String config) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_CONFIG, config);
            send(RESULT_SUCCESS, bundle);
        }

        public void onFailed(String error) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_ERROR, error);
            send(RESULT_FAILED, bundle);
        }

        private void send(int resultCode, Bundle bundle) {
            if (mReceiver != null) {
                mReceiver.send(resultCode, bundle);
            }
        }
    }
}
