/*
 * Builds the About settings screen as an androidx preference fragment. onCreatePreferences
 * inflates aboutx_preferences, and initPreference wires links, listeners and removals the same way
 * as the activity-based About page. Version taps count down toward enabling debug checks, and
 * hotline taps are tracked before the dialer opens. The time between onResume and onPause is
 * reported as a view event. onPreferenceChange rejects every change, so the real-time data
 * checkbox never stores a new value.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateManager;
import com.xiaomi.appuniverse.business_ui.settings.PreferenceHelperKt;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.widget.SpannablexPreference;

public class AboutPreferenceFragment extends BasePreferenceFragment {
    public static final String PREF_KEY_VERSION = "pref_key_version";
    public static final String PREF_KEY_AUTO_UPDATE_MARKET = "pref_key_auto_update_market";
    public static final String PREF_KEY_USE_REAL_TIME_DATA_SERVER = "pref_key_show_real_time_data";
    public static final String PREF_KEY_WEB_MARKET = "pref_key_web_market";
    public static final String PREF_KEY_CUSTOMER_HOTLINE = "pref_key_customer_hotline";
    public static final String PREF_KEY_WEB_DEV = "pref_key_web_dev";
    public static final String TAG = "AboutPreferenceFragment";
    private Preference mWebMarketPref;
    private Preference mWebDevPref;
    private Preference mVersionPref;
    private Preference mSelfUpdatePref;
    private CheckBoxPreference mUseRealTimeDataServerPref;
    private Preference mCallPref;

    /**
     * Version-tap countdown starting at 5, used by onVersionPrefClick.
     */
    private int mVersionClickCount = 5;
    /**
     * Set in onResume and subtracted in onPause to get the view duration.
     */
    private Long showTime = 0l;


    private void initPreference() {
        String newLine = System.getProperty("line.separator");
        // init web market
        mWebMarketPref = findPreference(PREF_KEY_WEB_MARKET);
        String prefix = getString(R.string.pref_summary_web_market0)
                + newLine;
        final String url = getString(R.string.pref_summary_web_market1);
        SpannableStringBuilder spn = new SpannableStringBuilder();
        spn.append(prefix + url);
        spn.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }, prefix.length(), spn.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mWebMarketPref.setSummary(spn);

        // init web dev
        mWebDevPref = findPreference(PREF_KEY_WEB_DEV);
        prefix = getString(R.string.pref_summary_web_dev0)
                + newLine;
        final String urlDev = getString(R.string.pref_summary_web_dev1);
        SpannableStringBuilder spnDev = new SpannableStringBuilder();
        spnDev.append(prefix + urlDev);
        spnDev.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlDev));
                startActivity(intent);
            }
        }, prefix.length(), spnDev.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mWebDevPref.setSummary(spnDev);

        // init version
        mVersionPref = findPreference(PREF_KEY_VERSION);
        mVersionPref.setOnPreferenceClickListener(this);
        String marketVersionName = Client.getMarketVersionName();
        if (!TextUtils.isEmpty(marketVersionName)) {
            mVersionPref.setSummary(getString(R.string.version_label) + marketVersionName);
        } else {
            // no need to show version name if version name is not valid
            getPreferenceScreen().removePreference(mVersionPref);
        }

        // init customer hotline
        mCallPref = findPreference(PREF_KEY_CUSTOMER_HOTLINE);
        // The hotline entry may be absent from the layout; the listener is attached only when it
        // exists.
        if (mCallPref != null) {
            mCallPref.setOnPreferenceClickListener(this);
        }

        // use real time data server or not
        mUseRealTimeDataServerPref = (CheckBoxPreference) findPreference(PREF_KEY_USE_REAL_TIME_DATA_SERVER);
        mUseRealTimeDataServerPref.setOnPreferenceChangeListener(this);
        String realTimeDataHost = PrefUtils.getString("real_time_data_host", "");
        // With no real-time data host stored, the checkbox is removed and the version entry is
        // enabled. This is the same condition onVersionPrefClick requires before it counts taps.
        if (TextUtils.isEmpty(realTimeDataHost)) {
            getPreferenceScreen().removePreference(mUseRealTimeDataServerPref);
            mVersionPref.setEnabled(true);
        }

        //设置自动更新
        mSelfUpdatePref = findPreference(PREF_KEY_AUTO_UPDATE_MARKET);
        if (SelfUpdateManager.Companion.hasMerge()) {
            getPreferenceScreen().removePreference(mSelfUpdatePref);
        }

        //设置箭头不显示
        ((SpannablexPreference) mVersionPref).setArrowRightVisibility(View.INVISIBLE);
    }

    private void onCallPrefClick() {
        try {
            // ACTION_DIAL opens the dialer without placing the call. A missing dialer activity is
            // caught and logged.
            Intent callIntent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:4000000000"));
            startActivity(callIntent);
        } catch (Exception e) {
            Log.e(TAG, "call service hotline failed: " + e.getMessage());
        }
    }

    /**
     * Counts taps only while no real-time data host is stored. From 5, taps 1 and 2 lower the
     * count silently to 3. Taps 3, 4 and 5 enable debug checks and show toasts with 3, 2 and 1.
     * After that the count stays at 0 and taps do nothing.
     */
    private void onVersionPrefClick() {
        String realTimeDataHost = PrefUtils.getString("real_time_data_host", "");
        if (TextUtils.isEmpty(realTimeDataHost)) {
            if (mVersionClickCount > 3) {
                mVersionClickCount--;
                return;
            } else if (mVersionClickCount <= 3 && mVersionClickCount > 0) {
                SettingsUtils.enableDebugCheck();
                MarketApp.showToast(getString(R.string.click_to_use_debug_mode, mVersionClickCount), Toast.LENGTH_SHORT);
                mVersionClickCount--;
            }
        }
    }

    @Override
    public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences must be inflated before initPreference runs, because its findPreference
        // lookups expect these keys to exist.
        setPreferencesFromResource(R.xml.aboutx_preferences, rootKey);
        initPreference();
        Log.d(TAG, "onCreatePreferences.....");
    }

    @Override
    public void onPause() {
        super.onPause();
        // requireActivity throws if the fragment is detached, which is not the case during
        // onPause.
        PreferenceHelperKt.trackViewEvent(SystemClock.elapsedRealtime() - showTime, "about_app", requireActivity());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mVersionPref) {
            onVersionPrefClick();
            return true;
        } else if (preference == mCallPref) {
            // The click is tracked before the dialer opens, so it is recorded even when dialing
            // fails.
            PreferenceHelperKt.trackFunctionClickEvent("about_app", "客服热线", requireActivity());
            onCallPrefClick();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        showTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated.....");
    }
}
