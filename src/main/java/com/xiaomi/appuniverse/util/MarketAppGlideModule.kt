/*
 * Configures Glide for the app: a global request listener reports every image load success or
 * failure through GlideTraceEventListener, low-end or Lite devices decode to RGB_565 by default,
 * and connectivity changes are watched by MarketConnectivityMonitor. When the ExperimentManager
 * flag is on, registerComponents swaps Glide's network loader for an OkHttp client built by
 * NetworkManager, so GlideUrl models are fetched as InputStreams through that client.
 */
package com.xiaomi.appuniverse.util

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.manager.ConnectivityMonitor
import com.bumptech.glide.manager.ConnectivityMonitorFactory
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.image.glide.MarketConnectivityMonitor
import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager
import java.io.InputStream

@GlideModule
class MarketAppGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Registered on the builder, so it runs for every request, in addition to any listener set
        // on a single request.
        builder.addGlobalRequestListener(object : RequestListener<Any> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Any>?,
                isFirstResource: Boolean
            ): Boolean {
                // Failure event: the data source is null and the success flag is false. The
                // target's toString is its identifier, or null when Glide gives no target.
                GlideTraceEventListener.safeUploadImageLoadEvent(
                    GlideRequestEventParams(
                        target?.toString(),
                        null,
                        model,
                        e,
                        false
                    )
                )
                // Returning false lets Glide carry on with its normal failure handling, such as
                // showing an error placeholder; the listener only observes.
                return false
            }

            override fun onResourceReady(
                resource: Any?,
                model: Any?,
                target: Target<Any>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                GlideTraceEventListener.safeUploadImageLoadEvent(
                    GlideRequestEventParams(
                        target?.toString(),
                        dataSource,
                        model,
                        null,
                        true
                    )
                )
                // False leaves the resource to be delivered to the target as usual.
                return false
            }
        })

        // RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888. A 1080x1920 bitmap drops
        // from about 8.3 MB to 4.1 MB, at the cost of colour depth. PREFER lets Glide keep
        // ARGB_8888 for images that need alpha.
        if (DeviceUtils.isLowEndDeviceLevel() || DeviceUtils.isMiuiLite()) {
            builder.setDefaultRequestOptions(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
        }
        builder.setConnectivityMonitorFactory(object : ConnectivityMonitorFactory {
            // Glide asks this factory for a monitor and uses the listener to resume requests when
            // connectivity comes back.
            override fun build(ctx: Context, listener: ConnectivityMonitor.ConnectivityListener): ConnectivityMonitor {
                return MarketConnectivityMonitor(ctx, listener)
            }
        })
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)

        // Read only when Glide registers its components, so a change to the flag applies the next
        // time Glide is initialised.
        if (ExperimentManager.glideUseMarketOkHttp()) {
            /**
             * Replace Glide HTTP with the market OkHttp client.
             */
            val replaceOkHttpClient = NetworkManager.createClientBuilder()
                .build()
            // replace drops the existing GlideUrl-to-InputStream loaders and puts this factory in
            // their place, so every URL load uses the client built above.
            registry.replace(
                GlideUrl::class.java,
                InputStream::class.java,
                OkHttpUrlLoader.Factory(replaceOkHttpClient)
            )
        }
    }
}
