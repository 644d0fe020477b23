/*
 * Builds the response callback for a request task. The callback ignores its string argument and,
 * on the main dispatcher, drops responses that isFirstPageRepeatRefresh flags. Otherwise it tells
 * finalResponseListener whether data arrived, then parses the data when it is non-null or calls
 * loadFailed when it is null.
 */
package com.xiaomi.appuniverse.business_ui.base

import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun NativeFeedFragment.nativeFeedResponseHandler(
    responseTask: ResponseTask
): (String, JSONObject?) -> Unit = { _, responseData ->
    launch(Dispatchers.Main) {
        Log.d("NativeFeedFragment", "handle response data ${responseTask.requestApi}")
        if (isFirstPageRepeatRefresh(responseData)) {
            Log.d("NativeFeedFragment", "Repeat refresh error!")
        } else {
            if (finalResponseListener != null) {
                Log.d(
                    "NativeFeedFragment",
                    "Handle response data ${responseData != null} , " +
                            "requestApi is  ${responseTask.requestApi}"
                )
                // Passes true for any non-null response and false for null, before the response is
                // parsed.
                finalResponseListener?.invoke(responseData != null)
            }

            responseData?.let {
                parseResponseData(it)
            } ?: loadFailed()
        }
    }
}
