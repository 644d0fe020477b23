package com.xiaomi.xmsf.account;

import com.xiaomi.appuniverse.AppConfig;

/**
 * Stand-in for the system account service's constants that LoginManager reads: the service id it
 * asks the AccountManager for tokens of. No authenticator of account type "com.xiaomi" is present
 * here, so the requests never yield a token and the app stays not signed in.
 */
public final class Constants {
    public static final String DEFAULT_SERVICE_ID = AppConfig.PRODUCT_SERVICE_ID;

    private Constants() {
    }
}
