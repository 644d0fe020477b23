/*
 * A base settings screen built on the framework PreferenceActivity that works out its page
 * identity (page ref, source package, page tag, title) from the launching intent and serves it
 * through the IActivity methods. onCreate takes one of two paths. On API 23 and up, when
 * getTransPreferenceFragmentActivity returns a class, it starts that activity and finishes itself.
 * Otherwise it applies the user-selected language and theme, calls super, then afterCreate to fill
 * the identity fields. getResources re-applies the chosen language whenever the resource locale
 * drifts from expectedLocale. Several interface methods are empty or return fresh default values.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.compat.ActivityManagerCompat;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.LandingPageInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This empty annotation is the fallback afterCreate reads when the running subclass carries no
 * PageSettings of its own.
 */
@PageSettings()
public class BasePreferenceActivity extends PreferenceActivity
        implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        IActivity<BasePreferenceActivity> {

    private PageSettings pageSettings;
    private String pageRef;
    private String sourcePackage;
    private String callingPackage;
    /**
     * Stays null unless onCreate applied a language override, and getResources only compares
     * locales while it is non-null.
     */
    private Locale expectedLocale;
    /**
     * Built at construction with this activity; its instance id is restored in afterCreate and
     * written to the saved state in onSaveInstanceState.
     */
    protected LandingPageInfo landingPageInfo = new LandingPageInfo(this);

    /**
     * Picks the first non-empty source. For example, pageRef "" with ref "home" gives "home", and
     * with neither extra it gives ActivityUtil's default ref.
     */
    private String initPageRef(Intent intent) {
        String pageRef = ExtraParser.getStringFromIntent(intent, "pageRef");
        if (!TextUtils.isEmpty(pageRef)) {
            return pageRef;
        }

        //fall back to ref from intent,
        //and to the default ref if neither pageRef nor ref is set.
        pageRef = ExtraParser.getStringFromIntent(intent, "ref", ActivityUtil.getDefaultRef(this));
        return pageRef;
    }

    /**
     * Falls back to getCallingPackage, which never returns an empty string because it defaults to
     * "adb".
     */
    private String initSourcePackage(Intent intent) {
        String pkg = ExtraParser.getStringFromIntent(intent, "sourcePackage");
        if (!TextUtils.isEmpty(pkg)) {
            return pkg;
        }
        return getCallingPackage();
    }

    protected void afterCreate(@Nullable Bundle savedInstanceState) {
        // Must be set before initTitle runs at the end of this method, because initTitle reads
        // titleRes from it.
        pageSettings = this.getClass().getAnnotation(PageSettings.class);
        if (pageSettings == null) {
            pageSettings = BasePreferenceActivity.class.getAnnotation(PageSettings.class);
        }

        pageRef = initPageRef(getIntent());
        sourcePackage = initSourcePackage(getIntent());
        landingPageInfo.initInstanceId(savedInstanceState);

        //find the page ref of the landing page behind this page from intent and extra saved in savedInstanceState
        landingPageInfo.initLandingPage();

        initTitle();
    }

    /**
     * Calls the framework implementation directly, skipping the override below that routes through
     * ActivityUtil.startActivityForResult.
     */
    @Override
    public void callSuperStartActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public synchronized AnalyticParams getAnalyticsParams() {
        // Returns a new instance on every call, so changes made to the returned object are not
        // kept.
        return AnalyticParams.newInstance();
    }

    @Override
    public String getCallingPackage() {
        // Caches the result: the first call asks ActivityManagerCompat, an empty answer becomes
        // "adb", and later calls return the stored value.
        if (!com.xiaomi.appuniverse.util.TextUtils.isEmpty(callingPackage)) {
            return callingPackage;
        }

        callingPackage = ActivityManagerCompat.getLaunchedPackageName(this);
        if (com.xiaomi.appuniverse.util.TextUtils.isEmpty(callingPackage)) {
            callingPackage = "adb";
        }
        return callingPackage;
    }

    @Override
    @NonNull
    public LandingPageInfo getLandingPageInfo() {
        return landingPageInfo;
    }

    @Override
    public PageConfig getPageConfig() {
        return PageConfig.get();
    }

    @Override
    public Map<String, Object> getPageFeatures() {
        // A fresh empty map each call, unlike the fragment version, which returns null with no
        // host.
        return new HashMap<>();
    }

    @Override
    public String getPageRef() {
        return pageRef;
    }

    @Override
    public String getPageTag() {
        // Gives an empty tag when no annotation was found or afterCreate has not run yet.
        return pageSettings != null ? pageSettings.pageTag() : "";
    }

    @Override
    public synchronized Map<String, Object> getParamsForConnection() {
        Map<String, Object> params = new HashMap<>();
        params.put("pageRef", getPageRef());
        // getSourcePackage may lazily resolve the source package here if it is still empty.
        params.put("sourcePackage", getSourcePackage());
        params.put("pageTag", getPageTag());
        return params;
    }

    /**
     * re-applies the user-selected language when the locale of the resources differs from the expected one.
     */
    @Override
    public final Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (expectedLocale != null && !expectedLocale.equals(configuration.locale)) {
            // Clearing the field first means any getResources call reached while the language is
            // being applied skips this check instead of re-entering it.
            expectedLocale = null;
            ActivityUtil.applyUserSelectedLanguageIfNeeded(this);
            // Records the locale read back from the configuration after applying as the new
            // expected value, so the next call only reapplies on a further change.
            expectedLocale = configuration.locale;
        }
        return resources;
    }

    @Override
    public String getSourcePackage() {
        // Resolves again when empty, for example when called before afterCreate ran or on the
        // handoff path, where afterCreate never runs.
        if (com.xiaomi.appuniverse.util.TextUtils.isEmpty(sourcePackage)) {
            sourcePackage = initSourcePackage(getIntent());
        }
        return sourcePackage;
    }

    /**
     * A non-empty "title" extra wins over the annotation's titleRes, and if both are empty the
     * current title is left unchanged.
     */
    protected void initTitle() {
        String title = ExtraParser.getStringFromIntent(getIntent(), "title");
        if (com.xiaomi.appuniverse.util.TextUtils.isEmpty(title)) {
            title = getString(pageSettings.titleRes());
        }
        if (!com.xiaomi.appuniverse.util.TextUtils.isEmpty(title)) {
            setTitle(title);
        }
    }

    @Override
    public void loadInnerTabPage(String tab, String url) {

    }

    @Override
    public void notifyDataChangeFromFe(String tab) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dark and elder-mode themes are chosen before super.onCreate, because a theme only
        // takes effect if it is set before the window is created.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_Settings_Dark);

        if (ElderChecker.INSTANCE.isElderMode()) {
            // preference in old mode
            this.setTheme(R.style.Phone_Theme_OldModeSettings);
        }
        // from API 23 on, hand over to the fragment-based preference activity if one is given
        if (Client.getSdkVersion() >= 23 && getTransPreferenceFragmentActivity() != null) {
            // On this path afterCreate is skipped, so pageRef and pageSettings stay null for this
            // short-lived instance.
            startActivity(new Intent(BasePreferenceActivity.this, getTransPreferenceFragmentActivity()));
            // super.onCreate is still called before finish, because the framework requires every
            // Activity.onCreate to call through to super.
            super.onCreate(savedInstanceState);

            finish();// finish current activity and show the fragment-show preference activity
        } else {
            // Apply configuration before onCreate to handle language changes
            if (LanguageManager.get().isEverChanged() || !LanguageManager.get().hasSameLanguageWithSystem()) {
                ActivityUtil.applyUserSelectedLanguageIfNeeded(this);
                expectedLocale = getResources().getConfiguration().locale;
            }

            setTheme(R.style.DefaultActionBarActivity);
            super.onCreate(savedInstanceState);

            afterCreate(savedInstanceState);
        }
    }


    @Override
    public String onCreateActivityReferer() {
        return getPageTag();
    }

    @Override
    public boolean isFromExternal() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the instance id under "activityInstanceId" so it survives recreation; afterCreate
        // passes the saved bundle to initInstanceId.
        outState.putString("activityInstanceId", landingPageInfo.instanceId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Returning false tells the framework not to persist the new preference value; subclasses
        // override this to accept changes.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false reports the click as unhandled, so the preference's default handling
        // proceeds.
        return false;
    }

    @Override
    public boolean needShowAppInstallNofication() {
        return false;
    }

    /**
     * Null by default keeps the classic path in onCreate; returning a class makes onCreate hand
     * off on API 23 and up.
     */
    protected Class<? extends BaseActivity> getTransPreferenceFragmentActivity() {

        return null;
    }

    @Override
    public final void setTitle(CharSequence title) {
        if (com.xiaomi.appuniverse.util.TextUtils.isEmpty(title)) {
            return;
        }
        super.setTitle(title);
        if (getActionBar() != null) {
            getActionBar().setTitle(title);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // Every start-for-result from this activity goes through ActivityUtil, which receives the
        // activity itself.
        ActivityUtil.startActivityForResult(this, intent, requestCode, options);
    }

    @Override
    public void addLifeCycleCallback(LifeCycleObserverCallback callback) {
    }

    @Override
    public void removeLifeCycleCallback(LifeCycleObserverCallback callback) {
    }

    @Override
    public BasePreferenceActivity context() {
        return this;
    }
}
