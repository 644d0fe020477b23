/*
 * Keeps views pre-inflated in the background for each parent ViewGroup and hands them out by
 * layout resource id. get() finds or creates the pool for a parent through a weak-keyed map and
 * attaches a detach listener that tears the pool down. The preInflate methods queue async
 * inflations, whose results controllerListener appends to per-resource lists. getView() and
 * getInflatedView() take views from those lists. inflateRequestRecord counts async requests and
 * synchronous fallbacks per id, and preInflateToSum() tops up against that count.
 */
package com.xiaomi.appuniverse.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.CountMap;
import com.xiaomi.appuniverse.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AsyncViewPool {
    private static final String TAG = "AsyncViewPool";

    /**
     * Weak keys and weak values, so the map keeps neither a parent nor its pool alive; the view
     * tag set in the constructor is the backup link.
     */
    private static final Map<ViewGroup, WeakReference<AsyncViewPool>> instanceMap = new WeakHashMap<>();

    private final Map<Integer, List<View>> unusedViewPool = new HashMap<>();
    /**
     * Only ever increased in this class: it counts every queued async request and every sync
     * fallback from getView.
     */
    private final CountMap<Integer> inflateRequestRecord = new CountMap<>();
    private volatile boolean isStoppingPreInflate = false;

    private LayoutInflater syncInflater;
    private AsyncLayoutInflaterPlus asyncInflater;

    private ViewGroup mParentViewGroup;

    /**
     * Called on the main thread by the inflater's handler. Lists are created lazily per id, and
     * each list doubles as the lock for adds and removals.
     */
    private AsyncLayoutInflaterPlus.OnInflateFinishedListener controllerListener = new AsyncLayoutInflaterPlus.OnInflateFinishedListener() {
        @Override
        public void onInflateFinished(View view, int resid, ViewGroup parent) {
            List<View> unusedList = unusedViewPool.get(resid);
            if (unusedList == null) {
                unusedList = new LinkedList<>();
                unusedViewPool.put(resid, unusedList);
            }
            synchronized (unusedList) {
                unusedList.add(view);
            }
        }
    };

    private AsyncViewPool(final ViewGroup parentViewGroup) {
        this.mParentViewGroup = parentViewGroup;
        asyncInflater = new AsyncLayoutInflaterPlus(parentViewGroup.getContext());
        syncInflater = LayoutInflater.from(parentViewGroup.getContext());
        // Lets stopPreInflateFor find this pool through the parent even after its weak map entry
        // has been cleared.
        parentViewGroup.setTag(R.id.async_view_pool, this);
    }

    public static AsyncViewPool get(final ViewGroup parent) {
        AsyncViewPool instance;
        WeakReference<AsyncViewPool> value = instanceMap.get(parent);
        instance = null != value ? value.get() : null;
        if (null == instance) {
            instance = new AsyncViewPool(parent);
            instanceMap.put(parent, new WeakReference<>(instance));
        }
        Log.d(TAG, "get AsyncViewPool %s for %s", instance, parent);
        // A new listener is added on every call, even for a known parent; the isStoppingPreInflate
        // check makes later teardowns do nothing.
        parent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                stopPreInflateFor(parent);
            }
        });

        return instance;
    }

    public static void stopPreInflateFor(ViewGroup parent) {
        Log.d(TAG, "stopPreInflateFor " + parent);

        WeakReference<AsyncViewPool> value = instanceMap.get(parent);
        AsyncViewPool instance = null;
        if (null != value) {
            instance = value.get();
        }
        if (instance == null) {
            try {
                instance = (AsyncViewPool) parent.getTag(R.id.async_view_pool);
            } catch (Exception e) {
                Log.i(TAG, "stopPreInflateFor parent.getTag(R.id.async_view_pool) error.");
            }
        }
        // The flag limits teardown to once per instance. Removing the map entry means the next
        // get() for this parent builds a fresh pool.
        if (instance != null && !instance.isStoppingPreInflate) {
            instance.isStoppingPreInflate = true;
            Log.d(TAG, "%s has an AsyncViewPool instance %s, current unusedView is %d", parent, instance, instance.unusedViewPool.size());
            if (!CollectionUtils.isEmpty(instance.unusedViewPool)) {
                instance.unusedViewPool.clear();
                Log.d(TAG, "stopPreInflateFor unusedViewPool clear!");
            }
            instance.asyncInflater.stop();
            // getView recreates the sync inflater lazily, so it keeps working after a stop.
            instance.syncInflater = null;
            instanceMap.remove(parent);
        }
    }

    public <T extends View> T getInflatedView(int resId) {
        List<View> unusedList = unusedViewPool.get(resId);
        if (CollectionUtils.isEmpty(unusedList)) {
            return null;
        }
        synchronized (unusedList) {
            // Checked again under the lock, because another caller may have taken the last view
            // since the unlocked check.
            if (CollectionUtils.isEmpty(unusedList)) {
                return null;
            }
            return (T) unusedList.remove(0);
        }
    }

    public int getUnusedViewCount(int resId) {
        List<View> unusedList = unusedViewPool.get(resId);
        // Reads the size without locking, so the count can be stale if views are being added or
        // taken.
        return unusedList == null ? 0 : unusedList.size();
    }

    /**
     * Falls back to inflating synchronously with no root when nothing is pre-inflated. That
     * fallback is counted, so it reduces later preInflateToSum top-ups.
     */
    public <T extends View> T getView(int resId) {
        List<View> unusedList = unusedViewPool.get(resId);
        if (unusedList != null) {
            synchronized (unusedList) {
                if (!unusedList.isEmpty()) {
                    Log.v(TAG, "getView: return pre-inflated view");
                    return (T) unusedList.remove(0);
                }
            }
        }
        Log.v(TAG, "getView: no pre-inflated view available, do sync inflate");
        inflateRequestRecord.increase(resId);
        LayoutInflater inflater = syncInflater;
        if (inflater == null) {
            inflater = LayoutInflater.from(mParentViewGroup.getContext());
            syncInflater = inflater;
        }
        return (T) inflater.inflate(resId, null);
    }

    /**
     * pre-inflate view as many as count
     */
    public void preInflate(int resId, int count) {
        for (int i = 0; i < count; i++) {
            asyncInflater.inflate(resId, null, controllerListener);
            inflateRequestRecord.increase(resId);
        }
    }

    public void preInflateByParentView(int resId, int count) {
        for (int i = 0; i < count; i++) {
            // Passing the parent lets the inflated root get layout params from it, while still
            // leaving it unattached.
            asyncInflater.inflate(resId, mParentViewGroup, controllerListener);
            inflateRequestRecord.increase(resId);
        }
    }

    /**
     * pre-inflate totalCount view, this method considering the already inflated view
     */
    public void preInflateToSum(int resId, int totalCount) {
        // Example: totalCount 5 with 3 recorded requests for this id gives need 2, so two more
        // inflations are queued. A total at or below the record queues nothing.
        int need = totalCount - inflateRequestRecord.get(resId);
        if (need > 0) {
            preInflate(resId, need);
        }
    }
}
