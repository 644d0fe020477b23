/*
 * Click handler for one chooser item: runs its target with the intent it was built with, then
 * notifies the optional callback.
 */
package com.miui.share.chooser

import android.content.Intent
import android.view.View
import com.miui.share.InnerClickListener
import com.miui.share.ShareTarget

internal class ShareTargetClickListener(private val target: ShareTarget, private val intent: Intent, private val callback: InnerClickListener?) : View.OnClickListener {
    override fun onClick(v: View) {
        target.execute(intent)
        callback?.onInnerClick()
    }
}
