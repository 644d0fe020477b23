/*
 * Makes the whole bottom row a link: a click opens the privacy URL from UserAgreement in a
 * browser, using an intent built by PkgUtils.
 */
package com.xiaomi.appuniverse.ui.permission

import android.content.Context
import android.net.Uri
import android.view.View
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.UserAgreement

class GroupBottomHolder(itemView: View) : PermissionBaseViewHolder<GroupBottomItem>(itemView) {

    /**
     * The listener is set once at construction, and bindDate never changes it, so it stays in
     * place when the holder is rebound.
     */
    init {
        itemView.setOnClickListener {
            startPrivacyDescActivity(mContext)
        }
    }

    override fun bindDate(permissionItem: GroupBottomItem) {

    }

    private fun startPrivacyDescActivity(context: Context) {
        context.startActivity(
            PkgUtils.getBrowserIntent(
                Uri.parse(
                    UserAgreement.getPrivacyUrl()
                )
            )
        )
    }
}
