/*
 * Shows the dynamic-install provision web page in a SinglePageWebFragment with an OK button, then
 * finishes the host with a result code that tells the caller what comes next. The constructor
 * builds the page URL. onCreate adds the fragment once, shows the OK button when the page
 * finishes, fails or times out, and skips at once when offline. Result codes depend on
 * ProvisionConfig. When only one flow is configured, the codes are RESULT_OK or RESULT_CANCELED.
 * When both OOBE and dynamic are configured, they are PROVISION_RESULT_CODE or
 * PRESS_BACK_RESULT_CODE.
 */
package com.xiaomi.appuniverse.ui.provision;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.ui.SinglePageWebFragment;
import com.xiaomi.appuniverse.ui.WebViewClientListener;
import com.xiaomi.appuniverse.ui.proxy.BaseProxyActivityWrapper;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.RedirectUrls;
import com.xiaomi.appuniverse.util.UriUtils;

import java.util.Map;

@PageSettings(pageTag = "ProvisionInstalled", needCheckUpdate = false)
public class ProvisionDynamicListWrapper extends BaseProxyActivityWrapper implements View.OnClickListener {
    private static final String TAG = "ProvisionDynamicListWrapper";

    private ProxyActivity activity;
    private String url;
    private Button okButton;

    public ProvisionDynamicListWrapper(ProxyActivity activity) {
        super(activity);
        this.activity = activity;
        Map baseParameters = Parameter.getBaseParameters();
        // The 10000 timeout is appended to the page URL as a query parameter along with the base
        // parameters.
        baseParameters.put("loadingViewTimeout", 10000);
        url = RedirectUrls.buildUrl("dynamic-first");
        url = UriUtils.appendParameters(url, baseParameters);
    }

    private void analyticOkClick() {
        AnalyticParams params = AnalyticParams.commonParams();
        params.add("pageRef", this.activity.getPageRef());
        params.add("sourcePackage", this.activity.getSourcePackage());
        params.addExt("provisionInfoState", "provisionClickOK");
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "provisionClickState", params);
    }

    private void provisionOnSkip() {
        this.activity.setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * 当同时有 dynamic 跟 OOBE 时，返回 ProvisionRecommendActivity#PRESS_BACK_RESULT_CODE
     */
    @Override
    public void onBackPressed() {
        // When neither branch matches, for example with two unrelated keys, no result is set
        // before finishing.
        if(ProvisionConfig.getInstance().containOnlyProvisionOrDynamic()){
            this.activity.setResult(Activity.RESULT_CANCELED);
        } else if (ProvisionConfig.getInstance().containProvisionAndDynamic()) {
            this.activity.setResult(ProvisionRecommendActivity.PRESS_BACK_RESULT_CODE);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.provision_ok){
            analyticOkClick();
            onProvisionHtmlFinish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provision_preload_activity);
        View containerView = findViewById(R.id.content_wrapper);
        okButton = (Button) findViewById(R.id.provision_ok);
        okButton.setOnClickListener(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking the fragment up by tag lets one restored after recreation be reused instead of
        // adding a duplicate. The listener below is set on whichever fragment is found or created.
        Fragment fragment = fragmentManager.findFragmentByTag("ProvisionDynamicListWrapper");
        if (fragment == null) {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            fragment = new SinglePageWebFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            // The showLoading flag is passed through from the launching intent and defaults to
            // false.
            args.putBoolean("showLoading", getIntent().getBooleanExtra("showLoading", false));
            fragment.setArguments(args);
            trans.add(containerView.getId(), fragment, "ProvisionDynamicListWrapper");
            trans.commit();
        }
        if (fragment instanceof SinglePageWebFragment) {
            ((SinglePageWebFragment) fragment).setWebClientListener(new WebViewClientListener() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The OK button becomes visible only after the page finishes, fails or times
                    // out, so the user cannot confirm before one of those outcomes.
                    okButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadError(WebView webView, String url) {
                    okButton.setVisibility(View.VISIBLE);

                }

                @Override
                public boolean onLoadTimeout(WebView webView, String url) {
                    okButton.setVisibility(View.VISIBLE);
                    return false;
                }
            });

        }

        // The preference is written on every create, even when the page is skipped straight away
        // for lack of a connection.
        PrefUtils.setBoolean("provisionRecommend", true);
        if (!ConnectivityManagerCompat.isConnected()) {
            // When offline, the page is not waited for; the host finishes at once with RESULT_OK.
            provisionOnSkip();
        }
    }

    /**
     * 结束预置页面并设置返回结果
     */
    public void onProvisionHtmlFinish(){
        // With one flow the host finishes with RESULT_OK. With both flows it returns
        // PROVISION_RESULT_CODE (101). If neither matches, nothing happens and the page stays
        // open.
        if(ProvisionConfig.getInstance().containOnlyProvisionOrDynamic()){
            provisionOnSkip();
        }else if(ProvisionConfig.getInstance().containProvisionAndDynamic()){
            this.activity.setResult(ProvisionRecommendActivity.PROVISION_RESULT_CODE);
            finish();
        }
    }

    @Override
    public int getThemeResId() {
        return R.style.Phone_Theme_NoTitle;
    }
}
