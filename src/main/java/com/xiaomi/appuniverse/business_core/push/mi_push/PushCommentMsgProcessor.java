/*
 * Passes the raw "commentMsg" push extra, which may be null, unchanged to the shared
 * CommentPushManager instance for handling.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push;

import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor;
import com.xiaomi.appuniverse.business_core.push.unread_comment_notification.CommentPushManager;

public class PushCommentMsgProcessor extends PushMessageProcessor {

    @Override
    public void processMessage() {
        String extra = extras.get("commentMsg");
        CommentPushManager.get().onMessageArrived(extra);
    }
}
