/*
 * Picks, caches and schedules operator-supplied home-page videos, and chooses the layout and
 * height they use in the list. While the screen is off, fetchVideoList is delayed and then run;
 * handleVideoListResult stores the raw response in prefs under "cms_video" and queues each poster,
 * background and video file with DownloadManager into the cmsVideo external files directory. On a
 * later start, initCmsVideo reads that stored JSON back and checks each entry's dates, install or
 * subscribe filter and downloaded files. Only the entries that pass go into cmsVideoList, which
 * getCmsVideoList hands to the UI. The list is built once; release must set it back to null before
 * initCmsVideo will rebuild it.
 */
package com.xiaomi.appuniverse.common.component.focus_video

import android.app.DownloadManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View

import com.google.gson.Gson
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.home.HomePageStateManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.common.child.ChildUtils
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.CmsVideoListModel
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.VideoListModel
import com.xiaomi.appuniverse.common.utils.UrlUtil
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.HostConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.IOUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadExecutors
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UserAgreement

import io.reactivex.rxkotlin.subscribeBy

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

/**
 * 运营视频的管理类，包括视频的下载、缓存、展示策略，在列表页的布局Id选取等。
 *
 */

object CmsVideoManager {
    private const val TAG = "CmsVideoManager"
    /**
     * Created on first use and shared by the enqueue, query and status checks below, so they all
     * see the same system download table.
     */
    private val downloadManager: DownloadManager by lazy {
        MarketUtils.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }
    /**
     * Scroll distance in pixels over which handleCmsVideoAlpha fades the view from transparent to
     * opaque.
     */
    private const val GRADIENT_SCROLL_HEIGHT = 250
    const val VIDEO_APP_RECT = "appRect"
    const val VIDEO_RECT = "videoRect"
    val borderColor = Color.parseColor("#33FFFFFF")

    @Volatile
    var autoPlay: Boolean = false    // 是否开启自动播放

    /**
     * Milliseconds between auto-play switches; initCmsVideo overwrites it with the server value in
     * seconds times 1000, so 5 becomes 5000.
     */
    var autoPlayTime: Long = 5 * 1000L

    @Volatile
    var curVideo: VideoListModel? = null    // 当前播放哪一条运营视频
    @Volatile
    var curScene: String = "unknown_scene"    // 当前场景

    const val ASSET_SIZE = "asset_size"

    /**
     * Null means not yet built; an empty list means initCmsVideo ran but kept nothing, and it
     * blocks later rebuilds until release.
     */
    private var cmsVideoList: CopyOnWriteArrayList<VideoListModel>? = null

    /**
     * Card type of the first list entry, used as component type and ref-info prefix when the list
     * is handed out.
     */
    @Volatile
    private var dataModelType: String? = null

    const val NATIVE_FEATURED_VIDEO = "nativeFeaturedVideo"    //焦点图（视频）样式
    const val NATIVE_FEATURED_PICTURE = "nativeFeaturedPicture"    //焦点图混合推广图和APP


    /**
     * Set only when the screen-off fetch actually runs, so later screen-off events do not schedule
     * it again until release.
     */
    @Volatile
    private var hasFetchedVideoList: Boolean = false

    @Volatile
    var videoType: Int? = VIDEO_TYPE_DEFAULT
    @Volatile
    private var needFilterVideo: Boolean? = false

    private const val PATH = "cmsVideo"

    @Volatile
    var isAutoPlayCmsVideo = false

    /**
     * A single shared instance, so onScreenOn and release can cancel the same runnable that
     * onScreenOff scheduled.
     */
    private val fetchVideoListRunnable = Runnable {
        hasFetchedVideoList = true
        curScene = "screen_off"
        fetchVideoList()
    }
    @Volatile
    private var expId: String? = null
    @Volatile
    private var sid: String? = null

