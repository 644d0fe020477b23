package com.xiaomi.appuniverse.data;

import com.xiaomi.appuniverse.util.Coder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

/**
 * Signs a request by its path and parameters: the path, then every non-empty "name=value" of the
 * query sorted by name, joined by '&', hashed with MD5 and upper-cased, travels as the "sign"
 * parameter. A url that cannot be parsed is not signed.
 */
public class SignatureUtil {
    private static final String PARAM_SIGN = "sign";

    public static String getSignituredUrl(String url) {
        return getSignituredUrl(url, url);
    }

    /**
     * Appends the signature of urlForSign to url.
     */
    public static String getSignituredUrl(String url, String urlForSign) {
        String sign = sign(urlForSign);
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (sign == null || httpUrl == null) {
            return url;
        }
        return httpUrl.newBuilder().setQueryParameter(PARAM_SIGN, sign).build().toString();
    }

    /**
     * Adds the signature of urlWithParams (the request url carrying all form fields) to the form.
     */
    public static void getSignaturedParams(FormBody.Builder formBodyBuilder, String urlWithParams) {
        String sign = sign(urlWithParams);
        if (formBodyBuilder != null && sign != null) {
            formBodyBuilder.add(PARAM_SIGN, sign);
        }
    }

    private static String sign(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        List<String> pairs = new ArrayList<>();
        for (String name : httpUrl.queryParameterNames()) {
            if (PARAM_SIGN.equals(name)) {
                continue;
            }
            String value = httpUrl.queryParameter(name);
            if (value != null && !value.isEmpty()) {
                pairs.add(name + "=" + value);
            }
        }
        Collections.sort(pairs);
        pairs.add(0, httpUrl.encodedPath());
        return Coder.encodeMD5(String.join("&", pairs)).toUpperCase();
    }
}
