/*
 * An interval rule made of a condition and two interval values, all with defaults.
 */
package com.xiaomi.appuniverse.business_core.update.self

data class UpdateInterval(val condition: Int = 0, val firstInterval: Int = 4320, val secondInterval: Int = 7200)
