package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：专题楼层
 */
class FeaturedSubjectListComponent : FeaturedListComponent() {
}
