/*
 * Robolectric tests of AliPush and XhPushDelegate. They cover the notification channel built from
 * the start features, which vendor registrations log, and isRegister answers before and after the
 * result. They also cover caching of pushes while no listener is set, one-time replay and then
 * live delivery, and JSON handling of traceInfo and extraMap with forwarding of amount. setUp
 * clears the static singletons and listeners by reflection so each test starts from its own
 * application; tearDown closes the database helper.
 */
package com.dorrobex.alipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.alibaba.sdk.android.push.AliyunMessageIntentService;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.dorrobex.Page;
import com.dorrobex.costom.observer.SubjectManager;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AliPushTest {

    private Application app;
    private AliPush module;

    @Before
    public void setUp() {
        // the process-wide singletons start anew with each test's application
        ReflectionHelpers.setStaticField(AliPushRegister.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        // With no listeners set, every push in a test is cached until that test sets one.
        for (String callback : new String[]{"onMessageJsCallback", "onNotificationJsCallback", "onNotificationOpenedJsCallback", "onNotificationRemovedJsCallback"}) {
            ReflectionHelpers.setStaticField(PlushManagerHolder.class, callback, null);
        }
        // Keeps observers from earlier tests out of this test's amounts.
        SubjectManager.getInstance().deleteObservers();
        app = RuntimeEnvironment.getApplication();
        module = new AliPush(new Page().webView);
    }

    @After
    public void tearDown() {
        // Closing lets the next setUp's fresh helper open its own database.
        DatabaseHelper.getHelper().close();
    }

    private void start(String features) throws Exception {
        // Runs the delegate as application start would, with the features JSON wrapped in AppInfo.
        new XhPushDelegate().onApplicationCreate(app, new AppInfo(new JSONObject(features)));
    }

    private NotificationChannel channel(String id) {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(id);
    }

    /**
     * The push SDK hands one message to the service that the app gave it.
     */
    private void push(String callback, String... extras) {
        Class<? extends AliyunMessageIntentService> service = PushServiceFactory.getCloudPushService().getPushIntentService();
        Intent intent = new Intent(app, service).setAction(callback);
        // Extras come as key, value pairs, so the array length must be even.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ServiceController<? extends AliyunMessageIntentService> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // Runs the queued intent on the service's worker looper before destroy.
        shadowOf(looper).idle();
        controller.destroy();
    }

    @Test
    public void appStartCreatesTheChannelAndRegisters() throws Exception {
        // The string flag 'true' turns lights on and sets a red light colour; the channel is
        // created with high importance.
        start("{aliPush: {AppKey_Android: 'key', AppSecret_Android: 'secret', channelId: 'orders', channelName: 'Orders',"
                + " channelDes: 'order pushes', enableLights: 'true', enableVibration: 'false'}}");
        NotificationChannel channel = channel("orders");
        assertEquals("Orders", channel.getName());
        assertEquals("order pushes", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldShowLights());
        assertEquals(Color.RED, channel.getLightColor());
        assertFalse(channel.shouldVibrate());

        Page.Call call = Page.call("{}");
        module.jsmethod_isRegister(call.context);
        // With a key and a secret, registration succeeds and isRegister answers {"status":true}.
        assertEquals("{\"status\":true}", call.await(1)[0].toString());
    }

    @Test
    public void channelDefaultsAndFlags() throws Exception {
        // Without aliPush features, the channel id is "1" and the name is the app name, with no
        // light colour set (0).
        start("{}");
        NotificationChannel channel = channel("1");
        assertEquals(UZCoreUtil.getAppName(), channel.getName());
        assertEquals(0, channel.getLightColor());

        // a flag other than "true" turns the feature off, and any lights flag sets the colour
        start("{aliPush: {channelId: 'c2', enableLights: 'yes', enableVibration: 'true'}}");
        channel = channel("c2");
        assertFalse(channel.shouldShowLights());
        assertEquals(Color.RED, channel.getLightColor());
        assertTrue(channel.shouldVibrate());
    }

    @Test
    public void vendorChannelsRegisterOnlyWithBothIds() throws Exception {
        start("{aliPush: {XmAppID: 'mi', XmAppKey: 'mikey', OppoAppKey: 'oppo', sendId: 's', applicationId: 'a',"
                + " fcmSendId: 'fs', fcmAppId: 'fa', MeizuAppId: 'mz', MeizuAppKey: 'mzkey'}}");
        // Counts log lines per tag: a registration logs only when both of its ids are given, so
        // OppoAppKey without its pair leaves OppoRegister empty.
        assertEquals(1, ShadowLog.getLogsForTag("MiPushRegister").size());
        assertEquals(0, ShadowLog.getLogsForTag("OppoRegister").size());
        assertEquals(2, ShadowLog.getLogsForTag("GcmRegister").size());
        assertEquals(1, ShadowLog.getLogsForTag("MeizuRegister").size());
    }

    @Test
    public void isRegisterGivesTheFailureWhenItArrivesAndAfter() throws Exception {
        start("{}");
        Page.Call early = Page.call("{}");
        module.jsmethod_isRegister(early.context);
        // Registration fails on the empty key and secret. The result is not there right after the
        // call; it only arrives once await runs the looper.
        assertTrue(early.results.isEmpty());
        JSONObject[] result = early.await(1);
        assertEquals("{\"status\":false}", result[0].toString());
        assertEquals("10001", result[1].getString("errorCode"));
        assertEquals("appKey or appSecret is empty", result[1].getString("errorMessage"));

        Page.Call late = Page.call("{}");
        module.jsmethod_isRegister(late.context);
        // Once the failure is known, a later call is answered during the call itself with the same
        // err.
        assertEquals(result[1].toString(), late.results.get(0)[1].toString());
    }

    @Test
    public void messagesAreCachedThenReplayedOnceThenDeliveredLive() throws Exception {
        start("{}");
        // No listener is set yet, so onMessage is cached in the message table and
        // onNotificationRemoved in message_remove.
        push("onMessage", "messageId", "m1", "title", "t1", "content", "c1");
        push("onNotificationRemoved", "messageId", "r1");
        DatabaseHelper db = DatabaseHelper.getHelper();
        assertEquals(1, db.getMessageDao().countOf());
        assertEquals(1, db.getMessageRemoveDao().countOf());

        Page.Call messages = Page.call("{}");
        module.jsmethod_setOnMessageListener(messages.context);
        // Setting the listener replays the cached message synchronously, so results is read
        // without await, and the row is deleted.
        assertEquals("{\"status\":true,\"messageId\":\"m1\",\"title\":\"t1\",\"summary\":\"c1\"}", messages.results.get(0)[0].toString());
        assertEquals(0, db.getMessageDao().countOf());
        Page.Call removed = Page.call("{}");
        module.jsmethod_setOnNotificationRemovedListener(removed.context);
        assertEquals("{\"status\":true,\"messageId\":\"r1\"}", removed.results.get(0)[0].toString());
        assertEquals(0, db.getMessageRemoveDao().countOf());

        // With the listener set, a new message is delivered live and nothing is cached, so the
        // count stays 0.
        push("onMessage", "messageId", "m2", "title", "t2", "content", "c2");
        assertEquals(2, messages.results.size());
        assertEquals("m2", messages.results.get(1)[0].getString("messageId"));
        assertEquals(0, db.getMessageDao().countOf());
    }

    @Test
    public void notificationsKeepJsonAsObjectsAndForwardTheAmount() throws Exception {
        List<Object> amounts = Collections.synchronizedList(new ArrayList<Object>());
        SubjectManager.getInstance().addObserver((o, amount) -> amounts.add(amount));
        Page.Call messages = Page.call("{}");
        Page.Call notifications = Page.call("{}");
        Page.Call opened = Page.call("{}");
        module.jsmethod_setOnMessageListener(messages.context);
        module.jsmethod_setOnNotificationListener(notifications.context);
        module.jsmethod_setOnNotificationOpenedListener(opened.context);
        // The service's handlers are called directly here, without intents.
        MyMessageIntentService service = new MyMessageIntentService();

        service.onMessage(app, new CPushMessage("m", "app", "t", "c", "{\"a\":1}"));
        service.onMessage(app, new CPushMessage("m", "app", "t", "c", "plain"));
        assertEquals(1, messages.results.get(0)[0].getJSONObject("traceInfo").getInt("a"));
        // traceInfo becomes a JSON object when the content parses, and stays a string otherwise.
        assertEquals("plain", messages.results.get(1)[0].getString("traceInfo"));

        service.onNotificationOpened(app, "t", "s", "{\"k\":\"v\"}");
        service.onNotificationClickedWithNoAction(app, "t", "s", "not json");
        assertEquals("v", opened.results.get(0)[0].getJSONObject("extraMap").getString("k"));
        // extraMap follows the same rule for opened and no-action clicks.
        assertEquals("not json", opened.results.get(1)[0].getString("extraMap"));

        service.onNotification(app, "t", "s", Collections.singletonMap("amount", "9.90"));
        service.onNotification(app, "t", "s", null);
        service.onNotification(app, "t", "s", Collections.singletonMap("amount", ""));
        service.onNotificationReceivedInApp(app, "t", "s", null, 2, "A", "u");
        // Only the non-empty amount is forwarded: the null map, the empty string and the in-app
        // receipt add nothing.
        assertEquals(Collections.singletonList("9.90"), amounts);
        assertEquals("9.90", notifications.results.get(0)[0].getJSONObject("extraMap").getString("amount"));
        // A null extra map is sent as an empty object.
        assertEquals("{}", notifications.results.get(1)[0].getJSONObject("extraMap").toString());
        // All four notifications answered, so index 3 is the in-app one, the only variant carrying
        // evenType.
        assertEquals("onNotificationReceivedInApp", notifications.results.get(3)[0].getString("evenType"));
        assertFalse(notifications.results.get(0)[0].has("evenType"));
    }
}
