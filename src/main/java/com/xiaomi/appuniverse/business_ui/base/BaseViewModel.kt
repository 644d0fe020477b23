/*
 * Turns page response JSON into page parameters and native component lists, and runs response
 * handlers one after another. handleResponseData runs one task at a time on the main dispatcher
 * and keeps later tasks in a queue. parseResponse and recordResponsePageInfo both go through each
 * top-level response key. They send some keys to analytics, store others as transmit parameters on
 * the page's RefInfo, and leave some out. Only parseResponse builds components, and it uses card
 * positions gathered earlier through addCardPositionMap.
 */
package com.xiaomi.appuniverse.business_ui.base

import androidx.lifecycle.ViewModel
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.utils.getComponentList
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Coder
import com.xiaomi.appuniverse.util.TextUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingQueue

abstract class BaseViewModel : ViewModel() {
    /**
     * Holds tasks that arrive while another task is running, in arrival order. Each finished task
     * takes one task from the head of the queue.
     */
    private val responseTaskQueue = LinkedBlockingQueue<ResponseTask>()

    @Volatile
    private var currentResponseTask: ResponseTask? = null

    /**
     * Collects card positions over successive addCardPositionMap calls, and a later entry for the
     * same key replaces the earlier one. Every parseResponse call passes the whole map to
     * getComponentList.
     */
    private val cardPositionMap: HashMap<Int, Int> = HashMap()

    fun addCardPositionMap(positionMap: Map<Int, Int>) {
        cardPositionMap.putAll(positionMap)
    }

    fun handleResponseData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        responseTask: ResponseTask,
        action: (String, JSONObject?) -> Unit
    ) {
        // Tasks are handled one at a time on the main thread; later ones wait in the queue
        if (currentResponseTask == null) {
            // This is set before the coroutine is launched, so calls that arrive before it runs
            // see a task in progress and queue their tasks. For example, if A and then B arrive, A
            // is launched and B is queued.
            currentResponseTask = responseTask
            iNativeContext.getUIContext().launch(Dispatchers.Main) {
                action(responseTask.requestApi, responseTask.data)
                // The current task is cleared before the next one is taken, so the recursive call
                // below finds no task in progress and launches the next one. In the example, B
                // starts only after A's action returns.
                currentResponseTask = null
                responseTaskQueue.poll()?.let {
                    handleResponseData(iNativeContext, it, action)
                }
            }
        } else {
            responseTaskQueue.offer(responseTask)
        }
    }

    fun parseResponse(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        page: Int,
        responseJson: JSONObject
    ): List<BaseNativeComponent> {
        var ChildJSONArray: JSONArray? = null
        var childStringList: String? = null

        // Some keys only feed analytics and return early. Every other key yields a value that
        // becomes a transmit parameter unless it is null.
        responseJson.keys().forEach { key: String ->
            val value = when (key) {
                "query_group" -> {
                    iNativeContext.getPageRefInfo()
                        .addLocalOneTrackParams(key, responseJson.optString(key))
                    return@forEach
                }

                "useExpId" -> {
                    val useExpIds = responseJson.optString(key)
                    OneTrackParams.addUseExpId(useExpIds)
                    return@forEach
                }

                "sid" -> responseJson.optString(key)
                "list" -> {
                    // The plain list is kept for component building but is not transmitted.
                    ChildJSONArray = responseJson.optJSONArray(key)
                    return@forEach
                }

                "encryptList" -> {
                    // The encrypted list is kept for decryption and is also transmitted as a raw
                    // string.
                    childStringList = responseJson.optString(key)
                    childStringList
                }

                "hasMore" -> responseJson.optBoolean(key)
                "serverTimestamp" -> {
                    iNativeContext.getPageRefInfo()
                        .addLocalOneTrackParams("rec_time", responseJson.optString(key))
                    return@forEach
                }

                "emptyResult" -> if (page == 0) responseJson.optString(key) else null
                "thumbnail" -> responseJson.optString(key)
                else -> responseJson.get(key)
            }
            // A null value is not stored. emptyResult gives null on any page except 0, so it is
            // transmitted only for the first page.
            value?.let {
                iNativeContext.getPageRefInfo().addTransmitParam(key, it)
            }
        }

        // An encrypted list replaces the plain one
        if (!TextUtils.isEmpty(childStringList)) {
            // A non-empty encrypted list is decrypted and parsed as a JSON array, and it replaces
            // any plain list parsed above.
            ChildJSONArray = JSONArray(Coder.aesDecrypt(childStringList,"AES_KEY_PLACEHOLDER"))
        }
        // If neither list key is present, the array stays null and is passed on as null.
        return getComponentList(iNativeContext, ChildJSONArray, page, cardPositionMap)
    }

    fun recordResponsePageInfo(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        responseJson: JSONObject
    ) {

        // This loop repeats the key handling of parseResponse without building components. Because
        // query_group and emptyResult have no case here, they fall to the else branch and are
        // transmitted raw for every page. list is skipped.
        responseJson.keys().forEach { key: String ->
            val value = when (key) {
                "useExpId" -> {
                    val useExpIds = responseJson.optString(key)
                    OneTrackParams.addUseExpId(useExpIds)
                    return@forEach
                }
                "sid" -> responseJson.optString(key)
                "list" -> {
                    return@forEach
                }

                "encryptList" -> {
                    responseJson.optString(key)
                }

                "hasMore" -> responseJson.optBoolean(key)
                "serverTimestamp" -> {
                    iNativeContext.getPageRefInfo()
                        .addLocalOneTrackParams("rec_time", responseJson.optString(key))
                    return@forEach
                }
                "thumbnail" -> responseJson.optString(key)
                else -> responseJson.get(key)
            }
            value?.let {
                iNativeContext.getPageRefInfo().addTransmitParam(key, it)
            }
        }
    }
}
