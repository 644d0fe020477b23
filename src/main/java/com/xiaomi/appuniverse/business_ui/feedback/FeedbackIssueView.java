/*
 * Draws one issue type as a clickable row and routes the click. Advice and other issues open the
 * feedback screen through MarketUtils with different flags, and a network issue pushes the
 * diagnosis screen. Each click first sends an analytics event naming the type.
 */
package com.xiaomi.appuniverse.business_ui.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.ui.recyclerview.IItemView;
import com.xiaomi.appuniverse.util.MarketUtils;

import miuix.appcompat.app.AppCompatActivity;

public class FeedbackIssueView extends RelativeLayout implements IItemView {
    private TextView content;
    private ImageView icon;
    private AppCompatActivity activity;
    private TextView title;
    private FeedbackIssueType type;

    public FeedbackIssueView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The view must be inflated with an AppCompatActivity as its context, because the cast
        // fails otherwise and clicks need its fragment manager.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onBindItem(IItemModel model, int position) {
        type = (FeedbackIssueType) model;
        icon.setImageResource(type.getIcon());
        title.setText(type.getTitle());
        content.setText(type.getContent());
        // The listener is replaced on each bind and reads the type field when clicked, so it acts
        // on the most recently bound type.
        setOnClickListener(view -> {
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "feedbackChooseIssue",
                    AnalyticParams.commonParams().add("type", type.toString()));
            switch (type) {
                case PROVIDE_ADVICE:
                    MarketUtils.startFeedbackActivity(activity, false);
                    return;
                case NETWORK_ISSUE:
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(android.R.id.content, new DiagnoseFragment());
                    // Added to the back stack so the activity's home button can return to this
                    // list.
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return;
                case OTHER_ISSUE:
                    MarketUtils.startFeedbackActivity(activity, true);
                    return;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = findViewById(R.id.icon);
        title = findViewById(com.youth.banner.R.id.title);
        content = findViewById(R.id.content);
    }
}
