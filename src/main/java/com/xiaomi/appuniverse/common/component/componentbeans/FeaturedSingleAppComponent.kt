package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：楼层-单应用楼层
 */
class FeaturedSingleAppComponent : SingleItemListAppsComponent() {
}