    /**
     * Sets component type and ref info on every cached entry. The ref key for index 2 of type
     * nativeFeaturedVideo is "nativeFeaturedVideo_0_2". When dataModelType is null, the component
     * type falls back to "CmsVideo" but the key still starts with "null".
     */
    private fun ensureVideoRefInfoInit(context: INativeFragmentContext<BaseFragment>) {
        val size = cmsVideoList?.size ?: return
        for (i in 0 until size) {
            val videoModel = cmsVideoList!![i]
            val componentType = dataModelType ?: "CmsVideo"
            videoModel.initComponentType(componentType)
            videoModel.initRefInfo(context, i, "${dataModelType}_0_$i")
            // The sid and type extras are attached on a background task, so they may arrive after
            // the caller already holds the list.
            ThreadUtils.runInAsyncTask(Runnable {
                videoModel.itemRefInfo.addExtraParam("sid", sid)
                    .addExtraParam("cmsVideoType", dataModelType)
            })
        }
    }

    /**
     * Any videoType missing from this map makes getLayoutResource throw.
     */
    private val cmsVideoLayoutMappings = mapOf(
        VIDEO_TYPE_DEFAULT to R.layout.home_page_app_info_view,    //默认的
        VIDEO_TYPE_WITH_NODE to R.layout.cms_video_with_node     //运营节点
    )

    /**
     * 根据 videoType 返回第二楼层的实际高度
     */
    fun getTotalSecondFloorHeight(): Int {
        // Only the node style takes space in the second floor; the default style and a null type
        // both give 0.
        return when (videoType) {
            VIDEO_TYPE_WITH_NODE -> {
                //返回 总高度，视频，appInfo所占的高度
                if (needShowAppInfo) {
                    AppGlobals.getResources().getDimensionPixelSize(R.dimen.cms_video_with_node_height)
                } else {
                    AppGlobals.getResources().getDimensionPixelSize(R.dimen.cms_video_without_info)
                }
            }

            else -> 0
        }
    }

    //获取首页表现形式的布局Id
    fun getLayoutResource(): Int {
        // For example, videoType 1 gives cms_video_with_node, while null or 2 throws instead of
        // returning a fallback.
        return cmsVideoLayoutMappings[videoType]
            ?: throw IllegalStateException("getCmsVideoLayoutId: $videoType no such layoutId found，please assign a layoutId to it first!")
    }

    const val VIDEO_TYPE_DEFAULT = 0
    const val VIDEO_TYPE_WITH_NODE = 1

    @Volatile
    var needShowAppInfo = true  // 控制样式1是否显示appList

    /**
     * Linear fade: a scroll of 125 gives alpha 0.5, and anything past 250 stays at 1.
     */
    fun handleCmsVideoAlpha(scrollHeight: Int, view: View) {
        view.alpha =
            if (scrollHeight > GRADIENT_SCROLL_HEIGHT) 1f else scrollHeight.toFloat() / GRADIENT_SCROLL_HEIGHT
    }

