/*
 * Loads cloud config JSON. It collects the md5 of each "c_" entry in the previously stored data
 * and sends them as request parameters to a repository, which is the server by default or an asset
 * file in the debug-only mock. It then overlays the response onto the old data key by key. A
 * network failure returns a result with error code -1 and no data.
 */
package com.xiaomi.appuniverse.loader;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.NetworkException;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig.CloudConfigData;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CloudConfigLoader extends AbstractDataLoader<CloudConfigData> {
    private static final String KEY_MD5 = "md5";
    private static final String TAG = "CloudConfigLoader";

    private static CloudConfigRepository defaultRepository = new CloudConfigRepository() {
        @Override
        public JSONObject load(Map<String, String> params) throws NetworkException {
            Connection conn = ConnectionBuilder.newBuilder(Constants.CLOUD_CONFIG_URL).newConnection();

            conn.getParameter().addMultiParams(params);
            Connection.NetworkError error = conn.requestJSON();
            if (error != Connection.NetworkError.OK) {
                // The connection's error enum ordinal becomes the exception's code.
                throw new NetworkException("load from server failed!", error.ordinal());
            }

            JSONObject dataJson = conn.getResponse();

            return dataJson;
        }
    };

    private static CloudConfigRepository mockRepository = new CloudConfigRepository() {
        @Override
        public JSONObject load(Map<String, String> params) throws NetworkException {
            // Throws unless this is a debug build, so the mock cannot serve data in release.
            ExceptionUtils.ensureDebugBuild();

            try {
                InputStream is = AppGlobals.getContext().getAssets().open("cloud_config_mock");
                JSONObject jobj = IOUtils.readJSONFromStream(is);


                return jobj;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A null here is treated by mergedData as "no new data", so the result equals the old
            // data.
            return null;
        }
    };


    private JSONObject oldData;

    private CloudConfigRepository repository;

    public CloudConfigLoader(JSONObject oldData) {
        this(oldData, defaultRepository);
    }

    public CloudConfigLoader(JSONObject oldData, CloudConfigRepository repository) {
        this.oldData = oldData;
        this.repository = repository;
    }

    /**
     * Example: old data {"c_home":{"md5":"a1"},"c_x":{},"other":{...}} yields {"c_home":"a1"};
     * entries without an md5, or not prefixed "c_", are skipped.
     */
    private Map<String, String> collectMd5s() {
        Map<String, String> md5s = CollectionUtils.newHashMap();

        if (oldData == null) {
            return md5s;
        }

        Iterator<String> iterator = oldData.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!key.startsWith("c_")) {
                continue;
            }

            JSONObject config = oldData.optJSONObject(key);
            if (config == null) {
                continue;
            }

            String md5 = config.optString(KEY_MD5);
            if (!TextUtils.isEmpty(md5)) {
                md5s.put(key, md5);
            }
        }

        return md5s;
    }

    /**
     * Only the top level is merged: a new value replaces the old one for the same key. Example:
     * old {"c_a":X,"c_b":Y} and new {"c_b":Z} give {"c_a":X,"c_b":Z}. If an exception occurs, the
     * entries copied so far are returned.
     */
    private JSONObject mergedData(JSONObject oldData, JSONObject newData) {
        JSONObject data = new JSONObject();

        try {
            if (oldData != null) {
                Iterator<String> iterator = oldData.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();

                    data.put(key, oldData.get(key));
                }
            }

            if (newData != null) {
                Iterator<String> iterator = newData.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();

                    data.put(key, newData.get(key));
                }
            }
        } catch (Exception e) {
            //irgnore
        }

        return data;
    }


    @Override
    protected CloudConfigData loadData() {
        CloudConfigData result = new CloudConfigData();

        JSONObject dataJson = null;
        try {
            dataJson = repository.load(collectMd5s());
        } catch (NetworkException e) {
            // The data is left unset, so callers detect failure through the error code.
            result.setLoadErrorCode(-1);

            Log.e(TAG, e.getMessage(), e);

            return result;
        }

        // Runs even when the repository returned null, in which case the result is a copy of the
        // old data.
        dataJson = mergedData(oldData, dataJson);

        result.setData(dataJson);

        return result;
    }

    /**
     * Lets the config source be swapped, as the mock repository does.
     */
    public interface CloudConfigRepository {
        JSONObject load(Map<String, String> md5s) throws NetworkException;
    }
}
