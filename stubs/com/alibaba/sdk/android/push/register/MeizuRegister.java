package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Alibaba Cloud push SDK's Meizu channel (a service, not rebuilt here): it logs
 * the registration.
 */
public class MeizuRegister {

    public static void register(Context context, String appId, String appKey) {
        Log.i("MeizuRegister", "Meizu channel registered, appId=" + appId + ", appKey=" + appKey);
    }
}
