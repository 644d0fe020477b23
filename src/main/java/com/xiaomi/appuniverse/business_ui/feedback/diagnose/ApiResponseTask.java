/*
 * Measures two requests one after the other and records each in the task payload: a JSON request
 * to the recommendation endpoint over plain http, then a file download that is written to
 * /dev/null. updateApiMeasuredInfo turns each finished connection into a JSON object of status
 * code, URL and response headers, and diagnose adds a timeCost to it. The download timing also
 * sets the shared downloadSpeed string on DgTaskManager, which DownloadSpeedTask reads, so this
 * task has to run before that one.
 */
package com.xiaomi.appuniverse.business_ui.feedback.diagnose;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.feedback.DgTaskManager;
import com.xiaomi.appuniverse.business_ui.feedback.DiagnoseTask;
import com.xiaomi.appuniverse.business_ui.feedback.IDiagnosticTask;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseTask extends DiagnoseTask {
    private static final String KEY = "ApiResponse";

    public ApiResponseTask() {
        super(KEY, R.string.diagnostics_api_response);
    }

    private JSONObject updateApiMeasuredInfo(Connection connection) throws JSONException {
        JSONObject apiConnInfo = new JSONObject();
        apiConnInfo.put("code", connection.getResponseCode());
        apiConnInfo.put("domain", connection.getUrlString());
        Map<String, List<String>> headers = connection.getResponseHeader();
        for (String key : headers.keySet()) {
            // Null header names are skipped because JSONObject does not accept a null name.
            if (key == null)
                continue;
            apiConnInfo.put(key, headers.get(key));
        }
        return apiConnInfo;
    }

    @Override
    protected IDiagnosticTask.TaskStatus diagnose() throws Exception {
        long start = System.currentTimeMillis();
        Connection connection = ConnectionBuilder.newConnection(Constants.RECOMMENDATION_URL.replace("https", "http"));
        Parameter parameter = connection.getParameter();
        parameter.add("stamp", "0");
        parameter.add("page", 0);
        connection.requestJSON();
        JSONObject apiConnInfo = updateApiMeasuredInfo(connection);
        // apiEnd marks both the end of the API timing and the start of the download timing.
        long apiEnd = System.currentTimeMillis();
        apiConnInfo.put("timeCost", apiEnd - start);
        payload().put("api", apiConnInfo);

        String downloadStamp = "http://download.example/download/AppStore/0cebf24d6c4a947d61f2861bf76255635c555a0f7";
        connection = ConnectionBuilder.newConnection(downloadStamp);
        parameter = connection.getParameter();
        parameter.add("net", MarketUtils.isFreeNetworkConnected() ? "wifi" : "data");
        connection.requestFile(new File("/dev/null"));
        JSONObject downloadConnInfo = updateApiMeasuredInfo(connection);
        long downloadEnd = System.currentTimeMillis();
        downloadConnInfo.put("timeCost", downloadEnd - apiEnd);
        // Example: a download that takes 1000 ms gives 5242880000 / 1000 = 5242880, which
        // getByteString formats before "/S" is appended.
        DgTaskManager.getInstance().downloadSpeed = TextUtils.getByteString(5242880000L / (downloadEnd - apiEnd)) + "/S";
        payload().put("download", downloadConnInfo);
        // Returns SUCCESS whenever no exception is thrown, because response codes are recorded but
        // never checked.
        return IDiagnosticTask.TaskStatus.SUCCESS;
    }
}
