/*
 * Wraps a callback in a java.lang.reflect.Proxy over its interfaces, holding it by a strong or
 * weak reference and optionally running calls on the main thread. Each proxy's handler is a chain.
 * An optional UiInvocationHandler posts the call through MarketApp.runOnMainThread.
 * WrappedInvocationHandler then gets the target from a ReferenceHolder and invokes it
 * reflectively. With a weak holder the target may be collected, after which calls return null
 * without running. The proxy implements only interfaces, so callers must cast it to an interface
 * type, not the concrete class.
 */
package com.xiaomi.appuniverse.util;

import com.xiaomi.appuniverse.MarketApp;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CallbackUtil {
    private static final String TAG = "CallbackUtil";

    private static final String METHOD_EQUALS = "equals";
    private static final String METHOD_HASH = "hashCode";

    /**
     * 生成接口的回调，强引用，被包装的对象会一直被持有
     * 包装类的回调方法会在UI线程中调用
     *
     * @param t 需要使用的回调，接口类型
     * @param <T> 接口类型
     * @return 生成的回调对象，不关联到方法的返回值
     */
    @SuppressWarnings("unchecked")
    public static <T> T asUiCallback(T t) {
        // No via list is passed, so the proxy implements only the interfaces the callback's own
        // class declares.
        return (T) newProxy(t, new UiInvocationHandler(
                        new WrappedInvocationHandler<T>(
                                new StrongReferenceHolder<T>(t)
                        )
                )
        );
    }

    /**
     * Get weak referenced callback.
     *
     * @param callback Callback used to fetch interfaces of {@code callback}
     * @param via      Interfaces needed.
     * @return Weak referenced callback.
     */
    @SuppressWarnings("unchecked")
    public static <T> T asWeakCallback(T callback, Class<? extends T>... via) {
        // Calls run on the caller's thread and return the target's result while it is reachable.
        return newProxy(callback, new WrappedInvocationHandler<T>(
                new WeakReferenceHolder<T>(callback)), via);
    }

    /**
     * 基于弱引用生成的回调，如果引用已失效，则不会执行内部的方法,
     * 包装对象的回调方法会在UI线程中回调
     *
     * @param t 需要代理的对象
     * @return 生成的对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T asWeakUiCallback(T t, Class<? extends T>... via) {
        return newProxy(t, new UiInvocationHandler(
                        new WrappedInvocationHandler<T>(
                                new WeakReferenceHolder<T>(t)
                        )
                ), via
        );
    }

    @SuppressWarnings("unchecked")
    private static <T> T newProxy(T callback, InvocationHandler handler,
            Class<? extends T>... via) {
        // callback must be non-null; its class supplies the class loader and the default interface
        // list. getInterfaces lists only directly declared interfaces, not inherited ones, so pass
        // via when the callback inherits them.
        Class owner = callback.getClass();
        Class<?>[] interfaces;
        if (via != null && via.length != 0) {
            interfaces = via;
        } else {
            interfaces = owner.getInterfaces();
        }
        return (T) Proxy.newProxyInstance(
                owner.getClassLoader(),
                interfaces,
                handler);
    }

    private interface ReferenceHolder<T> {
        T getReference();
    }

    private static class StrongReferenceHolder<T> implements ReferenceHolder<T> {
        private final T mReference;

        public StrongReferenceHolder(T reference) {
            mReference = reference;
        }

        @Override
        public T getReference() {
            return mReference;
        }
    }

    private static class WeakReferenceHolder<T> implements ReferenceHolder<T> {
        private final WeakReference<T> mWeakReference;

        private WeakReferenceHolder(T reference) {
            mWeakReference = new WeakReference<T>(reference);
        }

        @Override
        public T getReference() {
            return mWeakReference.get();
        }
    }

    private static class WrappedInvocationHandler<T> implements InvocationHandler {
        private ReferenceHolder<T> mReferenceHolder;

        public WrappedInvocationHandler(ReferenceHolder<T> referenceHolder) {
            mReferenceHolder = referenceHolder;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            T ref = mReferenceHolder.getReference();
            // A proxy compared with itself is answered true before the reference is read, so it
            // still equals itself after its target is gone.
            if (METHOD_EQUALS.equals(method.getName()) && args != null && args.length == 1
                    && args[0] == proxy) {
                return true;
            }
            if (ref == null) {
                Log.i(TAG, "reference escaped.");
                return null;
            }
            // An exception thrown by the target arrives wrapped in InvocationTargetException.
            return method.invoke(ref, args);
        }
    }

    /**
     * 处理InvocationHandler，使对象的方法调用在UI线程中运行
     * 不会包装equals方法和hashCode方法
     */
    private static class UiInvocationHandler implements InvocationHandler {
        private final InvocationHandler mWrapped;

        public UiInvocationHandler(InvocationHandler wrapped) {
            mWrapped = wrapped;
        }

        private boolean isMethod(Method method, String name, Object[] args, int argCount) {
            if (!name.equals(method.getName())) {
                return false;
            }
            if (argCount == 0) {
                // Proxy passes null args for no-argument methods, so null and an empty array both
                // match.
                return args == null || args.length == 0;
            }
            return args != null && args.length == argCount;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args)
                throws Throwable {
            // equals and hashCode run synchronously because their results are needed at once, for
            // example when proxies are compared or hashed in a collection.
            if (isMethod(method, METHOD_EQUALS, args, 1)
                    || isMethod(method, METHOD_HASH, args, 0)) {
                return mWrapped.invoke(proxy, method, args);
            }

            // Every other call is posted to the main thread and null is returned at once, so the
            // caller never sees the method's result or exceptions.
            MarketApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWrapped.invoke(proxy, method, args);
                    } catch (Throwable throwable) {
                        // Failures from the posted call, including InvocationTargetException from
                        // the reflective invoke, are only logged.
                        Log.e(TAG, throwable.getMessage(), throwable);
                    }
                }
            });
            return null;
        }
    }
}
