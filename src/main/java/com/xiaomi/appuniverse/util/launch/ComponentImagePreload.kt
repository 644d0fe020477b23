/*
 * Warms images for native feed components before they are shown. A component is routed by its
 * concrete type to a handler, which works out icon sizes, corner radii and URLs from the
 * component's UI config and asks GlideUtil to load them. The preload path attaches a
 * DrawableRequestListener, which stores each non-null drawable in a shared concurrent map keyed by
 * URL and size. Views later take a drawable out once through getImageCacheResource. The cache path
 * makes the same GlideUtil requests without a listener. ImagePreloadTask walks a component list
 * through ThreadUtils.runInAsyncTask and can be told to stop between components.
 */
package com.xiaomi.appuniverse.util.launch

import android.content.Context
import android.graphics.drawable.Drawable

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.cards.CardsAppItemView
import com.xiaomi.appuniverse.common.component.cards.HorizontalCardsItemView
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedHorizontalCardsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedListAppComponent
import com.xiaomi.appuniverse.common.component.horizontalapps.HorizontalAppsComponent
import com.xiaomi.appuniverse.common.component.horizontalapps.view.VerAppItemConfigView.AppItemUiTemplate
import com.xiaomi.appuniverse.common.component.item_view.FeaturedListAppItemView
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils

import java.util.Objects
import java.util.concurrent.ConcurrentHashMap

class ComponentImagePreload {

    companion object {
        private const val TAG = "ComponentImagePreload"

        /**
         * Shared by all instances. Listener callbacks write to it and getImageCacheResource
         * removes from it, and these may run on different threads.
         */
        private val preloadImageCacheMaps = ConcurrentHashMap<DrawableCacheKey, Drawable>()

        /**
         * Evaluated once, when the companion object is first used, so a later dark-mode change
         * does not alter it. It is passed as the border color to every rounded icon request below.
         */
        private val appIconBorderColor: Int = if (Client.isEnableDarkMode()) {
            AppGlobals.getResources().getColor(R.color.white_20_transparent)
        } else {
            AppGlobals.getResources().getColor(R.color.black_10_transparent)
        }

        /**
         * Removes rather than reads, so a preloaded drawable is handed out at most once and the
         * map does not keep it. The -1 defaults match how card covers are stored, so
         * getImageCacheResource(url) finds one. Icons need the same iconSize passed for both width
         * and height. Returns null if the load has not finished or has failed.
         */
        fun getImageCacheResource(url: String, imageWidth: Int = -1, imageHeight: Int = -1): Drawable? {
            val key = DrawableCacheKey(url, imageWidth, imageHeight)
            return preloadImageCacheMaps.remove(key)
        }
    }


    inner class ImagePreloadTask(var componentList: List<BaseNativeComponent>) : Runnable {
        /**
         * Checked only between components, so interrupt() lets the component in progress finish
         * its requests.
         */
        private var interrupted = false


        fun releaseImages() {
        }

        fun interrupt() {
            interrupted = true
        }

        /**
         * Stops at the first component reached after interrupt(). Components not reached are never
         * preloaded.
         */
        override fun run() {
            for (baseNativeComponent in componentList) {
                if (interrupted) {
                    break
                }
                preloadComponentImage(baseNativeComponent)
            }
        }
    }

    /**
     * Two keys are equal when url, width and height all match, and hashCode uses the same three
     * fields. This lets a key built in getImageCacheResource find the one built in a listener. The
     * fields are var, but changing one after the key is in the map would leave the entry under a
     * stale hash.
     */
    class DrawableCacheKey(var url: String, var width: Int, var height: Int) {
        override fun hashCode(): Int {
            return Objects.hash(url, width, height)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if ((other == null) || (javaClass != other.javaClass)) return false
            val key = other as DrawableCacheKey
            if (width != key.width) return false
            if (height != key.height) return false
            return url == key.url
        }
    }

    /**
     * Carries the URL and size used to key the result. A new listener is made for each request.
     */
    class DrawableRequestListener(
            private val url: String,
            private val imageWidth: Int,
            private val imageHeight: Int,
            private var testTag: String = "icon"
    ) : RequestListener<Drawable> {

        override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
        ): Boolean {

            // A null resource stores nothing.
            resource?.let {
                preloadImageCacheMaps.put(DrawableCacheKey(url, imageWidth, imageHeight), resource)
            }
            // Returning true tells Glide the event is handled, so the request's target is not
            // given the drawable. The map is its only destination.
            return true
        }

