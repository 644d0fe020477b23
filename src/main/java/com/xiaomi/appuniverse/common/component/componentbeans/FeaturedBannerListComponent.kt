package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：楼层-横幅楼层
 */
class FeaturedBannerListComponent : FeaturedListComponent() {
}
