// Stand-in for the human-verification SDK (com.xiaomi.verificationsdk): why a check failed.
package com.xiaomi.verificationsdk.internal;

public class VerifyError {
    private final int mCode;
    private final String mMsg;

    public VerifyError(int code, String msg) {
        mCode = code;
        mMsg = msg;
    }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }
}
