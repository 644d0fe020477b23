/*
 * Install button that shows the standard install label and inherits everything else from
 * CommonAreaView.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.content.Context
import com.xiaomi.appuniverse.R

class DefaultButton(context: Context, config: ActionContainerConfig) :
    CommonAreaView(context, config) {

    fun rebind() {
        setItemsTextViewText(R.string.btn_install)
    }
}
