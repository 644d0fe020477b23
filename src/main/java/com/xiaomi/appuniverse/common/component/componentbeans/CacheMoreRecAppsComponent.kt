/*
 * A MultiItemListAppsComponent with no added or overridden behavior.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class CacheMoreRecAppsComponent : MultiItemListAppsComponent()
