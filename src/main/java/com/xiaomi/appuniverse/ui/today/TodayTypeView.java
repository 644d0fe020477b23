/*
 * Plain View subclass exposing only the single-argument Context constructor.
 */
package com.xiaomi.appuniverse.ui.today;

import android.content.Context;
import android.view.View;

public class TodayTypeView extends View{
    public TodayTypeView(Context context) {
        super(context);
    }
}
