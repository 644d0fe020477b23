/*
 * Builds the URL for a web app detail page shown in a single-page web fragment. onCreateUrl reads
 * the launch intent and referral info from the fragment arguments and packs the app id, package
 * name, apk path and referral fields into JSON. It then Base64-encodes that JSON as detailparams,
 * adds the intent's offsets and appends them to the page config's detail URL. When the page is
 * opened from outside the app, it may also show the auto-upgrade dialog after the view is created.
 */
package com.xiaomi.appuniverse.ui.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.SinglePageWebFragment;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.UriUtils;

import java.util.HashMap;

import org.json.JSONObject;

@PageSettings(pageTag = "appdetailH5")
public class AppDetailFragmentH5 extends SinglePageWebFragment {

  private static final String TAG = "AppDetailFragmentH5";

  @Override
  protected String onCreateUrl() {
    Intent intent = getArguments().getParcelable("intent");
    RefInfo tempRef = getArguments().getParcelable("refInfo");
    Bundle params = ExtraParser.parseOpenAndDownloadIntent(intent);
    JSONObject jsonObject = new JSONObject();
    try{
      String appId = params.getString("appId");
      String packageName = params.getString("packageName");
      jsonObject.put("appId", appId);
      jsonObject.put("packageName", packageName);
      jsonObject.put("apkPath", params.getString("apkPath"));
      jsonObject.put("senderPackageName", tempRef.getExtraParam("senderPackageName"));
      jsonObject.put("appClientId", tempRef.getExtraParam("appClientId"));
      jsonObject.put("ref", tempRef.getRef());
      jsonObject.put("refPosition", tempRef.getRefPosition());
      // getAllParamsJSONString(false) adds all referral parameters as one JSON string under
      // extra_query_params.
      jsonObject.put("extra_query_params", tempRef.getAllParamsJSONString(false));

      // The offsets default to 0 when the intent lacks them and are sent as plain query parameters
      // beside detailparams.
      int offsetX = intent.getIntExtra("offsetX", 0);
      int offsetY = intent.getIntExtra("offsetY", 0);
      HashMap<String, Object> detailParams = new HashMap<>();
      detailParams.put("detailparams", Coder.encodeBase64(jsonObject.toString()));
      detailParams.put("offsetX", offsetX);
      detailParams.put("offsetY", offsetY);
      return UriUtils.appendParameters(getPageConfig().detailUrl, detailParams);
    } catch (Exception e) {
      Log.e("AppDetailActivity", "Exception when create detail url : " + e);
    }
    return null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The dialog appears only when the page was opened from outside the app and shouldShowDialog
    // also agrees.
    if(isFromExternal()) {
      if(SettingsUtils.AutoUpgradeDialog.shouldShowDialog()) {
        new SettingsUtils.AutoUpgradeDialog(context(), getPageRef()).showDialog();
      }
    }
  }
}