    /**
     * 初始化Cms视频播放，从本地缓存读数据并处理。
     *  开启播放的条件：
     *      1. 不缺省背景图片
     *      2. 本地存在视频文件
     *      3. 还在运营有效期内
     */
    fun initCmsVideo() {
        if (!ConnectivityManagerCompat.isConnected()) {
            return
        }
        // The list is created before the try, so any early return below still leaves an empty
        // non-null list and stops later calls from retrying.
        if (cmsVideoList != null) return

        cmsVideoList = CopyOnWriteArrayList()
        try {
            val oldJson = PrefUtils.getString("cms_video", "")
            val cmsVideoListModel =
                Gson().fromJson(oldJson.toString(), CmsVideoListModel::class.java)
            // Only the first element of the response list is read; when nothing usable is stored,
            // the null-safe chain ends in the return below.
            val videoList = cmsVideoListModel?.list?.get(0)?.data?.videoList
            val cmsVideoType = cmsVideoListModel?.list?.get(0)?.type
            if (videoList.isNullOrEmpty()) return
            val data = cmsVideoListModel?.list?.get(0)?.data ?: return
            if (!data.isValidModel()) {
                Log.i(TAG, "cmsVideo data model is not valid!")
                return
            }
            // videoType is set before the focus-image check, because isDefaultStyle reads it
            // there.
            videoType = data.cmsVideoType
            //焦点图不显示非默认样式。需要在运营视频记录形式接口之后判断
            if (HomePageStateManager.shouldPlayFocusVideo() && !isDefaultStyle()) {
                videoType = VIDEO_TYPE_DEFAULT
                return
            }
            needShowAppInfo = data.needShowAppInfo
            Log.i(TAG, "cmsVideoType = $videoType, needShowAppInfo = $needShowAppInfo")
            // Stale cached files are pruned before the child-mode and empty-directory checks, so
            // pruning still happens when nothing is shown.
            deleteCmsVideo(videoList)
            // 开启儿童模式就不初始化了
            if (ChildUtils.isChildMode()) return
            // Same directory that downloadCmsVideo writes to, so file names here come from
            // UrlUtil.getNameFromUrl on the same URLs.
            val file = AppGlobals.getContext().getExternalFilesDir(PATH) ?: return
            val fileList = file.list()
            if (fileList.isNullOrEmpty()) return

            //主动设置刷新间隔
            data.autoPlayTime?.let { time ->
                autoPlayTime = time * 1000
            }
            sid = cmsVideoListModel.sid
            expId = cmsVideoListModel.useExpId
            if (!expId.isNullOrEmpty()) {
                OneTrackParams.addUseExpId(expId!!)
            }
            dataModelType = cmsVideoType
            needFilterVideo = data.needFilterVideo
            Log.i(TAG, "是否开启安装/预约过滤 --> $needFilterVideo")
            // Entries keep their server order; each kept entry gets local paths for the video,
            // poster and background built from its URL file names.
            for (cmsVideoModel in videoList) {
                val url = cmsVideoModel.url
                //不缺省&是否过滤 & 本地存在文件 & 在有效期内
                if (!isNeedFilterVideo(cmsVideoModel) && canShow(
                        cmsVideoModel,
                        url
                    )
                ) {
                    val fileName = UrlUtil.getNameFromUrl(url)
                    Log.i(TAG, "can play: $url")
                    cmsVideoModel.localFilePath = file.absolutePath + File.separator + fileName
                    cmsVideoModel.localPicPath =
                        file.absolutePath + File.separator + UrlUtil.getNameFromUrl(
                            cmsVideoModel.posterUrl
                        )
                    cmsVideoModel.localBackgroundPath =
                        file.absolutePath + File.separator + UrlUtil.getNameFromUrl(
                            cmsVideoModel.backgroundUrl
                        )
                    cmsVideoList?.add(cmsVideoModel)
                }
            }
            // Auto-play is only decided when the server sends an interval, and it runs after the
            // list is filled because initAutoPlay reads its first entry.
            data.playInterval?.let {
                initAutoPlay(it)
                isAutoPlayCmsVideo = autoPlay
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //云控过滤是否安装,或者预约
    private fun isNeedFilterVideo(videoListModel: VideoListModel?): Boolean {
        // Returns true to drop an entry: installed apps are always dropped, and uninstalled ones
        // are dropped only when already subscribed. An entry with no package name is kept.
        if (needFilterVideo == false) {
            Log.i(TAG, "${videoListModel?.title}  未开启安装/预约过滤")
            return false
        }
        val packageName = videoListModel?.packageName ?: return false
        // The run block returns from the whole function, so the installed branch below is reached
        // only when a local app record exists.
        val localAppInfo = LocalAppManager.getManager().getLocalAppInfo(packageName) ?: run {
            return if (videoListModel.subscribeState == AppInfo.AppSubscribeState.SUBSCRIBED.state || videoListModel.hasSubscribed == true) {
                Log.i(
                    TAG,
                    "需要过滤，未安装，已预约： ${videoListModel.title}  ${videoListModel.subscribeState} ${videoListModel.hasSubscribed}"
                )
                true
            } else {
                Log.i(
                    TAG,
                    "不需要过滤，未安装，未预约： ${videoListModel.title}  ${videoListModel.subscribeState}"
                )
                false
            }
        }
        Log.i(TAG, "需要过滤，已安装： ${videoListModel.title}")
        return true
    }

    /**
     * 将交付的视频列表的需要开始的时间与当前时间进行比较。
     */
    private fun delayToPlayVideo(videoListModel: VideoListModel): Boolean {
        // Returns true to hold back an entry whose start day has not come yet; a missing or
        // unparsable date lets it play.
        val beginTime = videoListModel.beginTime
        Log.i(TAG, "${videoListModel.title} beginTime: $beginTime")
        if (beginTime.isNullOrEmpty()) return false
        val nowTime: Long = System.currentTimeMillis()
        // The date parses to midnight at the start of that day in the device time zone, so the
        // entry can show from the start of its begin day.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        try {
            val date: Date? = dateFormat.parse(beginTime)
            if (date != null) {
                if (nowTime < date.time) {
                    //未到时间，不播放
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    //过滤运营策略过期的视频
    private fun videoTimeEnd(videoListModel: VideoListModel): Boolean {
        // Returns true once the current time is past midnight at the start of the given end day; a
        // missing or unparsable date never ends it.
        val endTime = videoListModel.endTime
        Log.i(TAG, "${videoListModel.title} endTime: $endTime")
        if (endTime.isNullOrEmpty()) return false

        val nowTime: Long = System.currentTimeMillis()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        try {
            val date: Date? = dateFormat.parse(endTime)
            if (date != null) {
                if (nowTime > date.time) {
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 判断视频是否可以展示：
     *  1. 在运营有效期内
     *  2. 新样式需已下载背景图
     *  3. 只展示图片时需已下载海报图，否则需已下载视频文件
     */
    private fun canShow(
        videoListModel: VideoListModel,
        url: String?
    ): Boolean {
        // Checks run in order: begin date, end date, background for videoType 1, then poster or
        // video. An entry with isShowPosterOnly null fails whichever files exist.
        if (delayToPlayVideo(videoListModel)) {//判断是否已到运营期间
            Log.i(TAG, "未到播放日期： ${videoListModel.title}  ${videoListModel.beginTime}")
            return false
        }
        if (videoTimeEnd(videoListModel)) {//判断是否已过运营期间
            Log.i(TAG, "已过期： ${videoListModel.title}  ${videoListModel.endTime}")
            return false
        }
        if (videoListModel.videoType == 1
            && !hasDownloaded(HostConfig.getImageHost() + videoListModel.backgroundUrl, videoListModel, true)
        ) {
            //新样式类型（商店焦点视频），没有背景图，不播放
            Log.i(TAG, "新样式： ${videoListModel.title} 缺少背景图")
            return false
        }
        // Poster URLs are checked with the image host prefix, the same string
        // handleVideoListResult enqueued, so the DownloadManager URI lookup can match.
        if (videoListModel.isShowPosterOnly == true && !TextUtils.isEmpty(videoListModel.posterUrl)
            && hasDownloaded(HostConfig.getImageHost() + videoListModel.posterUrl, videoListModel, true)
        ) {
            //只展示图片
            Log.i(TAG, "只展示图片： ${videoListModel.title}  ${videoListModel.posterUrl}")
            return true
        }
        // A poster-only entry whose poster is missing falls through to here and returns false; it
        // does not fall back to the video.
        return if (videoListModel.isShowPosterOnly == false) {
            Log.i(TAG, "视频： ${videoListModel.title}  $url")
            hasDownloaded(url, videoListModel)
        } else false
    }

    /**
     * Requires both the cached file check and a successful DownloadManager record for the exact
     * URL string.
     */
    private fun hasDownloaded(
        url: String?,
        videoListModel: VideoListModel,
        isPic: Boolean = false
    ): Boolean {
        return isFileExits(url, videoListModel, isPic) && isDownloadSuccess(url)
    }

    /**
     * Deletes every file in the cache directory whose name is not contained in any video, poster
     * or background URL of the current list. This is a plain substring test on the raw URLs.
     */
    private fun deleteCmsVideo(videoList: List<VideoListModel>?) {
        if (videoList.isNullOrEmpty()) return
        try {
            val file = AppGlobals.getContext().getExternalFilesDir(PATH) ?: return
            val onlineFileList = ArrayList<String>()
            val list = file.list()
            if (list.isNullOrEmpty()) return
            for (cmsVideoModel in videoList) {
                cmsVideoModel.url?.let { onlineFileList.add(it) }
                cmsVideoModel.posterUrl?.let { onlineFileList.add(it) }
                cmsVideoModel.backgroundUrl?.let { onlineFileList.add(it) }
            }
            // A list whose entries all lack URLs returns here, so nothing is deleted.
            if (onlineFileList.isNullOrEmpty()) return
            for (fileName in list) {
                var needDelete = true
                for (url in onlineFileList) {
                    if (url.contains(fileName)) {
                        needDelete = false  // 只要在线url中有一个包含，这个文件就不删
                    }
                }
                if (needDelete) File(file.absolutePath + File.separator + fileName).delete()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun downloadCmsVideo(url: String?) {
        if (url == null) return
        try {
            val request = DownloadManager.Request(Uri.parse(url))
            // The saved name is the URL's file name, which is the same key isFileExits and
            // deleteCmsVideo look for.
            request.setDestinationInExternalFilesDir(
                AppGlobals.getContext(),
                PATH,
                UrlUtil.getNameFromUrl(url)
            )
            // Downloads run only on Wi-Fi and stay out of the notification bar and the Downloads
            // app.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            request.setVisibleInDownloadsUi(false)
            // Builds the extras JSON {"bypass_recommended_size_limit":true} and passes it through
            // the compat helper.
            val extras = String.format("{\"bypass_recommended_size_limit\":%s}", true)
            DownloadManagerCompat.setDownloadExtraParams(request, extras)
            downloadManager.enqueue(request)
            // Reports the current scene, for example "screen_off" when the delayed fetch ran.
            OneTrackRequestUtil.trackDownloadVideoScene(curScene, url)
            Log.i(TAG, "downloadCmsVideo: $url")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isCmsVideoFile(absolutePath: String?): Boolean {
        if (absolutePath == null) return false
        val cmsVideoDir = AppGlobals.getContext().getExternalFilesDir(PATH)
        if (cmsVideoDir != null) {
            // A plain substring match on the path, so any path that contains the cache directory
            // path counts.
            return absolutePath.contains(cmsVideoDir.absolutePath)
        }
        return false
    }

    fun isDefaultStyle(): Boolean {
        return videoType == VIDEO_TYPE_DEFAULT
    }

    private fun isDownloadSuccess(url: String?): Boolean {
        if (url == null) return false
        // Scans every row in the download table; the first row whose URI equals url decides the
        // result, and no match gives false.
        val cursor = downloadManager.query(DownloadManager.Query()) ?: return false
        try {
            if (cursor.count <= 0) return false
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) == url) {
                    val status =
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    Log.i(TAG, "download status: $url $status")
                    return status == DownloadManager.STATUS_SUCCESSFUL
                }
            }
        } catch (e: Exception) {
            // Errors are rethrown only in debug builds; otherwise the method falls through to
            // false, and the cursor is always closed.
            ExceptionUtils.throwExceptionIfDebug(e)
        } finally {
            IOUtils.closeQuietly(cursor)
        }

        return false
    }

    /**
     * 判断文件是否已缓存到本地，视频文件还需校验大小与sha1
     */
    private fun isFileExits(
        url: String?,
        videoListModel: VideoListModel,
        isPic: Boolean = false
    ): Boolean {
        // Pictures only need a file with that name in the directory. Videos also need a non-zero
        // length and, when the server sends a sha1, a matching file hash.
        if (url == null) return false
        val nameFromUrl = UrlUtil.getNameFromUrl(url) ?: return false
        val cacheDir = AppGlobals.getContext().getExternalFilesDir(PATH) ?: return false
        val list = cacheDir.list()    //获取缓存目录下文件列表
        if (list.isNullOrEmpty()) return false
        if (isPic) {
            return list.contains(nameFromUrl)
        }

        val videoFile = File(cacheDir, nameFromUrl)
        val fileSize = videoFile.length()
        val sha1 = videoListModel.sha1
        Log.i(TAG, "${url} server sha1 = $sha1")
        var isSha1Same = true
        if (!sha1.isNullOrEmpty()) {
            val currentTimeMillis = System.currentTimeMillis()
            // Hashes the whole video file on the calling thread; the time taken is logged.
            val fileSHA1 = FileUtils.getFileSHA1(videoFile)
            Log.i(TAG, "sha1 time: ${System.currentTimeMillis() - currentTimeMillis}")
            Log.i(TAG, "${url} file sha1 = : $fileSHA1")
            isSha1Same = fileSHA1 == videoListModel.sha1
        }
        if (list.contains(nameFromUrl) && fileSize > 0 && isSha1Same) return true
        return false
    }

    private fun handleVideoListResult(json: JSONObject) {
        try {
            val cmsVideoListModel =
                Gson().fromJson(json.toString(), CmsVideoListModel::class.java) ?: return
            // An empty list wipes the stored JSON, so the next initCmsVideo finds nothing to show.
            if (cmsVideoListModel.list.isNullOrEmpty()) {
                PrefUtils.setString("cms_video", "")
                Log.i(TAG, "CmsVideoManager handleVideoListResult isNullOrEmpty=true")
                return
            }
            val data = cmsVideoListModel.list?.get(0)?.data
            if (data != null) {
                // The raw response is stored before the downloads are queued; initCmsVideo reads
                // this copy later rather than this parsed object.
                PrefUtils.setString("cms_video", json.toString())
                if (!data.videoList.isNullOrEmpty()) {
                    val videoList = data.videoList
                    if (videoList != null) {
                        for (cmsVideoModel in videoList) {
                            // Each entry queues its poster, then its optional background, then its
                            // video. Images get the image host prefix, and the video URL is used
                            // as given.
                            queryOrDownload(
                                HostConfig.getImageHost() + cmsVideoModel.posterUrl,
                                cmsVideoModel,
                                true
                            )
                            cmsVideoModel.backgroundUrl?.let { //目前背景图是个可选参数
                                queryOrDownload(
                                    HostConfig.getImageHost() + cmsVideoModel.backgroundUrl,
                                    cmsVideoModel,
                                    true
                                )
                            }
                            queryOrDownload(cmsVideoModel.url, cmsVideoModel)
                        }
                    }
                }
            } else {
                PrefUtils.setString("cms_video", "")
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Leaves autoPlay true only if the first cached entry allows it and either the interval is
     * zero or less, or at least playInterval hours have passed since the stored time.
     */
    private fun initAutoPlay(playInterval: Int) {
        if (!checkHasCmsVideo()) {
            autoPlay = false
            return
        }
        if (!cmsVideoList!![0].isAutoPlay()) {
            autoPlay = false
            return
        }
        if (playInterval <= 0) {
            autoPlay = true
            return
        }
        val currentTimeMillis = System.currentTimeMillis()
        val lastTime = PrefUtils.getLong("cms_video_last_auto_play_time")
        // playInterval is in hours, so 24 gives 86,400,000 ms; on success the current time is
        // saved as the start of the next window.
        if (currentTimeMillis >= lastTime + (playInterval * 60 * 60 * 1000L)) {
            PrefUtils.setLong("cms_video_last_auto_play_time", currentTimeMillis)
            autoPlay = true
        } else {
            autoPlay = false
        }
    }

    /**
     * 查询视频或图片下载的状态。
     */
    private fun queryDownloadStatus(url: String?): Pair<Long, Int>? {
        // Returns the download id and status of the first row whose URI equals url, or null when
        // there is no such row or the query fails.
        if (url == null) return null
        val cursor = downloadManager.query(DownloadManager.Query()) ?: return null
        try {
            if (cursor.count <= 0) return null
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) == url) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
                    val status =
                        cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    return Pair(id, status)
                }
            }
        } catch (e: Exception) {
            ExceptionUtils.throwExceptionIfDebug(e)
        } finally {
            IOUtils.closeQuietly(cursor)
        }
        return null
    }

    private fun queryOrDownload(
        url: String?,
        videoListModel: VideoListModel,
        isPic: Boolean = false
    ) {
        // Null means the URL was never enqueued (or the lookup failed), so a fresh download
        // starts.
        val pair = queryDownloadStatus(url)
        if (pair == null) {
            downloadCmsVideo(url)
            return
        }
        Log.i(
            TAG,
            "download status: ${videoListModel.title}  $url ${pair.second}"
        )
        when (pair.second) {
            DownloadManager.STATUS_PAUSED ->
                DownloadManagerCompat.resume(pair.first, 0)

            // A finished download whose file is gone or fails the size or sha1 check has its
            // record removed and is enqueued again.
            DownloadManager.STATUS_SUCCESSFUL ->
                if (!isFileExits(url, videoListModel, isPic)) {
                    DownloadManagerCompat.safeDelete(pair.first, 0)
                    downloadCmsVideo(url)
                }

            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PENDING -> {} // do nothing

            else -> {
                DownloadManagerCompat.safeDelete(pair.first, 0)
                downloadCmsVideo(url)
            }
        }
    }

    fun checkHasCmsVideo(): Boolean {
        return !cmsVideoList.isNullOrEmpty()
    }

    /**
     * Only empties the list and resets the style; the list stays non-null, so initCmsVideo will
     * not rebuild it until release.
     */
    fun clear() {
        cmsVideoList?.clear()
        videoType = VIDEO_TYPE_DEFAULT
    }

    fun getCmsVideoList(context: INativeFragmentContext<BaseFragment>): CopyOnWriteArrayList<VideoListModel>? {
        ensureVideoRefInfoInit(context)
        return cmsVideoList
    }

    /**
     * Does nothing while either MarketUtils flag is set; otherwise it requests the home video
     * data, and only a success reaches handleVideoListResult.
     */
    fun fetchVideoList() {
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "CmsVideoManager fetchVideoList DEBUG_SILENCE_SCENE_ENABLE=true")
            return
        }
        if (MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER) {
            Log.i(
                TAG,
                "CmsVideoManager fetchVideoList APP_UNIVERSE_ENABLE_START_JOB_SCHEDULER: ${MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER}>"
            )
            return
        }
        OneTrackRequestUtil.trackFetchVideoScene(curScene)
        val repository = DefaultRepository()
        val request = repository.getHomeVideo(false)
        // Errors are only logged, so a failed fetch keeps the previously stored JSON.
        request.subscribeBy(onError = {
            Log.e(TAG, "fetchVideoList  Error:  ${it.message}")
        }, onSuccess = {
            handleVideoListResult(it)
        })
    }

    /**
     * Schedules the fetch on the serial executor 10 seconds later, only with network consent, a
     * connection and no fetch yet since the last release.
     */
    fun onScreenOff() {
        if (!UserAgreement.allowConnectNetwork()) {
            return
        }
        if (!ConnectivityManagerCompat.isConnected()) {
            return
        }
        if (!hasFetchedVideoList) {
            Log.i(TAG, "onScreenOff: fetchVideoList")
            ThreadUtils.runOnExecutorDelayed(
                fetchVideoListRunnable,
                10 * 1000L,
                ThreadExecutors.EXECUTOR_SERIAL
            )
        }
    }

    fun onScreenOn() {
        Log.i(TAG, "onScreenOn: cancel fetch video list")
        ThreadUtils.cancelAsyncTaskAction(fetchVideoListRunnable)
    }

    /**
     * Nulls the list so the next initCmsVideo rebuilds it, and resets the fetch flag so a later
     * screen-off can fetch again.
     */
    fun release() {
        cmsVideoList = null
        autoPlay = false
        hasFetchedVideoList = false
        ThreadUtils.cancelAsyncTaskAction(fetchVideoListRunnable)
    }
}
