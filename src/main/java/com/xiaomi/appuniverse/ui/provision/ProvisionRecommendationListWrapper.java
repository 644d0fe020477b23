/*
 * Runs the app recommendation page shown during device provisioning. A web page is hosted in a
 * SinglePageWebFragment, and native back, skip and main buttons sit around it. The page reports
 * the user's choices as JSON through notifyAppsSelectState, which fills selectedApps and switches
 * the main button between install-all and next-page. Every way forward goes through
 * provisionOnSkip, which either finishes the host activity with RESULT_OK or starts
 * ProvisionDynamicActivity with request code 100, whose result is checked in onActivityResult.
 * Button views and clicks are reported through trackEventOfOtaRecommend.
 */
package com.xiaomi.appuniverse.ui.provision;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.LoadingActivityWrapper;
import com.xiaomi.appuniverse.ui.SinglePageWebFragment;
import com.xiaomi.appuniverse.ui.WebViewClientListener;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.RedirectUrls;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@PageSettings(pageTag = "ProvisionRecommend", needCheckUpdate = false)
public class ProvisionRecommendationListWrapper extends LoadingActivityWrapper implements
        View.OnClickListener {
    private static final String TAG = "ProvisionRecommendationListWrapper";
    /**
     * Milliseconds, used twice: sent to the web page as loadingViewTimeout, and used as the delay
     * before the V2 flow falls back to showing a next-page button.
     */
    private final int TIMEOUT = 10000; //10s timeout

    /**
     * Compared against the provisionType query parameter of the finished page URL; any value other
     * than V2, including V1, shows the skip view at once.
     */
    private static final String TYPE_V1 = "V1";
    private static final String TYPE_V2 = "V2";

    private enum BUTTON_STATE {
        INSTALL_ALL,  // 一键安装所有推荐应用
        NEXT_PAGE     // 转到下一页
    }

    /**
     * Stays null until refreshInstallBtnView first runs. While it is null, a main-button click
     * does nothing but log an event, and the V2 fallback timer still applies.
     */
    private BUTTON_STATE buttonState = null;

    private TextView skipBtn;
    private Button installOrSkipBtn; //install all recommendation apps or next page

    /**
     * Raw JSON entries from the web page, each expected to carry initialParams and extra_params;
     * the whole list is replaced on every Provision message.
     */
    private List<JSONObject> selectedApps = new ArrayList<>();

    /**
     * The same host passed to super, kept with its concrete type for setResult and finish.
     */
    private ProxyActivity activity;

    private String url;

    /**
     * The page URL is built once: the provision-firstV2 redirect plus the base request parameters
     * and loadingViewTimeout.
     */
    public ProvisionRecommendationListWrapper(ProxyActivity activity){
        super(activity);
        this.activity = activity;
        Map<String, Object> params = Parameter.getBaseParameters();
        params.put("loadingViewTimeout", TIMEOUT);
        url = RedirectUrls.buildUrl("provision-firstV2");
        url = UriUtils.appendParameters(url, params);
    }

    //install all selected apps
    private void installSelectedApps() {

        if (selectedApps.isEmpty()) {
            return;
        }

        int selectedCount = selectedApps.size();
        Log.d(TAG, "install all selected apps  | selectedCount = " + selectedCount);
        // One try wraps the whole loop, so an exception for one app also stops the apps after it.
        try {
            for (int i = 0; i < selectedCount; i++) {
                JSONObject appJsonObj = selectedApps.get(i);
                JSONObject initialParamsObj = appJsonObj.optJSONObject("initialParams");
                JSONObject extraParams = appJsonObj.optJSONObject("extra_params");
                AppInfo appInfo = parseAppInfo(initialParamsObj);
                if (appInfo != null) {
                    // Apps with an expansion file need storage write permission; without it the
                    // app is skipped and the loop moves on to the next one.
                    if (appInfo.expansionSize > 0
                            && ContextCompat.checkSelfPermission(ProvisionRecommendationListWrapper.this.mActivity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "The app (" + appInfo.packageName + ") has obb file & no permission of storage");
                        continue;
                    }

                    // Every install is tagged with the otaRecommend ref, id -1, plus that app's
                    // extra_params.
                    InstallChecker.checkAndInstall(appInfo,
                            new RefInfo("otaRecommend", -1L).addParamsFromJSON(extraParams),
                            mActivity);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }


    /**
     * The icon URL is replaced with the iconStamp field, which becomes an empty string when
     * absent. The instance returned by cacheOrUpdate is what the caller receives.
     */
    private AppInfo parseAppInfo(JSONObject recSoftwares) {
        AppInfo appInfo = DataParser.parseAppInfo(recSoftwares,null);
        if (appInfo != null) {
            appInfo.iconUrl = recSoftwares.optString("iconStamp");
            appInfo = AppInfo.cacheOrUpdate(appInfo);
        }
        return appInfo;
    }

    //quit provision
    private void provisionOnBack(){
        onBackPressed();
    }

    /**
     * Installs are only queued here; the page then leaves through the skip flow whatever the
     * outcome of each install.
     */
    private void provisionOnInstall(){
        installSelectedApps();
        provisionOnSkip();
    }

    /**
     * Checks run in order: offline, then only one of provision or dynamic configured, then both.
     * Only the both case stays open, waiting on the dynamic activity; every other path finishes
     * with RESULT_OK.
     */
    private void provisionOnSkip(){
        //netWork  err:  quit provision
        if (!ConnectivityManagerCompat.isConnected()){
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            return;
        }
        if (ProvisionConfig.getInstance().containOnlyProvisionOrDynamic()) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            return;
        }

        if (ProvisionConfig.getInstance().containProvisionAndDynamic()) {
            Intent dynamicIntent = new Intent(activity, ProvisionDynamicActivity.class);
            // Request code 100 must match the check in onActivityResult.
            startActivityForResult(dynamicIntent, 100);
            return;
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Work is posted to the main thread because it touches views. Passing true to
     * showProvisionView shows the main button and hides skip. Each call also logs a view event for
     * the button label it sets.
     */
    private void refreshInstallBtnView(final boolean hasSelectedApps) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showProvisionView(true);
                if (hasSelectedApps) {
                    buttonState = BUTTON_STATE.INSTALL_ALL;
                    installOrSkipBtn.setText(mActivity.getString(R.string.menu_install_all));

                    AnalyticParams analyticParams = AnalyticParams.commonParams();
                    analyticParams.addExt("pos","button_install");
                    trackEventOfOtaRecommend("COUNT_ONLY_VIEW", analyticParams);

                } else {
                    buttonState = BUTTON_STATE.NEXT_PAGE;
                    installOrSkipBtn.setText(mActivity.getString(R.string.next_page));

                    AnalyticParams analyticParams = AnalyticParams.commonParams();
                    analyticParams.addExt("pos","button_next");
                    trackEventOfOtaRecommend("COUNT_ONLY_VIEW", analyticParams);
                }
                installOrSkipBtn.setEnabled(true);
                installOrSkipBtn.setBackground(mActivity.getResources().getDrawable(R.drawable.provision_recommend_btn_light_bg));
            }
        });
    }

    /**
     * true shows the main button and hides skip; false does the reverse and logs a skip-button
     * view.
     */
    private void showProvisionView(boolean isInstallAllApps) {

        skipBtn.setVisibility(isInstallAllApps ? View.GONE : View.VISIBLE);
        installOrSkipBtn.setVisibility(isInstallAllApps ? View.VISIBLE : View.GONE);

        if (!isInstallAllApps){
            AnalyticParams analyticParams = AnalyticParams.commonParams();
            analyticParams.addExt("pos","button_skip");
            trackEventOfOtaRecommend("COUNT_ONLY_VIEW", analyticParams);
        }
    }

    private void showProvisionViewByProvisionType(String provisionType) {
        switch (provisionType) {
            case TYPE_V2:
                // The timer is never cancelled; it only acts if no selection message, load error
                // or timeout has set buttonState within TIMEOUT.
                ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (buttonState == null) {
                            refreshInstallBtnView(false);
                        }
                    }
                }, TIMEOUT);
                break;

            case TYPE_V1:
            default:
                showProvisionView(false);
                break;
        }

    }

    /**
     * Adds pageRef, sourcePackage and refs to the caller's params object before sending it, so
     * that object is modified.
     */
    private void trackEventOfOtaRecommend(String tagId, AnalyticParams analyticParams) {
        analyticParams.add("pageRef", mActivity.getPageRef());
        analyticParams.add("sourcePackage", mActivity.getSourcePackage());
        analyticParams.add("refs","provisionRecommendPage");
        AnalyticsUtils.trackEvent(tagId,"provisionRecommendPage", analyticParams);
    }

    /** Refresh install all button when selecting apps
     * @param map
     */
    public void notifyAppsSelectState(String map){
        Log.d(TAG, "notifyAppsSelectState \n " +  map);
        if (TextUtils.isEmpty(map)){
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(map);
            // Messages of any other type leave selectedApps unchanged, but the finally block still
            // refreshes the button from the current list.
            if ("Provision".equals(jsonObject.optString("type"))) {
                selectedApps.clear();
                // selectedApps is cleared before this read, so if selectedApps is missing the list
                // stays empty. The finally block then sets the button to next-page.
                JSONArray selectedAppsJsonArray = jsonObject.getJSONArray("selectedApps");
                for (int i = 0;i < selectedAppsJsonArray.length(); i++) {
                    JSONObject appJsonObject = selectedAppsJsonArray.getJSONObject(i);
                    selectedApps.add(appJsonObject);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            refreshInstallBtnView(!selectedApps.isEmpty());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 100 returning result 101 closes this page, and only while provision and
        // dynamic are still both configured; any other result leaves the page open.
        if (100 == requestCode && 101 == resultCode) {
            if (ProvisionConfig.getInstance().containProvisionAndDynamic()) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super runs, so the host returns RESULT_CANCELED when it closes.
        activity.setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.provision_install_or_skip) {
            AnalyticParams analyticParams = AnalyticParams.commonParams();
            // If buttonState is still null, neither branch runs and the click event is logged
            // without a provisionInfoState.
            if (buttonState == BUTTON_STATE.INSTALL_ALL) {
                provisionOnInstall();
                analyticParams.addExt("provisionInfoState", "provisionClickInstall");
            } else if (buttonState == BUTTON_STATE.NEXT_PAGE) {
                provisionOnSkip();
                analyticParams.addExt("provisionInfoState", "provisionClickNext");
            }
            trackEventOfOtaRecommend("COUNT_ONLY_CLICK", analyticParams);

        } else if (id == R.id.provision_back_ic) {
            AnalyticParams analyticParams = AnalyticParams.commonParams();
            analyticParams.addExt("provisionInfoState", "provisionClickBack");
            trackEventOfOtaRecommend("COUNT_ONLY_CLICK", analyticParams);

            provisionOnBack();

        } else if (id == R.id.provision_skip) {

            // The skip flow runs before the click is tracked, so the activity may already be
            // finishing when the event is sent.
            provisionOnSkip();

            AnalyticParams analyticParams = AnalyticParams.commonParams();
            analyticParams.addExt("provisionInfoState", "provisionClickSkip");
            trackEventOfOtaRecommend("COUNT_ONLY_CLICK", analyticParams);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provision_recommend_activity);

        View fragmentContainer = findViewById(R.id.fragment_container);
        ImageView backBtn = (ImageView) findViewById(R.id.provision_back_ic);
        skipBtn = (TextView) findViewById(R.id.provision_skip);
        installOrSkipBtn = (Button) findViewById(R.id.provision_install_or_skip);
        backBtn.setOnClickListener(this);
        skipBtn.setOnClickListener(this);
        installOrSkipBtn.setOnClickListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();


        // The fragment is looked up by TAG, so a recreated activity keeps the restored fragment
        // instead of adding a second one. In that case no listener or arguments are set here.
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            SinglePageWebFragment pageWebFragment = new SinglePageWebFragment();
            pageWebFragment.setWebClientListener(new WebViewClientListener() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // provisionType comes from the URL of the finished page and decides whether
                    // the V2 timer or the skip view is used.
                    String  provisionType = UriUtils.getStringParameter(url, "provisionType");
                    showProvisionViewByProvisionType(provisionType);

                }

                @Override
                public void onLoadError(WebView view, String url) {

                    // A load error or timeout shows a next-page button so the user can still
                    // leave.
                    refreshInstallBtnView(false);
                }

                @Override
                public boolean onLoadTimeout(WebView view, String url) {
                    refreshInstallBtnView(false);
                    return false;
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("url",url);
            // showLoading is forwarded from the launching intent, defaulting to false.
            bundle.putBoolean("showLoading",getIntent().getBooleanExtra("showLoading",false));
            pageWebFragment.setArguments(bundle);

            transaction.add(fragmentContainer.getId(), pageWebFragment, TAG);
            transaction.commit();
        }

        // The provisionRecommend preference is set to true on every create, alongside a page-view
        // event.
        PrefUtils.setBoolean("provisionRecommend", true);
        trackEventOfOtaRecommend("MARKET_STAT_PV",AnalyticParams.commonParams());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets ProvisionConfig release its state when this page is destroyed.
        ProvisionConfig.getInstance().onDestroy();
    }

    /**
     *  when provisionHtml onFinish called
     */
    public void onProvisionHtmlFinish(){
        // When the web page finishes, the page leaves the same way as a skip click.
        provisionOnSkip();
    }

    @Override
    public int getThemeResId() {
        return R.style.Phone_Theme_NoTitle;
    }
}
