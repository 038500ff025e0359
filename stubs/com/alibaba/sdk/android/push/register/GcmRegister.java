package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Alibaba Cloud push SDK's GCM/FCM channel (a service, not rebuilt here): it logs
 * the registration.
 */
public class GcmRegister {

    public static void register(Context context, String sendId, String applicationId) {
        Log.i("GcmRegister", "GCM channel registered, sendId=" + sendId + ", applicationId=" + applicationId);
    }
}
