package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Description：游戏-大图楼层
 */
class GameBigPicComponent : MultiItemListAppsComponent() {
}
