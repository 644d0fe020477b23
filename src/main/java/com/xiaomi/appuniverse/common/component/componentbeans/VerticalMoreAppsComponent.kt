/*
 * A distinct component type that inherits MultiItemListAppsComponent without changes.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class VerticalMoreAppsComponent : MultiItemListAppsComponent()
