/*
 * Fetches app detail from the server and hands the parsed result to a callback. The request runs
 * on the async-task executor, and parsing plus the callback run in onPostExecute on the main
 * thread. A network status other than OK becomes a null response, which the parse step turns into
 * an exception. Every outcome ends in exactly one of onLoadSuccess or onLoadError.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ThreadExecutors;

import java.util.Map;

import org.json.JSONObject;

public class AppInfoLoader implements ILoader<AppInfoWrapper> {

    /**
     * The anonymous task keeps the callback reachable until it finishes, which is why the
     * static-field-leak lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void loadData(Map<String, Object> params, final Callback<AppInfoWrapper> dataLoaderCallback) {
        /**
         * loading data must be in work thread
         */
        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void... voids) {
                Connection conn = ConnectionBuilder.newLoginConnection(Constants.APP_DETAIL_URL);
                // Caller-supplied params are sent as multiple request parameters on a connection
                // built for a logged-in session.
                conn.getParameter().addMultiParams(params);
                if (conn.requestJSON() == Connection.NetworkError.OK) {
                    return conn.getResponse();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // A null response makes fromResponse throw, and a missing app body throws too;
                // both are caught here and reported as load errors rather than crashing the main
                // thread.
                try {
                    AppInfoWrapper appInfoWrapper = new AppInfoWrapper().fromResponse(response);
                    if (appInfoWrapper.getAppInfo() == null) {
                        dataLoaderCallback.onLoadError(new NullPointerException());
                    } else {
                        dataLoaderCallback.onLoadSuccess(appInfoWrapper);
                    }
                } catch (Exception e) {
                    dataLoaderCallback.onLoadError(e);
                }
            }
        }.executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK);
    }
}
