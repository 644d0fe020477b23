// Stand-in for the KCG download engine SDK (obfuscated i.i.a.* in the callers): the engine's download tasks.
// The engine never runs on this device (see KcgService), so no task is made: each call answers through its
// callback's onFailure with ERROR_NOT_RUNNING, and startDownload returns -1.
package com.ksyun.pp.kcg;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KcgDownloadManager {
    public static final int ERROR_NOT_RUNNING = -1;
    private static final String NOT_RUNNING = "kcg engine not running";
    private static final KcgDownloadManager sInstance = new KcgDownloadManager();

    public interface Callback<T> {
        void onSuccess(long taskId, T result);

        void onFailure(long taskId, int errorCode, String errorInfo);
    }

    public interface TaskListener {
        void onRefresh(KcgTaskInfo info);
    }

    private final Map<Long, TaskListener> mListeners = new ConcurrentHashMap<>();

    public static KcgDownloadManager getInstance() {
        return sInstance;
    }

    /** The new task's id, or -1 when no task was made. */
    public long startDownload(String url, String path, KcgDownloadConfig config, Callback<String> callback) {
        callback.onFailure(-1, ERROR_NOT_RUNNING, NOT_RUNNING);
        return -1;
    }

    public void pauseTask(long taskId, Callback<String> callback) {
        callback.onFailure(taskId, ERROR_NOT_RUNNING, NOT_RUNNING);
    }

    public void resumeTask(long taskId, Callback<String> callback) {
        callback.onFailure(taskId, ERROR_NOT_RUNNING, NOT_RUNNING);
    }

    public void deleteTask(long taskId, Callback<String> callback) {
        callback.onFailure(taskId, ERROR_NOT_RUNNING, NOT_RUNNING);
    }

    public void queryTask(long taskId, Callback<KcgTaskInfo> callback) {
        callback.onFailure(taskId, ERROR_NOT_RUNNING, NOT_RUNNING);
    }

    public void queryAll(Callback<List<KcgTaskInfo>> callback) {
        callback.onFailure(-1, ERROR_NOT_RUNNING, NOT_RUNNING);
    }

    public void addTaskListener(long taskId, TaskListener listener) {
        mListeners.put(taskId, listener);
    }

    public void removeTaskListener(long taskId) {
        mListeners.remove(taskId);
    }
}
