/*
 * On a log-upload push, a background task zips this app's log files and PUTs the archive to the
 * URL in the "msgContent" extra. A wake lock is held around zipping and upload. After the upload
 * call returns, whether or not it succeeded, the zip and a "bugreport" file in the log directory
 * are deleted.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push;

import com.xiaomi.appuniverse.business_core.push.mi_push.base.BasePushUploadLogProcessor;
import com.xiaomi.appuniverse.data.WakeLockManager;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PushUploadLogProcessor extends BasePushUploadLogProcessor {
    private static final String TAG = "PushUploadLogProcessor";

    /**
     * Sends the file as the raw PUT body using a new client per call. The reply body and status
     * code are only logged, and IOExceptions are printed and swallowed, so the caller cannot tell
     * success from failure.
     */
    private void uploadLogToFds(String uploadPath, File zipLog) {
        RequestBody zipBody = RequestBody.create(zipLog, MediaType.parse(""));

        Request request = new Request.Builder()
                .url(uploadPath)
                .put(zipBody)
                .build();

        OkHttpClient client = new OkHttpClient.Builder().build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            ResponseBody body = response.body();
            String result = body == null ? "null" : body.string();
            result += ":" + response.code();
            Log.d(TAG, "The result of file upload is:" + result);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processMessage() {
        ThreadUtils.runInAsyncTask(() -> {
            String uploadPath = extras.get("msgContent");

            String baseLogDirPath = getLogDirPath();

            if (baseLogDirPath == null) {
                return;
            }

            File bugReportFile = new File(baseLogDirPath + "/bugreport");

            try {
                // The lock expires after 30000 ms even if work is still running; the finally block
                // releases it on every exit, including the null-zip return.
                WakeLockManager.acquire(TAG, 30 * 1000L);
                File zipFile = zipMarketLogFiles(baseLogDirPath);
                // When zipping yields nothing, the bugreport file is left in place.
                if (zipFile == null) {
                    return;
                } else {
                    uploadLogToFds(uploadPath, zipFile);
                }

                FileUtils.deleteFile(bugReportFile);
                FileUtils.deleteFile(zipFile);
            } finally {
                WakeLockManager.release(TAG);
            }
        });
    }
}
