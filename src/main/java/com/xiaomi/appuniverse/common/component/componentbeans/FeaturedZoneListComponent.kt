package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：楼层-专区楼层
 */
class FeaturedZoneListComponent : FeaturedListComponent() {
}
