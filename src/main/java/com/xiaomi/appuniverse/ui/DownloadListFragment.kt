/*
 * Shows the download queue page: a RecyclerView whose one backing list holds several kinds of
 * rows. At index 0 is a header, either the task count or an empty placeholder. After it come rows
 * for visible download or install tasks, an installed-but-not-opened card and server
 * recommendation groups. Local tasks are read on an io thread and appended on the main thread,
 * while a separate request sends recent task and install data to a recommendation endpoint and
 * merges the answer through UpdateAdapterModelManager. Task start, success and fail callbacks
 * move, remove or redraw rows in the same list, and most edits end by rebuilding the header at
 * index 0. A failed or empty recommendation answer sets needReload and registers a network
 * listener, so the request is retried when connectivity changes.
 */
package com.xiaomi.appuniverse.ui

import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.image.AppDynamicIconManager
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.data.DownloadLimitSpeedManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.InstallRecord
import com.xiaomi.appuniverse.model.RecommendAppInfo
import com.xiaomi.appuniverse.model.RecommendGroupInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.receiver.NetworkMonitor
import com.xiaomi.appuniverse.ui.applist.AppsSheet
import com.xiaomi.appuniverse.ui.applist.EmptyDownloadModel
import com.xiaomi.appuniverse.ui.applist.ModelWrapper
import com.xiaomi.appuniverse.ui.recyclerview.CommonAdapter
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.viewmodels.RecommendGroupResult
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The task listener is added in onViewCreated, and the network listener is added only after a
 * failed recommendation load; onDestroy removes both.
 */
class DownloadListFragment : NativeBaseFragment(), NetworkMonitor.NetworkChangeListener, DownloadInstallManager.TaskListener {
    /**
     * Not-found sentinel; it equals the -1 that indexOfFirst returns, which
     * updateDownloadTitleStatus compares against it.
     */
    private val POSITION_NONE = -1
    /**
     * Upper bound that getUnActiveDisplayList uses when it fills the not-opened card.
     */
    private val APP_MAX_COUNT = 4

    /**
     * Read once when the fragment is constructed and passed to every recommendation row and sheet,
     * so a config change only shows on a new fragment instance.
     */
    val isHorizontal = ClientConfig.get().isDownloadListHorizontal

    private var mAdapter: CommonAdapter? = null
    /**
     * The same list instance is handed to CommonAdapter, so every add, remove or replace must
     * happen on the main thread and be followed by a matching notify call on mAdapter.
     */
    private val mDataList: MutableList<IItemModel> = mutableListOf()
    private var mUpdateExceptionApps: UpdateExceptionAppsView? = null
    private var updateModelManager: UpdateAdapterModelManager? = null
    /**
     * Card counter starting at -1: initData raises it when tasks exist, and setRecommendGroup
     * raises it again before building the not-opened card, so that card gets the next number after
     * any earlier increment.
     */
    private var mCardPosition = POSITION_NONE
    /**
     * Set to true when the recommendation load fails or yields no usable group; onNetworkChanged
     * retries only while it is true.
     */
    private var needReload: Boolean = false

    companion object {
        const val TAG = "DownloadListFragment"
        const val MAX_RECOMMEND_PARAM_NUM = 10
        private const val MARKET_UPDATE_APP_LIST = "marketUpdateAppList"

        /**
         * Shared across instances. It is stamped when a recommendation request starts and again
         * just before its parameters are emitted, then subtracted from the clock in
         * RecommendResponseConsumer to report the request time. Example: a stamp of 5000 ms and a
         * response at 5800 ms report 800.
         */
        var recommendStartRequestTime = 0L
    }

    override fun getFragmentLayoutId(): Int {
        // Returns 0 because onCreateView inflates download_list_fragment itself.
        return 0
    }

    /**
     * No page-view event is tracked by this page.
     */
    override fun tryTrackPvEvent() {}

    /**
     * Records the from-ref data only when the page is being paused or hidden; a call with both
     * flags false returns without recording.
     */
    override fun tryRecodeFromRef(onPause: Boolean, onHidden: Boolean) {
        if (!onPause && !onHidden) {
            return
        }
        FromDataManager.recordFromData(pageRefInfo.ref, oneTrackSubRef)
    }

    override fun createRefInfoOfPage(): RefInfo {
        // The page ref is "downloadqueue", the same string later given to the not-opened card's
        // RefInfo; page_title is null when no activity is attached.
        val refInfo = RefInfo("downloadqueue", 0)
        refInfo.addLocalOneTrackParams("page_title", activity?.title)
        return refInfo
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return pageRefInfo.ref
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initParamsByNewIntent(savedInstanceState)
        return inflater.inflate(R.layout.download_list_fragment, container, false)
    }

    override fun onPause(packageName: String?) {}

