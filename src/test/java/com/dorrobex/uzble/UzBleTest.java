/*
 * Checks under Robolectric that UzBle's listenState call turns Bluetooth adapter state broadcasts
 * into results of the form {"state": name} on one page call. Each of the four adapter states gets
 * its own name, other states and actions add nothing, and reporting stops once onClean runs.
 */
package com.dorrobex.uzble;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dorrobex.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UzBleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UzBle module;
    private Page.Call call;

    @Before
    public void setUp() throws Exception {
        module = new UzBle(new Page().webView);
        call = Page.call("{}");
        // Listening starts in setUp, so each test sends its broadcasts against this same call and
        // reads that call's results.
        module.jsmethod_listenState(call.context);
    }

    private void state(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Page.idle();
    }

    /**
     * Collects the state field of the first object of each recorded result, in the order the
     * results were recorded.
     */
    private List<String> states() throws Exception {
        List<String> states = new ArrayList<String>();
        for (JSONObject[] result : call.results) {
            states.add(result[0].getString("state"));
        }
        return states;
    }

    @Test
    public void listenStateReportsStateBroadcastsUntilThePageCloses() throws Exception {
        state(BluetoothAdapter.STATE_ON);
        assertEquals("{\"state\":\"poweredOn\"}", call.results.get(0)[0].toString());

        // After onClean a further STATE_OFF broadcast adds nothing, so the count stays at the one
        // result from STATE_ON.
        module.onClean();
        state(BluetoothAdapter.STATE_OFF);
        assertEquals(1, call.results.size());
    }

    @Test
    public void eachStateMapsToItsNameAndOthersGiveNothing() throws Exception {
        state(BluetoothAdapter.STATE_OFF);
        state(BluetoothAdapter.STATE_TURNING_OFF);
        state(BluetoothAdapter.STATE_TURNING_ON);
        state(BluetoothAdapter.STATE_ON);
        // 99 is not an adapter state and the ACL intents carry other actions; none of them adds a
        // result, so only the four names are expected.
        state(99);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Page.idle();
        assertEquals(Arrays.asList("poweredOff", "turningOff", "turningOn", "poweredOn"), states());
        module.onClean();
    }
}
