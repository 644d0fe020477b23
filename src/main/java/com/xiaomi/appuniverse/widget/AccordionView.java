package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A row of items, each made from its data by a ViewFactory.
 */
public class AccordionView extends LinearLayout {

    /**
     * The data of one item; subclasses carry what their factory shows.
     */
    public static class ViewData {
    }

    /**
     * Makes the view of an item and releases it again.
     */
    public interface ViewFactory {
        /**
         * The item's view, not yet attached to parent; null for data that shows nothing.
         */
        View createView(ViewData viewData, ViewGroup parent);

        void removeView(View view);
    }

    public AccordionView(Context context) {
        super(context);
    }

    public AccordionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