    override fun onResume(packageName: String?) {}

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addTaskListener in onViewCreated; the network listener is removed here
        // whether or not registerNetworkListener ever added it.
        DownloadInstallManager.getManager().removeTaskListener(this)
        NetworkMonitor.unregisterNetworkListener(this)
    }

    override fun onNetworkChanged(state: Int) {
        // Retries only after a failed load, when the new state is not 0 and the activity is still
        // active. The check is repeated inside the posted block because the activity may finish
        // before the main thread runs it.
        if (needReload && state != 0 && ActivityMonitor.isActive(activity)) {
            ThreadUtils.runOnMainThread {
                if (ActivityMonitor.isActive(activity)) {
                    initNetworkData()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.list)
        mUpdateExceptionApps = view.findViewById(R.id.update_exception_apps)
        // The adapter wraps mDataList before any data arrives; the loaders below fill the list in
        // place.
        mAdapter = CommonAdapter(activity, mDataList)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = mAdapter
        // The task listener is added before loading, so start, success and fail events that arrive
        // during the first load still update rows.
        DownloadInstallManager.getManager().addTaskListener(this)
        // Must exist before initNetworkData, because the recommendation consumers reach the
        // fragment's list through it.
        updateModelManager = UpdateAdapterModelManager(this)

        list.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                try {
                    val childPosition = parent.getChildAdapterPosition(view)
                    // Adds 16 dp below the last adapter row only; every other row gets no bottom
                    // offset. Exceptions go to ExceptionUtils instead of escaping the layout pass.
                    outRect.bottom = if (childPosition == mDataList.size - 1) dp2Px(16f) else 0
                } catch (e: Exception) {
                    ExceptionUtils.throwExceptionIfDebug(e)
                }
            }
        })
        // Fills the page in three steps: exception-update apps from the intent extra, local task
        // rows, then the recommendation request. The two async loads may finish in either order.
        bindExceptionUpdateAppsData()
        initData()
        initNetworkData()
    }

    private fun initData() {
        fragmentCompositeDisposable.add(
            Observable
                .create<List<DownloadInstallInfo>?> { emitter ->
                    Log.i(TAG, "initData: Observable ${Thread.currentThread().name}")
                    // Emits one snapshot of the visible tasks; the subscription is held in
                    // fragmentCompositeDisposable.
                    emitter.onNext(DownloadInstallInfo.getVisibleList())
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    if (list.isNullOrEmpty()) return@subscribe
                    // With no visible tasks nothing is added here; the empty placeholder appears
                    // later, when updateDownloadTitleStatus finds zero DownloadInstalling rows.
                    mCardPosition++
                    val insertStart = mDataList.size
                    // Each task is wrapped with its index in the snapshot, so three tasks get 0, 1
                    // and 2.
                    val downloadList = mutableListOf<IItemModel>().apply {
                        list.forEachIndexed { index, downloadInstallInfo ->
                            add(ModelWrapper.DownloadInstalling(downloadInstallInfo, index))
                        }
                    }
                    if (downloadList.isEmpty()) {
                        mDataList.add(EmptyDownloadModel(mDataList.size > 1, false))
                    } else {
                        // The title carries the task count as text, so three tasks give "3";
                        // AppsSheet.getData supplies the appended rows.
                        val appSheet = AppsSheet(downloadList, AppsSheet.DownloadInstallTitle(downloadList.size.toString()), false)
                        mDataList.addAll(appSheet.getData())
                    }
                    Log.i(TAG, "initData: subscribeOn ${Thread.currentThread().name}")
                    // The range starts at the size before appending and covers exactly what
                    // getData returned, so rows already placed by another loader keep their
                    // positions.
                    mAdapter?.notifyItemRangeInserted(insertStart, mDataList.size - insertStart)
                }, {
                    Log.e(TAG, "initData 1 $it")
                })
        )
    }


    private fun initNetworkData() {
        // First stamp of the request time; RecommendRequestObservable overwrites it just before
        // emitting, so the reported time starts after the parameters are built.
        recommendStartRequestTime = SystemClock.elapsedRealtime()
        // Chain: build the parameters, log them, call the recommendation API, then hand the
        // response or error to the consumers. In RxJava the subscribeOn nearest the source picks
        // the subscription thread, so the parameters are built on an io thread. There is no
        // observeOn, so the consumers run on whatever thread the API observable emits on; list
        // edits go through main-thread helpers or observeOn.
        fragmentCompositeDisposable.add(
            Observable.create(RecommendRequestObservable(this))
                .subscribeOn(Schedulers.io())
                .doOnNext(RecommendOnNextConsumer())
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(RecommendApiFunction())
                .subscribeOn(Schedulers.io())
                .subscribe(RecommendResponseConsumer(this), RecommendThrowableConsumer(this))
        )
    }

    /**
     * Holds the fragment weakly so a pending request does not keep it alive. If the fragment is
     * gone or its activity is inactive, subscribe returns without emitting and nothing downstream
     * runs.
     */
    class RecommendRequestObservable(downloadListFragment: DownloadListFragment) : ObservableOnSubscribe<Map<String, String>> {
        private val listFragmentRef = WeakReference(downloadListFragment)

        override fun subscribe(emitter: ObservableEmitter<Map<String, String>>) {
            val downloadListFragment = listFragmentRef.get() ?: return
            if (downloadListFragment.activity == null || !ActivityMonitor.isActive(downloadListFragment.activity)) {
                return
            }
            Log.i(TAG, "initNetworkData: Observable ${Thread.currentThread().name}")
            val downloadInstallInfoList = DownloadInstallInfo.getAll()
            val installRecordList = InstallRecord.getUnActiveApps()
            val downloadingAppInfo = StringBuilder()
            var k = 0
            // Takes at most MAX_RECOMMEND_PARAM_NUM tasks. Each entry is
            // "package:status,startTime", with no separator between entries. Example: a
            // downloading com.a started at 1000 and a paused com.b at 2000 give
            // "com.a:DOWNLOADING,1000com.b:PAUSE,2000".
            for (downloadInstallInfo in downloadInstallInfoList) {
                if (k < MAX_RECOMMEND_PARAM_NUM) {
                    // Downloading wins over paused; any other task sends its raw state value.
                    var status = downloadInstallInfo.state.toString()
                    if (downloadInstallInfo.isDownloading) {
                        status = "DOWNLOADING"
                    } else if (downloadInstallInfo.isPaused) {
                        status = "PAUSE"
                    }
                    downloadingAppInfo.append(
                        downloadInstallInfo.packageName + ":" + status + ","
                                + downloadInstallInfo.taskStartTime
                    )
                    k++
                } else {
                    break
                }
            }
            val recentInstallCompleteAppInfo = StringBuilder()
            //只取前十条安装记录
            k = 0
            // Package names of up to ten not-yet-opened install records are joined with no
            // separator, so com.a and com.b give "com.acom.b".
            for (installRecord in installRecordList) {
                if (k < MAX_RECOMMEND_PARAM_NUM) {
                    recentInstallCompleteAppInfo.append(installRecord.packageName)
                    k++
                } else {
                    break
                }
            }
            // LinkedHashMap keeps the insertion order of the keys.
            val params: MutableMap<String, String> = NonNullMap(LinkedHashMap())
            params["downloadingAppInfo"] = downloadingAppInfo.toString()
            params["recentInstallCompleteAppInfo"] = recentInstallCompleteAppInfo.toString()
            // pageRef is sent only when the fragment has one.
            downloadListFragment.pageRef?.let {
                params["pageRef"] = it
            }
            recommendStartRequestTime = SystemClock.elapsedRealtime()
            // A single map is emitted, so the flatMap below issues one API call.
            emitter.onNext(params)
        }
    }

    /**
     * Only logs the two built parameters; a null map is ignored.
     */
    class RecommendOnNextConsumer : Consumer<Map<String, String>?> {
        override fun accept(params: Map<String, String>?) {
            if (params == null) return
            Log.i(TAG, "initNetworkData: doOnNext ${Thread.currentThread().name}")
            Log.i(
                TAG, "downloadingAppInfo = " + params["downloadingAppInfo"]
                        + "  recentInstallCompleteAppInfo = " + params["recentInstallCompleteAppInfo"]
            )
        }
    }

    class RecommendApiFunction : Function<Map<String, String>, ObservableSource<JSONObject>> {
        override fun apply(it: Map<String, String>): ObservableSource<JSONObject> {
            // A new DefaultRepository is created per call. The parameter map is passed through
            // unchanged next to two fixed zero arguments.
            return DefaultRepository().commonServiceApi.getDownloadListRecommend(0, 0, it)
        }
    }

    /**
     * Applies the API answer on the fragment, again only while it and its activity are alive. A
     * null body, or a body with no usable group, marks the page for reload and listens for network
     * changes. A usable result fills the recommendation area unless TalkBack is on.
     */
    class RecommendResponseConsumer(downloadListFragment: DownloadListFragment) : Consumer<JSONObject> {
        private val listFragmentRef = WeakReference(downloadListFragment)

        override fun accept(jsData: JSONObject?) {
            val downloadListFragment = listFragmentRef.get() ?: return
            if (downloadListFragment.activity == null || !ActivityMonitor.isActive(downloadListFragment.activity)) {
                return
            }
            Log.i(TAG, "initNetworkData: subscribe ${Thread.currentThread().name}")
            jsData?.let {
                // Cleared before parsing; the null-result branch sets it back to true.
                downloadListFragment.needReload = false
                val result = downloadListFragment.parseRecommendGroupResult(jsData)
                if (result == null) {
                    downloadListFragment.updateModelManager?.updateDownloadTitleStatus(false)
                    downloadListFragment.registerNetworkListener()
                    downloadListFragment.needReload = true
                    return
                }
                val recommendGroupInfoList = result.recommendGroupList
                // Recommendations are skipped while TalkBack is enabled, and only the header is
                // rebuilt.
                if (recommendGroupInfoList?.isNotEmpty() == true && !TalkBackUtil.isTalkBackEnable()) {
                    result.recommendGroupList?.let { downloadListFragment.setRecommendGroup(it) }
                } else {
                    downloadListFragment.updateModelManager?.updateDownloadTitleStatus(false)
                }
                // The request time is reported on Dispatchers.Default only after a successful
                // parse; the failure branch returns earlier and reports nothing.
                downloadListFragment.launch(Dispatchers.Default) {
                    DownloadLimitSpeedManager.instance.tryReportLimitSpeedBusinessTime(
                        DownloadListFragment::class.java.simpleName,
                        Constants.RECOMMEND_DOWNLOAD_LIST_URL_V2_PATH,
                        SystemClock.elapsedRealtime() - recommendStartRequestTime
                    )
                }
                // The response's experiment id is handed to OneTrackParams for later tracking
                // events.
                val useExpId = it.optString("useExpId")
                OneTrackParams.addUseExpId(useExpId)
            } ?: run {
                // A null body takes the same fallback as a parse failure.
                downloadListFragment.updateModelManager?.updateDownloadTitleStatus(false)
                downloadListFragment.registerNetworkListener()
                downloadListFragment.needReload = true
            }
        }
    }

    /**
     * Errors from building the parameters or from the API call end here.
     */
    class RecommendThrowableConsumer(downloadListFragment: DownloadListFragment) : Consumer<Throwable> {
        private val listFragmentRef = WeakReference(downloadListFragment)

        override fun accept(error: Throwable?) {
            if (error == null) return
            val downloadListFragment = listFragmentRef.get() ?: return
            if (downloadListFragment.activity == null || !ActivityMonitor.isActive(downloadListFragment.activity)) {
                return
            }
            Log.e(TAG, "initNetworkData $error")
            // Same fallback as an empty answer: rebuild the header, mark the page for reload and
            // listen for network changes, so onNetworkChanged can retry.
            downloadListFragment.updateModelManager?.updateDownloadTitleStatus(false)
            downloadListFragment.needReload = true
            downloadListFragment.registerNetworkListener()
        }
    }

    private fun registerNetworkListener() {
        // Registration is skipped once the activity is inactive, so no retry is set up for a
        // finishing page.
        if (activity == null || !ActivityMonitor.isActive(activity)) {
            return
        }
        NetworkMonitor.registerNetworkListener(this)
    }

    /**
     * Reports the fragment's visible area in dp, or 0 by 0 when the view is gone or not visible on
     * screen.
     */
    override fun getScreenSize(): JSONObject {
        val jsonObject = JSONObject()
        val coord = Rect()
        val tempView = view
        try {
            if (tempView != null && tempView.getGlobalVisibleRect(coord)) {
                jsonObject.put("width", ResourceUtils.px2dp(coord.right - coord.left).toInt())
                jsonObject.put("height", ResourceUtils.px2dp(coord.bottom - coord.top).toInt())
            } else {
                jsonObject.put("width", 0)
                jsonObject.put("height", 0)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }


    /**
     * Groups come from the "list" key, and groups whose app list is empty are dropped. Returns
     * null when the key yields no list or every group was dropped, which callers treat as nothing
     * to show. hasMore defaults to false.
     */
    private fun parseRecommendGroupResult(jsData: JSONObject?): RecommendGroupResult? {
        val newRecommendGroupResult = RecommendGroupResult()
        val recommendGroupInfoList = DataParser.getRecommendGroupList(jsData, "list")
        if (recommendGroupInfoList != null) {
            newRecommendGroupResult.recommendGroupList = recommendGroupInfoList
            val iterator = newRecommendGroupResult.recommendGroupList?.iterator() ?: return null
            while (iterator.hasNext()) {
                // iterator.remove edits recommendGroupList in place.
                val info = iterator.next() as RecommendGroupInfo
                if (CollectionUtils.isEmpty(info.recommendedApplist)) {
                    iterator.remove()
                }
            }
            if (CollectionUtils.isEmpty(newRecommendGroupResult.recommendGroupList)) {
                return null
            }
            newRecommendGroupResult.hasMoreData = jsData?.optBoolean("hasMore") ?: false
            return newRecommendGroupResult
        }
        return null
    }

    /**
     * Sorts groups by recPosition into three slots; when two groups share a slot, the later one
     * wins. Groups with a missing or empty recPosition, or with an empty non-null app list, are
     * skipped. The installRecord slot decides the not-opened card.
     */
    private fun setRecommendGroup(recommendGroupInfoList: List<RecommendGroupInfo?>) {
        // One-shot source that emits an empty list; it stands for the zip inputs that add no rows.
        val installingAppFlow = Observable.just<List<IItemModel>>(emptyList())
        var installRecordEntry: Pair<RecommendGroupInfo, Int>? = null
        var recForYouEntry: Pair<RecommendGroupInfo, Int>? = null
        var downloadQueueEntry: Pair<RecommendGroupInfo, Int>? = null
        for ((index, recommendGroupInfo) in recommendGroupInfoList.withIndex()) {
            if (recommendGroupInfo?.recPosition == null || TextUtils.isEmpty(recommendGroupInfo.recPosition)) {
                continue
            }
            val recommendGroupList: MutableList<RecommendAppInfo>? = recommendGroupInfo.recommendedApplist
            if (recommendGroupList != null && recommendGroupList.isEmpty()) continue
            when (recommendGroupInfo.recPosition) {
                "installRecord" -> installRecordEntry = recommendGroupInfo to index
                "recForYou" -> recForYouEntry = recommendGroupInfo to index
                "downloadQueue" -> downloadQueueEntry = recommendGroupInfo to index
            }
        }

        // Elder mode, or no installRecord group, leaves the card out. Otherwise the card counter
        // is advanced and the not-opened card is requested with it.
        val installRecordFlow = if (installRecordEntry == null || ElderChecker.isElderMode()) {
            //老年模式不展示安装记录
            installingAppFlow
        } else {
            mCardPosition++
            initOtherInstalledUnActive(installRecordEntry.first, mCardPosition)
        }

        // zip waits for one item from each of the four sources and concatenates them in order.
        // Three sources emit an empty list, so the result is the not-opened card alone. If that
        // source errors because there are no apps to show, zip fails, only the error is logged and
        // nothing is added.
        val disposable = Observable.zip(
            installingAppFlow, installRecordFlow, installingAppFlow, installingAppFlow
        ) { downloading, installed, local, recForYou ->
            mutableListOf<IItemModel>().apply {
                addAll(downloading)
                addAll(installed)
                addAll(local)
                addAll(recForYou)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ flatList ->
                updateModelManager?.refreshAdapterRecommendData(flatList)
            }, {
                Log.e(TAG, "setRecommendGroup 1 $it")
            })
        fragmentCompositeDisposable.add(disposable)

        // Header rebuild is posted to the main thread, independently of the zip result.
        updateModelManager?.updateDownloadTitleStatus(false)
    }

    /**
     * Builds a titled sheet from one recommendation group. Apps already downloading or installed
     * are filtered out, each remaining app updates the dynamic-icon flag, and it is wrapped with
     * (groupPosition, index in the unfiltered list, sectionPosition). Example: apps A, B, C with B
     * installed give indices 0 and 2.
     */
    private fun initOtherDownload(downloadGroups: RecommendGroupInfo, groupPosition: Int, sectionPosition: Int): Observable<List<IItemModel>> {
        // Carries the result of the previous showDynamicIconInDownloadPage call into the next one,
        // so each app's decision can depend on the app before it.
        var isLastDynamicIcon = false
        return Observable.fromIterable(downloadGroups.recommendedApplist)
            .filter { recommendAppInfo ->
                isNotDownloadOrInstall(recommendAppInfo.appInfo.packageName)
            }
            .doOnNext { appInfo ->
                isLastDynamicIcon = AppDynamicIconManager.showDynamicIconInDownloadPage(this, appInfo.appInfo, isLastDynamicIcon)
            }
            .flatMap { appInfo ->
                Observable.just<IItemModel>(
                    ModelWrapper.RecommendApp(appInfo, Triple(groupPosition, downloadGroups.recommendedApplist.indexOf(appInfo), sectionPosition), isHorizontal)
                )
            }
            .toList()
            .flatMapObservable { data ->
                Observable.create { emmiter ->
                    Log.i(TAG, "initOtherDownload: subscribe ${Thread.currentThread().name}")
                    // An empty filtered list emits nothing, so a group whose apps are all present
                    // gets no title.
                    if (data.isNotEmpty()) {
                        val itemsCount = data.size
                        val appsSheet = AppsSheet(data, AppsSheet.Label(downloadGroups.title), isHorizontal)
                        emmiter.onNext(appsSheet.getData())
                        emmiter.onComplete()
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same pipeline as initOtherDownload, applied to an installed-record group and titled with
     * that group's title.
     */
    private fun initOtherInstalledRecom(recommendRecord: RecommendGroupInfo, groupPosition: Int, sectionPosition: Int): Observable<List<IItemModel>> {
        var isLastDynamicIcon = false
        return Observable.fromIterable(recommendRecord.recommendedApplist)
            .filter { recommendAppInfo -> isNotDownloadOrInstall(recommendAppInfo.appInfo.packageName) }
            .doOnNext { appInfo -> isLastDynamicIcon = AppDynamicIconManager.showDynamicIconInDownloadPage(this, appInfo.appInfo, isLastDynamicIcon) }
            .flatMap { appInfo ->
                Observable.just<IItemModel>(ModelWrapper.RecommendApp(
                    appInfo, Triple(groupPosition, recommendRecord.recommendedApplist.indexOf(appInfo), sectionPosition), isHorizontal
                ))
            }
            .toList()
            .flatMapObservable { data ->
                Observable.create { emmiter ->
                    if (data.isNotEmpty()) {
                        val appsSheet = AppsSheet(data, AppsSheet.Label(recommendRecord.title), isHorizontal)
                        emmiter.onNext(appsSheet.getData())
                        emmiter.onComplete()
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * True only when the package has no download task and is not installed locally; the filter
     * steps above call it on an io thread.
     */
    private fun isNotDownloadOrInstall(pkgName: String): Boolean {
        Log.i(TAG, "isNotDownloadOrInstall: ${Thread.currentThread().name}")
        return DownloadInstallInfo.get(pkgName) == null && !LocalAppManager.getManager().isInstalled(pkgName)
    }

    /**
     * 未启动的工具，走onError逻辑
     */
    private fun initOtherInstalledUnActive(installRecord: RecommendGroupInfo, position: Int): Observable<List<IItemModel>> {
        // Emits one UnActiveApp row when any app can be shown and fails otherwise; that error is
        // what leaves the card out of setRecommendGroup's zip. The display list is built twice,
        // once for the empty check and once for the row.
        return Observable.create<List<IItemModel>> { emitter ->
            Log.i(TAG, "initOtherInstalled: Observable ${Thread.currentThread().name}")
            val unActiveApps: List<AppInfo> = getUnActiveDisplayList()
            if (unActiveApps.isNotEmpty()) {
                emitter.onNext(
                    listOf(ModelWrapper.UnActiveApp(getUnActiveDisplayList(), position, RefInfo("downloadqueue", -1)))
                )
            } else {
                emitter.onError(Exception())
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun initRecommendForYou(recommendedRecord: RecommendGroupInfo, groupPosition: Int, sectionPosition: Int): Observable<List<IItemModel>> {
        var isLastDynamicIcon = false
        return Observable.fromIterable(recommendedRecord.recommendedApplist)
            .filter { recommendAppInfo -> isNotDownloadOrInstall(recommendAppInfo.appInfo.packageName) }
            .doOnNext { appInfo -> isLastDynamicIcon = AppDynamicIconManager.showDynamicIconInDownloadPage(this, appInfo.appInfo, isLastDynamicIcon) }
            .flatMap { appInfo ->
                Observable.just<IItemModel>(ModelWrapper.RecommendApp(
                    appInfo, Triple(groupPosition, recommendedRecord.recommendedApplist.indexOf(appInfo), sectionPosition), isHorizontal
                ))
            }
            .toList()
            .flatMapObservable { data ->
                Observable.create { emmiter ->
                    Log.i(TAG, "initRecommendForYou: subscribe ${Thread.currentThread().name}")
                    if (data.isNotEmpty()) {
                        val itemsCount = data.size
                        val appsSheet = AppsSheet(data, AppsSheet.Label(recommendedRecord.title), isHorizontal)
                        emmiter.onNext(appsSheet.getData())
                        emmiter.onComplete()
                    }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Fills up to APP_MAX_COUNT apps. It takes not-yet-opened install records first, then the
     * sorted install list, skipping those same records. Records whose AppInfo lookup returns null
     * are skipped. Example: one unopened app U and sorted installs X, Y, Z, W give U, X, Y, Z.
     * Each chosen AppInfo gets repeatPV = false.
     */
    private fun getUnActiveDisplayList(): MutableList<AppInfo> {
        val list = mutableListOf<AppInfo>()
        val unActiveRecords = InstallRecord.getUnActiveApps()
        unActiveRecords.forEach {
            AppInfo.get(it.appId)?.let { app ->
                if (list.size < APP_MAX_COUNT) {
                    app.repeatPV = false
                    list.add(app)
                }
            }
        }
        if (list.size < APP_MAX_COUNT) {
            val installList: MutableList<InstallRecord> = InstallRecord.getSortedInstallList()
            for (record in installList) {
                // The skip relies on InstallRecord equality between the two lists.
                if (unActiveRecords.contains(record)) continue
                AppInfo.get(record.appId)?.let { app ->
                    app.repeatPV = false
                    list.add(app)
                }
                if (list.size >= APP_MAX_COUNT) break
            }
        }
        return list
    }

    override fun notifyExposeEvent() {}

    /**
     * Holds the fragment weakly, so posted updates do nothing once it is gone; each method checks
     * the fragment and its activity before touching the list.
     */
    class UpdateAdapterModelManager(downloadListFragment: DownloadListFragment) {
        private var listFragmentRef: WeakReference<DownloadListFragment> = WeakReference(downloadListFragment)

        fun refreshAdapterRecommendData(resultList: List<IItemModel>) {
            // Appends the recommendation rows at the end and redraws the whole list.
            ThreadUtils.runOnMainThreadImmediately {
                val downloadListFragment = listFragmentRef.get()
                if (downloadListFragment == null || downloadListFragment.activity == null || !ActivityMonitor.isActive(downloadListFragment.activity)) {
                    return@runOnMainThreadImmediately
                }
                downloadListFragment.mDataList.addAll(resultList)
                downloadListFragment.mAdapter?.notifyDataSetChanged()
            }
        }

        /**
         * Rebuilds the single header at index 0. It removes the first empty placeholder and the
         * first count title, then inserts a placeholder when no DownloadInstalling rows remain, or
         * a title with their count otherwise. Example: two task rows give the title "2". With
         * none, the EmptyDownloadModel's first flag says whether more than one other row remains.
         */
        fun updateDownloadTitleStatus(isDownloadSuccess: Boolean) {
            ThreadUtils.runOnMainThread {
                val downloadListFragment = listFragmentRef.get() ?: return@runOnMainThread
                if (downloadListFragment.activity == null || !ActivityMonitor.isActive(downloadListFragment.activity)) {
                    return@runOnMainThread
                }
                Log.i(TAG, "updateTitleStatus: ${downloadListFragment.getVisibleDownloadInstallSize()}")
                val targetEmptyIndex = downloadListFragment.mDataList.indexOfFirst { it is EmptyDownloadModel }
                if (targetEmptyIndex != downloadListFragment.POSITION_NONE) {
                    downloadListFragment.mDataList.removeAt(targetEmptyIndex)
                }
                val targetTitleIndex = downloadListFragment.mDataList.indexOfFirst { it is AppsSheet.DownloadInstallTitle }
                if (targetTitleIndex != downloadListFragment.POSITION_NONE) {
                    downloadListFragment.mDataList.removeAt(targetTitleIndex)
                }

                val updateItem = if (downloadListFragment.getVisibleDownloadInstallSize() == 0) {
                    EmptyDownloadModel(downloadListFragment.mDataList.size > 1, isDownloadSuccess)
                } else {
                    AppsSheet.DownloadInstallTitle(downloadListFragment.getVisibleDownloadInstallSize().toString())
                }
                // onTaskStart and addUnActiveApp rely on this header slot when they insert at 1
                // plus the task count.
                downloadListFragment.mDataList.add(0, updateItem)
                downloadListFragment.mAdapter?.notifyDataSetChanged()
            }
        }
    }

    fun bindExceptionUpdateAppsData() {
        // Package names come from the launching intent under MARKET_UPDATE_APP_LIST; the value is
        // null when the extra is absent.
        val appUpdateList = activity?.intent?.getStringArrayListExtra(MARKET_UPDATE_APP_LIST)
        mUpdateExceptionApps?.setExceptionAppsData(appUpdateList, pageRefInfo)
    }

    /**
     * Runs on the main thread; a package without a row is ignored.
     */
    override fun onTaskFail(packageName: String?, error: Int) {
        ThreadUtils.runOnMainThread {
            val position = findPositionInList(packageName)
            if (position < 0) return@runOnMainThread
            //这些错误码的任务从列表中移除
            if (error == 3 || error == 26 || error == 33) {
                // Codes 3, 26 and 33 drop the row and rebuild the header; any other code only
                // redraws the row.
                mDataList.removeAt(position)
                mAdapter?.notifyDataSetChanged()
                updateModelManager?.updateDownloadTitleStatus(false)
            } else {
                mAdapter?.notifyItemChanged(position)
            }
        }
    }

    /**
     * The finished task's row is removed and the package is offered to the not-opened card;
     * addUnActiveApp rebuilds the header once that card is updated.
     */
    override fun onTaskSuccess(packageName: String?) {
        ThreadUtils.runOnMainThread {
            val position = findPositionInList(packageName)
            if (position != POSITION_NONE) {
                mDataList.removeAt(position)
                mAdapter?.notifyItemRemoved(position)
                addUnActiveApp(packageName)
            }
        }
    }

    /**
     * Reloads the not-opened list on an io thread. On the main thread it puts the finished package
     * at the front if missing, then replaces the existing card or inserts one right after the
     * header and task rows. Example: a header plus two task rows give insert position 3. The
     * header is then rebuilt with isDownloadSuccess true, and errors are ignored.
     */
    private fun addUnActiveApp(packageName: String?) {
        val disposable = Observable.create<MutableList<AppInfo>> { emitter ->
            Log.i(TAG, "addUnActiveApp: Observable ${Thread.currentThread().name}")
            emitter.onNext(getUnActiveDisplayList())
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                Log.i(TAG, "addUnActiveApp: subscribe 1 ${Thread.currentThread().name}")
                var targetUnActiveIndex = POSITION_NONE
                var index = 0
                for (item in mDataList) {
                    if (item is ModelWrapper.UnActiveApp) {
                        targetUnActiveIndex = index
                        break
                    }
                    index++
                }
                var contain = false
                list.forEach {
                    if (TextUtils.equals(packageName, it?.packageName)) {
                        contain = true
                        return@forEach
                    }
                }
                if (!contain) {
                    // The card may then hold one app more than APP_MAX_COUNT.
                    list.add(0, AppInfo.getByPackageName(packageName))
                }
                val newUnActiveModel = ModelWrapper.UnActiveApp(list, targetUnActiveIndex, RefInfo("downloadqueue", -1))
                if (targetUnActiveIndex != POSITION_NONE) {
                    mDataList[targetUnActiveIndex] = newUnActiveModel
                    mAdapter?.notifyItemChanged(targetUnActiveIndex)
                } else {
                    val targetInsertPosition = 1 + getVisibleDownloadInstallSize()
                    mDataList.add(targetInsertPosition, newUnActiveModel)
                    mAdapter?.notifyItemInserted(targetInsertPosition)
                }
                updateModelManager?.updateDownloadTitleStatus(true)
            }, {
            })
        fragmentCompositeDisposable.add(disposable)
    }

    override fun onTaskStart(packageName: String?) {
        // Looks the task up on an io thread; if it no longer exists, nothing is emitted and the
        // list is unchanged.
        val disposable = Observable.create<DownloadInstallInfo> { emitter ->
            Log.i(TAG, "onTaskStart: Observable ${Thread.currentThread().name}")
            val install = DownloadInstallInfo.get(packageName)
            if (install != null) {
                emitter.onNext(install)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.i(TAG, "onTaskStart: subscribe ${Thread.currentThread().name}")
                val position = findPositionInList(packageName)
                val targetDownload = ModelWrapper.DownloadInstalling(it, position)
                //如果之前存在，移到下载任务之后
                if (position > 0) {
                    // A row already present is removed and reinserted right after the task rows,
                    // counted after the removal. Example: a header and two task rows, with the
                    // restarted one at 2; removal leaves one row, so it goes back to index 2. A
                    // new task goes to 1 plus the count, for example index 3.
                    val mutableList = mDataList
                    mutableList.removeAt(position)
                    mutableList.add(1 + getVisibleDownloadInstallSize(), targetDownload)
                    mAdapter?.notifyItemMoved(position, getVisibleDownloadInstallSize())
                } else {
                    val targetPosition = 1 + getVisibleDownloadInstallSize()
                    mDataList.add(targetPosition, targetDownload)
                    mAdapter?.notifyItemInserted(getVisibleDownloadInstallSize())
                }
                // Removes leftover labels, then rebuilds the header; updateDownloadTitleStatus
                // ends with notifyDataSetChanged, which redraws every row.
                removeLabelIfNeeded()
                updateModelManager?.updateDownloadTitleStatus(false)
            }, {
                Log.e(TAG, "onTaskStart $it")
            })
        fragmentCompositeDisposable.add(disposable)
    }

    /**
     * Number of task rows; with the header at 0, task rows are expected at indices 1 through this
     * count.
     */
    private fun getVisibleDownloadInstallSize(): Int {
        return mDataList.count { it is ModelWrapper.DownloadInstalling }
    }

    //移除多余的标题
    private fun removeLabelIfNeeded() {
        //去除最后一个元素是Label
        val iterator = mDataList.listIterator(mDataList.size)
        // The first pass walks back from the end and removes every trailing label, stopping at the
        // first row that is not a label.
        while (iterator.hasPrevious()) {
            val previous = iterator.previous()
            if (previous is AppsSheet.Label) {
                // indexOf finds the first equal element; it is read before the removal so the
                // notify call gets a position.
                val index = mDataList.indexOf(previous)
                iterator.remove()
                mAdapter?.notifyItemRemoved(index)
            } else {
                break
            }
        }
        //去除后面紧跟Label或未启动列表的Label
        val reduceIndex: MutableList<Int> = mutableListOf()
        // The second pass marks labels directly followed by another label or by the not-opened
        // card, that is, headings with no rows of their own.
        mDataList.forEachIndexed { index, model ->
            val target = index + 1
            if (target >= 0 && target < mDataList.size) {
                val itemModel = mDataList[target]
                if ((model is AppsSheet.Label) && (itemModel is AppsSheet.Label || itemModel is ModelWrapper.UnActiveApp)) {
                    reduceIndex.add(index)
                }
            }
        }
        // Removing in descending order keeps the other marked indices valid; marks 1 and 2 are
        // removed as 2, then 1.
        reduceIndex.reversed().forEach { removeIndex ->
            mDataList.removeAt(removeIndex)
            mAdapter?.notifyItemRemoved(removeIndex)
        }
    }

    /**
     * Returns the index of the first ModelWrapper whose pkgName equals the name, or POSITION_NONE;
     * a null name matches a wrapper whose pkgName is null.
     */
    private fun findPositionInList(packageName: String?): Int {
        mDataList.forEachIndexed { index, iItemModel ->
            if (iItemModel is ModelWrapper<*> && iItemModel.pkgName == packageName) {
                return index
            }
        }
        return POSITION_NONE
    }
}
