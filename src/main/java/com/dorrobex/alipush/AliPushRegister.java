/*
 * Sets up push delivery for the app and keeps a single shared record of whether push registration
 * succeeded. `initCloudChannel` reads keys from the module's feature config and initializes
 * `PushServiceFactory`, either with defaults or with an explicit key and secret. It then registers
 * with the internal `commonCallback` and, in the main process only, registers each vendor channel
 * whose config is present. `commonCallback` stores the outcome in `registerBean` and forwards it
 * to `myCommonCallback`, so `isRegister` works whether it is called before or after the result
 * arrives. `createNotificationChannel` builds an Android 8.0+ channel from the same module config.
 */
package com.dorrobex.alipush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.common.util.AppInfoUtil;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.GcmRegister;
import com.alibaba.sdk.android.push.register.MeizuRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;
import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

public class AliPushRegister {


    private static AliPushRegister instance;

    /**
     * Creates the instance on the first call and returns it after that; the registration state
     * lives in instance fields, so callers must use this instance to see the same result.
     */
    public static AliPushRegister getInstance() {
        if (instance == null) {
            instance = new AliPushRegister();
        }
        return instance;
    }

    private AliPushRegister() {
    }


    /**
     * Listener set by `isRegister`; only the latest one is kept, because each call replaces it,
     * and it gets every later result from `commonCallback`.
     */
    private CommonCallback myCommonCallback;
    /**
     * Stays null until the SDK reports a result; `isRegister` reads null as "no result yet".
     * Afterwards it holds the success flag, or the error code and message.
     */
    private RegisterCallback registerBean = null;
    /**
     * 阿里云推送注册回调：保存注册结果，并转发给已设置的回调
     */
    private CommonCallback commonCallback = new CommonCallback() {

        @Override
        public void onSuccess(String response) {
            // A new bean replaces any earlier result, so the latest outcome reported by the SDK is
            // the one replayed.
            registerBean = new RegisterCallback();
            registerBean.setStatus(true);
            // Forwarded only if a listener is already set; a listener that arrives later gets the
            // stored result from `isRegister` instead.
            if (myCommonCallback != null) myCommonCallback.onSuccess(response);
            Log.d("XhPushDelegate", "init cloudchannel success");
        }

        @Override
        public void onFailed(String errorCode, String errorMessage) {
            registerBean = new RegisterCallback();
            registerBean.setStatus(false);
            registerBean.setErrorCode(errorCode);
            registerBean.setErrorMessage(errorMessage);
            if (myCommonCallback != null) myCommonCallback.onFailed(registerBean.getErrorCode(), registerBean.getErrorMessage());
            Log.d("XhPushDelegate", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
        }
    };

    /**
     * Saves the listener, then replays a known result at once; if none is known yet, the listener
     * is called later from `commonCallback`. A success is replayed with an empty string, because
     * the original response is not stored.
     */
    public void isRegister(CommonCallback commonCallback) {
        myCommonCallback = commonCallback;
        if (registerBean != null) {
            if (registerBean.isStatus()) {
                myCommonCallback.onSuccess("");
            } else {
                myCommonCallback.onFailed(registerBean.getErrorCode(), registerBean.getErrorMessage());
            }
        }
    }

    /**
     * 创建通知渠道（Android 8.0 及以上）
     *
     * @param context    上下文
     * @param moduleName 模块名
     * @param appInfo    应用配置
     */
    public void createNotificationChannel(Context context, String moduleName, AppInfo appInfo) {
        // 创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String enableLights;
            String enableVibration;
            // All values are read per module name and any of them may be empty, so each is checked
            // before use.
            String channelId = appInfo.getFeatureValue(moduleName, "channelId");
            String channelName = appInfo.getFeatureValue(moduleName, "channelName");
            String channelDes = appInfo.getFeatureValue(moduleName, "channelDes");
            enableLights = appInfo.getFeatureValue(moduleName, "enableLights");//string类型（true/false）
            enableVibration = appInfo.getFeatureValue(moduleName, "enableVibration");//string类型（true/false）
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With no configured id the channel id is "1", and with no name it takes the app name,
            // so the channel always has a usable id and title.
            if (TextUtils.isEmpty(channelId)) {
                channelId = "1";
            }
            if (TextUtils.isEmpty(channelName)) {
                channelName = UZCoreUtil.getAppName();
            }
            NotificationChannel mChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH);
            if (!TextUtils.isEmpty(channelDes)) {
                mChannel.setDescription(channelDes);
            }
            // Only configured values change the channel; otherwise system defaults stay. Any value
            // other than exactly "true" (for example "True" or "yes") disables the feature. The
            // red light colour is set whenever `enableLights` is configured, even when lights are
            // off.
            if (!TextUtils.isEmpty(enableLights)) {
                if ("true".equals(enableLights)) {
                    mChannel.enableLights(true);
                } else {
                    mChannel.enableLights(false);
                }
                mChannel.setLightColor(Color.RED);
            }
            if (!TextUtils.isEmpty(enableVibration)) {
                if ("true".equals(enableVibration)) {
                    mChannel.enableVibration(true);
                } else {
                    mChannel.enableVibration(false);

                }
            }

            //存在自定义提示音资源时，设置为渠道的通知声音
            int alicloud_notification_sound = UZResourcesIDFinder.getResRawID("alicloud_notification_sound");
            if (alicloud_notification_sound != 0) {
                mChannel.setSound(Uri.parse("android.resource://" + context.getPackageName()
                                + "/" + UZResourcesIDFinder.getResRawID("alicloud_notification_sound")),
                        Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            // All settings must be applied before this call. Android does not let an app change
            // the sound, lights or vibration of a channel id that already exists, so changed
            // config only takes effect under a new `channelId`.
            mNotificationManager.createNotificationChannel(mChannel);
        }

    }

    /**
     * 初始化推送服务
     * 初始化云推送通道
     *
     * @param context    上下文
     * @param moduleName 模块名
     * @param appInfo    应用配置
     */
    public void initCloudChannel(Context context, String moduleName, AppInfo appInfo) {
        //1)阿里云推送
        String AppKey = appInfo.getFeatureValue(moduleName, "AppKey_Android");//个人或者中心账号的key
        String AppSecret = appInfo.getFeatureValue(moduleName, "AppSecret_Android");//个人或者中心账号的secret
        // Default initialization is used only when both values are empty; if just one is set, the
        // builder path runs with the other one empty.
        if (TextUtils.isEmpty(AppKey) && TextUtils.isEmpty(AppSecret)) {
            //未配置appkey和secret，使用默认初始化
            PushServiceFactory.init(context);
        } else {
            //手动设置appkey和密码
            PushInitConfig.Builder config = new PushInitConfig.Builder();
            // The builder is given the application instance rather than the context passed in.
            config.application(UZApplication.instance());
            config.appKey(AppKey);
            config.appSecret(AppSecret);
            PushServiceFactory.init(config.build());
        }
        // Must come after either init branch. `register` returns before the outcome is known; the
        // result arrives later through `commonCallback`.
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.register(context, commonCallback);
        // 消息接收监听器
        pushService.setPushIntentService(MyMessageIntentService.class);
        //仅在主进程注册厂商通道
        if (AppInfoUtil.isMainProcess(context)) {
            //2)小米（mi）
            String XmAppID = appInfo.getFeatureValue(moduleName, "XmAppID");
            String XmAppKey = appInfo.getFeatureValue(moduleName, "XmAppKey");
            // Each vendor registrar with config runs only when both of its values are non-empty;
            // `HuaWeiRegister` and `VivoRegister` take no config here and are always called in the
            // main process.
            if (!TextUtils.isEmpty(XmAppID) && !TextUtils.isEmpty(XmAppKey)) {
                MiPushRegister.register(context, XmAppID, XmAppKey, false);
            }
            //3)华为（hua wei）
            HuaWeiRegister.register(UZApplication.instance());
            //4)GCM
            String sendId = appInfo.getFeatureValue(moduleName, "sendId");
            String applicationId = appInfo.getFeatureValue(moduleName, "applicationId");
            // `GcmRegister.register` can run twice, once for this pair and once for the fcm pair,
            // when both pairs are configured.
            if (!TextUtils.isEmpty(sendId) && !TextUtils.isEmpty(applicationId)) {
                GcmRegister.register(context, sendId, applicationId);
            }
            //FCM
            String fcmSendId = appInfo.getFeatureValue(moduleName, "fcmSendId");
            String fcmAppId = appInfo.getFeatureValue(moduleName, "fcmAppId");
            if (!TextUtils.isEmpty(fcmSendId) && !TextUtils.isEmpty(fcmAppId)) {
                GcmRegister.register(context, fcmSendId, fcmAppId);
            }

            //5)OPPO
            String OppoAppKey = appInfo.getFeatureValue(moduleName, "OppoAppKey");//个人或者中心账号的key
            String OppoAppSecret = appInfo.getFeatureValue(moduleName, "OppoAppSecret");//个人或者中心账号的secret
            if (!TextUtils.isEmpty(OppoAppKey) && !TextUtils.isEmpty(OppoAppSecret)) {
                OppoRegister.register(context, OppoAppKey, OppoAppSecret);
            }
            //6)魅族(Meizu)
            String MeizuAppId = appInfo.getFeatureValue(moduleName, "MeizuAppId");
            String MeizuAppKey = appInfo.getFeatureValue(moduleName, "MeizuAppKey");
            if (!TextUtils.isEmpty(MeizuAppId) && !TextUtils.isEmpty(MeizuAppKey)) {
                // Uses the application instance, like the `HuaWeiRegister` and `VivoRegister`
                // calls, rather than the given context.
                MeizuRegister.register(UZApplication.instance(), MeizuAppId, MeizuAppKey);
            }
            //7）vivo
            VivoRegister.register(UZApplication.instance());
        }
    }


}
