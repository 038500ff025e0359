/*
 * Drives ZkPrinter under Robolectric against one bonded device named ZK and reads, as GBK text,
 * what the printer SDK class records as sent. The tests cover scan, the CPCL commands that print
 * builds from page settings and typed rows, its page height and alignment arithmetic, its error
 * messages, multi-page printV2, raw hex printData, slicing in writeToDevice and the two hex
 * helpers. Page sizes are in millimetres at 8 dots each, so page width 50 gives PAGE-WIDTH 400.
 */
package com.dorrobex.yeuzk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dorrobex.Page;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import zpCPCLSDK.zpCPCLSDK.zp_cpcl_BluetoothPrinter;

@RunWith(RobolectricTestRunner.class)
public class ZkPrinterTest {

    /**
     * Address of the single bonded device; tests that expect a connection failure change its last
     * character so it matches no bonded device.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * Both images go into type-6 rows: with width 8 and height 2 the first is expected to print as
     * EG 1 2 ... F0F0, and the second is one the module fails to decode.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAACCAAAAABA/8IxAAAAEUlEQVR4nGNgAIL/QMAAYwAAN9oH+V1QY+sAAAAASUVORK5CYII=";
    private static final String BROKEN_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAACCAAAAADPFwrEAAAAEUlEQVR4nGNgYGD4z8DAwMAAAB4AAX+3yuIAAAAASUVORK5CYII=";

    private BluetoothAdapter adapter;
    private ZkPrinter printer;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("ZK");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
        // The SDK class keeps printerState and the received queue in static fields, so each test
        // resets them; with state 0 every print in these tests goes through.
        zp_cpcl_BluetoothPrinter.printerState = 0;
        zp_cpcl_BluetoothPrinter.received.clear();
        printer = new ZkPrinter(new Page().webView);
    }

    /**
     * Takes the oldest recorded send; null means the queue is empty, and an empty string means an
     * entry with no bytes.
     */
    private static String received() {
        byte[] data = zp_cpcl_BluetoothPrinter.received.poll();
        return data == null ? null : new String(data, Charset.forName("GBK"));
    }

    /**
     * Runs print and requires exactly one result by the time it returns; index 0 holds the status
     * and index 1 the error object, which is null on success.
     */
    private JSONObject[] print(String params) throws Exception {
        Page.Call call = Page.call(params);
        printer.jsmethod_print(call.context);
        assertEquals(1, call.results.size());
        return call.results.get(0);
    }

    @Test
    public void scanListsPairedDevices() throws Exception {
        Page.Call call = Page.call("{}");
        printer.jsmethod_scan(call.context);
        assertEquals("{\"status\":true,\"list\":[{\"name\":\"ZK\",\"address\":\"" + ADDRESS + "\"}]}", call.results.get(0)[0].toString());

        // Bluetooth off: the enable request is started, and the call says so
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
        call = Page.call("{}");
        printer.jsmethod_scan(call.context);
        // With the adapter off, scan starts the system enable request for a result and fails with
        // a message saying Bluetooth is off and asking the user to turn it on and scan again.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(printer.context()).getNextStartedActivityForResult().intent.getAction());
        assertEquals("{\"status\":false}", call.results.get(0)[0].toString());
        assertEquals("蓝牙未开启，请开启蓝牙后重新扫描", call.results.get(0)[1].getString("msg"));
    }

    @Test
    public void printLaysOutAndSendsOneLabel() throws Exception {
        JSONObject[] result = print("{address: '" + ADDRESS + "', pagewidth: 50, pageheight: 40,"
                + " boxborder: {width: 50, height: 40},"
                + " data: [{type: 1, title: 'AB'}, {type: 2, barcode: '123', height: 5}, {type: 3, barcode: 'q', barsize: 1},"
                + " {type: 5, linewidth: 2, fullline: true}, {type: 6, base64: '" + PNG + "', width: 8, height: 2}]}");
        assertEquals("{\"status\":true}", result[0].toString());
        assertNull(result[1]);
        // Page 50 x 40 gives PAGE-WIDTH 400 and a height of 320 dots, and the 5 mm barcode is 40
        // dots high. The title takes 58 dots, so the barcode sits at y 58. Its 40 dots plus 10 put
        // the QR code at 108, and the 2-dot line at 244 plus 10 puts the image at 256.
        assertEquals("! 0 200 200 320 1\r\nPAGE-WIDTH 400\r\nBOX 0 0 400 320 1\r\n"
                + "SETMAG 2 2\r\nTEXT 24 0 0 0 AB\r\nSETMAG 0 0\r\n"
                + "BARCODE 128 3 0 40 0 58 123\r\n"
                + "BARCODE QR 0 108 M 2 U 1\r\nLA,q\r\nENDQR\r\n"
                + "LINE 0 244 400 244 2\r\n"
                + "EG 1 2 0 256 F0F0\r\n"
                + "FORM\r\nPRINT\r\n", received());
    }

