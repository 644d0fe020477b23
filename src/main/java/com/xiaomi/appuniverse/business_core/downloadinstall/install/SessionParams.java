/*
 * Holds per-install state for session installs: the ordered APK splits, the session id, the split
 * being copied and an optional commit IntentSender. SessionInstaller reads these to resume and
 * writes progress back through update. update forwards SessionResult snapshots to the
 * SessionCallback, throttled unless forced. Setters return this for chaining.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.install;

import android.content.IntentSender;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class SessionParams extends InstallParams<SessionParams> {

    private static final String TAG = "SessionParams";
    /**
     * A non-forced update needs more than this many bytes and more than MIN_PROGRESS_TIME
     * milliseconds since the split's last report.
     */
    private static final int MIN_PROGRESS_STEP = 64 * 1024;
    private static final long MIN_PROGRESS_TIME = 2000;

    private ArrayList<SessionSplit> sessionSplits;
    private IntentSender intentSender;
    private SessionCallback sessionCallback;
    private int currCopySplitOrder;
    private int sessionId;

    /**
     * Builds a one-split list for a single APK, with splitOrder 0 and the name "mainSpilt".
     */
    public static ArrayList<SessionSplit> createSessionSplits(Uri apkUri) {
        ArrayList<SessionSplit> sessionSplits = new ArrayList<>();
        SessionSplit split = new SessionSplit();
        split.sessionName = "mainSpilt";
        split.sessionPath = apkUri.getPath();
        sessionSplits.add(split);

        return sessionSplits;
    }

    /**
     * Linear search returning the first split with that order, or null, which makes update fail.
     */
    private SessionSplit getSessionSplit(int splitOrder) {
        for (SessionSplit split : sessionSplits) {
            if (splitOrder == split.splitOrder) {
                return split;
            }
        }
        return null;
    }

    public int getCurrCopySplitOrder() {
        return currCopySplitOrder;
    }

    /**
     * Sums the current file length of every split; a missing file counts as 0 bytes.
     */
    public long getInstallTotalBytes() {
        long totalBytes = 0;
        for (SessionSplit split : sessionSplits) {
            File apkFile = new File(split.sessionPath);
            totalBytes += apkFile.length();
        }
        return totalBytes;
    }

    public IntentSender getIntentSender() {
        return intentSender;
    }

    public int getSessionId() {
        return sessionId;
    }

    public ArrayList<SessionSplit> getSessionSplits() {
        return sessionSplits;
    }

    public SessionParams setCurrCopySplitOrder(int currCopySplitOrder) {
        this.currCopySplitOrder = currCopySplitOrder;
        return this;
    }

    public SessionParams setIntentSender(IntentSender intentSender) {
        this.intentSender = intentSender;
        return this;
    }

    public SessionParams setSessionCallback(SessionCallback sessionCallback) {
        this.sessionCallback = sessionCallback;
        return this;
    }

    public SessionParams setSessionId(int sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public SessionParams setSessionSplits(ArrayList<SessionSplit> sessionSplits) {
        this.sessionSplits = sessionSplits;
        return this;
    }

    public boolean update(SessionResult sessionResult) {
        return update(sessionResult, true);
    }

    /**
     * Example: 100 KiB and 2.5 s since the last report passes, while 100 KiB after 1 s does not.
     * Returns true when a report was made and the split's last-report marks moved. Returns false
     * when throttled or when no split matches currCopySplitOrder.
     */
    public boolean update(SessionResult sessionResult, boolean forceUpdate) {
        SessionSplit sessionSplit = getSessionSplit(sessionResult.currCopySplitOrder);
        if (sessionSplit == null) {
            Log.e(TAG, "update error, result: " + sessionResult);
            return false;
        }
        long currentTime = SystemClock.elapsedRealtime();
        long deltaBytes = sessionResult.sessionBytes - sessionSplit.lastUpdateBytes;
        long deltaTime = currentTime - sessionSplit.lastUpdateTime;
        // && binds tighter than ||, so a forced call skips both checks.
        if (forceUpdate || deltaBytes > MIN_PROGRESS_STEP && deltaTime > MIN_PROGRESS_TIME) {
            if (sessionCallback != null) {
                sessionCallback.update(sessionResult);
            }

            sessionSplit.lastUpdateBytes = sessionResult.sessionBytes;
            sessionSplit.lastUpdateTime = currentTime;
            return true;
        }
        return false;
    }

    public interface SessionCallback {
        public void update(SessionResult sessionResult);
    }

    /**
     * Snapshot passed to the callback; SessionInstaller reuses one instance, so a callback that
     * keeps the reference sees later changes.
     */
    public static class SessionResult {
        public int sessionId;
        public boolean isSessionCommitted;
        public boolean useSpeedInstall;
        public long sessionBytes;
        public int currCopySplitOrder;
        public int speedInstallError;
    }

    /**
     * One APK file to stage; sessionName is its entry name inside the session, and splitOrder
     * identifies it for resume and updates.
     */
    public static class SessionSplit {
        public int splitOrder;
        public String sessionName = "mainSpilt";
        /**
         * Bytes already written to the session for this split; SessionInstaller resumes writing
         * from here.
         */
        public long sessionBytes;
        public String sessionPath;
        public boolean useSpeedInstall = false;

        // state of the last progress report
        public long lastUpdateBytes = sessionBytes;
        /**
         * Set when the object is built; lastUpdateBytes is copied from sessionBytes during
         * construction, before any caller can assign it, so it starts at 0.
         */
        public long lastUpdateTime = SystemClock.elapsedRealtime();
    }
}
