package com.xiaomi.appuniverse.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.c;
import com.bumptech.glide.d;

import java.io.File;

/**
 * Static entry points that each forward to c. Request managers are cast to GlideRequests, and the
 * cast throws ClassCastException if another type comes back.
 */
public final class GlideApp {
    private GlideApp() {
    }

    @SuppressLint({"VisibleForTests"})
    public static void enableHardwareBitmaps() {
        c.i();
    }

    public static c get(Context context) {
        return c.a(context);
    }

    public static File getPhotoCacheDir(Context context) {
        return c.c(context);
    }

    @Deprecated
    @SuppressLint({"VisibleForTests"})
    public static void init(c glide) {
        c.a(glide);
    }

    @SuppressLint({"VisibleForTests"})
    public static void tearDown() {
        c.j();
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) c.e(context);
    }

    public static File getPhotoCacheDir(Context context, String cacheName) {
        return c.a(context, cacheName);
    }

    @SuppressLint({"VisibleForTests"})
    public static void init(Context context, d builder) {
        c.a(context, builder);
    }

    @Deprecated
    public static GlideRequests with(Activity activity) {
        return (GlideRequests) c.a(activity);
    }

    public static GlideRequests with(FragmentActivity fragmentActivity) {
        return (GlideRequests) c.a(fragmentActivity);
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) c.a(fragment);
    }

    @Deprecated
    public static GlideRequests with(android.app.Fragment fragment) {
        return (GlideRequests) c.a(fragment);
    }

    public static GlideRequests with(View view) {
        return (GlideRequests) c.a(view);
    }
}
