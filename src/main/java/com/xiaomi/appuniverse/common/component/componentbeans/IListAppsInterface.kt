/*
 * Contract for beans that expose the list of apps they include.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

interface IListAppsInterface {
    fun getIncludeAppInfo(): List<AppInfoNative>
}
