/*
 * Horizontal apps component that inherits everything from the multi-item list apps component.
 */
package com.xiaomi.appuniverse.common.component.horizontalapps

import com.xiaomi.appuniverse.common.component.componentbeans.MultiItemListAppsComponent

class HorizontalAppsComponent : MultiItemListAppsComponent()
