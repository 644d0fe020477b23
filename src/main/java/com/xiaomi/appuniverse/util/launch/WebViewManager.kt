/*
 * Builds one spare CommonWebView ahead of time and hands it out once. prepareWebView moves through
 * an ordered integer state. While the WebView provider is not yet held, it fetches the provider by
 * reflection on a background task. It then queues a main-thread idle handler that builds the
 * WebView inside a MutableContextWrapper and stores it behind a SoftReference. getWebView takes
 * that instance under webViewLock and points its wrapper at the caller's context, and attempts are
 * counted across calls until RETRY_COUNT ends them with WEBVIEW_ERROR.
 */
package com.xiaomi.appuniverse.util.launch

import android.content.Context
import android.content.MutableContextWrapper
import android.os.Looper
import android.os.MessageQueue
import androidx.annotation.IntDef
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.webview.CommonWebView
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ReflectUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import java.lang.ref.SoftReference

object WebViewManager {
    private const val TAG = "WebViewManager"

    /**
     * WebView创建失败重试次数
     */
    private const val RETRY_COUNT = 3

    /**
     * webViewRef锁
     */
    private val webViewLock = Any()

    /**
     * 预创建的WebView，取出后即清除
     */
    @Volatile
    private var webViewRef: SoftReference<CommonWebView>? = null

    /**
     *    创建webview状态
     */
    @WebViewCreateState
    @Volatile
    private var webViewCreateState =
        WebViewCreateState.UNINITIALIZED

    /**
     * Incremented by each prepareWebView pass that gets past the early returns, including delayed
     * re-runs; nothing resets it.
     */
    @Volatile
    private var webViewCreatedRetryCount = 0

    /**
     * Result of the reflective getProvider call; while it stays null after the lookup,
     * prepareWebView polls instead of creating the WebView.
     */
    @Volatile
    private var webViewFactoryProvider: Any? = null

    /**
     * Added to the main looper's queue, so it runs on the main thread once that thread is idle;
     * returning false removes it after that single run.
     */
    private var webViewCreatedIdleHandler = MessageQueue.IdleHandler {
        // 主线程空闲时创建WebView，只执行一次
        webViewRef = SoftReference(CommonWebView(MutableContextWrapper(AppGlobals.getContext())))
        webViewCreateState = WebViewCreateState.WEBVIEW_CREATED
        false
    }

    private fun checkWebViewProviderState(): Boolean {
        // True once a provider is held or the state has passed WEBVIEW_PROVIDER_ERROR, so only
        // UNINITIALIZED or an earlier provider failure lets the lookup run again.
        return webViewFactoryProvider != null || webViewCreateState > WebViewCreateState.WEBVIEW_PROVIDER_ERROR
    }

    private fun isDelayCreateWebView(@WebViewCreateState webViewCreateState: Int): Boolean {
        // True when the provider lookup is running or has finished without a result, e.g. state
        // WEBVIEW_PROVIDER_CREATED with a null provider.
        return webViewFactoryProvider == null && webViewCreateState > WebViewCreateState.WEBVIEW_PROVIDER_ERROR
    }

    fun getWebView(ctx: Context): CommonWebView? {
        return synchronized(webViewLock) {
            var webView: CommonWebView? = null
            // The referent may already be cleared by the GC or by an earlier call, in which case
            // null is returned.
            webViewRef?.get()?.also {
                // The idle handler builds the view with a MutableContextWrapper, so its base
                // context can be swapped to the caller's context here.
                webView = it
                (it.context as MutableContextWrapper).baseContext = ctx
                // Only the referent is cleared; webViewRef itself stays non-null, so later
                // prepareWebView calls return at their first check.
                webViewRef?.clear()
            }
            webView
        }
    }

