/*
 * Replays a JSON script against the modules under Robolectric and prints each result to standard
 * output. The script is the file named by the steps system property. A first pass over the steps
 * picks the start features, which feed each application delegate's onApplicationCreate before any
 * page exists. The main pass then handles the steps in order. A step either calls a module method,
 * stages some phone state (bonded devices, printer status, microphone level, media info) or
 * delivers a push or a broadcast. After every step, settle() drains the main looper and the
 * printer queue. At the end, onClean runs on every module that was created.
 */
package com.dorrobex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;

import com.alibaba.sdk.android.push.AliyunMessageIntentService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.dorrobex.alipush.AliPush;
import com.dorrobex.alipush.XhPushDelegate;
import com.dorrobex.audioRecorder.AudioRecorder;
import com.dorrobex.costom.observer.SubjectManager;
import com.dorrobex.uzble.UzBle;
import com.dorrobex.yeuzk.ZkPrinter;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import zpCPCLSDK.zpCPCLSDK.zp_cpcl_BluetoothPrinter;

/**
 * The example host: it plays the APICloud engine, the phone and the push cloud for the modules,
 * on the steps file that -Dsteps names (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Classes that call() may instantiate by simple name; each needs a public constructor taking a
     * UZWebView.
     */
    private static final Class<?>[] MODULES = {ZkPrinter.class, AudioRecorder.class, AliPush.class, UzBle.class};
    /**
     * Run once at start, each with an AppInfo built from the start features.
     */
    private static final ApplicationDelegate[] DELEGATES = {new XhPushDelegate()};

    /**
     * Created lazily, one per module name for the whole run; insertion order decides the order of
     * the final onClean calls.
     */
    private final Map<String, UZModule> modules = new LinkedHashMap<String, UZModule>();
    private Application app;
    private UZWebView page;
    /**
     * Volatile because the test thread writes it on a mic step while the AudioRecord reading
     * thread reads it inside microphone().
     */
    private volatile int micAmplitude;

    @Test
    public void run() throws Exception {
        // Sends Android log output to stdout, so module logs interleave with the printed results.
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // The whole file is read as UTF-8 and must parse as one JSON array.
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("steps"))), StandardCharsets.UTF_8));
        JSONObject features = new JSONObject();
        // The first pass only looks for start steps: the last one wins, and none leaves empty
        // features. The main loop has no branch for start, so such a step there only settles.
        for (int i = 0; i < steps.length(); i++) {
            if (steps.getJSONObject(i).has("start")) {
                features = steps.getJSONObject(i).getJSONObject("start");
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter lets the modules see Bluetooth as on from the first step.
        shadowOf(adapter).setEnabled(true);
        // Every AudioRecord created during the run reads from microphone(), so recordings hear the
        // mic steps.
        ShadowAudioRecord.setSourceProvider(this::microphone);
        SubjectManager.getInstance().addObserver((o, amount) -> System.out.println("SubjectManager observer " + amount));

        for (ApplicationDelegate delegate : DELEGATES) {
            delegate.onApplicationCreate(app, new AppInfo(features));
        }
        for (NotificationChannel c : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels()) {
            System.out.println("channel " + c.getId() + " name=" + c.getName() + " description=" + c.getDescription()
                    + " lights=" + c.shouldShowLights() + " vibration=" + c.shouldVibrate());
        }
        // Runs whatever the delegates posted to the main looper before the page is built and the
        // first step runs.
        settle();
        page = new UZWebView(Robolectric.buildActivity(Activity.class).setup().get());

        // Each step is handled by the first key it has, in this order; a step with none of them
        // only settles.
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("call")) {
                call(step.getString("call"), step.optJSONObject("params"));
            } else if (step.has("bonded")) {
                Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
                JSONArray list = step.getJSONArray("bonded");
                for (int d = 0; d < list.length(); d++) {
                    // Each bonded step replaces the whole bonded set; a device without a name gets
                    // null.
                    BluetoothDevice device = ShadowBluetoothDevice.newInstance(list.getJSONObject(d).getString("address"));
                    shadowOf(device).setName(list.getJSONObject(d).optString("name", null));
                    devices.add(device);
                }
                shadowOf(adapter).setBondedDevices(devices);
            } else if (step.has("printerStatus")) {
                // Kept in the static printerState, so the value stays in force for all later steps
                // until another printerStatus step.
                zp_cpcl_BluetoothPrinter.printerState = step.getInt("printerStatus");
            } else if (step.has("push")) {
                // Delivered through the push service class that the delegate gave the SDK, as in
                // push().
                push(step.getString("push"), step.optJSONObject("args"));
            } else if (step.has("broadcast")) {
                app.sendBroadcast(intent(new Intent(step.getString("broadcast")), step.optJSONObject("extras")));
            } else if (step.has("mic")) {
                // Changes the tone level for any recording already running and any started later;
                // before the first mic step the amplitude is 0, so the microphone gives silence.
                micAmplitude = step.getInt("mic");
            } else if (step.has("media")) {
                JSONObject media = step.getJSONObject("media");
                // Resolves the path the same way a module context does, so the data source string
                // matches what a module later hands to MediaPlayer. MediaInfo takes the duration
                // in ms and a preparation delay of 0.
                String path = new UZModuleContext(media, null).makeRealPath(media.getString("path"));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(media.getInt("duration"), 0));
            } else if (step.has("wait")) {
                // Sleeps in real 10 ms slices and advances the main looper clock by the same
                // amount, so background threads and delayed main-thread messages move together.
                // For example, wait 25 loops at 0, 10 and 20, i.e. 30 ms.
                for (long waited = 0; waited < step.getLong("wait"); waited += 10) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
            }
            settle();
        }
        // onClean is protected on UZModule, so it is reached by reflection.
        Method onClean = UZModule.class.getDeclaredMethod("onClean");
        onClean.setAccessible(true);
        for (UZModule module : modules.values()) {
            onClean.invoke(module);
        }
        settle();
    }

    /**
     * api.require(module).method(params, callback): one module instance per class for the run.
     */
    private void call(String call, JSONObject params) throws Exception {
        // The call string has the form Module.method, e.g. AliPush.isRegister; the module name is
        // the text before the first dot.
        String name = call.substring(0, call.indexOf('.'));
        UZModule module = modules.get(name);
        for (Class<?> c : MODULES) {
            // The module==null test means a class is instantiated only on the first call of its
            // name, and only the first matching class is used.
            if (module == null && c.getSimpleName().equals(name)) {
                module = (UZModule) c.getConstructor(UZWebView.class).newInstance(page);
                modules.put(name, module);
            }
        }
        // Absent params become an empty object. The callback prints success with ret, or error
        // with ret and err.
        UZModuleContext context = new UZModuleContext(params == null ? new JSONObject() : params, (ret, err) ->
                System.out.println(call + (err == null ? " success " + ret : " error " + ret + " " + err)));
        try {
            // AliPush.isRegister becomes jsmethod_isRegister(UZModuleContext) on the AliPush
            // instance. Exceptions thrown inside the method are printed and the run continues;
            // reflection failures outside it propagate and end the run.
            module.getClass().getMethod("jsmethod_" + call.substring(name.length() + 1), UZModuleContext.class).invoke(module, context);
        } catch (InvocationTargetException e) {
            System.out.println(call + " threw " + e.getCause());
        }
    }

    /**
     * The push cloud hands one message to the service class that the app gave the SDK.
     */
    private void push(String callback, JSONObject args) {
        // The service class is whichever one the push service currently holds, set during the
        // delegate's application start.
        Class<? extends AliyunMessageIntentService> service = PushServiceFactory.getCloudPushService().getPushIntentService();
        Intent intent = intent(new Intent(app, service).setAction(callback), args);
        // Creates the service and starts it with flags 0 and start id 1, queueing the intent for
        // the service's handler.
        ServiceController<? extends AliyunMessageIntentService> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // The intent is handled on the service's own worker looper, read from its private field;
        // idling it handles the message before destroy.
        Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(looper).idle();
        controller.destroy();
    }

    /**
     * Integer values become int extras; everything else becomes a string extra via String.valueOf.
     * For example {"n":3} gives int 3, while {"amount":9.9} gives "9.9" and a nested object gives
     * its JSON text.
     */
    private static Intent intent(Intent intent, JSONObject extras) {
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.opt(key);
                if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else {
                    intent.putExtra(key, String.valueOf(value));
                }
            }
        }
        return intent;
    }

    /**
     * The phone's microphone: a 440 Hz tone of the mic step's peak amplitude (silence before one),
     * delivered as fast as it is recorded.
     */
    private ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
        // Each AudioRecord gets its own source with its own frame counter.
        return new ShadowAudioRecord.AudioRecordSource() {
            private long frame;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                int channels = record.getChannelCount();
                for (int i = 0; i < sizeInShorts; i++) {
                    // Samples are interleaved, so i/channels gives every channel of one frame the
                    // same time. For example, in stereo i=0 and i=1 both use frame+0. Each value
                    // is micAmplitude·sin(2π·440·t/sampleRate).
                    audioData[offsetInShorts + i] = (short) (micAmplitude * Math.sin(2 * Math.PI * 440 * (frame + i / channels) / record.getSampleRate()));
                }
                // Advances by the frames just delivered, so the next read continues the wave where
                // this one ended.
                frame += sizeInShorts / channels;
                try {
                    // Sleeps for the duration of the delivered audio, e.g. 1600 shorts, mono,
                    // 16000 Hz → 100 ms, keeping recording at real-time pace.
                    Thread.sleep(1000L * sizeInShorts / channels / record.getSampleRate());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reader's owner can still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
                // Reports the full requested size as read.
                return sizeInShorts;
            }
        };
    }

    /**
     * Runs the main looper, then prints what the printer received on each closed connection.
     */
    private void settle() {
        // Runs every main-looper task that is due now, including callbacks posted by modules.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every queued print job; the bytes are decoded as GBK for display.
        for (byte[] data; (data = zp_cpcl_BluetoothPrinter.received.poll()) != null; ) {
            System.out.println("printer received " + data.length + " bytes:\n" + new String(data, Charset.forName("GBK")));
        }
    }
}
