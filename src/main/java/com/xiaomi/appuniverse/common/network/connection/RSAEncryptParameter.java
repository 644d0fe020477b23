/*
 * Builds a Parameter with one entry, params, whose value is the RSA-encrypted JSON object made
 * from the source parameter's non-empty entries. If the source is null or empty, or the key is
 * null, the result stays empty.
 */
package com.xiaomi.appuniverse.common.network.connection;

import android.text.TextUtils;

import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.RSAUtil;

import java.security.Key;

import org.json.JSONException;
import org.json.JSONObject;

public class RSAEncryptParameter extends Parameter {
    private static final String TAG = "RSAEncryptParameter";

    public RSAEncryptParameter(Parameter parameter, Key key) {
        if (parameter != null && !parameter.isEmpty() && key != null) {
            JSONObject paramsJson = new JSONObject();
            for (String paramKey : parameter.getParams().keySet()) {
                // Entries with empty values are left out of the JSON, just as NonEmptyParameter
                // drops them.
                if (!TextUtils.isEmpty(parameter.getParams().get(paramKey))) {
                    try {
                        paramsJson.put(paramKey, parameter.getParams().get(paramKey));
                    } catch (JSONException unused) {
                    }
                }
            }
            // An empty JSONObject prints as "{}", so this test passes even when every value was
            // empty, and "{}" is then encrypted.
            if (!TextUtils.isEmpty(paramsJson.toString())) {
                Log.d(TAG, "json = %s", paramsJson);
                String encryptedParams = "";
                try {
                    encryptedParams = new String(RSAUtil.encrypt(paramsJson.toString(), key));
                } catch (Exception e) {
                    Log.e(TAG, "encryption exception : " + e.toString());
                }
                // If encryption throws, params is still added, with an empty string as its value.
                add("params", encryptedParams);
            }
        }
    }
}
