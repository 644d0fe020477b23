/*
 * Reports the outcome of a Glide image load as an analytics event. safeUploadImageLoadEvent first
 * picks an upload strategy from network consent, image sampling and a client-config flag. Unless
 * the strategy is NOT_UPLOAD, it launches the upload on a cached-pool dispatcher through
 * GlobalScope. The upload step recovers the DataSource, parses query parameters from a String
 * model and sends one map through OneTrackAnalyticUtils under the name "request". An exception
 * thrown while the strategy is picked or the coroutine is launched is sent as a separate crash
 * event.
 */
package com.xiaomi.appuniverse.util

import android.net.Uri
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.model.ClientConfig
import java.util.concurrent.Executors
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class GlideTraceEventListener {
    companion object {
        const val TAG = "GlideLoad"

        /**
         * Query-parameter keys read from the model URL in uploadImageLoadEvent.
         */
        const val IMAGE_HOST = "imageHost"
        const val IMAGE_LOAD_CONTEXT = "imageLoadContext"
        const val IMAGE_LOAD_METHOD = "imageLoadMethod"
        /**
         * Load-method values; the only one this file compares against is IMAGE_LOAD_METHOD_17, in
         * bySimpleRequestListenerReport.
         */
        const val IMAGE_LOAD_METHOD_1 = "IMAGE_LOAD_METHOD_1"
        const val IMAGE_LOAD_METHOD_2 = "IMAGE_LOAD_METHOD_2"
        const val IMAGE_LOAD_METHOD_3 = "IMAGE_LOAD_METHOD_3"
        const val IMAGE_LOAD_METHOD_4 = "IMAGE_LOAD_METHOD_4"
        const val IMAGE_LOAD_METHOD_5 = "IMAGE_LOAD_METHOD_5"
        const val IMAGE_LOAD_METHOD_6 = "IMAGE_LOAD_METHOD_6"
        const val IMAGE_LOAD_METHOD_7 = "IMAGE_LOAD_METHOD_7"
        const val IMAGE_LOAD_METHOD_8 = "IMAGE_LOAD_METHOD_8"
        const val IMAGE_LOAD_METHOD_9 = "IMAGE_LOAD_METHOD_9"
        const val IMAGE_LOAD_METHOD_10 = "IMAGE_LOAD_METHOD_10"
        const val IMAGE_LOAD_METHOD_11 = "IMAGE_LOAD_METHOD_11"
        const val IMAGE_LOAD_METHOD_12 = "IMAGE_LOAD_METHOD_12"
        const val IMAGE_LOAD_METHOD_13 = "IMAGE_LOAD_METHOD_13"
        const val IMAGE_LOAD_METHOD_14 = "IMAGE_LOAD_METHOD_14"
        const val IMAGE_LOAD_METHOD_15 = "IMAGE_LOAD_METHOD_15"
        const val IMAGE_LOAD_METHOD_16 = "IMAGE_LOAD_METHOD_16"
        const val IMAGE_LOAD_METHOD_17 = "IMAGE_LOAD_METHOD_17"
        const val IMAGE_LOAD_METHOD_18 = "IMAGE_LOAD_METHOD_18"
        const val IMAGE_LOAD_METHOD_19 = "IMAGE_LOAD_METHOD_19"
        const val IMAGE_LOAD_METHOD_20 = "IMAGE_LOAD_METHOD_20"
        const val IMAGE_LOAD_METHOD_21 = "IMAGE_LOAD_METHOD_21"
        const val IMAGE_LOAD_METHOD_22 = "IMAGE_LOAD_METHOD_22"
        const val IMAGE_LOAD_METHOD_23 = "IMAGE_LOAD_METHOD_23"
        const val IMAGE_LOAD_METHOD_24 = "IMAGE_LOAD_METHOD_24"
        const val IMAGE_LOAD_METHOD_25 = "IMAGE_LOAD_METHOD_25"
        const val IMAGE_LOAD_METHOD_26 = "IMAGE_LOAD_METHOD_26"
        const val IMAGE_LOAD_METHOD_27 = "IMAGE_LOAD_METHOD_27"
        const val IMAGE_LOAD_METHOD_28 = "IMAGE_LOAD_METHOD_28"

        /**
         * Every upload launched by safeUploadImageLoadEvent runs here, so the event map is built
         * off the caller's thread; the cached pool creates threads on demand and reuses idle ones.
         */
        private val coroutineDispatcher = Executors.newCachedThreadPool().asCoroutineDispatcher()

        /**
         * The state integer is what the event carries as upload_strategy.
         */
        enum class UploadStrategy(val state: Int) {
            NOT_UPLOAD(0),
            SAMPLE_UPLOAD(1),
            FAIL_UPLOAD(2)
        }

        // Reads the DataSource field of the exception by reflection, falling back to its first cause
        private fun getDataSource(rootE: GlideException?): DataSource? {
            // Any reflection failure is logged and turns into a null result.
            try {
                rootE?.let {
                    // Takes the first declared field whose type is DataSource; when no such field
                    // exists, or it holds null, the safe cast gives null.
                    var dataSource = GlideException::class.java.declaredFields.firstOrNull {
                        it.type == DataSource::class.java
                    }?.let {
                        it.apply {
                            isAccessible = true
                        }.get(rootE)
                    } as? DataSource

                    if (dataSource != null) {
                        return dataSource
                    }

                    // The fallback looks only at the first cause, and only one level deep.
                    val firstCauses = rootE.causes
                    if (firstCauses.isNullOrEmpty()) {
                        return dataSource
                    }

                    // A null first cause, or one that is not a GlideException, ends with null,
                    // because dataSource is already null at this point.
                    val firstCause = firstCauses[0] ?: return dataSource

                    if (firstCause is GlideException) {
                        dataSource =
                            GlideException::class.java.declaredFields.firstOrNull { it.type == DataSource::class.java }
                                ?.let {
                                    it.apply {
                                        isAccessible = true
                                    }.get(firstCause)
                                } as? DataSource
                        return dataSource
                    }

                    return dataSource
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d(TAG, "getDataSource fail!")
            }
            return null
        }

        /**
         * Gives the class name of the first root cause if there is one, else the
         * exception's own class name; null when e is null.
         */
        private fun getGlideExceptionCategory(e: GlideException?): String? {
            // For example, an exception whose root causes start with a java.io.IOException gives
            // "java.io.IOException"; with no root causes it gives the GlideException subclass
            // name.
            return e?.let { glideException ->
                glideException.rootCauses?.takeIf {
                    it.isNotEmpty()
                }?.let {
                    it[0].javaClass.name
                } ?: glideException.javaClass.name
            }
        }

        /**
         * Order matters: missing network consent blocks everything, a sample hit uploads both
         * successes and failures, and FAIL_UPLOAD covers only failures. For example, a failed load
         * with consent, no sample hit and the config flag set gives FAIL_UPLOAD (state 2).
         */
        private fun getUploadStrategy(isLoadSuccess: Boolean): UploadStrategy {
            return if (!UserAgreement.allowConnectNetwork()) {
                UploadStrategy.NOT_UPLOAD
            } else if (MarketUtils.isImageSampleHit()) {
                UploadStrategy.SAMPLE_UPLOAD
            } else if (!isLoadSuccess && ClientConfig.get().isImgLoadFailUploadAll) {
                UploadStrategy.FAIL_UPLOAD
            } else {
                UploadStrategy.NOT_UPLOAD
            }
        }

        /**
         * Uses the same "request" event name as the load events and tells them apart by
         * request_type.
         */
        private fun trackCrashEvent(crashInfo: String?) {
            val eventInfo = hashMapOf<String, Any?>().apply {
                put("request_type", "img_monitor_crash")
                put("error_message", crashInfo)
            }

            OneTrackAnalyticUtils.trackEvent("request", eventInfo)
        }

        private fun GlideRequestEventParams.uploadImageLoadEvent(
            uploadStrategy: UploadStrategy
        ) {
            // On success the caller supplies the source; on failure it is dug out of the exception
            // by reflection.
            val dataSource = if (loadSuccess) {
                this.dataSource
            } else {
                getDataSource(e)
            }

            // Only String models are parsed. For any other model type, the method stays "", the
            // context and host stay null, and is_local_resource stays true.
            val url = model as? String

            var imageLoadMethod = ""
            var imageLoadContext: String? = null
            var imageHost: String? = null
            var isLocalResource = true

            url?.let {
                val paramsHelper = UriUtils.getParameterFetcher(it)
                // A missing load-method parameter is recorded as "0".
                imageLoadMethod = paramsHelper.getString(IMAGE_LOAD_METHOD, "0")
                imageLoadContext = paramsHelper.getString(IMAGE_LOAD_CONTEXT, null)
                // A missing or empty context falls back to the app's context description plus
                // "_default".
                if (imageLoadContext.isNullOrEmpty()) {
                    imageLoadContext =
                        MarketGlideUrl.getContextDesc(MarketApp.getInstance()) + "_default"
                }
                imageHost = Uri.parse(url).host
                // Any URL that is not absolute is counted as a local resource.
                isLocalResource = !UriUtils.isAbsoluteUrl(url)
            }

            // Events from the global listener are dropped when the method is IMAGE_LOAD_METHOD_17;
            // params with isGlobalListener false are sent whatever their method.
            if (isGlobalListener && bySimpleRequestListenerReport(imageLoadMethod)) {
                return
            }

            val eventInfo = hashMapOf<String, Any?>().apply {
                // A non-null model is stored as the object itself; a null model becomes "0".
                put("data_path", model ?: "0")
                put("result", loadSuccess)
                // Stays -1 when the caller gave no duration.
                put("duration", loadDuration)
                put("is_local_resource", isLocalResource)
                put("img_target", target)
                put("data_host", imageHost)
                put("data_source", dataSource?.toString())
                put("upload_strategy", uploadStrategy.state)
                put("load_method", imageLoadMethod)
                put("load_page", imageLoadContext)
                put("is_forground", ActivityMonitor.isApplicationForeground())
                put(
                    "is_downloading",
                    !CollectionUtils.isEmpty(DownloadInstallInfo.getRunningApps())
                )
                // The error fields are added only when an exception is present.
                e?.let {
                    put("error_title", getGlideExceptionCategory(it))
                    put("error_message", it.message)
                    put("error_stack", it.stackTraceToString())
                }
                put("request_type", "image_load_monitor")
            }

            OneTrackAnalyticUtils.trackEvent("request", eventInfo)
        }

        /**
         * Exact, case-sensitive string match.
         */
        fun bySimpleRequestListenerReport(imageMethod: String): Boolean {
            return imageMethod == IMAGE_LOAD_METHOD_17
        }

        /**
         * The strategy check runs on the caller's thread. The try covers only the check and the
         * launch, not the work inside the coroutine.
         */
        fun safeUploadImageLoadEvent(glideParams: GlideRequestEventParams) {
            try {
                val uploadStrategy = getUploadStrategy(glideParams.loadSuccess)
                if (uploadStrategy == UploadStrategy.NOT_UPLOAD) {
                    return
                }
                // The params object is read later on a pool thread, so changes to its var fields
                // made after this call can appear in the event.
                GlobalScope.launch(coroutineDispatcher) {
                    glideParams.uploadImageLoadEvent(uploadStrategy)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                trackCrashEvent(e.message)
            }
        }
    }
}
