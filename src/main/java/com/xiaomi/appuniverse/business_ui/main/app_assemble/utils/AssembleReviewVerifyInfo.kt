package com.xiaomi.appuniverse.business_ui.main.app_assemble.utils

import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.util.MarketUtils

/**
 * 能否使用审核入口
 */
fun canVerifyAssembleSource(): Boolean =
    ExperimentManager.isSupportVerifyAssemble && MarketUtils.DEBUG_ENABLE_REVIEW_ASSEMBLE_SOURCE
