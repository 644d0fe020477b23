/*
 * Supplies the paging library with Today feed items fetched from a server endpoint. Both
 * loadInitial and loadRange call loadMoreData, which requests the page at startDayIndex. The index
 * advances only when a response arrives. loadMoreData turns each returned day into a date bean
 * followed by one bean per supported subject. Per-type counters shared across calls give each bean
 * a position label; loadInitial resets them, so labels keep counting up through later pages. Empty
 * or final results get marker beans of type 4097 or 4098.
 */
package com.xiaomi.appuniverse.ui.today.request;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.NetworkException;
import com.xiaomi.appuniverse.ui.today.beans.ArticleCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.CollectionCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.DateCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.TodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.TodayListDataBean;
import com.xiaomi.appuniverse.ui.today.beans.TopicCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.model.TodayViewModel;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.RxBus;

import androidx.paging.PositionalDataSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于paging实现按天分页。
 * paging根据page和pageSize分页，此处表现为每个Day为一页，当有Topic拥有多篇文章时，一页的条目数可能多于pageSize。
 */

@SuppressWarnings({"unchecked", "RedundantIfStatement"})
public class TodayDataSource extends PositionalDataSource<TodayDataBean> {

    private static final String TAG = "TodayDataSource";
    /**
     * 服务端默认首页就是0
     */
    private static final int PAGE_FIRST = 0;

    /**
     * invalidate时重置该变量
     */
    private int startDayIndex = PAGE_FIRST;
    // Set from the response's hasMore flag each time a response is parsed; when false, a non-empty
    // batch gets a trailing 4098 marker.
    private boolean hasMorePage;


    // Running counters behind labels such as todayArticle_2; only loadInitial resets them, so they
    // keep rising across loadRange calls of one data source.
    private int listCardPos;
    private int topicCardPos;
    private int collectionCardPos;
    private int articleCardPos;
    private int dateCardPos;

    @Override
    public void loadInitial(LoadInitialParams params, LoadInitialCallback<TodayDataBean> callback) {
        Log.d(TAG, "loadMoreData :loadInitial");
        List<TodayDataBean> loadResult = null;
        // Separates a failed request from one that returned null, since both leave loadResult
        // null.
        boolean isExceptionOccur = false;
        // 初始化todoList pos
        listCardPos = 0;
        topicCardPos = 0;
        collectionCardPos = 0;
        articleCardPos = 0;
        dateCardPos = 0;
        try {
            loadResult = loadMoreData(params.pageSize);
        } catch (NetworkException e) {
            Log.e(TAG, e);
            isExceptionOccur = true;
        }
        if (loadResult != null) {
            if (loadResult.size() == 0) {
                loadResult.add(new TodayDataBean(4097));
            } else if (!hasMorePage) {
                loadResult.add(new TodayDataBean(4098));
            }
        } else {
            //先判断请求是否成功，再判断返回数据是否为空
            if (isExceptionOccur) {
                loadResult = new ArrayList<>();
            } else {
                loadResult = new ArrayList<>();
                loadResult.add(new TodayDataBean(4097));
            }
        }
        // Position 0 with no total count, which matches placeholders being disabled in the paging
        // config.
        callback.onResult(loadResult, 0);
    }

    @Override
    public void loadRange(LoadRangeParams params, LoadRangeCallback<TodayDataBean> callback) {
        Log.d(TAG, "loadMoreData :loadRange");
        // startDayIndex moves past PAGE_FIRST only after a successful request, so later pages load
        // only after the first request has succeeded; until then this returns without calling the
        // callback.
        if (TodayDataSource.this.startDayIndex == PAGE_FIRST) {
            return;// 首页尚未加载时不加载后续分页
        }
        //直接按pageSize加载
        List<TodayDataBean> loadResult = null;
        try {
            loadResult = loadMoreData(TodayViewModel.CONTENT_NUMBER_OF_PAGE);
        } catch (NetworkException e) {
            Log.e(TAG, e);
            // A network failure on a later page is reported through RxBus as RESULT_NET_ERROR, and
            // nothing reaches the callback.
            RxBus.INSTANCE.post(new TodayRequestResult(TodayRequestResult.ResultType.RESULT_NET_ERROR));
        }
        if (loadResult != null) {
            if (loadResult.size() > 0 && !hasMorePage) {
                loadResult.add(new TodayDataBean(4098));
            }
            callback.onResult(loadResult);
        }
    }

