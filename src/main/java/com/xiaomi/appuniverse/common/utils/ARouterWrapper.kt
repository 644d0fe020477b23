package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.AppGlobals

import com.alibaba.android.arouter.launcher.ARouter

/**
 * ARouter简单封装
 */
class ARouterWrapper {
    companion object {
        fun getInstance(): ARouter {
                // The call with the app context runs on every call, before the value is returned.
                ARouter.init(AppGlobals.getContext())
                return ARouter.getInstance()
            }
    }
}
