package com.xiaomi.appuniverse.data.marketcall;

import android.os.Bundle;

/**
 * One command that other apps run through MarketProvider.call: the caller's package, the call's
 * argument and extras in, the answer bundle out (null when there is nothing to answer).
 */
public interface IMarketCall {

    Bundle call(String callingPackage, String arg, Bundle bundle);
}
