/*
 * Declares a component with no members of its own, behaving as SingleItemListAppsComponent.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class ZBGLiveFeedComponent : SingleItemListAppsComponent()
