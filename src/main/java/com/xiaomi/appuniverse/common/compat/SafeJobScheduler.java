/*
 * Wraps the system JobScheduler in static methods that catch its exceptions and return false, null
 * or an empty list instead. Most of them first hand the exception to
 * ExceptionUtils.throwExceptionIfDebug; cancelByParam only logs it. One scheduler, fetched when
 * the class initializes, backs every call. The query helpers all build on getAllPendingJobs:
 * findPendingJob on pre-N releases, cancelByParam through getJobsByParam matching on job extras,
 * and dump, which prints a line per job, optionally filtered by id.
 */
package com.xiaomi.appuniverse.common.compat;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Build;

import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

@TargetApi(21)
public class SafeJobScheduler {
	private static final String TAG = "SafeJobScheduler";
	/**
	 * Fetched once and shared by every method in the class.
	 */
	private static JobScheduler sJobScheduler = (JobScheduler)MarketUtils.getSystemService("jobscheduler");

	public static boolean cancel(int jobId) {
		try {
			Log.i(TAG, "cancel job:" + jobId);
			sJobScheduler.cancel(jobId);
			return true;
		} catch (Exception e) {
			ExceptionUtils.throwExceptionIfDebug(e);
		}
		return false;
	}

	/**
	 * Cancels every pending job whose extras hold an object equal to value under key. Returns true
	 * if at least one cancel ran. A failure partway through keeps the earlier cancellations and
	 * still returns true if any happened.
	 */
	public static boolean cancelByParam(String key, Object value) {
		boolean result = false;
		try {
			List matchedJobs = getJobsByParam(key, value);
			for (Iterator i = matchedJobs.iterator(); i.hasNext(); ) {
				JobInfo jobInfo = (JobInfo)i.next();
				sJobScheduler.cancel(jobInfo.getId());
				result = true;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * With no args it prints every pending job. Otherwise an arg such as "id=3,7" splits into "id"
	 * and "3,7", and jobs 3 and 7 are printed. Args with another name, or without exactly one '=',
	 * are ignored.
	 */
	public static void dump(PrintWriter writer, String[] args) {
		if ((args == null) || (args.length < 1)) {
			writer.println();
			writer.println("All jobs:");
			for (JobInfo jobInfo : getAllPendingJobs()) {
				dumpJob(writer, jobInfo);
			}
			return;
		}
		for (String arg : args) {
			String[] param = arg.split("=");
			if (param.length == 2) {
				String paramName = param[0];
				String paramValue = param[1];
				if ("id".equals(paramName)) {
					dumpForIds(writer, paramValue);
				}
			}
		}
	}

	/**
	 * The outer loop runs over jobs, so output follows pending-job order rather than the order the
	 * ids were given, and a repeated id prints its job twice.
	 */
	private static void dumpForIds(PrintWriter writer, String values) {
		String[] ids = values.split(",");
		if ((ids == null) || (ids.length == 0)) {
			return;
		}
		for (JobInfo jobInfo : getAllPendingJobs()) {
			for (String id : ids) {
				if (Integer.parseInt(id.trim()) == jobInfo.getId()) {
					dumpJob(writer, jobInfo);
				}
			}
		}
	}

	private static void dumpJob(PrintWriter writer, JobInfo jobInfo) {
		int jobId = jobInfo.getId();
		long minLatency = jobInfo.getMinLatencyMillis();
		int netType = jobInfo.getNetworkType();
		boolean periodic = jobInfo.isPeriodic();
		boolean persisted = jobInfo.isPersisted();
		boolean charging = jobInfo.isRequireCharging();
		boolean idle = jobInfo.isRequireDeviceIdle();

		writer.write(String.format("jobInfo: jobId=%d, minLatency=%d, network=%d, periodic=%b, persisted=%b, charge=%b, idle=%b\n", new Object[] { Integer.valueOf(jobId), Long.valueOf(minLatency), Integer.valueOf(netType), Boolean.valueOf(periodic), Boolean.valueOf(persisted), Boolean.valueOf(charging), Boolean.valueOf(idle) }));
	}

	public static JobInfo findPendingJob(int jobId) {
		// getPendingJob exists from N (24) on. Older releases fall back to a linear scan of all
		// pending jobs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				return sJobScheduler.getPendingJob(jobId);
			} catch (Exception e) {
				ExceptionUtils.throwExceptionIfDebug(e);
				return null;
			}
		}
		for (JobInfo jobInfo : getAllPendingJobs()) {
			if ((jobInfo != null) && (jobInfo.getId() == jobId)) {
				return jobInfo;
			}
		}
		return null;
	}

	public static List<JobInfo> getAllPendingJobs() {
		try {
			List jobs = sJobScheduler.getAllPendingJobs();
			if (jobs != null) {
				return jobs;
			}
		} catch (Exception e) {
			ExceptionUtils.throwExceptionIfDebug(e);
		}
		// Returning an empty list instead of null lets the callers here iterate without a null
		// check.
		return CollectionUtils.newArrayList(new JobInfo[0]);
	}

	private static List<JobInfo> getJobsByParam(String key, Object value) {
		List matches = CollectionUtils.newArrayList(new JobInfo[0]);

		for (Iterator i = getAllPendingJobs().iterator(); i.hasNext(); ) {
			JobInfo ji = (JobInfo)i.next();
			// A job without this key yields null and is skipped.
			Object foundObject = ji.getExtras().get(key);
			if ((foundObject != null) && (foundObject.equals(value))) {
				matches.add(ji);
			}
		}
		return matches;
	}

	public static boolean schedule(JobInfo job) {
		try {
			Log.i(TAG, "schedule: " + job.getId());
			sJobScheduler.schedule(job);
			return true;
		} catch (Exception e) {
			ExceptionUtils.throwExceptionIfDebug(e);
		}
		return false;
	}
}
