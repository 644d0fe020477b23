/*
 * Base detail-page activity that reads the launching intent into an app id, package name, RefInfo
 * and DetailType, then picks a detail fragment for that type and adds it to the container id a
 * subclass supplies. handleIntent runs initParams, which fills the fields that getDetailFragment
 * and getFragmentArgs read; until then detailType stays UNKNOWN and the ids stay null. onCreate
 * calls initView, initFragment and onWidgetCreated in that order, and it brackets the activity's
 * life with status broadcasts 1002 and 1003. For most types the fragment is built on
 * Dispatchers.Default and committed back on the main thread. Inflated views are cached by layout
 * id through a DetailViewPreLoader.
 */
package com.xiaomi.appuniverse.ui.detail

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentManager
import com.xiaomi.appuniverse.business_ui.detail.AppDetailFragmentV3
import com.xiaomi.appuniverse.business_ui.detail.AppDetailListener
import com.xiaomi.appuniverse.business_ui.detail.AppDetailMiniCardFragment
import com.xiaomi.appuniverse.business_ui.detail.AppDetailPreFragment
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailDirectFragment
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.business_ui.detail.DetailViewPreLoader
import com.xiaomi.appuniverse.business_ui.detail.IDetailComponentRefInfo
import com.xiaomi.appuniverse.business_ui.directmail.AppDetailH5Fragment
import com.xiaomi.appuniverse.business_ui.directmail.BottomMiniSourceFileFragment
import com.xiaomi.appuniverse.business_ui.directmail.DetailBottomMiniFragment
import com.xiaomi.appuniverse.business_ui.directmail.DetailWithBindingOffShelfFileFragment
import com.xiaomi.appuniverse.business_ui.directmail.DetailWithBindingOnShelfFileFragment
import com.xiaomi.appuniverse.business_ui.directmail.DetailWithSourceButtonFragment
import com.xiaomi.appuniverse.business_ui.directmail.DetailWithSourceFileFragment
import com.xiaomi.appuniverse.business_ui.directmail.GamePersonalizeH5Fragment
import com.xiaomi.appuniverse.business_ui.directmail.SimplifiedBottomMiniFragment
import com.xiaomi.appuniverse.business_ui.directmail.emi.EmiAdWebFragment
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.createFromIntent
import com.xiaomi.appuniverse.model.CachedConnection
import com.xiaomi.appuniverse.model.CachedKey
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DirectMailStatus
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

abstract class BaseDetailActivity : BaseActivity(), IDetailViewCache, IDetailComponentRefInfo, AppDetailListener {
    @JvmField
    protected var appId: String? = null
    @JvmField
    protected var pkgName: String? = null
    @JvmField
    protected var fragment: BaseFragment? = null

    @JvmField
    protected var refInfo: RefInfo? = null
    private val detailViewPreLoader = DetailViewPreLoader()
    private var hasShownBackToPromoteDownloadDialogFlag = false
    @JvmField
    protected var detailType: DetailType = DetailType.UNKNOWN
    /**
     * Open so a subclass can replace where the flag lives; by default it reads and writes the
     * private backing flag.
     */
    open var hasShownBackToPromoteDownloadDialog: Boolean
        get() = hasShownBackToPromoteDownloadDialogFlag
        set(hasShown) {
            hasShownBackToPromoteDownloadDialogFlag = hasShown
        }

    abstract fun getFragmentContentId(): Int
    abstract fun getEntranceType(): String

    /**
     * Gates both status broadcasts; returning false suppresses the one in onCreate and the one in
     * onDestroy.
     */
    open fun needPostBackDmStatus(): Boolean {
        return true
    }

