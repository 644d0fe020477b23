/*
 * Settings activity with the same setup as MarketPreferenceActivity: it selects the settings theme
 * or its elder-mode variant, inflates the common preference layout and adds a
 * MarketPreferenceFragment to R.id.content. The PageSettings annotation disables the download and
 * search views and supplies the settings title.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.util.ElderChecker;

@PageSettings(needDownloadView = false, needSearchView = false, titleRes = R.string.settings)
public class MarketPreferenceFragmentActivity extends BaseActivity {

    @Override
    protected void applyActionBarTheme() {
        setTheme(R.style.SettingDefaultActionBarActivity);
        if (ElderChecker.INSTANCE.isElderMode()) {
            // The elder theme is applied before super.onCreate builds the window.
            setTheme(R.style.Phone_Theme_OldModeSettings);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_preference_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        final String tag = "MarketPreferenceFragment";
        // Same string as MarketPreferenceFragment.TAG; checking it first avoids stacking a second
        // fragment after the activity is recreated with its fragments restored.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            MarketPreferenceFragment fragment = new MarketPreferenceFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.content, fragment, tag);
            transaction.commit();
        }

    }

    @Override
    protected boolean isSettingsPage() {
        return true;
    }
}
