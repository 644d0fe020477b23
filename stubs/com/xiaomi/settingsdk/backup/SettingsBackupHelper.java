// Stand-in for the settings backup SDK (com.xiaomi.settingsdk): writes an app's settings into a backup file
// and gives them back on restore, as JSON {"version": n, "settings": {...}}.
package com.xiaomi.settingsdk.backup;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.xiaomi.settingsdk.backup.data.DataPackage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Backup asks the ICloudBackup for its settings and current version and writes both as one UTF-8
 * JSON object; restore reads the descriptor to its end, rebuilds the settings (empty when absent)
 * and hands over the stored version, 0 when missing.
 */
public class SettingsBackupHelper {
    private static final String KEY_VERSION = "version";
    private static final String KEY_SETTINGS = "settings";

    public static void backupSettings(Context context, ParcelFileDescriptor data, ICloudBackup backup)
            throws IOException {
        DataPackage dataPackage = new DataPackage();
        backup.onBackupSettings(context, dataPackage);
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_VERSION, backup.getCurrentVersion(context));
            json.put(KEY_SETTINGS, dataPackage.toJson());
            FileOutputStream out = new FileOutputStream(data.getFileDescriptor());
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static void restoreSettings(Context context, ParcelFileDescriptor data, ICloudBackup backup)
            throws IOException {
        FileInputStream in = new FileInputStream(data.getFileDescriptor());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, read);
        }
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            DataPackage dataPackage = DataPackage.fromJson(json.optJSONObject(KEY_SETTINGS) != null
                    ? json.getJSONObject(KEY_SETTINGS) : new JSONObject());
            backup.onRestoreSettings(context, dataPackage, json.optInt(KEY_VERSION));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
