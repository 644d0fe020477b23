/*
 * Marks the connection as needing RSA and decodes the response. The whole response body is read
 * into memory, decrypted with a public key loaded from a certificate in the app assets, and parsed
 * as JSON into mResponse.
 */
package com.xiaomi.appuniverse.common.network.connection;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.RSAUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过RSA算法进行加密
 */
public class ConnectionRSA extends Connection {
    private static final String TAG = "ConnectionRSA";
    public ConnectionRSA(String url) {
        super(url);
        needRSA = true;
    }

    @Override
    public NetworkError requestJSON() {
        // The buffer starts at 5 MB (5 * 1024 * 1024 bytes), so most responses fit without
        // regrowing.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(5 * 1024 * 1024);
        NetworkError networkError = request(outputStream);
        if (networkError == NetworkError.OK) {
            try {
                String resultString = outputStream.toString();
                PublicKey publicKey = RSAUtil.getPublicKeyByX509Cer(AppGlobals.getContext().getAssets().open("tserver.cer"));
                // A successful transfer still reports AUTH_ERROR when no key can be read from the
                // certificate, and mResponse is not set.
                if (publicKey == null) {
                    return NetworkError.AUTH_ERROR;
                }
                mResponse = new JSONObject(new String(RSAUtil.decrypt(resultString, publicKey)));
            } catch (JSONException e) {
                Log.e(TAG, "request json exception : " + e.toString());
            } catch (IOException e) {
                Log.e(TAG, "get assets exception : " + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "get key exception : " + e.toString());
            }
        }
        // If decrypting or parsing fails, the failure is only logged and the transfer status is
        // returned, so OK can come back with mResponse unchanged.
        return networkError;
    }
}
