/*
 * Holds the market package name, chosen by the international build flag.
 */
package com.market.pm.api;

import sdk.build.BuildFlags;

public interface MarketConstants extends ApiMarker  {

    String marketPackageName = BuildFlags.isInternational ? "com.xiaomi.mipicks" : "com.xiaomi.market";

}
