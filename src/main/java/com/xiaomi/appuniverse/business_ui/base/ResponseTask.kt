/*
 * Pairs a request API path with its parsed JSON response, possibly null.
 */
package com.xiaomi.appuniverse.business_ui.base

import org.json.JSONObject

data class ResponseTask(val requestApi: String, val data: JSONObject?)
