/*
 * Loads installed apps' icons into ImageSwitcher views. It picks one of three sources: a hit in
 * the customized-icon cache, the platform default icon for packages already known to have no icon,
 * or an asynchronous PackageManager lookup on a single worker thread. mViewPackageNameMap records
 * which package each switcher is currently waiting for. The worker and the later main-thread post
 * both check it again, so a view that has since been bound to another package ignores the stale
 * result. mPackagesWithDefaultIconDrawable is shared across threads and remembers packages whose
 * ApplicationInfo reported icon 0.
 */
package com.xiaomi.appuniverse.common.image;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import miui.content.res.IconCustomizer;

public class LocalAppInfoIconLoader {
    private static final String TAG = "LocalAppInfoIconLoader";

    private static volatile LocalAppInfoIconLoader sInstance;

    /**
     * Weak keys let collected switchers drop out on their own; the map is synchronized because
     * both the main thread and the worker read it.
     */
    private Map<ImageSwitcher, String> mViewPackageNameMap =
            Collections.synchronizedMap(new WeakHashMap<ImageSwitcher, String>());
    /**
     * Copy-on-write because the worker adds entries while main-thread calls to loadIcon read them.
     */
    private CopyOnWriteArrayList<String> mPackagesWithDefaultIconDrawable
            = CollectionUtils.newCopyOnWriteArrayList();
    private PackageManager mPackageManager;
    private ThreadPoolExecutor mFetchExecutor;
    private Handler mMainHandler;
    private Drawable mDefaultDrawable;

    /**
     * A single thread runs the lookups one at a time, in the order they were submitted.
     */
    private static final int FETCH_THREAD_POOL_COUNT = 1;

    private LocalAppInfoIconLoader() {
        mPackageManager = AppGlobals.getContext().getPackageManager();
        mFetchExecutor = ThreadExecutors
                .newFixedThreadPool(FETCH_THREAD_POOL_COUNT, "LocalIcon");
        mMainHandler = new Handler(Looper.getMainLooper());
        mDefaultDrawable = mPackageManager.getDefaultActivityIcon();
    }

    /**
     * Writes straight into the visible child, so no switch to the other child happens; the async
     * path instead goes through ImageSwitcher.setImageDrawable. The current view must be an
     * ImageView, or the cast throws.
     */
    private void bindWithIconNow(ImageSwitcher imageSwitcher, Drawable drawable) {
        ImageView imageView = (ImageView) imageSwitcher.getCurrentView();
        imageView.setImageDrawable(drawable);
    }

    private void bindWithPlaceHolderNow(ImageSwitcher imageSwitcher) {
        ImageView imageView = (ImageView) imageSwitcher.getCurrentView();
        imageView.setImageResource(R.drawable.place_holder_icon);
    }

