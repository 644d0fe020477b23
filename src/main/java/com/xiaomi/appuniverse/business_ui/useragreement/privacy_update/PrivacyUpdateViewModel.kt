/*
 * Compares the privacy agreement version saved in preferences with the one the server reports, and
 * tells observers when they differ. checkPrivacyUpdate runs on the IO dispatcher, sends the saved
 * version with the base request parameters and reads privacyConfig from the reply. On the first
 * run it only saves the server version. A missing or unchanged version ends the check quietly;
 * otherwise a PrivacyUpdateData is posted on the main thread. The saved version is not changed
 * when an update is posted here.
 */
package com.xiaomi.appuniverse.business_ui.useragreement.privacy_update

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class PrivacyUpdateViewModel : ViewModel() {
    /**
     * Receives the server version and description only when they differ from a version already
     * saved; it is set only from the main thread.
     */
    val privacyUpdateData = MutableLiveData<PrivacyUpdateData>()

    fun checkPrivacyUpdate() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The default -1 means no version has been saved yet, which the first-run branch
                // below relies on.
                val currentPrivacyVersion: Int =
                    PrefUtils.getInt("pref_privacy_version", -1)
                Log.i("PrivacyUpdateHelper", "currentPrivacyVersion = $currentPrivacyVersion")

                val params = Parameter.getBaseParameters()
                params.put("privacyVersion", currentPrivacyVersion)

                val response =
                    CoroutineRepository.getPrivacyUpdateResponse(params)
                // A reply that is not a JSONObject throws here and is handled by the catch block,
                // so nothing is posted.
                val result = response as JSONObject
                val config = result.optJSONObject("privacyConfig")
                // Yields 0 when privacyConfig or its version field is missing.
                val serverPrivacyVersion = config?.optInt("privacyAgreementVersion", 0) ?: 0
                Log.i("PrivacyUpdateHelper", "serverPrivacyVersion = $serverPrivacyVersion")
                // On the first run the server version is saved without showing anything. For
                // example, with nothing saved and the server at 3, 3 is stored; if the server
                // later reports 4, the check posts (4, description).
                if (currentPrivacyVersion == -1) {
                    PrefUtils.setInt("pref_privacy_version", serverPrivacyVersion)
                    if (!PrefUtils.getBoolean("pref_privacy_already_confirm", false)) {
                        trackExposeEvent(
                            "privacy_already_confirm",
                            -1
                        )
                    }
                    Log.i("PrivacyUpdateHelper", "first init, return")
                    return@launch
                }
                // A server value of 0 means no usable version, so it is never treated as an
                // update.
                if (serverPrivacyVersion == 0 || serverPrivacyVersion == currentPrivacyVersion) {
                    Log.i("PrivacyUpdateHelper", "known version, return")
                    return@launch
                }
                val message: String = config?.optString("privacyAgreementDescription")
                    ?: let {
                        Log.i("PrivacyUpdateHelper", "empty message, return")
                        return@launch
                    }
                // post the result on the main thread
                launch(Dispatchers.Main) {
                    privacyUpdateData.value = PrivacyUpdateData(serverPrivacyVersion, message)
                }
            } catch (e: Exception) {
                // Any failure, whether a network error or a parse or cast error, is only logged,
                // and observers get no value.
                Log.e("PrivacyUpdateHelper", e)
            }
        }
    }
}
