package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：推荐楼层
 */
class FeaturedRecAppsComponent : MultiItemListAppsComponent() {
}
