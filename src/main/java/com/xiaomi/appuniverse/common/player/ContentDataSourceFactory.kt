/*
 * Gives ExoPlayer a factory that creates data sources which read content URIs through the given
 * context.
 */
package com.xiaomi.appuniverse.common.player

import android.content.Context

import com.google.android.exoplayer2.upstream.ContentDataSource
import com.google.android.exoplayer2.upstream.DataSource

class ContentDataSourceFactory(private val context: Context) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        return ContentDataSource(context)
    }
}
