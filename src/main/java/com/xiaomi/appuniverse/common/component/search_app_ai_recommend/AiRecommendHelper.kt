/*
 * Drives the AI reply card on the search results page. requestServer starts two RxJava chains at
 * once. One chain reads a line-streamed answer over HTTP and pushes the growing text to the
 * listener. The other chain polls for recommended apps every 5 seconds until a success code
 * arrives. The chains share this object's state: the stream chain assigns sessionId and
 * clientSeqId, which each poll sends, and it raises isStreamReplyEnd once the full text is in
 * aiAnswer, which the poller waits for before building its result. Timing fields and
 * commonTrackParams, filled along the way, feed the expose and click helpers that build analytics
 * maps.
 */
package com.xiaomi.appuniverse.common.component.search_app_ai_recommend

import android.annotation.SuppressLint
import android.os.SystemClock
import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.AiConfigInfo
import com.xiaomi.appuniverse.business_ui.search.AiConfigType
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackManager
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeSearchAiRecommendAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchTipsComponent
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.interceptor.TimeOutTag
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.xmsf.account.LoginManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * A singleton, so every field below is process-wide and each requestServer call overwrites the
 * state of the previous request pair.
 */
object AiRecommendHelper {
    private const val TAG = "AiRecommendHelper"
    /**
     * Prefix that getUniqueNumber puts in front of clientSeqId; sessionId gets an empty prefix.
     */
    private const val CLIENT_SEQ_ID_PREFIX = "clientSeqId"

    // 流式输出符号
    private const val STREAM_SPLINTER = "data:"
    /**
     * Payload after the data: marker that ends the stream; on it the collected text is frozen into
     * aiAnswer and the waiting poller is released.
     */
    private const val INPUT_STREAM_END_TAG = "#sem-status:close"
    /**
     * Marks a status code inside a stream payload; the text after it is parsed as an Int and
     * mapped by handleResponseCode.
     */
    private const val INPUT_STREAM_CODE_TAG = "#code:"

    /**
     * Only SUCCESS_CODE stops polling. GENERATING_CODE maps to an empty message, so callers stay
     * silent and keep waiting. TIME_OUT_CODE and VIOLATE_LAW_CODE have their own strings, and any
     * other code gets the generic server error string.
     */
    private const val SUCCESS_CODE = 0
    private const val GENERATING_CODE = 101
    private const val TIME_OUT_CODE = 102
    private const val VIOLATE_LAW_CODE = 103

    /**
     * JSON key read by isSuccessful and by the polling error path.
     */
    private const val SERVER_CODE = "code"

    // AI对话按钮的打点常量
    private const val AI_DIALOG_CHAT_BTN = "ai_dialog_chat_btn"  // 对话按钮
    private const val AI_DIALOG_EXPAND_BTN = "ai_dialog_expand_btn"  // Expand
    private const val AI_DIALOG_UP_BTN = "ai_dialog_up_btn"

    private const val AI_DIALOG_DOWN_BTN = "ai_dialog_down_btn"
    private const val AI_DIALOG = "ai_dialog" // AI对话卡片
    private const val NATIVE_MARKET_SEARCH_RESULT = "native_market_search_result" // SearchPage

    // 埋点参数
    private const val QUERY = "query"
    private const val QUERY_GROUP = "query_group"
    private const val SEARCH_SESSION = "search_session"
    private const val PACKAGE_NAME = "package_name"
    private const val RESPOND_MESSAGE = "respond_message"
    private const val RECOMMEND_MESSAGE = "recommend_message"
    private const val CONVERSATION_SESSION = "conversation_session"
    private const val BUTTON_STATUS = "button_status"
    private const val BUTTON_SELECT = "select"
    private const val BUTTON_CANCEL = "cancel"
    private const val PRECISE_QUERY = "preciseQuery"
    private const val RESPONSE_SHOW_DURATION = "response_show_duration"
    private const val RESPONSE_GENERATE_DURATION = "response_generate_duration"
    private const val DIALOG_STATUS = "dialog_status"
    private const val AI_RESPONSE_FINISH = "response_finish"
    private const val AI_RESPONSE_START = "response_start"
    private const val AI_RESPONSE_LOADING = "response_loading"
    private const val PACKAGE_NAME_LIST = "package_name_list"
    private const val CONTENT_ID = "content_id"

