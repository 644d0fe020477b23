/*
 * Component that reuses SingleItemListAppsComponent behavior with no overrides of its own.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class AlbumVideoFeedComponent : SingleItemListAppsComponent()