    @Synchronized
    fun initWebViewProvider() {
        try {
            if (checkWebViewProviderState()) {
                return
            }
            webViewCreateState = WebViewCreateState.WEBVIEW_PROVIDER_CREATING
            // If this class is not found, the state still moves to WEBVIEW_PROVIDER_CREATED with
            // no provider.
            val webViewFactoryClass = ReflectUtils.getClass("android.webkit.WebViewFactory")
            if (webViewFactoryClass != null) {
                webViewFactoryProvider = ReflectUtils.invokeObjectDeclared(
                    webViewFactoryClass,
                    webViewFactoryClass,
                    "getProvider",
                    "()Landroid/webkit/WebViewFactoryProvider;"
                )
            }
            webViewCreateState = WebViewCreateState.WEBVIEW_PROVIDER_CREATED
        } catch (e: Exception) {
            // This state sits below WEBVIEW_PROVIDER_CREATING, which lets a later prepareWebView
            // call retry the lookup.
            webViewCreateState = WebViewCreateState.WEBVIEW_PROVIDER_ERROR
            Log.e(TAG, e)
        }
    }

    @Synchronized
    fun prepareWebView(isDelayInit: Boolean = false) {
        if (webViewRef != null) {
            return
        }
        Log.i(
            TAG, "prepareWebView isDelayInit = $isDelayInit " +
                    ", webViewCreateState = $webViewCreateState " +
                    ", webViewCreatedRetryCount = $webViewCreatedRetryCount"
        )
        if (webViewCreatedRetryCount >= RETRY_COUNT) {
            if (webViewRef == null) {
                webViewCreateState = WebViewCreateState.WEBVIEW_ERROR
            }
            return
        }
        // WEBVIEW_CREATING or WEBVIEW_CREATED means the idle handler is queued or has run; only a
        // delayed re-run passes this guard.
        if (webViewCreateState > WebViewCreateState.WEBVIEW_ERROR && !isDelayInit) {
            return
        }
        // Trace where the lookup finds no provider: pass 1 counts 1 and starts the async lookup,
        // which ends in WEBVIEW_PROVIDER_CREATED; passes 2 and 3 count 2 and 3 and each reschedule
        // after 200 ms; pass 4 hits the limit and sets WEBVIEW_ERROR.
        webViewCreatedRetryCount++
        if (isDelayCreateWebView(webViewCreateState)) {
            ThreadUtils.runInAsyncTaskDelayed({ prepareWebView(true) }, 200)
            return
        }
        if (webViewFactoryProvider != null) {
            webViewCreateState = WebViewCreateState.WEBVIEW_CREATING
            // The WebView itself is built later on the main thread, at its next idle moment, not
            // inside this call.
            Looper.getMainLooper().queue.addIdleHandler(webViewCreatedIdleHandler)
        } else if (webViewCreateState <= WebViewCreateState.WEBVIEW_PROVIDER_ERROR) {
            // The lookup runs off the caller's thread, and the follow-up pass re-enters with
            // isDelayInit false.
            ThreadUtils.runInAsyncTask {
                initWebViewProvider()
                prepareWebView(false)
            }
        }
    }


    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
    @IntDef(
        WebViewCreateState.UNINITIALIZED,
        WebViewCreateState.WEBVIEW_PROVIDER_ERROR,
        WebViewCreateState.WEBVIEW_PROVIDER_CREATING,
        WebViewCreateState.WEBVIEW_PROVIDER_CREATED,
        WebViewCreateState.WEBVIEW_ERROR,
        WebViewCreateState.WEBVIEW_CREATING,
        WebViewCreateState.WEBVIEW_CREATED
    )
    /**
     * Values are ordered so comparisons such as > WEBVIEW_PROVIDER_ERROR select every later stage;
     * SOURCE retention keeps the annotation out of the compiled class.
     */
    annotation class WebViewCreateState {
        companion object {
            const val UNINITIALIZED = 0
            const val WEBVIEW_PROVIDER_ERROR = 1
            const val WEBVIEW_PROVIDER_CREATING = 2
            const val WEBVIEW_PROVIDER_CREATED = 3
            const val WEBVIEW_ERROR = 4
            const val WEBVIEW_CREATING = 5
            const val WEBVIEW_CREATED = 6
        }
    }
}
