/*
 * Runs the network diagnosis screen: a list of diagnostic tasks held by the shared DgTaskManager
 * singleton, a status line and a single button. The fragment registers itself as the manager's
 * status callback when its view is created and removes itself on detach. Status changes reported
 * through that callback are redrawn in onTaskStatusUpdate. The one button drives the flow: it
 * starts the run when the manager is READY, and once the run has ended it either closes the
 * activity or opens the feedback screen. View and click events are sent to analytics.
 */
package com.xiaomi.appuniverse.business_ui.feedback;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.ui.recyclerview.CommonAdapter;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NetworkAccessibility;
import com.xiaomi.appuniverse.util.TextUtils;

public class DiagnoseFragment extends Fragment implements View.OnClickListener, IDiagnosticTask.Callback {
    private static final String TAG = "DiagnoseFragment";
    private Button certWLANButton;
    private Button diagnoseButton;
    private TextView diagnoseStatus;
    private DgTaskManager dgTaskManager;
    private RecyclerView recyclerView;
    /**
     * Guards the view event in onResume so it is sent once per fragment instance, not each time
     * the screen returns to the foreground.
     */
    private boolean resumed = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.diagnostics_title_without_bugreport);
        }
    }

    @Override
    public void onClick(View view) {
        String action = "";
        // Read before any action so the analytics event reports the connectivity value seen at
        // click time.
        boolean connectivity = dgTaskManager.connectivity;
        if (view == diagnoseButton) {
            if (dgTaskManager.status() == IDiagnosticTask.TaskStatus.READY) {
                Log.d(TAG, "start to diagnose");
                dgTaskManager.startHeavyWork();
                action = "diagnose";
            }
            // Status is read again after the start call, so this block acts only when the manager
            // is not RUNNING at this point; if it does act, action is overwritten and one event
            // carries the final choice.
            if (dgTaskManager.status() != IDiagnosticTask.TaskStatus.RUNNING) {
                // Feedback opens only when connectivity is true and the run FAILED; every other
                // state closes the activity. Example: connectivity true with FAILED opens
                // feedback, and connectivity true with SUCCESS finishes.
                if (!dgTaskManager.connectivity || dgTaskManager.status() != IDiagnosticTask.TaskStatus.FAILED) {
                    getActivity().finish();
                    action = "finish";
                } else {
                    MarketUtils.startFeedbackActivity(getActivity(), true);
                    action = "feedback";
                }
            }
        }
        // An empty action means the click changed nothing, for example while the manager is
        // RUNNING, so no event is sent.
        if (!TextUtils.isEmpty(action)) {
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "feedbackDiagnose",
                    AnalyticParams.commonParams().add("type", action)
                            .addExt("connectivity", connectivity));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater
                .inflate(R.layout.fragment_diagnose, viewGroup, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Nothing here stops the running work; only the status callback is removed and the manager
        // reference dropped.
        if (dgTaskManager.status() == IDiagnosticTask.TaskStatus.RUNNING) {
            Log.i(TAG, "fragment detached, diagnose task keep running in background.");
        }
        dgTaskManager.removeTaskStatusCallback();
        dgTaskManager = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!resumed) {
            AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "feedbackDiagnose",
                    AnalyticParams.commonParams());
            resumed = true;
        }
    }

    @Override
    public void onTaskStatusUpdate() {
        // Hidden on every update and shown again only in the captive portal branch, so it never
        // stays visible from an earlier state.
        certWLANButton.setVisibility(View.GONE);
        // SKIPPED and CANCELED have no case, so the button and status keep what they showed
        // before. Text color is set only for SUCCESS and FAILED and is not reset for READY or
        // RUNNING.
        switch (dgTaskManager.status()) {
            case READY:
                diagnoseButton.setEnabled(true);
                diagnoseButton.setText(R.string.diagnostics_btn_start);
                diagnoseStatus.setText(R.string.feedback_test_ready);
                break;
            case RUNNING:
                diagnoseButton.setEnabled(false);
                diagnoseButton.setText(R.string.feedback_testing);
                diagnoseStatus.setText(R.string.feedback_testing_hold_on);
                break;
            case SUCCESS:
                diagnoseButton.setEnabled(true);
                diagnoseButton.setText(R.string.feedback_test_finish_feedback);
                diagnoseStatus.setTextColor(getResources().getColor(R.color.feed_back_diagnose_success));
                diagnoseStatus.setText(R.string.feedback_network_ok);
                // Scrolls to the last task, index taskLength() - 1; with five tasks that is
                // position 4.
                recyclerView.scrollToPosition(dgTaskManager.taskLength() - 1);
                break;
            case FAILED:
                diagnoseButton.setEnabled(true);
                NetworkAccessibility access = ConnectivityManagerCompat.getNetworkAccessibility();
                diagnoseStatus.setTextColor(getResources().getColor(R.color.feed_back_diagnose_failed));
                // Checked in order: no network first, then the manager's own connectivity result,
                // then captive portal, then isFreeNetworkConnected, and whatever remains gets the
                // metered message.
                if (access == NetworkAccessibility.NOT_CONNECTED) {
                    diagnoseStatus.setText(R.string.feedback_no_network);
                    diagnoseButton.setText(R.string.feedback_test_finish_feedback);
                } else if (dgTaskManager.connectivity) {
                    diagnoseStatus.setText(R.string.feedback_network_issue_found);
                    diagnoseButton.setText(R.string.feedback_test_submit_result);
                } else if (access == NetworkAccessibility.CAPTIVE_PORTAL) {
                    diagnoseStatus.setText(R.string.feedback_need_cert);
                    diagnoseButton.setText(R.string.feedback_test_finish_feedback);
                    certWLANButton.setVisibility(View.VISIBLE);
                    // Opens a fixed web page with ACTION_VIEW, limited to a single browser
                    // package.
                    certWLANButton.setOnClickListener(view -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.baidu.com/"));
                        intent.setPackage("com.android.browser");
                        startActivity(intent);
                    });
                } else if (ConnectivityManagerCompat.isFreeNetworkConnected()) {
                    diagnoseStatus.setText(R.string.feedback_wlan_error);
                    diagnoseButton.setText(R.string.feedback_test_finish_feedback);
                } else {
                    diagnoseButton.setText(R.string.feedback_test_finish_feedback);
                    diagnoseStatus.setText(R.string.feedback_metered_error);
                }
                recyclerView.scrollToPosition(dgTaskManager.taskLength() - 1);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        diagnoseButton = view.findViewById(R.id.diagnostics_button);
        diagnoseStatus = view.findViewById(R.id.diagnostics_status);
        certWLANButton = view.findViewById(R.id.diagnostics_cert_wlan_button);
        diagnoseButton.setOnClickListener(this);
        // The manager is a singleton, so a new fragment sees the same tasks and status that an
        // earlier one left.
        dgTaskManager = DgTaskManager.getInstance();
        dgTaskManager.setTaskStatusCallback(this);
        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is given the manager's own tasks collection, so each row is bound to a task
        // object the manager holds.
        CommonAdapter commonAdapter = new CommonAdapter(getActivity(), dgTaskManager.tasks);
        recyclerView.setAdapter(commonAdapter);
        dgTaskManager.copyLocalFiles();
        // Draws the current status at once instead of waiting for the next callback, which matters
        // when a diagnosis has already run or is running.
        onTaskStatusUpdate();
    }
}
