/*
 * Starts a JobService by hand instead of through the system scheduler. process picks the target
 * service from a fixed class or the jobId extra, then builds JobParameters through a hidden
 * constructor chosen by SDK level. It binds to the service and, once connected, cancels any
 * scheduled job with the same id and calls startJob on the IJobService binder. The callback inside
 * the parameters holds a KeepAliveService lock while the job reports itself as ongoing and
 * releases it on jobFinished. The intent must be stored in a field first, because getJobId,
 * getExtras and getTargetClass all read it.
 */
package com.xiaomi.appuniverse.testsupport;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.RemoteException;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.push.unread_comment_notification.CommentPushService;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateScheduler;
import com.xiaomi.appuniverse.business_core.update.manual.ManualUpdateScheduler;
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler;
import com.xiaomi.appuniverse.data.KeepAliveService;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ReflectUtils;

import android.app.Notification;
import android.app.job.IJobCallback;
import android.app.job.JobWorkItem;
import android.app.job.IJobService;

import java.lang.reflect.Constructor;
import java.util.UUID;

/**
 * 手动启动一个JobService.<br>
 * 按 jobId 选择目标服务，未匹配时使用 targetClass 参数指定的类<br>
 */
public class JobSchedulerProccessor extends RefreshableProcessor {
    private static final String TAG = "JobSchedulerProccessor";

    /**
     * Collects the values for one JobParameters and passes them to the constructor resolved for
     * the running SDK. clipData is never assigned in this class, so it is always passed as null.
     */
    @TargetApi(21)
    private static class JobParametersBuilder {
        /**
         * Shared by all builders and resolved once when the class loads.
         */
        private static Constructor<JobParameters> constructor;

        private int jobId;
        private ClipData clipData;
        private IJobCallback callback;
        private PersistableBundle extras;

        // JobParameters 的隐藏构造函数签名随系统版本变化
        static {
            // Argument counts by level: up to M takes 4, N takes 6, O through O_MR1 take 9, and
            // later levels take 10, adding a Network.
            if (Client.getSdkVersion() <= Build.VERSION_CODES.M) {
                constructor = ReflectUtils.getCons(JobParameters.class,
                        IBinder.class, int.class, PersistableBundle.class, boolean.class);
            } else if (Client.getSdkVersion() == Build.VERSION_CODES.N) {
                constructor = ReflectUtils.getCons(JobParameters.class, IBinder.class, int.class,
                        PersistableBundle.class, boolean.class, Uri[].class, String[].class);
            } else if (Client.getSdkVersion() <= Build.VERSION_CODES.O_MR1) {
                constructor = ReflectUtils.getCons(JobParameters.class, IBinder.class, int.class, PersistableBundle.class,
                        Bundle.class, ClipData.class, int.class, boolean.class, Uri[].class, String[].class);
            } else {
                constructor = ReflectUtils.getCons(JobParameters.class, IBinder.class, int.class, PersistableBundle.class,
                        Bundle.class, ClipData.class, int.class, boolean.class, Uri[].class, String[].class, Network.class);
            }
        }

        public JobParameters build() {
            try {
                // Each branch must match the static block level for level, because the argument
                // list has to fit the constructor that was resolved there.
                if (Client.getSdkVersion() <= Build.VERSION_CODES.M) {
                    return constructor.newInstance(callback, jobId, extras, false);
                } else if (Client.getSdkVersion() == Build.VERSION_CODES.N) {
                    return constructor.newInstance(callback, jobId, extras, false, null, null);
                } else if (Client.getSdkVersion() <= Build.VERSION_CODES.O_MR1) {
                    return constructor.newInstance(callback, jobId, extras, null,
                            clipData, /* flags */ 0, false, null, null);
                } else {
                    return constructor.newInstance(callback, jobId, extras, null,
                            clipData, /* flags */ 0, false, null, null, null);
                }
            } catch (Exception e) {
                // On failure the error is logged and null is returned, and process passes that
                // null on to startJob.
                Log.e(TAG, e.getMessage(), e);
            }

            return null;
        }
    }


    /**
     * Set at the start of process. The helpers below read it and need it to be non-null.
     */
    private Intent intent;
    /**
     * A fixed target from the one-argument constructor. When it is null, getTargetClass derives
     * the target from the intent.
     */
    private Class<?> targetClass;

    public JobSchedulerProccessor() {
        super();
    }

