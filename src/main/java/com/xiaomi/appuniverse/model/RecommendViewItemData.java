/*
 * Accordion view data that carries one RecommendationInfo.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.widget.AccordionView;

public class RecommendViewItemData extends AccordionView.ViewData {

    public RecommendationInfo info;
}
