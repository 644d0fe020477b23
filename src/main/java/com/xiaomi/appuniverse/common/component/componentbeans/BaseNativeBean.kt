/*
 * Holds one list item's tracking state and lazily builds its RefInfo. Parent links set through
 * setNativeDataCallback and setNativeDataCallbackForOneTrack let card-level values such as card
 * id, title, position, component type and UI config come from the enclosing data object. When no
 * parent is set, the values set by the init* methods are used instead. initRefInfo(context,
 * position, pos) keeps a SoftReference to the fragment context and starts the build on the main
 * dispatcher, and getItemRefInfo can also trigger the build. Positions, pos, component type and
 * ext params must be set first, because the RefInfo is built from them only once.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DetailInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.NonNullMap

import java.lang.ref.SoftReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseNativeBean(@Transient private val itemType: String = "app") : NativeDataCallback,
    ItemRefInfoInterface, NativeDataCallbackForOneTrack {
    @Transient
    private var itemPosition = 0

    @Transient
    var nativeItemUiConfig: ComponentUiConfig? = null
        get() {
            if (field == null) {
                callback?.let {
                    if (it is BaseNativeData) {
                        field = it.uiConfig
                    }
                    if (it is BaseNativeBean) {
                        field = it.nativeItemUiConfig
                    }
                } ?: callbackForOneTrack?.let {
                    if (it is BaseNativeData) {
                        field = it.uiConfig
                    }
                } ?: run {
                    if (this is BaseNativeData) {
                        field = uiConfig
                    }
                }
            }
            return field
        }

    @Transient
    private var localCardPosition = 0

    /**
     * A OneTrack parent takes precedence, and localCardPosition comes from initCardPosition.
     */
    override val cardPosition: Int
        get() = callbackForOneTrack?.cardPosition ?: localCardPosition

    override val cardId: Long
        get() = callbackForOneTrack?.cardId ?: 0

    @Transient
    private lateinit var localComponentType: String

    /**
     * With no callback, this reads a lateinit field, so initComponentType must have been called or
     * the read throws.
     */
    override val componentType: String
        get() = callback?.componentType ?: localComponentType

    var detailInfo: DetailInfo? = null

    @Transient
    protected var extParams: HashMap<String, Any>? = null

    @Transient
    private var refPosition: Long = 0
    @Transient
    private var initPos: String? = null

    /**
     * realInitRefInfo reads this when no explicit pos was passed, so initPos(number) must run
     * before the RefInfo is built.
     */
    @Transient
    override lateinit var pos: String

    @Volatile
    @Transient
    var refInfo: RefInfo? = null

    override fun getItemRefInfo(): RefInfo = initRefInfoIfNecessary()

    @Transient
    private var rank = 0

    open fun getRank(): Int = rank

    open val realItemType: String
        get() = itemType

    /**
     * Returns the callback when it is a BaseNativeData or BaseNativeBean, and null for any other
     * callback type. Only a null callback falls through to callbackForOneTrack, which counts only
     * when it is a BaseNativeData. If both are null, this object is returned when it is a
     * BaseNativeData.
     */
    val parentData: BaseNativeBean?
        get() {
            return when (val tmpCallback = callback) {
                is BaseNativeData -> {
                    tmpCallback
                }
                is BaseNativeBean -> {
                    tmpCallback
                }
                null -> {
                    when (val tmpCallbackForOneTrack = callbackForOneTrack) {
                        is BaseNativeData -> {
                            tmpCallbackForOneTrack
                        }
                        null -> {
                            if (this is BaseNativeData) this else null
                        }
                        else -> {
                            null
                        }
                    }
                }
                else -> {
                    null
                }
            }
        }

    override val cardTitle: String
        get() = callbackForOneTrack?.cardTitle ?: ""

    override val recType: String
        get() = callbackForOneTrack?.recType ?: ""

    override val tagId: String
        get() = callbackForOneTrack?.tagId ?: ""

    @Transient
    private var callback: NativeDataCallback? = null

    @Transient
    private var callbackForOneTrack: NativeDataCallbackForOneTrack? = null

    @Transient
    private lateinit var weakContext: SoftReference<INativeFragmentContext<BaseFragment>>

    private fun getFromPos(refInfo: RefInfo): String {
        // The last segment is cardId, or "xx" when it is 0. For example, item type "app", an appId
        // extra of "42" and cardId 0 give "app_42_xx".
        val appId = if (cardId == 0L) "xx" else cardId
        return "${realItemType}_${refInfo.getExtraParam("appId") ?: "xx"}_$appId"
    }

    private fun initRefInfoIfNecessary(): RefInfo {
        // The unlocked check is a fast path for the cached value. The lock is the runtime class
        // object, so it is shared by every instance of that class. EMPTY_REF is returned without
        // being cached while no context is stored or the soft reference has been cleared, so a
        // later call tries again.
        if (refInfo == null) {
            synchronized(javaClass) {
                return when {
                    !::weakContext.isInitialized -> {
                        // return empty, wait for async refInfo
                        RefInfo.EMPTY_REF
                    }
                    refInfo == null -> {
                        weakContext.get()?.let {
                            realInitRefInfo(it)
                            refInfo!!
                        } ?: RefInfo.EMPTY_REF
                    }
                    else -> {
                        refInfo!!
                    }
                }
            }
        }
        return refInfo!!
    }

    private fun realInitRefInfo(iNativeContext: INativeFragmentContext<BaseFragment>) {
        // A missing "ref" analytics param becomes an empty string.
        val ref: String = iNativeContext.analyticsParams["ref"] ?: ""
        val newRef = initRefInfo(ref, refPosition)
        // The second argument is true only for item beans, because BaseNativeData reports
        // isComponentData as true.
        newRef.addPos(initPos ?: pos, !isComponentData)
            .addExposureParams(iNativeContext)
            .addExtExposureParams(extParams)
        val oneTrackParams = NonNullMap(HashMap<String, Any>()).apply {
            put("item_position", itemPosition)
            put("card_id", cardId)
            put("card_title", cardTitle)
            put("card_position", cardPosition)
            (extParams?.get("searchPosition"))?.let {
                // physical_position is added only when a "searchPosition" ext param was set.
                put("physical_position", it)
            }
            put("item_type", realItemType)
            put("show_type", componentType)
            put("rec_type", recType)
        }
        // This must follow the pos and exposure params, because getFromPos reads the "appId" extra
        // from newRef.
        newRef.addFromPos(getFromPos(newRef))
        refInfo = newRef.addLocalOneTrackParams(oneTrackParams)
        // When a pos was passed in explicitly, pos is replaced with the built RefInfo's "pos"
        // extra, or with "" if that extra is absent.
        if (initPos != null) {
            pos = refInfo?.getExtraParam("pos") ?: ""
        }
        onRefInfoInitComplete(iNativeContext, refInfo!!)
    }

    open fun initRefInfo(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        refPosition: Long,
        pos: String? = null,
    ) {
        // These fields are stored before the launch so the coroutine sees them. The soft reference
        // keeps the bean from holding the context strongly.
        this.weakContext = SoftReference(iNativeContext)
        this.refPosition = refPosition
        this.initPos = pos
        iNativeContext.uiContext.launch(context = Dispatchers.Main) {
            initRefInfoIfNecessary()
        }
    }

    /** Item views pass their adapter position as an Int. */
    fun initRefInfo(iNativeContext: INativeFragmentContext<BaseFragment>, refPosition: Int, pos: String? = null) =
        initRefInfo(iNativeContext, refPosition.toLong(), pos)

    abstract fun checkValid(): Boolean

    /**
     * Subclasses create the base RefInfo from the ref string and position. This is called while
     * the class lock is held.
     */
    abstract fun initRefInfo(ref: String, refPosition: Long): RefInfo

    /**
     * Called once, right after refInfo is assigned and still inside the lock.
     */
    open fun onRefInfoInitComplete(iNativeContext: INativeFragmentContext<BaseFragment>, refInfo: RefInfo) {}

    fun isRefInfoInitialized(): Boolean {
        return refInfo != null
    }

    open val isComponentData: Boolean
        get() = false

    fun initPos(number: Int) {
        // For example, a parent pos "card_2" and number 3 give "card_2_3". With no callback, the
        // prefix is componentType.
        pos = "${callback?.pos ?: componentType}_$number"
    }

    fun initRank(rank: Int) {
        this.rank = rank
    }

    fun initItemPosition(itemPosition: Int) {
        this.itemPosition = itemPosition
    }

    fun initCardPosition(cardPosition: Int) {
        this.localCardPosition = cardPosition
    }

    fun initComponentType(dataType: String) {
        this.localComponentType = dataType
    }

    fun addExtParam(key: String, param: Any) {
        // The map is created on first use, so extParams stays null until a param is added.
        extParams ?: run {
            extParams = HashMap()
        }
        extParams!![key] = param
    }

    fun setNativeDataCallback(callback: NativeDataCallback) {
        this.callback = callback
    }

    fun setNativeDataCallbackForOneTrack(callbackForOneTrack: NativeDataCallbackForOneTrack) {
        this.callbackForOneTrack = callbackForOneTrack
    }
}
