/*
 * Holds one search request: the keyword, the ref source, click-term info, the browsing context and
 * extra parameters. Extras come from two places: a concurrent map filled by addExtraParam, and a
 * JSONObject parsed from the ext constructor argument. getExtraParams and
 * getExtraParamsAsJsonString merge these in opposite directions. Parceling writes keyword, ref,
 * the merged extras JSON and fromQuery, and the Parcel constructor reads them back in that same
 * order.
 */
package com.xiaomi.appuniverse.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索Query类, 记录当前搜索Keyword、搜索的触发数据来源等
 */
public class SearchQuery implements Parcelable {
    private static final String TAG = SearchQuery.class.getSimpleName();

    public static final Creator<SearchQuery> CREATOR = new Creator<SearchQuery>() {
        @Override
        public SearchQuery createFromParcel(Parcel in) {
            return new SearchQuery(in);
        }

        @Override
        public SearchQuery[] newArray(int size) {
            return new SearchQuery[size];
        }
    };

    private boolean isClickTerms = false;
    private String keyword;              //当前搜索的Keyword
    private String ref;                  //当前搜索的触发数据来源
    private String fromQuery;
    private String itemWord;
    private String currentBrowsingContentId;
    private String currentBrowsingPackageName;//如果是从其他的应用搜索时，记录应用的packagename
    /**
     * Each value is stored as a String; addExtraParam skips empty keys and null values.
     */
    private Map<String, String> extraParamsMap = CollectionUtils.newConconrrentHashMap();//附加参数Map
    private JSONObject extraParamsAsJson;

    /**
     * The query is trimmed, so it must be non-null.
     */
    public SearchQuery(String query, String ref, boolean isClickTerms, String itemWord, String fromQuery) {
        this.keyword = query.trim();
        this.ref = ref;
        this.isClickTerms = isClickTerms;
        this.itemWord = itemWord;
        this.fromQuery = fromQuery;
    }

    /**
     * Defaults ref to "input".
     */
    public SearchQuery(String keyword) {
        this(keyword, "input");
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public SearchQuery(String keyword, String ref) {
        this.keyword = keyword.trim();
        this.ref = ref;
    }

    /**
     * An empty or null ext leaves extraParamsAsJson null; invalid JSON throws
     * IllegalArgumentException.
     */
    public SearchQuery(String keyword, String ref, String ext) {
        this(keyword, ref);
        if (!TextUtils.isEmpty(ext)) { //先试着转成JSONObj对像,然后具体方法里再进一步处理
            try {
                this.extraParamsAsJson = new JSONObject(ext);
            } catch (JSONException e) {
                throw new IllegalArgumentException("can't covert string: " + ext + " to JSON obj");
            }
        }

    }

    /**
     * The read order must match writeToParcel: keyword, ref, extras JSON, then fromQuery.
     */
    protected SearchQuery(Parcel in) {
        this.keyword = in.readString();
        this.ref = in.readString();
        try {
            this.extraParamsAsJson = new JSONObject(in.readString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        this.fromQuery = in.readString();

    }

    public String getItemWord() {
        return this.itemWord;
    }

    public String getFromQuery() {
        return this.fromQuery;
    }

    public boolean getIsClickTerms() {
        return this.isClickTerms;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public String getCurrentBrowsingContentId() {
        return currentBrowsingContentId;
    }

    public void setCurrentBrowsingContentId(String currentBrowsingContentId) {
        this.currentBrowsingContentId = currentBrowsingContentId;
    }

    public String getCurrentBrowsingPackageName() {
        return currentBrowsingPackageName;
    }

    public void setCurrentBrowsingPackageName(String currentBrowsingPackageName) {
        this.currentBrowsingPackageName = currentBrowsingPackageName;
    }

    public String getRef() {
        return ref;
    }

    public void setKeyWord(String keyword) {
        this.keyword = keyword;
    }

    public void addExtraParam(String key, Object value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            extraParamsMap.put(key, String.valueOf(value));
        }
    }

    /**
     * Returns a new map: a copy of extraParamsMap, then every JSON key on top. For a key in both,
     * the JSON value wins; for example, map {a=1} and JSON {"a":2} give a=2.
     */
    public Map<String, String> getExtraParams() {
        Map<String, String> exParams = CollectionUtils.newHashMap(extraParamsMap);
        if (extraParamsAsJson != null) {
            try {
                Iterator itor = extraParamsAsJson.keys();
                String key;
                while (itor.hasNext()) {
                    key = (String) itor.next();
                    exParams.put(key, extraParamsAsJson.get(key).toString());
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return exParams;
    }

    /**
     * Copies map entries into extraParamsAsJson, so the map wins on shared keys, and the change
     * stays on the field. For example, map {a=1} and JSON {"a":2} give {"a":"1"}, and later
     * getExtraParams calls then see a=1. With no extras at all, the result is the text of an empty
     * JSONObject.
     */
    public String getExtraParamsAsJsonString() {
        if (extraParamsAsJson == null) {
            extraParamsAsJson = new JSONObject();
        }
        if (!CollectionUtils.isEmpty(extraParamsMap)) {
            try {
                for (Map.Entry<String, String> entry : extraParamsMap.entrySet()) {
                    extraParamsAsJson.put(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return extraParamsAsJson.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.keyword);
        dest.writeString(this.ref);
        // Writes the merged extras, so both sources reach the reading side as one JSON string.
        dest.writeString(getExtraParamsAsJsonString());
        dest.writeString(this.fromQuery);
    }

    @Override
    public String toString() {
        return "SearchQuery{" +
                "keyword=" + keyword +
                "', ref='" + ref + '\'' +
                '}';
    }
}
