/*
 * Runs a fixed set of network diagnostic tasks one after another on a background executor.
 * Progress is reported to the main thread after each task. Two weakly held shared managers are
 * kept, and each one can run once. A start method sets whether only the connectivity task or the
 * whole list runs. onPreExecute marks the first task running, and onProgressUpdate refreshes each
 * task's status and moves the running mark along. onPostExecute then folds the task statuses into
 * a final result, notifies the callback and sends an analytics event. After a full run it also
 * uploads a JSON of all task payloads and saves it to external storage.
 */
package com.xiaomi.appuniverse.business_ui.feedback;

import android.content.Context;
import android.os.AsyncTask;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_ui.feedback.diagnose.ApiResponseTask;
import com.xiaomi.appuniverse.business_ui.feedback.diagnose.CdnIpTask;
import com.xiaomi.appuniverse.business_ui.feedback.diagnose.ConnectivityTask;
import com.xiaomi.appuniverse.business_ui.feedback.diagnose.DnsIpTask;
import com.xiaomi.appuniverse.business_ui.feedback.diagnose.DownloadSpeedTask;
import com.xiaomi.appuniverse.business_ui.feedback.diagnose.LocalIpTask;
import com.xiaomi.appuniverse.business_ui.feedback.diagnose.NetworkInfoTask;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.data.networkstats.DataUsageOutputer;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DgTaskManager extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = "DgTaskManager";
    /**
     * Held only weakly, so a manager that no caller still holds may be collected. The next getter
     * call then builds a new READY one.
     */
    private static WeakReference<DgTaskManager> instance = null;
    private static WeakReference<DgTaskManager> preInstance = null;
    private IDiagnosticTask.Callback callback;
    /**
     * Starts true and is sent as-is in the analytics event in onPostExecute.
     */
    public boolean connectivity = true;
    public String downloadSpeed = "";
    private boolean onlyConnectivityTask = false;
    public IDiagnosticTask[] tasks;
    private IDiagnosticTask.TaskStatus status = IDiagnosticTask.TaskStatus.READY;

    private DgTaskManager() {
        // Array order is run order. Index 0 is the connectivity task, which is the only one run in
        // connectivity-only mode.
        IDiagnosticTask[] diagnosticTasks = new IDiagnosticTask[7];
        diagnosticTasks[0] = new ConnectivityTask();
        diagnosticTasks[1] = new LocalIpTask();
        diagnosticTasks[2] = new DnsIpTask();
        diagnosticTasks[3] = new CdnIpTask();
        diagnosticTasks[4] = new NetworkInfoTask();
        diagnosticTasks[5] = new ApiResponseTask();
        diagnosticTasks[6] = new DownloadSpeedTask();
        this.tasks = diagnosticTasks;
    }

    /**
     * Only the first taskLength tasks count, so a connectivity-only run succeeds or fails on
     * tasks[0] alone. Any FAILED task makes the whole run FAILED.
     */
    private IDiagnosticTask.TaskStatus getFinalResult() {
        int taskLength = taskLength();
        for (int i = 0; i < taskLength; i++) {
            if (this.tasks[i].status() == IDiagnosticTask.TaskStatus.FAILED) {
                return IDiagnosticTask.TaskStatus.FAILED;
            }
        }
        return IDiagnosticTask.TaskStatus.SUCCESS;
    }

    /**
     * The static synchronized method and the inner block lock the same class monitor, so the check
     * and the creation happen as one step.
     */
    public static synchronized DgTaskManager getInstance() {
        DgTaskManager dgTaskManager;
        synchronized (DgTaskManager.class) {
            if (instance == null || instance.get() == null) {
                instance = new WeakReference<>(new DgTaskManager());
            }
            dgTaskManager = instance.get();
        }
        return dgTaskManager;
    }

    public static synchronized DgTaskManager getPreInstance() {
        DgTaskManager dgTaskManager;
        synchronized (DgTaskManager.class) {
            if (preInstance == null || preInstance.get() == null) {
                preInstance = new WeakReference<>(new DgTaskManager());
            }
            dgTaskManager = preInstance.get();
        }
        return dgTaskManager;
    }

    void copyLocalFiles() {
        // Runs off the main thread. It zips a copy of the current web-resource directory to
        // web_res-<version>.log, copies the app's default shared preferences to pref.log, and
        // dumps data-usage records, all into the external log directory.
        ThreadUtils.runInAsyncTask(() -> {
            int webResVersion = WebResourceManager.getManager().getWebResVersion();
            File webResourceDir = WebResourceManager.getManager().getWebResourceDir(webResVersion);
            if (webResourceDir.exists()) {
                File file = new File(FileUtils.EXTERNAL_LOG_STORAGE_DIR.get(), webResourceDir.getName());
                if (file.exists()) {
                    file.delete();
                }
                file.mkdirs();
                // The temporary copy is removed whether or not the copy and zip succeeded, so only
                // the .log archive is left.
                if (FileUtils.copyDir(webResourceDir.getAbsolutePath(), file.getAbsolutePath())) {
                    FileUtils.zipFile(file, new File(FileUtils.EXTERNAL_LOG_STORAGE_DIR.get(), "web_res-" + webResVersion + ".log").getAbsolutePath());
                }
                FileUtils.remove(file.getAbsolutePath());
            }
            Context appContext = AppGlobals.getContext();
            File prefsFile = new File("/data/data/" + appContext.getPackageName() + "/shared_prefs/" + appContext.getPackageName() + "_preferences.xml");
            if (prefsFile.exists()) {
                FileUtils.copy(prefsFile.getAbsolutePath(), new File(FileUtils.EXTERNAL_LOG_STORAGE_DIR.get(), "pref.log").getAbsolutePath());
            }
            DataUsageOutputer.dumpDetailToFile(new File(FileUtils.EXTERNAL_LOG_STORAGE_DIR.get(), "data_usage_record.log"));
        });
    }

    @Override // android.os.AsyncTask
    protected void onPreExecute() {
        super.onPreExecute();
        this.status = IDiagnosticTask.TaskStatus.RUNNING;
        // Runs on the main thread before doInBackground, so the first task already shows as
        // running before its run() starts.
        if (this.tasks[0].status() == IDiagnosticTask.TaskStatus.READY) {
            this.tasks[0].setTaskStatus(IDiagnosticTask.TaskStatus.RUNNING);
            this.tasks[0].updateTaskStatus();
        }
        IDiagnosticTask.Callback currentCallback = this.callback;
        if (currentCallback != null) {
            currentCallback.onTaskStatusUpdate();
        }
    }

    void removeTaskStatusCallback() {
        this.callback = null;
    }

    void setTaskStatusCallback(IDiagnosticTask.Callback callback) {
        this.callback = callback;
    }

    void startConnectWork() {
        // An AsyncTask executes at most once, so only a manager that has not run yet starts.
        if (this.status != IDiagnosticTask.TaskStatus.READY) {
            Log.w(TAG, "diagnose task in progress or done.");
            return;
        }
        // Must be set before executing, because doInBackground, taskLength and the result all read
        // it.
        this.onlyConnectivityTask = true;
        executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK, new Void[0]);
    }

    void startHeavyWork() {
        if (this.status != IDiagnosticTask.TaskStatus.READY) {
            Log.w(TAG, "diagnose task in progress or done.");
            return;
        }
        this.onlyConnectivityTask = false;
        executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK, new Void[0]);
    }

    IDiagnosticTask.TaskStatus status() {
        return this.status;
    }

    /**
     * Shared by the background loop, the progress handling and the result, so all of them look at
     * the same tasks.
     */
    public int taskLength() {
        return this.onlyConnectivityTask ? 1 : this.tasks.length;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The tasks run strictly in order, one at a time. Each publishProgress(i) is handled on
        // the main thread after task i's run() returns.
        int length = this.onlyConnectivityTask ? 1 : this.tasks.length;
        for (int i = 0; i < length; i++) {
            this.tasks[i].run();
            publishProgress(Integer.valueOf(i));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the main thread. The final result is kept; the start methods do not run again.
        this.status = getFinalResult();
        IDiagnosticTask.Callback currentCallback = this.callback;
        if (currentCallback != null) {
            currentCallback.onTaskStatusUpdate();
        }
        // Sent for both connectivity-only and full runs, with success meaning the final status is
        // SUCCESS.
        AnalyticsUtils.trackEvent("REQUEST", "feedbackDiagnose", AnalyticParams.commonParams().addExt("success", Boolean.valueOf(this.status == IDiagnosticTask.TaskStatus.SUCCESS)).addExt("connectivity", Boolean.valueOf(this.connectivity)));
        ThreadUtils.runInAsyncTask(() -> {
            // Connectivity-only runs stop here. A full run builds a POST with one entry per task,
            // keyed by the task's key().
            if (!this.onlyConnectivityTask) {
                Log.d(TAG, "all diagnose task done, upload diagnose result to server.");
                Connection connection = ConnectionBuilder.newBuilder(Constants.NETWORK_DIAGNOSTICS_REPORT_URL).setUseGet(false).newConnection();
                Parameter parameter = connection.getParameter();
                JSONObject payload = new JSONObject();
                int taskLength = taskLength();
                for (int i = 0; i < taskLength; i++) {
                    // A task whose key or payload throws is logged and left out, and the upload
                    // still goes ahead.
                    try {
                        payload.put(this.tasks[i].key(), this.tasks[i].payload());
                    } catch (Exception e) {
                        Log.e(TAG, e);
                    }
                }
                Log.v(TAG, "upload payload: " + payload);
                parameter.add("networkInfo", payload);
                Connection.NetworkError uploadResult = connection.requestJSON();
                // The upload result is only logged, and the file below is written either way.
                if (uploadResult == Connection.NetworkError.OK) {
                    Log.d(TAG, "diagnose result upload successfully.");
                } else {
                    Log.w(TAG, "diagnose result upload failed, error: " + uploadResult);
                }
                if (FileUtils.canWriteExternalStorage()) {
                    Log.d(TAG, "save upload diagnose result info file.");
                    File file = new File(FileUtils.EXTERNAL_LOG_STORAGE_DIR.get(), "/network_diagnostics.log");
                    FileWriter fileWriter = null;
                    // The writer is closed on success, on an IOException, and before any other
                    // Throwable is rethrown.
                    try {
                        fileWriter = new FileWriter(file);
                        fileWriter.write(payload.toString());
                        IOUtils.closeQuietly(fileWriter);
                    } catch (IOException e) {
                        Log.e(TAG, e);
                        IOUtils.closeQuietly(fileWriter);
                    } catch (Throwable t) {
                        IOUtils.closeQuietly(fileWriter);
                        throw t;
                    }
                } else {
                    Log.w(TAG, "can not write external storage.");
                }
            }
        });
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int finishedIndex = values[0].intValue();
        // Index finishedIndex has just finished. Refresh it, then mark the next task running if it
        // is still READY.
        this.tasks[finishedIndex].updateTaskStatus();
        int taskLength = taskLength();
        int nextIndex = finishedIndex + 1;
        // Once the last task finishes, nextIndex equals taskLength and nothing more is marked. In
        // connectivity-only mode, index 0 finishing ends it.
        if (nextIndex < taskLength && this.tasks[nextIndex].status() == IDiagnosticTask.TaskStatus.READY) {
            this.tasks[nextIndex].setTaskStatus(IDiagnosticTask.TaskStatus.RUNNING);
            this.tasks[nextIndex].updateTaskStatus();
        }
    }
}
