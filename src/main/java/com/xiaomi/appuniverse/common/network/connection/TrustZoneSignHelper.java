/*
 * Produces and keeps a device-credential signature token, plus one-off MD5 signatures. The first
 * acquireToken call runs a one-time init, which reads the device id from preferences or the
 * credential manager. Init then reuses a persisted signature younger than the refresh interval or
 * signs a fresh one, and schedules a repeating task on sExecutor that replaces sToken each
 * interval. Credential-manager calls run on executorService behind a FutureTask with a millisecond
 * timeout, so a stalled call yields an empty or null result instead of blocking. getTzSignData is
 * a separate path that signs an MD5 digest through the passport sign manager.
 */
package com.xiaomi.appuniverse.common.network.connection;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.passport.SecurityDeviceSignManager;
import com.xiaomi.security.devicecredential.SecurityDeviceCredentialManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 获取tz的token
 */
public class TrustZoneSignHelper {
    private static final String TAG = "TrustZoneSignHelper";
    private static final String PREF_SECURITY_DEVICE_ID = "fid";
    private static final String PREF_LAST_SECURITY_SIGN = "tz_sign";
    private static final String PREF_LAST_GENERATE_SECURITY_TIME = "tz_sign_create_time";
    /**
     * Timeout for each credential-manager call; it is passed to futureTask.get as MILLISECONDS, so
     * 5 * 1000 means 5000 ms.
     */
    private static final int sTimeout = 5 * 1000;
    /**
     * The device id, the last signature and its creation time all live in this preference file, so
     * a later process can reuse a signature that is still within the refresh interval.
     */
    private static final PrefUtils.PrefFile sPref = PrefUtils.PrefFile.MULTI_PROC_SHARED;

    /**
     * Shared by Token.isExpired, the reuse check in performInit and the refresh period: 59*60*1000
     * = 3,540,000 ms.
     */
    private static long TOKEN_REFRESH_INTERVAL = 59*60*1000L; // 59 minutes

    // 定时器，用来刷新TOKEN
    private static ScheduledExecutorService sExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Single worker for the blocking credential-manager calls, so the calling thread can give up
     * after its timeout while the call finishes or is interrupted here.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * performInit sets this flag and then sFid and sToken from whichever thread runs it. The
     * fields are volatile so callers of acquireToken see those writes.
     */
    private static volatile boolean sInited = false;
    private static volatile String sFid;
    private static volatile Token sToken;

    public static Token acquireToken() {

        // Defaults to true when the preference is absent; when it is false no init happens and
        // callers get null.
        boolean acquireToken = PrefUtils.getBoolean("acquireTokenBeforeConnect", true);

        if (!acquireToken) {
            return null;
        }

        ensureInit();
        // Covers an expired token before the scheduled refresh has run by re-signing it on the
        // caller's thread. A null sToken, after a failed init or refresh, is returned as null and
        // is not retried here.
        if (sToken != null && sToken.isExpired()) {
            sToken = createToken();
        }
        return sToken;
    }

    private static Token createToken() {
        long createTime = System.currentTimeMillis();
        // The signed nonce is sFid and the creation time joined by a comma; for example, id abc
        // and time 1000 give "abc,1000".
        String signText = TextUtils.join(",", new String[]{sFid, String.valueOf(createTime)});
        String sign = getFidNonceSign(signText);
        // getFidNonceSign returns "" on any failure, so an empty sign means no token and nothing
        // is persisted.
        if (TextUtils.isEmpty(sign)) {
            return null;
        }
        Token token = new Token(sign, createTime);
        // Persisted so performInit in a later process can reuse it while it is younger than
        // TOKEN_REFRESH_INTERVAL.
        PrefUtils.setString(PREF_LAST_SECURITY_SIGN, token.sign, sPref);
        PrefUtils.setLong(PREF_LAST_GENERATE_SECURITY_TIME, token.createTime, sPref);
        return token;
    }

    private static void ensureInit() {
        if (sInited) {
            return;
        }
        performInit();
        sInited = true;
    }

