/*
 * Fetches data for an activity dialog on the Today page and, when the server returns a non-empty
 * list, stores it and opens the dialog page in FloatWebActivity. loadGeneralDialogDataAsync first
 * requires the dialog HTML to exist locally, raises the shared mShowGeneralDialog flag and runs
 * the request on the Connection executor. The request carries the last-shown state read from H5
 * preferences, and the response is merged back into H5 preferences under nativeToday before
 * launch. cancelShowDialog clears the flag, which is checked both before and after the request, so
 * a cancel stops a pending or in-flight load from opening the dialog.
 */
package com.xiaomi.appuniverse.ui.today;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.ui.FloatWebActivity;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.Executor;

public class TodayGeneralDialogHelper {
    private static final String TAG = "TodayGeneralDialogHelper";
    private static final String ACTIVITY_DIALOG_HTML_URI = "file://activity-dialog.html";
    /**
     * Written on the caller's thread and read on the executor thread; volatile makes a cancel
     * visible to the background task.
     */
    private static volatile boolean mShowGeneralDialog;

    public static void cancelShowDialog() {
        mShowGeneralDialog = false;
    }

    private static boolean checkActivityDialogH5Exist() {
        // Resolves the bundled URI and strips the scheme to get a file path; if nothing exists at
        // that path, no load is started.
        String activityDialogH5Path = WebResourceManager.getManager().getResolvedUrl(ACTIVITY_DIALOG_HTML_URI).replace("file://", "");
        return FileUtils.isPathExist(activityDialogH5Path);
    }

    private static void addRequestParams(Parameter params) {
        String dialogInfoStr = PrefUtils.getString("activity_dialog_condition", "", PrefUtils.PrefFile.H5_STORAGE);
        // Defaults sent when nothing is stored or the stored JSON is malformed; a parse failure
        // partway keeps the values read before it.
        int dialogActiveId = 0;
        int dialogShowNum = 0;
        String dialogTimeStamp = "";
        if (!TextUtils.isEmpty(dialogInfoStr)) {
            try {
                JSONObject json = new JSONObject(dialogInfoStr);
                // The nativeToday entry is read as text and parsed again as its own object; a
                // missing key throws and leaves the defaults in place.
                JSONObject nativeTodayJson = new JSONObject(json.getString("nativeToday"));
                dialogActiveId = nativeTodayJson.getInt("dialogActiveId");
                dialogShowNum = nativeTodayJson.getInt("dialogShowNum");
                dialogTimeStamp = nativeTodayJson.getString("dialogTimeStamp");
            } catch (JSONException e) {
                Log.e(TAG, "get last show param exception :" + e.getMessage());
            }
        }
        params.add("dialogActiveId", dialogActiveId);
        params.add("dialogShowNum", dialogShowNum);
        params.add("dialogTimeStamp", dialogTimeStamp);
        params.add("dialogRef", "nativeToday");
        params.add("ref", "activityDialog");
    }

    private static void launchTargetActivity() {
        Context context = AppGlobals.getContext();
        Intent intent = new Intent();
        intent.setClass(context, FloatWebActivity.class);
        intent.putExtra("url", UriUtils.appendParameter(ACTIVITY_DIALOG_HTML_URI, "refs", "nativeToday"));
        // NEW_TASK lets the launch work even when the global context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns 0 when the body is not JSON or has no list array, so such responses never open the
     * dialog.
     */
    private static int getResponseListSize(String responseDateStr) {
        int listSize = 0;
        try {
            JSONObject json = new JSONObject(responseDateStr);
            listSize = json.getJSONArray("list").length();
        } catch (JSONException e) {
            Log.e(TAG, "parse response data exception : " + e.getMessage());
        }
        return listSize;
    }

    /**
     * Other top-level entries of the stored content are kept and only nativeToday is replaced by
     * the new response. If the stored content or the response fails to parse, nothing is written.
     */
    private static void saveResponseData(String responseDateStr) {
        String dialogContent = PrefUtils.getString("activity_dialog_content", "", PrefUtils.PrefFile.H5_STORAGE);
        try {
            JSONObject json = null;
            if (!TextUtils.isEmpty(dialogContent)) {
                json = new JSONObject(dialogContent);
            } else {
                json = new JSONObject();
            }
            json.put("nativeToday", new JSONObject(responseDateStr));
            PrefUtils.setString("activity_dialog_content", json.toString(), PrefUtils.PrefFile.H5_STORAGE);
        } catch (JSONException e) {
            Log.e(TAG, "save response data exception : " + e.getMessage());
        }
    }

    // synchronous load, and must not invoke on the main thread
    private static void loadDataSync() {
        Connection conn = ConnectionBuilder
                .newConnection(Constants.TODAY_GENERAL_DIALOG_URL);
        Parameter params = conn.getParameter();
        addRequestParams(params);

        // Blocks until the request finishes; any result other than OK ends the load without
        // touching preferences.
        Connection.NetworkError error = conn.requestString();
        Log.d(TAG, "data request load finished. success: " + (error == Connection.NetworkError.OK));
        if (error != Connection.NetworkError.OK) {
            return;
        }
        String ret = conn.getStringResponse();
        // Re-checks the flag after the network wait, since cancelShowDialog may have run
        // meanwhile; the data is saved before the activity is started.
        if (getResponseListSize(ret) > 0 && mShowGeneralDialog){
            saveResponseData(ret);
            launchTargetActivity();
            Log.d(TAG, "launch activity dialog ");
        }
    }

    public static void loadGeneralDialogDataAsync() {
        if (!checkActivityDialogH5Exist()) {
            return;
        }
        mShowGeneralDialog = true;
        Executor executor = Connection.getExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the load if a cancel landed between scheduling and execution.
                if (mShowGeneralDialog) {
                    loadDataSync();
                }
            }
        });
    }
}
