/*
 * Holds one download's byte counts, status codes and progress value, derives a percentage from
 * them and limits progress dumps to one per 20% band.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import android.util.SparseBooleanArray;

public class Progress implements Cloneable {
    public static final long BYTES_UNKNOWN = -1;
    private long currBytes;
    private int downloadProgress;
    private int downloadStatusCode;
    private int downloadType;
    private int reason;
    private int status;
    private long totalBytes;
    /**
     * Bands already dumped by needDumpProgress, keyed 0 to 4.
     */
    private SparseBooleanArray dumpedStates = new SparseBooleanArray();

    /**
     * Copies only status, reason and the two byte counts into the target and returns it; the
     * target's other fields and dumped bands stay as they were.
     */
    public Progress copyTo(Progress progress) {
        progress.status = this.status;
        progress.reason = this.reason;
        progress.currBytes = this.currBytes;
        progress.totalBytes = this.totalBytes;
        return progress;
    }

    public long getCurrBytes() {
        return this.currBytes;
    }

    public int getDownloadProgress() {
        return this.downloadProgress;
    }

    public int getDownloadStatusCode() {
        return this.downloadStatusCode;
    }

    public int getDownloadType() {
        return this.downloadType;
    }

    /**
     * Unless both byte counts are positive, it falls back to downloadProgress, with negatives
     * shown as 0. Otherwise it rounds down to one decimal: 1 of 3 bytes gives 33.33, which times
     * 10 floors to 333, so 33.3.
     */
    public float getPercentage() {
        if (getTotalBytes() <= 0 || getCurrBytes() <= 0) {
            int progress = this.downloadProgress;
            return progress > 0 ? ((float) progress) : 0.0f;
        }
        return (float) (Math.floor((double) (((((float) getCurrBytes()) * 100.0f) / ((float) getTotalBytes())) * 10.0f)) / 10.0d);
    }

    public int getReason() {
        return this.reason;
    }

    public int getStatus() {
        return this.status;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public boolean needDumpProgress() {
        boolean needDump;
        // The band is the percentage divided by 20, rounded down and capped at 4, so 45.0 gives 2
        // and 100.0 gives 4 instead of 5. Each band returns true once, and only after some bytes
        // have arrived.
        int newState = Math.min((int) Math.floor((double) (getPercentage() / 20.0f)), 4);
        if (this.currBytes <= 0 || this.dumpedStates.get(newState)) {
            needDump = false;
        } else {
            needDump = true;
        }
        if (needDump) {
            this.dumpedStates.put(newState, true);
        }
        return needDump;
    }

    public void setCurrBytes(long currBytes) {
        // Negative counts such as BYTES_UNKNOWN are stored as 0.
        this.currBytes = currBytes <= 0 ? 0 : currBytes;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadStatusCode(int downloadStatusCode) {
        this.downloadStatusCode = downloadStatusCode;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    @Override
    public Progress clone() {
        try {
            return (Progress) super.clone();
        } catch (Exception e) {
            return new Progress();
        }
    }
}
