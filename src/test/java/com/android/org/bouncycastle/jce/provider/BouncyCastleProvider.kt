package com.android.org.bouncycastle.jce.provider

import java.security.Provider

/**
 * The platform's own copy of Bouncy Castle's provider ("BC"), which devices carry and
 * Robolectric's Android jar does not: the services of the Bouncy Castle library on the class path.
 */
class BouncyCastleProvider : Provider(PROVIDER_NAME, "1.0", "Bouncy Castle, as the platform carries it") {
    init {
        putAll(org.bouncycastle.jce.provider.BouncyCastleProvider())
    }

    companion object {
        const val PROVIDER_NAME = "BC"
    }
}
