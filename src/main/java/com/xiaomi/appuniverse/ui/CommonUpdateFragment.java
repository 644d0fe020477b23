/*
 * Base for fragments listing apps with pending updates. mUpdateApps holds a sorted copy of the
 * controller's update apps and is rebuilt whenever the update listener reports a change while the
 * context is active; the listener is attached in onResume and detached in onPause. getScreenSize
 * reports the visible size of mRootView in dp, context menu selections are dispatched to
 * UpdateAppItem rows, and refreshData chains into the subclass's reloadOnNetworkAvailable.
 */
package com.xiaomi.appuniverse.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.ResourceUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonUpdateFragment extends NativeBaseFragment {
    /**
     * Consecutive ids 0, 1 and 2 that onContextItemSelected matches against; onCreateContextMenu
     * here adds no items.
     */
    private static final int MENU_UPDATE = 0;
    private static final int MENU_IGNORE = MENU_UPDATE + 1;
    private static final int MENU_DETAIL = MENU_IGNORE + 1;
    public static final String TAG = "ManagementFragment";
    protected ViewGroup mRootView;
    protected LocalAppManager mLocalAppManager;
    /**
     * Replaced wholesale by onUpdateAppsChanged rather than edited item by item.
     */
    protected ArrayList<LocalAppInfo> mUpdateApps = new ArrayList<LocalAppInfo>();

    @Override
    public int getFragmentLayoutId() {
        return 0;
    }

    @Override
    public JSONObject getScreenSize() {
        JSONObject sizeObj = new JSONObject();
        Rect localRect = new Rect();
        try {
            // getGlobalVisibleRect returns false when no part of the root is on screen, which
            // reports 0 by 0 instead of a stale rect.
            if (mRootView.getGlobalVisibleRect(localRect)) {
                int width = localRect.right - localRect.left;
                int height = localRect.bottom - localRect.top;
                float dpWidth = ResourceUtils.px2dp(width);
                float dpheight = ResourceUtils.px2dp(height);
                // The int cast truncates, so a width of 360.67 dp is reported as 360.
                sizeObj.put("width", (int) dpWidth);
                sizeObj.put("height", (int) dpheight);
            } else {
                sizeObj.put("width", 0);
                sizeObj.put("height", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sizeObj;
    }

    @Override
    public void tryRecodeFromRef(boolean first, boolean forceNotUseCache) {
        // From-data is recorded only on the first pass or when the cache is being bypassed.
        if (first || forceNotUseCache) {
            FromDataManager.recordFromData(
                    getPageRefInfo().getRef(), getOneTrackSubRef());
        }
    }

    protected abstract ListAdapter getAdapter();

    @Override
    protected String initRefsForPage(Bundle savedInstanceState) {
        return getPageRefInfo().getRef();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLocalAppManager = LocalAppManager.getManager();
    }

    @Override
    public void refreshData() {
        // The superclass refresh runs first, then the subclass reload.
        super.refreshData();
        reloadOnNetworkAvailable();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // The cast assumes the menu came from an AdapterView context menu.
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        View targetView = contextMenuInfo.targetView;
        // Rows that are not UpdateAppItem, and unknown item ids, fall through to the superclass
        // result.
        if (targetView instanceof UpdateAppItem) {
            switch (item.getItemId()) {
                case MENU_UPDATE:
                    ((UpdateAppItem) targetView).onUpdateMenuItemClick();
                    return true;
                case MENU_IGNORE:
                    ((UpdateAppItem) targetView).onIgnoreMenuItemClick();
                    return true;
                case MENU_DETAIL:
                    ((UpdateAppItem) targetView).onDetailMenuItemClick();
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    protected abstract void reloadOnNetworkAvailable();

    protected void onUpdateAppsChanged() {
        // Cleared and refilled in place, so the same list object is kept and anyone holding
        // mUpdateApps sees the new sorted contents.
        mUpdateApps.clear();
        mUpdateApps.addAll(UpdateAppsSortHelp.updateAppsSort(LocalAppController.getInstance()
                .getUpdateApps()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached while paused so updates are not processed off-screen; onResume attaches it
        // again.
        LocalAppController.getInstance().removeUpdateListener(mUpdateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalAppController.getInstance().addUpdateListener(mUpdateListener);
    }

    @Override
    public void tryTrackPvEvent() {
        // do nothing
    }

    @Override
    public void notifyExposeEvent() {
        // do nothing
    }

    /**
     * All four change events funnel into one rebuild; the installed-apps loaded event is ignored.
     */
    private LocalAppManager.LocalAppInfoUpdateListener mUpdateListener = new LocalAppManager.LocalAppInfoUpdateListener() {
        @Override
        public void onLocalInstalledLoaded() {
        }

        @Override
        public void onContentChanged() {
            notifyContentChanged();
        }

        @Override
        public void onListChanged() {
            notifyContentChanged();
        }

        @Override
        public void onContentChanged(LocalAppInfo info) {
            notifyContentChanged();
        }

        @Override
        public void onListChanged(LocalAppInfo info) {
            notifyContentChanged();
        }

        private void notifyContentChanged() {
            // Events arriving while the context is inactive are dropped, not queued, so the list
            // catches up only on the next event after becoming active.
            if (ActivityMonitor.isActive(context())) {
                onUpdateAppsChanged();
            }
        }
    };
}
