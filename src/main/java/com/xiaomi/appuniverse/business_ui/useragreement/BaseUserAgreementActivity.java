/*
 * Base for screens that ask the user to accept the user agreement before going on to a target
 * intent carried in the launch extras. If network use is already allowed, onCreate finishes at
 * once as accepted. Otherwise it registers an agree/refuse listener and calls the subclass's
 * onShowUserAgreement. Both paths end in setUserAgreementResult, which sets the result, may start
 * the target, and finishes. Helpers let subclasses check that the launch came from this app with
 * the expected tag, and save the auto-update and auto-login checkbox choices.
 */
package com.xiaomi.appuniverse.business_ui.useragreement;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdate;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.CallbackUtil;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UrlCheckUtilsKt;
import com.xiaomi.appuniverse.util.UserAgreement;
import com.xiaomi.xmsf.account.LoginManager;

@PageSettings(needCheckUpdate = false, canBeLandingPage = false)
public abstract class BaseUserAgreementActivity extends BaseActivity {
    /**
     * Parcelable Intent to start after the user agrees; it may be absent.
     */
    public static final String EXTRA_TARGET_INTENT = "targetIntent";
    /**
     * Tag that isTagMatch compares with MarketApp.RANDOM_SINGLE_UUID.
     */
    public static final String EXTRA_MARKET_TAG = "marketTag";
    
    protected Intent targetIntent;
    protected String prePageTag;

    /**
     * Kept in a field so the listener stays reachable while this activity lives; only the wrapper
     * from CallbackUtil.asWeakCallback is registered.
     */
    private UserAgreement.OnUserAgreeListener onUserAgreeListener;

    @Override
    protected BackConfig onCreateDefaultBackConfig() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetIntent = getIntent().getParcelableExtra(EXTRA_TARGET_INTENT);

        if (targetIntent != null) {
            // prePageTag comes from the target intent's extras, not from this activity's own
            // intent.
            prePageTag = ExtraParser.getStringFromIntent(targetIntent, "prePageTag");
        }

        // Already allowed: this skips the agreement UI, sets RESULT_OK and forwards to the target.
        if (UserAgreement.allowConnectNetwork()) {
            setUserAgreementResult(true);
            return;
        }

        onUserAgreeListener = new UserAgreement.OnUserAgreeListener() {
            @Override
            public void onUserAgree() {
                // Both callbacks are ignored when ActivityMonitor reports this activity as
                // inactive.
                if (ActivityMonitor.isActive(BaseUserAgreementActivity.this)) {
                    setUserAgreementResult(true);
                }
            }

            @Override
            public void onUserRefuse() {
                if (ActivityMonitor.isActive(BaseUserAgreementActivity.this)) {
                    setUserAgreementResult(false);
                }
            }
        };
        UserAgreement.addDisposableUserAgreeListener(CallbackUtil.asWeakCallback(onUserAgreeListener));
        onShowUserAgreement();
    }

    protected void setUserAgreementResult(boolean userAgree) {
        int resultCode = userAgree ? RESULT_OK : RESULT_CANCELED;
        setResult(resultCode, null);
        // The target starts only when the user agreed, a target exists and
        // shouldInterceptEnteringMarket returns false for it and the calling package. Any other
        // case just finishes with the scale-down exit animation below.
        if (userAgree && targetIntent != null && !UrlCheckUtilsKt.shouldInterceptEnteringMarket(targetIntent, getCallingPackage())) {
            startActivity(targetIntent);
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
            finish();
            return;
        }
        finish();
        // Called after finish to set the closing animation: none for the entering screen,
        // dialog_scale_down for this one.
        overridePendingTransition(0, R.anim.dialog_scale_down);
    }

    protected boolean isTagMatch() {
        String tag = getIntent().getStringExtra(EXTRA_MARKET_TAG);
        // A missing tag gives false, because equals is called on the constant.
        return MarketApp.RANDOM_SINGLE_UUID.equals(tag);
    }

    protected boolean isMarketLaunch() {
        String callPackageName = getPackageName();
        String launch = getCallingPackage();
        // True only when the calling package equals this app's own package name.
        return TextUtils.equals(callPackageName,launch);
    }

    protected boolean checkIntentAvailable() {
        // Both the caller package and the tag must match.
        return isMarketLaunch() && isTagMatch();
    }

    protected void trackAgreementTargetEvent() {
        AnalyticParams params = AnalyticParams.commonParams().addExt("callerPackage", getCallingPackage());
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "UserAgreementJump", params);
    }

    protected boolean dealWithAutoUpdateState(CheckBox checkBox){
        boolean isAutoUpdateAllow = checkBox.isChecked();
        // The checkbox state becomes the merged self-update setting and is also returned.
        SelfUpdate.Companion.setMergeUpdateSetting(isAutoUpdateAllow);
        return isAutoUpdateAllow;
    }

    protected boolean dealWithAutoLoginState(CheckBox checkBox){
        boolean isAutoLoginAllow = checkBox.isChecked();
        // The choice is stored under key_is_permit_login_state; only an allowed choice also calls
        // LoginManager.init().
        if(isAutoLoginAllow){
            PrefUtils.setBooleanSync("key_is_permit_login_state", true);
            LoginManager.init();
        }else {
            PrefUtils.setBooleanSync("key_is_permit_login_state", false);
        }
        return isAutoLoginAllow;
    }

    /**
     * Called from onCreate only when network use is not yet allowed; the registered listener then
     * finishes the screen.
     */
    public abstract void onShowUserAgreement();
}
