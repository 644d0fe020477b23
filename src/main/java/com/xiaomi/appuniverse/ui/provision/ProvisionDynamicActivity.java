/*
 * A proxy activity that always hosts a ProvisionDynamicListWrapper and asks the base class to
 * track its page start.
 */
package com.xiaomi.appuniverse.ui.provision;

import com.xiaomi.appuniverse.ui.proxy.BaseProxyActivityWrapper;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;

public class ProvisionDynamicActivity extends ProxyActivity {
    private static final String TAG = "ProvisionDynamicActivity";

    @Override
    protected BaseProxyActivityWrapper onCreateWrapper() {
        return new ProvisionDynamicListWrapper(this);
    }

    @Override
    protected boolean needTrackPageStart() {
        return true;
    }
}
