/*
 * Holds push events for the JS layer until it is ready to receive them, using four parallel pairs
 * of methods, one pair per event type. A send method passes its JSON straight to that type's
 * callback when one is set, and otherwise stores the JSON text as a row in that type's table. The
 * matching set method stores the callback, then replays every stored row of that table in query
 * order and deletes each row once it is delivered. paraseJSONObject turns the stored text back
 * into a JSONObject for the replay.
 */
package com.dorrobex.alipush;

import android.util.Log;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息回调接口管理
 */
public class PlushManagerHolder {


    /**
     * Each event type holds one JS callback; while it is null, events of that type are written to
     * their own table instead of being delivered. The set and send methods hold the class lock, so
     * an event that arrives during a replay waits for it and is then delivered live.
     */
    private static UZModuleContext onMessageJsCallback;
    private static UZModuleContext onNotificationJsCallback;
    private static UZModuleContext onNotificationOpenedJsCallback;
    private static UZModuleContext onNotificationRemovedJsCallback;

    public static synchronized void setOnMessageJsCallback(UZModuleContext moduleContext) {
        // The callback is stored before the replay, so it stays set even if the database read
        // below fails with an SQLException.
        PlushManagerHolder.onMessageJsCallback = moduleContext;
        try {
            DatabaseHelper instance = DatabaseHelper.getHelper();
            // queryForAll loads the whole table at once. An empty table delivers nothing, and the
            // call only installs the callback; the other three set methods follow the same shape.
            List<MessageBean> list = instance.getMessageDao().queryForAll();
            for(MessageBean messageBean:list){
                String body = messageBean.getContent();
                // Text that no longer parses gives an empty JSONObject instead of an exception, so
                // a bad row is still delivered, as {}, and deleted without stopping the loop.
                JSONObject data = paraseJSONObject(body);
                moduleContext.success(data, false);
                // Deletion comes after delivery. If delete throws an SQLException, the loop ends
                // with this row and any later ones still stored, and they are sent again on the
                // next registration.
                instance.getMessageDao().delete(messageBean);
                Log.d("MessageJsCallback",messageBean.getMessageid()+":  "+data);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static synchronized boolean sendOnMessage(JSONObject ret) {
        // The result reports only whether the event reached a live callback. False covers both a
        // successful store and a failed one, since the SQLException is only printed.
        boolean isReceive =false;
        if (onMessageJsCallback != null) {
            onMessageJsCallback.success(ret, false);
            isReceive =true;
        } else {
            //未设置回调缓存
            try {
                DatabaseHelper instance = DatabaseHelper.getHelper();
                // The id is the current epoch time in milliseconds as a decimal string, so 1500 ms
                // becomes "1500". The content is the event serialized with toString, so
                // paraseJSONObject can rebuild it.
                MessageBean messageBean = new MessageBean(new Date().getTime()+"",ret.toString());
                instance.getMessageDao().create(messageBean);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return isReceive;

    }



    /**
     * This is the same flow as the message path but backed by the MessageAdd table, so
     * notification events and message events never mix.
     */
    public static synchronized void setOnNotificationJsCallback(UZModuleContext moduleContext) {
        PlushManagerHolder.onNotificationJsCallback = moduleContext;
        try {
            DatabaseHelper instance = DatabaseHelper.getHelper();
            List<MessageAddBean> list = instance.getMessageAddDao().queryForAll();
            for(MessageAddBean messageBean:list){
                String body = messageBean.getContent();
                JSONObject data = paraseJSONObject(body);
                moduleContext.success(data, false);
                instance.getMessageAddDao().delete(messageBean);
                Log.d("NotifiJsCallback",messageBean.getMessageid()+":  "+data);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static synchronized boolean sendOnNotification(JSONObject ret) {
        boolean isReceive =false;
        if (onNotificationJsCallback != null) {
            onNotificationJsCallback.success(ret, false);
            isReceive =true;
        } else {
            //未设置回调缓存
            try {
                DatabaseHelper instance = DatabaseHelper.getHelper();
                MessageAddBean messageBean = new MessageAddBean(new Date().getTime()+"",ret.toString());
                instance.getMessageAddDao().create(messageBean);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return isReceive;
    }



    public static synchronized void setOnNotificationOpenedJsCallback(UZModuleContext moduleContext) {
        PlushManagerHolder.onNotificationOpenedJsCallback = moduleContext;
        try {
            DatabaseHelper instance = DatabaseHelper.getHelper();
            List<MessageOpenBean> list = instance.getMessageOpenDao().queryForAll();
            for(MessageOpenBean messageBean:list){
                String body = messageBean.getContent();
                JSONObject data = paraseJSONObject(body);
                moduleContext.success(data, false);
                instance.getMessageOpenDao().delete(messageBean);
                Log.d("OpenedJsCallback",messageBean.getMessageid()+":  "+data);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static synchronized boolean sendOnNotificationOpened(JSONObject ret) {
        boolean isReceive =false;
        if (onNotificationOpenedJsCallback != null) {
            onNotificationOpenedJsCallback.success(ret, false);
            isReceive =true;
        } else {
            //未设置回调缓存
            try {
                DatabaseHelper instance = DatabaseHelper.getHelper();
                MessageOpenBean messageBean = new MessageOpenBean(new Date().getTime()+"",ret.toString());
                instance.getMessageOpenDao().create(messageBean);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return isReceive;
    }


    public static synchronized void setOnNotificationRemovedJsCallback(UZModuleContext moduleContext) {
        PlushManagerHolder.onNotificationRemovedJsCallback = moduleContext;
        try {
            DatabaseHelper instance = DatabaseHelper.getHelper();
            List<MessageRemoveBean> list = instance.getMessageRemoveDao().queryForAll();
            for(MessageRemoveBean messageBean:list){
                String body = messageBean.getContent();
                JSONObject data = paraseJSONObject(body);
                moduleContext.success(data, false);
                instance.getMessageRemoveDao().delete(messageBean);
                Log.d("RemovedJsCallback",messageBean.getMessageid()+":  "+data);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static synchronized boolean sendOnNotificationRemoved(JSONObject ret) {
        boolean isReceive =false;
        if (onNotificationRemovedJsCallback != null) {
            onNotificationRemovedJsCallback.success(ret, false);
            isReceive =true;
        } else {
            //未设置回调缓存
            try {
                DatabaseHelper instance = DatabaseHelper.getHelper();
                // Each event type writes to its own DAO, so removed-notification events are
                // replayed only to the removed callback and never to the other three.
                MessageRemoveBean messageBean = new MessageRemoveBean(new Date().getTime()+"",ret.toString());
                instance.getMessageRemoveDao().create(messageBean);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return isReceive;
    }

    /**
     * All four replays share this method. It starts from an empty object, so a JSONException
     * leaves that empty object as the result.
     */
    public static JSONObject paraseJSONObject(String value) {
        JSONObject ret = new JSONObject();
        try {
            ret = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }


}
