/*
 * Enum with two constants, OKHTTP and MILINK, naming a network protocol.
 */
package com.xiaomi.appuniverse.common.network.milink

enum class ProtocolTag {
    OKHTTP, MILINK
}
