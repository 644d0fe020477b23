package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * Inherits MultiItemListAppsComponent unchanged and declares no members of its own.
 */
class AppLayerCardComponent : MultiItemListAppsComponent()
