/*
 * A settings screen fragment that inflates the preference XML, removes every row whose key is not
 * in the supported list, and then wires the remaining rows to this class as change or click
 * listener. A change first goes through onPreferenceChange, which applies some keys directly and
 * posts afterPreferenceChange to the main thread for the rest; that later step refreshes the
 * summary, logs an analytics click and reconfigures the server environment for the host and
 * staging keys. Exposure events are sent at most once per key, checked each time a scroll comes to
 * rest. A download task listener is registered in onCreatePreferences and removed in onDestroy,
 * and it refreshes the check-update row when this app's own package changes state. onResume stamps
 * showTime and onPause reports the elapsed visible time.
 */
package com.xiaomi.appuniverse.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.settings.CheckUpdatePreference;
import com.xiaomi.appuniverse.business_ui.settings.CustomXListPreference;
import com.xiaomi.appuniverse.business_ui.settings.PreferenceHelperKt;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.data.thermal.ThermalLimitSpeedManager;
import com.xiaomi.appuniverse.ui.flowcontrol.FlowController;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MultiLinkChecker;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import miuix.preference.TextPreference;

public class BaseMarketPreference extends BasePreferenceFragment {
    private static final String TAG = "BaseMarketPreference";

    /**
     * Holds the elapsedRealtime value taken in onResume; onPause subtracts it to get the duration
     * of the visible period just ending.
     */
    private Long showTime = 0L;

    protected PageSettings pageSettings;

    /** Preferences that current version supports.*/
    private List<String> supportedPres = new ArrayList<>();

    /**
     * Walks the screen from the last index down so that removing an item does not shift the items
     * still to be visited. Only one level of grouping is examined: a group's own key is never
     * tested, but its direct children are. For example, root [A, Group{B, C}] with only A and B
     * supported becomes [A, Group{B}].
     */
    private void filterUnsupportedPrefs() {
        PreferenceGroup root = getPreferenceScreen();
        int count = root.getPreferenceCount();
        for (int i = count - 1; i >= 0; i--) {
            Preference pre = root.getPreference(i);
            if (pre instanceof PreferenceGroup) {
                PreferenceGroup preGroup = (PreferenceGroup) pre;
                int preCount = preGroup.getPreferenceCount();
                for (int j = preCount - 1; j >= 0; j--) {
                    Preference childPref = preGroup.getPreference(j);
                    if (!isSupported(childPref.getKey())) {
                        preGroup.removePreference(childPref);
                    }
                }
                // A group left with no children after filtering is dropped so that no empty header
                // stays on screen.
                if (preGroup.getPreferenceCount() == 0) {
                    root.removePreference(pre);
                }
                continue;
            }
            if (!isSupported(pre.getKey())) {
                root.removePreference(pre);
            }
        }
    }

    /**
     * The history is one space-separated string, so a stored empty string splits into a single
     * empty entry, and repeated hosts stay as repeated entries.
     */
    private CharSequence[] getHostHistory() {
        String hostHistory =
                PrefUtils.getString("pref_key_host_history_local", "");
        return hostHistory.split(" ");
    }

    /**
     * Turning auto-update on also checks silent install, while turning it off leaves silent
     * install alone; together with handleSilentInstallChanged this keeps auto-update on only while
     * silent install is on.
     */
    private void handleAutoUpdateChanged(boolean newValue) {
        if (newValue && isSupported("pref_key_silent_install")) {
            ((CheckBoxPreference) findPreference("pref_key_silent_install"))
                    .setChecked(newValue);
        }
        // The setting is persisted here whatever the value, and onPreferenceChange still returns
        // true so the checkbox keeps the new state.
        SettingsUtils.setAutoUpdateViaWifi(newValue);
    }

