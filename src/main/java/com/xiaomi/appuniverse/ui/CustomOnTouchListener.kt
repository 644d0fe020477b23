/*
 * Callback with a single argument-free touch notification.
 */
package com.xiaomi.appuniverse.ui

interface CustomOnTouchListener {
    //被触摸时的响应方法
    fun onTouch()
}
