/*
 * Builds parameter maps and passes them to OneTrackAnalyticUtils.trackEvent. Every method except
 * trackLaunchEvent sends under the event name "request", and the case is told apart by the
 * "request_type" or "request_result" key. Some methods wrap their work in GlobalScope.launch so
 * the caller does not wait, while others track on the caller's thread. Methods that take a RefInfo
 * start from createOneTrackParams(refInfo) and silently drop the event when that returns null.
 * There is no shared state, because each call builds its own map.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import android.content.Intent
import android.os.SystemClock
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ExceptionUtils
import java.util.HashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Util use for track request.
 */
class OneTrackRequestUtil {

    companion object {

        /**
         * The caller's map is handed to the coroutine without being copied, so changing it after
         * this call can alter what gets tracked.
         */
        fun trackRequestEventAsync(params: HashMap<String, Any?>) {
            GlobalScope.launch {
                OneTrackAnalyticUtils.trackEvent("request", params)
            }
        }

        @JvmStatic
        fun trackRequestEvent(params: HashMap<String, Any?>) {
            // Tracks at once on the caller's thread, unlike the async variant above.
            OneTrackAnalyticUtils.trackEvent("request", params)
        }

        @JvmStatic
        fun trackGameSubscribePushEvent(ref: String?, packageName: String?, itemName: String?, apkChannel: String?, subscribeMode: String?, requestResult: String?, failReason: Any?) {
            GlobalScope.launch {
                val params = HashMap<String, Any?>()
                params["ref"] = ref
                params["package_name"] = packageName
                params["item_name"] = itemName
                params["apk_channel"] = apkChannel
                params["request_result"] = requestResult
                params["subscribe_type"] = subscribeMode
                // The request_result value decides which extra field is added.
                // "enter_download_process" adds the count of running downloads. The two failure
                // results add failReason. Any other result adds neither.
                if (requestResult == "enter_download_process") {
                    val downloadRunningAppCount: Int = DownloadInstallInfo.getAllRunningApps().size
                    params["download_app_num"] = downloadRunningAppCount
                } else if (requestResult == "update_condition_block") { // game cannot update now
                    params["request_fail_reason"] = failReason
                } else if (requestResult == "enter_download_fail") {
                    params["request_fail_reason"] = failReason
                }
                params["request_type"] = "subscribe_download_push"
                trackRequestEvent(params)
            }
        }

        fun trackNoReceiveUninstallBroadCastEvent(packageName: String?) {
            // A null or empty package name drops the event entirely, with no coroutine launched.
            if (packageName.isNullOrEmpty()) {
                return
            }
            GlobalScope.launch {
                val params = HashMap<String, Any?>()
                params["request_type"] = "no_receive_install_broadcast"
                params["package_name"] = packageName
                OneTrackAnalyticUtils.trackEvent("request", params)
            }
        }

        @JvmStatic
        fun trackRequestCancelEvent(cancelResult: String, openFragmentTime: Long, refInfo: RefInfo) {
            GlobalScope.launch {
                val eventParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                // When createOneTrackParams returns null, nothing is tracked and no error is
                // raised.
                eventParams?.let {
                    it["request_result"] = cancelResult
                    // openFragmentTime must come from SystemClock.elapsedRealtime(), which counts
                    // milliseconds since boot. For example, 10000 captured at open and 12500 now
                    // gives a duration of 2500.
                    val duration = SystemClock.elapsedRealtime() - openFragmentTime
                    it["duration"] = duration
                    OneTrackAnalyticUtils.trackEvent("request", it)
                }
            }
        }

        /**
         * This overloads trackRequestEvent by its parameter list, and Java callers see it as a
         * separate static method. The body mirrors trackRequestCancelEvent.
         */
        @JvmStatic
        fun trackRequestEvent(requestResult: String, openFragmentTime: Long, refInfo: RefInfo) {
            GlobalScope.launch {
                val eventParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                eventParams?.let {
                    it["request_result"] = requestResult
                    val duration = SystemClock.elapsedRealtime() - openFragmentTime
                    it["duration"] = duration
                    OneTrackAnalyticUtils.trackEvent("request", it)
                }
            }
        }

        /**
         * track FragmentCreate.
         */
        @JvmStatic
        fun trackFragmentCreate(requestResult: String, openFragmentTime: Long, refInfo: RefInfo, firstLoad: Boolean) {
            GlobalScope.launch {
                val eventParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                eventParams?.let {
                    it["request_result"] = requestResult
                    // Same as trackRequestEvent with RefInfo, plus the first_load flag.
                    it["first_load"] = firstLoad
                    val duration = SystemClock.elapsedRealtime() - openFragmentTime
                    it["duration"] = duration
                    OneTrackAnalyticUtils.trackEvent("request", it)
                }
            }
        }

        @JvmStatic
        fun trackActivityCreate(params: HashMap<String, Any?>) {
            OneTrackAnalyticUtils.trackEvent("request", params)
        }

        /**
         * Here the durations are supplied by the caller rather than measured from the clock. The
         * default of 0 is sent whenever a sub-duration is omitted. refInfo comes after the
         * defaulted parameters and has no default, so callers that skip any of them must pass
         * refInfo by name.
         */
        fun trackDataLoadedEventAsync(requestResult: String, cache: Boolean, loadDuration: Long, reqDuration: Long = 0, reqParseDuration: Long = 0, fileLoadDuration: Long = 0, fileParseDuration: Long = 0, refInfo: RefInfo) {
            GlobalScope.launch {
                val eventParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
                eventParams?.let {
                    it["request_result"] = requestResult
                    it["use_cache"] = cache
                    // loadDuration is reported under the same "duration" key that the other
                    // methods fill with elapsed time.
                    it["duration"] = loadDuration
                    it["req_duration"] = reqDuration
                    it["req_parse_duration"] = reqParseDuration
                    it["file_load_duration"] = fileLoadDuration
                    it["file_parse_duration"] = fileParseDuration
                    OneTrackAnalyticUtils.trackEvent("request", it)
                }
            }
        }

        /**
         * Runs synchronously on the caller's thread.
         */
        fun trackFetchVideoScene(curScene: String) {
            val params = HashMap<String, Any?>()
            params["request_type"] = "fetch_cms_video"
            params["request_result"] = curScene
            OneTrackAnalyticUtils.trackEvent("request", params)
        }

        fun trackDownloadVideoScene(curScene: String, url: String?) {
            val params = HashMap<String, Any?>()
            params["request_type"] = "download_cms_video"
            params["download_url"] = url
            params["request_result"] = curScene
            OneTrackAnalyticUtils.trackEvent("request", params)
        }

        @JvmStatic
        fun trackCalendarErrorMsg(exception: Throwable) {
            val params = HashMap<String, Any?>()
            // The first line of stackTraceToString() is the throwable's toString(), which is the
            // class name plus message. split always returns at least one element, so index 0
            // cannot be out of range.
            params["error_message"] = exception.stackTraceToString().split('\n')[0]
            params["request_type"] = "calendar_error_report"
            OneTrackAnalyticUtils.trackEvent("request", params)
        }

        @JvmStatic
        fun trackOpenImeiSettingsActivity(openFrom: String) {
            val params = HashMap<String, Any?>()
            params["request_type"] = "open_imei_setting_activity"
            params["open_from"] = openFrom
            OneTrackAnalyticUtils.trackEvent("request", params)
        }

        @JvmStatic
        fun trackJsInterfaceMethodRequest(intent: Intent?, url: String?, methodName: String, needReportBrowsable: Boolean? = false) {
            // A null intent means nothing is tracked.
            intent?.let {
                val params = HashMap<String, Any?>()
                params["request_type"] = "web_event_method_request"
                val data = intent.data
                if (data != null) {
                    params["message"] = data.toString()

                    // Report whether the intent resolves to a browsable activity
                    if (needReportBrowsable == true) {
                        // The check works on a copy, so the CATEGORY_BROWSABLE added here never
                        // changes the caller's intent.
                        val newIntent = Intent(intent)
                        newIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // is_browsable is only ever put as true. When no activity resolves, the
                        // key is absent rather than false.
                        if (newIntent.resolveActivityInfo(AppGlobals.getPackageManager(), 0) != null) {
                            params["is_browsable"] = true
                        }
                    }
                } else {
                    // No data: report the target component
                    intent.component?.let { component ->
                        params["message"] = component.toString()
                    }
                }
                // A null url leaves the "url" key out of the map instead of storing null.
                url?.let { params["url"] = url }
                params["method"] = methodName
                OneTrackAnalyticUtils.trackEvent("request", params)
            }
        }

        @JvmStatic
        fun trackContentProviderRequest(providerName: String, filePath: String) {
            val params = HashMap<String, Any?>()
            params["request_type"] = "content_provider_request"
            params["item_name"] = providerName
            params["content_provider_path"] = filePath
            OneTrackAnalyticUtils.trackEvent("request", params)
        }

        @JvmStatic
        fun trackLaunchEvent(launchRef: String?, sourcePackage: String?, coldStart: Boolean) {
            GlobalScope.launch {
                val params = HashMap<String, Any?>()
                params["launch_ref"] = launchRef
                params["launch_source_package"] = sourcePackage
                // This is the only method here that uses the "launch" event name instead of
                // "request".
                params["real_launch_type"] = if (coldStart) "cold" else "hot"
                OneTrackAnalyticUtils.trackEvent("launch", params)
            }
        }

        @JvmStatic
        fun trackInstallCommitFailEvent(exception: Exception?, packageName: String?, installType: String) {
            // A null exception sends nothing.
            if (exception == null) {
                return
            }
            val params = HashMap<String, Any?>()
            // Any exception thrown while building or tracking is caught and handed to
            // ExceptionUtils.throwExceptionIfDebug instead of reaching the caller directly.
            try {
                params["package_name"] = packageName
                // javaClass.toString() yields "class " followed by the fully qualified name.
                // trackGetAppInfoFailEvent uses simpleName instead, so error_title differs in form
                // between the two events.
                params["error_title"] = exception.javaClass.toString()
                params["error_message"] = exception.message
                params["error_stack"] = exception.stackTraceToString()
                params["request_type"] = "install_commit_fail"
                params["method"] = installType
                // This calls the map-taking trackRequestEvent, so tracking happens synchronously
                // on the caller's thread.
                trackRequestEvent(params)
            } catch (e: Exception) {
                ExceptionUtils.throwExceptionIfDebug(e)
            }
        }

        @JvmStatic
        fun trackGetAppInfoFailEvent(e: Exception, pageTag: String, ref: String?, packageName: String?) {
            // No try/catch here, unlike trackInstallCommitFailEvent, so a failure while building
            // or tracking propagates to the caller.
            val params = HashMap<String, Any?>()
            params["request_type"] = "get_appinfo_fail"
            params["load_page"] = pageTag
            params["ref"] = ref
            params["package_name"] = packageName
            params["error_title"] = e.javaClass.simpleName
            params["error_message"] = e.message
            params["error_stack"] = e.stackTraceToString()
            OneTrackAnalyticUtils.trackEvent("request", params)
        }

        @JvmStatic
        fun trackDeeplinkRequest(params: HashMap<String, Any?>) {
            // Like trackRequestEventAsync, the caller's map is read later on the coroutine, so it
            // should not be changed after this call.
            GlobalScope.launch {
                OneTrackAnalyticUtils.trackEvent("request", params)
            }
        }
    }
}
