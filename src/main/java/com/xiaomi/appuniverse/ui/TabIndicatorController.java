/*
 * Keeps one tab's badge number and dot in step with TabIndicatorData events on the event bus. For
 * the mine tab it counts visible update apps on a background task whenever the update list changes
 * and posts that count as an event. onSetTabIndicator receives events on the main thread, keeps
 * only its own tab's, merges them into the stored data, and pushes the result to the tab view and
 * the subscript manager. destroy unregisters from the bus, cancels the last count task and drops
 * the view; the view is held weakly.
 */
package com.xiaomi.appuniverse.ui;

import com.xiaomi.appuniverse.business_core.comment.CommentsManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.SubScriptManager;
import com.xiaomi.appuniverse.data.TabIndicatorData;
import com.xiaomi.appuniverse.model.TabTag;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabIndicatorController {

    private String tabTag;
    private WeakReference<ITabView> tabView;
    private TabIndicatorData tabIndicatorData;
    private UpdateCountChangeRunnable updateCountChangeRunnable;

    /**
     * Each change to the update list starts a fresh count on a background task.
     */
    private LocalAppManager.LocalAppInfoUpdateListener updateAppsChangeListener = new LocalAppManager.AbstractUpdateAppsChangedListener() {

        @Override
        protected void onUpdateAppsChanged() {
            // 把计算放到异步线程
            onUpdateCountChange();
        }
    };

    public TabIndicatorController(String tabTag, ITabView tabView) {
        this.tabTag = tabTag;
        this.tabView = new WeakReference<>(tabView);

        // Only the mine tab tracks update counts; it also starts an initial count and fetches
        // comment counts once the user agreement allows it.
        if (TabTag.isMineTab(tabTag)) {
            LocalAppController.getInstance().addUpdateListener(updateAppsChangeListener);
            onUpdateCountChange();
            UserAgreement.runWithUserAgreement(CommentsManager::fetchCountWithIntervalLimit);
        }
        // Every controller registers; events for other tabs are filtered out in onSetTabIndicator.
        EventBusWrapper.register(this);
    }

    private void onUpdateCountChange() {
        // Only the latest runnable is kept, so destroy can cancel just that one.
        updateCountChangeRunnable = new UpdateCountChangeRunnable(tabTag);
        ThreadUtils.runInAsyncTask(updateCountChangeRunnable);
    }

    public void destroy() {
        EventBusWrapper.unregister(this);
        ThreadUtils.cancelAsyncTaskAction(updateCountChangeRunnable);
        tabView = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetTabIndicator(TabIndicatorData data) {
        if (!TextUtils.equals(data.tabTag, tabTag)) {
            // 只设置自己tab
            return;
        }
        // The first event is stored as-is and later ones are merged into it, so counts from
        // different sources build up in one object.
        if (tabIndicatorData == null) {
            tabIndicatorData = data;
        } else {
            // update 数据 merge 起来
            tabIndicatorData.merge(data); // merge接收到的 TabIndicatorData, 保存最新的tab Indicator数据
        }
        // The view may be gone after destroy or garbage collection; the subscript is still
        // updated.
        if (tabView != null && tabView.get() != null) {
            final ITabView mineTabItemView = tabView.get();
            final int number = tabIndicatorData.getNumberSum();
            mineTabItemView.setNumber(number); // 根据merge后的数字对tab view设置, 变更ui
            mineTabItemView.showNewMessageTag(tabIndicatorData.shouldShowDot());
        }
        SubScriptManager.tryUpdateSubScript(tabIndicatorData, false);
    }

    private static class UpdateCountChangeRunnable implements Runnable {

        String tabTag;

        UpdateCountChangeRunnable(String tag) {
            tabTag = tag;
        }

        @Override
        public void run() {
            // Tagged with the controller's tab so that only controllers for that tab accept the
            // posted event.
            final TabIndicatorData data = new TabIndicatorData(tabTag);
            // The "update" entry holds the number of visible update apps and feeds into
            // getNumberSum.
            data.numberMap.put("update",
                                LocalAppManager.getManager().getVisibleUpdateApps().size());
            EventBusWrapper.post(data);
        }
    }
}
