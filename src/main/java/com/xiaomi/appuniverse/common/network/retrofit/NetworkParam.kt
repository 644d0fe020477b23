package com.xiaomi.appuniverse.common.network.retrofit

/**
 * How NetworkManager builds the client of one service api: a download channel name adds download
 * progress reporting to the client, and coroutine apis get the coroutine call adapter instead of
 * the RxJava one.
 */
class NetworkParam(
    val downloadChannelName: String? = null,
    isCoroutine: Boolean = false
) {
    val useCoroutine: Boolean = isCoroutine
}
