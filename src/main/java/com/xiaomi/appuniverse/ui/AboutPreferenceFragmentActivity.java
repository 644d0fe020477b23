/*
 * Hosts the About settings screen: it reports itself as a settings page, picks its action-bar
 * theme, and on creation inflates the shared preference layout and attaches an
 * AboutPreferenceFragment into R.id.content.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.util.ElderChecker;

@PageSettings(titleRes = R.string.pref_title_about, needSearchView = false, needDownloadView = false)
public class AboutPreferenceFragmentActivity extends BaseActivity {
    private static final String TAG = "AboutPreferenceActivity";

    @Override
    protected boolean isSettingsPage() {
        return true;
    }

    @Override
    protected void applyActionBarTheme() {
        setTheme(R.style.SettingDefaultActionBarActivity);
        // Elder mode replaces the theme set above with its own settings theme.
        if (ElderChecker.INSTANCE.isElderMode()) {
            setTheme(R.style.Phone_Theme_OldModeSettings);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_preference_activity);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag lookup stops a second fragment from being added when the activity is recreated.
        // After a configuration change the fragment manager restores the earlier fragment under
        // the same tag, so without this check two fragments would stack in R.id.content.
        if (fragmentManager.findFragmentByTag("AboutPreferenceFragment") == null) {
            AboutPreferenceFragment fragment = new AboutPreferenceFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content, fragment, "AboutPreferenceFragment");
            fragmentTransaction.commit();
        }
    }
}
