package com.xiaomi.appuniverse.util;

import android.content.Intent;
import android.net.Uri;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class SecurityModeGuideHelper {
  private static ArrayList<String> sShowGuideRefs = new ArrayList<String>();
  private static String ELDER_TYPE = "install_elder_app";
  private static String CHILD_TYPE = "install_child_app";
  private static int CHILD_MODE = 1;
  private static String sLastShowTime = "";

  static {
    sShowGuideRefs.add("detailV2Page");
    sShowGuideRefs.add("native_market_search_result");
    sShowGuideRefs.add("native_market_search_suggest");
  }

  private SecurityModeGuideHelper() {
  }

  public static void onAppDownLoadStart(AppInfo appInfo, RefInfo ref) {
    if (appInfo == null || ref == null) {
      return;
    }
    // seniorsApk is checked first, so an app with both flags gets only the elder guide.
    if (appInfo.seniorsApk || appInfo.ecologicalAppType == CHILD_MODE) {
      if (sShowGuideRefs.contains(ref.getRef())) {
        if (appInfo.seniorsApk) {
          showSecurityModeGuideIfNeed(ELDER_TYPE);
        } else if (appInfo.ecologicalAppType == CHILD_MODE) {
          showSecurityModeGuideIfNeed(CHILD_TYPE);
        }
      }
    }
  }

  private static void showSecurityModeGuide(String type) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("security://security_mode/guide?behavior=" + type));
    // NEW_TASK is needed to start an activity from the application context; a failed launch is
    // only printed.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    try {
      AppGlobals.getContext().startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void showSecurityModeGuideIfNeed(String type) {
    ThreadUtils.runInAsyncTask(() -> {
      // 老人模式下不展示老人应用的引导
      if (ElderChecker.INSTANCE.isElderMode() && Objects.equals(type, ELDER_TYPE)) {
        return;
      }
      long packageInstallerVersionName = PkgUtils.getAppVersionCode(AppGlobals.getContext(), "com.miui.packageinstaller");
      // The elder guide needs installer version 500 or higher and the child guide 508 or higher.
      if (ELDER_TYPE.equals(type) && packageInstallerVersionName < 500) {
        return;
      } else if (CHILD_TYPE.equals(type) && packageInstallerVersionName < 508) {
        return;
      }
      boolean safeModelEnable = PISafeModeHelper.Companion.isSafeModelEnable();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
      String nowTimeStr = sdf.format(new Date(System.currentTimeMillis()));
      // Both types share sLastShowTime, so once any guide has shown, both types stay hidden for
      // the rest of that day; it is set before launching, so a failed launch still counts.
      if (safeModelEnable || nowTimeStr.equals(sLastShowTime)) {

      } else {
        sLastShowTime = nowTimeStr;
        showSecurityModeGuide(type);
      }
    });
  }
}
