package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * @description  小游戏的神灯
 */
class LittleGameAladdinComponent:MultiItemListAppsComponent()
