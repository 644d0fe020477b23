/*
 * Receives push SDK callbacks and turns them into app actions. A successful register command sets
 * the alias and subscribes to topics. An arriving notification is reported to analytics with a
 * page reference. Clicks and pass-through messages go to a PushMessageProcessor chosen from the
 * message content. Topic subscription depends on login state: a logged-in user's id is subscribed
 * at once, otherwise a login listener subscribes it later, and every SDK call goes through the
 * MarketPushManager singleton.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push.base;

import android.content.Context;
import android.net.Uri;

import com.xiaomi.appuniverse.business_core.push.settings.MarketPushManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.xmsf.account.LoginManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Mi Push 事件回调类。
 */
public class MarketPushMessageReceiver extends PushMessageReceiver {

  private static final String TAG = "PushMessageReceiver";

  /**
   * Shared path for clicked notifications and pass-through messages. A null message, or content
   * whose type maps to no processor, is logged and dropped, so nothing is thrown back into the SDK
   * callback.
   */
  private void processMessage(MiPushMessage message) {
    if (message == null) {
      Log.e(TAG, "message is null");
      return;
    }
    PushMessageProcessor processor = PushMessageProcessor.getProcessor(message);
    if (processor == null) {
      Log.e(TAG, "no processor found for push");
      return;
    }
    processor.processMessage();
  }

  @Override
  public void onCommandResult(final Context context, MiPushCommandMessage message) {
    // Only a zero result code counts as success; any other result, and every command other than
    // register, is ignored.
    if (message.getResultCode() == 0) {
      Log.d(TAG, "message.getCommand() = " + message.getCommand());
      if (TextUtils.equals(message.getCommand(), "register")) {
        final MarketPushManager manager = MarketPushManager.getManager();
        // The alias is the analytics instance id and the fixed topic named topic is subscribed on
        // each successful register callback, so repeated registrations repeat these calls.
        manager.setAlias(OneTrackManager.getInstance().getInstanceId());
        manager.addTopic("topic");
        // hasLogin returns an int, and only the value 1 counts as logged in; an empty user id
        // skips the user topic.
        if (LoginManager.getManager().hasLogin() == 1) {
          String userId = LoginManager.getManager().getUserId();
          if (!TextUtils.isEmpty(userId)) {
            manager.addTopic(userId);
          }
        } else {
          // Subscribe to the user topic once the user logs in
          LoginManager.getManager().addLoginListener(new LoginManager.AccountListener() {
            @Override
            public void onLogin(String userId, String serviceToken, String ssecurity) {
              // The listener reads the id back from LoginManager instead of using its userId
              // argument, and a new listener is added on each successful register while logged
              // out.
              String currentUserId = LoginManager.getManager().getUserId();
              if (!TextUtils.isEmpty(currentUserId)) {
                manager.addTopic(currentUserId);
              }
            }

            @Override
            public void onLogout() {

            }
          });
        }
      }
    }

  }

  @Override
  public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    Log.i(TAG, "onNotificationMessageArrived");
    String ref = "";
    // When notify_effect is empty, the reference comes from pageRef in the parsed jsonContent,
    // falling back to push. Otherwise it comes from the pageRef query parameter of intent_uri; for
    // example, ?pageRef=home gives home. These extras are not passed through appendRefParams, so
    // no default pageRef is added here.
    if (TextUtils.isEmpty(message.getExtra().get("notify_effect"))) {
      Map<String, String> extras = PushMessageProcessor.parseExtras(message);
      ref = extras != null ? extras.get("pageRef") : null;
      if (TextUtils.isEmpty(ref)) {
        ref = "push";
      }
    } else {
      String intentUri = message.getExtra().get("intent_uri");
      Uri uri = TextUtils.isEmpty(intentUri) ? null : Uri.parse(intentUri);
      // Query parameters can only be read from hierarchical URIs. A missing or opaque URI leaves
      // ref as the empty string, and an absent pageRef parameter gives null.
      if (uri != null && uri.isHierarchical()) {
        ref = uri.getQueryParameter("pageRef");
      }
    }
    HashMap<String, Object> params = new HashMap<>();
    params.put("oneTrackRef", ref);
    UpdateTrackUtil.trackPush("receive", params);
  }

  @Override
  public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    Log.i(TAG, "onNotificationMessageClicked");
    // The pass-through flag of the message decides which processor handles activity and page
    // types, so clicks and pass-through messages can share this path.
    processMessage(message);
  }

  @Override
  public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    Log.i(TAG, "onReceivePassThroughMessage");
    processMessage(message);
  }
}
