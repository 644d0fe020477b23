/*
 * Subclasses BaseDownloadRepository, passing the class and nullable channel name to it.
 */
package com.xiaomi.appuniverse.common.network.retrofit.repository

class DownloadRepository<T> : BaseDownloadRepository<T> {
    constructor(clazz: Class<T>, channelName: String?) : super(clazz, channelName)
}
