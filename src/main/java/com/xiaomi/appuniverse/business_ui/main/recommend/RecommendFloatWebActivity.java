/*
 * Shows a translucent floating web page and closes it if the page has not loaded within a timeout
 * taken from RecommendPageController. onCreate schedules one delayed message through a static
 * handler that holds the activity only weakly. When the message arrives, the handler finishes the
 * activity only if the static loaded flag is still false and ActivityMonitor reports the activity
 * as active. The flag is static, so every instance shares it, and this class never resets it.
 */
package com.xiaomi.appuniverse.business_ui.main.recommend;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.RecommendPageController;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.FloatWebActivity;
import com.xiaomi.appuniverse.util.ActivityMonitor;

import java.lang.ref.WeakReference;

public class RecommendFloatWebActivity extends FloatWebActivity{

    /**
     * The handler is a static nested class holding a WeakReference, so a pending delayed message
     * does not hold the activity strongly.
     */
    private static class RecommendHandler extends Handler {
        private WeakReference<RecommendFloatWebActivity> weakReference;

        public RecommendHandler(RecommendFloatWebActivity recommendFloatWebActivity) {
            weakReference = new WeakReference<>(recommendFloatWebActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message other than the timeout message is ignored.
            if (msg.what != RECOMMEND_MESSAGE_EMPTY) {
                return;
            }
            // The flag is read when the message fires, so a page that finished loading before the
            // timeout keeps the activity open.
            if (mFloatWebPageLoaded) {
                return;
            }
            BaseActivity recommendFloatWebActivity = weakReference.get();
            if (ActivityMonitor.isActive(recommendFloatWebActivity)) {
                recommendFloatWebActivity.finish();
            }
        }
    }

    private static final int RECOMMEND_MESSAGE_EMPTY = 1000;
    /**
     * Shared by all instances and set from outside through setFloatWebPageLoaded.
     */
    private static boolean mFloatWebPageLoaded = false;
    private RecommendHandler recommendHandler;

    @Override
    protected int getThemeInDark() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return R.style.Phone_Theme_NoTitle_Dark_TransDark;
        }
        return R.style.Phone_Theme_NoTitle_Dark;
    }

    @Override
    protected int getThemeNormal() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? R.style.Phone_Theme_NoTitle_TransDark
            : R.style.Phone_Theme_NoTitle_Translucent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dealWithTimeout();
    }

    private void dealWithTimeout() {
        long timeout = RecommendPageController.get().getFloatWebTimeout();
        // The delay is in milliseconds; for example, 3000 closes the page after 3 s unless it has
        // loaded. A value of zero or less schedules nothing and leaves recommendHandler null.
        if (timeout > 0) {
            recommendHandler = new RecommendHandler(this);
            recommendHandler.sendEmptyMessageDelayed(RECOMMEND_MESSAGE_EMPTY, timeout);
        }
    }

    public static void setFloatWebPageLoaded(boolean floatWebPageLoaded) {
        mFloatWebPageLoaded = floatWebPageLoaded;
    }
}
