/*
 * Exposes a fragment's intent as a mutable property reference whose get and set forward to the
 * fragment held as receiver.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class AppDetailMiniCardIntentProperty(fragment: AppDetailMiniCardFragment) :
    MutablePropertyReference0Impl(
        fragment, AppDetailMiniCardFragment::class.java, "intent",
    "getIntent()Landroid/content/Intent;", 0
) {

    override fun get(): Any? {
        return (receiver as AppDetailMiniCardFragment).intent
    }

    /**
     * The cast throws for null or non-Intent values.
     */
    override fun set(value: Any?) {
        (receiver as AppDetailMiniCardFragment).intent = value as Intent
    }

}