    //get device id
    private static String getFid() {
        // Only performInit assigns sFid, so until then every call reads preferences.
        if (sFid != null) {
            return sFid;
        }
        String fid = PrefUtils.getString(PREF_SECURITY_DEVICE_ID, null, sPref);
        // Only a null or empty stored id triggers a lookup. The result is written back even if it
        // is still empty: "" after a timeout, or unchanged when the device is unsupported or the
        // check throws.
        if (TextUtils.isEmpty(fid)) {
            try {
                if (SecurityDeviceCredentialManager.isThisDeviceSupported()) {
                    fid = getSecurityDeviceIdWithTimeout(sTimeout);
                }
            } catch (Exception e) {
                Log.d(TAG, "failed to get trustzone info: " + e);
            }
            PrefUtils.setString(PREF_SECURITY_DEVICE_ID, fid, sPref);
        }
        return fid;
    }

    private static String getFidNonceSign(String nonce) {
        String sign;
        try {
            // Uses key type 1 with reloadIfNecessary true. Any exception here, from UTF-8
            // encoding, signing or the conversion, is recorded and mapped to "".
            byte[] signBytes = signWithTimeout(1, nonce.getBytes("UTF-8"), true, sTimeout);
            sign = Coder.byteArrayToString(signBytes);
        } catch (Exception e) {
            ExceptionUtils.recordExceptionShort("sign_with_tz", e);
            sign = "";
        }
        return sign;
    }

