/*
 * Forwards the intent to HuanjiManager's completion handler when its cmd extra equals
 * non_miui_huanji; any other command is ignored.
 */
package com.xiaomi.appuniverse.testsupport

import android.content.Intent

import com.xiaomi.appuniverse.business_core.update.huanji.HuanjiManager
import com.xiaomi.appuniverse.util.ExtraParser

class HuanjiProcessor : Processor() {

    override fun process(intent: Intent) {
        val cmd = ExtraParser.getStringFromIntent(intent, "cmd")
        if (cmd == "non_miui_huanji") {
            HuanjiManager.onReceiveHuanjiComplete(intent)
        }
    }

}
