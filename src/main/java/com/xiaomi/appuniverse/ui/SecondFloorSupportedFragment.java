/*
 * Base for primary-tab fragments that can place a pull-down second floor above their current web
 * view. Support is decided once in onActivityCreated, and the SecondFloorHelper exists only when
 * it is supported. Every lifecycle hook null-checks the helper. The helper creates its controller
 * lazily on the first start-and-select, then enables it and starts pull observation. It stops
 * observation and disables on stop-or-unselect, stops on onStop, reloads on refreshData and
 * destroys in onDestroyView. Whether a pull or a refresh may happen is decided by asking
 * getCurrentWebView.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.xiaomi.appuniverse.business_ui.secondfloor.SecondFloorController;
import com.xiaomi.appuniverse.business_ui.secondfloor.SecondFloorPullInterceptor;
import com.xiaomi.appuniverse.business_ui.secondfloor.SecondFloorRefreshable;
import com.xiaomi.appuniverse.business_ui.secondfloor.SupriseInfoLoader;
import com.xiaomi.appuniverse.common.webview.CommonWebView;
import com.xiaomi.appuniverse.ui.base.FragmentInPrimaryTab;
import com.xiaomi.appuniverse.util.CallbackUtil;
import com.xiaomi.appuniverse.util.Log;

public abstract class SecondFloorSupportedFragment extends FragmentInPrimaryTab {
    private static final String TAG = "SecondFloorSupportedFragment";

    protected class SecondFloorHelper {
        /**
         * Null until tryEnableSecondFloor succeeds; every helper method does nothing while it is
         * null.
         */
        private SecondFloorController secondFloorController;
        /**
         * Must be set before the first tryEnableSecondFloor, because it is passed to create only
         * once; later changes do not reach an existing controller.
         */
        private View anchorView;

        /**
         * Mirrors deliverResumeEvent in reverse order: observation stops first, then the
         * controller is disabled.
         */
        public void deliverPauseEvent() {
            if (secondFloorController != null) {
                secondFloorController.stopObservePullEvent();
            }
            disableSecondFloor();
        }

        /**
         * Enabling comes first because on the first call it creates the controller, which
         * observation and loading then need.
         */
        public void deliverResumeEvent() {
            tryEnableSecondFloor();
            if (secondFloorController != null) {
                secondFloorController.startObservePullEvent();
            }
            tryLoadingSecondFloor();
        }

        public void destroySecondFloor() {
            if (secondFloorController != null) {
                secondFloorController.destroy();
            }
        }

        public void disableSecondFloor() {
            if (secondFloorController != null) {
                secondFloorController.disable();
            }
        }

        public View getPullView() {
            return secondFloorController != null ? secondFloorController.getPullView() : null;
        }

        public void onPagerInfoUpdated(PagerTabsInfo pagerTabsInfo) {
            if (secondFloorController != null) {
                secondFloorController.onPagerInfoUpdated(pagerTabsInfo);
            }
        }

        public void onSelectedPageUpdated(int index) {
            if (secondFloorController != null) {
                secondFloorController.onSelectedPageUpdated(index);
            }
        }

        public void reload() {
            if (secondFloorController != null) {
                // The controller passes itself in as the second argument, alongside the sub-page
                // tag.
                secondFloorController.reload(onCreateSubPageTag(), secondFloorController);
            }
        }

        public void setPullDownAnchorView(View view) {
            anchorView = view;
        }

        public void stop() {
            if (secondFloorController != null) {
                secondFloorController.stop();
            }
        }

        public void tryEnableSecondFloor() {
            // With no root view there is nothing to attach to, so no controller is created or
            // enabled.
            if (rootView == null) {
                return;
            }

            if (secondFloorController == null) {
                // If create returns null, the field stays null, and the next resume tries again.
                secondFloorController = SecondFloorController.create(onCreateSubPageTag(),
                        null, anchorView);
                if (secondFloorController == null) {
                    return;
                }

                secondFloorController.setRefreshable(new SecondFloorRefreshable() {
                    @Override
                    public boolean canRefresh() {
                        // Refresh is allowed only when a current web view exists and reports that
                        // it can refresh.
                        CommonWebView currentWebView = getCurrentWebView();
                        return currentWebView != null && currentWebView.canRefresh();
                    }

                    @Override
                    public void refreshData() {
                        CommonWebView webView = getCurrentWebView();
                        if (webView != null) {
                            webView.refresh();
                        }
                    }
                });

                secondFloorController.setPullInterceptor(new SecondFloorPullInterceptor() {
                    @Override
                    public boolean canPullDown() {
                        WebView webView = getCurrentWebView();
                        // Pulling is allowed only when the current web view is scrolled to the
                        // top; with no web view, pulling is blocked.
                        return webView != null && webView.getScrollY() == 0;
                    }

                    @Override
                    public boolean canStartPullDown() {
                        WebView webView = getCurrentWebView();
                        return webView != null && webView.getScrollY() == 0;
                    }
                });

                // Runs once per controller, after both hooks are installed and before the first
                // enable.
                onSecondFloorCreated();
            }

            secondFloorController.enable();
        }

        public void tryLoadingSecondFloor() {
            Log.d(TAG, "tryLoadingSecondFloor for " + onCreateSubPageTag());
            if (secondFloorController != null) {
                // Wrapped with CallbackUtil.asWeakCallback before being handed to the loader.
                SupriseInfoLoader.get().load(onCreateSubPageTag(),
                        CallbackUtil.asWeakCallback(secondFloorController), false);
            }
        }
    }

    protected SecondFloorHelper secondFloorHelper;
    /**
     * Cached result of isSecondFloorSupported, fixed once in onActivityCreated.
     */
    protected boolean secondFloorSupported;

    protected abstract CommonWebView getCurrentWebView();

    /**
     * By default, supported only when the fragment sits in a primary tab; subclasses may override
     * this.
     */
    protected boolean isSecondFloorSupported() {
        return isInPrimaryTab();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        secondFloorSupported = isSecondFloorSupported();

        if (secondFloorSupported) {
            secondFloorHelper = new SecondFloorHelper();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (secondFloorHelper != null) {
            secondFloorHelper.destroySecondFloor();
        }
    }

    @Override
    protected void onStartAndSelect() {
        super.onStartAndSelect();
        if (secondFloorHelper != null) {
            secondFloorHelper.deliverResumeEvent();
        }
    }

    @Override
    public void onStop() {
        // Only stops the controller; disabling and ending pull observation happen in
        // onStopOrUnselect.
        super.onStop();
        if (secondFloorHelper != null) {
            secondFloorHelper.stop();
        }
    }

    @Override
    protected void onStopOrUnselect() {
        super.onStopOrUnselect();
        if (secondFloorHelper != null) {
            secondFloorHelper.deliverPauseEvent();
        }
    }

    @Override
    public void refreshData() {
        super.refreshData();
        if (secondFloorHelper != null) {
            secondFloorHelper.reload();
        }
    }

    protected abstract void onSecondFloorCreated();
}
