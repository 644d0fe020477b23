package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：游戏楼层-游戏分类
 */
class GameCategoryAppComponent : MultiItemListAppsComponent() {
}
