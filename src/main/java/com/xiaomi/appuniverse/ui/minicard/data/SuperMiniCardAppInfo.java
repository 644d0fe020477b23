/*
 * Parses a server response into an app entry and, when present, a list of recommended apps for the
 * super mini card. fromResponse reads the "app" object after the base parse, while fromResponseV2
 * reads the first entry of "list" and never calls the base parse. Both wrap each recommended app
 * in SuperMiniCardRecApps, tag it with the response's sid, and set the ad flag and type only when
 * that list is non-empty.
 */
package com.xiaomi.appuniverse.ui.minicard.data;

import com.xiaomi.appuniverse.business_core.downloadinstall.autodownload.AppInfoWrapper;
import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RecommendGroupInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 超级小卡使用的AppInfo
 */
public class SuperMiniCardAppInfo extends AppInfoWrapper {
    private boolean isAdEnable;
    private String mAdType;
    private List<SuperMiniCardRecApps> mSuperMiniCardRecApps;

    @Override
    public SuperMiniCardAppInfo fromResponse(JSONObject response) throws Exception {
        super.fromResponse(response);

        // getJSONObject throws when "app" is missing, so the whole parse fails with an exception
        // instead of returning a partial object.
        JSONObject data = response.getJSONObject("app");

        authCode = data.optInt("grantCode", 0);
        // optString gives an empty string when the key is absent.
        String adType = data.optString("minicardRecType");
        String sid = data.optString("sid");

        JSONArray moduleInfoList = data.optJSONArray("moduleInfoList");

        if (moduleInfoList != null && moduleInfoList.length() > 0) {
            // Only the first module is read; any further modules are ignored.
            JSONObject module = moduleInfoList.getJSONObject(0);
            RecommendGroupInfo groupInfo = new RecommendGroupInfo();
            groupInfo.adsTagId = module.optString("adsTagId");
            ArrayList<RecommendAppInfo> recommendAppList = DataParser.getRecommendAppList(module, "listApp", groupInfo);

            // With a null or empty list, isAdEnable, mAdType and the list keep their earlier
            // values, which are false, null and null on a fresh object.
            if (recommendAppList != null && recommendAppList.size() > 0) {
                isAdEnable = true;
                mAdType = adType;

                ArrayList<SuperMiniCardRecApps> list = new ArrayList();
                for (RecommendAppInfo recAppInfo : recommendAppList) {
                    // Every recommended app carries the same sid so its tracking can be tied back
                    // to this response.
                    recAppInfo.addParam("sid", sid);

                    list.add(new SuperMiniCardRecApps(recAppInfo));
                }

                mSuperMiniCardRecApps = list;
            }
        }

        return this;
    }

    public SuperMiniCardAppInfo fromResponseV2(JSONObject response) throws Exception {
        String sid = response.optString("sid");

        JSONArray dataList = response.optJSONArray("list");
        // A missing or empty "list" returns the object unchanged, so isAdEnable stays false on a
        // fresh object.
        if (dataList == null || dataList.length() <= 0) {
            return this;
        }

        JSONObject data = dataList.getJSONObject(0);

        RecommendGroupInfo groupInfo = new RecommendGroupInfo();

        //先尝试获取adsTagId
        JSONObject module = data.optJSONObject("data");
        if (module == null) {
            return this;
        }

        groupInfo.adsTagId = module.optString("adsTagId");

        ArrayList<RecommendAppInfo> recommendAppList = DataParser.getRecommendAppList(module, "listApp", groupInfo);

        if (recommendAppList != null && recommendAppList.size() > 0) {
            isAdEnable = true;
            // This format carries no type field, so the type is fixed to "recVertical", the
            // vertical layout's identifier.
            mAdType = MiniCardAdType.VERTICAL.getType();

            ArrayList<SuperMiniCardRecApps> list = new ArrayList();
            for (RecommendAppInfo recAppInfo : recommendAppList) {
                recAppInfo.addParam("sid", sid);

                list.add(new SuperMiniCardRecApps(recAppInfo));
            }

            mSuperMiniCardRecApps = list;
        }

        return this;
    }

    public String getAdType() {
        return mAdType;
    }

    public List<SuperMiniCardRecApps> getMiniCardRecAppDetails() {
        return mSuperMiniCardRecApps;
    }

    public boolean isAdEnable() {
        return isAdEnable;
    }

}
