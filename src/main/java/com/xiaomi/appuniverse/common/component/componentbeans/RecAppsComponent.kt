/*
 * Separate component type reusing MultiItemListAppsComponent behaviour with no changes.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class RecAppsComponent : MultiItemListAppsComponent()
