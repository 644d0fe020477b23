/*
 * Shows the issue-type chooser: a list built from every FeedbackIssueType value, with the action
 * bar title set to the choice prompt. The first resume of each instance sends one view event that
 * carries the current network status.
 */
package com.xiaomi.appuniverse.business_ui.feedback;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.ui.recyclerview.CommonAdapter;

public class FeedbackFragment extends Fragment {
    /**
     * Set on first resume so the view event is not repeated when the screen returns to the
     * foreground.
     */
    private boolean resumed = false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_feedback, viewGroup, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!resumed) {
            AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "feedbackChooseIssue",
                    AnalyticParams.commonParams().add("network", ConnectivityManagerCompat.getNetworkStatus()));
            resumed = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The list view in the layout must be the library's RecyclerView subclass, because the
        // result is cast to it.
        RecyclerView recyclerView = (miuix.recyclerview.widget.RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Rows follow the enum's declaration order.
        recyclerView.setAdapter(new CommonAdapter(getActivity(), FeedbackIssueType.values()));
        ActionBar actionBar = getActivity().getActionBar();
        // The platform action bar may be absent, and then no title is set.
        if (actionBar != null) {
            actionBar.setTitle(R.string.feedback_choose_issue_type);
        }
    }
}
