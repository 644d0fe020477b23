package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：游戏楼层-游戏图片
 */
class GameBigPicAppComponent : MultiItemListAppsComponent() {
}
