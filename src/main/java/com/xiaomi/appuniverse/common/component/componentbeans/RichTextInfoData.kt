/*
 * Holds a single optional description text, null when not supplied.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

data class RichTextInfoData(
        var desc: String? = null
)
