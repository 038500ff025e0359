package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Alibaba Cloud push SDK's Xiaomi channel (a service, not rebuilt here): it logs
 * the registration.
 */
public class MiPushRegister {

    public static void register(Context context, String appId, String appKey, boolean autoInit) {
        Log.i("MiPushRegister", "Mi channel registered, appId=" + appId + ", appKey=" + appKey);
    }
}
