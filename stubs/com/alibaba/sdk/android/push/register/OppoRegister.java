package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Alibaba Cloud push SDK's OPPO channel (a service, not rebuilt here): it logs
 * the registration.
 */
public class OppoRegister {

    public static void register(Context context, String appKey, String appSecret) {
        Log.i("OppoRegister", "OPPO channel registered, appKey=" + appKey + ", appSecret=" + appSecret);
    }
}
