/*
 * Account kinds, each carrying its own name as its value.
 */
package com.xiaomi.appuniverse.ui

enum class UserType(val value: String) {
    USER("USER"),
    VISITOR("VISITOR"),
    UNKNOWN("UNKNOWN"),
    OLD_VERSION_USER("OLD_VERSION_USER"),
    ;
}
