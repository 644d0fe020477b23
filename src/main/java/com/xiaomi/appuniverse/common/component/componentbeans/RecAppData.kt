/*
 * Declares no members of its own; everything is inherited from BaseAppDataBean.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class RecAppData : BaseAppDataBean()
