/*
 * Reuses the single-item list component's behaviour and adds no members of its own.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class SugRichMediaComponent :
    SingleItemListAppsComponent()