    /**
     * Set to false when a stream request starts and to true at the end tag. The polling subscriber
     * spins on it from another io thread before it reads aiAnswer, so it needs the visibility that
     * AtomicBoolean gives.
     */
    private val isStreamReplyEnd = AtomicBoolean(false)
    /**
     * Full streamed answer, assigned only at the end tag; it is lateinit, so reading it before the
     * first end tag throws.
     */
    private lateinit var aiAnswer: String
    /**
     * New for each stream request and sent as sessionId by both the stream call and every poll.
     */
    private lateinit var sessionId: String // uniqueNumber + "."RandomNumber
    /**
     * New for each stream request; it is also stored as conversation_session and read by
     * getRecommendAppClickTrackParams.
     */
    lateinit var clientSeqId: String // uniqueNumber
    /**
     * elapsedRealtime taken just before the stream call is executed; it is the base of
     * response_generate_duration in both dialog expose events.
     */
    private var requestStartTime: Long = 0
    /**
     * Held so that requestServer can dispose the previous stream chain before it starts a new one.
     */
    private var streamReplyDisposable: Disposable? =null
    /**
     * The polling chain; it is disposed by requestServer and also when the stream chain fails.
     */
    private var recommendAppDisposable: Disposable? =null
    /**
     * Set only by aiDialogStartExpose; aiDialogExpose measures both of its durations from it.
     */
    private var firstResponseTime: Long = 0
    private var responseFinishTime: Long = 0
    /**
     * Collects {package_name, recommend_message} maps from setRecommendAppList; they are attached
     * as package_name_list to the finish expose and to the up/down button events.
     */
    private var recommendAppListForTrack: ArrayList<HashMap<String,Any?>> = ArrayList()
    /**
     * Fields merged into every event: query, query_group, search_session and the optional
     * content_id and package_name from setCommonTrackParams, plus conversation_session and
     * respond_message written during a stream request.
     */
    val commonTrackParams = HashMap<String,Any?>()


    /**
     * Returns false for an empty list or when any component is a SearchTipsComponent. For example,
     * [app, tips] gives false and [app, app] gives true.
     */
    private fun canShowSearchResult(resultComponentList: List<BaseNativeComponent>): Boolean {
        if (resultComponentList.isEmpty()) {
            return false
        } else {
            for (component in resultComponentList) {
                if (component is SearchTipsComponent) {
                    return false
                }
            }
        }
        return true
    }





    /**
     * Builds the ref/item_type/item_name base that each event helper starts from before it merges
     * commonTrackParams.
     */
    private fun getBasicTrackParams(ref: String, itemType: String, itemName: String): HashMap<String,Any?>
    {
        val basicParam = HashMap<String,Any?>()
        basicParam["ref"] = ref
        basicParam["item_type"] = itemType
        basicParam["item_name"] = itemName
        return basicParam
    }
    /**  
     *  @param errorMessage 错误提示文案
     */
    internal fun getLoadingErrorData(errorMessage: String): NativeSearchAiRecommendAppComponent {
        // Starts from an empty component with a fresh AiReply, marks it ERROR and sets the message
        // the listener's onError will show.
        val data = newNativeSearchAiRecommendAppComponent()
        data.data?.aiReply?.status = AiViewStatus.ERROR
        data.data?.aiReply?.errorMessage = errorMessage
        return data
    }

    /**  
     * @param preFix 前缀，结果为 preFix + uniqueNumber + "."RandomNumber
     */
    internal fun getUniqueNumber(preFix: String): String {
        // Keeps the first 10 characters of the millisecond clock. For a 13-digit value this drops
        // the last three digits and leaves whole seconds. A dot and a floored random value below
        // 1e10 follow it.
        return preFix + System.currentTimeMillis().toString().substring(0, 10) + "." + kotlin.math.floor(
            Math.random() * 1_0000_0000_00
        )
    }

