/*
 * Callback reporting whether the soft keyboard is open, with its height.
 */
package com.xiaomi.appuniverse.util

interface OnSoftInputChangedListener {
    fun onSoftInputChanged(isOpen: Boolean, height: Int)
}
