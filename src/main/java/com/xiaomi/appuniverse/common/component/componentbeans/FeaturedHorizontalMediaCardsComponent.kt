/*
 * Horizontal media-cards variant that adds nothing to MultiItemListAppsComponent.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class FeaturedHorizontalMediaCardsComponent : MultiItemListAppsComponent()
