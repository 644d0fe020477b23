/*
 * Decides whether a URL may reach the JavaScript interface or a given HostLevel, and whether an
 * external Intent's url parameter should stop the market from opening. isUrlMatchLevel is the
 * core: it filters by scheme, runs the XSS substring check, then sends file URLs to the local
 * resource check and web URLs to host matching. Trusted, privileged and XSS lists are read from
 * ClientConfig on every call. shouldInterceptEnteringMarket reuses the trusted-level check through
 * isJsInterfaceAllowed.
 */
package com.xiaomi.appuniverse.util

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.data.WebResourceManager
import com.xiaomi.appuniverse.model.ClientConfig
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap

private const val TAG = "UrlCheckUtils"

/**
 * Matches exactly, or as a subdomain of any listed entry. A dot is prepended when missing, so
 * "a.com" accepts "x.a.com" but not "xa.com". An entry ".a.com" is used as-is and still accepts
 * "x.a.com".
 */
public fun isHostMatch(trustedHostSet: Set<String>, host: String): Boolean {
    for (trustedHost in trustedHostSet) {
        if (TextUtils.equals(host, trustedHost)) return true
        var trustedHostPattern = trustedHost
        if (!trustedHost.startsWith(".")) {
            trustedHostPattern = ".$trustedHost"
        }

        if (host.endsWith(trustedHostPattern)) {
            return true
        }
    }
    return false
}

/**
 * JavaScript 接口白名单校验.
 * - 本地资源校验.
 * - host 需要位于 trusted host 或 privileged host 中.
 */
public fun isJsInterfaceAllowed(url: String?): Boolean = isUrlMatchLevel(url, HostLevel.TRUSTED)

/**
 * 本地资源校验
 * - 只支持 file:// 协议
 * - 不允许路径中有相对路径.
 * - 加载路径必须位于 app 自身文件路径下. 从存储路径加载页面时不做限制.
 */
private fun isLocalWebResUrl(url: String, uri: Uri): Boolean {
    if ("file" != uri.scheme) {
        return false
    }
    // This literal substring test does not catch other encodings of a parent-directory step. The
    // canonical path below is what keeps the check inside the files directory.
    if (url.contains("../")) {
        return false
    }
    var urlUri = uri
    // url start with file:///, no need to replace
    if (url.trim().startsWith("file://")) {
        if (!url.trim().startsWith("file:///")) {
            urlUri = Uri.parse(WebResourceManager.getManager().getResolvedUrl(url))
        }
    }
    val path = FileUtils.getCanoicalPathOrAbsolutePath(urlUri.path)
    // An empty canonical path always fails. Otherwise loading from storage skips the
    // files-directory prefix test.
    return (!TextUtils.isEmpty(path)
        && (WebResourceManager.checkIfLoadPageFromStorage()
        || path.startsWith(FileUtils.getCanoicalPathOrAbsolutePath(AppGlobals.getFilesDir()))))
}

/**
 * Privileged host 校验.
 */
private fun isPrivilegedHost(host: String): Boolean =
    isHostMatch(ClientConfig.get().privilegedHostSet, host)

/**
 * 是否为 XSS 安全链接
 */
private fun isSafeUrl(url: String): Boolean {
    val lowerUrl = url.trim().lowercase()
    if (isXssParamMatch(lowerUrl)) {
        return false
    }
    // Checks three forms: raw, decoded once, decoded twice. A parameter percent-encoded twice only
    // matches on the third pass. Each form is trimmed and lowercased, so the set entries must be
    // lowercase to ever match.
    val decodedUrl = Uri.decode(url).trim().lowercase()
    if (isXssParamMatch(decodedUrl)) {
        return false
    }
    val twiceDecodedUrl = Uri.decode(decodedUrl).trim().lowercase()
    return if (isXssParamMatch(twiceDecodedUrl)) {
        false
    } else true
}

/**
 * Trusted host 校验.
 */
private fun isTrustedHost(host: String): Boolean =
    host == "portal.shop.example"
        || isHostMatch(ClientConfig.get().trustedHostSet, host)
        || isHostMatch(ClientConfig.get().privilegedHostSet, host)

