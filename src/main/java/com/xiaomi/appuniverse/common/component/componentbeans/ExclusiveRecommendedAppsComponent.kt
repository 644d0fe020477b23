/*
 * Reuses MultiItemListAppsComponent as is under its own type, adding no members.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class ExclusiveRecommendedAppsComponent : MultiItemListAppsComponent()
