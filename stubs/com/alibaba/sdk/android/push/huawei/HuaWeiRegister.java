package com.alibaba.sdk.android.push.huawei;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.common.util.AppInfoUtil;

/**
 * Stand-in for the Alibaba Cloud push SDK's HuaWei channel (a service, not rebuilt here): it
 * registers, and logs, when the manifest meta-data gives the HuaWei app id.
 */
public class HuaWeiRegister {

    public static void register(Application application) {
        String appId = AppInfoUtil.getMetaData(application, "com.huawei.hms.client.appid");
        if (!TextUtils.isEmpty(appId)) {
            Log.i("HuaWeiRegister", "HuaWei channel registered, " + appId);
        }
    }
}
