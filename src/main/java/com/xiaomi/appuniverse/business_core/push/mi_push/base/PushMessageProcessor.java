/*
 * Decodes a push message's content into a string map and picks the handler subclass that acts on
 * it. getProcessor parses the content as JSON, parses its nested jsonContent string a second time,
 * fills default ref fields and derives a type. It then instantiates the matching subclass and
 * stores the message and map in its protected fields before returning it. Subclasses implement
 * processMessage and can rely on msg and extras being set when they are obtained through
 * getProcessor. Activity and page types are split by the pass-through flag; other types ignore it.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push.base;

import com.xiaomi.appuniverse.business_core.push.mi_push.PushActiveNotificationProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushActivityNotificationProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushActivityPassThroughProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushAppMessageProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushAppUninstallProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushAutoUpdateProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushCalendarProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushCommentMsgProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushFloatingNotificationProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushGameFloatingNotificationProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushNodeSubscribeProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushUploadLogBySdkProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushUploadLogProcessor;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushUriProcessor;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushMessageProcessor {

  private final static String TAG = "PushMessageProcessor";
  /**
   * Type values are matched against the type extra in newInstance, and page and activity also act
   * as keys whose mere presence implies the type.
   */
  public static final String PUSH_PAGE = "page";
  public static final String PUSH_ACTIVITY = "activity";
  public static final String PUSH_TYPE_APP = "app";
  public static final String PUSH_TYPE_AUTO_UPDATE = "updateApp";
  public static final String PUSH_UNINSTALL = "uninstall";
  public static final String PUSH_TYPE_URI = "uri";
  public final static String PUSH_TYPE = "type";
  public static final String PUSH_COMMENT_MSG = "pushComment";
  public static final String PUSH_UPLOAD_LOG_BY_SDK = "uploadLogBySdk";
  public static final String PUSH_UPLOAD_LOG = "uploadLog";
  public static final String PUSH_CALENDAR = "calendar";
  /**
   * 节点订阅推送类型
   */
  public static final String PUSH_TYPE_NODE_SUBSCRIBE = "nodeSubscribe";
  public static final String PUSH_TYPE_FLOATING_NOTIFICATION = "floatingNotification";
  public static final String PUSH_ACTIVE = "activeApp";
  public static final String PUSH_GAME_FLOATING = "gameFloat";
  /*
   * 游戏预装
   */
  public static final String PUSH_GAME_PRELOAD = "gamePreload";

  /**
   * Both fields are set only by getProcessor right after construction; a processor created any
   * other way has them null.
   */
  protected MiPushMessage msg;
  protected Map<String, String> extras;

  /**
   * Fills missing ref fields in place, each falling back to an earlier one: ref defaults to push,
   * and pageRef and sourcePackage default to ref. For example, {ref: banner} gains pageRef banner
   * and sourcePackage banner, while an empty map gets push for all three. refPosition is tested
   * with containsKey rather than for emptiness, and defaults to -1.
   */
  private static void appendRefParams(Map<String, String> extras) {
    String push = "push";
    String ref = extras.get("ref");
    if (TextUtils.isEmpty(ref)) {
      ref = push;
      extras.put("ref", ref);
    }
    String pageRef = extras.get("pageRef");
    if (TextUtils.isEmpty(pageRef)) {
      pageRef = ref;
      extras.put("pageRef", pageRef);
    }
    String sourcePkg = extras.get("sourcePackage");
    if (TextUtils.isEmpty(sourcePkg)) {
      sourcePkg = ref;
      extras.put("sourcePackage", sourcePkg);
    }

    if (!extras.containsKey("refPosition")) {
      extras.put("refPosition", "-1");
    }
  }

  /**
   * Returns null when the content cannot be parsed or the type matches no subclass, so callers
   * must check. Defaults are added before the type is read, and none of the added keys is type,
   * page or activity, so they cannot change the type.
   */
  public static PushMessageProcessor getProcessor(MiPushMessage msg) {
    Map<String, String> extras = parseExtras(msg);
    if (extras == null) {
      Log.e(TAG, "no extras found for push!");
      return null;
    }
    appendRefParams(extras);
    // Only a pass-through value of exactly 1 is treated as pass-through; anything else counts as a
    // notification.
    boolean passThroughMessage = msg.getPassThrough() == 1;
    PushMessageProcessor processor = newInstance(passThroughMessage,
        getTypeFromExtras(extras));
    if (processor != null) {
      processor.msg = msg;
      processor.extras = extras;
    }
    return processor;
  }

  /**
   * An explicit non-empty type wins. Otherwise the presence of a page key, then an activity key,
   * selects that type, and with neither the empty string is returned, which newInstance maps to
   * null. Example: {page: x, type: app} yields app.
   */
  private static String getTypeFromExtras(Map<String, String> extras) {
    if (extras.containsKey(PUSH_TYPE)) {
      String type = extras.get(PUSH_TYPE);
      if (!TextUtils.isEmpty(type)) {
        return type;
      }
    }
    if (extras.containsKey(PUSH_PAGE)) {
      return PUSH_PAGE;
    } else if (extras.containsKey(PUSH_ACTIVITY)) {
      return PUSH_ACTIVITY;
    } else {
      return "";
    }
  }

  private static PushMessageProcessor newActivityOrPageInstance(boolean isPassThrough) {
    if (isPassThrough) {
      return new PushActivityPassThroughProcessor();
    } else {
      return new PushActivityNotificationProcessor();
    }
  }

  /**
   * Exact, case-sensitive comparisons against the constants. The first match creates a fresh
   * processor for each message, and an unknown or empty type returns null.
   */
  private static PushMessageProcessor newInstance(boolean isPassThrough, String type) {
    if (PUSH_ACTIVITY.equals(type) || PUSH_PAGE.equals(type)) {
      return newActivityOrPageInstance(isPassThrough);
    } else if (PUSH_TYPE_APP.equals(type)) {
      return new PushAppMessageProcessor();
    } else if (PUSH_TYPE_URI.equals(type)) {
      return new PushUriProcessor();
    } else if (PUSH_UNINSTALL.equals(type)) {
      return new PushAppUninstallProcessor();
    } else if (PUSH_COMMENT_MSG.equals(type)) {
      return new PushCommentMsgProcessor();
    } else if (PUSH_TYPE_AUTO_UPDATE.equals(type)) {
      return new PushAutoUpdateProcessor();
    } else if (PUSH_TYPE_NODE_SUBSCRIBE.equals(type)) {
      return new PushNodeSubscribeProcessor();
    } else if (PUSH_TYPE_FLOATING_NOTIFICATION.equals(type)) {
      return new PushFloatingNotificationProcessor();
    } else if (PUSH_UPLOAD_LOG.equals(type)) {
      return new PushUploadLogProcessor();
    } else if (PUSH_UPLOAD_LOG_BY_SDK.equals(type)) {
      return new PushUploadLogBySdkProcessor();
    } else if (PUSH_CALENDAR.equals(type)) {
      return new PushCalendarProcessor();
    } else if (PUSH_ACTIVE.equals(type)) {
      return new PushActiveNotificationProcessor();
    } else if (PUSH_GAME_FLOATING.equals(type)) {
      return new PushGameFloatingNotificationProcessor();
    }
    return null;
  }

  /**
   * Returns null for empty content, invalid JSON, or a missing or invalid jsonContent field. A
   * non-null result is a new mutable HashMap, which getProcessor then modifies in place.
   */
  public static Map<String, String> parseExtras(MiPushMessage msg) {
    String content = msg.getContent();
    if (TextUtils.isEmpty(content)) {
      Log.e(TAG, "empty message content!");
      return null;
    }

    JSONObject contentJson;
    try {
      contentJson = new JSONObject(content);
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
      return null;
    }

    return parseExtras(contentJson);
  }

  /**
   * jsonContent is a JSON string inside the content object, so it is parsed a second time. Values
   * are read with optString, so numbers and nested objects become strings, and entries with an
   * empty key or value are dropped. Keys that become equal after cleaning collapse to one, and the
   * later key in iteration order wins. A jsonContent of {} gives an empty map, not null, so
   * getProcessor continues and ends with an empty type.
   */
  private static Map<String, String> parseExtras(JSONObject contentJson) {
    String jsonContentStr = contentJson.optString("jsonContent");
    if (TextUtils.isEmpty(jsonContentStr)) {
      return null;
    }
    try {
      JSONObject jsonContent = new JSONObject(jsonContentStr);
      Map<String, String> map = new HashMap<>();
      Iterator<String> keys = jsonContent.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        String value = jsonContent.optString(key);
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
          // strip zero-width spaces from keys and values
          map.put(key.replaceAll("\u200b", "").trim(),
              value.replaceAll("\u200b", "").trim());
        }
      }
      return map;
    } catch (JSONException e) {
      Log.e(TAG, "Exception : " + e);
    }
    return null;
  }

  /**
   * Called by the receiver right after getProcessor returns a non-null processor, with msg and
   * extras already set.
   */
  public abstract void processMessage();
}
