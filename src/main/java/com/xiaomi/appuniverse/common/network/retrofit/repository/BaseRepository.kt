/*
 * Provides Rx and blocking request helpers over Retrofit, plus an extension that copies a response
 * body to a file. The two CommonServiceApi instances share the constructor's ParamConfig, differ
 * only in base URL, and are built on first use. Both helpers pass the Response through
 * ApiResponseFunc, so async and sync calls unwrap it the same way.
 */
package com.xiaomi.appuniverse.common.network.retrofit.repository

import com.xiaomi.appuniverse.common.network.connection.ConnectionException
import com.xiaomi.appuniverse.common.network.retrofit.ApiResponseFunc
import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager
import com.xiaomi.appuniverse.common.network.retrofit.api.rx.CommonServiceApi
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.ParamConfig
import com.xiaomi.appuniverse.util.Constants
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

open class BaseRepository(private var paramConfig: ParamConfig = ParamConfig()) {
    val commonServiceApi: CommonServiceApi by lazy {
        NetworkManager.getServiceApi(CommonServiceApi::class.java, paramConfig = paramConfig)
    }

    val explorerCommonServiceApi: CommonServiceApi by lazy {
        NetworkManager.getServiceApi(CommonServiceApi::class.java, Constants.EXPLORER_MARKET_URL_BASE,
                paramConfig)
    }

    protected fun <T> doApiRequest(observable: Single<Response<T>>,
                                   observeOnMain: Boolean = true, doOnSubscribeAction: () -> Unit = {}): Single<T> {
        // doOnSubscribe sits after subscribeOn, so the action runs on the subscribing thread
        // before the request moves to the io scheduler.
        var requestObservable = observable
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { doOnSubscribeAction() }
            .map(ApiResponseFunc())
        // With observeOnMain false, results arrive on the io thread that ran the request.
        if (observeOnMain) {
            requestObservable = requestObservable.observeOn(AndroidSchedulers.mainThread())
        }
        return requestObservable
    }

    @Throws(ConnectionException::class, IOException::class)
    fun <T> doSyncRequest(call: Call<T>): T {
        // execute() blocks the calling thread and throws IOException on transport failure, so this
        // must not run on the Android main thread.
        val response = call.execute()
        return ApiResponseFunc<T>().apply(response)
    }
}

fun ResponseBody.writeResponseBodyToDisk(saveFilePath: String): Boolean {
    try {
        val futureStudioIconFile = File(saveFilePath)

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {
            val fileReader = ByteArray(4096)

            contentLength()

            inputStream = byteStream()
            // Opening the stream creates or truncates the target file, even if the null check
            // below then returns false.
            outputStream = FileOutputStream(futureStudioIconFile)

            if (inputStream == null) {
                return false
            }

            while (true) {
                // Copies in chunks of at most 4096 bytes. A 10000-byte body might read 4096, 4096
                // and 1808 bytes, then -1 at the end of the stream.
                val read = inputStream.read(fileReader)

                if (read == -1) {
                    break
                }

                outputStream.write(fileReader, 0, read)
            }

            outputStream.flush()

            return true
        } catch (e: IOException) {
            return false
        } finally {
            inputStream?.close()

            outputStream?.close()
        }
    } catch (e: IOException) {
        // Catches an IOException thrown by close() in the inner finally, so that failure also
        // yields false.
        return false
    }

}