    @Test
    public void printReportsStatusAndAddressErrors() throws Exception {
        // Printer states 1, 2 and 5 give "put in paper first", "close the cover first" and
        // "unknown error". An empty call says the address must not be empty, and an unbonded
        // address says the printer connection failed.
        String[][] cases = {{"1", "请放入纸张再打印"}, {"2", "请关闭盖子再打印"}, {"5", "未知错误"}};
        for (String[] c : cases) {
            zp_cpcl_BluetoothPrinter.printerState = Integer.parseInt(c[0]);
            JSONObject[] result = print("{address: '" + ADDRESS + "', data: []}");
            assertEquals("{\"status\":false}", result[0].toString());
            assertEquals(c[1], result[1].getString("msg"));
        }
        assertEquals("蓝牙地址不能传空", print("{}")[1].getString("msg"));
        assertEquals("打印机连接失败", print("{address: '00:11:22:AA:BB:CD', data: []}")[1].getString("msg"));
    }

    @Test
    public void printGrowsTheAutoHeightPageToTheBox() throws Exception {
        String rows = "data: [{type: 1, title: 'T'}, {type: 2, barcode: '1', height: 5}, {type: 3, barcode: 'q', barsize: 2},"
                + " {type: 4, content: 'c', fontsize: 3}, {type: 4, content: 'c', fontsize: 3, height: 70},"
                + " {type: 5, linewidth: 3}, {type: 6, base64: '" + PNG + "', height: 20, margintop: 5, marginbottom: 0}]";
        // 10 + 58 + 50 + 160 + 42 + 80 + 13 + 25
        print("{address: '" + ADDRESS + "', paddingtop: 10, " + rows + "}");
        // Most rows add their height plus 10 dots: the 5 mm barcode adds 40 + 10, the text with
        // height 70 adds 70 + 10 and the 3-dot line adds 3 + 10. The 20-dot image adds 20 plus
        // margintop 5, since its marginbottom is 0.
        assertTrue(received().startsWith("! 0 200 200 438 1\r\n"));
        // a box below the content grows the page to y + height * 8 + marginbottom; a smaller one leaves it
        print("{address: '" + ADDRESS + "', paddingtop: 10, boxborder: {y: 20, height: 100, marginbottom: 5}, " + rows + "}");
        assertTrue(received().startsWith("! 0 200 200 825 1\r\n"));
        // The first box needs 20 + 100 * 8 + 5 = 825 dots, which is above the rows' 438, so the
        // page grows to 825. This box needs only 80, so the page stays at 438.
        print("{address: '" + ADDRESS + "', paddingtop: 10, boxborder: {height: 10}, " + rows + "}");
        assertTrue(received().startsWith("! 0 200 200 438 1\r\n"));
    }

    @Test
    public void printAlignsRowsWithinThePaddings() throws Exception {
        print("{address: '" + ADDRESS + "', pagewidth: 50, paddingleft: 16, paddingright: 8, boxborder: {x: 40, width: 50},"
                + " data: [{type: 1, title: 'ABCDEFGHIJ', align: 1}, {type: 1, title: 'AB', align: 2},"
                + " {type: 3, barcode: 'q', barsize: 1, align: 1}, {type: 3, barcode: 'q', barsize: 1, align: 2},"
                + " {type: 4, content: 'abc', fontsize: 2, align: 1},"
                + " {type: 6, base64: '" + PNG + "', width: 8, height: 2, align: 1}, {type: 6, base64: '" + PNG + "', width: 8, height: 2, align: 2}]}");
        // The long title starts at the left padding, 16. The 8-dot image with align 2 starts at
        // 384, so it ends 8 dots (the right padding) short of the 400-dot page.
        String cpcl = received();
        String[] expected = {"BOX 40 0 360 ", "TEXT 24 0 16 ", "TEXT 24 0 296 ", "BARCODE QR 137 ", "BARCODE QR 266 ",
                "TEXT 24 0 164 ", "EG 1 2 212 ", "EG 1 2 384 "};
        for (String command : expected) {
            assertTrue(command, cpcl.contains("\r\n" + command));
        }
    }

