/*
 * Holds a single mutable, nullable rId string.
 */
package com.xiaomi.appuniverse.common.utils

class TodayAnimTouchUpModel(var rId: String?)
