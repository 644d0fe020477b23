/*
 * Plain holder for a third-party market's type, name and icon URL, plus a list of suggest icon
 * strings.
 */
package com.xiaomi.appuniverse.model;

import java.util.List;

public class SearchThirdPartInfo {
    public String mMarketType;
    public String mMarketName;
    public String mMarketIconUrl;
    public List<String> mSuggestIconList;
}
