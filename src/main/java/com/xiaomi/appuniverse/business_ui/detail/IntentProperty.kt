/*
 * Exposes the fragment's intent as a mutable property reference: get reads the intent from the
 * receiver fragment, and set casts the new value to Intent before assigning it.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class IntentProperty(fragment: AppDetailPreFragment) : MutablePropertyReference0Impl(fragment, AppDetailPreFragment::class.java, "intent", "getIntent()Landroid/content/Intent;", 0) {
    override fun get(): Any? {
        return (this.receiver as AppDetailPreFragment).intent
    }

    /**
     * A null or non-Intent value makes this cast throw.
     */
    override fun set(value: Any?) {
        (this.receiver as AppDetailPreFragment).intent = value as Intent
    }
}
