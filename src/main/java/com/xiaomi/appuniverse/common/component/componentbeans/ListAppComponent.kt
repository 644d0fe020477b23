/*
 * Declares a list-app component that adds no members beyond SingleItemListAppsComponent.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class ListAppComponent : SingleItemListAppsComponent()
