/*
 * Static entry points that keep call sites on one class for Glide's global setup and its request
 * managers. The with overloads return Glide's manager for a Context, Activity, Fragment or View.
 * init installs a Glide instance as the process-wide singleton, tearDown releases it, and the
 * cache-directory methods pass straight through.
 */
package com.xiaomi.appuniverse.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

/**
 * Static entry points that each forward to Glide. Request managers are cast to GlideRequests, and the
 * cast throws ClassCastException if another type comes back.
 */
public final class GlideApp {
    /**
     * Private, so the class is used only through its static methods.
     */
    private GlideApp() {
    }

    @SuppressLint({"VisibleForTests"})
    public static void enableHardwareBitmaps() {
        Glide.enableHardwareBitmaps();
    }

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static File getPhotoCacheDir(Context context) {
        return Glide.getPhotoCacheDir(context);
    }

    @Deprecated
    @SuppressLint({"VisibleForTests"})
    public static void init(Glide glide) {
        Glide.init(glide);
    }

    @SuppressLint({"VisibleForTests"})
    public static void tearDown() {
        Glide.tearDown();
    }

    /**
     * Glide binds requests made through an activity or fragment to that component's lifecycle. A
     * View is resolved to its enclosing fragment or activity where one exists.
     */
    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static File getPhotoCacheDir(Context context, String cacheName) {
        return Glide.getPhotoCacheDir(context, cacheName);
    }

    @SuppressLint({"VisibleForTests"})
    public static void init(Context context, GlideBuilder builder) {
        Glide.init(context, builder);
    }

    @Deprecated
    public static GlideRequests with(Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    public static GlideRequests with(FragmentActivity fragmentActivity) {
        return (GlideRequests) Glide.with(fragmentActivity);
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    @Deprecated
    public static GlideRequests with(android.app.Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    public static GlideRequests with(View view) {
        return (GlideRequests) Glide.with(view);
    }
}
