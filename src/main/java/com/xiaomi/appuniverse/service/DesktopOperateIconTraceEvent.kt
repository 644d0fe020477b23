/*
 * Holds one parsed trace event: an optional name and an optional parameter map.
 */
package com.xiaomi.appuniverse.service

class DesktopOperateIconTraceEvent(var eventName: String?=null, var eventParams: Map<String, @JvmSuppressWildcards Any>? = null)
