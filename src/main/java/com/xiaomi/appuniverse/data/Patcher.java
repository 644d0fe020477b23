/*
 * Applies binary patches to an old file through native libraries and reports patch outcomes to
 * analytics. The static initializer loads both native libraries and sets sAvailable, which patch
 * checks first. patch then validates the old and diff file paths and dispatches by patch format
 * version to one of three native entry points, returning their code or a negative Java-side error
 * code. Callers fill a ReportEntity through its chained setters and pass it to reportPatchResult,
 * which reads its fields directly and sends an analytics event, sampling successful outcomes.
 */
package com.xiaomi.appuniverse.data;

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

public class Patcher {
    /**
     * Carries one patch attempt's metrics. Each setter returns this so calls chain, and
     * reportPatchResult reads the fields directly because the outer class can access its private
     * members.
     */
    public static class ReportEntity {
        private int bsPatchVersion;
        private long fileSize;
        private int newVersionCode;
        private int oldVersionCode;
        private String packageName;
        private String patchUrl;
        private PerformanceEntity performanceEntity;
        /**
         * Native code returned by patch; reportPatchResult treats 0 as success and anything else
         * as a failure that is always reported.
         */
        private int result;
        private long spendTime;

        public int getResult() {
            return this.result;
        }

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
    }

    private static final String LIBRARY_NAME = "patcherV1";
    private static final String LIBRARY_NAME_V2 = "patcherV2";
    /**
     * Comma-separated list of the version values patch dispatches on; any other version returns
     * -1.
     */
    public static final String SUPPORT_PATCH_VERSION = "0,1,2";
    private static final String TAG = "Patcher";
    /**
     * Stays false unless both libraries load, and patch returns -100 while it is false.
     */
    public static boolean sAvailable;

    private static native int applyPatch(String oldFile, String newFile, String diffFile);

    private static native int applyPatchV1(String oldFile, String newFile, String diffFile);

    private static native int applyPatchV2(String oldFile, String newFile, String diffFile, long memoryLimit);

    static {
        // Both libraries must load: if the first succeeds and the second throws, sAvailable is not
        // set.
        try {
            System.loadLibrary(LIBRARY_NAME);
            System.loadLibrary(LIBRARY_NAME_V2);
            sAvailable = true;
        } catch (Throwable throwable) {
            ExceptionUtils.throwExceptionIfDebug("load_patcher_so_failed", throwable);
        }
    }

    /**
     * Returns -100 without libraries, -101 for a missing old file, -102 for a missing diff file,
     * and -1 for an unknown version or a Java exception; otherwise it returns the native result.
     * newFile is passed straight to native code.
     */
    public static int patch(String oldFile, String newFile, String diff, int version) {
        if (!sAvailable) {
            Log.e(TAG, "patch failed as patcher library not available");
            return -100;
        } else if (TextUtils.isEmpty(oldFile) || !new File(oldFile).exists()) {
            Log.e(TAG, "patch failed as oldFile = " + oldFile + ", not exist");
            return -101;
        } else if (TextUtils.isEmpty(diff) || !new File(diff).exists()) {
            Log.e(TAG, "patch failed as diffFile = " + diff + ", not exist");
            return -102;
        } else {
            // Lowers the calling thread to Android's background priority (10) before the native
            // work. It is not restored on return, so the caller's thread keeps this priority.
            android.os.Process.setThreadPriority(10);
            try {
                // Nested version checks send 0 to applyPatch, 1 to applyPatchV1 and 2 to
                // applyPatchV2 with a memory cap; for example, version 3 falls through to -1.
                if (version != 0) {
                    if (version != 1) {
                        if (version != 2) {
                            return -1;
                        }
                        Log.i(TAG, "call native patchV2...");
                        // 128 MB
                        return applyPatchV2(oldFile, newFile, diff, 134217728L);
                    }
                    Log.i(TAG, "call native patchV1...");
                    return applyPatchV1(oldFile, newFile, diff);
                }
                Log.i(TAG, "call native patch...");
                return applyPatch(oldFile, newFile, diff);
            } catch (Exception e) {
                Log.toDisk.e(TAG, "call native patchV" + version + " exception:" + e.getMessage());
                return -1;
            }
        }
    }

    public static void reportPatchResult(ReportEntity reportEntity) {
        // Failures and debug builds always report, while successes are sampled per mille; for
        // example, samplePatchRatio 50 lets nextInt(1000) < 50 pass for about 5% of successful
        // patches.
        if (reportEntity.result != 0 || MarketUtils.DEBUG || new Random().nextInt(1000) < ClientConfig.get().samplePatchRatio) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("request_type", "report_patch_result");
            params.put("request_result", reportEntity.result == 0 ? "patch_success" : "patch_failed");
            params.put("request_result_code", reportEntity.result);
            params.put("patch_time", reportEntity.spendTime);
            params.put("bs_patch_ver", reportEntity.bsPatchVersion);
            params.put("update_ver_code", reportEntity.newVersionCode);
            params.put("old_ver_code", reportEntity.oldVersionCode);
            params.put("patch_url", reportEntity.patchUrl);
            params.put("patch_size", reportEntity.fileSize);
            params.put("package_name", reportEntity.packageName);
            // Without a PerformanceEntity the event carries only the patch fields.
            if (reportEntity.performanceEntity != null) {
                params.put("avg_memory", reportEntity.performanceEntity.memUsageAverage);
                params.put("avg_cpu_usage", reportEntity.performanceEntity.cpuUsageAverage);
                params.put("max_memory", reportEntity.performanceEntity.maxMemUsage);
                params.put("max_cpu_usage", reportEntity.performanceEntity.maxCpuUsage);
            }
            OneTrackAnalyticUtils.trackEvent("request", params);
        }
    }
}
