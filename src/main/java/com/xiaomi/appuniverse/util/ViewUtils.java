package com.xiaomi.appuniverse.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback;
import com.xiaomi.appuniverse.ui.UIContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewUtils {
    /**
     * Two clicks closer together than this count as one double tap.
     */
    private static final long FAST_DOUBLE_CLICK_INTERVAL = 500;

    private static long sLastClickTime;
    private static int sLastClickViewId = View.NO_ID;
    private static long sLastViewClickTime;

    @SuppressWarnings("unchecked")
    public static <T extends View> T getViewById(View parent, int id) {
        return parent == null ? null : (T) parent.findViewById(id);
    }

    /**
     * VISIBLE or GONE. A null view is ignored.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static void showView(View view) {
        setVisible(view, true);
    }

    public static void hideView(View view) {
        setVisible(view, false);
    }

    /**
     * True when the previous call was less than FAST_DOUBLE_CLICK_INTERVAL ago, whichever view it
     * came from; a click that returns true does not move the window on.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - sLastClickTime < FAST_DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    /**
     * Like isFastDoubleClick(), but only clicks on views with the same id count together.
     */
    public static synchronized boolean isFastDoubleClick(View view) {
        long now = SystemClock.elapsedRealtime();
        int id = view.getId();
        if (id == sLastClickViewId && now - sLastViewClickTime < FAST_DOUBLE_CLICK_INTERVAL) {
            return true;
        }
        sLastClickViewId = id;
        sLastViewClickTime = now;
        return false;
    }

    /**
     * True while some part of the view is on screen: attached, shown and not clipped away.
     */
    public static boolean isViewExposing(View view) {
        if (view == null || !view.isShown()) {
            return false;
        }
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0;
    }

    public static Position getPositionInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Position(location[0], location[1], view.getWidth(), view.getHeight());
    }

    /**
     * The outermost view above this one; the view itself when it has no parent view.
     */
    public static View getRootAncestor(View view) {
        View root = view;
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            root = (View) parent;
            parent = parent.getParent();
        }
        return root;
    }

    /**
     * Looks for the id inside the view first, then inside each ancestor in turn, so the match
     * closest to the view wins.
     */
    public static View findNearestViewById(View view, int id) {
        View current = view;
        while (current != null) {
            View found = current.findViewById(id);
            if (found != null) {
                return found;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * The first view of the class, the view itself included, found depth first.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewByClass(View view, Class<T> clazz) {
        if (view == null) {
            return null;
        }
        if (clazz.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findViewByClass(group.getChildAt(i), clazz);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void addWindowFocusChangedListener(View view,
                                                     ViewTreeObserver.OnWindowFocusChangeListener listener) {
        view.getViewTreeObserver().addOnWindowFocusChangeListener(listener);
    }

    /**
     * Brings a rotation into 0, 90, 180 or 270: -90 gives 270, 450 gives 90. Other angles are
     * rounded down to a quarter turn.
     */
    public static int regulateDegree(int degree) {
        int regulated = ((degree % 360) + 360) % 360;
        return regulated - regulated % 90;
    }

    /**
     * The rect turned by a quarter-turn multiple about its own centre: at 90 and 270 width and
     * height trade places. The result may have left > right or top > bottom; rectToBounds
     * straightens it.
     */
    public static Rect rotateRect(Rect rect, int degree) {
        int rotation = regulateDegree(degree);
        if (rotation == 0 || rotation == 180) {
            return new Rect(rect);
        }
        int doubleCenterX = rect.left + rect.right;
        int doubleCenterY = rect.top + rect.bottom;
        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        return new Rect((doubleCenterX - height) / 2, (doubleCenterY - width) / 2,
                (doubleCenterX + height) / 2, (doubleCenterY + width) / 2);
    }

    public static Rect rectToBounds(Rect rect) {
        return new Rect(Math.min(rect.left, rect.right), Math.min(rect.top, rect.bottom),
                Math.max(rect.left, rect.right), Math.max(rect.top, rect.bottom));
    }

    /**
     * Insets (left, top, right, bottom distances) of something drawn turned clockwise by degree,
     * given in its own frame, seen in the unturned frame: at 90 the left inset becomes the top one.
     */
    public static Rect rotateInsets(Rect insets, int degree) {
        switch (regulateDegree(degree)) {
            case 90:
                return new Rect(insets.bottom, insets.left, insets.top, insets.right);
            case 180:
                return new Rect(insets.right, insets.bottom, insets.left, insets.top);
            case 270:
                return new Rect(insets.top, insets.right, insets.bottom, insets.left);
            default:
                return new Rect(insets);
        }
    }

    public static Rect flipInsets(Rect insets, boolean flipHorizontal, boolean flipVertical) {
        Rect flipped = new Rect(insets);
        if (flipHorizontal) {
            flipped.left = insets.right;
            flipped.right = insets.left;
        }
        if (flipVertical) {
            flipped.top = insets.bottom;
            flipped.bottom = insets.top;
        }
        return flipped;
    }
    /**
     * The page context bound to each page's root view; held weakly both ways, so neither the view
     * nor the page is kept alive by it.
     */
    private static final Map<View, WeakReference<UIContext<?>>> sBoundUIContexts = new WeakHashMap<>();

    private static final UIContext<Context> sDefaultUIContext = new AppUIContext();

    /**
     * Makes uiContext the page context of the view and the views inside it.
     */
    public static void bindUIContext(View view, UIContext<?> uiContext) {
        if (view == null) {
            return;
        }
        synchronized (sBoundUIContexts) {
            sBoundUIContexts.put(view, new WeakReference<>(uiContext));
        }
    }

    /**
     * The page context of a view: the one bound to it or its nearest ancestor, else its activity
     * when that is a page, else the default one.
     */
    public static UIContext<?> findUIContext(View view) {
        View current = view;
        while (current != null) {
            WeakReference<UIContext<?>> bound;
            synchronized (sBoundUIContexts) {
                bound = sBoundUIContexts.get(current);
            }
            if (bound != null && bound.get() != null) {
                return bound.get();
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        Context context = view == null ? null : view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof UIContext)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof UIContext ? (UIContext<?>) context : getDefaultUIContext();
    }

    /**
     * The context of the app itself, for code that runs outside any page: no page ref, tag or
     * source, and nothing to update or observe.
     */
    public static UIContext<Context> getDefaultUIContext() {
        return sDefaultUIContext;
    }

    private static class AppUIContext implements UIContext<Context> {
        @Override
        public Context context() {
            return AppGlobals.getContext();
        }

        @Override
        public Resources getResources() {
            return AppGlobals.getContext().getResources();
        }

        @Override
        public String getString(int resId) {
            return AppGlobals.getContext().getString(resId);
        }

        @Override
        public String getString(int resId, Object... formatArgs) {
            return AppGlobals.getContext().getString(resId, formatArgs);
        }

        /**
         * Outside an activity the started one gets a new task.
         */
        @Override
        public void startActivity(Intent intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppGlobals.getContext().startActivity(intent);
        }

        @Override
        public PageConfig getPageConfig() {
            return PageConfig.get();
        }

        @Override
        public String getSourcePackage() {
            return "";
        }

        @Override
        public String getPageTag() {
            return "";
        }

        @Override
        public Map<String, Object> getPageFeatures() {
            return new HashMap<>();
        }

        @Override
        public boolean isFromExternal() {
            return false;
        }

        @Override
        public AnalyticParams getAnalyticsParams() {
            return AnalyticParams.commonParams();
        }

        @Override
        public String getCallingPackage() {
            return "";
        }

        @Override
        public String getPageRef() {
            return "";
        }

        @Override
        public Map<String, Object> getParamsForConnection() {
            return new HashMap<>();
        }

        @Override
        public void loadInnerTabPage(String callbackId, String params) {
            Log.w("ViewUtils", "no page to load a tab in");
        }

        @Override
        public void notifyDataChangeFromFe(String params) {
            Log.w("ViewUtils", "no page to notify");
        }

        @Override
        public void addLifeCycleCallback(LifeCycleObserverCallback callback) {
            // the app context has no page lifecycle to observe
        }

        @Override
        public void removeLifeCycleCallback(LifeCycleObserverCallback callback) {
            // nothing was added
        }
    }
}
