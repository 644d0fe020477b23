/*
 * Launches no visible screen: it reads a package name and overlay position from a launch intent
 * that must carry a data URI, and builds a RefInfo from caller, source and signature details. It
 * logs a mini-card view event and then creates a FloatCardActivityPresenter for that RefInfo and
 * position. onCreate subscribes the presenter and finishes right away. The subscription lasts
 * until onDestroy unsubscribes it. The presenter is only assigned at the end of a successful
 * handleIntent, so onCreate and onDestroy both depend on that step having run.
 */
package com.xiaomi.appuniverse.ui.floatminicard;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AppInfoLoader;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AppInfoWrapper;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.FloatCardActivityPresenter;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.ILoader;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.IPresenter;
import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.IView;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.HashMap;

/**
 * 拉起后订阅presenter并立即结束自身，不展示其他界面。
 */
@Deprecated
public class FloatMiniCardActivity extends BaseActivity implements IView<AppInfoWrapper, BaseActivity> {

    private static final String TAG = "FloatMiniCardActivity";

    private RefInfo mRefInfo;
    private String mPkgName;
    /**
     * Overlay position read from the "overlayPosition" extra, defaulting to 1 when absent; it is
     * passed to the presenter and reported in analytics.
     */
    private int mFloatPosition;

    /**
     * Stays null if handleIntent returns early, which is why onDestroy checks it before
     * unsubscribing.
     */
    private IPresenter<AppInfoWrapper, FloatMiniCardActivity> presenter;

    /**
     * The "ref" extra falls back to the calling package when missing, and the same value is stored
     * as both ref and launch_ref in the local tracking params.
     */
    private void addLocalOneTrackParams(RefInfo refInfo, Intent intent) {
        String refString = ExtraParser.getStringFromIntent(intent, "ref", getCallingPackage());
        HashMap<String, Object> localParams = new HashMap<>();
        localParams.put("launch_source_package", getSourcePackage());
        localParams.put("ref", refString);
        localParams.put("launch_ref", refString);
        refInfo.addLocalOneTrackParams(localParams);
    }

    @Override
    public ILoader<AppInfoWrapper> createLoader() {
        return new AppInfoLoader();
    }

    @Override
    public synchronized AnalyticParams getAnalyticsParams() {
        return AnalyticParams.commonParams()
                .addExt("minicardType", "float")
                .addExt("overlayPosition", mFloatPosition)
                .addExt("isColdStart", isColdStart())
                .addExt("timeSinceColdStart", MarketApp.sinceMainProcessStart())
                .addAll(mRefInfo.getExtraParams());
    }

    @Override
    public boolean handleIntent(boolean firstLoad) {
        Intent intent = getIntent();
        // An intent without a data URI is rejected before any state or presenter is created.
        if (intent.getData() == null) {
            Log.i(TAG, "data is null!!");
            return false;
        }

        mPkgName = ExtraParser.getPackageNameFromIntent(intent);
        if (TextUtils.isEmpty(mPkgName)) {
            Log.i(TAG, "packageName is empty.");
            return false;
        }
        mFloatPosition = ExtraParser.getIntFromIntent(intent, "overlayPosition", 1);
        mRefInfo = RefInfo.createFromIntent(intent);
        mRefInfo.addExtraParam("packageName", mPkgName);
        mRefInfo.addExtraParam("sourcePackage", getSourcePackage());
        mRefInfo.addExtraParam("callerPackage", getCallingPackage());

        //当外部渠道携带了senderPackageName时，则以senderPackageName为准
        mRefInfo.addExtraParamIfNotExist("senderPackageName", getCallingPackage());
        mRefInfo.addExtraParam("callerSignature", PkgUtils.getSignature(getCallingPackage()));
        mRefInfo.addExtraParam("entrance", "floatcard");

        addLocalOneTrackParams(mRefInfo, intent);

        // getIntent() returns the same intent already held in the local variable, so these flags
        // come from the same launch.
        boolean launchWhenInstalled = ExtraParser.getBooleanFromIntent(getIntent(), "launchWhenInstalled", false);
        boolean startDownload = ExtraParser.getBooleanFromIntent(getIntent(), "startDownload", false);
        mRefInfo.addExtraParam("launchWhenInstalled", launchWhenInstalled);
        // This view event is sent before the presenter exists, so it is logged even if later steps
        // do nothing.
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "miniCard", AnalyticParams.commonParams()
                .addAll(mRefInfo.getExtraParams())
                .addExt("landingPageType", "miniCard")
                .addExt("startDownload", startDownload)
                .addExt("entrance", "float_activity")
                .addExt("minicardType", "float")
                .addExt("isColdStart", isColdStart())
                .addExt("timeSinceColdStart", MarketApp.sinceMainProcessStart()));
        // Created last, after all extra params are on mRefInfo, so the presenter sees the complete
        // set.
        presenter = new FloatCardActivityPresenter(mRefInfo, mFloatPosition);
        return super.handleIntent(firstLoad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here when finish was already requested, which avoids using a presenter that may
        // never have been created.
        if (isFinishCalled()) {
            return;
        }
        // An empty frame with the standard content id gives the activity a content view even
        // though nothing is shown.
        FrameLayout realContentView = new FrameLayout(this);
        realContentView.setId(android.R.id.content);
        setContentView(realContentView);
        // Subscribing passes this activity to the presenter before finish, so loading can start
        // even though the activity closes straight after.
        presenter.subscribe(this);
        finish();
    }

    @Override
    public void updateContent(AppInfoWrapper data) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.unsubscribe();
        }
    }

    @Override
    protected boolean needOverrideBackAnimation() {
        return false;
    }

    @Override
    protected BackConfig onCreateDefaultBackConfig() {
        return null;
    }
}
