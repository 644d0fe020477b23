/*
 * Serves two entry points. JobScheduler runs onStartJob, which calls
 * CommentPushManager.tryPushMessages on a background task and then finishes the job. A
 * notification click built by getNotificationIntent arrives at onStartCommand, which cancels that
 * type's notification, marks its messages read in the background and opens the landing page.
 * schedule queues the job.
 */
package com.xiaomi.appuniverse.business_core.push.unread_comment_notification;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler;
import com.xiaomi.appuniverse.util.ThreadUtils;

/**
 * Job 401 pushes the comment messages that had to wait for the push window. Its start command
 * takes a click on a comment notification: the messages of that type count as read and the
 * landing page opens.
 */
public class CommentPushService extends JobService {
    private static final int JOB_ID = 401;
    private static final String EXTRA_LANDING_INTENT = "landingIntent";
    private static final String EXTRA_MESSAGE_TYPE = "messageType";

    public static PendingIntent getNotificationIntent(Intent landingIntent, String type, int requestCode) {
        Intent intent = new Intent(AppGlobals.getContext(), CommentPushService.class);
        intent.putExtra(EXTRA_LANDING_INTENT, landingIntent);
        intent.putExtra(EXTRA_MESSAGE_TYPE, type);
        // FLAG_UPDATE_CURRENT makes a later notification with the same requestCode replace the
        // extras of the earlier PendingIntent; different request codes keep separate intents.
        return PendingIntent.getService(AppGlobals.getContext(), requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs the job once, after delayMillis; a later call replaces the earlier one.
     */
    public static void schedule(long delayMillis) {
        // A negative delay is clamped to zero, so the job may run at once; NETWORK_TYPE_NONE adds
        // no network condition.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(AppGlobals.getContext(), CommentPushService.class))
                .setMinimumLatency(Math.max(0, delayMillis))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .build();
        SafeJobScheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        ThreadUtils.runInAsyncTask(() -> {
            CommentPushManager.get().tryPushMessages();
            jobFinished(params, false);
        });
        // true keeps the job open until jobFinished runs on the background task; false there asks
        // for no retry.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A job the system stops early is not rescheduled; a later schedule call queues it again.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
            final Intent landingIntent = intent.getParcelableExtra(EXTRA_LANDING_INTENT);
            if (type != null) {
                // A type with no handler still has its messages marked read; only the notification
                // cancel is skipped.
                CommentPushHandler handler = CommentPushHandler.getHandler(type);
                ThreadUtils.runInAsyncTask(() -> {
                    if (handler != null) {
                        handler.cancelNotification();
                    }
                    CommentModel.markAllMessageReaded(type);
                });
            }
            if (landingIntent != null) {
                // The activity is started from a service, not an activity, so it needs a new task.
                landingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(landingIntent);
            }
        }
        stopSelf(startId);
        // Not restarted if the process is killed, and the click's intent is not redelivered.
        return START_NOT_STICKY;
    }
}
