package com.alibaba.sdk.android.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for the Alibaba Cloud push SDK's service and its cloud (a service, not rebuilt here).
 * Registration succeeds with a new device id when an app key and secret are known, and answers on
 * the main thread, as the SDK does once the cloud has replied.
 */
public class CloudPushService {

    private final String appKey;
    private final String appSecret;
    private Class<? extends AliyunMessageIntentService> pushIntentService;

    public CloudPushService(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public void register(Context context, final CommonCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
                    callback.onFailed("10001", "appKey or appSecret is empty");
                } else {
                    callback.onSuccess(UUID.randomUUID().toString().replace("-", ""));
                }
            }
        });
    }

    /**
     * The service that incoming messages are handed to.
     */
    public void setPushIntentService(Class<? extends AliyunMessageIntentService> service) {
        pushIntentService = service;
    }

    public Class<? extends AliyunMessageIntentService> getPushIntentService() {
        return pushIntentService;
    }
}
