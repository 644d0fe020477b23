/*
 * Sends one HTTP request per call through OkHttp and records the outcome on the instance. A call
 * runs request, then requestUnsafe, which checks user consent and connectivity, fixes the final
 * URL and parameters, and builds a form body for POST. It then calls innerRequestOkHttp, which
 * builds the Request, executes it, maps the status code to a NetworkError and streams a 200 body
 * into the caller's OutputStream. requestString, requestJSON and requestFile wrap this with an
 * in-memory buffer or a file, and requestAsync runs requestString on a shared executor. Status
 * code, headers, body string, JSON and error message stay in fields for the getters to read
 * afterwards.
 */
package com.xiaomi.appuniverse.common.network.connection;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.network.milink.ProtocolTag;
import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager;
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.ParamConfig;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.model.ResultCallback;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NetworkAccessibility;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.Trace;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.xmsf.account.LoginManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection {
    public static final int FOREGROUND_TOTAL_RETRY_TIMEOUT = 10 * 1000;
    /**
     * Longest string result, in characters, that requestString writes to the debug log; longer
     * results are truncated to this length first.
     */
    public static final int MAX_LOG_RESULT_LENGTH = 32768;
    /**
     * requestString uses this only as the initial capacity of its ByteArrayOutputStream, so each
     * string request allocates this buffer up front; it does not cap the response size.
     */
    public static final int MAX_STRING_REQ_SIZE = 5 * 1024 * 1024;
    public static final String TAG = "Connection";
    public static final String TYPE_OCTET_STREAM = "application/octet-stream";

    /**
     * Process-wide OkHttp builder, created lazily by the constructor; doConnect builds a fresh
     * client from it for every request.
     */
    private static volatile OkHttpClient.Builder mClientBuilder = null;

    /**
     * Set by requestAsync and cleared by cancelCallback; it is read only at delivery time, so
     * delivery goes to whichever callback was set last.
     */
    private ResultCallback<Response> mCallback;
    private static Executor sExecutor = ThreadExecutors.EXECUTOR_CONNECTION;
    /**
     * Built once by preparePostData; later requests on the same instance reuse it as is.
     */
    private FormBody mPostBody;
    protected Parameter mParameter = new Parameter();
    protected String mString;
    protected JSONObject mResponse;
    /**
     * The URL string and parsed URL stay null when the constructor rejects the URL, and
     * requestUnsafe then returns URL_ERROR.
     */
    protected String mUrlString;
    /**
     * Digest of the URL, used in logs and trace sections where the full URL is not printed.
     */
    protected String mUrlDigest;
    protected URL mUrl;
    /**
     * The URL actually requested, after any http downgrade, the region parameter for POST, and the
     * query parameters for GET.
     */
    protected String mFinalUrl;
    /**
     * Assigned the same object as mParameter, so edits made through it, such as removing "lo",
     * also change mParameter.
     */
    protected Parameter mFinalParameter;
    /**
     * Stays 0 until a response arrives; request uses 0 to choose between a status-code message and
     * the error name.
     */
    protected int mResponseCode;
    protected Map<String, List<String>> mResponseHeader;
    protected Map<String, String> mRequestHeaders;
    protected String errorMessage;

    protected boolean mSkipOriginalHost;

    protected NetworkAccessibility networkAccessability;

    public enum NetworkError {
        OK,
        REDIRECT,
        URL_ERROR,
        NETWORK_ERROR,
        AUTH_ERROR,
        CLIENT_ERROR,
        SERVER_ERROR,
        RESULT_ERROR,
        MiLink_ERROR,
        UNKNOWN_ERROR,
    }

    boolean useOkHttp;
    boolean useGet;

    boolean useHttp;
    boolean needSaltSignature = false;
    boolean needRSA = false;
    boolean needLogin = false;
    boolean needDeviceToken;
    boolean needBaseParams = true;

    /**
     * A positive value caps the bytes transferData will copy; zero or a negative value means no
     * limit.
     */
    long contentSizeLimit;

    int connectTimeout = -1;
    int readTimeout = -1;

    private long timeCost;

    /**
     * Concurrent map of data-usage tags; PARAM_IS_FROUNT_END_PROXIED set to VALUE_TRUE makes
     * requestString skip logging the result.
     */
    private Map<String, String> mDataUsageParams = CollectionUtils.newConconrrentHashMap();

    /**
     * URLs listed here are left out of debug request logging by shouldPrintConnectionLog.
     */
    private static final List<String> sSecurityURL = new ArrayList<>();

    public Connection(String baseUrl, String path) {
        // Joins the base URL and path with UriUtils.connect, then validates the result like any
        // other URL string.
        this(UriUtils.connect(baseUrl, path));
    }

    public Connection(String urlString) {
        try {
            URL url = new URL(urlString);
            // Runs before the URL check, so the shared client builder exists even when this URL is
            // rejected.
            createOkHttpClient();
            // Only http and https pass. A malformed or rejected URL is only logged, and later
            // requests return URL_ERROR once the consent and network checks have passed.
            if (checkURL(url)) {
                mUrlString = urlString;
                mUrl = url;
                mUrlDigest = UriUtils.getDigest(mUrlString);
            } else {
                Log.e(TAG, "illegal URL: " + urlString);
            }

        } catch (MalformedURLException ex) {
            Log.e(TAG, "malformed URL:" + urlString, ex);
        }
    }

    public Connection(String urlString, JSONObject response) {
        this(urlString);
        // A preset response is returned by getResponse until a successful requestJSON replaces it.
        mResponse = response;
    }

    private void configConnection() {
        // Add device token in parameters
        if (needDeviceToken) {
            // addIfAbsent keeps any deviceToken the caller already put in the parameters. This
            // runs on every request.
            mParameter.addIfAbsent("deviceToken", AnalyticsUtils.getDeviceValidationToken());
        }
    }

    /**
     * Hook for subclasses to add extra information to the request while it is being built.
     */
    protected void onRequestCreated(Request.Builder builder) throws ConnectionException {
        // NOP
    }

    private static void createOkHttpClient() {
        // Creates the shared builder on first use; later calls keep the existing one.
        if (mClientBuilder == null) {
            mClientBuilder = NetworkManager.createClientBuilder();
        }
    }

    private okhttp3.Response doConnect(Request request) throws IOException {
        Trace.beginSection("doConnect.write");
        // execute blocks the calling thread. The body is read later by transferData, so the time
        // measured here covers only sending the request and getting the response.
        OkHttpClient client = mClientBuilder.build();
        okhttp3.Response response = client.newCall(request).execute();
        Trace.endSection();
        return response;
    }

    private void ensureNetwork() throws ConnectionException {
        if (!ConnectivityManagerCompat.isConnected()) {
            throw new ConnectionException(NetworkError.NETWORK_ERROR, "no network connected!");
        }
    }

    private void ensureUserAgreement() throws ConnectionException {
        if (!UserAgreement.allowConnectNetwork()) {
            // requestUnsafe checks consent before connectivity, so without consent no connectivity
            // check is made.
            throw new ConnectionException(NetworkError.CLIENT_ERROR, "Connection aborted by user for CTA.");
        }
    }

    public static Executor getExecutor() {
        return sExecutor;
    }

    /**
     * Maps the HTTP status code: 200 is OK, 3xx is a redirect, 401 is an auth error
     * and any other code is a server error.
     */
    private NetworkError handleResponseCode(int responseCode) {
        // Only 200 counts as success. For example, 204 maps to SERVER_ERROR and 304 maps to
        // REDIRECT.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return NetworkError.OK;
        } else if (isRedirect(responseCode)) {
            Log.d(TAG, "Redirect : " + responseCode);
            return NetworkError.REDIRECT;
        } else {
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.e(TAG, "Network Error : " + responseCode);
                return NetworkError.AUTH_ERROR;
            } else {
                Log.e(TAG, "Network Error : " + responseCode);
                return NetworkError.SERVER_ERROR;
            }
        }
    }

    /**
     * Any exception, including a ConnectionException from prepareRequest or the size-limit
     * IOException from transferData, is rethrown as NETWORK_ERROR. logInfo holds the host only
     * after the Request is built, so it is empty if building fails.
     */
    private NetworkError innerRequestOkHttp(OutputStream out) throws ConnectionException {
        String logInfo = "";
        NetworkError errorExecutedNetwork = NetworkError.UNKNOWN_ERROR;
        try {
            Request request = prepareRequest(mFinalUrl);
            logInfo = request.url().host();
            okhttp3.Response response = doConnect(request);

            // response code
            mResponseCode = response.code();

            // response headers
            if (response.headers() != null) {
                mResponseHeader = response.headers().toMultimap();
            }

            // response errorCode
            errorExecutedNetwork = handleResponseCode(mResponseCode);

            // response body
            if (errorExecutedNetwork == NetworkError.OK) {
                // The body is copied only for a 200 response; for redirects and errors, out is
                // left untouched.
                transferData(response, out);
            }
        } catch (Exception ex) {
            Log.logPrivacyError(TAG, "Connection Exception for " + logInfo + " : " + ex.getMessage());
            throw new ConnectionException(NetworkError.NETWORK_ERROR, ex.toString());
        }

        return errorExecutedNetwork;
    }

    private void logRequestInfo(Object... msg) {
        // The message is concatenated only when logging is allowed, so callers can pass parts
        // cheaply.
        if (shouldPrintConnectionLog()) {
            StringBuilder sb = new StringBuilder();
            for (Object part : msg) {
                sb.append(part.toString());
            }
            Log.d(TAG, sb.toString());
        }
    }

    private void preparePostData() throws ConnectionException {
        if (mPostBody == null) {
            FormBody.Builder builder = new FormBody.Builder();
            // Reads the final parameters, which requestUnsafe has already cleared of "lo". Field
            // order follows the map's iteration order.
            Map<String, String> params = mFinalParameter.getParams();
            if (params != null && params.size() >= 0) {
                for (String key : params.keySet()) {
                    builder.add(key, params.get(key));
                }
            }
            mPostBody = builder.build();
            logRequestInfo("[POST] ", mFinalParameter);
        }
    }

    private Request prepareRequest(String url) throws ConnectionException {
        Request.Builder requestBuilder = new Request.Builder();
        HttpUrl httpUrl = HttpUrl.parse(url);
        try {
            // The need* flags travel with the request as a ParamConfig tag, together with a
            // ProtocolTag; this method does not apply them itself.
            ParamConfig paramConfig = new ParamConfig(needBaseParams, needDeviceToken, needRSA, needSaltSignature,
                    needLogin);
            requestBuilder.url(httpUrl).tag(ProtocolTag.class, ProtocolTag.OKHTTP).tag(ParamConfig.class, paramConfig);
            if (useGet) {
                requestBuilder.get();
            } else if (mPostBody != null) {
                requestBuilder.post(mPostBody);
            }

            /* requests headers */
            if (!CollectionUtils.isEmpty(mRequestHeaders)) {
                for (Map.Entry<String, String> entry : mRequestHeaders.entrySet()) {
                    // Entries with an empty key or value are skipped.
                    if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                        continue;
                    }
                    requestBuilder.addHeader(entry.getKey(), entry.getValue());
                }
            }

            /* basic headers */
            if (!TextUtils.equals(url, mFinalUrl) && httpUrl.isHttps()) {
                String host = UriUtils.getHost(mFinalUrl);
                if (!TextUtils.isEmpty(host)) {
                    requestBuilder.addHeader("Host", host);
                }
            }

            /* android client headers<user agent> */
            requestBuilder.header("User-Agent", UserAgent.getWithDefaultInfo());
            // Called last, so a subclass sees and can override everything set above.
            onRequestCreated(requestBuilder);

        } catch (Exception e) {
            Log.logPrivacyError(TAG, " URL error :" + e.getMessage());
            throw new ConnectionException(NetworkError.NETWORK_ERROR, "failed to create URLConnection: " + e.getMessage());
        }
        return requestBuilder.build();
    }

    private NetworkError requestUnsafe(OutputStream out) throws ConnectionException {
        // The order is consent, then network, then device token. Both checks throw
        // ConnectionException, which request turns into an error code.
        ensureUserAgreement();
        ensureNetwork();
        configConnection();
        mFinalParameter = mParameter;
        if (mUrl == null) {
            return NetworkError.URL_ERROR;
        }
        mFinalUrl = mUrlString;

        // Downgrades an https URL to http only when the builder set useHttp.
        if (useHttp && mFinalUrl.startsWith("https")) {
            mFinalUrl = UriUtils.downgradeToHttp(mFinalUrl);
        }
        // For POST, "lo" is dropped from the parameters and the region from Client.getRegion is
        // put on the query string instead, so the body never carries it.
        if (!useGet) {
            mFinalParameter.remove("lo");
            mFinalUrl = UriUtils.appendParameter(mFinalUrl, "lo", Client.getRegion());
        }

        if (useGet) {
            // For GET, every parameter goes into the query string and no body is built.
            mFinalUrl = UriUtils.appendParameters(mFinalUrl, mFinalParameter.getParams());
        }

        // The full URL is logged only when debug logging is on; otherwise only the digest goes to
        // the disk log.
        if (Log.sEnableDebug) {
            logRequestInfo("connection url: ", mFinalUrl);
        } else {
            Log.toDisk.d(TAG, "connection url: " + mUrlDigest);
        }

        if (!useGet) {
            Trace.beginSection("preparePostData");
            preparePostData();
            Trace.endSection();
        }

        long start = System.currentTimeMillis();
        NetworkError errorCode = innerRequestOkHttp(out);

        // The time covers building the request, the network call and copying the body, since
        // transferData runs inside innerRequestOkHttp.
        timeCost = System.currentTimeMillis() - start;

        logRequestInfo("request for ", timeCost, "ms: ", mUrlDigest);

        if (errorCode == NetworkError.AUTH_ERROR) {
            // A 401 invalidates the auth token and asks for a new one, but this call still returns
            // AUTH_ERROR without retrying.
            LoginManager.getManager().invalidAuthTokenAndReacquire();
        }

        return errorCode;
    }

    /**
     * 利用黑名单方式, 限制部分url打印log
     */
    private boolean shouldPrintConnectionLog() {
        return MarketUtils.DEBUG && !sSecurityURL.contains(mUrlString);
    }

    private void transferData(okhttp3.Response response, OutputStream out) throws IOException {
        BufferedInputStream in = null;

        Trace.beginSection("transferData");
        try {
            if (response.body() == null) {
                return;
            }

            in = new BufferedInputStream(response.body().byteStream());
            // Copies in 1024-byte chunks and checks the limit before each write. For example, with
            // a limit of 2000, the second chunk brings the total to 2048, so it throws and out
            // keeps only the first 1024 bytes.
            byte[] bytes = new byte[1024];
            int readCount;
            long totalCount = 0;
            while ((readCount = in.read(bytes, 0, 1024)) > 0) {
                totalCount += readCount;
                if (contentSizeLimit > 0 && totalCount > contentSizeLimit) {
                    throw new IOException("response content exceeds size limit");
                }
                out.write(bytes, 0, readCount);
            }
            out.flush();
        } finally {
            // Closes the body stream even when the limit check throws.
            IOUtils.closeQuietly(in);
        }
        Trace.endSection();
    }

    public void addParameterIfAbsent(Parameter params) {
        if (params != null) {
            Map<String, String> paramMap = params.getParams();

            // Keys already present in mParameter keep their current values; a null argument is
            // ignored.
            mParameter.addMultiParamsIfAbsent(paramMap);
        }
    }

    public void addRequestHeader(String key, String value) {
        // Empty keys or values are ignored; a repeated key replaces the earlier value, and the map
        // is created on first use.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        if (mRequestHeaders == null) {
            mRequestHeaders = CollectionUtils.newHashMap();
        }
        mRequestHeaders.put(key, value);
    }

    public void cancelCallback () {
        // Only stops delivery of the result; a request already on the executor still runs to the
        // end.
        this.mCallback = null;
    }

    protected boolean checkURL(URL url) {
        if (url == null) {
            return false;
        }
        // Only http and https are accepted; for example, ftp or file URLs return false.
        return TextUtils.equals(url.getProtocol(), "http") || TextUtils.equals(url.getProtocol(), "https");
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Parameter getParameter() {
        return mParameter;
    }

    public JSONObject getResponse() {
        return mResponse;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public Map<String, List<String>> getResponseHeader() {
        return mResponseHeader;
    }

    public String getStringResponse() {
        return mString;
    }

    public String getUrlString() {
        return mUrlString;
    }

    public static boolean isRedirect(int code) {
        // Covers every code from 300 to 399.
        return code >= HttpURLConnection.HTTP_MULT_CHOICE /* 300 */ && code < HttpURLConnection.HTTP_BAD_REQUEST /* 400 */;
    }

    /**
     * Never throws. A ConnectionException becomes its error code and message; other failures get a
     * message such as "status code: 404" when a response arrived, or the error name (for example
     * "URL_ERROR") when none did.
     */
    protected NetworkError request(OutputStream out) {
        NetworkError errorCode;
        Trace.beginSection("request " + mUrlDigest);
        try {
            errorCode = requestUnsafe(out);
            if (errorCode != NetworkError.OK) {
                if (mResponseCode != 0) {
                    errorMessage = "status code: " + mResponseCode;
                } else {
                    errorMessage = errorCode.name();
                }
            }
        } catch (ConnectionException ce) {
            Log.i(TAG, "ConnectionException", ce);
            Log.logPrivacyError(TAG, "ConnectionException in request : " + ce.getMessage());
            errorMessage = ce.getMessage();
            errorCode = ce.mError;
        }

        if (errorCode == NetworkError.OK) {
            networkAccessability = NetworkAccessibility.ACCESSABLE;
        } else {
            // After a failure, accessibility is queried from the system instead of being assumed.
            networkAccessability = ConnectivityManagerCompat.getNetworkAccessibility();
        }
        Trace.endSection();
        return errorCode;
    }

    /**
     * Requests the string response on the connection executor and passes it to the
     * callback, unless the callback was cancelled in the meantime.
     */
    public void requestAsync(ResultCallback<Response> callback) {
        this.mCallback = callback;

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NetworkError result = requestString();
                // On failure this returns whatever an earlier successful request left in mString,
                // or null if there was none.
                String response = getStringResponse();

                Response connectionResponse = new Response(result, response);
                if (mCallback != null) {
                    mCallback.onResult(connectionResponse);
                }
            }
        });
    }

    public NetworkError requestFile(File file) throws FileNotFoundException {
        if (file == null) {
            throw new IllegalArgumentException();
        }
        useOkHttp = true;

        FileOutputStream out;
        try {
            // Opening the stream truncates any existing file.
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e);
            throw e;
        }
        NetworkError errorCode = request(out);
        try {
            out.close();
            // On any result other than OK the file is deleted, so a partial download does not stay
            // on disk; an IOException from close is ignored.
            if (errorCode != NetworkError.OK) {
                Log.e(TAG, "Connection failed : " + errorCode);
                file.delete();
            }
        } catch (IOException ex) {
            // DO NOTHING
        }
        return errorCode;
    }

    public NetworkError requestJSON() {
        NetworkError errorCode = requestString();
        try {
            if (errorCode == NetworkError.OK) {
                // A JSON parse failure returns RESULT_ERROR and leaves mResponse unchanged.
                mResponse = new JSONObject(mString);
            }
            return errorCode;
        } catch (JSONException ex) {
            Log.e(TAG, "request JSON error: " + ex);
            return NetworkError.RESULT_ERROR;
        }
    }

    public NetworkError requestString() {
        NetworkError errorCode;
        ByteArrayOutputStream out = new ByteArrayOutputStream(MAX_STRING_REQ_SIZE);
        try {
            errorCode = request(out);
            if (errorCode == NetworkError.OK) {
                // Decodes the bytes with the platform default charset.
                mString = out.toString();

                // 日志打印需要忽略打印前端自己转发的信息。
                String tag = mDataUsageParams.get(DataUsageEvent.PARAM_IS_FROUNT_END_PROXIED);
                // Results of requests tagged as front-end proxied are not logged. Other results
                // longer than 32768 characters are cut to that length before logging.
                if (!DataUsageEvent.VALUE_TRUE.equals(tag)) {
                    String logInfo = mString;
                    if (mString.length() > MAX_LOG_RESULT_LENGTH) {
                        Log.w(TAG, "Connection result is cut off as too long");
                        logInfo = mString.substring(0, MAX_LOG_RESULT_LENGTH);
                    }
                    logRequestInfo("Connection result: ", logInfo, " | ", mFinalUrl);
                }
            } else {
                Log.e(TAG, "Connection failed : " + errorCode + " | " + mFinalUrl);
            }
            return errorCode;
        } finally {
            // The buffer is closed even on failure, but mString is set only on success.
            IOUtils.closeQuietly(out);
        }
    }

    public void setAllDataUsageParam(Map<String, String> params) {
        if (params == null) {
            return;
        }
        // A null map is ignored; existing keys are overwritten by the new values.
        mDataUsageParams.putAll(params);
    }

    public void setDataUsageParam(String key, String value) {
        mDataUsageParams.put(key, value);
    }

    public void setSkipOriginalHost(boolean skipOriginalHost) {
        this.mSkipOriginalHost = skipOriginalHost;
    }

    /**
     * Inner class, so each result keeps a link to the Connection that produced it, whose status
     * code and headers getConnection exposes.
     */
    public class Response {
        public final NetworkError errorCode;
        private final String responseString;

        public Response(NetworkError result, String response){
            this.errorCode = result;
            this.responseString = response;
        }

        public Connection getConnection() {
            return Connection.this;
        }

        public JSONObject getResponseAsJSON() {
            // Empty or unparsable text yields CollectionUtils.emptyJSON() instead of null, so
            // callers need no null check.
            if (TextUtils.isEmpty(responseString)) {
                Log.e(TAG, "empty response!");
                return CollectionUtils.emptyJSON();
            }
            try {
                return new JSONObject(responseString);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                return CollectionUtils.emptyJSON();
            }
        }

        public String getResponseAsString() {
            return responseString;
        }
    }
}
