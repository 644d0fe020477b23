package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfigItem;

import java.util.List;

/**
 * Cloud-supplied list of notification text items. get returns whatever CloudConfig currently
 * holds, which may be null.
 */
public class NotificationConfig extends CloudConfigItem<List<NotificationConfigItem>> {
    public static NotificationConfig get() {
        return CloudConfig.get().getNotificationConfig();
    }
}
