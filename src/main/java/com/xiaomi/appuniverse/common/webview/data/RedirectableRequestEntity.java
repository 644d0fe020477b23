/*
 * Plain Gson-mapped holders for a URL request: Request carries the target, headers, limits and
 * callback name, Result carries what came back, and TrackParams carries tracking data attached to
 * a request.
 */
package com.xiaomi.appuniverse.common.webview.data;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class RedirectableRequestEntity {
    public static final int CODE_NON_HTTP_PROTOCOL = 1;
    public static final int CODE_REQUEST_FAILURE = -1;

    public static class Request {
        /**
         * The JSON key is spelled "callBack" with a capital B while the field is "callback", so
         * both spellings must be kept as they are.
         */
        @SerializedName("callBack")
        public String callback;
        @SerializedName("contentSizeLimit")
        public long contentSizeLimit = 1024 * 1024L;
        @SerializedName("headers")
        public Map<String, String> headers;
        @SerializedName("needContent")
        public boolean needContent = true;
        @SerializedName("redirectLimit")
        public int redirectLimit = 20;
        @SerializedName("trackParams")
        public TrackParams trackParams;
        @SerializedName("url")
        public String url;
    }

    public static class Result {
        @SerializedName("content")
        public String content;
        @SerializedName("lastUrl")
        public String lastUrl;
        @SerializedName("redirectCount")
        public int redirectCount = 0;
        /**
         * Starts at -1, the same value as CODE_REQUEST_FAILURE.
         */
        @SerializedName("statusCode")
        public int statusCode = -1;
        @SerializedName("url")
        public String url;
    }

    public static class TrackParams {
        @SerializedName("actionType")
        public String actionType;
        @SerializedName("configKey")
        public String configKey;
        @SerializedName("data")
        public Map<String, String> data;
    }
}
