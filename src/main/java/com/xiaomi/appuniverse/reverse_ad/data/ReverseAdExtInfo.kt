/*
 * A holder that carries only a mutable reverse-ad id.
 */
package com.xiaomi.appuniverse.reverse_ad.data

class ReverseAdExtInfo(var reverseAdId: String)
