/*
 * Shared parent of the Aladdin variants. After the inherited bean setup, it initializes an
 * AppInfoNative bean's children. When degeneration is enabled for the bean's component type, it
 * flags the bean for degeneration if its package is installed locally.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.data.LocalAppManager

open class AladdinComponent : SingleItemListAppsComponent() {
    override fun initThree2TwoComponentBean(
        componentData: IDataInterface,
        componentBean: BaseNativeBean,
    ) {
        super.initThree2TwoComponentBean(componentData, componentBean)
        // Returns early when dataBean is null, and bean types other than AppInfoNative are left
        // untouched.
        when (val appInfo = dataBean ?: return) {
            is AppInfoNative -> {
                appInfo.initChildDataBean()
                if (isEnableDegenerate(appInfo.componentType)) {
                    // 本地已安装  needDegeneration = true
                    appInfo.needDegeneration = LocalAppManager.getManager()
                        .isInstalled(appInfo.packageName)
                }
            }
        }
    }
}
