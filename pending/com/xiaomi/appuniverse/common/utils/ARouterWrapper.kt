package com.xiaomi.appuniverse.common.utils

import com.xiaomi.appuniverse.AppGlobals

import j.a.a.a.b.a_2

/**
 * ARouter简单封装
 */
class ARouterWrapper {
    companion object {
        val instance: a_2
            get() {
                // The call with the app context runs on every read of instance, before the value
                // is returned.
                a_2.a(AppGlobals.getContext())
                return a_2.b()
            }
    }
}
