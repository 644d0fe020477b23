/*
 * Concrete wrapper that keeps all inherited defaults except update checks, which it turns off.
 */
package com.xiaomi.appuniverse.ui.proxy;

public class ProxyWrapperStub extends BaseProxyActivityWrapper {
    public ProxyWrapperStub(ProxyActivity activity) {
        super(activity);
    }

    @Override
    public boolean needCheckUpdate() {
        return false;
    }
}