    /**
     * here page means day
     *
     * @param pageSize 为0时返回null
     */
    private List<TodayDataBean> loadMoreData(int pageSize) throws NetworkException {
        if (pageSize == 0) {
            return null;
        }
        int request_page = startDayIndex;
        Log.d(TAG, "loadMoreData : request_page = " + request_page + ", pageSize = " + pageSize);
        JSONObject jsonObject = requestMoreDataFromConnection(request_page, pageSize);
        if (jsonObject == null) {
            return null;
        }
        // 请求成功才增加页码
        startDayIndex++;
        List<TodayDataBean> result = new ArrayList<>();
        com.google.gson.GsonBuilder gsonBuilder = new com.google.gson.GsonBuilder();
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        try {
            // Read before the list check, so hasMorePage is updated even when the response has no
            // list.
            hasMorePage = jsonObject.optBoolean("hasMore");
            JSONArray array = jsonObject.optJSONArray("list");
            if (array == null) {
                return result;
            }
            int dayCount = array.length();
            String sid = jsonObject.optString("sid");
            // Example on a fresh source: a day whose subjects have mediaType 1, 3 and 9 yields
            // todayDate_0, todayCollection_0 and todayArticle_0, three beans, because type 9
            // matches no case and is dropped.
            for (int i = 0; i < dayCount; i++) {
                JSONObject dayJsonObject = array.optJSONObject(i);
                JSONObject dataJsonObject = dayJsonObject.optJSONObject("data");
                if (null == dataJsonObject) {
                    continue;
                }
                JSONArray topicJsonArray = dataJsonObject.optJSONArray("listSubject");
                // A day with no data or no subjects adds nothing, not even a date bean, and does
                // not advance dateCardPos.
                if (null == topicJsonArray || topicJsonArray.length() == 0) {
                    continue;
                }
                DateCardTodayDataBean dateBean = new DateCardTodayDataBean();
                dateBean.setDataType(4099);
                dateBean.setUid(dataJsonObject.optString("uid"));
                dateBean.setThumbnail(dataJsonObject.optString("thumbnail"));
                dateBean.setHost(dataJsonObject.optString("host"));
                dateBean.setHasMore(dataJsonObject.optBoolean("hasMore"));
                dateBean.setOnlineTime(dataJsonObject.optString("onlineTime"));
                dateBean.setPosition(dataJsonObject.optInt("position"));
                dateBean.setRId(dataJsonObject.optInt("rId"));
                dateBean.setDataPos("todayDate_" + dateCardPos);
                dateBean.setsId(sid);
                dateCardPos++;
                result.add(dateBean);
                int topicCount = topicJsonArray.length();
                for (int j = 0; j < topicCount; j++) {
                    JSONObject todayJsonObject = topicJsonArray.getJSONObject(j);
                    int mediaType = todayJsonObject.optInt("mediaType");
                    Class bean = null;
                    String todoPos = "";
                    switch (mediaType) {
                        case 1:
                            bean = CollectionCardTodayDataBean.class;
                            todoPos = "todayCollection_" + collectionCardPos;
                            collectionCardPos++;
                            break;
                        case 3:
                            bean = ArticleCardTodayDataBean.class;
                            todoPos = "todayArticle_" + articleCardPos;
                            articleCardPos++;
                            break;
                        case 4:
                            bean = TopicCardTodayDataBean.class;
                            todoPos = "todayTopic_" + topicCardPos;
                            topicCardPos++;
                            break;
                        case 5:
                            bean = TodayListDataBean.class;
                            // getInt throws JSONException when todayStyle is missing. Style 1
                            // gives a V label and any other value an H label, and both draw on the
                            // same listCardPos counter.
                            int style = todayJsonObject.getInt("todayStyle");
                            if (style == 1) {
                                todoPos = "todayListV_" + listCardPos;
                            } else {
                                todoPos = "todayListH_" + listCardPos;
                            }
                            listCardPos++;
                            break;
                        default:
                            break;
                    }
                    if (null != bean) {
                        // Gson fills the bean class chosen by mediaType from the subject's JSON.
                        // The label, the day's host and the response sid are then set on top of
                        // it.
                        TodayDataBean beanData = (TodayDataBean) gson.fromJson(todayJsonObject.toString(), bean);
                        beanData.setDataPos(todoPos);
                        beanData.setDataHost(dateBean.getHost());
                        beanData.setsId(sid);
                        result.add(beanData);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException stops parsing, and the beans built so far are returned.
            Log.e(TAG, e);
        }
        return result;
    }

    // Adds page and pageSize parameters and performs the JSON request. Any non-OK result throws
    // NetworkException carrying the error's ordinal; on OK the response object is returned, and
    // loadMoreData treats a null one as no data.
    private JSONObject requestMoreDataFromConnection(int page, int pageSize)
            throws NetworkException {
        // connect to get
        Connection connection = ConnectionBuilder.newConnection(Constants.NATIVE_TODAY_URL);
        // set connection parameter
        connection.getParameter().add("page", page);
        connection.getParameter().add("pageSize", pageSize);
        // request json
        SystemClock.elapsedRealtime();
        Connection.NetworkError error = connection.requestJSON();
        JSONObject jsonObject = connection.getResponse();
        if (error != Connection.NetworkError.OK) {
            throw new NetworkException("load from server failed!", error.ordinal());
        }
        return jsonObject;
    }
}
