/*
 * Has no members of its own; all binding and clicks come from MultiItemListAppsBinder.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class RichMediaWithCommentListAppsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) : MultiItemListAppsBinder(iNativeContext)
