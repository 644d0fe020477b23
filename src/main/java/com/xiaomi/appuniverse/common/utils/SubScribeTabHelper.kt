/*
 * Reports an exposure of the game subscribe tab for the current gameSubscribeAppId. At most one
 * request is in flight at a time. Callers set gameSubscribeAppId before posting. A response code
 * of 0 marks that id as reported so it is never posted again by this instance. Every outcome
 * releases the subscription, so a later call can retry after a failure.
 */
package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class SubScribeTabHelper {
    private var gameSubscribeTabDisposable: Disposable? = null
    var gameSubscribeAppId = ""
    /**
     * Ids reported with code 0, kept in memory for this instance only.
     */
    private val gameSubscribeExposureMap = HashMap<String, Boolean>()

    fun postGameSubscribeTabExposure() {
        // Skipped for an empty id, an id already reported, or while a request is pending.
        if (!TextUtils.isEmpty(gameSubscribeAppId) &&  gameSubscribeExposureMap[gameSubscribeAppId] != true && gameSubscribeTabDisposable == null) {
            gameSubscribeTabDisposable = DefaultRepository().exposureGameSubscribeTab(gameSubscribeAppId)
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer<JSONObject> { jsonObject ->
                    jsonObject.optInt("code", 1).apply {
                        if (this == 0) {
                            gameSubscribeExposureMap[gameSubscribeAppId] = true
                        } else {
                            Log.e(TAG, "code:" + this + " message:" + jsonObject.optString("message", "error"))
                        }
                    }
                    // Cleared after either outcome, so the next post is not blocked by the
                    // pending-request check.
                    releaseGameSubscribeTabDisposable()
                }, Consumer<Throwable> { e ->
                    Log.e("gameSubscribeTabExposure", e.toString())
                    releaseGameSubscribeTabDisposable()
                })
        }
    }

    fun releaseGameSubscribeTabDisposable() {
        if (gameSubscribeTabDisposable != null ) {
            if (!gameSubscribeTabDisposable!!.isDisposed) {
                gameSubscribeTabDisposable!!.dispose()
            }
        }
        // Nulled even when already disposed, which re-enables posting.
        gameSubscribeTabDisposable = null
    }

    companion object {
        const val TAG = "SubScribeTabHelper"
    }
}
