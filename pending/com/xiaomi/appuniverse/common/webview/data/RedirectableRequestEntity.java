package com.xiaomi.appuniverse.common.webview.data;

import com.google.gson.q.c;

import java.util.Map;

/**
 * Result codes; CODE_REQUEST_FAILURE has the same value as Result.statusCode's default, so an
 * unset status reads as a failure.
 */
public class RedirectableRequestEntity {
    public static final int CODE_NON_HTTP_PROTOCOL = 1;
    public static final int CODE_REQUEST_FAILURE = -1;

    public static class Request {
        @c("callBack")
        public String callback;
        @c("contentSizeLimit")
        public long contentSizeLimit = 1024 * 1024L;
        @c("headers")
        public Map<String, String> headers;
        @c("needContent")
        public boolean needContent = true;
        @c("redirectLimit")
        public int redirectLimit = 20;
        @c("trackParams")
        public TrackParams trackParams;
        @c("url")
        public String url;
    }

    public static class Result {
        @c("content")
        public String content;
        @c("lastUrl")
        public String lastUrl;
        @c("redirectCount")
        public int redirectCount = 0;
        /**
         * Stays -1 unless a real status is written.
         */
        @c("statusCode")
        public int statusCode = -1;
        @c("url")
        public String url;
    }

    public static class TrackParams {
        @c("actionType")
        public String actionType;
        @c("configKey")
        public String configKey;
        @c("data")
        public Map<String, String> data;
    }
}