    /**
     * For V2 with a full cache item it builds AppDetailFragmentV2 with no app detail, and without
     * one it builds the V2 pre-fragment. For types not listed it tries to build an AppDetailV3
     * from the intent. If that gives null, for example CARD_BOTTOM with nothing usable in the
     * intent, the result is AppDetailPreFragment with detailLayoutType set to the type's string
     * form.
     */
    private fun getDetailFragment(detailType: DetailType): BaseFragment {
        val fragment: BaseFragment
        when (detailType) {
            DetailType.UNKNOWN -> fragment = AppDetailPreFragment()
            DetailType.NATIVE -> fragment = AppDetailFragmentNative()
            DetailType.H5 -> fragment = AppDetailFragmentH5()
            DetailType.EMI_WEB_VIEW -> fragment = EmiAdWebFragment()
            DetailType.V2 -> if (hasFullCacheItem()) {
                // Casting null to AppDetail? picks the AppDetail overload rather than this private
                // DetailType one.
                fragment = getDetailFragment(null as AppDetail?)
            } else fragment = getDetailPreFragmentV2()
            else -> {
                val appDetail = createFromIntent(intent)
                fragment = if (appDetail == null) {
                    val args = getFragmentArgs()
                    args.putString("detailLayoutType", detailType.toString())
                    AppDetailPreFragment().apply { arguments = args }
                } else {
                    getDetailFragment(detailType, appDetail)
                }
            }
        }
        // Keeps arguments a branch already set, such as the pre-fragment's detailLayoutType or the
        // V3 app_detail; only the fragments created directly get the shared arguments here.
        fragment.arguments = fragment.arguments ?: getFragmentArgs()
        return fragment
    }

    /**
     * Can change the intent: on a cache hit it writes a new cacheItem extra and sets ext_hasCache,
     * so later readers of the intent see the cached response. Malformed cacheItem JSON is logged
     * and gives false.
     */
    private fun hasFullCacheItem(): Boolean {
        try {
            val cacheItem = intent.getStringExtra("cacheItem")
            if (cacheItem != null) {
                val jsonObject = JSONObject(cacheItem)
                // An existing cacheItem settles the answer: if it lacks initialParams the result
                // is false, and the response cache is never checked.
                return jsonObject.has("initialParams")
            }
            val useCache = ExtraParser.getBooleanFromUri(intent.data, "ext_useCache", false)
            val id = ExtraParser.getStringFromIntent(intent, "id")
            if (useCache) {
                if (!TextUtils.isEmpty(id)) {
                    val cached = CachedConnection.getCached(CachedKey.APPINFO, id)
                    if (cached != null && !TextUtils.isEmpty(cached.response)) {
                        val json = JSONObject()
                        json.put("initialParams", cached.response)
                        // Stores the response as a string under initialParams, the same shape the
                        // branch above checks, so a later call returns true at that check.
                        intent.putExtra("cacheItem", json.toString())
                        intent.putExtra("ext_hasCache", true)
                        Log.i(TAG, "load cached app info success for $id")
                        return true
                    }
                } else {
                    // Reached only when the id is empty; a cache miss with a non-empty id logs
                    // nothing and falls through to false.
                    Log.i(TAG, "load cached app info failed for $id")
                }
            } else {
                Log.i(TAG, "load app info without cache.")
            }
        } catch (e: JSONException) {
            Log.e(TAG, "cacheItem is not JSON format!")
        }
        return false
    }

    override fun getCachedView(@LayoutRes layoutId: Int): View? {
        return detailViewPreLoader.getCachedView(layoutId)
    }

    /**
     * Hands off to the detail intent that AppDetailUtils builds, flagged hasAuthenticateFailed,
     * and closes this activity so the two are not stacked.
     */
    fun startDowngradeDetailActivity() {
        val intent = AppDetailUtils.createDetailIntent(this)
        intent.putExtra("hasAuthenticateFailed", true)
        startActivity(intent)
        finish()
    }

    override fun putCachedView(@LayoutRes layoutId: Int, view: View) {
        detailViewPreLoader.putCachedView(layoutId, view)
    }

    /**
     * initView runs first, so the direct-back listener exists before any fragment is added. With
     * the worker path, onWidgetCreated can run before the fragment is committed.
     */
    override fun onCreate(saveInstanceState: Bundle?) {
        super.onCreate(saveInstanceState)
        initView()
        initFragment()
        onWidgetCreated()
        if (needPostBackDmStatus()) {
            DirectMailStatus.sendStatusBroadcast(1002, callingPackage, this.pkgName,
                    DirectMailStatus.canPostBack(refInfo))
        }
    }

    open fun onWidgetCreated() {}
    /**
     * The tag lets initFragment find this fragment again after recreation.
     * FragmentTransaction.commit only schedules the add, but the field is set at once.
     */
    fun commitFragment(manager: FragmentManager, fragment: BaseFragment) {
        val transaction = manager.beginTransaction()
        transaction.add(getFragmentContentId(), fragment, TAG_FRAGMENT)
        transaction.commit()
        this.fragment = fragment
    }

