/*
 * Receives push SDK callbacks once `AliPushRegister` has set it as the push intent service. Each
 * event becomes a `JSONObject` with "status" true plus the event's fields and is handed to
 * `PlushManagerHolder`. Notifications and in-app notifications go to `sendOnNotification`,
 * messages go to `sendOnMessage`, opened and no-action clicks go to `sendOnNotificationOpened`,
 * and removals go to `sendOnNotificationRemoved`. Extras that arrive as a map go through
 * `simpleMapToJson`; extras that arrive as a string are parsed as JSON, falling back to the raw
 * string.
 */
package com.dorrobex.alipush;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.AliyunMessageIntentService;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.dorrobex.costom.observer.SubjectManager;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收消息逻辑类
 */
public class MyMessageIntentService extends AliyunMessageIntentService {

    private static final String TAG = "MyMessageIntentService";

    /**
     * 通知接收消息回调
     * <p>
     * 作用：
     * APP接到消息推送，在这里我们接收到推送通知
     *
     * @param context
     * @param title
     * @param summary
     * @param extraMap
     */
    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        Log.d(TAG, "onNotification ： " + title + ", summary:" + summary);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "title", title);
        setJSONObject(ret, "summary", summary);
        // A null or empty map becomes an empty object, so "extraMap" is always present in this
        // payload.
        setJSONObject(ret, "extraMap", simpleMapToJson(extraMap));
        // 附加参数中带有amount时，转发给观察者
        String amount;
        // A null map, a missing key or an empty value all mean no amount. Only a non-empty
        // "amount" reaches `SubjectManager`, and it is sent before `PlushManagerHolder` is
        // notified.
        if (extraMap == null){
            amount = "";
        }else {
            amount = extraMap.get("amount");
        }
        if (!TextUtils.isEmpty(amount)){
            SubjectManager.getInstance().sendMsg(amount);
        }
        PlushManagerHolder.sendOnNotification(ret);
    }

    /**
     * 消息接收回调
     * <p>
     * 作用：
     * 当你应用处于前台时，在消息接收成功后，会回调此方法
     * <p>
     * APP接收到消息推送，在这里我们接收到推送通知信息
     *
     * @param context
     * @param cPushMessage
     */
    @Override
    protected void onMessage(Context context, CPushMessage cPushMessage) {
        Log.d(TAG, "onMessage ： " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "messageId", cPushMessage.getMessageId());
        setJSONObject(ret, "title", cPushMessage.getTitle());
        setJSONObject(ret, "summary", cPushMessage.getContent());
        setJSONObject(ret, "appid", cPushMessage.getAppId());
        // If the trace info parses as a JSON object it is nested as one. Otherwise, for example
        // for "abc", any exception sends it to the fallback, where it is stored as a plain string.
        try {
            setJSONObject(ret, "traceInfo", new JSONObject(cPushMessage.getTraceInfo()));
        } catch (Exception exception) {
            setJSONObject(ret, "traceInfo", cPushMessage.getTraceInfo());
        }
        PlushManagerHolder.sendOnMessage(ret);
    }

    /**
     * 从通知栏打开通知的扩展处理
     * <p>
     * 作用：
     * 当打开通知消息的时候，回调此方法
     * <p>
     * 用户处理推送消息
     *
     * @param context
     * @param title
     * @param summary
     * @param extraMap
     */
    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        Log.d(TAG, "onNotificationOpened ： " + " : " + title + " : " + summary + " : " + extraMap);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "title", title);
        setJSONObject(ret, "summary", summary);
        try {
            // Same fallback as for trace info: extras such as {"k":"v"} become a nested object,
            // and non-JSON text is kept as the original string.
            setJSONObject(ret, "extraMap", new JSONObject(extraMap));
        } catch (Exception exception) {
            setJSONObject(ret, "extraMap", extraMap);
        }
        PlushManagerHolder.sendOnNotificationOpened(ret);
    }


    /**
     * 无动作通知点击回调。当在后台或阿里云控制台指定的通知动作为无逻辑跳转时,
     * 通知点击回调为onNotificationClickedWithNoAction而不是onNotificationOpened
     *
     * 如果实现AliyunMessageIntentService时，必须定义实现onNotificationOpened和onNotificationClickedWithNoAction
     *
     * @param context
     * @param title
     * @param summary
     * @param extraMap
     */
    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.d(TAG, "onNotificationClickedWithNoAction ： " + " : " + title + " : " + summary + " : " + extraMap);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "title", title);
        setJSONObject(ret, "summary", summary);
        try {
            setJSONObject(ret, "extraMap", new JSONObject(extraMap));
        } catch (Exception exception) {
            setJSONObject(ret, "extraMap", extraMap);
        }
        // Goes to the same sink with the same fields as `onNotificationOpened`, so receivers
        // cannot tell an opened notification from a no-action click by the payload.
        PlushManagerHolder.sendOnNotificationOpened(ret);
    }

    /**
     * 通知删除回调
     * <p>
     * 作用：
     * 当你手动删除通知时，会回调这里
     *
     * @param context
     * @param messageId
     */
    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        Log.d(TAG, "onNotificationRemoved ： " + messageId);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "messageId", messageId);
        PlushManagerHolder.sendOnNotificationRemoved(ret);
    }

    /**
     * app处于前台接收到通知的回调，无法从通知栏点击
     *
     * @param context
     * @param title
     * @param summary
     * @param extraMap
     * @param openType
     * @param openActivity
     * @param openUrl
     */
    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.d(TAG, "onNotificationReceivedInApp ： " + " : " + title + " : " + summary + "  " + extraMap + " : " + openType + " : " + openActivity + " : " + openUrl);
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        setJSONObject(ret, "title", title);
        setJSONObject(ret, "summary", summary);
        setJSONObject(ret, "extraMap", simpleMapToJson(extraMap));
        setJSONObject(ret, "openType", openType);
        setJSONObject(ret, "openActivity", openActivity);
        setJSONObject(ret, "openUrl", openUrl);
        // The "evenType" key, spelled as it stands, is the only way receivers can tell this event
        // from `onNotification`, because both use `sendOnNotification`; "openType" is stored as a
        // number.
        setJSONObject(ret, "evenType", "onNotificationReceivedInApp");
        PlushManagerHolder.sendOnNotification(ret);
    }

    /*****************************************************************/
    // 数据处理
    /*****************************************************************/

    public JSONObject simpleMapToJson(Map<String, String> extraMap) {
        // Returns a new object and never null, so callers can nest the result without checking it.
        JSONObject ret = new JSONObject();
        if (null == extraMap || extraMap.isEmpty()) {
            return ret;
        }
        Set<?> keys = extraMap.keySet();
        for (Object key : keys) {
            // With `JSONObject.put`, a null value removes the key, so a null map value leaves no
            // entry for that key; null titles or summaries elsewhere are left out in the same way.
            setJSONObject(ret, String.valueOf(key), extraMap.get(key));
        }
        return ret;
    }

    /**
     * Empty or null keys are skipped silently. A `JSONException` is printed and only that key is
     * left unset, so one bad field does not stop the rest of the payload.
     */
    private void setJSONObject(JSONObject ret, String key, Object value) {
        if (!TextUtils.isEmpty(key)) {
            try {
                ret.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
