/*
 * Runs the first, loading stage of an app detail screen. It reads the launch arguments and intent,
 * shows a loading or skeleton view and requests basic app info through the activity-scoped
 * SharedDetailViewModel. When the data arrives it asks the hosting AppDetailListener activity to
 * show the matching detail fragment, or it shows the not-exist view or the error state instead.
 * Requests start in refreshData and their results come back as LiveData to cacheAppDetailObserver
 * or basicInfoDataObserver, which pass them to dealBasicInfoData; once a cached detail is shown,
 * isUsedCache makes later basic-info results be ignored. initData must run in handleOnCreate
 * before onViewCreated, because view setup, tracking and requests all read the fields it fills.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.viewmodel.SharedDetailViewModel
import com.xiaomi.appuniverse.business_ui.directmail.AppNotExistView
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.BrowserBundleAppInfo
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.DelayInitableFragment
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.ui.detail.AppDetailCardActivity
import com.xiaomi.appuniverse.ui.detail.AppDetailMiniCardActivity
import com.xiaomi.appuniverse.ui.detail.AppDetailPopupActivity
import com.xiaomi.appuniverse.ui.detail.IDetailViewCache
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DirectMailStatus
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.preloadappdetail.PreloadAppDetailCacheManager
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 详情页预加载的Fragment
 * 作用主要是
 * 1. 处理在详情页Activity中首次加载数据的逻辑，比如获取basicAppInfo。
 * 2. 根据basicInfo的结果通知Activity添加对应的详情页Fragment
 */
class AppDetailPreFragment :  DelayInitableFragment(), IDetailFragment, AsyncLayoutInflater.OnInflateFinishedListener {
	companion object {
		const val TAG = "AppDetailPreFragment"
	}

	lateinit var refInfo: RefInfo
	lateinit var intent: Intent
	lateinit var params: Bundle
	/**
	 * Shared with the host activity through activityViewModels, so LiveData set here is also
	 * visible to the detail fragment that replaces this one.
	 */
	internal val viewModel by activityViewModels<SharedDetailViewModel>()
	private lateinit var loadingView: NativeEmptyLoadingView
	private var skeletonLoadingView: View? = null
	private var deeplink: String? = null
	/**
	 * Read from the activity intent; when non-empty it makes supportDirectMail true and is passed
	 * to the fetch calls and to the preload cache lookup in needAsyncFetchDetailData.
	 */
	internal var preloadAppDetailKey: String? = null
	private var preloadExpDetailStyle: Int = 0
	private var detailStyle: Int = 0
	private var detailStyleFromExp: Int = 0
	private var isColdLaunch = false
	private var isViewCreated = false
	private var supportDirectMail = false
	/**
	 * Set once a basic-info result has been handled; handleOnDestroy reads it to decide whether to
	 * report the request as cancelled.
	 */
	private var requestBasicInfoComplete = false
	private var fetchBasicInfoStartTime = 0L
	/**
	 * Written by cacheAppDetailObserver and read by basicInfoDataObserver and handleOnDestroy;
	 * once true, basic-info results no longer replace the detail shown from the cache.
	 */
	@Volatile
	private var isUsedCache = false

	/**
	 * basicInfo接口重试次数
	 */
	private var basicInfoRetryCount = 0
	/**
	 * True when the server returned no appId; it switches the page title to the unrecorded title
	 * and turns on page-exit tracking.
	 */
	private var appUnrecorded = false

	private var packageName: String? = null

	private var detailType: DetailType? = null

	private var appDetail: AppDetailV3? = null
	private var appNotExistView: AppNotExistView? = null


	/**
	 * Set when addBasicInfoDataObserver is called before the view exists, so that initViewModel
	 * registers the observers later even for delayed popup or card launches.
	 */
	private var hasNotify = false



	/**
	 * Arguments are parsed before anything else, because onViewCreated and the back-press listener
	 * depend on refInfo, intent and params.
	 */
	override fun handleOnCreate(savedInstanceState: Bundle?) {
		super.handleOnCreate(savedInstanceState)
		initData()
		AppDetailUtils.addOnBackPressedListener(context(), pageRefInfo)
	}

	override fun handleOnDestroy() {
		super.handleOnDestroy()
		viewModel.basicInfoData.removeObserver(basicInfoDataObserver)
		viewModel.exceptionData.removeObserver(exceptionDataObserver)
		viewModel.cachedAppDetail.removeObserver(cacheAppDetailObserver)
		// A direct-mail launch destroyed before any basic-info result was handled, and without a
		// cached detail, is reported as a cancelled request with its start time; the isInitialized
		// check covers destruction before initData assigned intent.
		if (!requestBasicInfoComplete && supportDirectMail && ::intent.isInitialized && !isUsedCache) {
			DetailTrackUtils.trackRequestCancel(intent, pageRefInfo, fetchBasicInfoStartTime,
				isColdLaunch, deeplink)
		}
	}

