/*
 * Tracks two locales for the app: the system locale, rebuilt on each configuration change, and the
 * app locale, which initLocale derives from it and update() can override. When deriving, any
 * language other than en, zh or bo becomes zh_CN, except in the widget process. get() returns one
 * instance created at class load, and its constructor registers the configuration callback.
 * update() persists the chosen string, swaps the app locale and calls every registered listener,
 * while configuration changes re-derive the app locale without calling listeners.
 */
package com.xiaomi.appuniverse.data;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ProcessUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class LanguageManager {
    public static final String LANGUAGE_DESC_EN = "English";
    public static final String SIMPLE_CHINESE = "zh_CN";
    public static final String LA_BO = "bo";
    public static final String LA_EN = "en";
    public static final String LA_ZH = "zh";

    /**
     * Must be declared before sInstance: static fields initialise in textual order, and the
     * constructor's initLocale reads this list.
     */
    private static List<String> sSupportedLaList = CollectionUtils.newArrayList(
                                                                                  new String[] { LA_EN, LA_ZH, LA_BO });

    private static final LanguageManager sInstance = new LanguageManager();

    /**
     * Instance initialisers run in textual order before the constructor body, so this field and
     * componentCallback are already set when initLocale and registerComponentCallbacks run.
     */
    private volatile Locale sysLocale = new Locale(java.util.Locale.getDefault().getLanguage(),
                                                   java.util.Locale.getDefault().getCountry(), "");
    private volatile Locale locale = null;
    private volatile java.util.Locale systemLocale;
    private volatile boolean isEverChanged = false;

    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and notifyChanged can
     * iterate while another thread registers.
     */
    private Set<OnLanguageChangeListener> listeners = new CopyOnWriteArraySet<>();

    private LanguageManager() {
        initLocale();
        AppGlobals.getContext().registerComponentCallbacks(componentCallback);
        // systemLocale starts from the app locale that initLocale just chose, not from sysLocale.
        systemLocale = new java.util.Locale(locale.language, locale.country);
    }

    public static LanguageManager get() {
        return sInstance;
    }

    private ComponentCallbacks componentCallback = new ComponentCallbacks() {
        @Override
        public void onLowMemory() {
        }

        @Override
        public void onConfigurationChanged(Configuration configuration) {
            sysLocale = new Locale(configuration.locale.getLanguage(), configuration.locale.getCountry(),
                                   "");
            initLocale();
        }
    };

    /**
     * Example: a system locale fr_FR gives zh_CN while en_GB stays en_GB; in the widget process
     * the system string is kept whatever its language.
     */
    private void initLocale() {
        String localeStr = sSupportedLaList.contains(sysLocale.language) || ProcessUtils.isInProcess(ProcessUtils.Processes.WIDGET) ? sysLocale.localeStr
                           : SIMPLE_CHINESE;
        locale = new Locale(localeStr, "");
    }

    /**
     * Refreshes systemLocale from the new app locale before listeners run, so a listener calling
     * getRealSystemLocale already sees the new value.
     */
    private void notifyChanged(Locale changeTo) {
        systemLocale = new java.util.Locale(locale.language, locale.country);
        for (OnLanguageChangeListener listener : listeners) {
            listener.onChanged(changeTo);
        }
    }

    public String getCountry() {
        return locale.country;
    }

    public String getLanguage() {
        return locale.language;
    }

    public Locale getLocale() {
        return locale;
    }

    public java.util.Locale getRealSystemLocale() {
        return systemLocale;
    }

    public String getSysLanguage() {
        return sysLocale.language;
    }

    public Locale getSysLocale() {
        return sysLocale;
    }

    /**
     * Chinese compares language and country, so zh_CN against zh_TW is false; other languages
     * compare language only, so en_US against en_GB is true.
     */
    public boolean hasSameLanguageWithSystem() {
        if (LA_ZH.equals(locale.language)) {
            return locale.equals(sysLocale);
        }
        return TextUtils.equals(locale.language, sysLocale.language);
    }

    public boolean isChineseLanguage() {
        return TextUtils.equals(locale.language, LA_ZH);
    }

    public boolean isEverChanged() {
        return isEverChanged;
    }

    public boolean isSimpleChineseLanguage() {
        return TextUtils.equals(locale.localeStr, SIMPLE_CHINESE);
    }

    public void registerListener(OnLanguageChangeListener listener) {
        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }

    /**
     * Joins with an underscore, so (en, US) becomes en_US and goes through the string overload.
     */
    public synchronized boolean update(String language, String country) {
        return update(TextUtils.join("_", language, country));
    }

    /**
     * The preference is written even when nothing changes. A change marks isEverChanged, replaces
     * the locale and runs the listeners on this thread while the lock is held; the current string
     * returns false.
     */
    public synchronized boolean update(String localeStr) {
        PrefUtils.setStringSync("pref_key_locale", localeStr);
        if (!TextUtils.equals(localeStr, locale.localeStr)) {
            isEverChanged = true;
            locale = new Locale(localeStr, "");
            notifyChanged(locale);
            return true;
        } else {
            return false;
        }
    }

    public static final class Locale {
        private static final String SPLITER = "_";

        public final String localeStr;
        public final String language;
        public final String country;
        public final String desc;

        /**
         * Needs at least two underscore-separated parts: zh_CN gives zh and CN, and extra parts
         * are ignored. With fewer parts it hands an IllegalArgumentException to
         * ExceptionUtils.throwExceptionIfDebug and, if that returns, uses the JVM default locale.
         */
        Locale(String localeStr, String desc) {
            String[] splited = android.text.TextUtils.split(localeStr, SPLITER);
            if (splited != null && splited.length >= 2) {
                this.localeStr = localeStr;
                language = splited[0];
                country = splited[1];
            } else {
                ExceptionUtils
                    .throwExceptionIfDebug(new IllegalArgumentException("invalid localeStr: " + localeStr));

                language = java.util.Locale.getDefault().getLanguage();
                country = java.util.Locale.getDefault().getCountry();
                this.localeStr = TextUtils.join("_", language, country);
            }

            this.desc = desc;
        }

        public Locale(String language, String country, String desc) {
            this.language = language;
            this.country = country;
            this.localeStr = TextUtils.join("_", language, country);
            this.desc = desc;
        }

        /**
         * Identity is localeStr alone and desc is ignored, matching hashCode.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Locale && TextUtils.equals(((Locale)o).localeStr, localeStr);
        }

        @Override
        public int hashCode() {
            return localeStr.hashCode();
        }
    }

    public interface OnLanguageChangeListener {
        void onChanged(Locale changeTo);
    }
}
