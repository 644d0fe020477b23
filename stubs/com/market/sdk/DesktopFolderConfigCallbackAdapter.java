// Stand-in for the market SDK (com.market.sdk) desktop folder configuration answer sent through a ResultReceiver:
// the store side sends the configuration JSON, or the reason it has none, to the launcher's receiver.
package com.market.sdk;

import android.os.Bundle;
import android.os.ResultReceiver;

public class DesktopFolderConfigCallbackAdapter {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = 1;
    public static final String KEY_CONFIG = "config";
    public static final String KEY_ERROR = "error";

    /** Sends each answer to the launcher's receiver. */
    public static class ReceiverProxy {
        private final ResultReceiver mReceiver;

        public ReceiverProxy(ResultReceiver receiver) {
            mReceiver = receiver;
        }

        public void onSuccess(String config) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_CONFIG, config);
            mReceiver.send(RESULT_SUCCESS, bundle);
        }

        public void onError(String error) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_ERROR, error);
            mReceiver.send(RESULT_ERROR, bundle);
        }
    }
}
