/*
 * Progress notifier that hides load errors from its base class: whenever loading ends with no more
 * pages, it reports data present and error 0. Public flags record whether the load truly succeeded
 * or whether it ended through the timeout armed by setTimeOut.
 */
package com.xiaomi.appuniverse.data;

import com.xiaomi.appuniverse.MarketApp;

public class ErrorIgnoredProgressNotifiable extends StatefulProgressNotifiable {
    // 本次刷新是否是实际上请求成功了的（true：stopLoad的时候错误码为0）
    public boolean mIsActuallySuccess = false;
    // 本次刷新是否是超时
    public boolean mIsTimeOutStop = false;

    public void cancelTimeOut() {
        MarketApp.getMainHandler().removeCallbacks(mStopRunnable);
    }

    /**
     * Replaces any pending timeout, so only the latest call's delay counts.
     */
    public void setTimeOut(long timeOutMills) {
        cancelTimeOut();
        MarketApp.getMainHandler().postDelayed(mStopRunnable, timeOutMills);
    }

    protected Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            // Error -3 marks a timeout stop, and stopLoading below sets mIsTimeOutStop for it.
            stopLoading(mHasData, false, -3);
        }
    };

    @Override
    public void startLoading(boolean keepShown) {
        super.startLoading(keepShown);
        mIsActuallySuccess = false;
        mIsTimeOutStop = false;
    }

    @Override
    public void stopLoading(boolean hasData, boolean hasMore, boolean hasHeader, int errorCode) {
        if (!hasMore) {
            cancelTimeOut();
            if (errorCode == 0) {
                mIsActuallySuccess = true;
            } else if (errorCode == -3) {
                mIsTimeOutStop = true;
            }
            hasData = true;
        }
        super.stopLoading(hasData, hasMore, hasHeader, 0);
    }
}
