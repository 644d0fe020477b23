/*
 * Holds fixed settings for the app: the content and file provider authorities, the app type taken
 * from Constants, the market key and id, a product service id, the app name and a log tag prefix.
 */
package com.xiaomi.appuniverse;

import com.xiaomi.appuniverse.util.Constants;

public class AppConfig {

    public static final String SHARE_FILE_AUTHORITY = "com.xiaomi.appuniverse.fileprovider";
    public static final String FILE_AUTHORITY = "com.xiaomi.appuniverse.files";
    public static final String AUTHORITY = "com.xiaomi.appuniverse.dbcache";

    public static final int APP_TYPE = Constants.AppType.TYPE_MARKET;

    public static final String MARKET_APP_KEY = "YOUR_MARKET_APP_KEY";
    public static final String MARKET_APP_ID = "YOUR_MARKET_APP_ID";
    public static final String PRODUCT_SERVICE_ID = "appmarket";

    public static final String APP_NAME = "miappuniverse";

    public static final String TAG = "Appuniverse-";

}
