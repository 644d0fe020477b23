/*
 * Creates and releases AccordionItem views for an AccordionView from RecommendViewItemData
 * entries. createView inflates accordion_item, sets its grid type and binds the recommendation;
 * removeView unbinds the item.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.RecommendViewItemData;
import com.xiaomi.appuniverse.model.RecommendationInfo;
import com.xiaomi.appuniverse.widget.AccordionView;

public class AppAccordionViewFactory implements AccordionView.ViewFactory {

    private Context mContext;

    public AppAccordionViewFactory(Context context) {
        mContext = context;
    }

    @Override
    public View createView(AccordionView.ViewData viewData, ViewGroup viewGroup) {
        if (viewData == null) {
            // No view is made for null data, and none for a gridType of 0.
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Other ViewData types throw ClassCastException here.
        RecommendationInfo recommendationInfo = ((RecommendViewItemData) viewData).info;
        int type = recommendationInfo.gridType;
        if (type == 0) {
            return null;
        }
        // Inflated with attachToRoot false so that the AccordionView adds it itself; viewGroup
        // only supplies layout params.
        AccordionItem accordionItem = (AccordionItem) inflater
                .inflate(R.layout.accordion_item, viewGroup, false);
        accordionItem.setType(type);
        accordionItem.bind(recommendationInfo);
        return accordionItem;
    }

    @Override
    public void removeView(View view) {
        AccordionItem accordionItem = (AccordionItem) view;
        // Views passed here must be AccordionItems created by createView.
        accordionItem.unbind();
    }
}