    /**
     * Sends the matching 1003 status with the same arguments as the 1002 broadcast in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (needPostBackDmStatus()) {
            DirectMailStatus.sendStatusBroadcast(1003, callingPackage, this.pkgName,
                    DirectMailStatus.canPostBack(refInfo))
        }
    }

    open fun initView() {
        if (needBackDirectly()) {
            // Returning true marks back as handled, so the activity finishes after tracking the
            // cancel instead of running the default back handling.
            addOnBackPressedListener(object : BaseActivity.OnBackListener {
                override fun onBackPressed(): Boolean {
                    RenderingDurationFrameLayout.trackCancelIfNeeded(isFromExternal(),
                            refInfo, intent)
                    finish()
                    return true
                }
            })
        }
    }

    /**
     * 是否需要返回直接退出
     */
    open fun needBackDirectly(): Boolean {
        return false
    }

    open fun supportShowPromoteDownloadDialog(): Boolean {
        return false
    }

    override fun onBackPressed() {
        // Records the back-press time in the intent before default handling, so code that reads
        // the intent later can see when back was pressed.
        intent.putExtra("dm_back_timestamp", SystemClock.elapsedRealtime())
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        if (needBackDirectly()) {
            // Called after super.finish() so the exit animation is removed only when the activity
            // closes through the direct-back path.
            overridePendingTransition(0, 0)
        }
    }

    /**
     * startDownload is true if either flag is set. detailType is derived from the intent, that
     * flag and the RefInfo's personalize support, so refInfo must be set before this step.
     */
    open fun initParams(): Bundle {
        val params = ExtraParser.parseOpenAndDownloadIntent(intent)
        appId = params.getString("appId")
        pkgName = params.getString("packageName")
        refInfo = initRefInfo(params)
        if (TextUtils.isEmpty(pkgName)) {
            // refInfo is non-null here because initRefInfo always returns a RefInfo; pName serves
            // as the package-name fallback.
            pkgName = refInfo!!.getExtraParam("pName")
        }
        val startDownload = params.getBoolean("downloadImmediately") || params.getBoolean("startDownload")
        detailType = DetailType.getDetailType(intent, startDownload, refInfo?.isSupportPersonalizeStyle)
        return params
    }

    override fun handleIntent(argReset: Boolean): Boolean {
        super.handleIntent(argReset)
        initParams()
        // Returns false only when both appId and pkgName are empty after parsing.
        return !TextUtils.isEmpty(appId) || !TextUtils.isEmpty(pkgName)
    }

    /**
     * Each call returns a new Bundle, so callers can add their own keys without affecting other
     * fragments.
     */
    protected fun getFragmentArgs(): Bundle {
        val args = Bundle()
        // 传递原始的Intent
        args.putParcelable("intent", intent)
        args.putParcelable("refInfo", refInfo)
        args.putString("appId", appId)
        args.putString("packageName", pkgName)
        args.putBoolean("ignoreFragmentRecreate", true)
        return args
    }

    open fun createFragment(): BaseFragment {
        return getDetailFragment(detailType)
    }

    /**
     * All listed types get app_detail, and only V3 also gets cannot_switch2_rec. Unlisted types
     * fall back to AppDetailPreFragment, which still receives app_detail.
     */
    open fun getDetailFragment(detailType: DetailType, appDetail: AppDetailV3): BaseFragment {
        val args = getFragmentArgs()
        args.putParcelable("app_detail", appDetail)
        val fragment: BaseFragment
        when (detailType) {
            DetailType.V3 -> {
                args.putBoolean("cannot_switch2_rec", ExtraParser.getCannotSwitch2Rec(intent))
                fragment = AppDetailFragmentV3()
            }
            DetailType.V4 -> fragment = DetailDirectFragment()
            DetailType.CARD_BOTTOM -> fragment = DetailBottomMiniFragment()
            DetailType.SIMPLIFIED_CARD_BOTTOM -> fragment = SimplifiedBottomMiniFragment()
            DetailType.CARD_POPUP -> fragment = AppDetailMiniCardFragment()
            DetailType.PERSONALIZATION -> fragment = AppDetailH5Fragment()
            DetailType.BOTTOM_WITH_SOURCE_FILE_BUTTON -> fragment = DetailWithSourceButtonFragment()
            DetailType.BOTTOM_WITH_SOURCE_FILE -> fragment = DetailWithSourceFileFragment()
            DetailType.ONLY_SOURCE_FILE_DOWNLOAD -> fragment = BottomMiniSourceFileFragment()
            DetailType.BOTTOM_WITH_BINDING_ON_SHELF_DOWNLOAD -> fragment = DetailWithBindingOnShelfFileFragment()
            DetailType.BOTTOM_WITH_BINDING_OFF_SHELF_DOWNLOAD -> fragment = DetailWithBindingOffShelfFileFragment()
            DetailType.GAME_PERSONALIZATION -> fragment = GamePersonalizeH5Fragment()
            else -> fragment = AppDetailPreFragment()
        }
        fragment.arguments = args
        return fragment
    }

