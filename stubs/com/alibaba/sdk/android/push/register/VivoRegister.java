package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.common.util.AppInfoUtil;

/**
 * Stand-in for the Alibaba Cloud push SDK's Vivo channel (a service, not rebuilt here): it
 * registers, and logs, when the manifest meta-data gives the Vivo app id and api key.
 */
public class VivoRegister {

    public static void register(Context context) {
        String appId = AppInfoUtil.getMetaData(context, "com.vivo.push.app_id");
        String apiKey = AppInfoUtil.getMetaData(context, "com.vivo.push.api_key");
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(apiKey)) {
            Log.i("VivoRegister", "Vivo channel registered, appId=" + appId + ", apiKey=" + apiKey);
        }
    }
}