    /**
     * Maps a server or stream code to a string from resources. An empty result (GENERATING_CODE
     * only) tells every caller to skip reporting. Any code not listed, SUCCESS_CODE included,
     * yields the generic error string, so callers check for success before they call this.
     */
    internal fun handleResponseCode(code: Int):String{
        return when(code) {
            TIME_OUT_CODE -> {
                AppGlobals.getContext().resources.getString(R.string.native_search_ai_time_out)
            }
            VIOLATE_LAW_CODE -> {
                AppGlobals.getContext().resources.getString(R.string.native_search_ai_violate_law)
            }
            GENERATING_CODE -> {
                ""
            }
            else -> {
                AppGlobals.getContext().resources.getString(R.string.loading_server_error)
            }
        
        }
    }

    /**
     * True only for a JSONObject whose code field equals SUCCESS_CODE; null or any other type
     * gives false.
     */
    internal fun isSuccessful(response:Any?): Boolean{
        return when (response){
            is JSONObject-> response.optInt(SERVER_CODE) == SUCCESS_CODE
            else -> false
        }
    }

    /**
     * Shared base of the loading, error and stream components. It runs initComponentData on a
     * minimal JSON with a type and empty data, then installs a fresh AiReply so that callers can
     * set status and answer.
     */
    private fun newNativeSearchAiRecommendAppComponent():NativeSearchAiRecommendAppComponent {
        val componentData = JSONObject()
        componentData.put("type", "nativeSearchAiRecommendApp")
        componentData.put("data", JSONObject())
        val component = NativeSearchAiRecommendAppComponent()
        val moshi = Moshi.Builder().build()
        component.initComponentData(moshi, componentData)
        // data is nullable, so the AiReply is set only when initComponentData produced data;
        // otherwise the callers' safe-call writes do nothing.
        component.data?.let {
            it.aiReply = AiReply()
        }

        return component
    }


     /**
      * Reads the body line by line and uses only lines that contain data:, taking the text between
      * the first marker and any next one as the payload. An end-tag payload records the finish
      * time, freezes aiAnswer and writes respond_message. A code payload goes through
      * handleResponseCode and stops with StreamException unless the message is empty. Any other
      * payload is appended to the running answer.
      */
     internal fun processStreamReply(
        responseBody: ResponseBody?,
        emitter: ObservableEmitter<NativeSearchAiRecommendAppComponent>
    ) {
        // A null body returns before anything is emitted, so the subscriber gets neither
        // onComplete nor onError from this method.
        responseBody ?: return
        val reader = BufferedReader(InputStreamReader(responseBody.byteStream()))
        var readLine: String? = reader.readLine()
        val replyStrBuilder = StringBuilder()
        // One instance is reused for every emission, so each onNext hands over the same object
        // with a longer, cumulative answer.
        val aiReplyComponent = newNativeSearchAiRecommendAppComponent()
        aiReplyComponent.data?.aiReply?.status = AiViewStatus.SUCCESS
        while (readLine != null) {
            val strings: List<String> = readLine.split(STREAM_SPLINTER)
            // A line without the marker splits into a single element and is skipped without an
            // emission.
            if (strings.size > 1) {
                Log.v(TAG, "line：$readLine readLine:${strings[1]}")
                if (strings[1] == INPUT_STREAM_END_TAG) {
                    isStreamReplyEnd.set(true)
                    responseFinishTime = SystemClock.elapsedRealtime()
                    Log.i(TAG, "processStreamReply responseFinishTime=$responseFinishTime")
                    aiAnswer = replyStrBuilder.toString()
                    commonTrackParams[RESPOND_MESSAGE] = aiAnswer
                } else {
                    // For example, the payload "x#code:103" splits into ["x", "103"];
                    // VIOLATE_LAW_CODE maps to its message and the loop ends with StreamException.
                    // GENERATING_CODE gives an empty message, so reading goes on.
                    if (strings[1].contains(INPUT_STREAM_CODE_TAG)) {
                        val splitSend = strings[1].split(INPUT_STREAM_CODE_TAG)
                        if (splitSend.size > 1) {
                            val errorMsg = handleResponseCode(splitSend[1].toInt())
                            if (errorMsg.isNotEmpty()) {
                                emitter.onError(
                                    StreamException(errorMsg)
                                )
                                break
                            }
                        }
                    } else {
                        replyStrBuilder.append(strings[1])
                        aiReplyComponent.data?.aiReply?.answer = replyStrBuilder.toString()
                    }
                }
                // Also runs after an end tag or an empty-message code line, so the subscriber
                // re-receives the unchanged text.
                emitter.onNext(aiReplyComponent)
            }
            readLine = reader.readLine()
            // 模拟AI流式回复的速度 100ms回复调用一次onNext()
            Thread.sleep(100)
        }
        // After an error break the create emitter has already terminated, and RxJava ignores this
        // onComplete.
        emitter.onComplete()
        reader.close()
    }

