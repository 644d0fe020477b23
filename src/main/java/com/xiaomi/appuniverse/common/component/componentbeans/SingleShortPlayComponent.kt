/*
 * Uses the single-item list binding unchanged, with no overrides.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class SingleShortPlayComponent : SingleItemListAppsComponent()
