/*
 * A process-wide observable mute flag that starts muted and flips on each switchMuteState call.
 */
package com.xiaomi.appuniverse.common.player

import androidx.lifecycle.MutableLiveData

object MuteStateManager : MutableLiveData<Boolean>() {
    init {
        value = true
    }

    fun getMuteState(): Boolean {
        // The value is non-null because init stores true; switchMuteState uses setValue, so it
        // must be called on the main thread.
        return value!!
    }

    fun switchMuteState() {
        this.value = !getMuteState()
    }
}
