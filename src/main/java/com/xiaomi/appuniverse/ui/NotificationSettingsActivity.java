/*
 * Hosts the notification settings fragment inside the shared preference layout. Its theme is the
 * default settings theme, replaced by the elder-mode theme when that mode is on. The fragment is
 * added only when none with its tag exists, so after recreation the restored fragment is reused
 * rather than added twice.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.util.ElderChecker;

@PageSettings(needDownloadView = false, needSearchView = false)
public class NotificationSettingsActivity extends BaseActivity {
  @Override
  protected void applyActionBarTheme() {
    setTheme(R.style.SettingDefaultActionBarActivity);
    if (ElderChecker.INSTANCE.isElderMode()) {
      setTheme(R.style.Phone_Theme_OldModeSettings);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.common_preference_activity);

    FragmentManager fm = getSupportFragmentManager();
    if (fm.findFragmentByTag("NotificationSettingsFrag") == null) {
      NotificationSettingsFragment frag = new NotificationSettingsFragment();
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.common_preference_fragment_content, frag, "NotificationSettingsFrag");
      ft.commit();
    }
  }

  @Override
  protected boolean isSettingsPage() {
    return true;
  }
}
