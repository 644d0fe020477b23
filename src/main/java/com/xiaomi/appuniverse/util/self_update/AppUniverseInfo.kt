/*
 * Gson target for the update-check response: a result code, a message, and the download link in
 * data.
 */
package com.xiaomi.appuniverse.util.self_update

import java.io.Serializable

class AppUniverseInfo : Serializable {
    var code = -1
    var msg: String? = null
    var data: String? = null
}
