/*
 * Base class for one diagnostic step: a subclass supplies diagnose(), and run() calls it, records
 * the resulting status and stores that status in a fresh JSON payload. Views read the status
 * through status(), and updateTaskStatus() passes a change on to one weakly held callback.
 */
package com.xiaomi.appuniverse.business_ui.feedback;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class DiagnoseTask implements IDiagnosticTask {
    private static final String TAG = "DiagnoseTask";
    /**
     * Held weakly so a registered view can be garbage collected; a later setTaskCallback replaces
     * the earlier one.
     */
    private WeakReference<Callback> callback;
    private String key;
    private JSONObject payload;
    private TaskStatus status;
    private int titleId;

    public DiagnoseTask(String key, int titleId) {
        this.key = key;
        this.titleId = titleId;
        status = TaskStatus.READY;
    }

    protected abstract TaskStatus diagnose() throws Exception;

    @Override
    public final int getLayoutRes() {
        return R.layout.diagnostic_item;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public JSONObject payload() {
        return payload;
    }

    @Override
    public void run() {
        Log.d(TAG, key() + " start.");
        payload = new JSONObject();
        try {
            // When the manager reports no connectivity, diagnose() is not called and the task is
            // SKIPPED. run() does not call updateTaskStatus, so listeners learn of the new status
            // only when that method is called.
            status = DgTaskManager.getInstance().connectivity ? diagnose() : TaskStatus.SKIPPED;
            payload.put("status", status);
        } catch (Exception e) {
            Log.e(TAG, key() + " exception: ", e);
            status = TaskStatus.FAILED;
        }
        Log.v(TAG, key() + " finish, payload: " + payload());
    }

    @Override
    public void setTaskCallback(Callback callback) {
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void setTaskStatus(TaskStatus taskStatus) {
        status = taskStatus;
    }

    @Override
    public TaskStatus status() {
        return status;
    }

    @Override
    public int titleId() {
        return titleId;
    }

    @Override
    public void updateTaskStatus() {
        if (callback != null && callback.get() != null) {
            callback.get().onTaskStatusUpdate();
        }
    }
}
