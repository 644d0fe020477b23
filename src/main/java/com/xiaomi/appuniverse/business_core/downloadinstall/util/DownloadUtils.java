/*
 * Adds a fixed "[Download/Install] " prefix to the app's Log calls, so download and install
 * messages share one marker. It also prints a text dump of the download/install records kept by
 * DownloadInstallInfo, together with their split records. Dumper reads either every record from
 * DownloadInstallInfo.getAll() or one record from DownloadInstallInfo.get. It writes one line per
 * record, and each parent line is followed by the lines of its splits. Neither class holds state,
 * and both are used only through static methods.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.util;

import android.text.TextUtils;

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadSplitInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.io.PrintWriter;
import java.util.Collection;

public class DownloadUtils {

    /**
     * Each method ends in the Log method of the same level, with the prefix placed before the
     * message. The varargs forms first build the message with String.format.
     */
    public static class Logger {

        private static final String PREFIX = "[Download/Install] ";

        /**
         * A call with only a tag and a message binds to the two-String overload, because Java
         * prefers a fixed-arity match over varargs. A '%' in such a message is therefore logged as
         * it is and never parsed as a format specifier.
         */
        public static void d(String tag, String format, Object... params) {
            d(tag, String.format(format, params));
        }

        public static void e(String tag, String format, Object... params) {
            e(tag, String.format(format, params));
        }

        public static void i(String tag, String format, Object... params) {
            i(tag, String.format(format, params));
        }

        public static void v(String tag, String format, Object... params) {
            v(tag, String.format(format, params));
        }

        public static void w(String tag, String format, Object... params) {
            w(tag, String.format(format, params));
        }

        public static void d(String tag, String msg) {
            Log.d(tag, PREFIX + msg);
        }

        public static void e(String tag, String msg) {
            Log.e(tag, PREFIX + msg);
        }

        public static void i(String tag, String msg) {
            Log.i(tag, PREFIX + msg);
        }

        public static void v(String tag, String msg) {
            Log.v(tag, PREFIX + msg);
        }

        public static void w(String tag, String msg) {
            Log.w(tag, PREFIX + msg);
        }
    }


    public static class Dumper {

        public static void dump(PrintWriter pw, String[] args) {
            // A blank line and a header come first, so the dump stands apart from whatever else
            // has already been written to pw.
            pw.println();
            pw.println("DownloadInstallInfo: ");

            Collection<DownloadInstallInfo> values = DownloadInstallInfo.getAll();
            // When there are no records, "empty" is printed and the method returns before args is
            // read, so a lookup key is never tried against an empty store.
            if (CollectionUtils.isEmpty(values)) {
                pw.println("empty");
                pw.println();
                return;
            }

            // Null args and zero-length args both mean a full dump: every record, each followed by
            // all of its splits in the order info.splitInfos yields them.
            if (args == null || args.length == 0) {
                for (DownloadInstallInfo info : values) {
                    dump(pw, info);
                    for (DownloadSplitInfo splitInfo : info.splitInfos) {
                        dump(pw, splitInfo);
                    }
                }
            } else {
                // Only the first argument is used as the lookup key and any further ones are
                // ignored. For example, args {"x", "y"} prints at most the record found for "x"
                // and its splits. A key with no match prints nothing after the header, and no
                // "empty" line.
                DownloadInstallInfo info = DownloadInstallInfo.get(args[0]);
                if (info != null) {
                    dump(pw, info);
                    for (DownloadSplitInfo splitInfo : info.splitInfos) {
                        dump(pw, splitInfo);
                    }
                }
            }
        }

        /**
         * Builds one space-separated line of key=value pairs for a record. Identity, size,
         * version, state, time and error fields are always written. Most other fields appear only
         * when they hold something: true flags, positive counters, non-empty strings and a
         * non-null ref. A fresh record therefore yields a short line.
         */
        private static void dump(PrintWriter pw, DownloadInstallInfo info) {
            StringBuilder sb = new StringBuilder();
            sb.append("appId=" + info.appId);
            sb.append(" displayName=" + info.displayName);
            sb.append(" package=" + info.packageName);
            sb.append(" currDownloadSplitOrder=" + info.currDownloadSplitOrder);
            sb.append(" size=" + info.size);
            sb.append(" versionCode=" + info.versionCode);
            sb.append(" versionName=" + info.versionName);
            // Flags are written only when true, so a flag missing from the dump means false.
            if (info.isUpdate) {
                sb.append(" isUpdate=true");
            }
            if (!TextUtils.isEmpty(info.owner)) {
                sb.append(" owner=" + info.owner);
            }
            if (info.refInfo != null) {
                sb.append(" ref=" + info.refInfo.getRef());
            }
            if (!TextUtils.isEmpty(info.dependedAppId)) {
                sb.append(" dependedAppId=" + info.dependedAppId);
            }
            sb.append(" taskStartTime=" + info.taskStartTime);
            sb.append(" state=" + info.state);
            sb.append(" pauseState=" + info.pauseState);

            sb.append(" currentStateStartTime=" + info.currentStateStartTime);
            if (info.apiRetryCount > 0) {
                sb.append(" apiRetryCount=" + info.apiRetryCount);
            }

            if (info.cancelType > 0) {
                sb.append(" cancelType=" + info.cancelType);
            }
            if (info.needInstallManually) {
                sb.append(" needInstallManually=true");
            }
            if (info.installTime > 0) {
                sb.append(" installTime=" + info.installTime);
            }
            // The session id and the committed flag are written only inside this branch, so they
            // appear only for records that use session install.
            if (info.useSessionInstall) {
                sb.append(" useSessionInstall=true");
                sb.append(" sessionInstallId=" + info.sessionInstallId);
                sb.append(" isSessionCommitted=" + info.isSessionCommitted);
            }

            if (info.installRetryCount > 0) {
                sb.append(" installRetryCount=" + info.installRetryCount);
            }
            sb.append(" errorCode=" + info.errorCode);
            sb.append(" firstSplitOrigError=" + info.getFirstSplitOrigError());
            if (info.patchCount > 0) {
                sb.append(" patchCount=" + info.patchCount);
            }
            if (info.backupHosts.size() > 0) {
                sb.append(" backupHosts=" + info.backupHosts.toString());
            }
            if (info.currCopySplitOrder > 0) {
                sb.append(" currCopySplitOrder=" + info.currCopySplitOrder);
            }
            // Unlike the counters around it, this value is printed only when it is negative, so
            // zero and positive values never reach the line.
            if (info.origInstallError < 0) {
                sb.append(" origInstallError=" + info.origInstallError);
            }
            if (info.noSpaceBeforeDownload) {
                sb.append(" noSpaceBeforeDownload=true");
            }
            if (info.noSpaceBeforeInstall) {
                sb.append(" noSpaceBeforeInstall=true");
            }
            if (info.shouldUseXLEngine) {
                sb.append(" shouldUseXLEngine=true");
            }
            if (info.shouldUseJSEngine) {
                sb.append(" shouldUseJSEngine=true");
            }
            if (info.shouldUseSelfEngine) {
                sb.append(" shouldUseSelfEngine=true");
            }
            if (info.shouldUseKcgSdkEngine) {
                sb.append(" shouldUseKcgSdkEngine=true");
            }
            // The engine type is always printed after the four should-use flags, so the flags and
            // the type the record reports can be read side by side.
            sb.append(" downloadEngineType=" + info.getDownloadEngineType());

            if (info.isAutoUpdate()) {
                sb.append(" autoUpdate=true");
            }
            if (info.isAutoDownloadApps()) {
                sb.append(" autoDownloadApps=true");
            }
            if (info.downloadOnlyWifi()) {
                sb.append(" wifiOnly=true");
            }
            if (info.shouldHideDownload()) {
                sb.append(" hideDownload=true");
            }
            // This branch is reached only when isDelayed is true, so it always prints
            // "isDelayed=true", like the other flags.
            if (info.isDelayed) {
                sb.append(" isDelayed=" + info.isDelayed);
            }
            if (info.useSpeedInstall) {
                sb.append(" useSpeedInstall=true");
            }
            pw.println(sb.toString());
        }

        /**
         * Writes one line per split; the public dump prints it right after its parent's line.
         * Order, module, type, size, delta flag, download id, state, error and byte counts are
         * always written. Names, the unzip path and the retry counters are written only when set.
         */
        private static void dump(PrintWriter pw, DownloadSplitInfo info) {
            StringBuilder sb = new StringBuilder();
            sb.append("splitOrder=" + info.splitOrder);
            sb.append(" moduleName=" + info.moduleName);
            if (!TextUtils.isEmpty(info.patchName)) {
                sb.append(" patchName=" + info.patchName);
            }
            if (!TextUtils.isEmpty(info.dynamicName)) {
                sb.append(" dynamicName=" + info.dynamicName);
            }
            sb.append(" splitType=" + info.splitType);
            sb.append(" splitSize=" + info.splitSize);
            // diffSize depends on diffUrl being non-empty, not on diffSize itself. A split with a
            // diff size but no diff URL therefore shows no diffSize.
            if (!TextUtils.isEmpty(info.diffUrl)) {
                sb.append(" diffSize=" + info.diffSize);
            }
            if (!TextUtils.isEmpty(info.unZipPath)) {
                sb.append(" unZipPath=" + info.unZipPath);
            }
            sb.append(" isDeltaUpdate=" + info.isDeltaUpdate);
            sb.append(" currentDownloadId=" + info.currentDownloadId);
            sb.append(" taskStartTime=" + info.taskStartTime);
            sb.append(" splitState=" + info.splitState);
            sb.append(" currentStateStartTime=" + info.currentStateStartTime);
            sb.append(" pauseState=" + info.pauseState);
            sb.append(" errorCode=" + info.errorCode);
            sb.append(" currBytes=" + info.currBytes);
            sb.append(" totalBytes=" + info.totalBytes);
            if (info.immediatelyRetryCount > 0) {
                sb.append(" immediatelyRetryCount=" + info.immediatelyRetryCount);
            }
            if (info.recoverableRetryCount > 0) {
                sb.append(" recoverableRetryCount=" + info.recoverableRetryCount);
            }
            if (info.breakpointContinueCount > 0) {
                sb.append(" breakpointContinueCount=" + info.breakpointContinueCount);
            }
            if (info.sessionInstallBytes > 0) {
                sb.append(" sessionInstallBytes=" + info.sessionInstallBytes);
            }
            pw.println(sb.toString());
        }

    }


}
