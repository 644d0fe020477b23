/*
 * Builds HTTP User-Agent strings by appending space-separated segments to a builder, and toString
 * filters the result to printable ASCII. getWithDefaultInfo caches one string built from the
 * system http.agent property.
 */
package com.xiaomi.appuniverse.common.network.connection;

import android.os.Build;

import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.TextUtils;

/**
 * UserAgentBuildHelper
 */

public class UserAgent {
    /**
     * Built lazily once with double-checked locking; volatile so other threads see the finished
     * string.
     */
    private volatile static String sInstance;
    private StringBuilder userAgentStr = new StringBuilder();

    private UserAgent() {
    }

    //userAgentInfo
    public static String getWithDefaultInfo() {
        if (sInstance == null) {
            synchronized (UserAgent.class) {
                if (sInstance == null) {
                    sInstance = new UserAgent().appendOriginUserAgent().toString();
                }
            }
        }
        return sInstance;
    }

    //Instantiate UserAgent
    public static UserAgent newUserAgent() {
        return new UserAgent();
    }

    /**
     * Appends the non-empty params; several are joined with "; " inside parentheses
     */
    public UserAgent append(Object... paramList) {
        if (paramList == null || paramList.length == 0) {
            return this;
        }
        StringBuilder builder = new StringBuilder();
        int count = 0;
        // Null and empty params are skipped. For example, append("Linux", null, "U") adds "(Linux;
        // U)", while append("x") adds plain "x" with no parentheses.
        for (Object param : paramList) {
            if (param == null || TextUtils.isEmpty(param.toString())) {
                continue;
            }
            count++;
            if (builder.length() != 0) {
                builder.append("; ");
            }
            builder.append(param.toString());
        }
        if (count == 0) {
            return this;
        }
        // A space separates this segment from any earlier content.
        if (!TextUtils.isEmpty(userAgentStr)) {
            userAgentStr.append(' ');
        }
        if (count > 1) {
            userAgentStr.append('(').append(builder).append(')');
        } else {
            userAgentStr.append(builder);
        }
        return this;
    }

    // client_info add market version info and web resource version
    public UserAgent appendMarketInfo() {
        return append("miappuniverse", Client.getMarketVersion(), WebResourceManager.getManager().getWebResVersion());
    }

    //Add previous agent info
    public UserAgent appendOriginUserAgent() {
        userAgentStr.append(System.getProperty("http.agent"));
        return this;
    }

    //Add system info
    public UserAgent appendSystemInfo() {
        return append("Linux", "U", "Android " + Build.VERSION.RELEASE, Client.getModel()+ " MIUI/" + Client.getMiuiVersion());
    }

    @Override
    public String toString() {
        String tempUAStr = userAgentStr.toString();

        if (TextUtils.isEmpty(tempUAStr)) {
            return "";
        }
        // Keeps only characters 0x20 to 0x7E, so non-ASCII model or version text is dropped rather
        // than put into the header.
        tempUAStr = tempUAStr.replaceAll("[^\\u0020-\\u007e]", ""); // 过滤掉特殊字符，基于HTTP头规范
        return tempUAStr;
    }
}
