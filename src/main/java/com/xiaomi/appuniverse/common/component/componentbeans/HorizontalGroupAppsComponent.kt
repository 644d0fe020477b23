package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * 横向分组
 * @see RankCategoryListComponent
 */
open class HorizontalGroupAppsComponent : RankCategoryListComponent()
