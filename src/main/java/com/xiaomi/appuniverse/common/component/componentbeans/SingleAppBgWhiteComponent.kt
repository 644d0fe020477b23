/*
 * Reuses SubpageCardComponent parsing unchanged, adding no fields or overrides.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class SingleAppBgWhiteComponent : SubpageCardComponent()
