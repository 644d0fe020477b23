/*
 * Component type for single-app items on the recommend page.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent

class AppAssembleRecommendNetComponent : SingleItemListAppsComponent()
