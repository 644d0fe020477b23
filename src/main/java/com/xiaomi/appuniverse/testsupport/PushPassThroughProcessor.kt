/*
 * Builds a MiPushMessage from the intent's content and isPassThrough extras and runs it through
 * whichever PushMessageProcessor getProcessor returns; when none is returned, nothing happens.
 */
package com.xiaomi.appuniverse.testsupport

import android.content.Intent

import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.mipush.sdk.MiPushMessage

class PushPassThroughProcessor : Processor() {

    override fun process(intent: Intent) {
        val content = ExtraParser.getStringFromIntent(intent, "content")
        val isPassThrough =
            ExtraParser.getBooleanFromIntent(intent, "isPassThrough", false)
        val message = MiPushMessage()
        message.setContent(content)
        // isPassThrough defaults to false, which maps to 0.
        message.setPassThrough(if (isPassThrough) 1 else 0)
        val processor: PushMessageProcessor? = PushMessageProcessor.getProcessor(message)
        processor?.processMessage()
    }

}
