/*
 * Contract for a runnable diagnostic step that also serves as a list row model, with a status, a
 * JSON result and one status-change callback.
 */
package com.xiaomi.appuniverse.business_ui.feedback;

import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;

import org.json.JSONObject;

public interface IDiagnosticTask extends Runnable, IItemModel {
    String key();

    JSONObject payload();

    void setTaskCallback(Callback callback);

    void setTaskStatus(TaskStatus taskStatus);

    TaskStatus status();

    int titleId();

    void updateTaskStatus();

    interface Callback {
        void onTaskStatusUpdate();
    }

    enum TaskStatus {
        READY,
        RUNNING,
        SKIPPED,
        CANCELED,
        SUCCESS,
        FAILED
    }
}
