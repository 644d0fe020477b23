/*
 * Rebuilds a new APK from an old APK and a patch file through native libraries, and reports each
 * attempt to analytics. A static initializer loads both native libraries when the class loads and
 * sets the shared availability flag, which patch checks before anything else. patch validates its
 * inputs, lowers the calling thread's priority and then dispatches on the algorithm version to one
 * of three native entry points. ReportEntity gathers the details of one attempt through chained
 * setters, and reportPatchResult turns them into an analytics event, sending every failure but
 * only a sample of successes.
 */
package com.xiaomi.market.data;

import android.os.Process;
import android.text.TextUtils;

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PerformanceEntity;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

/**
 * A class to utilize the native patcher.
 * Call {@link #patch(String,String,String,int)} to complete a patch related work.
 */
public class Patcher {

    private static final String TAG = "Patcher";

    /**
     * Becomes true only when both loadLibrary calls succeed, and patch returns -100 while it is
     * false.
     */
    public static boolean sAvailable = false;
    private static final String LIBRARY_NAME = "patcherV1";
    private static final String LIBRARY_NAME_V2 = "patcherV2";
    /**
     * Lists the same three versions that the switch in patch handles.
     */
    public static final String SUPPORT_PATCH_VERSION = "0,1,2";

    static {
        try {
            System.loadLibrary(LIBRARY_NAME);
            // If the first library loads but this one fails, the flag stays false and patch
            // refuses every version, including 0 and 1.
            System.loadLibrary(LIBRARY_NAME_V2);
            sAvailable = true;
        } catch (Throwable error) {
            // The catch takes any Throwable, including a link error, so the class still
            // initializes and the flag stays false.
            ExceptionUtils.throwExceptionIfDebug("load_patcher_so_failed", error);
        }
    }

    /**
     * Calling this in order to finish the patch action.
     *
     * @param oldApk     The path of the old apk.
     * @param newApk     The path of the new apk.
     * @param patchFile  The patch file.
     * @param patchVersion The patch algorithm version (0, 1 or 2).
     * @return The result of the native patcher, or a negative code if the patch could not be run.
     */
    public static int patch(String oldApk, String newApk, String patchFile, int patchVersion) {
        if (!sAvailable) {
            Log.e(TAG, "patch failed as patcher library not available");
            // The codes -100, -101 and -102 mark failed preconditions, so callers can tell them
            // apart from results returned by the native code.
            return -100;
        }

        // Only the old APK and the patch file must exist, because newApk is the output path and is
        // not checked.
        if (TextUtils.isEmpty(oldApk) || !new File(oldApk).exists()) {
            Log.e(TAG, "patch failed as oldFile = " + oldApk + ", not exist");
            return -101;
        }

        if (TextUtils.isEmpty(patchFile) || !new File(patchFile).exists()) {
            Log.e(TAG, "patch failed as diffFile = " + patchFile + ", not exist");
            return -102;
        }

        // This changes the priority of the calling thread and does not restore it after the method
        // returns.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // A patchVersion outside 0 to 2 matches no case, so the method returns this -1, the same
        // code as a native exception.
        int result = -1;
        switch (patchVersion) {
            case 0:
                try {
                    Log.i(TAG, "call native patch...");
                    result = applyPatch(oldApk, newApk, patchFile);
                } catch (Exception exception) {
                    // Only Exception is caught here, so an Error thrown from the native call
                    // reaches the caller.
                    Log.toDisk.e(TAG, "call native patchV" + patchVersion + " exception:" + exception.getMessage());
                    return -1;
                }
                break;
            case 1:
                try {
                    Log.i(TAG, "call native patchV1...");
                    result = applyPatchV1(oldApk, newApk, patchFile);
                } catch (Exception exception) {
                    Log.toDisk.e(TAG, "call native patchV" + patchVersion + " exception:" + exception.getMessage());
                    return -1;
                }
                break;
            case 2:
                try {
                    Log.i(TAG, "call native patchV2...");
                    // The buffer size is 128 * 1024 * 1024 = 134,217,728 bytes (128 MiB), passed
                    // as a long.
                    result = applyPatchV2(oldApk, newApk, patchFile, 128 * 1024 * 1024);
                } catch (Exception exception) {
                    Log.toDisk.e(TAG, "call native patchV" + patchVersion + " exception:" + exception.getMessage());
                    return -1;
                }
                break;
        }

        return result;
    }

