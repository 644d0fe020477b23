/*
 * Three-state support cache, where UNINITIALIZED means the meta-data has not been read yet.
 */
package com.xiaomi.appuniverse.data.thermal

enum class LimitSpeedSupportState {
    UNINITIALIZED,
    UNSUPPORTED,
    SUPPORTED
}
