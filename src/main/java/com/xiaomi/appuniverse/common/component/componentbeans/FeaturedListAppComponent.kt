/*
 * Featured list-app variant that adds nothing to SingleItemListAppsComponent.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class FeaturedListAppComponent : SingleItemListAppsComponent()
