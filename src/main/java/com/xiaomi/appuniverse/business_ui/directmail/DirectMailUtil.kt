/*
 * Decides whether an intent opens the direct-mail detail: it needs the miappuniverse scheme, an
 * external flag and a supported detailStyle, where a missing detailStyle reads as 0, which
 * isSupport rejects.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Intent
import com.xiaomi.appuniverse.util.ExtraParser

class DirectMailUtil {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun supportDirectMail(intent: Intent, external: Boolean? = null): Boolean {
            val detailStyle = ExtraParser.getIntFromIntent(intent, "detailStyle", 0)
            val isExternal = external ?: intent.getBooleanExtra("external", false)
            return "miappuniverse" == intent.scheme && isExternal && DmDetailStyle.isSupport(detailStyle)
        }
    }
}
