/*
 * Multi-item app list component that adds nothing to its parent.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class GameMustPlayComponent : MultiItemListAppsComponent() {
}