	private fun initData() {
		// The "refInfo" and "intent" arguments are required: the !! throws if either is missing.
		refInfo = typeSafeArguments.getParcelable("refInfo")!!
		val refInfoAnalyticsParams = NonNullMap<String, Any?>(HashMap())
		// from_ref and from_sub_ref are added only for internal launches; launch_ref and
		// launch_source_package are always added.
		if (!isFromExternal) {
			FromDataManager.getCurFromData().let {
				refInfoAnalyticsParams["from_ref"] = it.first
				refInfoAnalyticsParams["from_sub_ref"] = it.second
			}

		}
		refInfoAnalyticsParams["launch_ref"] = pageRef
		refInfoAnalyticsParams["launch_source_package"] = sourcePackage
		refInfo.addLocalOneTrackParams(refInfoAnalyticsParams)
		intent = typeSafeArguments.getParcelable("intent")!!
		typeSafeArguments.getString("detailLayoutType")?.let {
			// DetailType.valueOf throws for unknown names; runCatching swallows this, so
			// detailType stays null and is later derived from the server layoutType.
			runCatching {
				detailType = DetailType.valueOf(it)
			}
		}
		params = ExtraParser.parseOpenAndDownloadIntent(intent)
		packageName = params.getString("packageName")
		isColdLaunch = ExtraParser.getBooleanFromIntent(intent, "open_dm_deeplink_launch_type", false)
		detailStyle = ExtraParser.getIntFromIntent(intent, "detailStyle", 0)
		// The deeplink, the preload key and the preload style come from the hosting activity's
		// intent, while the other values come from the intent passed in the arguments.
		deeplink = ExtraParser.getStringFromIntent(activity?.intent, "open_dm_deeplink")
		preloadAppDetailKey =
			ExtraParser.getStringFromIntent(activity?.intent, "dm_preload_key")
		preloadExpDetailStyle = ExtraParser.getIntFromIntent(
			activity?.intent,
			"dm_preload_details_style", 0
		)
		detailStyleFromExp = ExtraParser.getIntFromIntent(intent, "detailStyleFromExp", 0)
		// Turns on direct-mail tracking, layout pre-inflation and cancel tracking. For example, a
		// preload style of 4 makes this true even when DirectMailUtil returns false.
		supportDirectMail = DirectMailUtil.supportDirectMail(intent, isFromExternal)
				|| preloadExpDetailStyle != 0
				|| !preloadAppDetailKey.isNullOrEmpty()
	}

	private fun initView(view: View) {
		loadingView = view.findViewById(R.id.empty_loading_view)
		loadingView.setBackgroundColor(Color.TRANSPARENT)
		// Retry reissues every request; the counter is incremented after refreshData, so error
		// tracking reports how many retries came before the current failure.
		loadingView.setOnRetryButtonClickListener {
			refreshData()
			basicInfoRetryCount ++
		}

		if (this.activity is AppDetailActivityInner) {
			requireView().findViewById<ImageView>(R.id.btnBack).apply {
				visibility = View.VISIBLE
			}
			requireView().findViewById<ImageView>(R.id.btnBack).apply {
				setImageResource(R.drawable.detail_ic_top_bar_back_v3)
				// In dark mode the back icon gets a light tint; otherwise it is tinted black.
				val colorFilter = if (Client.isEnableDarkMode()) {
					ColorUtils.stringToColorInt("D9FFFFFF")
				} else {
					ColorUtils.stringToColorInt("#000000")
				}
				setColorFilter(colorFilter)
			}
			requireView().findViewById<ImageView>(R.id.btnBack).setOnClickListener {
				context().onBackPressed()
			}
		} else if (getActivity() is AppDetailPopupActivity || getActivity() is AppDetailCardActivity) {

			requireView().findViewById<ImageView>(R.id.btnClose).apply {
				visibility = View.VISIBLE
			}
			// Style 101 enlarges the close button to the px_66 dimension in both width and height.
			if (detailStyle == 101) {
				requireView().findViewById<ImageView>(R.id.btnClose).layoutParams.apply {
					width = AppGlobals.getResources().getDimensionPixelSize(
							R.dimen.px_66
						)
					height = AppGlobals.getResources().getDimensionPixelSize(
							R.dimen.px_66
						)
				}
			}
			requireView().findViewById<ImageView>(R.id.btnClose).setImageResource(R.drawable.detail_ic_close)
			requireView().findViewById<ImageView>(R.id.btnClose).setOnClickListener {
				context().onBackPressed()
			}
		}

		// 按卡片风格给loadingView设置固定高度
		if (isFromExternal && !TalkBackUtil.needAdaptTalkbackMode()) {
			if (!AppDetailABTest.isInSkeletonExperiment(getActivity() as BaseActivity)) {
				when (detailStyle) {
					3 -> {
						view.layoutParams.height =
							resources.getDimensionPixelOffset(R.dimen.dm_bottom_mini_card_height)
						loadingView.setBottomPadding(0)
					}

					4 -> {
						view.layoutParams.height =
							resources.getDimensionPixelOffset(R.dimen.dm_popup_mini_card_height)
					}

					100 -> {
						view.layoutParams.height =
							resources.getDimensionPixelOffset(R.dimen.dm_simplified_bottom_mini_card_height)
						loadingView.setBottomPadding(0)
					}

					101 -> {
						view.layoutParams.height =
							resources.getDimensionPixelOffset(R.dimen.dm_bottom_mini_download_guide_card_height)
						loadingView.setBottomPadding(0)
					}
				}
			}

		}

		// loading图放大以适配屏幕
		if (AppDetailABTest.isInSkeletonExperiment(getActivity() as BaseActivity)) {
			// The skeleton is inflated from its ViewStub once per created view and then hides the
			// normal loading view.
			skeletonLoadingView = requireView().findViewById<ViewStub>(R.id.skeletonLoadingViewStub).inflate()

			val skeletonLoadingImageView = view.findViewById<ImageView>(R.id.detail_skeleton_loading_image)
			val matrix: Matrix = skeletonLoadingImageView.imageMatrix
			// Scales the skeleton image to the screen width. For example, a 1080 px wide screen
			// and a 540 px wide drawable give a scale of 2.0; a zero intrinsic width falls back to
			// a scale of 1 to avoid dividing by zero.
			val scale: Float = if (skeletonLoadingImageView.drawable.intrinsicWidth == 0) {
				1F
			} else {
				resources.displayMetrics.widthPixels * 1f / skeletonLoadingImageView.drawable.intrinsicWidth
			}
			matrix.postScale(scale, scale)
			skeletonLoadingImageView.imageMatrix = matrix
			loadingView.visibility = View.GONE
		}

	}