    private static String getSecurityDeviceIdWithTimeout(int timeout) {
        FutureTask<String> futureTask = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return SecurityDeviceCredentialManager.getSecurityDeviceId();
            }
        });
        // Runs on executorService; on interruption, failure or timeout the task is cancelled with
        // interruption and "" is returned instead of throwing.
        executorService.execute(futureTask);
        String result;
        try {
            result = futureTask.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            futureTask.cancel(true);
            result = "";
            Log.w(TAG, "getSecurityDeviceId finish with timeout");
        }
        return result;
    }

    // Signs the MD5 of tzParams; timeout is in seconds
    public static TZSignData getTzSignData(long timeout, String tzParams) {

        // If hashing yields an empty string, a digest of the current time in milliseconds is
        // signed instead.
        String md5Params = Coder.encodeMD5(tzParams);

        if (TextUtils.isEmpty(md5Params)) {
            md5Params = Coder.encodeMD5("" + System.currentTimeMillis());
        }

        FutureTask<Bundle> futureTask = SecurityDeviceSignManager.sign(AppGlobals.getContext(), md5Params, null);
        String tzSign = "";
        try {

            // Waits up to timeout seconds. On timeout, interruption or failure the exception is
            // printed and tzSign stays "", but a TZSignData is still returned; only a null Bundle
            // gives null.
            Bundle result = futureTask.get(timeout, TimeUnit.SECONDS);
            if (result == null) {
                return null;
            }
            if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                tzSign = result.getString(AccountManager.KEY_USERDATA);
                Log.i(TAG, "sign succeed");

            } else {
                int errorCode = result.getInt(AccountManager.KEY_ERROR_CODE);
                String errorMsg = result.getString(AccountManager.KEY_ERROR_MESSAGE);
                Log.i(TAG, "errorCode=" + errorCode + ",errorMsg=" + errorMsg);
                // On failure the error code becomes the sign text; code 3 gives tzSign "3", a
                // non-empty value that is not a signature.
                tzSign += errorCode;
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }

        TZSignData tzSignData = new TZSignData(md5Params, tzSign, System.currentTimeMillis());

        return tzSignData;
    }

    public static void init() {
        // Runs the first init on the scheduler thread, which also runs the later refresh task, so
        // startup does not block the caller.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ensureInit();
            }
        });

    }

    public static boolean isDeviceSupported() {
        return !TextUtils.isEmpty(getFid());
    }

    //Initialization operation
    private static void performInit() {
        String fid = getFid();
        // With no device id, sFid becomes "" and no token or refresh task is created;
        // isDeviceSupported then reports false.
        if (TextUtils.isEmpty(fid)) {
            sFid = "";
            return;
        }

        Token token = null;
        long createTime = PrefUtils.getLong(PREF_LAST_GENERATE_SECURITY_TIME, sPref);
        String sign = PrefUtils.getString(PREF_LAST_SECURITY_SIGN, null, sPref);
        // Reuses the stored sign unless it is missing or older than the interval; for example, a
        // sign stored 20 minutes ago is reused as is.
        if (TextUtils.isEmpty(sign) || System.currentTimeMillis() - createTime > TOKEN_REFRESH_INTERVAL) {
            token = createToken();
        } else {
            token = new Token(sign, createTime);
        }

        // Signing failed, so the stored device id is reset to "". Later starts then look it up
        // again, and isDeviceSupported returns false in this process.
        if (token == null) {
            sFid = "";
            PrefUtils.setString(PREF_SECURITY_DEVICE_ID, sFid, sPref);
            return;
        }

        // Time left until the token reaches the interval: a token 20 minutes old gives 59 − 20 =
        // 39 minutes to the first refresh, then one every 59 minutes.
        long initialDelay = TOKEN_REFRESH_INTERVAL - (System.currentTimeMillis() - token.createTime);//get the next fresh time
        //Set up polling tasks
        sExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // A failed refresh sets sToken to null, and acquireToken returns null until a
                // later run succeeds.
                sToken = createToken();
            }
        }, initialDelay, TOKEN_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);


        //update token state
        sFid = fid;
        sToken = token;
        sInited = true;

    }

    /**
     * Same timeout pattern as getSecurityDeviceIdWithTimeout, but it returns null rather than ""
     * when the call fails or runs over.
     */
    private static byte[] signWithTimeout(final int keyType, final byte[] data, final boolean reloadIfNecessary, int timeout) {
        FutureTask<byte[]> futureTask = new FutureTask<>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return SecurityDeviceCredentialManager.sign(keyType, data, reloadIfNecessary);
            }
        });

        executorService.execute(futureTask);
        byte[] signature = null;

        try {
            signature = futureTask.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            futureTask.cancel(true);
            Log.w(TAG, "sign finish with timeout");
        }
        return signature;
    }

    /**
     * Pairs a signature with its wall-clock creation time. Expiry uses >=, so a token exactly
     * TOKEN_REFRESH_INTERVAL old already counts as expired.
     */
    public static class Token {
        private String sign;
        private long createTime;

        public Token(String sign, long createTime) {
            this.sign = sign;
            this.createTime = createTime;
        }

        ///get current token create time
        public long getCreateTime() {
            return createTime;
        }

        ///get token signature
        public String getSign() {
            return sign;
        }

        ///Whether token expired
        public boolean isExpired() {
            // token expires after TOKEN_REFRESH_INTERVAL (59 minutes)
            return System.currentTimeMillis() - createTime >= TOKEN_REFRESH_INTERVAL;
        }
    }

    /**
     * Result of getTzSignData: the MD5 digest that was signed, the sign (or error code text, or
     * ""), and the wall-clock time at which the result was built.
     */
    public static class TZSignData {

        /**
         * tz params
         */
        private String tzParams;

        /**
         * tz sign
         */
        private String tzSign;

        /**
         * Token Creation Time
         */
        private long tzTime;

        public TZSignData(String tzParams, String tzSign, long tzTime) {
            this.tzParams = tzParams;
            this.tzSign = tzSign;
            this.tzTime = tzTime;
        }

        public String getTzParams() {
            return tzParams;
        }

        public String getTzSign() {
            return tzSign;
        }

        public long getTzTime() {
            return tzTime;
        }

        @Override
        public String toString() {
            return "TZSignData{" +
                    "tzParams='" + tzParams + '\'' +
                    ", tzSign='" + tzSign + '\'' +
                    ", tzTime=" + tzTime +
                    '}';
        }
    }
}
