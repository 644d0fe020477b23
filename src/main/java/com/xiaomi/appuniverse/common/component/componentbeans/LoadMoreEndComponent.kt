/*
 * Subclasses SingleItemListAppsComponent without adding or overriding any members.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class LoadMoreEndComponent: SingleItemListAppsComponent() {
}
