/*
 * Search-result clean query component with no members beyond its SingleItemListAppsComponent
 * parent.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class SearchResultCleanQueryComponent : SingleItemListAppsComponent()
