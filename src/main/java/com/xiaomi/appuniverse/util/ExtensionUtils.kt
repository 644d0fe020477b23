/*
 * Declares an empty class with no members or behaviour.
 */
package com.xiaomi.appuniverse.util

class ExtensionUtils {
}