    /**
     * Carries a ready-to-show message from handleResponseCode, which the stream error handler
     * displays in place of the timeout text.
     */
    class StreamException(val errorMessage: String):Throwable()

    /**
     * updateAiReplyText gets cumulative stream text. onSuccess gets the recommend-app component
     * that already holds the full answer. onError gets an ERROR component from either chain.
     */
    interface AiReplyInterface{
        fun onSuccess(result:NativeSearchAiRecommendAppComponent)
        fun onError(result:NativeSearchAiRecommendAppComponent)
        fun updateAiReplyText(text: String)
    }

    @SuppressLint("CheckResult")
    private fun requestRecommendApp(
        successListener: AiReplyInterface,
        query: String
    ): Disposable {

       // Ticks at 0, 5, 10 and so on up to 95 seconds (20 ticks), and concatMap starts each call
       // only after the previous one finishes. takeUntil passes the first successful response and
       // then completes, so the subscriber sees every non-success response plus at most one
       // success.
       return Observable.interval(
            0,
            5,
            TimeUnit.SECONDS
        ).take(20).concatMap {
            // sessionId and clientSeqId are read at each tick from the fields set by
            // requestStreamReply, which ties each poll to the current stream conversation.
            val params: NonNullMap<String, Any> = Parameter.getBaseParameters()
            params["sessionId"] = sessionId
            params["clientSeqId"] = clientSeqId
            params["question"] = query
            val commonServiceApi = DefaultRepository().explorerCommonServiceApi
            commonServiceApi.getAiReply(params)
        }.takeUntil {
            isSuccessful(it)
        }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({
                // Takes the first item of list and rebuilds it as a component. It then blocks this
                // io thread in 50 ms steps until the stream has reached its end tag, so that
                // aiAnswer is set before it is copied in.
                if (isSuccessful(it)) {
                    val resultArray = it.optJSONArray("list")
                    Log.v(TAG, "AI返回成功 list.size:${resultArray}.size")
                    if (resultArray != null && resultArray.length() > 0) {
                        val data = resultArray.optJSONObject(0)
                        val dataAndIconBean = data.optJSONObject("data")
                        val aiReplyBean = dataAndIconBean?.optJSONObject("aiReply")
                        dataAndIconBean?.put("aiReply",aiReplyBean)
                        data.put("data",dataAndIconBean)
                        val result = NativeSearchAiRecommendAppComponent()
                        val moshi = Moshi.Builder().build()
                        result.initComponentData(moshi, data)
                        while (!isStreamReplyEnd.get()) {
                            Log.v(TAG, "requestRecommendApp sleep")
                            Thread.sleep(50)
                        }
                        result.data?.aiReply?.status = AiViewStatus.SUCCESS
                        result.data?.aiReply?.answer = aiAnswer
                        // Only onSuccess is posted to the main thread; this subscriber itself
                        // observes on io.
                        ThreadUtils.runOnMainThread(object : Runnable {
                            override fun run() {
                                successListener.onSuccess(result)
                            }

                        })
                    }
                } else {
                    // GENERATING_CODE gives an empty message and is ignored. Other codes report an
                    // ERROR component, but since they are not success, takeUntil lets polling
                    // continue.
                    val message = handleResponseCode(it.optInt(SERVER_CODE))
                    if (message.isNotEmpty()){
                        val errorData = getLoadingErrorData(message)
                        successListener.onError(errorData)
                    }
                }
            }, { e ->
                Log.e(TAG, "requestRecommendApp 请求异常：${e.message}")
                // Any error in the polling chain, whether network or parsing, is reported with the
                // timeout message.
                val message = handleResponseCode(TIME_OUT_CODE)
                if (message.isNotEmpty()){
                    val errorData = getLoadingErrorData(message)
                    successListener.onError(errorData)
                }
            })
    }

