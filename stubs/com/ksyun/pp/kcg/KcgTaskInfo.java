// Stand-in for the KCG download engine SDK (obfuscated i.i.a.* in the callers): one task's progress.
package com.ksyun.pp.kcg;

public class KcgTaskInfo {
    private final long mTaskId;
    private long mCurrentBytes;
    private long mTotalBytes;
    private int mStatus;
    private int mReason;
    private int mErrorCode;

    public KcgTaskInfo(long taskId) {
        mTaskId = taskId;
    }

    public long getTaskId() { return mTaskId; }
    public long getCurrentBytes() { return mCurrentBytes; }
    public long getTotalBytes() { return mTotalBytes; }
    public int getStatus() { return mStatus; }
    public void setStatus(int status) { mStatus = status; }
    public int getReason() { return mReason; }
    public void setReason(int reason) { mReason = reason; }
    public int getErrorCode() { return mErrorCode; }
    public void setErrorCode(int errorCode) { mErrorCode = errorCode; }
}
