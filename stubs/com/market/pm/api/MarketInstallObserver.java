// Stand-in for the market SDK (com.market.pm.api): carries install results between the caller of the market
// install service and the service, over a ResultReceiver.
package com.market.pm.api;

import android.os.Bundle;
import android.os.ResultReceiver;

public class MarketInstallObserver extends ResultReceiver {
    static final int RESULT_INSTALLED = 1;
    static final int RESULT_REFUSED = 2;
    static final int RESULT_SERVICE_DEAD = 3;
    static final String KEY_PACKAGE_NAME = "packageName";
    static final String KEY_CODE = "code";

    private final InstallCallback mCallback;

    /** The caller's side: results the service sends reach callback (which may be null). */
    public MarketInstallObserver(InstallCallback callback) {
        super(null);
        mCallback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mCallback == null) {
            return;
        }
        String packageName = resultData != null ? resultData.getString(KEY_PACKAGE_NAME) : null;
        int code = resultData != null ? resultData.getInt(KEY_CODE) : 0;
        switch (resultCode) {
            case RESULT_INSTALLED:
                mCallback.packageInstalled(packageName, code);
                break;
            case RESULT_REFUSED:
                mCallback.onRefuseInstall(packageName, code);
                break;
            case RESULT_SERVICE_DEAD:
                mCallback.onServiceDead();
                break;
            default:
                break;
        }
    }

    /** The service's side: reports to the caller through the receiver it was given. */
    public static class ReceiverObserver implements InstallCallback {
        private final ResultReceiver mReceiver;

        public ReceiverObserver(ResultReceiver receiver) {
            mReceiver = receiver;
        }

        @Override
        public void packageInstalled(String packageName, int code) {
            send(RESULT_INSTALLED, packageName, code);
        }

        @Override
        public void onServiceDead() {
            send(RESULT_SERVICE_DEAD, null, 0);
        }

        @Override
        public void onRefuseInstall(String packageName, int reason) {
            send(RESULT_REFUSED, packageName, reason);
        }

        private void send(int resultCode, String packageName, int code) {
            if (mReceiver == null) {
                return;
            }
            Bundle data = new Bundle();
            data.putString(KEY_PACKAGE_NAME, packageName);
            data.putInt(KEY_CODE, code);
            mReceiver.send(resultCode, data);
        }
    }

    /** Reports a session install's result to the receiver that came with the session's intent. */
    public static class ResultReceiverObserver extends ReceiverObserver {
        public ResultReceiverObserver(ResultReceiver receiver) {
            super(receiver);
        }
    }
}
