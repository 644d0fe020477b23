/*
 * Search top-ad app component that reuses SingleItemListAppsComponent unchanged and adds no
 * members.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class SearchTopAdAppComponent : SingleItemListAppsComponent() {
}
