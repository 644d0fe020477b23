/*
 * Opens a system authorization screen through an androidx activity-result launcher and passes its
 * result code to a single callback. The constructor registers the launcher on the caller.
 * setCallBack must be called before a result comes back, or the result is dropped, and destroy
 * unregisters the launcher. startAuth first checks the installer package's version code on a
 * background task, and passes -1 when that version is too low or no activity handles the intent.
 */
package com.xiaomi.appuniverse.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

public class SecurityAuthManager {
  public static final int AUTH_TYPE_SECURITY = 2;
  private ActivityResultCaller mContainer;
  private ActivityResultLauncher mLauncher;
  private AuthCallback mCallBack = null;

  public SecurityAuthManager(ActivityResultCaller container) {
    this.mContainer = container;
    // androidx throws if registration happens once the owner's lifecycle has reached STARTED, so
    // create this during the owner's setup.
    mLauncher = mContainer.registerForActivityResult(new StartActivityForResult(), result -> {
      if(mCallBack != null){
        mCallBack.onFinish(result.getResultCode());
      }
    });
  }

  public static boolean isInstallerSupport(int authType){
    long packageInstallerVersionName = PkgUtils.getVersionCodeFromMemoryOrPMS("com.miui.packageinstaller");
    // e.g. installer version 5080 passes for AUTH_TYPE_SECURITY but fails for any other type,
    // which needs 5085.
    if(authType == AUTH_TYPE_SECURITY && packageInstallerVersionName >= 5070){
      return true;
    }else if(packageInstallerVersionName >= 5085){
      return true;
    }
    return false;
  }

  public interface AuthCallback{
    void onFinish(int resultCode);
  }

  public void destroy(){
    mLauncher.unregister();
  }

  public void setCallBack(AuthCallback callBack) {
    this.mCallBack = callBack;
  }

  public void startAuth(int authType, String appName, String pageTitle){
    // The unsupported path posts -1 to the main thread, while an ActivityNotFoundException calls
    // the callback with -1 from the background task.
    ThreadUtils.runInAsyncTask(() -> {
      if(isInstallerSupport(authType)){
        try{
          Intent intent = new Intent("com.miui.security.security_mode.AUTHORIZE");
          intent.putExtra("auth_type", authType);
          intent.putExtra("app_name", appName);
          intent.putExtra("page_title", pageTitle);
          mLauncher.launch(intent);
        } catch(ActivityNotFoundException e){
          if(mCallBack != null){
            mCallBack.onFinish(-1);
          }
        }
      }else{
        ThreadUtils.runOnMainThread(() -> {
          if(mCallBack != null){
            mCallBack.onFinish(-1);
          }
        });
      }
    });
  }

  private class StartActivityForResult extends ActivityResultContract<Intent, androidx.activity.result.ActivityResult> {

    @Override
    public Intent createIntent(Context context, Intent input) {
      // Passes the caller's intent through unchanged; parseResult only wraps the code and data,
      // and the callback reads just the code.
      return input;
    }

    @Override
    public androidx.activity.result.ActivityResult parseResult(int resultCode, Intent intent) {
      return new androidx.activity.result.ActivityResult(resultCode, intent);
    }
  }
}
