/*
 * Overlays the fields of a Base64-encoded JSON "config" extra onto the current client
 * configuration. The current config JSON is copied, and each top-level key of the decoded object
 * is put into the copy. The merged result is then installed as the new configuration.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;

import com.xiaomi.appuniverse.data.OverlayedJSONObject;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.Coder;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传一条客户端配置{@link ClientConfig}<br>
 * config 参数为 base64 编码的 JSON，其字段会覆盖到当前配置上<br>
 */
public class ClientConfigProcessor extends Processor {

    @Override
    void process(Intent intent) {
        String encoded = intent.getStringExtra("config");
        String decoded = Coder.decodeBase64(encoded);
        try {
            OverlayedJSONObject old = new OverlayedJSONObject(ClientConfig.get().json.toString());
            JSONObject current = new JSONObject(decoded);
            for (Iterator<String> keys = current.keys(); keys.hasNext(); ) {
                String key = keys.next();
                old.put(key, current.get(key));
            }
            ClientConfig.get().update(new ClientConfig(old));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
