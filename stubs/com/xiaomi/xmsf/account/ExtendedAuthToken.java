package com.xiaomi.xmsf.account;

import android.text.TextUtils;

/**
 * Stand-in for the system account service's extended token: the token string an authenticator
 * returns carries the service token and its security key, written here as "authToken,security".
 * Nothing in this build issues such a token (no "com.xiaomi" authenticator), so LoginManager only
 * parses one when a test or a real authenticator supplies it.
 */
public final class ExtendedAuthToken {
    public final String authToken;
    public final String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    /**
     * A token without a comma is all auth token, with no security key; null for an empty one.
     */
    public static ExtendedAuthToken parse(String token) {
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        int comma = token.indexOf(',');
        if (comma < 0) {
            return new ExtendedAuthToken(token, null);
        }
        return new ExtendedAuthToken(token.substring(0, comma), token.substring(comma + 1));
    }
}
