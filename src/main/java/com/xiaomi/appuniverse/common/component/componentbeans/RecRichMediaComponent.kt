/*
 * Separate component type reusing SingleItemListAppsComponent behaviour with no changes.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class RecRichMediaComponent : SingleItemListAppsComponent()