	/**
	 * Only in AppDetailMiniCardActivity: it records ignore_cancel_status 2 for auto-download that
	 * ignores cancel, or 1 when the intent's ignoreCancelType is 1, and adds nothing otherwise.
	 */
	private fun addRefInfoIgnoreCancelStatus() {
		if (getActivity() != null && getActivity() is AppDetailMiniCardActivity) {
			if (isMiniCardAutoDownloadIgnoreCancel) {
				refInfo.addLocalOneTrackParams("ignore_cancel_status", 2)
			} else {
				val ignoreCancelType =
					ExtraParser.getIntFromIntent(intent, "ignoreCancelType", 0)
				if (ignoreCancelType == 1) {
					refInfo.addLocalOneTrackParams("ignore_cancel_status", 1)
				}
			}
		}
	}


	private fun initViewModel() {
		// External popup or card launches skip observer registration here unless hasNotify was
		// already set by an earlier addBasicInfoDataObserver call.
		if (needDelayInitData() && !hasNotify) {
			return
		}

		// 先加入观察者
		viewModel.cachedAppDetail.observe(viewLifecycleOwner, cacheAppDetailObserver)
		addBasicInfoDataObserver()
	}

	/**
	 * Callable from outside; without a view, viewLifecycleOwner would throw, so the call is
	 * remembered in hasNotify and takes effect in initViewModel during onViewCreated.
	 */
	fun addBasicInfoDataObserver() {
		if (!isViewCreated) {
			hasNotify = true
			return
		}
		viewModel.basicInfoData.observe(viewLifecycleOwner, basicInfoDataObserver)
		viewModel.exceptionData.observe(viewLifecycleOwner, exceptionDataObserver)
	}

	/**
	 * Uses a cached detail only when it has an appId and the host is an AppDetailListener. It
	 * stores isUsedCache, the fetch start time and the cold-launch flag in the intent for the
	 * detail fragment to read.
	 */
	private val cacheAppDetailObserver = Observer<AppDetailV3> {
		// 页面已关闭时不处理
		if (it == null || context()?.isFinishCalled == true || context()?.isFinishing == true) {
			return@Observer
		}
		val activity = context()
		if (it.appInfo?.appId != null && activity is AppDetailListener) {
			loadingView.loadSuccess()
			isUsedCache = true
			intent.putExtra("isUsedCache", isUsedCache)
			intent.putExtra("fetchBasicInfoStartTime", fetchBasicInfoStartTime)
			intent.putExtra("open_dm_deeplink_launch_type", isColdLaunch)
			// 使用缓存数据直接展示详情
			val detailType = DetailType.getDetailType(it.layoutType)
			activity.showDetailFragment(detailType, it)
		}

	}

