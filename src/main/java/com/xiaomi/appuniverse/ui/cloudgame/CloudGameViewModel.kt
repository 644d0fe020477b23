/*
 * Fetches one fixed app's info from the server on the IO dispatcher and publishes it through
 * liveData, which observers watch until they are detached with removeObservers.
 */
package com.xiaomi.appuniverse.ui.cloudgame

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.xiaomi.appuniverse.business_ui.base.BaseViewModel
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CloudGameViewModel : BaseViewModel() {

    val liveData = MutableLiveData<AppInfo?>()

    fun fetchCloudGameAppInfoData() {
        viewModelScope.launch {
            val info = withContext(Dispatchers.IO) {
                try {
                    AppInfo.getFromServer("1452967", "com.cloudgame.plugin.mi")
                } catch (e: Exception) {
                    Log.e(TAG, "fetch data exception: ", e)
                    null
                }
            }
            // Assigned on the main thread after withContext returns, so observers get null
            // whenever the fetch threw.
            liveData.value = info
        }
    }

    fun removeObservers(owner: LifecycleOwner) {
        liveData.removeObservers(owner)
    }

    companion object {
        private const val TAG = "CloudGameViewModel"
    }
}