    @Test
    public void printReportsAnImageThatDoesNotDecode() throws Exception {
        JSONObject[] result = print("{address: '" + ADDRESS + "', data: [{type: 1, title: 'T'}, {type: 6, base64: '" + BROKEN_PNG + "', height: 2}]}");
        assertEquals("{\"status\":false}", result[0].toString());
        assertFalse(result[1].getString("msg").isEmpty());
        // the connection is closed with nothing sent
        assertEquals("", received());
    }

    @Test
    public void printV2SendsEachPageOverOneConnection() throws Exception {
        Page.Call call = Page.call("{address: '" + ADDRESS + "', pages: [{pagewidth: 40, data: [{type: 1, title: 'P1'}]},"
                + " {pagewidth: 40, data: [{type: 1, title: 'P2'}]}]}");
        printer.jsmethod_printV2(call.context);
        assertEquals("{\"status\":true}", call.await(1)[0].toString());
        String page = "! 0 200 200 58 1\r\nPAGE-WIDTH 320\r\nSETMAG 2 2\r\nTEXT 24 0 0 0 %s\r\nSETMAG 0 0\r\n";
        // Both pages arrive as one recorded send. Each 40 mm page is 320 dots wide and 58 high for
        // its title row, and unlike print, neither ends with FORM and PRINT lines.
        assertEquals(String.format(page, "P1") + String.format(page, "P2"), received());
    }

    @Test
    public void printDataSendsTheHexBytes() throws Exception {
        Page.Call call = Page.call("{address: '" + ADDRESS + "', data: '48454c4c4f0d0a', send_max: 3}");
        printer.jsmethod_printData(call.context);
        assertEquals("{\"status\":true}", call.await(1)[0].toString());
        // The 7 bytes arrive as a single recorded entry even though send_max is 3.
        assertEquals("HELLO\r\n", received());

        // data that is not hex fails the print and closes the connection
        call = Page.call("{address: '" + ADDRESS + "', data: '48zz'}");
        printer.jsmethod_printData(call.context);
        assertEquals("打印失败", call.await(1)[1].getString("msg"));
        assertEquals("", received());

        call = Page.call("{address: '00:11:22:AA:BB:CD', data: '48'}");
        printer.jsmethod_printData(call.context);
        assertEquals("打印机连接失败", call.await(1)[1].getString("msg"));
    }

    @Test
    public void writeToDeviceSendsTheDataInSlices() {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final int[] writes = new int[1];
        // An SDK subclass whose Write checks that each slice is at most 3 bytes and counts the
        // calls, so the slicing done by writeToDevice shows directly.
        zp_cpcl_BluetoothPrinter sdk = new zp_cpcl_BluetoothPrinter(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean Write(byte[] data) {
                assertTrue(data.length <= 3);
                sent.write(data, 0, data.length);
                writes[0]++;
                return true;
            }
        };
        // one write per started slice of 3, none for no data
        String[][] cases = {{"HELLO\r\n", "3"}, {"ABCDEF", "2"}, {"", "0"}};
        for (String[] c : cases) {
            sent.reset();
            writes[0] = 0;
            // 7 bytes go as 3 + 3 + 1 and 6 as 3 + 3. The joined slices must equal the input, and
            // each call must report true.
            assertTrue(printer.writeToDevice(sdk, c[0].getBytes(), 3));
            assertEquals(c[0], sent.toString());
            assertEquals(c[0], Integer.parseInt(c[1]), writes[0]);
        }
    }

    @Test
    public void hexConvertsBothWays() {
        // toBytes reads two hex digits per byte, and blank or null text gives an empty array.
        // bytesToHexFun writes two lowercase digits per byte, so 0x00 becomes 00.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 0x00}, ZkPrinter.toBytes("0aff00"));
        assertArrayEquals(new byte[0], ZkPrinter.toBytes(" "));
        assertArrayEquals(new byte[0], ZkPrinter.toBytes(null));
        assertEquals("ff0a00", ZkPrinter.bytesToHexFun(new byte[]{(byte) 0xff, 0x0a, 0x00}));
        assertEquals("", ZkPrinter.bytesToHexFun(new byte[0]));
    }
}
