/*
 * Records the state carried by each progress callback in fields, forwards the call to
 * LinkedProgressNotifiable, then calls the onStateChange hook, which is empty here. setHasData
 * decides which has-data value the rest of the object sees. Every callback except init forwards
 * that filtered value rather than the raw argument.
 */
package com.xiaomi.appuniverse.data;

public class StatefulProgressNotifiable extends LinkedProgressNotifiable {
    protected boolean mRealHasData = false;
    protected boolean mHasData = false;
    public boolean mIsFinished = false;
    public boolean mIsLoading = false;
    public boolean mHasMorePage = false;
    public int mErrorCode = 0;
    public boolean mKeepHasData = false;
    public boolean mKeepNoDataBeforeFinish = false;
    public boolean mEverStarteded = false;
    public boolean mEverFinished = false;

    public void onStateChange() {
    }

    public boolean hasData() {
        return this.mHasData;
    }

    /**
     * mKeepHasData makes the flag sticky once true, and mKeepNoDataBeforeFinish hides a true value
     * until loading finishes. For example, setHasData(true) while unfinished leaves mHasData
     * false; the next final stopLoading sets mIsFinished first and then exposes true.
     */
    public void setHasData(boolean hasData) {
        if (this.mKeepHasData) {
            this.mRealHasData |= hasData;
        } else {
            this.mRealHasData = hasData;
        }
        if (!this.mKeepNoDataBeforeFinish || !this.mRealHasData || this.mIsFinished) {
            this.mHasData = this.mRealHasData;
        }
    }

    @Override // com.xiaomi.appuniverse.data.ProgressNotifiable
    public void init(boolean hasData, boolean isLoading) {
        this.mIsLoading = isLoading;
        setHasData(hasData);
        super.init(hasData, isLoading);
        onStateChange();
    }

    @Override // com.xiaomi.appuniverse.data.ProgressNotifiable
    public void startLoading(boolean hasData) {
        this.mIsLoading = true;
        this.mIsFinished = false;
        this.mEverStarteded = true;
        setHasData(hasData);
        super.startLoading(this.mHasData);
        onStateChange();
    }

    @Override // com.xiaomi.appuniverse.data.ProgressNotifiable
    public void stopLoading(boolean hasData, boolean isLoading, boolean hasMorePage, int errorCode) {
        this.mHasMorePage = hasMorePage;
        this.mIsLoading = isLoading;
        this.mIsFinished = !isLoading;
        setHasData(hasData);
        // Intermediate stops forward the call but skip mErrorCode, mEverFinished and
        // onStateChange.
        if (isLoading) {
            super.stopLoading(this.mHasData, isLoading, hasMorePage, errorCode);
            return;
        }
        this.mEverFinished = true;
        this.mErrorCode = errorCode;
        super.stopLoading(this.mHasData, isLoading, hasMorePage, errorCode);
        onStateChange();
    }
}
