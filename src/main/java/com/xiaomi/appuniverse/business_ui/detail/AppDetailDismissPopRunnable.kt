/*
 * Runnable that dismisses the popup held in a shared Ref.ObjectRef; the ref's element is read only
 * when run, so whichever popup was assigned last is the one closed.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.widget.CommonPopWindow
import kotlin.jvm.internal.Ref

class AppDetailDismissPopRunnable(
        private val commonPopWindow: Ref.ObjectRef<CommonPopWindow>
) : Runnable {
    override fun run() {
        commonPopWindow.element.dissmiss()
    }
}
