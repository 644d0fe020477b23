/*
 * The entry activity for the provision flow. On create with no config yet requested, it registers
 * itself as the config listener and starts the load. onCreateWrapper shows the loading wrapper
 * while the config is empty, the dynamic wrapper when dynamic is the only key, and the
 * recommendation wrapper otherwise. When the config arrives, the activity either finishes with
 * RESULT_OK or recreates itself so the wrapper is chosen again. Every finish also starts a thread
 * that signals provision completion.
 */
package com.xiaomi.appuniverse.ui.provision;

import android.app.Activity;
import android.os.Bundle;

import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.receiver.ProvisionCompleteReceiver;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.proxy.BaseProxyActivityWrapper;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;

@PageSettings(pageTag = "ProvisionRecommend", needCheckUpdate = false)
public class ProvisionRecommendActivity extends ProxyActivity implements ProvisionConfig.ProvisionConfigListener{
    private static final String TAG = "ProvisionRecommendActivity";

    public static final int PROVISION_REQUEST_CODE = 100;
    public static final int PROVISION_RESULT_CODE = 101;
    public static final int PRESS_BACK_RESULT_CODE = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once a load has filled the map this check is false, so the recreate that follows a load
        // does not fetch again.
        if(ProvisionConfig.getInstance().isInitDataNull()){
            ProvisionConfig.getInstance().setProvisionConfigListener(this);
            ProvisionConfig.getInstance().loadProvisionConfig();
        }
    }

    @Override
    protected BaseActivity.BackConfig onCreateDefaultBackConfig() {
        return null;
    }

    @Override
    protected BaseProxyActivityWrapper onCreateWrapper() {
        if(ProvisionConfig.getInstance().isEmpty()){
            return new LoadingProvisionWrapper(this);
        }
        // Example: {intl-dynamic-first} gives the dynamic wrapper; {intl-provision-first} and the
        // two-key config both give the recommendation wrapper.
        if(ProvisionConfig.getInstance().containOnlyProvisionOrDynamic()
                && ProvisionConfig.getInstance().containDynamic()){
            return new ProvisionDynamicListWrapper(this);
        }
        return new ProvisionRecommendationListWrapper(this);
    }

    @Override
    protected boolean needTrackPageStart() {
        return true;
    }

    @Override
    public void onProvisionConfigChanged() {
        if(ProvisionConfig.getInstance().isRequestDataNull()){
            setResult(Activity.RESULT_OK);
            finish();
        }else{
            recreate();
        }
    }

    @Override
    public void notifyDataChangeFromFe(String value) {
        super.notifyDataChangeFromFe(value);
        // 通知 ProvisionRecommendationListWrapper 更新应用选择状态
        ((ProvisionRecommendationListWrapper) getWrapper()).notifyAppsSelectState(value);

    }

    @Override
    public void finish() {
        // 启动线程通知开机向导完成
        new Thread(new ProvisionCompleteReceiver.ProvisionCompleteThread()).start();
        super.finish();
    }
}
