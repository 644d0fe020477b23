/*
 * Sends one string request to the connectivity URL through the OkHttp path and stores the response
 * in the payload. Whether the request returned NetworkError.OK becomes both the task status and
 * DgTaskManager's shared connectivity flag.
 */
package com.xiaomi.appuniverse.business_ui.feedback.diagnose;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.feedback.DgTaskManager;
import com.xiaomi.appuniverse.business_ui.feedback.DiagnoseTask;
import com.xiaomi.appuniverse.business_ui.feedback.IDiagnosticTask;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.util.Constants;

public class ConnectivityTask extends DiagnoseTask {
    private static final String KEY = "Connective";

    public ConnectivityTask() {
        super(KEY, R.string.feedback_test_connectvie);
    }

    @Override
    protected IDiagnosticTask.TaskStatus diagnose() throws Exception {
        Connection connection = ConnectionBuilder.newBuilder(Constants.CONNECTIVITY_URL).useOkHttp().newConnection();
        Connection.NetworkError error = connection.requestString();
        // The response is stored before the error is checked, so it is recorded whether the
        // request succeeded or not.
        payload().put("response", connection.getStringResponse());
        DgTaskManager.getInstance().connectivity = (error == Connection.NetworkError.OK);
        return (error == Connection.NetworkError.OK) ? IDiagnosticTask.TaskStatus.SUCCESS : IDiagnosticTask.TaskStatus.FAILED;
    }
}
