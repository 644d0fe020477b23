// Stand-in for the account service's device signing (com.xiaomi.passport): signs data with the device's account
// key. This device has no account service, so the answer is always "unsupported" and no signature is made.
package com.xiaomi.passport;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class SecurityDeviceSignManager {

    /** A finished task whose bundle carries KEY_BOOLEAN_RESULT false with an error code and message. */
    public static FutureTask<Bundle> sign(Context context, String data, Bundle options) {
        FutureTask<Bundle> task = new FutureTask<>(new Callable<Bundle>() {
            @Override
            public Bundle call() {
                Bundle result = new Bundle();
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "no account service on this device");
                return result;
            }
        });
        task.run();
        return task;
    }
}
