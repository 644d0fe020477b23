/*
 * Lets a test intent drive the app's shared preferences. process reads the op, file, key, value,
 * type and default extras and routes them to set, get, remove or dump. Every operation finds its
 * preference file through getPrefFile. The type extra picks the typed PrefUtils getter or setter,
 * with string used when it is empty. Reads go only to the log, and setting one of the
 * server-environment keys reloads the environment into Constants.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;

import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

public class PrefProcessor extends Processor {
    private static final String TAG = "PrefProcessor";

    private void doDump(String prefFile) {
        // Dump is not supported; the call only logs a warning and leaves the file as it is.
        Log.w(TAG, "doDump UnsupportedOperation");
    }

    /**
     * The value is turned into text and logged, not returned. defValue goes through the type's
     * parse method, so for long, int or float a default that is not a number throws
     * NumberFormatException. An unrecognised type logs an empty value.
     */
    private void doGetPref(String prefFileName, String key, String type, String defValue) {
        String value = "";
        PrefUtils.PrefFile pf = getPrefFile(prefFileName);
        if (pf != null) {
            if (TextUtils.isEmpty(type) || type.equals("string")) {
                value = PrefUtils.getString(key, defValue, pf);
            } else if (type.equals("bool")) {
                value = String.valueOf(PrefUtils.getBoolean(key, Boolean.parseBoolean(defValue), pf));
            } else if (type.equals("long")) {
                value = String.valueOf(PrefUtils.getLong(key, Long.parseLong(defValue), pf));
            } else if (type.equals("int")) {
                value = String.valueOf(PrefUtils.getInt(key, Integer.parseInt(defValue), pf));
            } else if (type.equals("float")) {
                value = String.valueOf(PrefUtils.getFloat(key, Float.parseFloat(defValue), pf));
            }
        }
        Log.i(TAG, "pref value: " + value);
    }

    private void doRemovePref(String prefFileName, String key) {
        PrefUtils.remove(key, getPrefFile(prefFileName));
    }

    private void doSetPref(String prefFileName, String key, String value, String type) {
        PrefUtils.PrefFile pf = getPrefFile(prefFileName);
        // An empty value means delete: the key is removed and the method returns before the
        // environment check below.
        if (TextUtils.isEmpty(value)) {
            PrefUtils.remove(key, pf);
            return;
        } else if (TextUtils.isEmpty(type) || type.equals("string")) {
            // Each branch writes before the pref_key_host / pref_key_staging_mode check below, so
            // the environment is reconfigured after the new value is set. An unrecognised type
            // writes nothing.
            PrefUtils.setStringSync(key, value, pf);
        } else if (type.equals("bool")) {
            PrefUtils.setBooleanSync(key, Boolean.parseBoolean(value), pf);
        } else if (type.equals("long")) {
            PrefUtils.setLongSync(key, Long.parseLong(value), pf);
        } else if (type.equals("int")) {
            PrefUtils.setIntSync(key, Integer.parseInt(value), pf);
        } else if (type.equals("float")) {
            PrefUtils.setFloatSync(key, Float.parseFloat(value), pf);
        }
        //测试专用，根据pref_key修改网络环境，并把相关配置读取到Constants类中
        if (TextUtils.equalsAny(key, "pref_key_host", "pref_key_staging_mode")) {
            Constants.configServerEnvironment();
        }
    }

    /**
     * An empty or null name selects PrefFile.DEFAULT. Any other name goes to PrefFile.valueOf, so
     * it must match a declared PrefFile name exactly, such as "SELF_UPDATE".
     */
    private PrefUtils.PrefFile getPrefFile(String prefFile) {
        return TextUtils.isEmpty(prefFile) ? PrefUtils.PrefFile.DEFAULT : PrefUtils.PrefFile.valueOf(prefFile);
    }

    @Override
    void process(Intent intent) {
        // op is read with "set" as its default, so an intent that carries only prefKey and
        // prefValue performs a set. An op other than set, get, remove or dump does nothing.
        String op = ExtraParser.getStringFromIntent(intent, "op", "set");
        String prefFile = ExtraParser.getStringFromIntent(intent, "prefFile");
        String prefKey = ExtraParser.getStringFromIntent(intent, "prefKey");
        String prefValue = ExtraParser.getStringFromIntent(intent, "prefValue");
        String prefType = ExtraParser.getStringFromIntent(intent, "prefType");
        String defValue = ExtraParser.getStringFromIntent(intent, "defValue");
        if ("set".equals(op)) {
            doSetPref(prefFile, prefKey, prefValue, prefType);
        } else if ("get".equals(op)) {
            doGetPref(prefFile, prefKey, prefType, defValue);
        } else if ("remove".equals(op)) {
            doRemovePref(prefFile, prefKey);
        } else if ("dump".equals(op)) {
            doDump(prefFile);
        }
    }
}
