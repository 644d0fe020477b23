package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：游戏楼层-游戏节点
 */
class GameNodeAppComponent : MultiItemListAppsComponent() {
}
