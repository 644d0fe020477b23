@file:JvmName("a_2")

package com.chad.library.adapter.base.k

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Passes this group as parent so the root's layout params resolve, but does not attach the view.
 */
fun ViewGroup.getItemView(layoutResId: Int): View = LayoutInflater.from(context).inflate(layoutResId, this, false)
