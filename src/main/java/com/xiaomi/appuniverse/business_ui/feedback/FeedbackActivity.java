/*
 * Hosts the feedback flow in the content area. On creation it shows either the diagnosis screen or
 * a pre-feedback screen, and later screens replace it in the same area. The home button pops the
 * fragment back stack when that stack has entries.
 */
package com.xiaomi.appuniverse.business_ui.feedback;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.DarkUtils;

import miuix.appcompat.app.AppCompatActivity;

public class FeedbackActivity extends AppCompatActivity {
    public static final String EXTRA_KEY_NETWORK_ERROR = "network_error";

    public void loadFeedbackPage() {
        // Replaces the current screen without adding a back stack entry.
        FeedbackFragment feedbackFragment = new FeedbackFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, feedbackFragment);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Themes are applied before super.onCreate so the window is created with them.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme, R.style.Phone_Theme_Dark);
        setTheme(R.style.SettingDefaultActionBarActivity);
        super.onCreate(bundle);

        // Without the extra the flag defaults to false and the pre-feedback screen is shown.
        boolean isNetworkError = getIntent().getBooleanExtra(EXTRA_KEY_NETWORK_ERROR, false);
        Fragment fragment = isNetworkError ? new DiagnoseFragment() : new FeedBackPreFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Entries exist after a screen was added with addToBackStack, such as the diagnosis
            // screen opened from the issue list; with none, the default handling runs.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
