package com.xiaomi.appuniverse.common.network.retrofit.response.bean

/**
 * @description: jsInterface配置
 */
enum class JsInterfaceConfig(val configValue: Int) {
    // 禁止暴露jsInterface
    FORBIDDEN_JS_INTERFACE(0),

    // 允许暴露部分jsInterface
    ALLOW_PART_JS_INTERFACE(1),

    // 允许暴露所有jsInterface
    ALLOW_ALL_JS_INTERFACE(2),
}
