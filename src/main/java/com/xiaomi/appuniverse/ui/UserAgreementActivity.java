/*
 * Runs a transparent transition page that shows the first-use privacy dialog and then forwards the
 * user or closes. When the user answers, setUserAgreementResult sets the activity result. On
 * acceptance with a target, it goes to JoinActivity if the previous page was "joinPage". It keeps
 * the stored target if checkIntentAvailable passes, and otherwise falls back to MarketTabActivity.
 * The page finishes whenever it stops, unless the device is locked.
 */
package com.xiaomi.appuniverse.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.business_ui.useragreement.BaseUserAgreementActivity;
import com.xiaomi.appuniverse.business_ui.useragreement.PrivacyHelperKt;
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelperKt;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UIUtils;

public class UserAgreementActivity extends BaseUserAgreementActivity {
    private static final String TAG = "UserAgreementActivity";
    public static final String EXTRA_TARGET_INTENT = "targetIntent";

    @Override
    protected boolean isTransitionActivity() {
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.setNavigationBarColor(this, Color.TRANSPARENT);
        UIUtils.setStatusBarDarkMode(this, true);
    }

    @Override
    protected boolean checkIntentAvailable() {
        // Requires a matching tag, plus either a market launch or a previous page of
        // "reverseAdPage".
        return isTagMatch() && (isMarketLaunch() || prePageTag.equals("reverseAdPage"));
    }

    /**
     * A "service" extra of 2 selects the download variant of the declaration text; any other
     * value, including a missing extra (0), uses the default text.
     */
    @Override
    public void onShowUserAgreement() {
        //主界面第一次使用弹出的隐私声明
        PrivacyHelperKt.showCtaDialog(this, "privacy_first_enter_pop_page",
                getIntent().getIntExtra("service", 0) == 2
                        ? R.string.privacy_dialog_declare_outer_download : R.string.privacy_dialog_declare_outer);
        PrivacyUpdateHelperKt.trackExposeEvent("privacy_first_enter_pop_page", 0);
    }

    /**
     * 锁屏时保留页面，否则停止后即关闭。
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (Client.isLocked()) {
            return;
        }
        finish();
    }

    @Override
    protected void setUserAgreementResult(boolean result) {
        setResult(result ? RESULT_OK : RESULT_CANCELED, null);
        if (result && targetIntent != null) {
            // The joinPage check runs first, so it wins over the availability check; only the
            // component is replaced, and the target's extras are kept.
            if (!TextUtils.isEmpty(prePageTag) && prePageTag.equals("joinPage")) {
                targetIntent.setComponent(new ComponentName(this, JoinActivity.class));
            } else if (!checkIntentAvailable()) {
                targetIntent = new Intent(this, MarketTabActivity.class);
            }
            startActivity(targetIntent);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            trackAgreementTargetEvent();
        } else {
            // On decline or with no target, no page is started and only the dialog exit animation
            // plays.
            overridePendingTransition(0, R.anim.dialog_scale_down);
        }
        // Finishes in every branch, after any forward navigation has been started.
        finish();
    }
}
