/*
 * Aladdin component variant that inherits all AladdinComponent behavior without overrides.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class AladdinMultiPicDownloadRightComponent : AladdinComponent()
