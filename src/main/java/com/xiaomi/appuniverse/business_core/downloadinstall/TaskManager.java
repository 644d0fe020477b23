/*
 * Schedules download-and-install tasks keyed by package name through one shared instance that
 * tracks every live task in a map, plus pending, downloading and installing lists. trySchedule
 * registers a task, queues it by priority and starts at most one task, with user-started
 * (non-auto) downloads pausing auto downloads and taking precedence over them. A cap on parallel
 * downloads comes from ClientConfig and drops to one while the device is thermally up. Callbacks
 * from the download and install engines update task state and notify weakly held listeners. When a
 * task ends, these callbacks drop it from the lists and call tryScheduleNext to fill the freed
 * slot, while network and temperature changes pause or resume tasks by pause reason.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.DownloadInstallResultUploader;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ThermalStateMonitor;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class TaskManager {
    private static final String TAG = "TaskManager";
    /**
     * Created eagerly at class initialization, so the constructor's thermal listener registration
     * happens once for the process.
     */
    private static final TaskManager sInstance = new TaskManager();
    private static final String MESSAGE_TASK_NOT_FOUND = "TaskManager task not found";
    private DownloadInstallManager mDownloadInstall = DownloadInstallManager.getManager();
    private MarketDownloadManager mDownloadManager = MarketDownloadManager.getManager();
    private InstallManager mInstallManager = InstallManager.getManager();
    /**
     * Every live task keyed by package name, so a package has at most one task; isProcessing and
     * every callback look tasks up here.
     */
    private Map<String, Task> mTasks = CollectionUtils.newConconrrentHashMap();
    /**
     * Kept in descending priority order by enquePendingTask; tasks leave it when picked for
     * scheduling or when they finish.
     */
    private List<Task> mPendingTask = CollectionUtils.newCopyOnWriteArrayList();
    /**
     * Tasks handed to the download engine, including ones later paused, so counts over it filter
     * by pause state.
     */
    private List<Task> mDownloadingTask = CollectionUtils.newCopyOnWriteArrayList();
    /**
     * Filled only by onInstallStart in parallel download-and-install mode, where a task moves here
     * to free its download slot.
     */
    private List<Task> mInstallingTask = CollectionUtils.newCopyOnWriteArrayList();
    /**
     * Weak references, so a listener that is no longer strongly held elsewhere is skipped in
     * notifyTaskStepChange rather than kept alive.
     */
    private CopyOnWriteArraySet<WeakReference<TaskListener>> mDownloadInstallListener = CollectionUtils.newCopyOnWriteArraySet();

    public ThermalStateMonitor.ThermalStateChangeListener thermalStateChangeListener = new ThermalStateChangeListenerImpl();

    /**
     * Subscribes this instance to thermal changes for the life of the process; there is no
     * matching removal.
     */
    private TaskManager() {
        ThermalStateMonitor.Companion.getInstance().addThermalStateChangeListener(thermalStateChangeListener);
    }

    public static TaskManager get() {
        return sInstance;
    }

    /**
     * Inserts before the first task of strictly lower priority, so equal priorities keep arrival
     * order. Example: with priorities [5,3,3], a new 3 goes to the end giving [5,3,3,3], while a
     * new 4 goes to index 1 giving [5,4,3,3]. A task already queued is not added again.
     */
    private synchronized void enquePendingTask(Task task) {
        if (mPendingTask.contains(task)) {
            return;
        }

        for (int i = 0; i < mPendingTask.size(); i++) {
            if (task.info.getPriority() > mPendingTask.get(i).info.getPriority()) {
                mPendingTask.add(i, task);
                return;
            }
        }

        mPendingTask.add(task);
    }

    /**
     * A download holds a slot while running or while paused only for network; a task paused for
     * any other reason frees its slot.
     */
    private synchronized int getDownloadingCount() {
        int result = 0;
        for (Task task : mDownloadingTask) {
            if (!task.info.isPaused() || task.info.isPausedForNetwork()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Thermal throttling overrides the configured parallel download count with a single slot.
     */
    private int getMaxDownloadCount() {
        if (ThermalStateMonitor.Companion.getInstance().isThermalUp()) {
            return 1;
        } else {
            return ClientConfig.get().getMaxParallelDownloadCount();
        }
    }

    /**
     * Returns the existing task for the package if there is one, in which case the task keeps its
     * original info object rather than the argument.
     */
    private Task getOrCreateTask(DownloadInstallInfo info) {
        Task task = mTasks.get(info.packageName);
        if (task == null) {
            synchronized (mTasks) {
                task = new Task(info);
                mTasks.put(info.packageName, task);
            }
        }
        return task;
    }

    /**
     * Counts non-auto downloads not paused for any reason, unlike hasRunningNonAutoDownloadTask,
     * which also counts tasks paused for network.
     */
    private synchronized int getRunningNonAutoDownloadCount() {
        int result = 0;
        for (Task task : mDownloadingTask) {
            if (!task.info.isAutoDownload() && !task.info.isPaused()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Only pending tasks are checked, and only those whose info does not handle network changes
     * itself and that were paused for network are resumed before scheduling runs.
     */
    private void handleNetworkConnected() {
        for (Task task : mPendingTask) {
            if (!task.info.handleNetworkChangedBySelfEngine() && task.info.isPausedForNetwork()) {
                task.resume();
            }
        }
        tryScheduleNext();
    }

    /**
     * Pauses pending tasks for network unless the user paused them; scheduling is not retried
     * because nothing can start while offline.
     */
    private void handleNetworkDisconnected() {
        for (Task task : mPendingTask) {
            if (!task.info.handleNetworkChangedBySelfEngine() && !task.info.isPausedByUser())
                task.pause(DownloadConstants.PausedStatus.PAUSED_FOR_NETWORK);
        }
    }

    /**
     * Removes the task from the map, pending and downloading lists, then fills the freed slot.
     * Used on the serial path, where tasks never enter mInstallingTask.
     */
    private void handleTaskFinish(Task task) {
        mTasks.remove(task.info.packageName);
        mPendingTask.remove(task);
        mDownloadingTask.remove(task);
        tryScheduleNext();
    }

    /**
     * Walks every tracked task, not just the downloading list, so temperature-paused tasks
     * anywhere get resumed before a reschedule.
     */
    private void handleTemperatureDown() {
        for (Task task : mTasks.values()) {
            if (task.info.isPausedForTemperature()) {
                task.resume();
            }
        }
        tryScheduleNext();
    }

    /**
     * User-paused tasks are skipped and do not count toward the one kept running. Example:
     * downloading A (user paused), B, C leaves A as is, keeps B and pauses C for temperature,
     * matching the single slot getMaxDownloadCount allows.
     */
    private void handleTemperatureUp() {
        int count = 0;
        Log.i(TAG, "DownloadingTask size = "+mDownloadingTask.size());
        // keep the first running task, pause the rest
        for (Task task : mDownloadingTask) {
            if (task.info.isPausedByUser()) {
                continue;
            }
            if (count != 0) {
                task.pause(DownloadConstants.PausedStatus.PAUSED_FOR_TEMPERATURE);
            }
            count++;
        }
    }

    /**
     * True when any non-auto download is running or waiting on network, which is what blocks auto
     * downloads from being started or resumed.
     */
    private synchronized boolean hasRunningNonAutoDownloadTask() {
        for (Task task : mDownloadingTask) {
            if (!task.info.isAutoDownload() && (!task.info.isPaused() || task.info.isPausedForNetwork())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parallel mode needs the config flag on and the debug serial flag off.
     */
    private boolean isDownloadAndInstallInParallel() {
        return ClientConfig.get().downloadAndInstallInParallel && !MarketUtils.DEBUG_DOWNLOAD_AND_INSTALL_IN_SERIAL;
    }

    /**
     * Each live listener gets the step-specific callback and then onTaskStep for the same step.
     */
    private void notifyTaskStepChange(DownloadInstallInfo info, TaskStep step) {
        for (WeakReference<TaskListener> listenerWR : mDownloadInstallListener) {
            TaskListener listener = listenerWR.get();
            if (listener == null) {
                continue;
            }

            switch (step) {
                case DOWNLOAD_START:
                    listener.onDownloadStart(info);
                    break;
                case DOWNLOAD_PAUSE:
                    listener.onDownloadPause(info);
                    break;
                case DOWNLOAD_RESUME:
                    listener.onDownloadResume(info);
                    break;
                case DOWNLOAD_CANCEL:
                    listener.onDownloadCancel(info);
                    break;
                case DOWNLOAD_FAILED:
                    listener.onDownloadFailed(info);
                    break;
                case DOWNLOAD_SUCCESS:
                    listener.onDownloadSuccess(info);
                    break;
                case INSTALL_START:
                    listener.onInstallStart(info);
                    break;
                case INSTALL_FAILED:
                    listener.onInstallFailed(info);
                    break;
                case INSTALL_SUCCESS:
                    listener.onInstallSuccess(info);
                    break;
            }
            listener.onTaskStep(info, step);
        }
    }

    /**
     * Takes the first unpaused auto task in priority order, only while connected. Removing inside
     * the loop is allowed because a copy-on-write list iterates over a snapshot.
     */
    private synchronized Task retriveNextAutoDownloadTask() {
        for (Task task : mPendingTask) {
            if (task.info.isAutoDownload() && !task.info.isPaused() && MarketUtils.isConnected()) {
                mPendingTask.remove(task);
                return task;
            }
        }
        return null;
    }

    /**
     * First prefers any tracked non-auto task paused for temperature, returned without being
     * removed from any list. Otherwise it takes and removes the first unpaused non-auto pending
     * task. Both choices require a connection, and null means nothing qualifies.
     */
    private synchronized Task retriveNextNonAutoDownloadTask() {
        for (Task task : mTasks.values()) {
            if (task.info.isPausedForTemperature() && MarketUtils.isConnected()
                    && !task.info.isAutoDownload()) {
                return task;
            }
        }

        for (Task task : mPendingTask) {
            if (!task.info.isAutoDownload() && !task.info.isPaused()
                    && MarketUtils.isConnected()) {
                mPendingTask.remove(task);
                return task;
            }
        }
        return null;
    }

    /**
     * Adding to the downloading list and marking the task scheduled happen once per task; calling
     * again for a task already downloading does nothing.
     */
    private void scheduleTask(Task task) {
        if (mDownloadingTask.contains(task)) {
            return;
        }
        mDownloadingTask.add(task);
        task.onScheduled();
    }

    /**
     * Pauses running auto downloads with the auto-download reason, which lets
     * tryResumePausedAutoDownloads find them later.
     */
    private void tryPauseAutoDownloads() {
        for (Task task : mDownloadingTask) {
            if (task.info.isAutoDownload() && !task.info.isPaused()) {
                task.pause(DownloadConstants.PausedStatus.PAUSED_AUTO_DOWNLOAD);
            }
        }
    }

    /**
     * Resumes at most one scheduled auto download that was paused to make room for a user
     * download, returning true so callers do not also start a new auto task. Returns false when
     * offline.
     */
    private boolean tryResumePausedAutoDownloads() {
        if (!MarketUtils.isConnected()) {
            return false;
        }

        for (Task task : mTasks.values()) {
            if (task.scheduled && task.info.isAutoDownload() && task.info.isPausedAutoDownload()) {
                resume(task.info.packageName);
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the manual-install and delayed flags, reports the start and queues the task first, so
     * the task started afterwards may be a higher-priority one than this request. A non-auto
     * request pauses auto downloads and starts the next non-auto task while fewer than the cap are
     * running. Example: with a cap of 2 and one non-auto running, a new non-auto request sees 1 <
     * 2 and picks one. An auto request starts something only when no non-auto is running, a slot
     * is free and no paused auto task was resumed instead.
     */
    private synchronized void tryScheduleInner(DownloadInstallInfo info) {
        Task task = getOrCreateTask(info);
        info.setNeedInstallManually(false);
        info.setDelayed(false);
        task.onStart();
        enquePendingTask(task);
        Task toSchedule = null;

        int maxDownloadCount = getMaxDownloadCount();
        int nonAutoCount = getRunningNonAutoDownloadCount();
        if (!info.isAutoDownload()) {
            tryPauseAutoDownloads();

            if (nonAutoCount < maxDownloadCount) {
                toSchedule = retriveNextNonAutoDownloadTask();
            }
        } else if (nonAutoCount == 0 && getDownloadingCount() < maxDownloadCount && !tryResumePausedAutoDownloads()) {
            toSchedule = retriveNextAutoDownloadTask();
        }
        // A request not started now is shown as waiting, or as paused if its info is paused.
        if (task != toSchedule) {
            task.onPreScheduled();
        }
        if (toSchedule != null) {
            scheduleTask(toSchedule);
        }
    }

    /**
     * Takes the download manager's lock before this object's monitor, the same order trySchedule
     * and pause(String) use.
     */
    private void tryScheduleNext() {
        synchronized (mDownloadManager.getDownloadLock()) {
            tryScheduleNextInner();
        }
    }

    /**
     * Starts at most one task per call, in this order: non-auto first, resuming a
     * temperature-paused one rather than scheduling it. Then it stops if any non-auto is still
     * active, otherwise it resumes a paused auto download before starting a new one.
     */
    private synchronized void tryScheduleNextInner() {
        if (getDownloadingCount() >= getMaxDownloadCount()) {
            return;
        }

        Task task = retriveNextNonAutoDownloadTask();
        if (task != null) {
            if (task.info.isPausedForTemperature()) {
                task.resume();
            } else {
                scheduleTask(task);
            }
            return;
        }

        if (hasRunningNonAutoDownloadTask()) {
            return;
        }

        if (tryResumePausedAutoDownloads()) {
            return;
        }

        task = retriveNextAutoDownloadTask();
        if (task != null) {
            scheduleTask(task);
            return;
        }
    }

    /**
     * For an unscheduled task, Task.cancel already reports failure and removes the task, so
     * listeners see DOWNLOAD_FAILED before DOWNLOAD_CANCEL. An untracked package only has its
     * stored info deleted, and only when the info allows it.
     */
    public void cancel(String packageName, int cancelType) {
        Task task = mTasks.get(packageName);
        if (task != null) {
            task.cancel(cancelType);
            notifyTaskStepChange(task.info, TaskStep.DOWNLOAD_CANCEL);
        } else {
            DownloadInstallInfo info = DownloadInstallInfo.get(packageName);
            if (info != null && info.canDelete()) {
                DownloadInstallInfo.remove(packageName);
            }
        }
    }

    public void dump(PrintWriter writer) {
        writer.println();
        writer.println("all tasks- size: " + mTasks.size()  + ", pending: " + mPendingTask.size() + ", downloading: " + mDownloadingTask.size() + ", installing: " + mInstallingTask.size());
        writer.println("pending tasks:");
        for (Task task : mPendingTask) {
            task.dump(writer);
        }
        writer.println("downloading tasks:");
        for (Task task : mDownloadingTask) {
            task.dump(writer);
        }
        writer.println("installing tasks:");
        for (Task task : mInstallingTask) {
            task.dump(writer);
        }
    }

    public void handleNetworkChanged(boolean isConnected) {
        Log.i(TAG, "handleNetworkChanged: " + isConnected);
        if (isConnected) {
            handleNetworkConnected();
        } else {
            handleNetworkDisconnected();
        }
    }

    public void handleTemperatureChanged(boolean isUp) {
        Log.i(TAG, "handleTemperatureChanged: " + isUp);
        if (isUp) {
            handleTemperatureUp();
        } else {
            handleTemperatureDown();
        }
    }

    /**
     * True from registration until a finish path removes the package from the map, including
     * during a parallel install.
     */
    public boolean isProcessing(String packageName) {
        return mTasks.containsKey(packageName);
    }

    /**
     * A missing task is passed to throwExceptionIfDebug and otherwise ignored. Both branches drop
     * the task from the map, downloading and pending lists and then reschedule.
     */
    public void onDownloadFailed(String packageName) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            ExceptionUtils.throwExceptionIfDebug(MESSAGE_TASK_NOT_FOUND);
            return;
        }
        task.onFailed();
        notifyTaskStepChange(task.info, TaskStep.DOWNLOAD_FAILED);

        if (isDownloadAndInstallInParallel()) {
            mTasks.remove(packageName);
            mDownloadingTask.remove(task);
            mPendingTask.remove(task);
            tryScheduleNext();
        } else {
            handleTaskFinish(task);
        }
    }

    public void onDownloadStart(String packageName) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            ExceptionUtils.throwExceptionIfDebug(MESSAGE_TASK_NOT_FOUND);
            return;
        }
        task.onStart();
        notifyTaskStepChange(task.info, TaskStep.DOWNLOAD_START);
    }

    /**
     * Only notifies; the task keeps its slot and stays tracked until the install callbacks arrive.
     */
    public void onDownloadSuccess(String packageName) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            ExceptionUtils.throwExceptionIfDebug(MESSAGE_TASK_NOT_FOUND);
            return;
        }
        notifyTaskStepChange(task.info, TaskStep.DOWNLOAD_SUCCESS);
    }

    /**
     * Drops the task from the map and downloading list and reschedules without notifying
     * listeners.
     */
    public void onInstallByPI(String packageName) {
        Log.i(TAG, "onInstallByPI pkgName " + packageName);
        Task task = mTasks.get(packageName);
        if (task == null) {
            ExceptionUtils.throwExceptionIfDebug(MESSAGE_TASK_NOT_FOUND);
            return;
        }
        task.onInstallByPI();
        mTasks.remove(packageName);
        mDownloadingTask.remove(task);
        tryScheduleNext();
    }

    /**
     * In parallel mode the slot was already freed at install start, so only the map and installing
     * list are cleared and no reschedule is needed.
     */
    public void onInstallFailed(String packageName) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            ExceptionUtils.throwExceptionIfDebug(MESSAGE_TASK_NOT_FOUND);
            return;
        }
        task.onFailed();
        notifyTaskStepChange(task.info, TaskStep.INSTALL_FAILED);

        if (isDownloadAndInstallInParallel()) {
            mTasks.remove(packageName);
            mInstallingTask.remove(task);
        } else {
            handleTaskFinish(task);
        }
    }

    /**
     * In parallel mode the task moves to the installing list and its download slot goes to the
     * next task while it installs. In serial mode it stays in the downloading list and holds the
     * slot until the install ends.
     */
    public void onInstallStart(String packageName) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            ExceptionUtils.throwExceptionIfDebug(MESSAGE_TASK_NOT_FOUND);
            return;
        }
        task.onStart();
        notifyTaskStepChange(task.info, TaskStep.INSTALL_START);

        if (isDownloadAndInstallInParallel()) {
            mDownloadingTask.remove(task);
            mInstallingTask.add(task);
            tryScheduleNext();
        }
    }

    /**
     * Mirrors onInstallFailed: parallel mode only untracks the task, while serial mode also frees
     * its slot and reschedules.
     */
    public void onInstallSuccess(String packageName) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            ExceptionUtils.throwExceptionIfDebug(MESSAGE_TASK_NOT_FOUND);
            return;
        }
        task.onSuccess();
        notifyTaskStepChange(task.info, TaskStep.INSTALL_SUCCESS);

        if (isDownloadAndInstallInParallel()) {
            mTasks.remove(packageName);
            mInstallingTask.remove(task);
        } else {
            handleTaskFinish(task);
        }
    }

    /**
     * Records the reason, marks progress paused and notifies listeners; only reason 1 triggers a
     * reschedule here.
     */
    public void onPause(String packageName, int reason) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            Log.e(TAG, "no task found to pause package: " + packageName);
            ExceptionUtils.throwExceptionIfDebug(MESSAGE_TASK_NOT_FOUND);
            return;
        }
        task.onPause(reason);
        notifyTaskStepChange(task.info, TaskStep.DOWNLOAD_PAUSE);

        if (reason == 1) {
            tryScheduleNext();
        }
    }

    /**
     * After a non-auto resume, auto downloads are paused again if a non-auto is active, then a
     * free slot is filled before DownloadInstallManager hears of the resume.
     */
    public void onResume(String packageName) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            Log.e(TAG, "no task found to resume package: " + packageName);
            ExceptionUtils.throwExceptionIfDebug(MESSAGE_TASK_NOT_FOUND);
            return;
        }
        task.onResume();
        notifyTaskStepChange(task.info, TaskStep.DOWNLOAD_RESUME);

        if (!task.info.isAutoDownload() && hasRunningNonAutoDownloadTask()) {
            tryPauseAutoDownloads();
        }
        tryScheduleNext();
        mDownloadInstall.onDownloadResume(task.info);
    }

    /**
     * Silently ignores untracked packages, unlike the other callbacks.
     */
    public void onSecurityCheckFinished(String packageName) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            return;
        }
        mDownloadManager.onSecurityCheckFinished(task.info);
    }

    /**
     * The public pause is always a user pause, taken under the download lock and then this
     * monitor.
     */
    public void pause(String packageName) {
        synchronized (mDownloadManager.getDownloadLock()) {
            pause(packageName, DownloadConstants.PausedStatus.PAUSED_BY_USER);
        }
    }

    /**
     * Goes through Task.pause, so user-paused tasks and tasks already paused for the same reason
     * are skipped; no lock is taken.
     */
    public void pauseAll(int reason) {
        for (Task task : mTasks.values()) {
            task.pause(reason);
        }
    }

    public void registerTaskListener(TaskListener listener) {
        Algorithms.addWeakReference(mDownloadInstallListener, listener);
    }

    /**
     * Untracked packages are logged and ignored.
     */
    public void resume(String packageName) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            Log.w(TAG, "task not found to pause for: " + packageName);
            return;
        }
        task.resume();
    }

    /**
     * Only tasks whose current pause reason equals the argument resume, so tasks paused for other
     * reasons stay paused.
     */
    public void resumeAll(int pausedReason) {
        for (Task task : mTasks.values()) {
           if (task.info.isPaused() && task.info.getPausedReason() == pausedReason) {
                task.resume();
            }
       }
    }

    /**
     * Entry point for new requests, keeping the download-lock-then-monitor order.
     */
    public void trySchedule(DownloadInstallInfo info) {
        synchronized (mDownloadManager.getDownloadLock()) {
            tryScheduleInner(info);
        }
    }

    /**
     * Bypasses the pending queue, priority order and parallel cap, and takes no lock. An already
     * scheduled task only gets its flags reset. A temperature-paused task has its info resumed
     * directly once thermal state is down; otherwise the task is handed to the engine at once.
     */
    public void tryScheduleImmidately(DownloadInstallInfo info) {
        Task task = getOrCreateTask(info);
        info.setNeedInstallManually(false);
        info.setDelayed(false);
        task.onStart();

        if (task.scheduled) {
            return;
        }

        if (task.info.isPausedForTemperature() && !ThermalStateMonitor.Companion.getInstance().isThermalUp()) {
            task.info.resume();
        } else {
            scheduleTask(task);
        }
    }

    public void unregisterTaskListener(TaskListener listener) {
        Algorithms.removeWeakReference(mDownloadInstallListener, listener);
    }

    /**
     * Holds this monitor while pausing, so it cannot interleave with scheduling.
     */
    private synchronized void pause(String packageName, int reason) {
        Task task = mTasks.get(packageName);
        if (task == null) {
            Log.w(TAG, "task not found to pause for: " + packageName);
            return;
        }
        task.pause(reason);
    }

    /**
     * Runs the temperature handlers on the monitor's callback thread without the download lock.
     */
    private class ThermalStateChangeListenerImpl implements ThermalStateMonitor.ThermalStateChangeListener {

        @Override
        public void onThermalStateChange(boolean isThermalUp) {
            handleTemperatureChanged(isThermalUp);
        }
    }

    /**
     * Per-package state: isStarted makes the start report happen once, and scheduled becomes true
     * once the task is handed to the download engine and is never reset.
     */
    private class Task {
        DownloadInstallInfo info;

        boolean isStarted;
        boolean scheduled = false;
        boolean finished = false;

        public Task(DownloadInstallInfo info) {
            this.info = info;
        }

        /**
         * Stores and persists the cancel type. A task never scheduled is failed at once with
         * ERROR_DELETED_PENDING_TASK, uploaded and removed through onDownloadFailed. Each of the
         * local APK, download and install managers that is processing the package then cancels it.
         */
        void cancel(int type) {
            info.cancelType = type;
            info.update();
            if (!scheduled) {
                info.setErrorCode(DownloadConstants.ERROR_DELETED_PENDING_TASK);
                DownloadInstallResultUploader.upload(info, 1, 33);
                get().onDownloadFailed(info.packageName);
            }

            if (LocalApkInstallManager.get().isProcessing(info.packageName)) {
                LocalApkInstallManager.get().cancel(info);
            }

            if (mDownloadManager.isProcessing(info.packageName)) {
                mDownloadManager.cancel(info);
            }

            if (mInstallManager.isProcessing(info.packageName)) {
                mInstallManager.cancel(info.packageName);
            }
        }

        /**
         * Writes one line per task with its flags.
         */
        void dump(PrintWriter writer) {
            writer.println(new StringBuilder("name: " + info.displayName)
                    .append(" scheduled=" + scheduled)
                    .append(" paused=" + info.isPaused())
                    .append(" isStarted=" + isStarted)
                    .append(" isFinished=" + finished));
        }

        /**
         * Reports failure only for a task that started and is not marked finished.
         */
        public void onFailed() {
            if (isStarted && !finished) {
                mDownloadInstall.onDownloadInstallFail(info);
            }
        }

        void onInstallByPI() {
            mDownloadInstall.onDownloadInstallByPI(info);
        }

        /**
         * Records the reason in the info and shows paused status on both progress managers.
         */
        void onPause(int reason) {
            info.setPauseState(reason);
            DesktopProgressManager.getManager().findOrCreate(info.appId)
                    .updateStatus(4);
            ProgressManager.getManager().updateProgress(info.packageName,
                    DownloadConstants.ProgressStatus.STATUS_PAUSED);
        }

        public void onPreScheduled() {
            ProgressManager.getManager().updateProgress(info.packageName, info.isPaused() ? DownloadConstants.ProgressStatus.STATUS_PAUSED : DownloadConstants.ProgressStatus.STATUS_WAITING);
            DesktopProgressManager.getManager().startDesktopProgress(info);
        }

        /**
         * Clears the pause reason; the progress is reset to pending only for tasks not yet handed
         * to the download engine.
         */
        void onResume() {
            info.setPauseState(DownloadConstants.PausedStatus.NOT_PAUSED);
            if (!scheduled) {
                DesktopProgressManager.getManager().findOrCreate(info.appId)
                        .updateStatus(2);
                ProgressManager.getManager().updateProgress(info.packageName,
                        DownloadConstants.ProgressStatus.STATUS_PENDING);
            }
        }

        /**
         * Guarded so info.schedule() runs once per task.
         */
        public void onScheduled() {
            if (scheduled) {
                return;
            }
            scheduled = true;
            info.schedule();
        }

        /**
         * Guarded so the start is reported and desktop progress started once per task, even though
         * several callbacks call it.
         */
        public void onStart() {
            if (isStarted) {
                return;
            }
            isStarted = true;
            mDownloadInstall.onDownloadInstallStart(info);
            DesktopProgressManager.getManager().startDesktopProgress(info);
        }

        public void onSuccess() {
            if (isStarted && !finished) {
                mDownloadInstall.onDownloadInstallSuccess(info);
            }
        }

        /**
         * A user pause is never overridden, and repeating the current reason does nothing. An
         * already paused task only has its reason replaced, without an engine call or
         * notification. An unscheduled task goes straight to TaskManager.onPause, while a
         * scheduled one asks the download engine to pause, except for reason 2.
         */
        void pause(int reason) {
            if (info.isPaused() && info.isPausedByUser()) {
                return;
            }

            if (info.isPaused() && info.getPausedReason() == reason) {
                return;
            }

            if (info.isPaused()) {
                info.setPauseState(reason);
            } else if (!scheduled) {
                TaskManager.get().onPause(info.packageName, reason);
            } else if (reason != 2) {
                mDownloadManager.pause(info, reason);
            }
        }

        /**
         * Does nothing if not paused. An unscheduled task resumes through TaskManager.onResume
         * directly, and a scheduled one through the download engine.
         */
        void resume() {
            if (!info.isPaused()) {
                return;
            }

            if (!scheduled) {
                TaskManager.get().onResume(info.packageName);
            } else if (scheduled) {
                mDownloadManager.resume(info);
            }
        }
    }

    /**
     * Every callback is a no-op, so subclasses override only the steps they need; onTaskStep
     * follows each specific callback.
     */
    public abstract static class TaskListener {
        public void onDownloadCancel(DownloadInstallInfo info) {
            // Do nothing
        }

        public void onDownloadFailed(DownloadInstallInfo info) {
            // Do nothing
        }

        public void onDownloadPause(DownloadInstallInfo info) {
            // Do nothing
        }

        public void onDownloadResume(DownloadInstallInfo info) {
            // Do nothing
        }

        public void onDownloadStart(DownloadInstallInfo info) {
            // Do nothing
        }

        public void onDownloadSuccess(DownloadInstallInfo info) {
            // Do nothing
        }

        public void onInstallFailed(DownloadInstallInfo info) {
            // Do nothing
        }

        public void onInstallStart(DownloadInstallInfo info) {
            // Do nothing
        }

        public void onInstallSuccess(DownloadInstallInfo info) {
            // Do nothing
        }

        public void onTaskStep(DownloadInstallInfo info, TaskStep step) {
            // Do nothing
        }
    }

    /**
     * Passed to onTaskStep with every notification, naming the event that the specific callback
     * reported.
     */
    public enum TaskStep {
        DOWNLOAD_START,
        DOWNLOAD_PAUSE,
        DOWNLOAD_RESUME,
        DOWNLOAD_CANCEL,
        DOWNLOAD_FAILED,
        DOWNLOAD_SUCCESS,
        INSTALL_START,
        INSTALL_FAILED,
        INSTALL_SUCCESS
    }
}
