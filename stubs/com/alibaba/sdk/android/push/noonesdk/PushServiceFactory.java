package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.common.util.AppInfoUtil;

/**
 * Stand-in for the Alibaba Cloud push SDK's entry point (a service, not rebuilt here).
 */
public class PushServiceFactory {

    private static CloudPushService cloudPushService;

    /**
     * The default init: app key and secret from the manifest meta-data.
     */
    public static void init(Context context) {
        cloudPushService = new CloudPushService(AppInfoUtil.getMetaData(context, "com.alibaba.app.appkey"),
                AppInfoUtil.getMetaData(context, "com.alibaba.app.appsecret"));
    }

    public static void init(PushInitConfig config) {
        cloudPushService = new CloudPushService(config.appKey, config.appSecret);
    }

    public static CloudPushService getCloudPushService() {
        return cloudPushService;
    }
}
