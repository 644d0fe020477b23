package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：楼层-纵向卡片的楼层
 */
class FeaturedVerticalCardsComponent : MultiItemListAppsComponent() {
}