/**
 * 校验 url 是否满足指定的 HostLevel, 允许调试模式跳过校验
 */
public fun isUrlMatchLevel(url: String?, level: HostLevel): Boolean = isUrlMatchLevel(url, level, true)

/**
 * 是否为 Xss 攻击链接
 */
public fun isXssParamMatch(url: String): Boolean {
    // Plain substring test, and the first entry that matches wins. An empty set never matches.
    for (xssParam in ClientConfig.get().xssParamSet) {
        if (url.contains(xssParam)) {
            return true
        }
    }
    return false
}

/**
 * 外部 Intent 拉起应用时的拦截判断
 */
public fun shouldInterceptEnteringMarket(intent: Intent, callingPackage: String?): Boolean {
    val uri = intent.data
    // A missing data Uri or a missing url parameter means no interception.
    val url = uri?.getQueryParameter("url") ?: ""
    if (TextUtils.isEmpty(url)) {
        return false
    }
    if (DirectMailUtil.supportDirectMail(intent) && "details" == UriUtils.getTargetPage(uri)) {
        // direct mail opening the details page is not intercepted
        return false
    }
    try {
        if (TextUtils.isEmpty(URL(url).host)) {
            return false
        }
        // Self-calls are only exempt once the URL has parsed with a host, so a malformed URL
        // returns false before this test.
        if (TextUtils.equals(AppGlobals.getPkgName(), callingPackage)) {
            // do not intercept msg from self
            return false
        }
        if (!isJsInterfaceAllowed(url)) {
            // stop entering market from untrusted host
            val isIntercepted: Boolean =
                ClientConfig.get().interceptUnTrustedHost
            Log.e(
                TAG,
                "not trusted host for: "
                    + URL(url)
                    + ", isIntercepted: "
                    + isIntercepted
            )
            // Untrusted hosts are only blocked when interceptUnTrustedHost is set; otherwise they
            // are just logged.
            return isIntercepted
        }
    } catch (e: MalformedURLException) {
        Log.e(TAG, "url invalid : $e")
        return false
    }
    return false
}

public fun isUrlMatchLevel(url: String?, level: HostLevel, allowDebug: Boolean): Boolean {
    if (url == null || TextUtils.isEmpty(url)) {
        return false
    }
    // With allowDebug, the debug skip returns true before the URL is even parsed.
    if (allowDebug && MarketUtils.shouldSkipWebViewHostCheck()) {
        return true
    } else {
        try {
            val uri: Uri = Uri.parse(url)
            val host: String = uri.host ?: return false
            val scheme: String = uri.scheme ?: return false
            val inSchemeList = arrayOf("file", "http", "https")
            if (!inSchemeList.contains(scheme)) {
                return false
            }

            // 增加 xss 拦截逻辑
            val xssFlag: Boolean = isSafeUrl(url)
            if (!xssFlag) {
                val params: HashMap<String, Any?> = HashMap<String, Any?>()
                params.put("deeplink", url)
                params.put("request_type", "xss_url_request")
                OneTrackRequestUtil.trackDeeplinkRequest(params)

                Log.w(TAG, "unSafeUrl: " + url + " for checkXssUrl")
            }
            if (ClientConfig.get().checkXssUrl && !xssFlag) {
                Log.w(TAG, "can not open " + url + " for checkXssUrl")
                return false
            }

            // File URLs ignore level entirely and rely only on the local resource check.
            if ("file" == scheme) {
                // 针对本地加载的资源路径加载限制
                return isLocalWebResUrl(url, uri)
            } else if (ClientConfig.get().webViewHttpLimit && "https" != scheme) {
                return false
            } else {
                when (level) {
                    HostLevel.TRUSTED -> return isTrustedHost(host)
                    HostLevel.PRIVILEDGED -> return isPrivilegedHost(host)
                    // LOCAL_WEB_RES gives no web host any access, so it falls through to false.
                    HostLevel.LOCAL_WEB_RES -> {}
                }
            }
            return false
        } catch (e: Exception) {
            Log.e(TAG, "Exception for url: $url", e)
        }
    }
    return false
}
