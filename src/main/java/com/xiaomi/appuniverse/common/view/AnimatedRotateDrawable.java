/*
 * Drives the framework's hidden AnimatedRotateDrawable through reflection and exposes it both as a
 * Drawable, via asDrawable, and as an Animatable. The resource must inflate to that class, and
 * frame timing defaults to 60 frames of 16 ms each. When a view is given, a window focus listener
 * starts the rotation when the window gains focus and stops it when focus is lost. The listener is
 * removed when the view detaches or destroy is called. After destroy, start and stop do nothing.
 */
package com.xiaomi.appuniverse.common.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.ReflectUtils;

public class AnimatedRotateDrawable implements Animatable {
    /**
     * 1 frame per 16ms.
     */
    private static final int DEFAULT_FRAME_DURATION = 16;
    private static final int DEFAULT_FRAMES_COUNT = 60;

    /**
     * Checks isRunning first, so start and stop are only forwarded when the state actually
     * changes.
     */
    private ViewTreeObserver.OnWindowFocusChangeListener windowFocusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (hasFocus) {
                if (!isRunning()) {
                    start();
                }
            } else {
                if (isRunning()) {
                    stop();
                }
            }
        }
    };

    private View attachedView;
    private Drawable wrappedDrawable;
    private boolean destroyed;

    public AnimatedRotateDrawable(View view, int drawableRes) {
        // Runs the resource checks first, so a bad resource throws before any listener is
        // registered.
        this(drawableRes);
        this.attachedView = view;
        view.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusChangeListener);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attachedView.getViewTreeObserver()
                        .removeOnWindowFocusChangeListener(windowFocusChangeListener);
            }
        });
    }

    public AnimatedRotateDrawable(int drawableRes) {
        // Throws RuntimeException if the framework class cannot be loaded, and
        // IllegalArgumentException if the resource is not an animate-rotate drawable.
        Class animatedRotateDrawableClazz = ReflectUtils.getClass(
                "android.graphics.drawable.AnimatedRotateDrawable");
        if (animatedRotateDrawableClazz == null) {
            throw new RuntimeException(
                    "no class found for: android.graphics.drawable.AnimatedRotateDrawable");
        }
        Context context = AppGlobals.getContext();
        Drawable temp = context.getResources().getDrawable(drawableRes);
        if (!animatedRotateDrawableClazz.isAssignableFrom(temp.getClass())) {
            throw new IllegalArgumentException(
                    "animate-rotate tag needed for drawable: " + drawableRes);
        }
        wrappedDrawable = temp;
        setFramesDuration(DEFAULT_FRAME_DURATION);
        setFramesCount(DEFAULT_FRAMES_COUNT);
    }

    public Drawable asDrawable() {
        return wrappedDrawable;
    }

    public void destroy() {
        // stop must run before the flag is set, since stop returns early once destroyed is true.
        stop();
        destroyed = true;
        if (this.attachedView != null) {
            this.attachedView.getViewTreeObserver().removeOnWindowFocusChangeListener(
                    windowFocusChangeListener);
        }
    }

    @Override
    public boolean isRunning() {
        Boolean ret = (Boolean) ReflectUtils.invokeObject(wrappedDrawable.getClass(),
                wrappedDrawable, "isRunning", "()Z");
        // A null result from the reflective call is treated as not running.
        return ret != null ? ret.booleanValue() : false;
    }

    public void setFramesCount(int framesCount) {
        // The value goes straight to the wrapped drawable's own setFramesCount; this class keeps
        // no copy.
        ReflectUtils.invoke(wrappedDrawable.getClass(), wrappedDrawable,
                "setFramesCount", "(I)V", framesCount);
    }

    public void setFramesDuration(int framesDuration) {
        ReflectUtils.invoke(wrappedDrawable.getClass(), wrappedDrawable,
                "setFramesDuration", "(I)V", framesDuration);
    }

    @Override
    public void start() {
        if (destroyed) {
            return;
        }
        ReflectUtils.invoke(wrappedDrawable.getClass(), wrappedDrawable, "start", "()V");
    }

    @Override
    public void stop() {
        if (destroyed) {
            return;
        }
        ReflectUtils.invoke(wrappedDrawable.getClass(), wrappedDrawable, "stop", "()V");
    }
}
