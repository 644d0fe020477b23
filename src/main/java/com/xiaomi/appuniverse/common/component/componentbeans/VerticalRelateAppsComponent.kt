/*
 * After the parent's setup runs, a list with fewer than three filtered apps hides its title and
 * more entry, and every app in it is marked for degeneration.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class VerticalRelateAppsComponent : SingleItemListAppsComponent() {

    override fun initThree2TwoComponentBean(componentData: IDataInterface, componentBean: BaseNativeBean) {
        super.initThree2TwoComponentBean(componentData, componentBean)
        // The cast throws if componentData is not ListAppsData.
        val listAppBean = componentData as ListAppsData
        val apps = listAppBean.getFilteredApps()
        // For example, two apps pass this check, while three apps or a null list leave the
        // parent's setup as it was.
        if (apps != null && apps.size < 3) {
            val uiConfig = listAppBean.uiConfig
            // An existing config keeps its other flags, and only title and more are turned off.
            if (uiConfig != null) {
                uiConfig.showTitle = false
                uiConfig.showHasMore = false
            } else {
                //不足3个应用时隐藏title和更多，展示下载量和大小
                listAppBean.uiConfig = ComponentUiConfig()
                    .apply {
                        showTitle = false
                        showHasMore = false
                        showDldCnt = true
                        showApkSize = true
                    }
            }
            //自动降级
            apps.forEach {
                it.needDegeneration = true
            }
        }
    }
}
