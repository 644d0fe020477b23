// Stand-in for the market SDK (com.market.sdk.utils): holds the application context the SDK works with.
package com.market.sdk.utils;

import android.content.Context;

public class AppGlobal {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
