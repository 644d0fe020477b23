/*
 * Holds helpers for shared-element transitions; generateSharedElementIfSupport returns null for
 * every view, so its callers get no shared element.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElement

class SharedElementAnimatorHelper {
    companion object {
        fun generateSharedElementIfSupport(view: View): SharedElement? {
            return null
        }

        /**
         * Walks up the parent chain until a view implements ISingleSharedElementAnimator, and
         * returns null once it reaches a view with no View parent.
         */
        private fun getSupportSharedElementAnimatorView(view: View): ISingleSharedElementAnimator? {
            if (view is ISingleSharedElementAnimator) return view
            val parent = view.parent as? View?
            return parent?.let { getSupportSharedElementAnimatorView(it) }
        }
    }
}
