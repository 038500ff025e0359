/*
 * Exposes push registration status and four listener setters to the page. isRegister answers
 * through a callback into AliPushRegister. The setters pass the page's context to
 * PlushManagerHolder, which, as AliPushTest shows, first replays cached messages and then delivers
 * new ones live.
 */
package com.dorrobex.alipush;

import com.alibaba.sdk.android.push.CommonCallback;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阿里云推送模块：注册结果和消息回调
 */
public class AliPush extends UZModule {

    public AliPush(UZWebView webView) {
        super(webView);
    }

    /**
     * 注册结果：已有结果时立即回调，否则注册完成时回调
     */
    public void jsmethod_isRegister(final UZModuleContext moduleContext) {
        // If the result is already known, the callback fires at once; otherwise it fires when
        // registration finishes. Success gives {"status":true}; failure gives {"status":false}
        // with errorCode and errorMessage in err.
        AliPushRegister.getInstance().isRegister(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(ret, true);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                try {
                    ret.put("status", false);
                    err.put("errorCode", errorCode);
                    err.put("errorMessage", errorMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }
        });
    }

    /**
     * 消息回调
     */
    public void jsmethod_setOnMessageListener(UZModuleContext moduleContext) {
        // Setting the listener first replays any cached messages to it, then keeps it for messages
        // that arrive later.
        PlushManagerHolder.setOnMessageJsCallback(moduleContext);
    }

    /**
     * 通知回调
     */
    public void jsmethod_setOnNotificationListener(UZModuleContext moduleContext) {
        PlushManagerHolder.setOnNotificationJsCallback(moduleContext);
    }

    /**
     * 通知打开回调
     */
    public void jsmethod_setOnNotificationOpenedListener(UZModuleContext moduleContext) {
        PlushManagerHolder.setOnNotificationOpenedJsCallback(moduleContext);
    }

    /**
     * 通知删除回调
     */
    public void jsmethod_setOnNotificationRemovedListener(UZModuleContext moduleContext) {
        PlushManagerHolder.setOnNotificationRemovedJsCallback(moduleContext);
    }
}
