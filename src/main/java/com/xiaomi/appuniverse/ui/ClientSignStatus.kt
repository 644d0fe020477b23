/*
 * Client-side sign states derived from server sign codes and reported to analytics by name.
 */
package com.xiaomi.appuniverse.ui

enum class ClientSignStatus {
    UNSIGN, SIGNED, SIGN_FAIL
}
