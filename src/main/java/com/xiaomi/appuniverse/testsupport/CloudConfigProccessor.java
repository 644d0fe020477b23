/*
 * Forces a cloud configuration sync by deleting the stored last-sync time before asking the sync
 * service to run.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;

import com.xiaomi.appuniverse.service.CloudConfigSyncService;
import com.xiaomi.appuniverse.util.PrefUtils;

/**
 * 请求同步云端配置<br>
 */
public class CloudConfigProccessor extends Processor {
    @Override
    void process(Intent intent) {
        PrefUtils.remove("last_sync_cloud_config_time");
        CloudConfigSyncService.sync();
    }
}
