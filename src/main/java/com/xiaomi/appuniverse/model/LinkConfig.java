/*
 * Holds a link's title, URL and extra parameters, and opens the URL from an Activity. launch
 * parses the URL as an intent URI, strips any explicit target and URI-grant flags, and falls back
 * to a default intent if parsing or starting fails.
 */
package com.xiaomi.appuniverse.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.MarketUtils;

import java.util.Map;

public class LinkConfig {

  private static String TAG = "MarketLinkConfig";

  public String title;

  public String url;

  public Map<String, String> extraParams = CollectionUtils.newHashMap();

  public void launch(Context context, RefInfo info) {
    // Nothing is started unless the context is an Activity.
    if (!(context instanceof Activity)) {
      return;
    }
    Activity activity = (Activity)context;
    try {
      Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
      // Adding the browsable category and clearing the component and selector leave the target to
      // intent matching among activities that accept browser-style links, not to a class named in
      // the URI.
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      intent.setComponent(null);
      intent.setSelector(null);
      // Clears the read, write, persistable and prefix URI grant flags that the URI could set, so
      // the launched activity is not given access to this app's content URIs.
      intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
          | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
          | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
      activity.startActivity(intent);
    } catch (Exception e) {
      Log.e(TAG, "error when launching link", e);
      // Any failure, including bad URI syntax or no matching activity, ends here.
      activity.startActivity(MarketUtils.getDefaultJumpIntent());
    }
  }
}
