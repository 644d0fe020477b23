/*
 * Builds one Retrofit service of a caller-chosen interface against the market base URL, tagged
 * with a channel name, when the repository is constructed. It also offers an Rx pipeline that
 * fetches a response body and streams it to a file before handing it to main-thread subscribers.
 */
package com.xiaomi.appuniverse.common.network.retrofit.repository

import com.xiaomi.appuniverse.common.network.retrofit.ApiResponseFunc
import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager
import com.xiaomi.appuniverse.common.network.retrofit.NetworkParam
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.ParamConfig
import com.xiaomi.appuniverse.util.Constants
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Response

open class BaseDownloadRepository<T>(clazz: Class<T>, channelName: String?) {
    protected val downloadApi =
            NetworkManager.getServiceApi(clazz, Constants.MARKET_URL_BASE, ParamConfig(),
                    NetworkParam(channelName))

    /**
     * The method's T, bound to ResponseBody, shadows the class's T. The disk write in doOnSuccess
     * runs before observeOn, so it stays on the io thread.
     */
    protected fun <T: ResponseBody> downloadApiRequest(observable: Single<Response<T>>, saveFilePath: String) =
            observable
                    .subscribeOn(Schedulers.io())
                    .map(ApiResponseFunc())
                    .doOnSuccess {
                        it.writeResponseBodyToDisk(saveFilePath)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
}
