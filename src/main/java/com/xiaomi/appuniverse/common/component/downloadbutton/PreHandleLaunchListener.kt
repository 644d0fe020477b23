/*
 * A single-method callback that is given the clicked view, possibly null, and returns a Boolean.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.view.View

interface PreHandleLaunchListener {
    fun shouldInterrupt(v: View?): Boolean
}
