/*
 * Routes named web events and one-time JavaScript replies for each CommonWebView. A page registers
 * for an event with JSON. registerEventCallback looks up the event class for that name, creates
 * one event object per view and name on first use, and adds the callback to it in priority order.
 * Native code later fires the event through dispatchEvent or dispatchInterceptEvent, and the
 * event's call method invokes the page functions. Separately, registerJsFuncCallback stores a
 * native JsCallback under a generated name, and callFunc removes and runs it when the page
 * answers. Both per-view tables have weak keys and are guarded by locking on the map itself.
 */
package com.xiaomi.appuniverse.common.webview;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.common.compat.FutureTaskCompat;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ReflectUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class WebEventManager {

    public static final String EVENT_BACK = "event_back";
    public static final String EVENT_HOME_UP = "event_homeUp";
    public static final String EVENT_HOME_BOTTOM = "event_homeBottom";
    public static final String EVENT_NAVIGATION_BAR = "event_navigationBar";
    public static final String EVENT_URL_OVERRIDE = "event_urlOverride";
    public static final String EVENT_REFRESH = "event_refresh";

    private static final String JS_FUNC_CALLBACK_NAME_PREFIX = "js_func_callback_prefix_";

    private static final String TAG = "WebEventManager";

    /**
     * Pending native callbacks per view, keyed by generated name. Weak keys let a discarded view's
     * entries be dropped. Every access locks on this map.
     */
    private static final Map<CommonWebView, Map<String, JsCallback>> sJsFuncCallbacks = new WeakHashMap();

    /**
     * Event objects per view, keyed by event name. They are created lazily in
     * registerEventCallback and read or changed only while this map's lock is held.
     */
    private static final Map<CommonWebView, Map<String, BaseEvent>> sViewEventsMap = new WeakHashMap();

    /**
     * Maps an event name to the class that implements it. It is filled by the static block at the
     * end and only read afterwards, by createEvent.
     */
    private static final Map<String, Class<? extends BaseEvent>> sEventClassMap = new HashMap();

    /**
     * Shared by all views, so generated names are unique in the process: the first two are the
     * prefix followed by 0, then the prefix followed by 1.
     */
    private static final AtomicInteger sJsFuncCallbackCounter = new AtomicInteger();

    public static void callFunc(CommonWebView commonWebView, String callback, String param) {
        // Names without the generated prefix are ignored, so only names handed out by
        // registerJsFuncCallback reach the lookup.
        if (callback.startsWith(JS_FUNC_CALLBACK_NAME_PREFIX)) {
            callJsCallbackFunc(commonWebView, callback, param);
        }
    }

    private static void callFuncInner(JsCallback jsCallback, String param) {
        // Finds the type argument that the callback's class supplies to JsCallback. If there is
        // one, the reply string is parsed as JSON into that type; otherwise the raw string is
        // passed on.
        Class callbackArgType =
                ReflectUtils.queryParameterizedArg(jsCallback.getClass(), JsCallback.class);
        if (callbackArgType != null) {
            jsCallback.onCallback(JSONParser.get().fromJSON(param, callbackArgType));
        } else {
            jsCallback.onCallback(param);
        }
    }

    private static void callJsCallbackFunc(CommonWebView commonWebView, String callback, String arg) {
        JsCallback jsCallback;
        synchronized (sJsFuncCallbacks) {
            Map<String, JsCallback> jsFuncCallbackMap = sJsFuncCallbacks.get(commonWebView);
            if (jsFuncCallbackMap == null) {
                return;
            }
            // Removing under the lock makes each callback run at most once: a second reply with
            // the same name finds nothing. The callback itself runs after the lock is released.
            jsCallback = jsFuncCallbackMap.remove(callback);
            if (jsCallback == null) {
                return;
            }
        }
        callFuncInner(jsCallback, arg);
    }

    private static BaseEvent createEvent(String name) {
        Class<? extends BaseEvent> cls = sEventClassMap.get(name);
        if (cls == null) {
            // An unknown name throws rather than returning null, and registerEventCallback lets
            // the exception reach its caller.
            throw new UnsupportedOperationException("unsupported event: " + name);
        }
        try {
            Constructor<? extends BaseEvent> declaredConstructor = cls.getDeclaredConstructor();
            // Required because every event subclass here is private, and most have private
            // constructors.
            declaredConstructor.setAccessible(true);
            return declaredConstructor.newInstance();
        } catch (Exception e) {
            // If this helper does not throw, the method returns null, which registerEventCallback
            // treats as a quiet no-op.
            ExceptionUtils.throwExceptionIfDebug(e);
            return null;
        }
    }

    /**
     * Uses null as the default, so the caller gets null when no event is registered or the event
     * returns null.
     */
    public static <T> T dispatchEvent(CommonWebView commonWebView, String eventName, Object arg) {
        return dispatchEvent(commonWebView, eventName, arg, null);
    }

    public static boolean dispatchInterceptEvent(CommonWebView commonWebView, String eventName, Object arg) {
        // The result is cast to InterceptEvent, so the name must belong to an interception event.
        // A name registered with another class, such as the refresh event, fails with
        // ClassCastException here.
        InterceptEvent interceptEvent = getEvent(commonWebView, eventName);
        if (interceptEvent == null) {
            return false;
        }
        // True only when a sync callback answered true within its timeout; see
        // InterceptEvent.call.
        return interceptEvent.call(commonWebView, arg);
    }

    private static String generateCallbackName() {
        return JS_FUNC_CALLBACK_NAME_PREFIX + sJsFuncCallbackCounter.getAndIncrement();
    }

    public static <T extends BaseEvent> T getEvent(CommonWebView commonWebView, String eventName) {
        synchronized (sViewEventsMap) {
            Map<String, BaseEvent> map = sViewEventsMap.get(commonWebView);
            if (map == null) {
                return null;
            }
            // Unchecked cast: the caller's expected type is not verified here but where the result
            // is assigned.
            return (T) map.get(eventName);
        }
    }

    /**
     * The JSON needs nonempty eventName and callBack fields. Null or invalid input is only logged,
     * while an unsupported event name throws from createEvent.
     */
    public static void registerEventCallback(CommonWebView commonWebView, String json) throws Exception {
        EventCallback eventCallback = JSONParser.get().fromJSON(json, EventCallback.class);
        if (eventCallback != null) {
            if (eventCallback.isValid()) {
                BaseEvent event = null;
                synchronized (sViewEventsMap) {
                    Map<String, BaseEvent> viewEventMap = sViewEventsMap.get(commonWebView);
                    if (viewEventMap == null) {
                        viewEventMap = new HashMap<>();
                        sViewEventsMap.put(commonWebView, viewEventMap);
                    }
                    // All callbacks registered under one name on a view share one event object.
                    event = viewEventMap.get(eventCallback.eventName);
                    if (event == null) {
                        event = createEvent(eventCallback.eventName);
                        if (event == null) {
                            return;
                        }
                        viewEventMap.put(eventCallback.eventName, event);
                    }
                }
                // Runs outside the map lock; the event manages its own copy-on-write callback
                // list.
                event.registerCallback(eventCallback);
                return;
            }
        }
        com.xiaomi.appuniverse.util.Log.e(TAG, "invalid call json: " + json);
    }

    public static String registerJsFuncCallback(CommonWebView commonWebView, JsCallback jsCallback) {
        String name;
        synchronized (sJsFuncCallbacks) {
            Map<String, JsCallback> jsFuncCallbackMap = sJsFuncCallbacks.get(commonWebView);
            if (jsFuncCallbackMap == null) {
                jsFuncCallbackMap = new HashMap<>();
                sJsFuncCallbacks.put(commonWebView, jsFuncCallbackMap);
            }
            // The name is generated under the same lock as the insert, so it maps to this callback
            // until callFunc consumes it.
            name = generateCallbackName();
            jsFuncCallbackMap.put(name, jsCallback);
        }
        return name;
    }

    public static void unregisterEventCallback(CommonWebView view, String eventName, String callbackName) {
        BaseEvent event;
        synchronized (sViewEventsMap) {
            Map<String, BaseEvent> map = sViewEventsMap.get(view);
            // A missing view entry or event means there is nothing to remove.
            if (map == null || (event = map.get(eventName)) == null) {
                return;
            }
        }
        // Runs outside the map lock, like registration.
        event.unregisterCallback(callbackName);
    }

    public static <T> T dispatchEvent(CommonWebView view, String eventName, Object arg, T def) {
        BaseEvent event = getEvent(view, eventName);
        if (event == null) {
            return def;
        }
        // Unchecked cast of the event's result. Interception and notify events return Boolean, so
        // T must be Boolean for those names. A null result falls back to def.
        T result = (T) event.call(view, arg);
        return result == null ? def : result;
    }

    /**
     * Test applied to each callback before an event invokes it. A callback runs only if every
     * filter accepts it.
     */
    private interface EventCallbackFilter<T> {

        boolean accept(EventCallback callback, T arg);
    }

    /**
     * T is the result type of call; K is the argument type passed to the page and to the filters.
     */
    abstract static class BaseEvent<T, K> {

        /**
         * Kept sorted by descending priority. registerCallback swaps in a whole new list, so a
         * dispatch already iterating keeps its old snapshot.
         */
        protected List<EventCallback> callbackList = new CopyOnWriteArrayList<>();

        private List<EventCallbackFilter> filters = new CopyOnWriteArrayList<>();

        protected final void addEventCallbackFilter(EventCallbackFilter<K> filter) {
            this.filters.add(filter);
        }

        /**
         * With no filters this returns true. The first filter that rejects stops the loop.
         */
        protected boolean callbackAccpted(EventCallback callback, K arg) {
            for (EventCallbackFilter filter : filters) {
                if (!filter.accept(callback, arg)) {
                    return false;
                }
            }
            return true;
        }

        public abstract T call(CommonWebView commonWebView, K arg);

        protected abstract T defResult();

        public void registerCallback(EventCallback callback) {
            // Changes a copy, so dispatches already running are not affected until the new list is
            // assigned.
            List<EventCallback> callbacks = new ArrayList<EventCallback>(callbackList);
            boolean replaced = false;
            for (int i = 0; i < callbacks.size(); i++) {
                // A callback with the same page function name replaces the old entry in place.
                // Registering again updates its options instead of adding a duplicate.
                if (TextUtils.equals(callbacks.get(i).callback, callback.callback)) {
                    callbacks.set(i, callback);
                    replaced = true;
                }
            }
            if (!replaced) {
                callbacks.add(callback);
            }
            // Higher priority first
            Collections.sort(callbacks, new Comparator<EventCallback>() {
                @Override
                public int compare(EventCallback callback1, EventCallback callback2) {
                    // Subtracting puts higher priority first: priority 10 against 5 gives 5 - 10 =
                    // -5, so 10 sorts ahead.
                    return callback2.priority - callback1.priority;
                }
            });
            callbackList = new CopyOnWriteArrayList<>(callbacks);
        }

        public void unregisterCallback(String callbackName) {
            // Removes only the first entry whose function name matches. registerCallback keeps
            // names unique, so that is normally the only one.
            for (EventCallback callback : callbackList) {
                if (TextUtils.equals(callbackName, callback.callback)) {
                    callbackList.remove(callback);
                    return;
                }
            }
        }
    }

    private static class BackEvent extends InterceptEvent<Object> {

        private BackEvent() {
        }
    }

    /**
     * Notifies every accepted callback without waiting for a reply, and reports whether any was
     * called.
     */
    private static class CommonNotifyEvent<T> extends BaseEvent<Boolean, T> {

        @Override
        public Boolean call(CommonWebView commonWebView, T arg) {
            boolean result = defResult();
            Iterator<EventCallback> iterator = callbackList.iterator();
            while (iterator.hasNext()) {
                EventCallback callback = iterator.next();
                if (callbackAccpted(callback, arg)) {
                    result = true;
                    // No JsCallback is passed, so anything the page returns is ignored.
                    commonWebView.callJsFunc(callback.callback, arg, null);
                    if (callback.oneshot) {
                        // Iterators of CopyOnWriteArrayList work on a snapshot, so removing during
                        // the loop is allowed and the rest are still visited.
                        callbackList.remove(callback);
                    }
                }
            }
            return result;
        }

        @Override
        protected Boolean defResult() {
            return false;
        }
    }

    private static class HomeBottomEvent extends InterceptEvent<Object> {

        private HomeBottomEvent() {
        }
    }

    private static class HomeUpEvent extends InterceptEvent<Object> {

        private HomeUpEvent() {
        }
    }

    /**
     * Lets page callbacks claim a native action. Callbacks are asked in priority order, and the
     * first sync callback that answers true ends the loop with true.
     */
    private static class InterceptEvent<K> extends BaseEvent<Boolean, K> {

        @Override
        public Boolean call(CommonWebView commonWebView, K arg) {
            Iterator<EventCallback> iterator = callbackList.iterator();
            boolean result = defResult();
            while (iterator.hasNext()) {
                EventCallback callback = iterator.next();
                if (!callbackAccpted(callback, arg)) {
                    continue;
                }
                if (callback.sync) {
                    // The dispatching thread waits for the page's reply, passing the callback's
                    // timeout and result, which is still false at this point.
                    final FutureTaskCompat<Boolean> taskCompat = new FutureTaskCompat<>();
                    commonWebView.callJsFunc(callback.callback, arg, new JsCallback<Boolean>() {
                        @Override
                        public void onCallback(Boolean result) {
                            taskCompat.set(result);
                        }
                    });
                    if (taskCompat.get(callback.timeout, result)) {
                        // This return skips the oneshot removal below, so a oneshot sync callback
                        // that claims the event stays registered.
                        return true;
                    }
                } else {
                    // Async callbacks are notified but cannot claim the event.
                    commonWebView.callJsFunc(callback.callback, arg, null);
                }

                if (callback.oneshot) {
                    callbackList.remove(callback);
                }
            }
            return result;
        }

        @Override
        protected Boolean defResult() {
            return false;
        }
    }

    private static class NavigationBarEvent extends InterceptEvent<Object> {

        private NavigationBarEvent() {
        }
    }

    /**
     * Only async callbacks whose extras contain a urlPattern matching the whole URL are notified,
     * and the event reports whether any matched.
     */
    private static class UrlOverrideEvent extends CommonNotifyEvent<String> {

        public UrlOverrideEvent() {
            addEventCallbackFilter(new EventCallbackFilter<String>(){
                @Override
                public boolean accept(EventCallback callback, String arg) {
                    if (callback.sync) {
                        return false;
                    }
                    if (callback.extras == null) {
                        return  false;
                    }
                    // The cast requires urlPattern to have been parsed from a JSON string.
                    String urlPattern = (String) callback.extras.get("urlPattern");
                    if (TextUtils.isEmpty(urlPattern)) {
                        return false;
                    }
                    Pattern pattern = Pattern.compile(urlPattern);
                    return pattern.matcher(arg).matches();
                }
            });
        }
    }

    /**
     * JSON a page sends to register for an event. The keys follow the SerializedName values; note
     * that the function name's key is callBack, with a capital B.
     */
    public static class EventCallback {

        @SerializedName("oneshot")
        private boolean oneshot = false;

        @SerializedName("sync")
        private boolean sync = false;

        /**
         * Used only by sync callbacks, as the wait passed to the future's get.
         */
        @SerializedName("timeout")
        private long timeout = 500;

        /**
         * Higher values are called first; the default is 0.
         */
        @SerializedName("priority")
        private int priority;

        @SerializedName("eventName")
        private String eventName;

        @SerializedName("callBack")
        private String callback;

        @SerializedName("extras")
        private Map<String, Object> extras;

        /**
         * Usable only when both the event name and the page function name are nonempty.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(callback);
        }
    }

    static {
        // The refresh event uses the plain CommonNotifyEvent, which has no filters, so it notifies
        // every registered callback.
        sEventClassMap.put(EVENT_BACK, BackEvent.class);
        sEventClassMap.put(EVENT_HOME_UP, HomeUpEvent.class);
        sEventClassMap.put(EVENT_HOME_BOTTOM, HomeBottomEvent.class);
        sEventClassMap.put(EVENT_NAVIGATION_BAR, NavigationBarEvent.class);
        sEventClassMap.put(EVENT_URL_OVERRIDE, UrlOverrideEvent.class);
        sEventClassMap.put(EVENT_REFRESH, CommonNotifyEvent.class);
    }
}
