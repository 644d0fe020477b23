/*
 * An open type that inherits RankCategoryListComponent, so subclasses can extend it.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

open class VerticalGroupAppsComponent : RankCategoryListComponent()
