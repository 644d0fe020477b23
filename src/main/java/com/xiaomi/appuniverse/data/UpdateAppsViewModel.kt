/*
 * Exposes the sorted list of apps with pending updates as LiveData. fetchData registers a listener
 * with LocalAppController and starts a forced background update check. Each change notification
 * rebuilds the list on the IO dispatcher and posts it. release must come after fetchData to
 * unregister the listener.
 */
package com.xiaomi.appuniverse.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.xiaomi.appuniverse.business_ui.base.BaseViewModel
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.ui.LocalAppController
import com.xiaomi.appuniverse.ui.UpdateAppsSortHelp
import com.xiaomi.appuniverse.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpdateAppsViewModel : BaseViewModel() {

    companion object {
        private const val TAG = "UpdateAppsViewModel"
    }

    val liveData = MutableLiveData<ArrayList<AppInfo>>()

    /**
     * Set by fetchData, so calling release before fetchData fails with an uninitialized lateinit
     * error. Each fetchData call replaces the stored listener, so release removes only the latest
     * one.
     */
    private lateinit var updateAppsChangedListener: LocalAppManager.AbstractUpdateAppsChangedListener

    /**
     * Packages for which getByPackageName returns null are skipped, so the posted list can be
     * shorter than the update set. postValue is used because this runs off the main thread.
     */
    private fun getCacheUpdateApps(scope: CoroutineScope = viewModelScope) = scope.launch(Dispatchers.IO) {
        val updateApps: List<LocalAppInfo?> = UpdateAppsSortHelp.updateAppsSort(LocalAppController.getInstance().updateApps)
        val updateList = arrayListOf<AppInfo>()
        updateApps.forEach {
            AppInfo.getByPackageName(it?.packageName)?.apply {
                updateList.add(this)
            }
        }
        Log.i(TAG, "getCacheUpdateApps end , updateList.size  = ${updateList.size}")
        liveData.postValue(updateList)
    }

    fun fetchData(coroutineScope: CoroutineScope = viewModelScope) {
        Log.i(TAG, "fetchData")
        updateAppsChangedListener = object : LocalAppManager.AbstractUpdateAppsChangedListener() {
            override fun onUpdateAppsChanged() {
                Log.i(TAG, "onUpdateAppsChanged")
                getCacheUpdateApps()
            }
        }
        LocalAppController.getInstance().addUpdateListener(updateAppsChangedListener)
        coroutineScope.launch(Dispatchers.IO) {
            Log.d(TAG, "force check Update Apps")
            LocalAppManager.getManager().checkUpdateBackground(
                true,
                "app_view_model_update"
            )
        }
    }


    fun release() {
        Log.i(TAG, "release")
        LocalAppController.getInstance().removeUpdateListener(updateAppsChangedListener)
    }
}
