/*
 * Runs arbitrary Runnables on an IntentService worker thread while the service is in the
 * foreground. Callers add to a static queue and start the service, and the worker drains the queue
 * in order.
 */
package com.xiaomi.appuniverse.service;

import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.appuniverse.AppGlobals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundRunnableService extends ForegroundIntentService {
    private static final String TAG = "ForegroundRunnableService";
    /**
     * A copy-on-write list lets callers add tasks while the worker removes them.
     */
    private static final List<Runnable> sPendingTasks = new CopyOnWriteArrayList<>();

    public ForegroundRunnableService() {
        super(TAG);
    }

    /**
     * Every call starts the service; the first intent drains all queued tasks, so later intents
     * can find the list already empty.
     */
    public static void runOnForeground(Runnable runnable) {
        sPendingTasks.add(runnable);
        start();
    }

    private static void start() {
        AppGlobals.startService(new Intent(AppGlobals.getContext(), ForegroundRunnableService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Tasks added while the loop runs are picked up in the same pass; an exception from a task
        // ends the drain.
        while (!sPendingTasks.isEmpty()) {
            sPendingTasks.remove(0).run();
        }
    }

    public ForegroundRunnableService(String name) {
        super(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
