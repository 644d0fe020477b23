/*
 * Stages one or more APK files into an Android PackageInstaller session and commits it. It can
 * resume a partly written session when the params carry an earlier session id and per-split
 * offsets. install registers the caller's observer, then creates or reopens the session. It
 * streams each split into the session, or hands it over through the speed-install path, and pushes
 * the session id, current split and byte offset back through SessionParams.update as they change.
 * Commit delivers the outcome to an IntentSender, and on any exception notifyResult removes the
 * observer and tells it of the failure.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.install;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SessionParams.SessionResult;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SessionParams.SessionSplit;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.compat.PackageInstallerCompat;
import com.xiaomi.appuniverse.data.WakeLockManager;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.UiThreadEventChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionInstaller {

    private static final String TAG = "SessionInstaller";
    public static final String INTENT_INSTALL_FINISHED = "com.xiaomi.appuniverse.action.INSTALL_FINISHED";
    /**
     * Observers waiting for an install result, keyed by package name; a second put for the same
     * package replaces the first, and the synchronized wrapper makes each put or remove atomic.
     */
    public static final Map<String, IPackageInstallObserver> sObservers = Collections.synchronizedMap(new HashMap<String, IPackageInstallObserver>());

    /**
     * Builds the fallback commit target: a one-shot broadcast limited to this app's package that
     * carries the package name and, only when true, the selfUpdate flag.
     */
    private static IntentSender getDefaultIntentSender(Context context, String packagename, boolean isSelfUpdate) {
        int requestCode;
        Intent broadcastIntent = new Intent(INTENT_INSTALL_FINISHED);
        broadcastIntent.setPackage(AppGlobals.getPkgName());
        if (!TextUtils.isEmpty(packagename)) {
            broadcastIntent.putExtra("packageName", packagename);
            if (isSelfUpdate) {
                broadcastIntent.putExtra("selfUpdate", isSelfUpdate);
            }
            try {
                // The name's hash is the request code, so different packages get separate
                // PendingIntents. A repeat for the same package reuses one and, through
                // FLAG_UPDATE_CURRENT, replaces its extras; an empty name gives code 0 and no
                // extras.
                requestCode = packagename.hashCode();
            } catch (NumberFormatException e) {
                requestCode = 0;
            }
        } else {
            requestCode = 0;
        }

        // FLAG_MUTABLE lets the system installer add its status extras to the broadcast when the
        // session finishes.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, broadcastIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent.getIntentSender();
    }

    /**
     * Returns true once the session is committed, which only means the package was handed to the
     * system; the real result comes later through the IntentSender. Returns false, after notifying
     * the observer, when any step inside the try throws. installParams must be a SessionParams, or
     * the cast throws before the wake lock or observer are set up.
     */
    @TargetApi(21)
    public static boolean install(InstallParams installParams, PackageInstaller packageInstaller) {
        // step1: parse and check installParams
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        SessionParams sessionParams = (SessionParams) installParams;
        int resultCode = 0;
        String resultMsg = null;
        boolean isSuccess = false;
        String packageName = sessionParams.getPkgName();
        // Keeps the device awake while staging; the matching release is in the finally block.
        WakeLockManager.acquire(packageName, 30000);

        // step2: reg observer
        sObservers.put(packageName, sessionParams.getObserver());
        // step3: prepare session parameters
        ArrayList<SessionSplit> sessionSplits = sessionParams.getSessionSplits();
        PackageInstaller.Session session = null;
        int sessionId = 0;
        // One result object is reused for the whole install and pushed through update after each
        // change, so the caller's record of session id, current split and offset stays current for
        // resuming.
        SessionResult sessionResult = new SessionResult();
        // bytes already written over all splits, used for the staging progress
        long copiedBytes = 0;
        // Offset inside the current split; it starts from the split's saved sessionBytes so a
        // partial write resumes where it stopped.
        long offsetBytes = 0;
        long splitBytes = 0;
        long totalBytes = 0;
        FileInputStream input = null;
        OutputStream output = null;
        // step4: open session to install
        try {
            Context appContext = AppGlobals.getContext();
            // Mode 1 is PackageInstaller.SessionParams.MODE_FULL_INSTALL.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
            params.setAppPackageName(packageName);
            // step4.1: create session with params
            sessionId = sessionParams.getSessionId();
            // A positive stored id means an earlier attempt already created a session, and
            // reopening it keeps what was written. A new id is reported through update before any
            // bytes are written.
            if (sessionId <= 0) {
                sessionId = packageInstaller.createSession(params);
                sessionResult.sessionId = sessionId;
                sessionParams.update(sessionResult);
                DownloadUtils.Logger.i(TAG, "create sessionId=%d for %s", sessionId, packageName);
            } else {
                sessionResult.sessionId = sessionId;
                DownloadUtils.Logger.i(TAG, "use exist sessionId=%d for %s", sessionId, packageName);
            }
            session = packageInstaller.openSession(sessionId);

            totalBytes = sessionParams.getInstallTotalBytes();
            String[] writedSessionNames = null;
            // If reading the written names fails, it is logged and treated as none written, so no
            // split can take the skip below.
            try {
                writedSessionNames = session.getNames();
            } catch (Exception e) {
                DownloadUtils.Logger.e(TAG, "get writed session names error=" + e.toString());
            }
            List<String> writedSessionNameList = null;
            if (writedSessionNames != null) {
                writedSessionNameList = Arrays.asList(writedSessionNames);
            }
            // step4.2: write apk files
            for (SessionSplit split : sessionSplits) {
                File apkFile = new File(split.sessionPath);
                splitBytes = apkFile.length();
                boolean isSessionExist = writedSessionNameList != null && writedSessionNameList.contains(split.sessionName);
                // A split is skipped only if it comes before the split being copied last time and
                // its name is already in the session; its full length still counts toward
                // progress.
                if (split.splitOrder < sessionParams.getCurrCopySplitOrder() && isSessionExist) {
                    DownloadUtils.Logger.w(TAG, "session split name=%s exist", split.sessionName);
                    copiedBytes += splitBytes;
                    continue;
                }

                // Record which split is being copied before writing, so an interruption resumes
                // from this split.
                sessionResult.currCopySplitOrder = split.splitOrder;
                sessionParams.update(sessionResult);
                offsetBytes = split.sessionBytes;
                boolean isContinue = false;
                // Speed install is tried only for a split with nothing written yet, and only if
                // its path lies under the speed-install directory. On success the file is counted
                // as fully written without copying. On failure speedInstallError becomes 3 (submit
                // failed) or 4 (path outside the directory), and the split falls through to the
                // normal copy.
                if (offsetBytes == 0 && split.useSpeedInstall) {
                    String apkDir = split.sessionPath;
                    // check dir by startWith, in order that it can be used by child dir
                    File speedInstallDir = FileUtils.getSpeedInstallDownloadFileDir();
                    if (speedInstallDir != null && apkDir.startsWith(speedInstallDir.getAbsolutePath())) {
                        sessionResult.useSpeedInstall = PackageInstallerCompat.submitSpeedInstallFile(session, apkDir);
                        if (sessionResult.useSpeedInstall) {
                            isContinue = true;
                            DownloadUtils.Logger.i(TAG, "install [sessionId=%d,apkPath=%s] with speed install", sessionId, apkFile.getPath());
                            copiedBytes += splitBytes;
                            sessionResult.sessionBytes = splitBytes;
                            sessionParams.update(sessionResult);
                        } else {
                            DownloadUtils.Logger.e(TAG, "fail to submit speedInstall:[sessionId=%d,apkPath=%s]", sessionId, apkFile.getPath());
                            sessionResult.speedInstallError = 3;
                        }
                    } else {
                        DownloadUtils.Logger.e(TAG, "sourceFileDir not start with speedInstallDownloadFileDir:[sessionId=%d,apkPath=%s]", sessionId, apkFile.getPath());
                        sessionResult.speedInstallError = 4;
                    }
                }
                if (isContinue) {
                    continue;
                }
                // Nothing is left to write when the saved offset already reaches the file length.
                if (offsetBytes >= splitBytes) {
                    continue;
                }

                // Counting bytes already written keeps progress continuous: with totalBytes 10
                // MiB, a skipped 4 MiB split and this split resumed at 1 MiB, progress starts at
                // 0.5.
                copiedBytes += offsetBytes;
                input = new FileInputStream(apkFile);
                // The session write opens at the saved offset and the input skips the same count,
                // so source and session positions line up.
                output = session.openWrite(split.sessionName, offsetBytes, splitBytes);
                input.skip(offsetBytes);
                DownloadUtils.Logger.i(TAG, "install sessionId=%d with [offsetBytes=%d,splitBytes=%d," +
                        "apkPath=%s]", sessionId, offsetBytes, splitBytes, apkFile.getPath());
                byte[] buffer = new byte[65536];
                int length = 0;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                    offsetBytes += length;
                    sessionResult.sessionBytes = offsetBytes;
                    copiedBytes += length;
                    float progress = (float) copiedBytes / totalBytes;
                    // Capped so setStagingProgress never gets more than 1.0.
                    progress = progress < 1.0f ? progress : 1.0f;
                    session.setStagingProgress(progress);
                    // A non-forced update reports only after more than 64 KiB and more than 2 s
                    // since the last report; each reported offset is then followed by an fsync of
                    // the data it covers.
                    boolean isProgressUpdate = sessionParams.update(sessionResult, false);
                    if (isProgressUpdate) {
                        session.fsync(output);
                    }
                }
                // Final sync and forced report mark the split as fully written at splitBytes
                // before the next one.
                session.fsync(output);
                sessionResult.sessionBytes = splitBytes;
                sessionParams.update(sessionResult);
                input.close();
                output.close();
            }

            IntentSender intentSender;
            // A caller-supplied IntentSender wins; otherwise the default broadcast to this app is
            // used.
            if (sessionParams.getIntentSender() != null) {
                intentSender = sessionParams.getIntentSender();
            } else {
                intentSender = getDefaultIntentSender(appContext, packageName, sessionParams.isSelfUpdate());
            }
            session.commit(intentSender);

            sessionResult.isSessionCommitted = true;
            sessionParams.update(sessionResult);
            DownloadUtils.Logger.i(TAG, "session committed with totalBytes=%d", totalBytes);
            isSuccess = true;
        } catch (Exception e) {
            resultMsg = ("session committed error with exception=" + e.getLocalizedMessage());
            DownloadUtils.Logger.e(TAG, resultMsg);

            // The exception is mapped to a failure code for the observer and also sent as an
            // analytics event.
            resultCode = MarketPackageManager.get().getInstallCommitFailCode(e);
            OneTrackRequestUtil.trackInstallCommitFailEvent(e, packageName, "session");
        } finally {
            IOUtils.closeQuietly(session);
            // Streams from the last split are closed again here; this also covers streams left
            // open when a copy throws.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
            WakeLockManager.release(packageName);
        }

        // On success the observer stays registered; only this failure path removes and notifies
        // it.
        if (!isSuccess) {
            notifyResult(packageName, resultCode, resultMsg);
            return false;
        }
        return true;
    }

    /**
     * Removes the observer before calling it, so each registered observer is told at most once;
     * with none registered the result is dropped.
     */
    public static void notifyResult(String packageName, int result, String msg) {
        IPackageInstallObserver observer = sObservers.remove(packageName);
        if (observer != null) {
            MarketPackageManager.get().packageInstalled(observer, packageName, result, msg);
        }
    }
}