    /**
     * The selected value must parse as a long. A non-numeric value throws inside the try, so the
     * current limit is left unchanged and the available limit values are logged.
     */
    private void handleDataLimitChanged(CustomXListPreference preference) {
        try {
            FlowController.Companion.getInstance().setCurrentDataLimit(preference.getEntry().toString(), Long.parseLong(preference.getValue()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "  preference.getValue(): " + preference.getValue() + "  values: " + Arrays.toString(FlowController.Companion.getInstance().getLimitValues()));
        }
    }

    @SuppressLint("RestrictedApi")
    private void handleExposure(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }

        try {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            androidx.preference.PreferenceGroupAdapter adapter = (androidx.preference.PreferenceGroupAdapter) recyclerView.getAdapter();

            if (adapter != null && linearLayoutManager != null) {
                int firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                for (int i = firstItemPosition; i <= lastItemPosition; i++) {
                    Preference preference = adapter.getItem(i);

                    // The key check comes before the view check so that rows already reported skip
                    // the visibility measurement.
                    if (!exposedPrefs.contains(preference.getKey())) {
                        View view = linearLayoutManager.findViewByPosition(i);
                        if (ViewUtils.isViewExposing(view)) {
                            PreferenceHelperKt.trackPreferenceExposeEvent(preference);
                            exposedPrefs.add(preference.getKey());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onPreferenceChange returns false for this key, so the checkbox only changes through the
     * setChecked calls here. Turning it off waits for the dialog: OK unchecks it and stops the
     * loop, while Cancel leaves it checked. Turning it on applies at once.
     */
    private void handleLimitSpeedChange(
            CheckBoxPreference preference, Activity activity, boolean newValue) {
        // With no active activity no dialog can be shown, so the change is dropped and the
        // checkbox keeps its old state.
        if (preference == null || !ActivityMonitor.isActive(activity)) {
            return;
        }

        if (newValue == false) {
            miuix.appcompat.app.AlertDialog.Builder builder = new miuix.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.setting_thermal_limit_speed_close_dialog_title);
            builder.setMessage(R.string.setting_thermal_limit_speed_close_dialog_message);
            builder.setPositiveButton(R.string.setting_thermal_limit_speed_close_dialog_ok, (dialog, which) -> {
                PreferenceHelperKt.trackSettingLimitSpeedSwitch(false);
                PreferenceHelperKt.trackSettingLimitSpeedDialogOkClick();
                preference.setChecked(false);
                ThermalLimitSpeedManager.Companion.getInstance().stopLoopLimitSpeed();
            });
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                PreferenceHelperKt.trackSettingLimitSpeedDialogCancelClick();
            });
            builder.show();
            // The dialog exposure is tracked right after show, whichever button is later pressed.
            PreferenceHelperKt.exposeSettingLimitSpeedDialog();
        } else {
            PreferenceHelperKt.trackSettingLimitSpeedSwitch(true);
            preference.setChecked(true);
            ThermalLimitSpeedManager.Companion.getInstance().startLoopLimitSpeed();
        }
    }

    private void handleOngoingNotificationChanged(boolean newValue) {
        SettingsUtils.setShowOngoingNotification(newValue);
        SettingsUtils.setHasOperatedOngoingNotificationSwitch();
    }

    /**
     * Choosing "default" stores the current system region instead of the literal value. For
     * example, with a system region of IN the stored value becomes IN and the summary shows the
     * entry label for IN. Because the caller returns false, this method both persists the value
     * and refreshes the summary.
     */
    private void handleRegionChanged(ListPreference preference, Object newValue) {
        String value = newValue.toString();

        if (TextUtils.equals("default", value)) {
            // Default selected, fall back to the system region
            String newRegion = Client.getSystemRegion();
            preference.setValue(newRegion);
        } else {
            // Select a specific region
            preference.setValue(value);
        }
        // afterPreferenceChange is never reached for this key, so the summary has to be updated
        // here.
        setPreferenceValueToSummary(preference);
    }

    /**
     * Turning silent install off also unchecks auto-update, which cannot stay on without it.
     */
    private void handleSilentInstallChanged(boolean newValue) {
        if (!newValue && isSupported("pref_key_auto_update_via_wifi")) {
            ((CheckBoxPreference) findPreference("pref_key_auto_update_via_wifi"))
                    .setChecked(newValue);
        }
    }

    /**
     * Appends the current host to the space-separated history without removing duplicates. For
     * example, history "a.com" and host "b.com" gives "a.com b.com". The host is read through
     * SettingsUtils, so the edited value must already be stored when this runs.
     */
    private void saveCurrentHost() {
        String host = SettingsUtils.getHost("");
        String history = PrefUtils.getString("pref_key_host_history_local", "");

        StringBuilder sb = new StringBuilder(history);
        if (history.length() > 0) {
            sb.append(" ");
        }
        sb.append(host);
        PrefUtils.setString("pref_key_host_history_local", sb.toString());
    }

    /**
     * Shows the label of the selected entry rather than its raw value.
     */
    private static void setPreferenceValueToSummary(ListPreference preference) {
        preference.setSummary(preference.getEntry());
    }

    private static void setPreferenceValueToSummary(EditTextPreference preference) {
        preference.setSummary(preference.getText());
    }

    /**
     * Runs after the framework has accepted the change: summaries are refreshed first, then an
     * analytics click event is logged with the key mapped to the new value, and then key-specific
     * steps run.
     */
    public void afterPreferenceChange(Preference preference, Object value) {
        if (preference instanceof ListPreference) {
            setPreferenceValueToSummary((ListPreference) preference);
        } else if (preference instanceof EditTextPreference) {
            setPreferenceValueToSummary((EditTextPreference) preference);
        }

        final String key = preference.getKey();

        AnalyticParams params = AnalyticParams.commonParams();
        params.addExt(key, value);
        params.addExt("pageRef", getPageRef());
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "settingPage", params);

        if (TextUtils.equals(key, "pref_key_staging_mode")) {
            setPreferenceValueToSummary((ListPreference) preference);
            // Server configuration is rebuilt so the new staging choice takes effect.
            Constants.configServerEnvironment();

            // When the WebView host check switch is present, it is set to match whether staging is
            // now in use.
            Preference stagingSkip = getPreferenceScreen().findPreference("pref_key_skip_webview_host_check");
            if (stagingSkip != null) {
                MarketApp.showToast("Staging mode changed, auto set WebView host check", Toast.LENGTH_SHORT);
                ((CheckBoxPreference) stagingSkip).setChecked(SettingsUtils.useStageing());
            }

        } else if (TextUtils.equals(key, "pref_key_host")) {
            setPreferenceValueToSummary((EditTextPreference) preference);
            // The environment is rebuilt from the new host before that host is added to the
            // history.
            Constants.configServerEnvironment();
            saveCurrentHost();
        } else if (TextUtils.equals(key, "pref_key_data_limit")) {
            handleDataLimitChanged((CustomXListPreference) preference);
        } else if (TextUtils.equals(key, "pref_key_host_history")) {
            // History entries use the host string as their value, so the selection is written
            // straight into the host setting and shown as that row's summary. saveCurrentHost is
            // not called, so choosing from the history does not append to it again.
            String host = ((ListPreference) preference).getValue();
            PrefUtils.setString("pref_key_host", host);
            findPreference("pref_key_host").setSummary(host);
            Constants.configServerEnvironment();
        }
    }

    /**
     * Each block is guarded by isSupported because filterUnsupportedPrefs has already removed
     * unsupported rows from the screen. The final loop makes this fragment the change listener for
     * checkboxes, lists and text fields, and the click listener for every other supported row.
     */
    protected void initPreference() {
        if (isSupported("pref_key_auto_update_via_wifi")) {
            CheckBoxPreference autoUpdate = (CheckBoxPreference) findPreference("pref_key_auto_update_via_wifi");
            String summary = AppGlobals.getString(R.string.pref_summary_auto_update_via_wifi);
            boolean autoUpdateViaWify = SettingsUtils.shouldAutoUpdateViaWifi();
            autoUpdate.setChecked(autoUpdateViaWify);
            summary = TextUtils.wifiToWLAN(summary);
            autoUpdate.setSummary(summary);
        }

        if (isSupported("pref_key_region")) {
            final String summary = Client.getSystemRegion();
            // Only the default is set, so a region the user has already stored still takes
            // precedence over the system region.
            findPreference("pref_key_region").setDefaultValue(summary);
        }

        if (isSupported("pref_key_debug_web_res")) {
            Preference p = findPreference("pref_key_debug_web_res");
            boolean isExists = WebResourceManager.checkIfLoadPageFromStorage();
            p.setTitle(AppGlobals.getContext().getString(R.string.pref_title_debug_web_res, String.valueOf(isExists)));
        }

        if (isSupported("pref_key_pre_download_game_obb")) {
            findPreference("pref_key_pre_download_game_obb");
        }

        if (isSupported("pref_key_data_limit")) {
            CustomXListPreference dataLimit = (CustomXListPreference) findPreference("pref_key_data_limit");
            dataLimit.setSummery(getString(com.xiaomi.appuniverse.R.string.pref_summary_data_limit));
            dataLimit.setEntries(FlowController.Companion.getInstance().getLimitNames());
            dataLimit.setEntryValues(FlowController.Companion.getInstance().getLimitValues());
            // The value from FlowController's current state is shown first. The two callbacks then
            // re-read the limit names, values and current value from FlowController rather than
            // from their arguments, so later reads replace what is shown.
            dataLimit.setValue(FlowController.Companion.getInstance().getCurrentLimitValue());
            FlowController.Companion.getInstance().readCurrentDataLimit((name, value) -> dataLimit.setValue(FlowController.Companion.getInstance().getCurrentLimitValue()));
            FlowController.Companion.getInstance().readDataLimitList((limitNames, limitValues) -> {
                dataLimit.setEntries(FlowController.Companion.getInstance().getLimitNames());
                dataLimit.setEntryValues(FlowController.Companion.getInstance().getLimitValues());
            });
        }

        if (isSupported("pref_key_host_history")) {
            ListPreference list = (ListPreference) findPreference("pref_key_host_history");
            // The same array serves as entries and values, so a selection yields the host string
            // itself.
            CharSequence[] history = getHostHistory();
            list.setEntries(history);
            list.setEntryValues(history);
        }

        for (String key : supportedPres) {
            Preference p = findPreference(key);
            if (p instanceof CheckBoxPreference) {
                p.setOnPreferenceChangeListener(this);
            } else if (p instanceof ListPreference) {
                p.setOnPreferenceChangeListener(this);
                setPreferenceValueToSummary((ListPreference) p);
            } else if (p instanceof EditTextPreference) {
                p.setOnPreferenceChangeListener(this);
                setPreferenceValueToSummary((EditTextPreference) p);
            } else {
                p.setOnPreferenceClickListener(this);
            }
        }
    }

    /**
     * Until onCreatePreferences fills the list, it is empty and every key is reported unsupported.
     */
    protected boolean isSupported(String key) {
        return supportedPres.contains(key);
    }

    /**
     * The order matters: the supported list must be loaded before filtering, and filtering must
     * finish before initPreference looks rows up by key. The listener registered last is removed
     * in onDestroy.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preferencesx, rootKey);

        supportedPres = PreferenceHelperKt.onCreatePrefList();

        // Filter unsupported preferences
        filterUnsupportedPrefs();

        initPreference();

        AnalyticsUtils.trackEvent("MARKET_STAT_PV", "settingPage", AnalyticParams.commonParams().addExt("pageRef", getPageRef()));

        DownloadInstallManager.getManager().addTaskListener(selfUpdateTaskListener);
    }

    private final HashSet<String> exposedPrefs = new HashSet<>();

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Exposure is checked only when a scroll comes to rest, so rows visible on first display
        // are not reported until the first scroll ends.
        RecyclerView rv = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handleExposure(recyclerView);
                }
            }
        });
        return rv;
    }

    @Override
    public void onDestroy() {
        DownloadInstallManager.getManager().removeTaskListener(selfUpdateTaskListener);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        String tag = "mine_setting";
        // Reports the time since onResume under the "mine_setting" tag.
        PreferenceHelperKt.trackViewEvent(SystemClock.elapsedRealtime() - showTime, tag, requireActivity());
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final String key = preference.getKey();
        if (TextUtils.equals(key, "pref_key_silent_install")) {
            handleSilentInstallChanged((boolean) newValue);
        } else if (TextUtils.equals(key, "pref_key_auto_update_via_wifi")) {
            handleAutoUpdateChanged((boolean) newValue);
        } else if (TextUtils.equals(key, "pref_key_region")) {
            handleRegionChanged((ListPreference) preference, newValue);
            // The processing logic is complete within the method, return directly
            return false;
        } else if (TextUtils.equals(key, "pref_key_pre_download_game_obb")) {
            return true;
        } else if (TextUtils.equals(key, "pref_key_limit_speed") && preference instanceof CheckBoxPreference && newValue instanceof Boolean) {
            handleLimitSpeedChange((CheckBoxPreference) preference, getActivity(), (Boolean) newValue);
            return false;
        }
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                afterPreferenceChange(preference, newValue);
            }
        });
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        if (TextUtils.equals(key, "pref_key_check_update")) {
            CheckUpdatePreference checkUpdatePreference = findPreference("pref_key_check_update");
            if (checkUpdatePreference != null) {
                checkUpdatePreference.handleClick(getActivity());
            }
            return true;
        }
        return PreferenceHelperKt.onPreferenceKeyClick(key, getActivity());
    }

    @Override
    public void onResume() {
        // The timestamp is taken on every resume so each visible period is measured separately in
        // onPause.
        super.onResume();
        showTime = SystemClock.elapsedRealtime();

        if (isSupported("pref_key_dual_wlan")) {
            TextPreference textPreference = (TextPreference) findPreference("pref_key_dual_wlan");
            if (textPreference != null) {
                String state;
                // Precedence: a connected dual WLAN wins, then WLAN opened but not connected, and
                // otherwise closed. The chosen state is tracked as an exposure on every resume.
                if (MultiLinkChecker.getInstance().hasConnectedDualWlan()) {
                    textPreference.setText(getResources().getString(R.string.pref_summary_multi_link_dual_wlan_opened));
                    state = OneTrackParams.MultiLinkDualWlanState.DUAL_WLAN_OPENED.getState();
                } else if (MultiLinkChecker.getInstance().isDualWlanOpened()) {
                    textPreference.setText(getResources().getString(R.string.pref_summary_multi_link_dual_wlan_deploy));
                    state = OneTrackParams.MultiLinkDualWlanState.DUAL_WLAN_NEED_DEPLOY.getState();
                } else {
                    textPreference.setText(getResources().getString(R.string.pref_summary_multi_link_dual_wlan_closed));
                    state = OneTrackParams.MultiLinkDualWlanState.DUAL_WLAN_CLOSED.getState();
                }
                PreferenceHelperKt.trackMultiLinkExpose("wlan_accelerate", state);
            }
        }
    }

    /**
     * Only start, failure and success refresh the check-update row; pause and resume events are
     * ignored.
     */
    private final DownloadInstallManager.TaskListener selfUpdateTaskListener = new DownloadInstallManager.TaskListener() {
        @Override
        public void onTaskStart(String pkgName) {
            updateCheckUpdateView(pkgName);
        }

        @Override
        public void onTaskFail(String pkgName, int errCode) {
            updateCheckUpdateView(pkgName);
        }

        @Override
        public void onTaskSuccess(String pkgName) {
            updateCheckUpdateView(pkgName);
        }

        @Override
        public void onPause(String pkgName) {
        }

        @Override
        public void onResume(String pkgName) {
        }

        private void updateCheckUpdateView(String pkgName) {
            // Events for other packages are ignored, so only this app's own update task affects
            // the row.
            if (!TextUtils.equals(pkgName, AppGlobals.getPkgName())) {
                return;
            }
            CheckUpdatePreference checkUpdatePreference = findPreference("pref_key_check_update");
            if (checkUpdatePreference != null) {
                // The row's view update is posted to the main thread.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        checkUpdatePreference.updateRightView();
                    }
                });
            }
        }
    };

}
