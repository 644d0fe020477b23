/*
 * Keeps two page-origin strings, fromRef and fromSubRef, as one JSON object saved under the
 * "fromPageData" key of the H5_STORAGE preference file. Each write reads the stored string, parses
 * it or starts an empty object, sets keys and saves the whole string back. Each read parses it and
 * yields empty strings on any failure, so every path shares that one entry.
 */
package com.xiaomi.appuniverse.common.analytics.onetrack

import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import org.json.JSONObject

object FromDataManager {

    const val TAG = "FromRefManager"

    /**
     * Returns "" when nothing is stored, when the stored string is not valid JSON, or when the key
     * is absent.
     */
    private fun getCurrentData(key: String): String {
        val json = PrefUtils.getString( "fromPageData","", PrefUtils.PrefFile.H5_STORAGE)
        if (json.isEmpty()) {
            return ""
        }
        return try {
            val jsonObject = JSONObject(json)
            jsonObject.optString(key, "")
        } catch (e: Exception) {
            Log.i(TAG, "getCurrentData JSONException json = $json")
            ""
        }
    }

    private fun recordData(key: String, value: String) {
        var json = PrefUtils.getString("fromPageData","", PrefUtils.PrefFile.H5_STORAGE)
        // If the stored string fails to parse, writing starts from an empty object, so the other
        // key held before is dropped.
        val jsonObject = if (json.isEmpty()) {
            JSONObject()
        } else {
            try {
                JSONObject(json)
            } catch (e: Exception) {
                Log.i(TAG, "recordData JSONException json = $json")
                JSONObject()
            }
        }
        jsonObject.put(key, value)
        json = jsonObject.toString()
        PrefUtils.setString("fromPageData", json, PrefUtils.PrefFile.H5_STORAGE)
    }

    /**
     * Sets both keys with one read and one save, rather than two separate saves.
     */
    @JvmStatic
    fun recordFromData(ref: String, subRef: String) {
        var json = PrefUtils.getString("fromPageData","", PrefUtils.PrefFile.H5_STORAGE)
        val jsonObject = if (json.isEmpty()) {
            JSONObject()
        } else {
            try {
                JSONObject(json)
            } catch (e: Exception) {
                Log.i(TAG, "recordFromData JSONException json = $json")
                JSONObject()
            }
        }
        jsonObject.put("fromRef", ref)
        jsonObject.put("fromSubRef", subRef)
        json = jsonObject.toString()
        PrefUtils.setString("fromPageData", json, PrefUtils.PrefFile.H5_STORAGE)
    }

    @JvmStatic
    fun getCurFromData(): Pair<String, String> {
        val json = PrefUtils.getString( "fromPageData","", PrefUtils.PrefFile.H5_STORAGE)
        if (json.isEmpty()) {
            return Pair("", "")
        }
        return try {
            val jsonObject = JSONObject(json)
            Pair(jsonObject.optString("fromRef", ""), jsonObject.optString("fromSubRef",""))
        } catch (e: Exception) {
            Log.i(TAG, "getCurFromData JSONException json = $json")
            Pair("", "")
        }
    }

    @JvmStatic
    fun clearFromData()  {
        // Removes the whole entry, so every getter returns empty strings until the next record
        // call.
        PrefUtils.remove("fromPageData", PrefUtils.PrefFile.H5_STORAGE)
    }

    /**
     * Both nested objects only bind a fixed key to recordData and getCurrentData.
     */
    object FromRefManager {
        fun recordFromRef(ref: String) {
            recordData("fromRef", ref)
        }

        fun getCurFromRef(): String {
            return getCurrentData("fromRef")
        }
    }

    object FromSubRefManager {
        fun recordFromSubRef(subRef: String) {
            recordData("fromSubRef", subRef)
        }

        fun getCurFromSubRef(): String {
            return getCurrentData("fromSubRef")
        }
    }

    /**
     * These JvmStatic wrappers let Java callers reach the nested-object methods as static calls on
     * FromDataManager.
     */
    @JvmStatic
    fun recordFromRef(ref: String) {
        FromRefManager.recordFromRef(ref)
    }

    @JvmStatic
    fun getCurFromRef(): String {
        return FromRefManager.getCurFromRef()
    }

    @JvmStatic
    fun recordFromSubRef(subRef: String) {
        FromSubRefManager.recordFromSubRef(subRef)
    }

    @JvmStatic
    fun getCurFromSubRef(): String {
        return FromSubRefManager.getCurFromSubRef()
    }
}