    /**
     * Double-checked locking on the volatile field builds exactly one instance, even when several
     * threads call this at once.
     */
    public static LocalAppInfoIconLoader getInstance() {
        if (sInstance == null) {
            synchronized (LocalAppInfoIconLoader.class) {
                if (sInstance == null) {
                    sInstance = new LocalAppInfoIconLoader();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only true when the switcher is registered for this exact package; an unregistered switcher
     * or a null packageName gives false.
     */
    private boolean isLoading(ImageSwitcher imageSwitcher, String packageName) {
        String value = mViewPackageNameMap.get(imageSwitcher);
        return value != null && value.equals(packageName);
    }

    private void loadIconAsync(ImageSwitcher imageSwitcher, final String packageName) {
        final WeakReference<ImageSwitcher> viewRef = new WeakReference<>(imageSwitcher);
        mFetchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Drawable iconDrawable = null;
                try {
                    // Stops when the view has been collected, or when it was unregistered or
                    // rebound to another package while this task waited in the queue.
                    if (viewRef.get() == null) {
                        return;
                    }
                    if (!isLoading(viewRef.get(), packageName)) {
                        return;
                    }
                    ApplicationInfo applicationInfo = mPackageManager
                            .getApplicationInfo(packageName, 0);
                    // An icon of 0 means the app has no icon resource of its own. The package is
                    // recorded so that loadIcon later binds the default directly, and the null
                    // drawable here becomes mDefaultDrawable on the main thread.
                    if (applicationInfo.icon != 0
                            || mPackagesWithDefaultIconDrawable.contains(packageName)) {
                        iconDrawable = mPackageManager.getApplicationIcon(applicationInfo);
                    } else {
                        mPackagesWithDefaultIconDrawable.add(packageName);
                    }
                    final Drawable drawable = iconDrawable;
                    // Views may only be touched on the main thread. The check is repeated because
                    // the registration can change while this post is queued.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ImageSwitcher imageSwitcher = viewRef.get();
                            if (imageSwitcher != null
                                    && isLoading(imageSwitcher, packageName)) {
                                imageSwitcher.setImageDrawable(drawable == null ? mDefaultDrawable
                                        : drawable);
                                // Clearing the registration lets a later loadIcon for the same
                                // view and package take the normal path instead of the
                                // placeholder-only branch.
                                unRegister(imageSwitcher);
                            }
                        }
                    });
                } catch (Exception e) {
                    // On failure, for example an uninstalled package, nothing is posted: the
                    // switcher keeps the placeholder and its registration stays in the map.
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    private void registerIcon(ImageSwitcher imageSwitcher, String packageName) {
        mViewPackageNameMap.put(imageSwitcher, packageName);
    }

    private void unRegister(ImageSwitcher imageSwitcher) {
        mViewPackageNameMap.remove(imageSwitcher);
    }

    /**
     * Runs synchronously on the caller's thread and never returns null. A failed lookup, or a
     * first sighting of icon 0, falls back to mDefaultDrawable, and the icon-0 case also records
     * the package.
     */
    public Drawable getApplicationDrawable(String packageName) {
        Drawable drawable = null;
        try {
            ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo.icon != 0
                    || mPackagesWithDefaultIconDrawable.contains(packageName)) {
                drawable = mPackageManager.getApplicationIcon(applicationInfo);
            } else {
                mPackagesWithDefaultIconDrawable.add(packageName);
            }
        } catch (Exception e) {
        }
        return drawable == null ? mDefaultDrawable : drawable;
    }

    public void loadIcon(String packageName, ImageSwitcher imageSwitcher) {
        // The same package is already pending for this view, so only the placeholder is reset and
        // no second task is queued.
        if (isLoading(imageSwitcher, packageName)) {
            bindWithPlaceHolderNow(imageSwitcher);
        } else {
            BitmapDrawable iconDrawable =
                    IconCustomizer.getCustomizedIconFromCache(packageName, null);
            if (iconDrawable != null) {
                bindWithIconNow(imageSwitcher, iconDrawable);
            } else if (mPackagesWithDefaultIconDrawable.contains(packageName)) {
                bindWithIconNow(imageSwitcher, mDefaultDrawable);
            } else {
                // The registration must be made before the task is submitted, because the worker's
                // isLoading check skips views that are not registered.
                bindWithPlaceHolderNow(imageSwitcher);
                registerIcon(imageSwitcher, packageName);
                loadIconAsync(imageSwitcher, packageName);
            }
        }
    }

    /**
     * Unlike getApplicationDrawable, this returns null when the lookup fails or when icon is 0 for
     * a package not yet recorded, and it never adds to the recorded set.
     */
    public Drawable loadIconByPackageName(String packageName) {
        Drawable drawable = null;
        if (mPackagesWithDefaultIconDrawable.contains(packageName)) {
            drawable = mDefaultDrawable;
        } else {
            try {
                ApplicationInfo applicationInfo = mPackageManager
                        .getApplicationInfo(packageName, 0);
                if (applicationInfo.icon != 0) {
                    drawable = mPackageManager.getApplicationIcon(applicationInfo);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return null;
            }
        }
        return drawable;
    }
}
