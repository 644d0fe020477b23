package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：楼层-矩形矩阵楼层
 */
class FeaturedMatrixListComponent : MultiItemListAppsComponent() {
}
