/*
 * Opens a WeChat mini program through the WeChat Open SDK from one lazily created instance.
 * Creating that instance builds the IWXAPI and registers the app id, logging only whether
 * registration succeeded. launchMiniProgram rejects a blank id, builds a release-type request and
 * sends it only if WeChat is installed and reports enough API support. It returns false whenever a
 * check fails or sending throws.
 */
package com.xiaomi.appuniverse.ui.splash

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.Log
import kotlin.LazyThreadSafetyMode

class WxLaunchUtil private constructor() {

    companion object {
        private const val TAG = "WXLaunchUtil"
        private const val WX_APPID = "YOUR_WX_APP_ID"

        @JvmStatic
        val Instance: WxLaunchUtil by lazy(LazyThreadSafetyMode.SYNCHRONIZED, {
            WxLaunchUtil()
        })
    }

    private var api: IWXAPI?

    init {
        api = WXAPIFactory.createWXAPI(AppGlobals.getContext(), WX_APPID)
        Log.i(TAG, "registResult:${api?.registerApp(WX_APPID)}")
    }

    fun launchMiniProgram(mpId: String?, mpPath: String?): Boolean {
        if (mpId.isNullOrBlank()) {
            Log.i(TAG, "userName is null")
            return false
        }
        val req = WXLaunchMiniProgram.Req()
        req.userName = mpId
        // A null path leaves the request's default path, so the mini program opens at its start
        // page.
        if (mpPath != null) {
            req.path = mpPath
        }
        Log.i(TAG, "userName:${req.userName}, path:${req.path}")
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        var result = false
        with(api) wxApi@{
            // WeChat client must be installed and new enough to launch mini programs
            if (this == null || !this.isWXAppInstalled || this.wxAppSupportAPI < 620757000) {
                // Leaves only the with block, so result stays false and is still logged and
                // returned.
                return@wxApi
            }
            try {
                result = sendReq(req)
            } catch (e: Throwable) {
                Log.e(TAG, "launchMiniProgram error", e)
            }
        }
        Log.i(TAG, "sendReq result:$result")
        return result
    }

}
