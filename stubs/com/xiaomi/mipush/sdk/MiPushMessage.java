// Stand-in for the push SDK (com.xiaomi.mipush.sdk): one push message as the app's receiver gets it.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String messageId;
    private String title;
    private String description;
    private String content;
    private int passThrough;
    private final HashMap<String, String> extra = new HashMap<>();

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    /** 1 for a message handed to the app without a notification, 0 for a notification. */
    public int getPassThrough() { return passThrough; }
    public void setPassThrough(int passThrough) { this.passThrough = passThrough; }
    /** The message's extra fields; never null. */
    public Map<String, String> getExtra() { return extra; }
}