    /**
     * Stays null until a fragment is committed or restored; on the worker path that can be after
     * onCreate returns.
     */
    override fun onCreateActivityReferer(): String? {
        return if (fragment != null) {
            fragment!!.pageTag
        } else null
    }

    /**
     * UNKNOWN, H5 and NATIVE are built on the main thread; every other type, including V2 and
     * EMI_WEB_VIEW, goes to the worker path.
     */
    open fun shouldCreateFragmentInWorker() = detailType != DetailType.UNKNOWN && detailType != DetailType.H5 && detailType != DetailType.NATIVE

    private fun initFragment() {
        // After recreation the fragment manager already holds the tagged fragment, so it is reused
        // rather than added a second time.
        val fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT)
        if (fragment == null) {
            if (shouldCreateFragmentInWorker()) {
                // 在工作线程创建Fragment，回到主线程提交
                launch(Dispatchers.Main) {
                    // Building may read the intent and, for V2, write to it through
                    // hasFullCacheItem; only the commit comes back to the main context.
                    val created = withContext(Dispatchers.Default) {
                        createFragment()
                    }
                    commitFragment(supportFragmentManager, created)
                }
            } else {
                commitFragment(supportFragmentManager, createFragment())
            }
        } else {
            this.fragment = fragment as BaseFragment
        }
    }

    /**
     * Delegates to the six-argument initRefInfo, then always tags the entrance type and forwards
     * forceShowSmallApk only when it is set.
     */
    private fun initRefInfo(args: Bundle): RefInfo {
        val refInfo = initRefInfo(intent, args, isFromExternal(), getCallingPackage(), getSourcePackage(), isColdStart())
        refInfo.addExtraParam("entrance", getEntranceType())
        if (args.getBoolean("forceShowSmallApk")) {
            refInfo.addTransmitParam("forceShowSmallApk", true)
        }
        return refInfo
    }

    fun getDetailPreFragmentV2(): AppDetailPreFragmentV2 {
        // The extra is removed before getFragmentArgs places the intent into the arguments, so the
        // pre-fragment gets an intent with no cacheItem.
        intent.removeExtra("cacheItem")
        val fragment = AppDetailPreFragmentV2()
        fragment.arguments = getFragmentArgs()
        return fragment
    }

    /**
     * app_detail is added only when non-null; the V2 cache path in getDetailFragment always passes
     * null.
     */
    fun getDetailFragment(appDetail: AppDetail?): AppDetailFragmentV2 {
        val args = getFragmentArgs()
        args.putBoolean("cannot_switch2_rec", ExtraParser.getCannotSwitch2Rec(intent))
        appDetail?.apply {
            args.putParcelable("app_detail", appDetail)
        }
        val fragment = AppDetailFragmentV2()
        fragment.arguments = args
        return fragment
    }

    override fun initRefInfo(
            intent: Intent,
            params: Bundle,
            isFromExternal: Boolean,
            callingPackage: String,
            sourcePackage: String,
            isColdStart: Boolean): RefInfo {
        // Uses the implementation from IDetailComponentRefInfo explicitly by naming that
        // supertype.
        return super<IDetailComponentRefInfo>.initRefInfo(intent, params, isFromExternal, callingPackage, sourcePackage, isColdStart)
    }

    companion object {
        const val TAG = "DetailActivity"
        /**
         * Shared by commitFragment and initFragment; changing it would stop restored fragments
         * from being found.
         */
        const val TAG_FRAGMENT = "tag_fragment"
    }
}