    @SuppressLint("CheckResult")
    private fun requestStreamReply(
        successListener: AiReplyInterface,
        query: String
    ): Disposable {
        // Runs the blocking HTTP call inside create on an io thread. Text emissions are observed
        // on the main thread, where each one becomes an updateAiReplyText call.
        return Observable.create<NativeSearchAiRecommendAppComponent> { emitter  ->
            try {
                // Reset first so that the poller for this request waits for this stream's end tag
                // and not for an earlier one.
                isStreamReplyEnd.set(false)
                sessionId = getUniqueNumber("")
                clientSeqId = getUniqueNumber(CLIENT_SEQ_ID_PREFIX)
                // conversation_session comes from clientSeqId, so every later event for this
                // request carries the same value.
                commonTrackParams[CONVERSATION_SESSION] = clientSeqId
                val params: NonNullMap<String, Any> = Parameter.getBaseParameters()
                params["sessionId"] = sessionId
                params["clientSeqId"] = clientSeqId
                params["question"] = query
                requestStartTime = SystemClock.elapsedRealtime()
                val commonServiceApi = DefaultRepository().explorerCommonServiceApi
                val call = commonServiceApi.getAiStreamReply(
                    params,
                    TimeOutTag(10,20,10)
                )
                // execute() blocks the io thread, and processStreamReply then reads the body on
                // that same thread.
                val response = call.execute()
                if (response.isSuccessful) {
                    processStreamReply(response.body(), emitter)
                }else{
                    // A failure status gives a bare Throwable, which the error handler turns into
                    // the timeout message.
                    emitter.onError(Throwable())
                    Log.v(TAG, "requestStreamReply 请求出错")
                }
            }catch (e:Exception){
                emitter.onError(e)
            }
        } .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                    res ->
                Log.v(TAG, "Received data: ${res.data?.aiReply?.answer}")
                res.data?.aiReply?.answer?.let { successListener.updateAiReplyText(it) }
            }, { error ->
                Log.e(TAG, error.message, error)
                // A failed stream also cancels polling, because the poller would otherwise wait
                // for an end tag from this stream.
                recommendAppDisposable?.dispose()
                // StreamException carries the server's own message; any other error (network, HTTP
                // status, parsing) shows the timeout text.
                val data =  if (error is StreamException) {
                    getLoadingErrorData(error.errorMessage)
                }else{
                    val message = handleResponseCode(TIME_OUT_CODE)
                    getLoadingErrorData(message)
                }
                successListener.onError(data)
            })
    }


    /**  
     * @param query 请求内容
     * @return 返回两个成员:第一个推荐app第二个ai回复流  都是异步操作 需要自行管理销毁
     */
    fun requestServer(
        query: String?,
        successListener: AiReplyInterface
    ): Pair<Disposable?, Disposable?>? {
        // A null query returns null and leaves the previous requests running. Otherwise both
        // earlier chains are disposed before new ones start.
        query ?: return null
        recommendAppDisposable?.dispose()
        streamReplyDisposable?.dispose()


        // The stream chain is subscribed first; it assigns the sessionId and clientSeqId that each
        // poll sends.
        streamReplyDisposable = requestStreamReply(
            successListener,
            query
        )
        recommendAppDisposable = requestRecommendApp(
            successListener,
            query
        )

        // Returned as (recommend, stream); callers manage disposal, and the same disposables are
        // also kept here so that the next call can dispose them.
        return Pair(recommendAppDisposable,streamReplyDisposable)
    }

    /**  
     *  @param contentId  contentId
     *  @param packageName 一些隐藏字段为空
     *  @param query query
     *  @param queryGroup queryGroup
     *  @param searchSession searchSession
     */
    fun setCommonTrackParams(
        contentId:String?,
        packageName: String?,
        query: String?,
        queryGroup: String?,
        searchSession: String?
    ){
        // content_id and package_name are written only when non-empty, so an earlier value remains
        // when later calls pass null or "". The three query fields are always replaced, nulls
        // included.
        if (!contentId.isNullOrEmpty()){
            commonTrackParams[CONTENT_ID] = contentId
        }

        if (!packageName.isNullOrEmpty()){
            commonTrackParams[PACKAGE_NAME] = packageName
        }
        commonTrackParams[QUERY] = query
        commonTrackParams[QUERY_GROUP] = queryGroup
        commonTrackParams[SEARCH_SESSION] = searchSession
    }

    /**  
     *  @param recommendAppList AIGC返回的推荐应用参数
     */
    fun setRecommendAppList(recommendAppList: List<AppInfoNative>?){
        // Each app adds one {package_name, recommend_message} map to the list; a null list adds
        // nothing.
        recommendAppList?.forEach {
            val recommendApp = HashMap<String,Any?>()
            recommendApp[PACKAGE_NAME] = it.packageName
            recommendApp[RECOMMEND_MESSAGE] = it.recommendReason
            recommendAppListForTrack.add(recommendApp)
        }
    }

    /**  
     *  @param appName AppName
     *  @param appPackageName appPackageName
     *  @param recommendReason recommendReason
     */
    fun setAiDialogRecommendAppParams(appName:String?,appPackageName:String?,recommendReason:String?):HashMap<String,Any?>{
        // Click map for an app inside the dialog. It copies the query, session and last streamed
        // answer fields from commonTrackParams, and click_area is fixed to none_button.
        val recommendTrackParams = HashMap<String,Any?>()
        recommendTrackParams["ref"] = NATIVE_MARKET_SEARCH_RESULT
        recommendTrackParams["item_name"] = appName
        recommendTrackParams[PACKAGE_NAME] = appPackageName
        recommendTrackParams[RECOMMEND_MESSAGE] = recommendReason
        recommendTrackParams[QUERY] = commonTrackParams[QUERY]
        recommendTrackParams[QUERY_GROUP] = commonTrackParams[QUERY_GROUP]
        recommendTrackParams[SEARCH_SESSION] = commonTrackParams[SEARCH_SESSION]
        recommendTrackParams[RESPOND_MESSAGE] = commonTrackParams[RESPOND_MESSAGE]
        recommendTrackParams[CONVERSATION_SESSION] = commonTrackParams[CONVERSATION_SESSION]
        recommendTrackParams["click_area"] = "none_button"
        return recommendTrackParams
    }

    /**  
     *  @param data 推荐应用参数
     */
    fun getRecommendAppClickTrackParams(data: AppInfoNative):HashMap<String,Any?> {
        // Reads clientSeqId, which is lateinit and set only once a stream request has run; calling
        // this earlier throws.
        val appRecommendTrack = HashMap<String,Any?>()
        appRecommendTrack["item_name"] = data.displayName
        appRecommendTrack[PACKAGE_NAME] = data.packageName
        appRecommendTrack[RECOMMEND_MESSAGE] = data.recommendReason
        appRecommendTrack[CONVERSATION_SESSION] = clientSeqId
        return appRecommendTrack

    }
    /**  
     * ---------------->打点逻辑<---------------------------------------------
    */

    fun aiDialogExpose(){
        // Finish expose. Generate duration is firstResponseTime minus requestStartTime, and show
        // duration is now minus firstResponseTime, so aiDialogStartExpose must run first for this
        // request. For example, a request at 1000 ms, first text at 1800 ms and this call at 4000
        // ms give 800 and 2200.
        val exposeTrackParams = HashMap<String,Any?>()
        exposeTrackParams.putAll(getBasicTrackParams(NATIVE_MARKET_SEARCH_RESULT,"dialog",AI_DIALOG))
        // conversation_session & search_session & query & query_group
        exposeTrackParams.putAll(commonTrackParams)
        // 对话回复生成耗时 ms
        val generateDuration = (firstResponseTime - requestStartTime)
        exposeTrackParams[RESPONSE_GENERATE_DURATION] = generateDuration
        // 对话回复展出耗时 ms
        val showDuration = SystemClock.elapsedRealtime() - firstResponseTime
        exposeTrackParams[RESPONSE_SHOW_DURATION] = showDuration
        exposeTrackParams[PACKAGE_NAME_LIST] = recommendAppListForTrack
        exposeTrackParams[DIALOG_STATUS] = AI_RESPONSE_FINISH
        OneTrackAnalyticUtils.trackEvent("expose", exposeTrackParams)
    }

    /**
     * Requires AIGC to be enabled, hasLogin() to equal 1 and an APPLY_SUCCESS status. It then
     * rejects precise-query searches and result lists that canShowSearchResult refuses; for
     * example, queryGroup preciseQuery gives false even with app results. channel is read only for
     * the log.
     */
    fun canStartRequest(queryGroup: String?, resultComponentList: List<BaseNativeComponent>):Boolean {
        if (!AiConfigInfo.aigcEnabled()){
            return false
        }
        if (LoginManager.getManager().hasLogin() == 1 && AiConfigInfo.applyStatus == AiConfigType.APPLY_SUCCESS) {
            val isPreciseSearch = queryGroup == PRECISE_QUERY
            val channel = OneTrackManager.getInstance().channel
            val showSearchResult = canShowSearchResult(resultComponentList)
            if (!isPreciseSearch && showSearchResult)
                return true
            else {
                Log.i(
                    TAG,
                    "preciseQuery isPreciseSearch:${isPreciseSearch} " + " channel:$channel" +
                            " canShowSearchResult:${showSearchResult}}"
                )
            }
        }
        return false
    }

    fun aiDialogStartExpose(firstResponseText:String){
        // Sets firstResponseTime, the base of aiDialogExpose's show duration; the generate
        // duration here uses the current stream's requestStartTime.
        firstResponseTime = SystemClock.elapsedRealtime()
        val exposeTrackParams = HashMap<String,Any?>()
        exposeTrackParams.putAll(getBasicTrackParams(NATIVE_MARKET_SEARCH_RESULT,"dialog",
            AI_DIALOG))
        // conversation_session & search_session & query & query_group
        exposeTrackParams.putAll(commonTrackParams)
        // Overrides the respond_message that putAll copied from commonTrackParams with the first
        // text shown.
        exposeTrackParams[RESPOND_MESSAGE] = firstResponseText
        exposeTrackParams[RESPONSE_GENERATE_DURATION] = (firstResponseTime - requestStartTime)
        exposeTrackParams[DIALOG_STATUS] = AI_RESPONSE_START
        OneTrackAnalyticUtils.trackEvent("expose",exposeTrackParams)
    }

    /**
     * A fresh component marked LOADING, for the caller to show while no answer has arrived.
     */
    fun getLoadingComponentData(): NativeSearchAiRecommendAppComponent{
        val data = newNativeSearchAiRecommendAppComponent() // 为了打上loading 显示状态
        data.data?.aiReply?.status = AiViewStatus.LOADING
        return data
    }

    fun aiDialogLoadingExpose(loadingText:String){
        val exposeTrackParams = HashMap<String,Any?>()
        exposeTrackParams.putAll(getBasicTrackParams(
            NATIVE_MARKET_SEARCH_RESULT,
            "dialog",
            AI_DIALOG))
        // conversation_session & search_session & query & query_group
        exposeTrackParams.putAll(commonTrackParams)
        // The loading text replaces any respond_message left in commonTrackParams by an earlier
        // answer.
        exposeTrackParams[RESPOND_MESSAGE] = loadingText
        exposeTrackParams[DIALOG_STATUS] = AI_RESPONSE_LOADING
        OneTrackAnalyticUtils.trackEvent("expose", exposeTrackParams)
    }

    /**
     * The chat and expand button events carry only the basic and common fields; the up and down
     * events also attach package_name_list.
     */
    fun aiDialogChatBtnExpose(){
        val buttonTrackParams = HashMap<String,Any?>()
        buttonTrackParams.putAll(getBasicTrackParams(NATIVE_MARKET_SEARCH_RESULT,
            "button",
            AI_DIALOG_CHAT_BTN,
            ))
        buttonTrackParams.putAll(commonTrackParams)
        OneTrackAnalyticUtils.trackEvent("expose", buttonTrackParams)
    }

    fun aiDialogExpandBtnExpose(){
        val buttonTrackParams = HashMap<String,Any?>()
        buttonTrackParams.putAll(getBasicTrackParams(NATIVE_MARKET_SEARCH_RESULT,
            "button",
            AI_DIALOG_EXPAND_BTN,
            ))
        buttonTrackParams.putAll(commonTrackParams)
        OneTrackAnalyticUtils.trackEvent("expose", buttonTrackParams)
    }

    /**
     * Same fields as aiDialogUpBtnClick, without button_status.
     */
    fun aiDialogUpBtnExpose(){
        val buttonTrackParams = HashMap<String,Any?>()
        buttonTrackParams.putAll(getBasicTrackParams(NATIVE_MARKET_SEARCH_RESULT,
            "button",
            AI_DIALOG_UP_BTN,
            ))
        buttonTrackParams.putAll(commonTrackParams)
        buttonTrackParams[PACKAGE_NAME_LIST] = recommendAppListForTrack
        OneTrackAnalyticUtils.trackEvent("expose", buttonTrackParams)
    }

    fun aiDialogDownBtnExpose(){
        val buttonTrackParams = HashMap<String,Any?>()
        buttonTrackParams.putAll(getBasicTrackParams(NATIVE_MARKET_SEARCH_RESULT,
            "button",
            AI_DIALOG_DOWN_BTN,
            ))
        buttonTrackParams.putAll(commonTrackParams)
        buttonTrackParams[PACKAGE_NAME_LIST] = recommendAppListForTrack
        OneTrackAnalyticUtils.trackEvent("expose", buttonTrackParams)
    }

    /**
     * A click event with the same fields as aiDialogChatBtnExpose.
     */
    fun aiDialogChatBtnClick(){
        val btnClickParams = HashMap<String,Any?>()
        btnClickParams.putAll(getBasicTrackParams(NATIVE_MARKET_SEARCH_RESULT,
            "button",
            AI_DIALOG_CHAT_BTN,
            ))
        btnClickParams.putAll(commonTrackParams)
        OneTrackAnalyticUtils.trackEvent("click", btnClickParams)
    }

    /**
     * A click event with the same fields as aiDialogExpandBtnExpose.
     */
    fun aiDialogExpandBtnClick(){
        val btnClickParams = HashMap<String,Any?>()
        btnClickParams.putAll(getBasicTrackParams(NATIVE_MARKET_SEARCH_RESULT,
            "button",
            AI_DIALOG_EXPAND_BTN,
            ))
        btnClickParams.putAll(commonTrackParams)
        OneTrackAnalyticUtils.trackEvent("click", btnClickParams)
    }

    /**
     * button_status records select when isSelected is true and cancel otherwise.
     */
    fun aiDialogUpBtnClick(isSelected: Boolean){
        val btnClickParams = HashMap<String,Any?>()
        btnClickParams.putAll(getBasicTrackParams(NATIVE_MARKET_SEARCH_RESULT,
            "button",
            AI_DIALOG_UP_BTN,
            ))
        btnClickParams.putAll(commonTrackParams)
        btnClickParams[PACKAGE_NAME_LIST] = recommendAppListForTrack
        btnClickParams[BUTTON_STATUS] = if (isSelected) BUTTON_SELECT else BUTTON_CANCEL
        OneTrackAnalyticUtils.trackEvent("click", btnClickParams)
    }

    /**
     * Mirrors aiDialogUpBtnClick for the down button, with the same select/cancel mapping.
     */
    fun aiDialogDownBtnClick(isSelected: Boolean){
        val btnClickParams = HashMap<String,Any?>()
        btnClickParams.putAll(getBasicTrackParams(NATIVE_MARKET_SEARCH_RESULT,
            "button",
            AI_DIALOG_DOWN_BTN,
            ))
        btnClickParams.putAll(commonTrackParams)
        btnClickParams[PACKAGE_NAME_LIST] = recommendAppListForTrack
        btnClickParams[BUTTON_STATUS] = if (isSelected) BUTTON_SELECT else BUTTON_CANCEL
        OneTrackAnalyticUtils.trackEvent("click", btnClickParams)
    }
}
