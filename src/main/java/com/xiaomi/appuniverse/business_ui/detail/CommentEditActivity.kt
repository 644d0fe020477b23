/*
 * Hosts a single `CommentEditFragment` and picks the light or dark theme before the activity is
 * created. The fragment receives a `RefInfo` built from the launching intent and calling package,
 * together with the intent itself.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Bundle
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.SingleTabActivity
import com.xiaomi.appuniverse.ui.StatusBarConfigable
import com.xiaomi.appuniverse.util.DarkUtils

class CommentEditActivity : SingleTabActivity<CommentEditFragment>(), StatusBarConfigable {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before `super.onCreate` so that the chosen theme is already in place when the
        // window and views are created.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_NoTitle, R.style.Phone_Theme_NoTitle_Dark)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateFragment(): CommentEditFragment {
        return CommentEditFragment().apply {
            arguments = Bundle().apply {
                // `callingPackage` is passed in so that `RefInfo` can record which package started
                // this screen.
                putParcelable("refInfo", RefInfo.createFromIntent(intent, callingPackage))
                putParcelable("intent", intent)
            }
        }
    }

    override fun setStatusBarPadding(isEnabled: Boolean) {
        // The fragment sizes its own status bar space (adaptStatusBar), so there is nothing to pad.
    }
}
