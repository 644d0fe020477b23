/*
 * Adds no members, so it behaves exactly as SingleItemListAppsComponent.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class MiniCardRecAppComponent : SingleItemListAppsComponent() {
}
