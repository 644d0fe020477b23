/*
 * Invoking it asks the manager from LocalAppManager.getManager() to load local app data, and it
 * can be called from coroutine code.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.data.LocalAppManager

internal class RefreshDataLoadLambda {
    suspend operator fun invoke() {
        LocalAppManager.getManager().loadLocalAppData()
    }
}
