/*
 * Shows a floating card over other apps through WindowManager, configured through the nested
 * Builder and driven by the main-thread handler. show schedules a NotifyTask after waitTime ms;
 * the task adds the card window, fires the show listener and schedules an automatic dismiss after
 * stayTime ms. A tap, a swipe or cancel removes it early, and a tap also starts the stored intent
 * and reports start, success or failure to OnOpenAppListener. Every dismiss writes the
 * "dismiss_time" preference to now plus intervalTime, plus stayTime for the automatic path.
 */
package com.xiaomi.appuniverse.business_core.push.market_float_notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.floatminicard.SwipeDismissTouchListener;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ViewUtils;

import java.util.ArrayList;

public class MarketFloatNotification {
    private static final String TAG = "MarketFloatNotification";
    private Drawable drawable;
    private String title;
    private String content;
    private View customView;
    private Runnable notifyRunning;
    /**
     * All three times are milliseconds: the delay before showing, the time on screen, and the
     * quiet period added when dismiss_time is written.
     */
    private Long waitTime;
    private Long stayTime;
    private Long intervalTime;
    private OnOpenAppListener openAppListener;
    private OnShowListener notificationShowListener;
    private OnDismissListener notificationDismissListener;
    private NotificationClickListener notificationClickListener;
    private Button activeButton;
    private ImageView iconView;
    private RelativeLayout notificationView;
    private Intent intent;
    /**
     * Non-null only while the card is attached; dismiss clears it, so removeView runs at most once
     * per show.
     */
    private WindowManager mCurrentWindowManager;

    public MarketFloatNotification() {
        waitTime = 2000L;
        stayTime = 3000L;
        intervalTime = 60000L;
    }

    /**
     * Runs on the main thread through the handler; any exception from building or adding the
     * window is printed and the card is simply not shown.
     */
    private class NotifyTask implements Runnable{
        @Override
        public void run() {
            try {
                showNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * eventName is "button" for the button and "none_button" for the rest of the card.
     */
    public interface NotificationClickListener {
        public void clickNotification(final String eventName);
    }

    public interface OnDismissListener {
        public void onDismiss();
    }

    public interface OnShowListener {
        public void onShow();
    }

    public interface OnOpenAppListener {
        public void onOpenStart();
        public void onOpenSuccess();
        public void onOpenFail();
    }

    /**
     * byUser is true for taps, swipes and cancel and false only for the stay timer. Example: a
     * user dismissal at 100,000 ms with intervalTime 60,000 stores 160,000; the timer path at the
     * same moment with stayTime 3,000 stores 163,000.
     */
    private void dismiss(boolean byUser){
        if (mCurrentWindowManager != null){
            mCurrentWindowManager.removeView(customView);
        }
        mCurrentWindowManager = null;
        if (byUser){
            PrefUtils.setLong("dismiss_time",System.currentTimeMillis()+intervalTime);
        }else {
            PrefUtils.setLong("dismiss_time",System.currentTimeMillis()+stayTime+intervalTime);
        }
    }

    /**
     * Keeps the layout's default texts when title or content is empty, and stores activeButton and
     * notificationView for the click handlers set in showNotification.
     */
    private View initView(){
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(AppGlobals.getContext()).inflate(R.layout.app_install_active,null);
        TextView nameView = (TextView) ViewUtils.getViewById(linearLayout, R.id.activeName);
        if(!TextUtils.isEmpty(title)){
            nameView.setText(title);
        }
        TextView describeView = (TextView) ViewUtils.getViewById(linearLayout, R.id.activeDescribe);
        describeView.setTextColor(AppGlobals.getResources().getColor(DarkUtils.adaptDarkRes(R.color.black_60_transparent,R.color.white_60_transparent)));
        if(!TextUtils.isEmpty(content)){
            describeView.setText(content);
        }
        activeButton = (Button) ViewUtils.getViewById(linearLayout, R.id.activeButton);
        // setForceDarkAllowed exists only from Android Q, so only there is the button kept out of
        // forced dark colouring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activeButton.setForceDarkAllowed(false);
        }
        notificationView = (RelativeLayout) ViewUtils.getViewById(linearLayout, R.id.active_root_view);
        if (Client.isEnableDarkMode()) {
            linearLayout.setBackground(AppGlobals.getContext().getDrawable(R.drawable.app_install_active_dark));
        }
        iconView = (ImageView) ViewUtils.getViewById(linearLayout, R.id.activeIcon);
        if(drawable != null){
            iconView.setImageDrawable(drawable);
        }
        limitMaxTextSize(describeView, 47);
        limitMaxTextSize(activeButton, 52);
        return linearLayout;
    }

    /**
     * getTextSize is in pixels, so the cap is raw pixels: a 60 px text becomes 47 px for the
     * description, and smaller sizes are left alone.
     */
    private void limitMaxTextSize(TextView view, int max) {
        if (view != null && view.getTextSize() > max) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
        }
    }

    /**
     * onOpenSuccess only means startActivity returned without throwing; any exception it throws
     * reports onOpenFail instead. Without an intent no listener is called.
     */
    private void notifyAppOpenStatus() {
        if (intent == null)return;
        if(openAppListener != null){
            openAppListener.onOpenStart();
        }
        try {
            AppGlobals.getContext().startActivity(intent);
            if(openAppListener != null){
                openAppListener.onOpenSuccess();
            }
        } catch (Exception e) {
            if(openAppListener != null){
                openAppListener.onOpenFail();
            }
        }
    }

    /**
     * A non-group view yields a list holding only itself; for a group, the group is added before
     * each child's own list, so a group with leaf children a and b gives [group, a, group, b], and
     * a group with no children gives an empty list.
     */
    public ArrayList<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }

