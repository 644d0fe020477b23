/*
 * Adds nothing to MultiItemListAppsComponent and only gives that behavior its own type.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class AppSuggestComponent : MultiItemListAppsComponent()
