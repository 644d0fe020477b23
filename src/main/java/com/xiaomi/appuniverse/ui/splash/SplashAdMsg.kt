/*
 * Carries one splash ad state as a single message value.
 */
package com.xiaomi.appuniverse.ui.splash

data class SplashAdMsg(val state: SplashAdState)
