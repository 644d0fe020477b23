package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：楼层-游戏单卡片楼层
 */
class FeaturedSingleGameComponent : SingleItemListAppsComponent() {
}
