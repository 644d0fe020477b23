// Stand-in for the human-verification SDK (com.xiaomi.verificationsdk): shows the vendor's captcha and returns a
// token its server issued. That server can't be reached from here, so every check fails (onVerifyFail on the
// main thread) and no token is ever granted.
package com.xiaomi.verificationsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.verificationsdk.internal.VerifyError;
import com.xiaomi.verificationsdk.internal.VerifyResult;

/**
 * The setters only store values and return this for chaining; startVerify reads just the callback,
 * doing nothing when none is set, otherwise posting onVerifyFail with ERROR_SERVICE_UNAVAILABLE to
 * the main looper, so the failure arrives later even when called on the main thread, and a
 * callback set afterwards is not used; success and cancel are never reported.
 */
public class VerificationManager {
    /** Code of a check that could not run because the verification service is unavailable. */
    public static final int ERROR_SERVICE_UNAVAILABLE = -1;

    public interface VerifyResultCallback {
        void onVerifySucess(VerifyResult verifyResult);

        void onVerifyFail(VerifyError verifyError);

        void onVerifyCancel();
    }

    public static class VerifyDialogLayoutParams {
        public final int bgResId;
        public final int gravity;
        public final int width;
        public final int height;

        private VerifyDialogLayoutParams(Builder builder) {
            bgResId = builder.mBgResId;
            gravity = builder.mGravity;
            width = builder.mWidth;
            height = builder.mHeight;
        }

        public static class Builder {
            private int mBgResId;
            private int mGravity;
            private int mWidth;
            private int mHeight;

            public Builder setBgResId(int bgResId) {
                mBgResId = bgResId;
                return this;
            }

            public Builder setGravity(int gravity) {
                mGravity = gravity;
                return this;
            }

            public Builder setDialogWidth(int width) {
                mWidth = width;
                return this;
            }

            public Builder setDialogHeight(int height) {
                mHeight = height;
                return this;
            }

            public VerifyDialogLayoutParams build() {
                return new VerifyDialogLayoutParams(this);
            }
        }
    }

    private final Context mContext;
    private String mUserId;
    private String mKey;
    private String mAction;
    private boolean mForceVerify;
    private VerifyResultCallback mCallback;
    private VerifyDialogLayoutParams mPortraitLayoutParams;

    public VerificationManager(Context context) {
        mContext = context;
    }

    public void init() {
    }

    public VerificationManager setUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public VerificationManager setKey(String key) {
        mKey = key;
        return this;
    }

    public VerificationManager setAction(String action) {
        mAction = action;
        return this;
    }

    public VerificationManager setIsForceVerify(boolean forceVerify) {
        mForceVerify = forceVerify;
        return this;
    }

    public VerificationManager setVerifyResultCallback(VerifyResultCallback callback) {
        mCallback = callback;
        return this;
    }

    public VerificationManager setVerifyDialogPortraitLayoutParams(VerifyDialogLayoutParams params) {
        mPortraitLayoutParams = params;
        return this;
    }

    public void startVerify() {
        final VerifyResultCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onVerifyFail(new VerifyError(ERROR_SERVICE_UNAVAILABLE, "verification service unavailable"));
            }
        });
    }
}
