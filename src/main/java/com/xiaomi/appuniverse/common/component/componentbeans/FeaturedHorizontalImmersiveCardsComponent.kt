package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * 横滑沉浸式卡片
 */
class FeaturedHorizontalImmersiveCardsComponent : MultiItemListAppsComponent()
