/*
 * Plain holder for one recommendation card group: its position, title, type, identifiers, UI
 * config, and the list of apps it shows, which starts empty.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig;

import java.util.ArrayList;
import java.util.List;

public class RecommendGroupInfo {
    public String adsTagId;
    public int groupPosition = 0;
    public List<RecommendAppInfo> recommendedApplist = new ArrayList();
    public String recPosition;
    public String rId = "";
    public String title = "";
    public String type = "";
    public ComponentUiConfig uiConfig;
}
