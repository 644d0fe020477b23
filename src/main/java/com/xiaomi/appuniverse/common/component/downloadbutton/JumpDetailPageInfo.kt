/*
 * An immutable pair of ref and subRef strings, compared by value.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

data class JumpDetailPageInfo(val ref: String, val subRef: String)
