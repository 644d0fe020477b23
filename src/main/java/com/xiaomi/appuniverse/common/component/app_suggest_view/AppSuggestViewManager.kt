/*
 * Shared registry that tracks the suggestion view most recently recorded and its adapter position.
 * It also keeps the view and position last recorded on entering a detail page. Both views are held
 * only through WeakReference.
 */
package com.xiaomi.appuniverse.common.component.app_suggest_view

import android.view.View
import java.lang.ref.WeakReference

class AppSuggestViewManager {
    private var recordView: WeakReference<View>? = null
    fun recordNewGoneOldView(newView: View?, newPosition: Int) {
        // Recording the same position again does nothing, so the row already shown is not hidden.
        // A null newView still updates recordPos but keeps the old reference.
        if (recordPos != newPosition) {
            //把原来显示的关掉，记录新的
            if (recordView != null) {
                val oldView = recordView!!.get()
                oldView?.setVisibility(View.GONE)
            }

            if (newView != null) {
               recordView = WeakReference<View>(newView)
            }
            recordPos = newPosition
        }
    }

    /**
     * -1 means nothing has been recorded yet, so the first call at any adapter position proceeds.
     */
    var recordPos: Int = -1

    //记录上一次进入详情页的view和位置
    private var enterDetailView: WeakReference<View>? = null
    /**
     * Null when nothing has been recorded or the view has been collected.
     */
    val recordEnterDetailView: View?
        get() = if (enterDetailView != null) enterDetailView!!.get() else null

    var lastEnterDatailPos: Int = -1
    /**
     * Follows the same position and null rules as recordNewGoneOldView, but hides nothing.
     */
    fun recordEnterDetailView(newView: View?, newPosition: Int) {
        if (lastEnterDatailPos != newPosition) {
            if (newView != null) {
                enterDetailView = WeakReference<View>(newView)
            }
            lastEnterDatailPos = newPosition
        }
    }

    companion object {
        /**
         * The one shared instance, created when the holder object is first accessed.
         */
        val instance: AppSuggestViewManager = SingletonHolder.holder
    }

    private object SingletonHolder {
        val holder: AppSuggestViewManager = AppSuggestViewManager()
    }
}
