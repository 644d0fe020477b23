// Stand-in for the log upload SDK (com.xiaomi.milogsdk): uploads a log file it is handed with a PUT to
// its upload host. The vendor's host is not here: the upload host is the store stand-in named by the
// system property appuniverse.store.base (as util.Constants reads it); with none set nothing is uploaded.
package com.xiaomi.milogsdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MiLogUploader {
    public static void init(Context context, List<String> logFiles) {
    }

    /** True when the upload host took the whole file. */
    public static boolean upload(File file) {
        String base = System.getProperty("appuniverse.store.base");
        if (base == null || base.trim().isEmpty() || file == null || !file.isFile()) {
            return false;
        }
        Request request = new Request.Builder()
                .url(base.trim().replaceAll("/+$", "") + "/logs/" + file.getName())
                .put(RequestBody.create(file, null))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }
}