    public JobSchedulerProccessor(Class<?> clazz) {
        super();
        this.targetClass = clazz;
    }

    @TargetApi(21)
    private PersistableBundle getExtras() {
        PersistableBundle persistableBundle = new PersistableBundle();
        Bundle bundle = this.intent.getExtras();
        if (bundle == null) {
            return persistableBundle;
        }
        Constructor<PersistableBundle> cons = ReflectUtils.getCons(PersistableBundle.class, Bundle.class);
        return ReflectUtils.newInstanceByConstructor(cons, bundle);
    }

    private int getJobId() {
        // Defaults to 0 when the extra is absent. 0 falls in none of the id ranges, so the
        // targetClass extra then decides.
        return ExtraParser.getIntFromIntent(this.intent, "jobId", 0);
    }

    private Class<?> getTargetClass() {
        if (this.targetClass != null) {
            return this.targetClass;
        }
        int jobId = getJobId();
        // Worked ids: 42 goes to AutoUpdateScheduler, 150 to ManualUpdateScheduler, and 401 to
        // CommentPushService. 0, 100 or 200 go to the class named by the targetClass extra.
        if (jobId >= 1 && jobId <= 99) {
            return AutoUpdateScheduler.class;
        } else if (jobId >= 101 && jobId <= 199) {
            return ManualUpdateScheduler.class;
        } else if (jobId == 401) {
            return CommentPushService.class;
        } else {
            return ReflectUtils.getClass(this.intent.getStringExtra("targetClass"));
        }
    }

    @TargetApi(21)
    private JobParameters newJobParameter(int jobId, final PersistableBundle extras) {

        // Each job gets a fresh UUID as the keep-alive tag, so this callback's acquire and release
        // refer only to each other.
        final UUID uuid = UUID.randomUUID();
        final IJobCallback.Stub callback = new IJobCallback.Stub() {
            @Override
            public void acknowledgeStartMessage(int jobId, boolean ongoing) throws RemoteException {
                // The lock is acquired for 1000L * 60 * 60 * 24 = 86,400,000, one day when read as
                // milliseconds. It is released in jobFinished.
                if (ongoing)
                    KeepAliveService.acquire(uuid.toString(), 1000L * 60 * 60 * 24);
            }

            @Override
            public void acknowledgeStopMessage(int jobId, boolean reschedule) throws RemoteException {

            }

            @Override
            public void jobFinished(int jobId, boolean reschedule) throws RemoteException {
                KeepAliveService.release(uuid.toString());
            }

            // The remaining callbacks of the current platform interface; a debug job uses none of
            // them.
            @Override
            public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
            }

            @Override
            public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
            }

            @Override
            public JobWorkItem dequeueWork(int jobId) {
                // Jobs started here are given no queued work, so there is never a work item to
                // hand out.
                return null;
            }

            @Override
            public boolean completeWork(int jobId, int workId) {
                return false;
            }

            @Override
            public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) {
            }

            @Override
            public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) {
            }

            @Override
            public void setNotification(int jobId, int notificationId, Notification notification, int jobEndNotificationPolicy) {
            }
        };
        // The builder receives the job id, callback and extras; any fields left unset are passed
        // as null or 0.
        JobParametersBuilder builder = new JobParametersBuilder();
        builder.jobId = jobId;
        builder.callback = callback;
        builder.extras = extras;
        return builder.build();
    }

    @Override
    void process(Intent intent) {
        super.process(intent);
        // This must come before getTargetClass, getJobId and getExtras are called below.
        this.intent = intent;
        // The explicit component and package keep the bind inside this application.
        Intent it = new Intent(AppGlobals.getContext(), getTargetClass());
        it.setPackage(AppGlobals.getPkgName());
        // The parameters are built before binding so they are ready when the connection arrives.
        final JobParameters jobParameters = newJobParameter(getJobId(), getExtras());

        AppGlobals.getContext().bindService(it, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The raw binder is wrapped in the platform IJobService interface so startJob can
                // be called on it directly.
                IJobService jobService = IJobService.Stub.asInterface(service);
                try {
                    // A scheduled job with the same id is cancelled first, so only this manual
                    // start runs that job.
                    SafeJobScheduler.cancel(getJobId());
                    jobService.startJob(jobParameters);
                } catch (RemoteException e) {
                    Log.e(TAG, e.getMessage(), e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);

    }

}
