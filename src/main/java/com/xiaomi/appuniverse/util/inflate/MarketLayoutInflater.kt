/*
 * A LayoutInflater that installs MarketInflateFactory on itself and its clones. It tries framework
 * package prefixes for short tag names before the default lookup.
 */
package com.xiaomi.appuniverse.util.inflate

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

open class MarketLayoutInflater : LayoutInflater {

    companion object {

        /**
         * package prefixes tried when inflating a view by its short name
         */
        private val sClassPrefixList = arrayOf("android.widget.", "android.webkit.", "android.app.")

        fun setMarketInflaterFactoryIfNeed(context: Context) {
            val inflater = LayoutInflater.from(context)
            // LayoutInflater rejects a second factory, so one is installed only when none is set.
            if (inflater.factory2 == null) {
                inflater.factory2 = MarketInflateFactory()
            }
        }
    }

    constructor(context: Context) : super(context) {
        factory2 = MarketInflateFactory()
    }

    /**
     * A fresh instance, so the clone gets its factory from the constructor rather than from this
     * inflater.
     */
    override fun cloneInContext(newContext: Context): LayoutInflater {
        return MarketLayoutInflater(newContext)
    }

    @Throws(ClassNotFoundException::class)
    override fun onCreateView(name: String?, attrs: AttributeSet?): View? {

        // first: add prefix and create view
        for (prefix in sClassPrefixList) {
            try {
                val view: View? = createView(name, prefix, attrs)
                if (view != null) {
                    return view
                }
            } catch (ignore: ClassNotFoundException) {

            }
        }
        return super.onCreateView(name, attrs)
    }

}
