/*
 * Shows a no-network card: onCreate sets the layout, logs one COUNT_ONLY_VIEW event per creation,
 * and the OK button only finishes the activity.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;

public class DisconnectedCardActivity extends BaseActivity {
    private Button okButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_disconnect_card);
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "disconnectedCard", AnalyticParams.commonParams());

        okButton = (Button) findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected boolean needTrackPageStart() {
        return true;
    }
}
