package com.xiaomi.appuniverse.common.component.downloadbutton

import android.view.View

/**
 *  Listener notified when the launch button is clicked.
 */
interface LaunchListener {

    /*
    @Param isStartAppSuccess  Whether the app was started successfully
     */
    fun onClick(v: View?, isStartAppSuccess: Boolean)

}
