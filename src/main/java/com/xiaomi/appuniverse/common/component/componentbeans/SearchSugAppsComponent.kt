/*
 * Adds no members; all behavior comes from SingleItemListAppsComponent.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class SearchSugAppsComponent : SingleItemListAppsComponent()
