package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：游戏楼层-游戏列表
 */
class GameListAppSetComponent : MultiItemListAppsComponent() {
}
