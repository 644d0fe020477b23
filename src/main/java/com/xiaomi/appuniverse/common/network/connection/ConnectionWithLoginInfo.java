/*
 * A connection that marks itself as needing login. When the user was logged in at construction, it
 * adds the account's user id and service token as a Cookie header to the built request. The login
 * state is read once in the constructor, so a later login or logout does not change what this
 * instance sends.
 */
package com.xiaomi.appuniverse.common.network.connection;

import android.text.TextUtils;

import com.xiaomi.xmsf.account.LoginManager;

import java.net.URL;

import okhttp3.Request;

public class ConnectionWithLoginInfo extends Connection {
    private static final String TAG = "ConnectionWithLoginInfo";
    private int mLoginStatus;

    ConnectionWithLoginInfo(String url) {
        super(url);
        mLoginStatus = 0;
        // The value from hasLogin is stored as it is; only the value 1 leads to cookies being
        // attached later.
        mLoginStatus = LoginManager.getManager().hasLogin();
        needLogin = true;
    }

    @Override
    protected boolean checkURL(URL url) {
        // Any URL with a non-empty query string is rejected here, before the parent's checks run.
        if (!TextUtils.isEmpty(url.getQuery())) {
            return false;
        }
        return super.checkURL(url);
    }

    @Override
    protected void onRequestCreated(Request.Builder builder) throws ConnectionException {
        super.onRequestCreated(builder);
        if (1 == mLoginStatus) {
            String cUserId = LoginManager.getManager().getCUserId();
            String serviceToken = LoginManager.getManager().getServiceToken();
            // A logged-in state with no service token stops the request with AUTH_ERROR rather
            // than sending it without credentials.
            if (TextUtils.isEmpty(serviceToken)) {
                throw new ConnectionException(NetworkError.AUTH_ERROR);
            }
            StringBuilder userIdBuilder = new StringBuilder();
            userIdBuilder.append("cUserId=");
            userIdBuilder.append(cUserId);
            String userIdCookie = userIdBuilder.toString();
            StringBuilder tokenBuilder = new StringBuilder();
            tokenBuilder.append("serviceToken=");
            tokenBuilder.append(serviceToken);
            String tokenCookie = tokenBuilder.toString();
            StringBuilder cookie = new StringBuilder();
            cookie.append(userIdCookie);
            cookie.append("; ");
            cookie.append(tokenCookie);
            // The two cookies are joined with "; ", for example cUserId=abc; serviceToken=xyz.
            builder.addHeader("Cookie", cookie.toString());
        }
    }
}
