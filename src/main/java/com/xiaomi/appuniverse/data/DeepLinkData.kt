/*
 * Serializable holder for a deep link string and a code that defaults to 0.
 */
package com.xiaomi.appuniverse.data

import java.io.Serializable

class DeepLinkData : Serializable {
    var data: String? = null
    var code: Int? = 0
}
