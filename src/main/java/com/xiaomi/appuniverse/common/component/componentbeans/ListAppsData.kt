/*
 * Holds one server-sent app-list component and turns its app list into what gets shown. checkValid
 * chooses a validity rule from componentType. initChildDataBean pushes component-level defaults
 * and callbacks down into each AppInfoNative. getFilteredApps can first rewrite entries against
 * the locally installed versions (via LocalAppManager). It then reorders the list to favour apps
 * that are not installed or need an upgrade, padding up to minLen with other apps. The padded
 * result is cached in filterApps, so later calls return it unchanged. listApp itself is replaced
 * by the version filter and by the "miuiApp" validity check, so those calls change what later
 * methods see.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.app_assemble.isAppAssembleComponentType
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.AiReply
import com.xiaomi.appuniverse.common.image.AppDynamicIconManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.TextUtils

/**
 * Every constructor property is a nullable var defaulting to null, so the checks below treat a
 * missing value as absent; "app" is passed up to BaseNativeData.
 */
data class ListAppsData(
    var tplType: String? = null,
    var thumbnail: String? = null,
    var positionType: Int? = null,
    var hasMore: Boolean? = null,
    var link: String? = null,
    var exposeIcon: Boolean? = null,
    var uid: String? = null,
    var host: String? = null,
    var sourceName: String? = null,
    var showMore: Boolean? = null,
    var position: Int? = null,
    var needFilterInstalled: AppsFilter? = null,
    var imgUrl: String? = null,
    var bannerPic: String? = null,
    var bannerPicHeight: Int? = null,
    var videoUrl: String? = null,
    var showVideo: Boolean? = null,
    var titlePic: String? = null,
    var listApp: List<AppInfoNative>? = null,
    var hasShownSuggestApp: Boolean? = null,
    var subTitle: String? = null,
    var secondTitle: String? = null,
    var aiReply: AiReply? = null
) : BaseNativeData("app") {

    @Transient
    private var filterApps: List<AppInfoNative>? = null

    /**
     * Copied to children in initChildDataBean only when true, so false never overwrites a child's
     * own value.
     */
    var supportSimilarApp: Boolean = false

    /**
     * Needs at least two apps; the emptiness check runs first so the !! cannot throw on null.
     */
    private fun checkBindAppsValid(): Boolean {
        return !listApp.isNullOrEmpty() && listApp?.size!! >= 2
    }

    /**
     * Mutates listApp, dropping children whose own checkValid fails; e.g. three apps with one
     * invalid leaves two and returns true.
     */
    private fun checkChildValid(): Boolean  {
        listApp = listApp?.filter { it.checkValid() }
        return !listApp.isNullOrEmpty()
    }

    /**
     * Removes from a copy of the list, but the AppInfoNative objects are shared with the input and
     * are modified in place. Null input returns null.
     */
    private fun filterByAppVersion(list: List<AppInfoNative>?): List<AppInfoNative>? {
        list ?: return null
        val filterList = list.toMutableList()
        val iterator = filterList.listIterator()
        while (iterator.hasNext()) {
            val ain = iterator.next()
            // Null means the package is not installed on the device.
            val localAppInfo = LocalAppManager.getManager().getLocalAppInfo(ain.packageName)
            if (localAppInfo != null) {
                // Server marks fitness 1; only the installed-version comparison in
                // updateAppCompatInfo applies.
                if (ain.fitness == 1) {
                    updateAppCompatInfo(ain, localAppInfo)
                } else {
                    // A null or empty fitnessApks list leaves the entry untouched.
                    ain.fitnessApks?.apks?.takeIf { it.isNotEmpty() }?.let {
                        val result = getFitnessApkAndMaxVersionApk(it, localAppInfo)
                        val fitnessApk = result.first
                        val maxVersionApk = result.second

                        // For system apps, show the matching package if one exists; otherwise show
                        // the installed copy's version and size and flag it as not fitting.
                        if (ain.isSystemApp == true) {
                            if (fitnessApk != null) {
                                ain.compatAppBasicInfo(
                                    fitnessApk.versionCode?.toInt(),
                                    fitnessApk.versionName,
                                    fitnessApk.apkSize
                                )
                            } else {
                                ain.compatAppBasicInfo(
                                    localAppInfo.versionCode,
                                    localAppInfo.versionName,
                                    localAppInfo.getApkSize()
                                )
                                ain.compatAppFitnessInfo(1)
                                ain.compatAppUnfitnessType(1)
                            }
                        } else {
                            // Non-system apps take the matching package only if it is newer than
                            // the installed one; e.g. 120 over local 110 is used, while 100 falls
                            // through to the next branch.
                            if (fitnessApk != null && (fitnessApk.versionCode
                                    ?: 0) > localAppInfo.versionCode) {
                                ain.compatAppBasicInfo(
                                    fitnessApk.versionCode?.toInt(),
                                    fitnessApk.versionName,
                                    fitnessApk.apkSize
                                )
                            } else {
                                // maxVersionApk is the first entry of apks, as chosen in
                                // getFitnessApkAndMaxVersionApk.
                                if (maxVersionApk != null) {
                                    ain.compatAppBasicInfo(
                                        maxVersionApk.versionCode?.toInt(),
                                        maxVersionApk.versionName,
                                        maxVersionApk.apkSize
                                    )
                                    // Download limits and the unfitness message are copied only
                                    // when that package is newer than the installed version.
                                    if ((maxVersionApk.versionCode
                                            ?: 0) > localAppInfo.versionCode
                                    ) {
                                        ain.compatDownloadDisable(maxVersionApk.downloadDisable
                                            ?: false)
                                        // The message is set only when download is disabled and
                                        // the message is non-empty, which keeps the !! on the next
                                        // call from throwing.
                                        if (maxVersionApk.downloadDisable == true && !TextUtils.isEmpty(
                                                maxVersionApk.unfitnessMsg
                                            )
                                        ) {
                                            ain.compatUnfitnessDesc(maxVersionApk.unfitnessMsg!!)
                                        }
                                        if (fitnessApk != null) {
                                            ain.compatAppFitnessInfo(1)
                                            ain.compatAppUnfitnessType(1)
                                        }
                                    }
                                }
                                // 无适配包时一律标记为未适配
                                if (fitnessApk == null) {
                                    ain.compatAppFitnessInfo(1)
                                    ain.compatAppUnfitnessType(1)
                                }
                            }
                        }
                    }
                }
            } else if (ain.fitness == 1) {
                // Not installed and fitness 1: system apps are dropped from the returned list,
                // others are only flagged.
                if (ain.isSystemApp == true) {
                    iterator.remove()
                } else {
                    ain.compatAppUnfitnessType(1)
                }
            }
        }
        return filterList
    }

    /**
     * 兼容是否适配及不同包名，不同apk 不同适配范围列表，无法兼容都未适配
     */
    private fun getFitnessApkAndMaxVersionApk(
        apks: List<FitnessApk>,
        localAppInfo: LocalAppInfo
    ): Pair<FitnessApk?, FitnessApk?> {
        // fitnessApk is the first apk with isAdaptExceptVersion true whose range and blacklist
        // accept the local versionCode; maxVersionApk is set once, to the first apk.
        var fitnessApk: FitnessApk? = null
        var maxVersionApk: FitnessApk? = null
        for (apk in apks) {
            if (maxVersionApk == null) {
                maxVersionApk = apk
            }
            // Compared as exact strings, so "100,101" excludes local 101, but " 101" with a space
            // would not match.
            val blackList = apk.appVersionBlack?.split(",") ?: emptyList()
            if (apk.isAdaptExceptVersion == true) {
                // Missing bounds default to -1 and Int.MAX_VALUE, so a null min or max accepts any
                // local version.
                if (blackList.contains(localAppInfo.versionCode.toString())
                    || localAppInfo.versionCode < (apk.minAppVersion ?: -1)
                    || localAppInfo.versionCode > (apk.maxAppVersion ?: Int.MAX_VALUE)
                ) {
                    continue
                } else {
                    fitnessApk = apk
                    break
                }
            } else {
                // Apks without isAdaptExceptVersion true are never picked as the fitting one.
                continue
            }
        }
        return Pair(fitnessApk, maxVersionApk)
    }

    /**
     * System apps are shown with the installed copy's info. Other apps are flagged only when the
     * server version is newer than the installed one, and are otherwise left unchanged.
     */
    private fun updateAppCompatInfo(appInfoNative: AppInfoNative, localAppInfo: LocalAppInfo) {
        if (appInfoNative.isSystemApp == true) {
            appInfoNative.compatAppBasicInfo(
                localAppInfo.versionCode,
                localAppInfo.versionName,
                localAppInfo.getApkSize()
            )
        } else {
            if ((appInfoNative.versionCode ?: 0) > localAppInfo.versionCode) {
                appInfoNative.compatAppUnfitnessType(1)
            }
        }
    }

    /**
     * matrixSize needs at least two entries and the list must fill rows times columns; e.g. [2,4]
     * needs 8 apps. This reads nativeItemUiConfig, while "horizontalApps" checks uiConfig.
     */
    fun checkMatrixValid(): Boolean {
        if (listApp.isNullOrEmpty()) {
            return false
        } else {
            val uiConfig = nativeItemUiConfig
            uiConfig?.matrixSize?.let {
                if (it.size >= 2) {
                    return listApp?.size!! >= it[0] * it[1]
                }
            }
            return false
        }
    }

    override fun checkValid(): Boolean {
        return when (componentType) {
            "nativeGameMustPlay" -> {
                // Elvis binds tighter than >=, so a null list counts as 0 and fails.
                return listApp?.size ?: 0 >= 6
            }
            "horizontalApps" -> {
                return this.uiConfig != null && !listApp.isNullOrEmpty()
            }
            "nativeFeaturedMatrixList" -> {
                return checkMatrixValid()
            }
            "nativeGameBigPicApp" -> {
                // Only banner and link are required here; the app list may be empty.
                return !bannerPic.isNullOrBlank() && !link.isNullOrBlank()
            }
            "nativeFeaturedSingleApp" -> {
                return listApp?.isNotEmpty() ?: false && !bannerPic.isNullOrEmpty()
            }
            "miuiApp" -> {
                // This branch also removes invalid children from listApp.
                return checkChildValid()
            }
            "nativeBindApps" -> {
                return checkBindAppsValid()
            }
            "appSuggestGrid" -> {
                return checkMatrixValid()
            }
            else -> !listApp.isNullOrEmpty()
        }
    }

    /**
     * Assemble component types get listApp as-is: no filtering, no caching, no dynamic icons. The
     * version filter replaces listApp, and it runs again on each call until filterApps is cached.
     */
    fun getFilteredApps(
        unFilteredFirstIndex: Int = 0,
        unFilteredLastIndex: Int = 0,
        needFilterByAppVersion: Boolean = false
    ): List<AppInfoNative>? {
        if (filterApps != null) {
            return filterApps
        } else {
            if (isAppAssembleComponentType(componentType)) {
                return listApp
            }
            if (needFilterByAppVersion) {
                listApp = filterByAppVersion(listApp)
            }
            // Filtering and caching happen only when both minLen and maxLen are set; otherwise
            // listApp is returned after the icon call.
            needFilterInstalled?.let {
                if (it.minLen != null && it.maxLen != null) {
                    val uninstallList: MutableList<AppInfoNative> = ArrayList()
                    // 已装且无需升级的列表（用来补位）
                    val installedList: MutableList<AppInfoNative> = ArrayList()
                    // 未安装但已预约的列表（用来补位）
                    val upgradeList: MutableList<AppInfoNative> = ArrayList()
                    // Indices inside a valid window [first, last] (first >= 0, last > first) go
                    // straight to uninstallList. E.g. first=2, last=4 keeps 2, 3 and 4 unchecked.
                    // The 0,0 defaults make the window invalid, so every item is checked.
                    listApp?.forEachIndexed { index, appInfo ->
                        // 若当前位置被过滤插位置替代了，则直接取item
                        if (
                            unFilteredFirstIndex < 0 || //size 为0时，firstIndex = 0，lastIndex=0, 需加是否非法判断
                            unFilteredLastIndex <= unFilteredFirstIndex ||
                            unFilteredFirstIndex > index ||
                            unFilteredLastIndex < index
                        ) {
                            // Ad entries (ads != 0) are always kept in the main list.
                            if (appInfo.ads != 0) {
                                uninstallList.add(appInfo)
                                return@forEachIndexed
                            }
                            val localApp = LocalAppManager.getManager()
                                .getLocalAppInfo(appInfo.packageName)
                            if (localApp != null) {
                                // A missing server versionCode counts as 0, so any installed copy
                                // ranks as up to date.
                                if (localApp.versionCode >= (appInfo.versionCode?.toInt()
                                        ?: 0)
                                ) {
                                    installedList.add(appInfo)
                                } else {
                                    uninstallList.add(appInfo)
                                }
                            } else {
                                if (appInfo.subscribeState ==
                                    AppInfo.AppSubscribeState.SUBSCRIBED.getState()
                                ) {
                                    upgradeList.add(appInfo)
                                } else {
                                    uninstallList.add(appInfo)
                                }
                            }
                        } else {
                            uninstallList.add(appInfo)
                        }
                    }

                    // E.g. maxLen 6 with 8 candidates keeps the first 6 (a subList view). With
                    // minLen 4, 2 candidates, 1 installed and 3 subscribed, it yields 2+1+1 = 4
                    // items.
                    filterApps = (
                        if (uninstallList.size >= it.maxLen!!) {
                            uninstallList.subList(0, it.maxLen!!)
                        } else if (uninstallList.size < it.minLen!!) {
                            var i = 0
                            while (uninstallList.size < it.minLen!! && i < installedList.size) {
                                uninstallList.add(installedList[i])
                                i++
                            }
                            if (uninstallList.size < it.minLen!!) {
                                i = 0
                                while (uninstallList.size < it.minLen!! && i < upgradeList.size) {
                                    uninstallList.add(upgradeList[i])
                                    i++
                                }
                            }
                            uninstallList
                        } else {
                            uninstallList
                        }
                        )

                    // Positions are renumbered to match the filtered order, replacing those set in
                    // initChildDataBean.
                    filterApps?.forEachIndexed { index, appInfo ->
                        appInfo.initItemPosition(index)
                    }

                    AppDynamicIconManager.showDynamicIconByComponent(filterApps)

                    return filterApps
                }
            }
            AppDynamicIconManager.showDynamicIconByComponent(listApp)
            return listApp
        }
    }

    /**
     * Empty child fields inherit component-level values, while a child's own values win. Each
     * child's position is set to its index in listApp.
     */
    override fun initChildDataBean(shouldSetCallback: Boolean) {
        listApp?.forEachIndexed { index, appInfoNative ->
            if (appInfoNative.exposeIcon == null) {
                appInfoNative.exposeIcon = exposeIcon
            }
            if (appInfoNative.host.isNullOrEmpty()) {
                appInfoNative.host = host
            }
            if (appInfoNative.thumbnail.isNullOrEmpty()) {
                appInfoNative.thumbnail = thumbnail
            }

            if (appInfoNative.imgUrl.isNullOrEmpty()) {
                appInfoNative.imgUrl = imgUrl
            }

            if (appInfoNative.adaptDisplayName.isNullOrEmpty()) {
                // Prefers the HTML variant. The icon description is set only when the display name
                // was empty, so both stay paired.
                appInfoNative.adaptDisplayName = TextUtils.getOptHtmlStyleText(appInfoNative.displayNameHtml ?: appInfoNative.displayName)

                appInfoNative.iconContentDescription =
                    AppGlobals.getResources().getString(
                        R.string.native_app_icon_content_description,
                        appInfoNative.adaptDisplayName
                    )
            }

            if (appInfoNative.adaptBriefShow.isNullOrEmpty()) {
                appInfoNative.adaptBriefShow = TextUtils.getOptHtmlStyleText(appInfoNative.briefShowHtml ?: appInfoNative.briefShow)
            }

            appInfoNative.initItemPosition(index)
            // Only single-app features copy banner and video, and they overwrite child values
            // unconditionally.
            if (componentType == "nativeFeaturedSingleApp") {
                appInfoNative.bannerPic = bannerPic
                appInfoNative.showVideo = showVideo
                appInfoNative.videoUrl = videoUrl
            }
            // The OneTrack callback is always set; the other callback is set only on request.
            appInfoNative.setNativeDataCallbackForOneTrack(this)
            if (shouldSetCallback) {
                appInfoNative.setNativeDataCallback(this)
            }
            if (supportSimilarApp) {
                appInfoNative.supportSimilarApp = supportSimilarApp
            }
        }
    }

    /**
     * Only non-null title, adsTagId and uid become report parameters; rId is always added.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val refInfo = RefInfo(ref, refPosition)
        val params = HashMap<String, Any>()
        title?.also {
            params["title"] = it
        }
        adsTagId?.also {
            params["adsTagId"] = it
        }
        uid?.also {
            params["uid"] = it
        }
        refInfo.addRId(rId)
            .addReportParams(params)
        return refInfo
    }

    /**
     * A new object is built on each access, so edits to it do not reach this data.
     */
    val commonLabelData: CommonLabelData get() {
        return CommonLabelData(
            title = title,
            showMore = showMore,
            link = link,
            linkTitle = linkTitle,
            sourceName = sourceName,
            uiConfig = uiConfig,
            subTitle = subTitle,
            secondTitle = secondTitle
        )
    }

    /**
     * Unlike commonLabelData, this passes nativeItemUiConfig rather than uiConfig.
     */
    val goldLabelData: GoldLabelData get() {
        return GoldLabelData(
            titlePic = titlePic,
            showMore = showMore,
            link = link,
            linkTitle = linkTitle,
            uiConfig = nativeItemUiConfig
        )
    }
}