    /**
     * @param oldApk    The path of the old apk.
     * @param newApk    The path of the new apk.
     * @param patchFile The patch file.
     * @return The result code of the native patcher.
     */
    private static native int applyPatch(String oldApk, String newApk, String patchFile);

    private static native int applyPatchV1(String oldApk, String newApk, String patchFile);
    private static native int applyPatchV2(String oldApk, String newApk, String patchFile, long buffSize);

    /**
     * Holds one patch attempt; reportPatchResult reads the fields directly, and a result of 0
     * means success.
     */
    public static class ReportEntity {
        private String packageName;

        private String patchUrl;
        private long fileSize;

        private int oldVersionCode;
        private int newVersionCode;
        private int bsPatchVersion;

        private int result;
        private long spendTime;

        private PerformanceEntity performanceEntity;

        public ReportEntity setBsPatchVersion(int bsPatchVersion) {
            this.bsPatchVersion = bsPatchVersion;
            return this;
        }

        public ReportEntity setFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public ReportEntity setNewVersionCode(int newVersionCode) {
            this.newVersionCode = newVersionCode;
            return this;
        }

        public ReportEntity setOldVersionCode(int oldVersionCode) {
            this.oldVersionCode = oldVersionCode;
            return this;
        }

        public ReportEntity setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public ReportEntity setPatchUrl(String patchUrl) {
            this.patchUrl = patchUrl;
            return this;
        }

        public ReportEntity setPerformance(PerformanceEntity performanceEntity) {
            this.performanceEntity = performanceEntity;
            return this;
        }

        public ReportEntity setResult(int result) {
            this.result = result;
            return this;
        }

        public ReportEntity setSpendTime(long spendTime) {
            this.spendTime = spendTime;
            return this;
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * With samplePatchRatio 10, nextInt(1000) returns 0 to 999, so about 10 in 1000 successful
     * patches, or 1 percent, are reported.
     */
    public static void reportPatchResult(ReportEntity reportEntity) {
        // Failures are always reported; successes only in debug or by sampling (per mille)
        boolean reportSuccess = reportEntity.result != 0 || MarketUtils.DEBUG
                || new Random().nextInt(1000) < ClientConfig.get().samplePatchRatio;
        if (!reportSuccess) {
            return;
        }

        HashMap<String, Object> params = new HashMap<>();

        params.put("request_type", "report_patch_result");

        // Every non-zero result counts as a failure, including the negative precondition codes,
        // and the raw code is sent alongside.
        params.put("request_result", reportEntity.result == 0 ? "patch_success" : "patch_failed");
        params.put("request_result_code", reportEntity.result);

        params.put("patch_time", reportEntity.spendTime);
        params.put("bs_patch_ver", reportEntity.bsPatchVersion);

        params.put("update_ver_code", reportEntity.newVersionCode);
        params.put("old_ver_code", reportEntity.oldVersionCode);

        params.put("patch_url", reportEntity.patchUrl);
        params.put("patch_size", reportEntity.fileSize);
        params.put("package_name", reportEntity.packageName);

        // When no PerformanceEntity was set, the four memory and CPU keys are left out of the
        // event.
        if (reportEntity.performanceEntity != null) {

            params.put("avg_memory", reportEntity.performanceEntity.memUsageAverage);
            params.put("avg_cpu_usage", reportEntity.performanceEntity.cpuUsageAverage);

            params.put("max_memory", reportEntity.performanceEntity.maxMemUsage);
            params.put("max_cpu_usage", reportEntity.performanceEntity.maxCpuUsage);
        }

        // Every report goes out under the generic event name "request", so request_type is what
        // marks it as a patch result.
        OneTrackAnalyticUtils.trackEvent("request", params);
    }


}
