/*
 * Reuses MultiItemListAppsComponent's parsing unchanged for a horizontal top list.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class HorizontalTopListAppsComponent : MultiItemListAppsComponent()
