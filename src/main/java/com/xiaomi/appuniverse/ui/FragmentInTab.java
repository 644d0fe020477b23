package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.TabInfo;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.Trace;

public abstract class FragmentInTab extends DelayInitableFragment implements IFragmentInTab {
    private static final String TAG = "FragmentInTab";

    protected boolean isStarted = false;
    /**
     * This initializer calls the overridable isDefaultSelected during construction, before
     * subclass fields are set, so an override must not read its own instance fields.
     */
    protected boolean isSelected = isDefaultSelected();
    // isResumeAndSelected = isStarted && isSelected
    protected boolean isResumeAndSelected = false;
    /**
     * Starts false, so the first start while selected counts as a change and triggers the load.
     */
    protected boolean lastResumeAndSelected = false;   // 上一个值
    protected boolean isLoaded = false;

    /**
     * Tag used to match preload events and to look up this tab's config in PageConfig.
     */
    protected abstract String getCurrentTabTag();

    protected boolean isDefaultSelected() {
        return true;
    }

    /**
     * The boolean returned becomes isLoaded. Returning false leaves the tab free to try loading
     * again on the next start-and-select or preload event.
     */
    protected abstract boolean loadTabContent(boolean isPreloadMode);

    // 由未启动或未选中变为启动且选中时触发
    protected void onStartAndSelect() {}

    protected void onClickSelectTab() {}

    protected void onDoubleClickTab() {}

    // 由启动且选中变为停止或未选中时触发
    protected void onStopOrUnselect() {}

    protected void dispatchLoadTabContent() {
        if (isLoaded) {
            return;
        }
        // Lazy loads wait for the first draw. isLoaded is checked again inside because a preload
        // event may have loaded the content in the meantime.
        runAfterFirstDraw(() -> {
            if (!isLoaded) {
                Trace.beginSection(getClass().getSimpleName() + ".loadTabContent");
                isLoaded = loadTabContent(false);
                Trace.endSection();
            }
        });
    }

    protected void dispatchStartAndSelectMayChange() {
        isResumeAndSelected = isStarted && isSelected;
        // Example: selected by default, onStart sets started, so the combined flag becomes true
        // against a last value of false, and the load and onStartAndSelect run. A repeated
        // onSelect(true) leaves the flag unchanged and fires nothing.
        if (lastResumeAndSelected != isResumeAndSelected) {
            lastResumeAndSelected = isResumeAndSelected;
            if (isResumeAndSelected) {
                dispatchLoadTabContent();
                onStartAndSelect();
            } else {
                onStopOrUnselect();
            }
        }
    }

    @Override
    public void onSelect(boolean isSelect) {
        isSelected = isSelect;
        dispatchStartAndSelectMayChange();
    }

    @Override
    public boolean isTabSelected() {
        return isSelected;
    }

    @Override
    public void onPause() {
        AppDetailUtils.onPauseLogI(getActivity(), TAG, "super.onPause");
        super.onPause();
        boolean isFinishing = getActivity().isFinishing();
        AppDetailUtils.onPauseLogI(getActivity(), TAG, "dispatchXxxChange " + isFinishing);
        // When the activity is finishing, the started flag is cleared already at pause, so
        // onStopOrUnselect runs earlier. The later onStop then sees no change.
        if (isFinishing) {
            isStarted = false;
            dispatchStartAndSelectMayChange();
            AppDetailUtils.onPauseLogI(getActivity(), TAG, "dispatchXxxChange end");
        }
    }

    @Override
    public void onStart() {
        // The flag is set before super.onStart, but the callbacks are dispatched only after super
        // has finished.
        isStarted = true;
        super.onStart();
        dispatchStartAndSelectMayChange();
    }

    @Override
    public void onStop() {
        isStarted = false;
        super.onStop();
        dispatchStartAndSelectMayChange();
    }

    @Override
    public void handleOnCreate(Bundle savedInstanceState) {
        final String currentTag = getCurrentTabTag();
        // The observer is bound to this fragment's lifecycle. A matching tag loads at once in
        // preload mode, without waiting for the first draw.
        LiveEventBus.get("preLoadTabContent", String.class).observe(this, (tag) -> {
            if (!TextUtils.isEmpty(tag) && tag.equals(currentTag)) {
                if (!isLoaded) {
                    isLoaded = loadTabContent(true);
                    Log.d(TAG, "tag = " + getCurrentTabTag() + "   isLoaded = " + isLoaded);
                }
            }
        });

        TabInfo info = PageConfig.get().getTabInfoByTag(currentTag);
        // Only tags whose config asks for preload queue a task with the pre-init helper. onDetach
        // removes the task by the same tag.
        if (!TextUtils.isEmpty(currentTag) && info != null && info.needPreload) {
            Log.d(TAG, "add tag = " + currentTag);
            FragmentInTabPreInitHelper.getInstance().addTask(currentTag);
        }
        // super runs after the preload observer and task are registered.
        super.handleOnCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentInTabPreInitHelper.getInstance().removeTask(getCurrentTabTag());
    }
}
