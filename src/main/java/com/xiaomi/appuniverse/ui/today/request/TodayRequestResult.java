/*
 * Event object posted on RxBus with a ResultType; TodayDataSource posts RESULT_NET_ERROR.
 */
package com.xiaomi.appuniverse.ui.today.request;

public class TodayRequestResult {
    public enum ResultType {
        RESULT_NET_ERROR, RESULT_EMPTY
    }

    public TodayRequestResult(ResultType resultType) {
        this.resultType = resultType;
    }

    public ResultType resultType;
}
