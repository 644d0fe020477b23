/*
 * Asks the platform security service, through the SecurityManager class found by reflection,
 * whether app access control is enabled for a package under the current user id. Any exception,
 * including a null result failing to unbox, is logged and read as false.
 */
package com.xiaomi.appuniverse.common.compat;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ReflectUtils;

public class SecurityManagerCompat
{
	public static final String TAG = "SecurityManagerCompat";

	public static boolean getApplicationAccessControlEnabledAsUser(String packageName)
	{
	  try
	  {
		int userid = ContextCompat.getUserId();
		Object secMgr = AppGlobals.getContext().getSystemService("security");
		Object appAccessEnabled = ReflectUtils.invokeObject(ReflectUtils.getClass("miui.security.SecurityManager"), secMgr, "getApplicationAccessControlEnabledAsUser", ReflectUtils.getMethodSignature(Boolean.TYPE, String.class, Integer.TYPE), new Object[] { packageName, Integer.valueOf(userid) });

		return ((Boolean)appAccessEnabled).booleanValue(); } catch (Exception e) {
	    Log.e("SecurityManagerCompat", e.toString());
	  }return false;
	}
}
