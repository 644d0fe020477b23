package com.xiaomi.appuniverse

import com.xiaomi.appuniverse.stubs.server.StoreServer
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric with the store stand-in server running on 127.0.0.1. It starts before Robolectric
 * creates the app, so util.Constants reads the server's address from its system property.
 */
class StoreServerTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StoreServer.start()
    }
}