    /**
     * Each collected view gets a swipe listener bound to the whole card, so a swipe starting
     * anywhere on it ends in doFinish, which counts as a user dismissal.
     */
    private void setDismissListener() {
        ArrayList<View> allChildren = getAllChildren(customView);
        for (View view : allChildren) {
            view.setOnTouchListener(new SwipeDismissTouchListener(customView, true,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss() {
                            return true;
                        }

                        @Override
                        public void outside() {
                        }

                        @Override
                        public void onDismiss(View view, Object token, int way) {
                            doFinish();
                        }
                    }
            ));
        }
    }

    /**
     * Does nothing before the view exists; otherwise the dismiss listener runs before the window
     * is removed.
     */
    public void doFinish(){
        if (customView == null) return;
        if(notificationDismissListener != null){
            notificationDismissListener.onDismiss();
        }
        dismiss(true);
    }

    private void showNotification(){
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        mCurrentWindowManager = (WindowManager) AppGlobals.getContext().getSystemService(Context.WINDOW_SERVICE);
        // TYPE_PRIORITY_PHONE makes a system overlay window; FLAG_NOT_FOCUSABLE leaves key input
        // with the app below, and FLAG_SHOW_WHEN_LOCKED keeps the card visible on the lock screen.
        params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.START;
        params.y = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.appInstall_Complete_Interactive_y);
        params.x = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.appInstall_Complete_Interactive_x);
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // A view given to Builder.setView, or one built by an earlier show, is reused instead of
        // inflating again.
        if (customView == null){
            customView = initView();
        }
        mCurrentWindowManager.addView(customView, params);
        if(notificationShowListener != null){
            notificationShowListener.onShow();
        }
        // This timer is not removed when the user dismisses first; removal is then skipped because
        // mCurrentWindowManager is null, but dismiss_time is written again.
        MarketApp.runOnMainThreadDelayed(()->dismiss(false),stayTime);
        // Errors while attaching swipe listeners are printed, so the click handlers below are
        // still set.
        try {
            setDismissListener();
        }catch (Exception e){
            e.printStackTrace();
        }
        // The card is removed before the click listener and the launch run, so it is gone even if
        // the launch fails.
        activeButton.setOnClickListener(v->{
            dismiss(true);
            if (notificationClickListener != null) {
                notificationClickListener.clickNotification("button");
            }
            notifyAppOpenStatus();
        });
        // Same steps as the button, reported as none_button.
        notificationView.setOnClickListener(v->{
            dismiss(true);
            if (notificationClickListener != null) {
                notificationClickListener.clickNotification("none_button");
            }
            notifyAppOpenStatus();
        });
    }

    /**
     * notifyRunning holds only the task from the latest call; that is the one cancel removes from
     * the main handler.
     */
    public void show(){
        notifyRunning = new NotifyTask();
        MarketApp.runOnMainThreadDelayed(notifyRunning,waitTime);
    }

    /**
     * Removes the card if its view has been built, then drops the pending show task if it has not
     * run yet.
     */
    public void cancel(){
        if (customView != null){
            dismiss(true);
        }
        if (notifyRunning == null)return;
        MarketApp.getMainHandler().removeCallbacks(notifyRunning);
    }

    /**
     * Every setter writes straight into the one instance made in the constructor, so build returns
     * that same object each time and later setter calls still change it.
     */
    public static class Builder {
        private final MarketFloatNotification marketFloatNotification;

        public Builder() {
            marketFloatNotification = new MarketFloatNotification();
        }

        public MarketFloatNotification build() {
            return marketFloatNotification;
        }

        public Builder setContent(final String contentString) {
            marketFloatNotification.content = contentString;
            return this;
        }

        public Builder setDrawable(final Drawable drawableData) {
            marketFloatNotification.drawable = drawableData;
            return this;
        }

        public Builder setIconView(final ImageView imageViewData) {
            marketFloatNotification.iconView = imageViewData;
            return this;
        }

        public Builder setIntent(final Intent intent) {
            marketFloatNotification.intent = intent;
            return this;
        }

        public Builder setNotificationClickListener(final NotificationClickListener clickListener) {
            marketFloatNotification.notificationClickListener = clickListener;
            return this;
        }

        public Builder setNotificationDismissListener(final OnDismissListener onDismissListener) {
            marketFloatNotification.notificationDismissListener = onDismissListener;
            return this;
        }

        public Builder setNotificationShowListener(final OnShowListener onShowListener) {
            marketFloatNotification.notificationShowListener = onShowListener;
            return this;
        }

        public Builder setOnOpenAppListener(final OnOpenAppListener onOpenAppListener) {
            marketFloatNotification.openAppListener = onOpenAppListener;
            return this;
        }

        /**
         * The value is used directly as the milliseconds before automatic dismissal.
         */
        public Builder setStaySecond(final Long newStayTime) {
            marketFloatNotification.stayTime = newStayTime;
            return this;
        }

        /**
         * Sets intervalTime, the milliseconds added to the current time when dismiss_time is
         * written.
         */
        public Builder setStopSecond(final Long interval) {
            marketFloatNotification.intervalTime = interval;
            return this;
        }

        public Builder setTitle(final String titleString) {
            marketFloatNotification.title = titleString;
            return this;
        }

        public Builder setView(final View view) {
            marketFloatNotification.customView = view;
            return this;
        }

        /**
         * The value is the delay in milliseconds before the show task runs.
         */
        public Builder setWaitSecond(final Long wait) {
            marketFloatNotification.waitTime = wait;
            return this;
        }
    }
}
