package com.xiaomi.appuniverse

import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.PersistableBundle
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/**
 * The system's part in background jobs: it hands a broadcast to the manifest receivers whose filters
 * match it, runs the app's pending JobScheduler jobs and the services the app starts.
 */
class SystemRuns {
    private val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    /**
     * A broadcast to the app's manifest receivers that the package manager resolves for it (the
     * host registers manifest receivers with their actions only, so one with data would reach none).
     */
    fun deliver(intent: Intent) {
        for (resolved in app.packageManager.queryBroadcastReceivers(intent, 0)) {
            val receiver = Class.forName(resolved.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver
            receiver.onReceive(app, Intent(intent).setClassName(app, resolved.activityInfo.name))
        }
    }

    fun pendingJobIds(): List<Int> = scheduler().allPendingJobs.map { it.id }

    /** Runs the pending job as JobScheduler does: its service is created and its onStartJob called. */
    fun runJob(id: Int): Boolean {
        val job = scheduler().getPendingJob(id) ?: throw AssertionError("job $id is not scheduled")
        scheduler().cancel(id)
        val params = ReflectionHelpers.callConstructor(JobParameters::class.java,
            ClassParameter.from(IBinder::class.java, null), ClassParameter.from(String::class.java, null),
            ClassParameter.from(Int::class.javaPrimitiveType, id), ClassParameter.from(PersistableBundle::class.java, job.extras),
            ClassParameter.from(Bundle::class.java, Bundle()), ClassParameter.from(ClipData::class.java, null),
            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Array<Uri>::class.java, null), ClassParameter.from(Array<String>::class.java, null),
            ClassParameter.from(Network::class.java, null))
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(job.service.className) as Class<JobService>
        return Robolectric.buildService(type).create().get().onStartJob(params)
    }

    /** Idles the main looper and runs the services the app starts until condition holds, up to 15 s. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            runStartedServices()
            Thread.sleep(50)
        }
        if (!condition()) throw AssertionError("condition not met within 15 s")
    }

    /** Creates the services the app has started since the last call, and hands each its start. */
    fun runStartedServices() {
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            val info = app.packageManager.resolveService(started, 0)?.serviceInfo
            if (info?.packageName != app.packageName) continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<Service>
            services.getOrPut(type) { Robolectric.buildService(type, started).create() }
                .withIntent(started).startCommand(0, ++startId)
        }
    }

    private fun scheduler() = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
}
