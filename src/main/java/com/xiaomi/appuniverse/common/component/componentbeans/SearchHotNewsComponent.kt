package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * 热点资讯组件类
 */
class SearchHotNewsComponent: AladdinComponent() {


}
