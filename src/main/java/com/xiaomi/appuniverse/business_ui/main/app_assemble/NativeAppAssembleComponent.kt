/*
 * Declares the app-assemble component by inheriting SingleItemListAppsComponent unchanged.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent

class NativeAppAssembleComponent : SingleItemListAppsComponent() {
}
