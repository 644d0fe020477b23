// Stand-in for the human-verification SDK (com.xiaomi.verificationsdk): a passed check and its token.
package com.xiaomi.verificationsdk.internal;

public class VerifyResult {
    private final String mToken;

    public VerifyResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
