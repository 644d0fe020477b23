/*
 * Holds a named integer constant for a jump-in type value.
 */
package com.xiaomi.appuniverse.business_ui.detail

object AppDetailJumpInType {
    const val TYPE_23 = 23
}
