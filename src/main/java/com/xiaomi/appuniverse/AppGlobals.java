/*
 * Gives static access to the running Application and to objects derived from it. setContext must
 * run before any accessor that reads the stored Application, or that accessor throws
 * NullPointerException. Locale-specific contexts are built on demand and cached per
 * LanguageManager.Locale. The app's own signature is looked up through PkgUtils and kept once
 * found. A handler bound to the main looper is created when the class loads.
 */
package com.xiaomi.appuniverse;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.ServiceUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppGlobals {

    private static final String TAG = "AppGlobals";
    /**
     * Shared by all accessors; setContext overwrites it without checks, so a later call replaces
     * the Application that every method sees.
     */
    private static Application sApplication;

    /**
     * Built during class initialisation from Looper.getMainLooper(), so posted work runs on the
     * main thread whichever thread first touched AppGlobals.
     */
    private static Handler sMainHandler = initMainHandler();

    /**
     * ConcurrentHashMap lets the fast path in getLocaleContext read without locking, while the map
     * itself serves as the lock when new entries are built.
     */
    private static Map<LanguageManager.Locale, Context> sLocaleContextMap = new ConcurrentHashMap<>();
    /**
     * Volatile so a value written by one thread in getSelfSignature is visible to others.
     */
    private static volatile String signature = null;

    /**
     * Flags 0 request a plain context for another installed package; an unknown package name is
     * logged and yields null, so callers must check the result.
     */
    public static Context createPackageContext(String packageName) {
        try {
            return sApplication.createPackageContext(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    public static ContentResolver getContentResolver() {
        return sApplication.getContentResolver();
    }

    public static Application getContext() {
        return sApplication;
    }

    public static File getDir(String name, int mode) {
        return getContext().getDir(name, mode);
    }

    public static File getFilesDir() {
        return getContext().getFilesDir();
    }

    /**
     * Returns the cached context for this locale if there is one; otherwise copies the app's
     * current configuration, sets the requested locale, and caches the context created from it.
     */
    public static Context getLocaleContext(LanguageManager.Locale locale) {
        Context context = sLocaleContextMap.get(locale);
        if (context != null) {
            return context;
        }
        synchronized (sLocaleContextMap) {
            android.content.res.Configuration configuration = new android.content.res.Configuration(sApplication.getResources().getConfiguration());
            // Only the language and country fields are used to build the java.util.Locale.
            configuration.locale = new java.util.Locale(locale.language, locale.country);
            // Bump mcc so the configuration differs and fresh resources are created
            configuration.mcc = sApplication.getResources().getConfiguration().mcc + 1;
            Context localeContext = sApplication.createConfigurationContext(configuration);
            sLocaleContextMap.put(locale, localeContext);
            return localeContext;
        }
    }

    /**
     * Converts the given context's current language and country into a LanguageManager.Locale,
     * with an empty string as the third argument, and delegates to the cached lookup.
     */
    public static Context getLocaleContext(Context context) {
        android.content.res.Configuration c = context.getResources().getConfiguration();
        return getLocaleContext(new LanguageManager.Locale(c.locale.getLanguage(), c.locale.getCountry(), ""));
    }
    
    public static Handler getMainHandler() {
        return sMainHandler;
    }

    public static PackageManager getPackageManager() {
        return sApplication.getPackageManager();
    }

    public static String getPkgName() {
        return sApplication.getPackageName();
    }

    public static int getResourceId(String name, String defType, String defPackage) {
        return getResources().getIdentifier(name, defType, defPackage);
    }

    public static Resources getResources() {
        return sApplication.getResources();
    }

    /**
     * Looked up through PkgUtils on the first call and kept; a null result is not kept, so the
     * lookup repeats on each call until it yields a value.
     */
    public static String getSelfSignature() {
        if (signature == null) {
            signature = PkgUtils.getSignature(getPkgName());
        }
        return signature;
    }

    public static String getString(int resId) {
        return sApplication.getString(resId);
    }

    /**
     * Takes the system locale from LanguageManager and uses the same per-locale cache.
     */
    public static Context getSysLocaleContext() {
        return getLocaleContext(LanguageManager.get().getSysLocale());
    }
    
    public static <T> T getSystemService(String name) {
        // Unchecked cast: the caller's target type must match the service returned for name, or a
        // ClassCastException occurs where the result is assigned.
        return (T) sApplication.getSystemService(name);
    }

    private static Handler initMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public static void setContext(Application application) {
        sApplication = application;
    }

    public static void startService(Intent intent) {
        // Passes the intent on to ServiceUtils.tryStartForegroundService.
        ServiceUtils.tryStartForegroundService(intent);
    }

}
