/*
 * Records the configuration's orientation and dispatches each real change.
 * checkIfOrientationChanged stores the previous and current values and calls this handler's own
 * portrait or landscape hook. When shouldNotifySubWidget is overridden to return true, it then
 * walks the tree from getRootView and calls the same hook on every view that implements
 * IOrientationHandler. The query methods report whether a change from a known orientation happened
 * and what the previous orientation was.
 */
package com.xiaomi.appuniverse.ui.orientation

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup

import com.xiaomi.appuniverse.util.DeviceUtils

abstract class OrientationHandler(context: Context?) : IOrientationHandler {

    /**
     * Both start undefined, so the first check only fills curOrientation, and prevOrientation
     * stays undefined.
     */
    private var curOrientation = Configuration.ORIENTATION_UNDEFINED
    private var prevOrientation = Configuration.ORIENTATION_UNDEFINED

    private var isPortrait = true

    init {
        isPortrait = DeviceUtils.isScreenOrientationPortrait(context?.resources?.configuration)
    }

    open fun shouldNotifySubWidget() = false

    open fun getRootView(): View? = null

    /**
     * Any value other than portrait or landscape, such as undefined, calls neither hook.
     */
    private fun handleOnOrientationChanged(handler: IOrientationHandler) {
        if (curOrientation == Configuration.ORIENTATION_PORTRAIT) {
            handler.handleOnPortrait()
        } else if(curOrientation == Configuration.ORIENTATION_LANDSCAPE){
            handler.handleOnLandscape()
        }
    }

    /**
     * Depth-first: a ViewGroup that implements the interface is notified before its children.
     */
    private fun notifySubWidgetIfNeeded(view: View?) {
        if (view is IOrientationHandler) {
            handleOnOrientationChanged(view)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val child = view.getChildAt(index)
                notifySubWidgetIfNeeded(child)
            }
        }
    }

    /**
     * An unchanged orientation returns early, so configuration changes that keep the orientation
     * notify no one.
     */
    fun checkIfOrientationChanged(config: Configuration) {
        if (curOrientation == config.orientation) {
            return
        }

        prevOrientation = curOrientation
        curOrientation = config.orientation
        isPortrait = DeviceUtils.isScreenOrientationPortrait(config)

        handleOnOrientationChanged(this)

        if (shouldNotifySubWidget()) {
            notifySubWidgetIfNeeded(getRootView())
        }
    }

    /**
     * Example: undefined to portrait gives false because prev is undefined; portrait to landscape
     * then gives true.
     */
    fun hasOrientationChanged(): Boolean {
        return prevOrientation != Configuration.ORIENTATION_UNDEFINED &&
                prevOrientation != curOrientation
    }

    /**
     * True only when the orientation before the last recorded change was landscape.
     */
    fun isLandscapeBefore(): Boolean {
        return prevOrientation == Configuration.ORIENTATION_LANDSCAPE
    }

    fun isPortrait() = isPortrait

}
