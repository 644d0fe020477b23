package com.android.org.bouncycastle.util.encoders

/**
 * The platform's own copy of Bouncy Castle's Base64 encoder, which devices carry and Robolectric's
 * Android jar does not: the Bouncy Castle library's, on the class path.
 */
object Base64 {
    @JvmStatic
    fun decode(data: String): ByteArray = org.bouncycastle.util.encoders.Base64.decode(data)

    @JvmStatic
    fun encode(data: ByteArray): ByteArray = org.bouncycastle.util.encoders.Base64.encode(data)
}
