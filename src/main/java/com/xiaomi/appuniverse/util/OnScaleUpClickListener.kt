package com.xiaomi.appuniverse.util

import android.os.Bundle
import android.view.View

/**
 * A click callback that also passes a bundle; the view and the bundle may be null.
 */
fun interface OnScaleUpClickListener {
    fun onClick(v: View?, scaleUpBundle: Bundle?)
}