        override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>?,
                isFirstResource: Boolean
        ): Boolean {
            // Failures are absorbed: nothing is cached and the target's failure callback is
            // skipped. A later lookup for this key returns null.
            return true
        }
    }

    fun cacheComponentImage(component: BaseNativeComponent) {
        // Other component types fall through and load nothing.
        when (component) {
            is HorizontalAppsComponent -> {
                cacheHorizontalAppIcon(component)
            }
            is FeaturedListAppComponent -> {
                cacheVerticalAppIcon(component)
            }
            is FeaturedHorizontalCardsComponent -> {
                cacheHorizontalCardImage(component)
            }
        }
    }

    fun preloadComponentImage(component: BaseNativeComponent) {
        when (component) {
            is HorizontalAppsComponent -> {
                preloadHorizontalAppIcon(component)
            }
            is FeaturedListAppComponent -> {
                preloadVerticalAppIcon(component)
            }
            is FeaturedHorizontalCardsComponent -> {
                preloadHorizontalCardImage(component)
            }
        }
    }

    /**
     * Returns the task at once so the caller can interrupt() it while the loop runs where
     * ThreadUtils.runInAsyncTask schedules it.
     */
    fun preloadComponentImages(componentList: List<BaseNativeComponent>): ImagePreloadTask {
        val imagePreloadTask = ImagePreloadTask(componentList)
        ThreadUtils.runInAsyncTask(imagePreloadTask)
        return imagePreloadTask
    }

    /**
     * Uses the same URL and size logic as preloadVerticalAppIcon but passes no listener, so the
     * result never reaches preloadImageCacheMaps.
     */
    private fun cacheVerticalAppIcon(component: FeaturedListAppComponent, context: Context = AppGlobals.getContext()) {
        // Nothing is loaded when data or its nativeItemUiConfig is null.
        component.data?.let { appInfo ->
            appInfo.nativeItemUiConfig?.let { config ->
                val iconSize = FeaturedListAppItemView.getAppIconSize(config)
                // dynamicIcon is offered to getFinalIconUrl only when the client config enables
                // it. A null result skips the load.
                val iconUrl = ImageUtils.getFinalIconUrl(
                        if (ClientConfig.get().enableDynamicIcon) appInfo.dynamicIcon else "",
                        appInfo.icon, appInfo.thumbnail, appInfo.host)

                iconUrl?.let {
                    GlideUtil.cacheNativeCornerAppIcon(context, iconUrl,
                            iconSize, iconSize, FeaturedListAppItemView.getAppIconRadius(config),
                            appIconBorderColor)
                }
            }
        }
    }

    fun preloadVerticalAppIcon(component: FeaturedListAppComponent, context: Context = AppGlobals.getContext()) {
        component.data?.let { appInfo ->
            appInfo.nativeItemUiConfig?.let { config ->
                val iconSize = FeaturedListAppItemView.getAppIconSize(config)
                val iconUrl = ImageUtils.getFinalIconUrl(
                        if (ClientConfig.get().enableDynamicIcon) appInfo.dynamicIcon else "",
                        appInfo.icon, appInfo.thumbnail, appInfo.host)

                iconUrl?.let {
                    // Width and height are both iconSize, and the listener key uses the same pair.
                    // A view must therefore look up with (iconUrl, iconSize, iconSize).
                    GlideUtil.preloadNativeCornerAppIcon(context, iconUrl,
                            iconSize, iconSize, FeaturedListAppItemView.getAppIconRadius(config),
                            appIconBorderColor, DrawableRequestListener(iconUrl, iconSize, iconSize))
                }
            }
        }
    }


    private fun cacheHorizontalAppIcon(component: HorizontalAppsComponent, context: Context = AppGlobals.getContext()) {
        // The index counts positions in the filtered list returned by getFilteredApps(), not in
        // the raw data.
        component.data?.getFilteredApps()?.forEachIndexed { index, appInfo ->
            if (index > 5) {
                return@forEachIndexed
            }
            val uiConfig = appInfo.nativeItemUiConfig
            uiConfig?.let { config ->
                val uiTemplate = AppItemUiTemplate.getTemplateType(config)
                // Icon size and corner come from the template type derived from the config, not
                // from the config directly.
                val iconSize = AppItemUiTemplate.getAppIconSize(uiTemplate)

                ImageUtils.getFinalIconUrl(
                        if (ClientConfig.get().enableDynamicIcon) appInfo.dynamicIcon else "",
                        appInfo.icon, appInfo.thumbnail, appInfo.host
                )?.let { iconUrl ->
                    GlideUtil.cacheNativeCornerAppIcon(context, iconUrl, iconSize, iconSize,
                            AppItemUiTemplate.getAppIconCorner(uiTemplate), appIconBorderColor)

                }
            }
        }
    }

    fun preloadHorizontalAppIcon(component: HorizontalAppsComponent, context: Context = AppGlobals.getContext()) {
        component.data?.getFilteredApps()?.forEachIndexed { index, appInfo ->
            if (index > 5) {
                return@forEachIndexed
            }
            val uiConfig = appInfo.nativeItemUiConfig
            uiConfig?.let { config ->
                val uiTemplate = AppItemUiTemplate.getTemplateType(config)
                val iconSize = AppItemUiTemplate.getAppIconSize(uiTemplate)

                ImageUtils.getFinalIconUrl(
                        if (ClientConfig.get().enableDynamicIcon) appInfo.dynamicIcon else "",
                        appInfo.icon, appInfo.thumbnail, appInfo.host
                )?.let { iconUrl ->
                    GlideUtil.preloadNativeCornerAppIcon(context, iconUrl, iconSize, iconSize,
                            AppItemUiTemplate.getAppIconCorner(uiTemplate), appIconBorderColor,
                            DrawableRequestListener(iconUrl, iconSize, iconSize))
                }
            }
        }
    }


    private fun cacheHorizontalCardImage(component: FeaturedHorizontalCardsComponent, context: Context = AppGlobals.getContext()) {
        component.data?.getFilteredApps()?.forEachIndexed { index, appInfo ->
            if (index > 2) {
                return@forEachIndexed
            }

            val uiConfig = appInfo.nativeItemUiConfig
            uiConfig?.let { config ->
                val imageWidth = HorizontalCardsItemView.getVideoCoverWidth(config)
                val imageHeight = HorizontalCardsItemView.getVideoCoverHeight(config)
                // host is used only when thumbnail is null. It is passed along with bannerPic and
                // the cover size.
                val imageUrl = UriUtils.getImageUrl(appInfo.thumbnail
                                ?: appInfo.host, appInfo.bannerPic,
                        imageWidth, imageHeight, 80)

                // Loaded with no listener, so the cover is not stored in preloadImageCacheMaps.
                GlideUtil.cacheImage(AppGlobals.getContext(), imageUrl, imageWidth, imageHeight, null)

                val iconSize = HorizontalCardsItemView.getAppIconSize(config)
                val iconUrl = ImageUtils.getFinalIconUrl(
                        if (ClientConfig.get().enableDynamicIcon) appInfo.dynamicIcon else "",
                        appInfo.icon, appInfo.thumbnail, appInfo.host)
                iconUrl?.let { adFinalIcon ->
                    GlideUtil.cacheNativeCornerAppIcon(context, adFinalIcon, iconSize, iconSize,
                            CardsAppItemView.getAppIconRadius(config), appIconBorderColor)
                }
            }
        }
    }

    fun preloadHorizontalCardImage(component: FeaturedHorizontalCardsComponent, context: Context = AppGlobals.getContext()) {
        component.data?.getFilteredApps()?.forEachIndexed { index, appInfo ->
            if (index > 2) {
                return@forEachIndexed
            }
            val uiConfig = appInfo.nativeItemUiConfig
            uiConfig?.let { config ->
                val imageWidth = HorizontalCardsItemView.getVideoCoverWidth(config)
                val imageHeight = HorizontalCardsItemView.getVideoCoverHeight(config)
                val imageUrl = UriUtils.getImageUrl(appInfo.thumbnail
                        ?: appInfo.host, appInfo.bannerPic,
                        imageWidth, imageHeight, 80)

                // The cover is requested at imageWidth by imageHeight but keyed with -1, -1. For
                // example, a 300 by 200 cover is stored as (imageUrl, -1, -1), which matches
                // getImageCacheResource's defaults.
                GlideUtil.preloadImage(context, imageUrl, imageWidth, imageHeight, null,
                        DrawableRequestListener(imageUrl, -1, -1, "image"))

                // The icon is requested after the cover for the same card, so each card makes up
                // to two requests and two map entries.
                val iconSize = HorizontalCardsItemView.getAppIconSize(config)
                val iconUrl = ImageUtils.getFinalIconUrl(
                        if (ClientConfig.get().enableDynamicIcon) appInfo.dynamicIcon else "",
                        appInfo.icon, appInfo.thumbnail, appInfo.host)
                iconUrl?.let { adFinalIcon ->
                    GlideUtil.preloadNativeCornerAppIcon(context, adFinalIcon, iconSize, iconSize,
                            CardsAppItemView.getAppIconRadius(config), appIconBorderColor,
                            DrawableRequestListener(adFinalIcon, iconSize, iconSize))

                }
            }
        }
    }
}
