package com.alibaba.sdk.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Alibaba Cloud push SDK's message service (a service, not rebuilt here). The SDK
 * starts it with one incoming message: the intent's action names the callback, and its extras
 * are that callback's arguments by parameter name (onMessage: the CPushMessage fields messageId,
 * appId, title, content, traceInfo). A map-typed extraMap arrives as JSON text.
 */
public abstract class AliyunMessageIntentService extends IntentService {

    public AliyunMessageIntentService() {
        super("AliyunMessageIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        String summary = intent.getStringExtra("summary");
        String extraMap = intent.getStringExtra("extraMap");
        switch (String.valueOf(intent.getAction())) {
            case "onMessage":
                onMessage(this, new CPushMessage(intent.getStringExtra("messageId"), intent.getStringExtra("appId"),
                        title, intent.getStringExtra("content"), intent.getStringExtra("traceInfo")));
                break;
            case "onNotification":
                onNotification(this, title, summary, toMap(extraMap));
                break;
            case "onNotificationOpened":
                onNotificationOpened(this, title, summary, extraMap);
                break;
            case "onNotificationClickedWithNoAction":
                onNotificationClickedWithNoAction(this, title, summary, extraMap);
                break;
            case "onNotificationRemoved":
                onNotificationRemoved(this, intent.getStringExtra("messageId"));
                break;
            case "onNotificationReceivedInApp":
                onNotificationReceivedInApp(this, title, summary, toMap(extraMap), intent.getIntExtra("openType", 0),
                        intent.getStringExtra("openActivity"), intent.getStringExtra("openUrl"));
                break;
        }
    }

    private static Map<String, String> toMap(String json) {
        if (json == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    protected abstract void onMessage(Context context, CPushMessage cPushMessage);

    protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap);

    protected abstract void onNotificationRemoved(Context context, String messageId);

    protected abstract void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap,
                                                        int openType, String openActivity, String openUrl);
}
