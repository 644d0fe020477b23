/*
 * Reuses SingleItemListAppsComponent unchanged under its own class.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class RankVideoAppInfoComponent : SingleItemListAppsComponent() {
}