	/**
	 * Once the cache was used, every basic-info result is skipped; otherwise the cache observer is
	 * removed first, so a late cache result cannot replace the detail shown from the network
	 * result.
	 */
	private val basicInfoDataObserver = Observer<AppDetailV3> {
		// 使用了appDetail最新缓存, 跳过basicInfo操作, 避免覆盖
		if (isUsedCache) return@Observer
		viewModel.cachedAppDetail.removeObserver(cacheAppDetailObserver)
		intent.putExtra("fetch_basicinfo_duration", SystemClock.elapsedRealtime() - fetchBasicInfoStartTime)
		// 页面已关闭时不处理
		val activity = context()
		if (activity == null || activity.isFinishCalled || activity.isFinishing) {
			return@Observer
		}
		requestBasicInfoComplete = true
		// A null value means the request failed and leads to the error UI. A value with an appId
		// goes to dealBasicInfoData; a value without one goes to the source-file layout when that
		// is allowed, and to the not-exist view otherwise.
		if (it != null) {
			loadingView.loadSuccess()
			it.useExpId?.let { useExpId ->
				OneTrackParams.addUseExpId(useExpId)
			}
			val appInfo = it.appInfo
			if(appInfo?.appId !=null){
				if (activity is AppDetailListener) {
					dealBasicInfoData(it, activity, false)
				}
			}else {//app 不存在 -- 支持下载源文件
				it.sourceFileDialogStyleSuffix = "unrecorded"
				if(needShowSourceFilePopup(it) && activity is AppDetailListener){
					updateSourceFileDialogStyleSuffix(it)
					// A bundled source apk selects the binding off-shelf layout; otherwise only
					// the source-file download layout is shown.
					detailType = if(isBindSourceApk(it.browserBundleAppInfo)){
						DetailType.BOTTOM_WITH_BINDING_OFF_SHELF_DOWNLOAD
					}else {
						DetailType.ONLY_SOURCE_FILE_DOWNLOAD
					}
					activity.showDetailFragment(detailType!!, it)
				}else {
					// Marks on the activity intent that no detail render success will follow.
					getActivity()?.intent?.putExtra(
						"ignore_render_suc", true)
					appUnrecorded = true
					showAppNoExist(true)
				}
			}
		} else {
			loadBasicInfoError()
		}
	}

