/*
 * Shows a date header card with the bean's online time and a capitalised day label. That label is
 * the localised "today" string when the online time falls on the current day, otherwise the
 * weekday name from `TimeUtils`.
 */
package com.xiaomi.appuniverse.ui.today.holder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.comment.ui.BaseItemViewHolder;
import com.xiaomi.appuniverse.ui.today.TodayAnalytics;
import com.xiaomi.appuniverse.ui.today.beans.DateCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.TodayDataBean;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.TimeUtils;

/**
 * @description: 用于显示 DateCardTodayDataBean 数据的类
 */
public class TodayDateCardHolder extends BaseItemViewHolder {

    private TextView dateTextView;
    private TextView weekTextView;

    /**
     * Set on each bind so outside code can read which bean this holder last showed.
     */
    public TodayDataBean dataBean;

    public TodayDateCardHolder(View itemView, Typeface cardTitleTypeface) {
        super(itemView);
        dateTextView = itemView.findViewById(R.id.today_card_date_time);
        weekTextView = itemView.findViewById(R.id.today_card_date_week);

        weekTextView.setTypeface(cardTitleTypeface);
    }

    public void bindTo(UIContext uiContext, DateCardTodayDataBean bean, int position) {
        // Only a null `uiContext` is checked; it returns before `dataBean` is updated.
        if (uiContext == null) {
            return;
        }
        this.dataBean = bean;

        String onlineTime = bean.getOnlineTime();
        String dayOfWeek;
        // Today's date shows the localised "today" string instead of a weekday name.
        if (TimeUtils.isInToday(onlineTime)) {
            dayOfWeek = uiContext.getResources().getString(R.string.today);
        } else {
            dayOfWeek = TimeUtils.getWeekStr(onlineTime);
        }
        // 首字母大写
        if (!TextUtils.isEmpty(dayOfWeek)) {
            // Example: "monday" becomes "Monday"; a one-letter label works because `substring(1)`
            // is then empty.
            dayOfWeek = dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1);
        }
        weekTextView.setText(dayOfWeek);
        // The raw online-time string is shown unchanged as the date.
        dateTextView.setText(onlineTime);
        TodayAnalytics.trackExposureEvent(uiContext, position, bean);
    }
}
