package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * 快速小游戏组件样式。
 * 该组件样式与 SingleItemListAppsComponent完全一致
 */
class QuickGameComponent : SingleItemListAppsComponent() {
}