	/**
	 * With ignoreCancel true (from dealBasicInfoDataIgnoreCancel) it skips the image preload and
	 * the fragment display, and may only start an auto-download.
	 */
	private fun dealBasicInfoData(
		appDetailV3: AppDetailV3,
		baseActivity: BaseActivity?,
		ignoreCancel: Boolean
	) {
		val dmGrantResult = appDetailV3.dmGrantResult
		//没有grantResult, 或者 styleSuccess
		val grantFailed = dmGrantResult?.styleInfoCheck?.checkCode != null &&
						dmGrantResult?.styleInfoCheck?.checkCode != 0
		if(!grantFailed){
			intent.putExtra("dm_grant_suc", true)
		}

		val isFromExternal = isFromExternal
		AppDetailABTest.tryMergeDmGrantResultWithExpInfo(
				appDetailV3, isFromExternal, intent
			)

		// Stored before the tracking map is built, because getOneTrackRef, getOneTrackRefs and
		// getOneTrackPageTitle read appDetail.
		this.appDetail = appDetailV3
		if (!ignoreCancel) {
			preloadDetailImage(appDetailV3)
		}
			refInfo.addPopAfterDownload(appDetailV3.appInfo?.popupAfterDownload)
			Log.d(
				TAG,
				"add popupAfterDownload = ${appDetailV3.appInfo?.popupAfterDownload} from AppInfoV3 to refInfo ignoreCancel=$ignoreCancel"
			)
			// The delayed deeplink and the passback are taken from the server only when refInfo
			// does not already hold them, so values from the launch take precedence.
			if (refInfo.msaDelayDeeplink.isNullOrEmpty()) {
				refInfo.addMsaDelayDeeplink(appDetailV3.appInfo?.ext_delayDeeplink)
			}
			if (refInfo.msaPassback.isNullOrEmpty()) {
				refInfo.addMsaPassback(appDetailV3.appInfo?.ext)
			}
			appDetailV3.appInfo?.extAdType?.let {
				refInfo.addDeliveryAdType(it)
			}
			val map = NonNullMap<String, Any?>(HashMap())
			map.put("ref", oneTrackRef)
			map.put("sub_ref", oneTrackSubRef)
			map.put("refs", oneTrackRefs)

			map.put("item_type", this.appDetail?.appInfo?.itemType)

			map.put("page_title", getOneTrackPageTitle())
			// 增加被自动绑定的源文件应用信息
			val browserBundleAppInfo = appDetailV3.browserBundleAppInfo
			if(browserBundleAppInfo?.bundleApp == true){
				map.put("related_app_name", browserBundleAppInfo.originBundleAppName)
			}

			refInfo.addLocalOneTrackParams(map)
			DetailTrackUtils.trackAndSendGrantResult(
				appDetailV3,
				refInfo,
				supportDirectMail,
				isColdLaunch,
				deeplink
			)
			// The debug override runs first and convertVideoDetailType runs after it, so in debug
			// builds a non-h5 override is still turned into bottomSingleButton in uiConfig and the
			// grant data.
			setDebugLayoutType(appDetailV3)
			convertVideoDetailType(appDetailV3)

			// A detailType from the arguments takes precedence; only a null or UNKNOWN value is
			// derived from the server's layoutType.
			if (detailType == null || detailType == DetailType.UNKNOWN) {
				detailType = DetailType.getDetailType(appDetailV3.layoutType)
			}

			// The overrides apply in order: a failed grant with a showable source-file popup
			// selects ONLY_SOURCE_FILE_DOWNLOAD, and a bundled source apk then overrides that with
			// the binding on-shelf layout.
			if(grantFailed && needShowSourceFilePopup(appDetailV3)){
				updateSourceFileDialogStyleSuffix(appDetailV3)
				detailType = DetailType.ONLY_SOURCE_FILE_DOWNLOAD
			}
			if (isBindSourceApk(appDetailV3.browserBundleAppInfo)) {
				detailType = DetailType.BOTTOM_WITH_BINDING_ON_SHELF_DOWNLOAD
			}

			if (grantFailed && !needShowSourceFilePopup(appDetailV3)) {
				getActivity()?.intent?.putExtra(
						"ignore_render_suc", true)
			}
			if (baseActivity is AppDetailListener && !ignoreCancel) {
				detailType?.let {
					val fallbackUrl = appDetailV3.dmGrantResult?.styleInfoCheck?.data?.fallbackUrl
					// A V2 layout with a valid fallbackUrl opens that URL in a new activity and
					// finishes the host instead of showing a fragment.
					if (it == DetailType.V2 && !fallbackUrl.isNullOrEmpty() &&
						UriUtils.isDetailUriValid(
								fallbackUrl
							)
					) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						intent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
						startActivity(intent)
						baseActivity.finish()
					} else {
						baseActivity.showDetailFragment(it, appDetailV3)
					}
				}
			} else if (detailType == DetailType.CARD_POPUP && !ActivityMonitor.isActive(getActivity())) {
				tryAutoDownload(
					appDetailV3,
					pageRefInfo,
					true,
					isColdLaunch,
					deeplink
				)
				Log.i(TAG, "dealBasicInfoDataIgnoreCancel tryAutoDownload")
			} else {
				Log.i(TAG, "dealBasicInfoDataIgnoreCancel not tryAutoDownload")
			}
	}

	/**
	 * Handles a result that arrives after the user left: it returns while the host is active and
	 * not finishing, or when the mini card already tried an auto-download.
	 */
	internal fun dealBasicInfoDataIgnoreCancel(appDetailV3: AppDetailV3) {
		val activity = context()
		if ( activity != null && ActivityMonitor.isActive(activity) && !activity.isFinishCalled) {
			Log.i(TAG, "dealBasicInfoDataIgnoreCancel activity is not finished or destroyed, return")
			return
		}

		if (activity is AppDetailMiniCardActivity && activity.hasTryAutoDownload) {
			Log.i(
				TAG, "dealBasicInfoDataIgnoreCancel 2.0 miniCard Act hasTryAutoDownload=true, return"
			)
			return
		}
		intent.putExtra("fetch_basicinfo_duration", SystemClock.elapsedRealtime() - fetchBasicInfoStartTime)
		requestBasicInfoComplete = true
		appDetailV3.useExpId?.let {
			OneTrackParams.addUseExpId(it)
		}
		// Without an appId it only records and tracks the not-exist state; the view is not
		// inflated because the page is no longer shown.
		if (appDetailV3.appInfo?.appId == null) {
			getActivity()?.intent?.putExtra(
				"ignore_render_suc", true
			)
			// 这部分数据是基于忽略cancel状态后得到的
			appUnrecorded = true
			showAppNoExist(false)
		} else {
			dealBasicInfoData(appDetailV3, activity, true)
		}
	}

	private fun isBindSourceApk(browserBundleAppInfo:BrowserBundleAppInfo?):Boolean{
		return browserBundleAppInfo?.bundleApp == true
	}

	/**
	 * Only a null suffix is replaced, so the "unrecorded" suffix set in basicInfoDataObserver
	 * stays as it is.
	 */
	private fun updateSourceFileDialogStyleSuffix(appDetailV3: AppDetailV3){
		val styleSuffix = if(appDetailV3.styleGrantSuccess()){
			"grantSucceed"
		}else {
			"grantFailed"
		}
		if(appDetailV3.sourceFileDialogStyleSuffix == null ||
			appDetailV3.sourceFileDialogStyleSuffix + styleSuffix == null ){
			appDetailV3.sourceFileDialogStyleSuffix = styleSuffix
		}
	}

	/**
	 * The popup needs source file info plus either a successful style grant or the
	 * showSourceFilePop flag.
	 */
	private fun needShowSourceFilePopup(appDetailV3: AppDetailV3) : Boolean{
		return (appDetailV3.styleGrantSuccess() || appDetailV3.showSourceFilePop == true)
				&& appDetailV3.sourceFileInfo != null
	}

	/**
	 * The tracking extras come from the parsed params. The event is sent only for direct-mail
	 * launches, and the view is inflated and bound only when needShowView is true.
	 */
	private fun showAppNoExist(needShowView: Boolean) {
		//track app not exist
		val extras = HashMap<String, Any?>()
		params.getString("appId")?.let {
			extras["item_id"] = it
		}
		params.getString("packageName")?.let {
			extras["package_name"] = it
		}
		if(needShowView){
			ensureAppNotExistView()
		}
		// 不支持dm，不需要埋点
		if (supportDirectMail) {
			DetailTrackUtils.trackAppNotExist(refInfo, isColdLaunch, deeplink, extras)
		}

		if(needShowView){
			val activity = context()
			if (activity != null) {
				appNotExistView?.bindData(activity, refInfo, analyticsParams)
			}
		}

	}

	/**
	 * Inflates the stub at most once; later calls reuse the stored view.
	 */
	private fun ensureAppNotExistView() {
		if (appNotExistView == null) {
			val stub = requireView().findViewById<ViewStub>(R.id.appNotExistViewStub)
			appNotExistView = stub.inflate() as AppNotExistView
		}
	}

	override fun needTrackPageExitEvent(): Boolean {
		return appUnrecorded
	}

	/**
	 * Example: with no experimentTag, itemType "app" and layoutType "v3" give
	 * "app_detail_page_v3". In AppDetailCardActivity without a mini card image this becomes
	 * "app_detail_page_v3_popup", and a bundled app with an appId adds "_bundle_on_shelf". Before
	 * any data arrives the base is an empty string.
	 */
	override fun getOneTrackPageTitle(): String? {
		if (appUnrecorded) {
			return "detail_page_unrecorded"
		}
		var title = if(appDetail != null ){
			val dmGrantResult = appDetail?.dmGrantResult
			var currentTitle = dmGrantResult?.styleInfoCheck?.data?.experimentTag

			if (currentTitle.isNullOrEmpty()) {
				// 没有experimentTag时按itemType和layoutType拼接
				currentTitle = "${appDetail?.appInfo?.itemType}_detail_page_${appDetail?.layoutType}"
			}
			currentTitle
		}else {
			""
		}

		val activity =  getActivity()
		if (activity is AppDetailPopupActivity) {
			title = "${title}_half"
		} else if (activity is AppDetailCardActivity) {
			title = "${title}${if(TextUtils.isEmpty(appDetail?.dmMiniCardConfig?.image)) "_popup" else "_popupban"}"
			if(isBindSourceApk(appDetail?.browserBundleAppInfo)){
				title ="${title}${if(appDetail?.appInfo?.appId != null) "_bundle_on_shelf" else "_bundle_off_shelf"}"
			}
		} else if (activity is AppDetailMiniCardActivity) {
			title = "${title}_popupads"
		}
		return title
	}


	override fun getOneTrackSubRef(): String {
		return oneTrackRef
	}

	override fun getOneTrackRef(): String {
		// External launches use the download ref. Internal ones return "detail/<appId>" directly
		// from inside let once data is loaded, and fall back to the interface default otherwise.
		val ref = if (isFromExternal) (refInfo.downloadRef) else {
			appDetail?.appInfo?.appId?.let {
				appId ->
				return "detail/${appId}"
			} ?: super<IDetailFragment>.oneTrackRef
		}
		return ref
	}

	override fun getOneTrackRefs(): String {
		// For example, refs "home-list" and appId 123 give "home-list-detail/123"; before loading
		// the appId part is "null".
		return "${refInfo.refs}-detail/${appDetail?.appInfo?.appId}"
	}

	override fun getPageRefInfo(): RefInfo {
		return refInfo
	}

	override fun getUIContext(): BaseFragment =
			this

	override fun notifyExposeEvent() {

	}

	/**
	 * AppDetailActivityInner may supply a view it prepared earlier; otherwise the layout is
	 * inflated here.
	 */
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view: View? = if(getActivity() is AppDetailActivityInner) {
			(getActivity() as AppDetailActivityInner).detailViewPreloader.getPreDetailFragmentView()
		}else null
		return (view ?: inflater.inflate(R.layout.app_detail_pre_v3, container, false))
	}

	/**
	 * isViewCreated is set before initViewModel so the observers attach; initView runs before
	 * refreshData because refreshData uses the lateinit loadingView; the observers are attached
	 * before the requests start.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		isViewCreated = true
		initView(view)
		addRefInfoIgnoreCancelStatus()
		trackOpenDirectDeeplink("open_dm_page")
		initViewModel()
		refreshData()
		fetchCachedBasicInfo()
		preInit()
		asyncInflateDetailFragmentLayout()
	}

	/**
	 * Reset so that addBasicInfoDataObserver defers again while no view exists.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		isViewCreated = false
	}


	/**
	 * Layouts inflated in the background are handed to the activity's cache, keyed by layout id,
	 * for the detail fragment to reuse.
	 */
	override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
		if (activity is IDetailViewCache) {
			(activity as IDetailViewCache).putCachedView(resid, view)
		}
	}

	/**
	 * 异步inflater详情页的layout，方便后续添加
	 */
	private fun asyncInflateDetailFragmentLayout() {
		// Only direct-mail launches pre-inflate a layout, and only for styles 3 and 4; other
		// styles inflate nothing here.
		if (!supportDirectMail) {
			return
		}
		val context = context() ?: return
		val asyncLayoutInflater = AsyncLayoutInflater(context)
		when (detailStyle) {
			3 -> {
				asyncLayoutInflater.inflate(
					R.layout.fragment_detail_bottom_mini,
					null /* parent */,
					this /* OnInflateFinishedListener */
				)
			}

			4 -> {
				asyncLayoutInflater.inflate(
					R.layout.fragment_detail_minicard,
					null /* parent */,
					this /* OnInflateFinishedListener */
				)
			}
		}
	}

	/**
	 * Sent only for direct-mail launches; the base parameters come from refInfo, an empty map is
	 * used when none are built, and the extras are merged on top.
	 */
	private fun trackOpenDirectDeeplink(requestResult: String, extraParams: HashMap<String, Any>? = null) {
		if (!supportDirectMail) {
			// 不支持dm，不需要埋点
			return
		}
		var deeplinkLaunchParams = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
		if (deeplinkLaunchParams == null) {
			deeplinkLaunchParams = HashMap()
		}
		extraParams?.let {
			deeplinkLaunchParams.putAll(it)
		}
		DetailTrackUtils.trackOpenDirectDeeplink(requestResult, deeplinkLaunchParams, isColdLaunch, deeplink)
	}


	override fun refreshData() {
		super.refreshData()
		if (context() == null) {
			return
		}
		var appId = params.getString("appId")
		// A missing or empty appId is sent as "0".
		if (appId.isNullOrEmpty()) {
			appId = "0"
		}

		// The skeleton experiment shows the skeleton view; otherwise the normal loading view is
		// shown and started.
		if (AppDetailABTest.isInSkeletonExperiment(getActivity() as BaseActivity)) {
			skeletonLoadingView?.visibility = View.VISIBLE
			loadingView.visibility = View.GONE
		} else {
			skeletonLoadingView?.visibility = View.GONE
			loadingView.visibility = View.VISIBLE
			loadingView.startLoading()
		}

		launch(Dispatchers.IO) {
		}
		val requestParams = viewModel.getBasicInfoRequestParams(
			this, refInfo, packageName, isFromExternal, intent
		)
		// Recorded before the fetch starts; the observers and the cancel tracking subtract it from
		// elapsedRealtime to get the request duration.
		fetchBasicInfoStartTime = SystemClock.elapsedRealtime()
		if (isMiniCardAutoDownloadIgnoreCancel) {
			// For mini-card auto-download that ignores cancel, the fetch is posted through
			// GlobalScope on Main, outside the fragment's and the view model's scope.
			GlobalScope.launch(Dispatchers.Main) {
				// The result is written straight into basicInfoData, so the same observer handles
				// both fetch paths.
				viewModel.basicInfoData.value = viewModel.fetchBasicInfoDataIgnoreCancel(appId, requestParams, preloadAppDetailKey)
			}
		} else {
			viewModel.fetchBasicInfoData(appId, requestParams, preloadAppDetailKey)
		}
		// The detail tab data is fetched in parallel; the intent flags tell later code that this
		// fetch has already started and when.
		if (needAsyncFetchDetailData()) {
			intent.putExtra("fetch_detail_already", true)
			intent.putExtra("open_fetch_detailtab_timestamp", SystemClock.elapsedRealtime())
			val detailTabRequestParams = viewModel.getDetailTabRequestParams(
					this, refInfo, packageName
				)
			viewModel.fetchDetailTabData(appId, detailTabRequestParams)
		}

		// miniCard popAds also async fetch data
		if (needAsyncFetchMiniCardAds()) {
			// Marks in the intent that the mini card ads were already requested.
			intent.putExtra("fetch_minicrad_ads_already", true)
			val miniCardAddsRequestParams = viewModel.getMiniCardAddsRequestParams(
					this, refInfo, packageName
				)
			viewModel.fetchPopupMiniCardAdsData(appId, miniCardAddsRequestParams)
		}
	}

	/**
	 * 尝试拉取缓存的AppDetailV3详细数据。
	 */
	private fun fetchCachedBasicInfo() {
		// Adds the cache tracking flag before the fetch; without a package name no cached fetch
		// happens.
		if (needUseAppCache()) {
			refInfo.addLocalOneTrackParams("app_info_use_cache", true)
			packageName?.let {
				viewModel.fetchCachedBasicInfo(it)
			}
		}
	}

	/**
	 * True only in AppDetailMiniCardActivity, and only when that activity reports auto-download
	 * that ignores cancel.
	 */
	private val isMiniCardAutoDownloadIgnoreCancel: Boolean
		get() {
			if (getActivity() != null
				&& getActivity() is AppDetailMiniCardActivity) {
				return (getActivity() as AppDetailMiniCardActivity).isMiniCardAutoDownloadIgnoreCancel
			}
			return false
		}

	/**
	 * Only in debug builds, a page type setting other than "default" overrides the layout type in
	 * uiConfig and in the grant data.
	 */
	private fun setDebugLayoutType(it: AppDetailV3) {
		if (MarketUtils.DEBUG) {
			val appDetailPageType = SettingsUtils.getAppDetailPageType()
			if (appDetailPageType != "default") {
				it.uiConfig?.layoutType = appDetailPageType
				it.dmGrantResult?.styleInfoCheck?.data?.layoutType = appDetailPageType
			}
		}
	}

	private fun convertVideoDetailType(it: AppDetailV3){
		// 视频流类layoutType同步到uiConfig中，其余统一使用bottomSingleButton
		if(it.layoutType != null && (it.layoutType == "h5Immerse"
					|| it.layoutType == "h5Custom"
					|| it.layoutType == "h5GamePersonalization"
					|| it.layoutType == "h5BottomInfo")){
			it.uiConfig?.layoutType = it.layoutType
			it.dmGrantResult?.styleInfoCheck?.data?.layoutType = it.layoutType
		}else {
			it.uiConfig?.layoutType = "bottomSingleButton"
			it.dmGrantResult?.styleInfoCheck?.data?.layoutType = "bottomSingleButton"
		}
	}

	/**
	 * Only tracks the error together with the retry count; the error UI comes from a null
	 * basicInfoData value.
	 */
	private val exceptionDataObserver = Observer<Exception?> { e ->
		val extra = HashMap<String, Any>()
		extra["message"] = e.toString()
		extra["api_retry_cnt"] = basicInfoRetryCount
		trackOpenDirectDeeplink("request_basic_info_error", extra)
	}


	private fun loadBasicInfoError() {
		// Marks that no render success will follow. In the skeleton experiment the skeleton is
		// replaced by the loading view so that its failure and retry state can be shown; status
		// 1004 is then broadcast for the package.
		getActivity()?.intent?.putExtra("ignore_render_suc", true)
		Log.e(TAG, "getAppDetail failed!")
		if (AppDetailABTest.isInSkeletonExperiment(activity as BaseActivity)) {
			loadingView.visibility = View.VISIBLE
			if (skeletonLoadingView != null) {
				skeletonLoadingView?.visibility = View.GONE
			}
		}
		loadingView.loadFailedOrNoNetWork()
		DirectMailStatus.sendStatusBroadcast(
			1004,
			getCallingPackage(),
			params.getString("packageName"),
			true
		)
	}

	private fun preInit() {
		runAfterFirstDraw {
		}
	}

	/**
	 * External popup and card launches delay observer registration; see initViewModel.
	 */
	private fun needDelayInitData(): Boolean {
		return isFromExternal
				&& (getActivity() is AppDetailPopupActivity || getActivity() is AppDetailCardActivity)
	}


	/**
	 * The checks run in order: a preloaded jump into the recommend tab returns false, then the
	 * experiment info in the intent decides, then detailType or detailStyle. For example,
	 * experiment info with no layoutType and detailStyle 2 returns true.
	 */
	private fun needAsyncFetchDetailData(): Boolean {
		if (!isFromExternal) {
			return false
		}

		// 预加载记录的跳转tab为推荐tab时，不主动拉取详情
		if (!preloadAppDetailKey.isNullOrEmpty()) {
			val key = PreloadAppDetailCacheManager.instance.get(
					PreloadAppDetailCacheManager.getJumpInTypeCacheKey(
						preloadAppDetailKey!!
					)
				)
			if (!key.isNullOrEmpty() &&
				TabSwitchType.getSwitchTab(
						typeSafeArguments.getBoolean("cannot_switch2_rec"),
						key.toInt()
					) == DetailTabType.NATIVE_RECOMMEND_TAB.tag
			) {
				return false
			}
		}

		val exp = intent.getParcelableExtra<ExpDetail?>("detailExpInfo")
		if (exp != null) {
			if (exp.layoutType != null) {
				return DetailType.getDetailType(exp.layoutType) == DetailType.V3
			} else {
				return (exp.detailStyle != null && exp.detailStyle == 1)
					|| (exp.detailStyle != null && exp.detailStyle == 2)
			}
		}

		return if (detailType != null) {
			detailType == DetailType.V3
		} else {
			(detailStyle == 1
					|| detailStyle == 2)
		}
	}

	/**
	 * Example: detailStyle 4 with detailStyleFromExp 0 returns true, while detailStyle 4 with
	 * detailStyleFromExp 3 returns false unless the preload style is 4.
	 */
	private fun needAsyncFetchMiniCardAds(): Boolean {
		if (!isFromExternal) {
			return false
		}
		return detailStyleFromExp == 4 ||
		(detailStyle == 4 && detailStyleFromExp == 0) ||
		preloadExpDetailStyle == 4
	}

	/**
	 * The cache is used only for external style-4 launches that carry ext_useCache, whose preload
	 * and experiment styles are 0 or 4, and outside elder mode.
	 */
	private fun needUseAppCache(): Boolean {
		if (isFromExternal && detailStyle == 4) {
			if (ExtraParser.getBooleanFromIntent(intent, "ext_useCache", false)
				&& (preloadExpDetailStyle == 0 || preloadExpDetailStyle == 4)
				&& (detailStyleFromExp == 0 || detailStyleFromExp == 4)) {
				// 老人模式下不使用缓存
				return !ElderChecker.isElderMode()
			}
		}
		return false
	}

	private fun preloadDetailImage(appDetailV3: AppDetailV3) {
		// Image preloading runs as a background task, so the fragment display does not wait for
		// it.
		ThreadUtils.runInAsyncTask {
			AppDetailUtils.preLoadInfoImage(appDetailV3)
		}
	}

}
