/*
 * Returns the instance itself as its shallow clone unless a subclass overrides this.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.data.ShallowCloneable

abstract class BaseResult : ShallowCloneable {
    override fun shallowClone(): ShallowCloneable {
        return this
    }
}
