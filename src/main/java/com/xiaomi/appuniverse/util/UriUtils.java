/*
 * Reads, adds, replaces and removes query parameters in URL and deep-link strings, and builds
 * image, digest and joined-path strings from them. Parameter reads go through getParameterFetcher,
 * which picks one of two UriParameterFetcher implementations: one backed by a parsed Intent for
 * "#Intent;...;end" links, and one backed by the query of a parsed Uri. The
 * appendParameter(String, ...) family ends in appendParameter2, which replaces an existing key or
 * adds a new one. appendParameterIfMissing, updateParameter and the JSON form of appendParameters
 * build on it. Most methods catch exceptions, log them, and return a default, an empty string or
 * the input instead of throwing.
 */
package com.xiaomi.appuniverse.util;

import android.content.Intent;
import android.net.Uri;

import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.HostConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public class UriUtils {
    
    private static final String TAG = "UriUtils";
    
    public static final String SCHEME_MARKET = "market";
    public static final String SCHEME_MI_MARKET = "miappuniverse";
    
    private UriUtils() {

    }
    
    /**
     * Typed lookup of a named parameter, where each getter returns defValue when the parameter
     * cannot be found or read.
     */
    public interface UriParameterFetcher {
        public boolean getBoolean(String name, boolean defValue);
        public int getInt(String name, int defValue);
        public long getLong(String name, long defValue);
        public String getString(String name, String defValue);
    }
    
    /**
     * Reads parameters from the query of a Uri parsed once in the constructor, with any exception
     * turned into the default value.
     */
    private static class HierarchicalUriParameterFetcher implements UriParameterFetcher {
        
        private Uri uri;
        /**
         * Query names are fetched lazily on the first lookup and reused, so each getter can reject
         * an absent key before asking the Uri for its value.
         */
        private Set<String> queryNames = null;
        private final AtomicBoolean queryNamesInited = new AtomicBoolean(false);

        public HierarchicalUriParameterFetcher(String url) {
            this.uri = Uri.parse(url);
        }

        /**
         * Runs the lookup at most once: the flag is set before getQueryParameterNames is called,
         * so if that call throws, queryNames stays null and every later lookup returns its
         * default.
         */
        private void ensureInitQueryNames() {
            if (queryNamesInited.get() || ! CollectionUtils.isEmpty(queryNames))  {
                return;
            }
            queryNamesInited.set(true);

            queryNames = uri.getQueryParameterNames();
        }

        @Override
        public boolean getBoolean(String name, boolean defValue) {
            try {
                ensureInitQueryNames();

                if (CollectionUtils.isEmpty(queryNames) || ! queryNames.contains(name)) {
                    return defValue;
                }

                String value = uri.getQueryParameter(name);
                if (value != null) {
                    // Boolean.parseBoolean is true only for "true" in any case, so a present value
                    // such as "1" or "yes" gives false rather than defValue.
                    return Boolean.parseBoolean(value);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return defValue;
        }

        @Override
        public int getInt(String name, int defValue) {
            try {
                ensureInitQueryNames();

                if (CollectionUtils.isEmpty(queryNames) || ! queryNames.contains(name)) {
                    return defValue;
                }

                String value = uri.getQueryParameter(name);
                if (value != null) {
                    // A non-numeric value such as "abc" throws NumberFormatException, which the
                    // catch below logs before defValue is returned.
                    return Integer.parseInt(value);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return defValue;
        }

        @Override
        public long getLong(String name, long defValue) {
            try {
                ensureInitQueryNames();

                if (CollectionUtils.isEmpty(queryNames) || ! queryNames.contains(name)) {
                    return defValue;
                }

                String value = uri.getQueryParameter(name);
                if (value != null) {
                    return Long.parseLong(value);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return defValue;
        }

        @Override
        public String getString(String name, String defValue) {
            try {
                ensureInitQueryNames();

                if (CollectionUtils.isEmpty(queryNames) || ! queryNames.contains(name)) {
                    return defValue;
                }

                String value = uri.getQueryParameter(name);
                if (value == null) {
                    return defValue;
                }
                return value;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return defValue;
        }
    };
    
    /**
     * Reads parameters as Intent extras through ExtraParser, for links that Intent.parseUri could
     * turn into an Intent.
     */
    private static class IntentUriParameterFetcher implements UriParameterFetcher {
        
        private Intent intent;
        public IntentUriParameterFetcher(Intent intent) {
            this.intent = intent;
        }

        @Override
        public boolean getBoolean(String name, boolean defValue) {
            return ExtraParser.getBooleanFromIntent(intent, name, defValue);
        }

        @Override
        public int getInt(String name, int defValue) {
            return ExtraParser.getIntFromIntent(intent, name, defValue);
        }

        @Override
        public long getLong(String name, long defValue) {
            return ExtraParser.getLongFromIntent(intent, name, defValue);
        }

        @Override
        public String getString(String name, String defValue) {
            return ExtraParser.getStringFromIntent(intent, name, defValue);
        }
    };
    
    /**
     * Picks the fetcher from the string's shape. A link that ends in ";end" and contains
     * "#Intent;" is parsed into an Intent, and anything else, or any link whose parse fails or
     * yields null, falls back to the query-based fetcher.
     */
    public static UriParameterFetcher getParameterFetcher(String url) {
        if (TextUtils.isEmpty(url)) {
            // An empty or null url still gets a fetcher over "", so callers never get null and
            // receive their defaults.
            return new HierarchicalUriParameterFetcher("");
        }
        
        Intent intent = null;
        try {
            if (url.endsWith(";end") && url.contains("#Intent;")) {
                if (url.startsWith("intent:")) {
                    // sometimes our dp is end with ";end", for example, intent:#Intent;scheme=xxx;package=xxx;component=xxx;end for jump xxx.apk
                    // sometimes our dp is end with query, format like mimarket://mainPage?from=notification#Intent;end
                    // intentMode with URI_INTENT_SCHEME can parse dp like intent:#Intent;scheme=xxx;package=xxx;component=xxx;end for jump xxx.apk
                    // intentMode with URI_ANDROID_APP_SCHEME can not parse dp like intent:#Intent;scheme=xxx;package=xxx;component=xxx;end for jump xxx.apk
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } else {
                    // like mimarket://mainPage?from=notification#Intent;end
                    intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + ": " + url, e);
        }

        return intent != null ? new IntentUriParameterFetcher(intent) : new HierarchicalUriParameterFetcher(url);
    }

    /**
     * Builds a bare query string with no leading "?": "&" goes in only when the builder already
     * has text. If the encoding name is unsupported, "key=" is left with no value.
     */
    public static StringBuilder appendParameter(StringBuilder url, String key, String value, String urlEncoding) {
        if (url.length() > 0) {
            url.append("&");
        }
        url.append(key).append("=");
        try {
            url.append(URLEncoder.encode(value, urlEncoding));
        } catch (UnsupportedEncodingException uee) {
            // ignore
        }
        return url;
    }
    
    @Deprecated
    public static String getDigest(URL url) {
        int len = url.getProtocol().length() + 1;
        
        if (url.getAuthority() != null && url.getAuthority().length() > 0) {
            len += url.getAuthority().length() + 2;
        }
        if (url.getPath() != null) {
            len += url.getPath().length();
        }
        StringBuilder sb = new StringBuilder(len);
        sb.append(url.getProtocol());
        sb.append(":");
        if (url.getAuthority() != null) {
            sb.append("//");
            sb.append(url.getAuthority());
        }
        String path = url.getPath();
        if (path != null) {
            sb.append(path);
        }
        
        return sb.toString();
    }

    public static StringBuilder appendParameter(StringBuilder url, String key, String value) {
        return appendParameter(url, key, value, '&');
    }
    
    /**
     * Appends key and value without any encoding, and adds the separator only when the builder is
     * non-empty.
     */
    public static StringBuilder appendParameter(StringBuilder url, String key, String value, char seperator) {
        if (url.length() > 0) {
            url.append(seperator);
        }
        url.append(key).append("=").append(value);
        return url;
    }

    /**
     * Value is URL-encoded and an existing key is replaced, following appendParameter2.
     */
    public static String appendParameter(String url, String key, Object value) {
        return appendParameter2(url, key, value, true);
    }
    
    /**
     * Returns null, not "", when the parsed Uri has no host; "" only comes back after an exception
     * outside debug builds.
     */
    public static String getHost(String dp) {
        try {
            return Uri.parse(dp).getHost();
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
            return "";
        }
    }
    
    /**
     * Any scheme is accepted, including a custom one such as "market". A string with no scheme
     * gives "".
     */
    public static String getScheme(String dp) {
        try {
            String scheme = Uri.parse(dp).getScheme();
            return scheme == null ? "" : scheme;
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
            return "";
        }
    }
    
    public static String getDigest(String dp) {
        if (TextUtils.isEmpty(dp)) {
            return "null";
        }
        int queryStart = dp.indexOf("?");
        if (queryStart > -1) {
            dp = dp.substring(0, queryStart);
        }
        return dp;
    }

    public static String getStringParameter(String url, String name) {
        return getParameterFetcher(url).getString(name, "");
    }
    
    /**
     * Returns the text that follows param, up to the next "&". With "a=1&b=2&c=3" and param "b=",
     * startIndex is 6. With trimEnd, the search for "&" starts at 6, finds 7, and gives "2".
     * Without trimEnd, the first "&" in the whole string is at 3, which is below 6, so the rest
     * "2&c=3" is returned.
     */
    public static String getSpecialStr(String orginalStr, String param, boolean trimEnd) {
        if (TextUtils.isEmpty(orginalStr)) {
            return orginalStr;
        }
        if (TextUtils.isEmpty(param)) {
            return orginalStr;
        }

        int paramIndex = orginalStr.indexOf(param);
        if (paramIndex == -1) {
            return "";
        }
        int startIndex = paramIndex + param.length();
        // When no "&" is found, endIndex is -1, which is below startIndex, so the substring runs
        // to the end.
        int endIndex = trimEnd ? orginalStr.indexOf("&", startIndex) : orginalStr.indexOf("&");
        return endIndex < startIndex ? orginalStr.substring(startIndex) : orginalStr.substring(startIndex, endIndex);
    }

    public static int getIntParameter(String url, String name, int defValue) {
        return getParameterFetcher(url).getInt(name, defValue);
    }
    
    public static boolean getBooleanParameter(String url, String name, boolean defValue) {
        return getParameterFetcher(url).getBoolean(name, defValue);
    }
    
    public static String getTargetPage(Uri uri) {
        if (uri == null) {
            return "";
        }
        String host = uri.getHost();
        List<String> paths = uri.getPathSegments();
        if (!paths.isEmpty()) {
            return paths.get(0);
        }
        return host;
    }
    
    public static String getDynamicImageUrl(String dynamicImageHost, String staticImageHost) {
        if (TextUtils.isEmpty(dynamicImageHost)) {
            return HostConfig.getImageHost();
        } else {
            return dynamicImageHost + staticImageHost;
        }
    }
    
    /**
     * Absolute URLs pass through unchanged. A relative path gets a size-and-quality prefix: with
     * width 300, height 200 and quality 80 the result is host + "webp/l300q80/" + imageUrl. With
     * both sizes at 0 or below it is host + "webp/q80/" + imageUrl.
     */
    public static String getImageUrl(String hostPrefix, String imageUrl, int width, int height, int quality) {
        if (isAbsoluteUrl(imageUrl)) {
            return imageUrl;
        }
        String sourceHost = TextUtils.isEmpty(hostPrefix) ? HostConfig.getImageThumbnail() : hostPrefix;
        String host = sourceHost + "webp/";
        if (width > 0 || height > 0) {
            // Only the larger of the two dimensions is kept, after "l".
            host += "l" + (width > height ? width : height);
        }
        host += "q" + quality;
        return host + "/" + imageUrl;
    }
    
    public static String getImageUrl(String imageUrl, int width, int height, int quality) {
        return getImageUrl("", imageUrl, width, height, quality);
    }
    
    public static boolean isAbsoluteUrl(String url) {
        return url != null && (url.startsWith("http") || url.startsWith("https"));
    }

    /**
     * Uri.Builder encodes each key and value, appends them after any existing query, and does not
     * replace keys already present. A null map value becomes the text "null". Parse failure gives
     * "".
     */
    public static String appendParameters(String url, Map<String, ?> parameters) {
        if (url == null || TextUtils.isEmpty(url)) {
            return "";
        }
        if (parameters == null || parameters.isEmpty()) {
            return url;
        }
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, ?> entry : parameters.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return builder.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    public static String appendParameter2(String url, String key, Object value, boolean encoding) {
        return appendParameter2(url, key, value, encoding, false);
    }

    /**
     * Adds key=value, or replaces the value when the key is already in the query. Null or empty
     * url gives "". A null or empty key or value leaves url unchanged.
     */
    public static String appendParameter2(String url, String key, Object value, boolean encoding, boolean escape)
    {
        if (TextUtils.isEmpty(url))
        {
            return "";
        }
        if (!TextUtils.isEmpty(key) && value != null && !TextUtils.isEmpty(String.valueOf(value)))
        {
            String val = value.toString();
            if (encoding)
            {
                try
                {
                    // Uri.encode writes a space as "%20", while URLEncoder writes it as "+", so
                    // escape chooses which form the target expects.
                    if (escape)
                    {
                        val = Uri.encode(val);
                    }
                    else
                    {
                        val = URLEncoder.encode(val, "UTF-8");
                    }
                }
                catch (UnsupportedEncodingException ex)
                {
                    Log.e(TAG, ex.toString());
                }
            }
            try
            {
                // The key goes into the regex unquoted and the match ignores case. If the key is
                // not a valid pattern, the catch below leaves url as it was.
                if (url.matches("(?i).*[?&]" + key + "=.*"))
                {
                    url = url.replaceAll("(?<=[&?])" + key + "=[^&]*", Matcher.quoteReplacement(key + "=" + val));
                }
                else
                {
                    url += (url.contains("?") ? "&" : "?") + key + "=" + val;
                }
            }
            catch (PatternSyntaxException ex)
            {
                Log.e(TAG, ex.toString());
            }
        }

        return url;
    }

    /**
     * Accepts only the SCHEME_MI_MARKET scheme, matched case-sensitively, with a host listed in
     * the client config's back-URL whitelist. Any exception makes it false.
     */
    public static boolean isDetailUriValid(String dp) {
        if (TextUtils.isEmpty(dp)) {
            return false;
        }
        boolean canBack = false;
        try {
            Uri uri = Uri.parse(dp);
            canBack = UriUtils.SCHEME_MI_MARKET.equals(uri.getScheme())
                    && ClientConfig.get().backUrlWhiteList.contains(uri.getHost());
        } catch (Exception e) {
            Log.e(TAG, "exception when back to target url: " + dp, e);
        }
        return canBack;
    }

    public static String appendParameters(String url, JSONObject parameters) {
        return appendParameters(url, parameters, true);
    }

    /**
     * Each JSON key goes through appendParameter, so values are encoded and existing keys
     * replaced. Empty values are skipped there.
     */
    public static String appendParameters(String url, JSONObject parameters, Boolean overwrite) {
        if (url == null || TextUtils.isEmpty(url)) {
            return "";
        }
        if (parameters == null || !parameters.keys().hasNext()) {
            return url;
        }
        try {
            String resultStr = url;
            Iterator<String> iterator = parameters.keys();
            Map<String, String> map = new HashMap<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = parameters.optString(key);
                // With overwrite false, a key is skipped if its text appears anywhere in the
                // original url. This is a substring test, so key "id" is also skipped when the url
                // holds "pid=".
                if (url.contains(key) && !overwrite) {
                    continue;
                }
                resultStr = appendParameter(resultStr, key, value);
            }
            return resultStr;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * A key that is present but has an empty value counts as missing. appendParameter then
     * replaces that empty value instead of adding a second pair.
     */
    public static String appendParameterIfMissing(String url, String key, Object value) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            return url;
        }
        String existedValue = getStringParameter(url, key);
        if (!TextUtils.isEmpty(existedValue)) {
            return url;
        }
        return appendParameter(url, key, value);
    }

    /**
     * @deprecated Use {@link #appendParameter(String, String, Object)} instead.
     *
     * @param url The path to which the parameter will be appended.
     * @param key The key of the parameter.
     * @param value The value of the parameter.
     * @return The modified URL with the appended parameter, or an empty string if the url is empty
     *         or an error occurs during parsing.
     */
    @Deprecated
    public static String appendParameterOld(String url, String key, Object value) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (TextUtils.isEmpty(key) || value == null || TextUtils.isEmpty(String.valueOf(value))) {
            return url;
        }
        try {
            Uri uri = Uri.parse(url);
            String existing = uri.getQueryParameter(key);
            if (existing == null) {
                return url + (uri.getQuery() == null || uri.getQuery().isEmpty() ? "?" : "&") + key + "=" + URLEncoder.encode(value.toString(), "UTF-8");
            }
            return url;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    public static boolean isIpHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return InetAddressUtils.isIpAddress(url);
    }

    /**
     * Returns null, not an empty map, when no pair is found. Splitting is done on the encoded
     * query, and each key and value is decoded afterwards. Items without exactly one "=", such as
     * "flag" or "a=b=c", are dropped, and a later
     * duplicate key overwrites an earlier one.
     */
    public static HashMap<String, String> parseParameters(String url) {
        // Exceptions below are caught before endSection, so each beginSection here gets its
        // matching end.
        Trace.beginSection("parseParameters");
        HashMap<String, String> parameters = null;
        try {
            Uri uri = Uri.parse(url);
            String query = uri.getEncodedQuery();
            if (!TextUtils.isEmpty(query)) {
                String[] params = query.split("&");
                if (params != null) {
                    for (String param : params) {
                        // split drops trailing empty strings, so "k=" gives one part and is
                        // skipped like "flag".
                        String[] keyAndValue = param.split("=");
                        if (keyAndValue != null && keyAndValue.length == 2) {
                            if (parameters == null) {
                                parameters = new HashMap<>();
                            }
                            parameters.put(Uri.decode(keyAndValue[0]), Uri.decode(keyAndValue[1]));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parseParameters, error: " + e.toString());
        }
        Trace.endSection();
        return parameters;
    }
    
    /**
     * Exact, case-sensitive comparison against the two scheme constants; "Market" is rejected.
     */
    public static boolean isValidScheme(String scheme) {
        return android.text.TextUtils.equals(scheme, SCHEME_MARKET) || android.text.TextUtils.equals(scheme, SCHEME_MI_MARKET);
    }

    /**
     * Removes the keys one at a time, feeding each result into the next call. Null url gives "",
     * and a null set returns url unchanged.
     */
    public static String removeParameters(String url, Set<String> parameters) {
        if (android.text.TextUtils.isEmpty(url)) {
            return "";
        }
        if (parameters == null) {
            return url;
        }
        String result = url;
        for (String parameter : parameters) {
            result = removeParameter(result, parameter);
        }
        return result;
    }

    public static String removeParameter(String url, String key) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (TextUtils.isEmpty(key)) {
            return url;
        }

        try {
            Uri uri = Uri.parse(url);
            String value = uri.getQueryParameter(key);
            if (value != null) {
                // The decoded value is encoded again with URLEncoder so it can match the raw text.
                // If the url encodes it another way, such as "%20" for a space, nothing matches
                // and url is returned unchanged.
                value = URLEncoder.encode(value, "utf-8");
                String followedPair = key + "=" + value + "&";
                int position = url.indexOf(followedPair);
                if (position > 0) {
                    return url.substring(0, position) + url.substring(position + followedPair.length(), url.length());
                } else {
                    String lastPair = "&" + key + "=" + value;
                    position = url.indexOf(lastPair);
                    if (position > 0) {
                        return url.substring(0, position);
                    }

                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, e.getMessage(), e);
        }
        return url;
    }

    /**
     * Changes only keys that already exist, by removing the pair and appending it again; an absent
     * key leaves url untouched.
     */
    public static String updateParameter(String url, String key, String newvalue) {
        String originValue = Uri.parse(url).getQueryParameter(key);
        if (originValue != null) {
            return appendParameter(removeParameter(url, key), key, newvalue);
        } else {
            return url;
        }
    }

    /**
     * Joins with exactly one slash: "a/" and "/b" give "a/b". The empty checks come first so
     * charAt never runs on an empty string.
     */
    public static String connect(String protocol, String pageName) {
        if (TextUtils.isEmpty(protocol)) {
            return pageName;
        }
        if (TextUtils.isEmpty(pageName)) {
            return protocol;
        }

        String uri = protocol.charAt(protocol.length()-1) == '/' ? protocol.substring(0, protocol.length()-1) : protocol;
        uri += "/";
        uri += pageName.charAt(0) == '/' ? pageName.substring(1) : pageName;
        return uri;
    }

    public static Uri getFileUri(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * True only when the intent's data Uri has a non-empty value for paramName. A null data Uri or
     * an opaque Uri throws inside the try, which makes the result false.
     */
    public static boolean checkParamExist(Intent intent, String paramName) {
        if (intent == null) {
            return false;
        }

        boolean exist = false;
        try {
            Uri uri = intent.getData();
            String value = uri.getQueryParameter(paramName);
            if (!TextUtils.isEmpty(value)) {
                exist = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception when check dp url: " + paramName, e);
        }
        return exist;
    }

    public static String downgradeToHttp(String url) {
        return url.replaceFirst("(?i)^(https://)", "http://");
    }

    /**
     * Returns null both when the key is absent and when the lookup throws, for example on an
     * opaque Uri.
     */
    public static String getQueryParameterSafe(Uri uri, String key) {
        String result = null;
        try {
            result = uri.getQueryParameter(key);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }
}
