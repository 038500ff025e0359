package zpCPCLSDK.zpCPCLSDK;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Replacement for the zpCPCLSDK printer SDK (served by no registry). The CPCL is built for real:
 * pageSetup starts a page, and each draw call appends its command to the page buffer. The printer
 * at the other end is a plain stand-in: it takes connections from paired devices only, answers
 * printerState as its status, and keeps what each connection sent it.
 */
public class zp_cpcl_BluetoothPrinter {

    /**
     * The stand-in printer's status: 0 ready, 1 out of paper, 2 cover open.
     */
    public static volatile int printerState = 0;
    /**
     * What the stand-in printer received, one entry per connection, added when it closes.
     */
    public static final Queue<byte[]> received = new ConcurrentLinkedQueue<byte[]>();

    private static final Charset GBK = Charset.forName("GBK");

    private final Context context;
    private byte[] buffer = new byte[1024];
    private int length;
    private ByteArrayOutputStream connection;
    private int status;

    public zp_cpcl_BluetoothPrinter(Context context) {
        this.context = context;
    }

    /**
     * Opens the connection to the paired device with this address.
     */
    public boolean connect(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (address.equals(device.getAddress())) {
                // No socket is opened here, so any paired address connects at once, even one that
                // is out of range or is not a printer. The SDK has to reach the device over
                // Bluetooth first.
                connection = new ByteArrayOutputStream();
                return true;
            }
        }
        return false;
    }

    public void disconnect() {
        if (connection != null) {
            received.add(connection.toByteArray());
            connection = null;
        }
    }

    /**
     * Sends the bytes as given; false when not connected.
     */
    public boolean Write(byte[] data) {
        if (connection == null) {
            return false;
        }
        connection.write(data, 0, data.length);
        return true;
    }

    /**
     * The page buffer; only its first GatAllLen() bytes are valid.
     */
    public byte[] GetAllData() {
        return buffer;
    }

    public int GatAllLen() {
        return length;
    }

    /**
     * Starts a new page, in dots.
     */
    public void pageSetup(int pageWidth, int pageHeight) {
        length = 0;
        append("! 0 200 200 " + pageHeight + " 1");
        append("PAGE-WIDTH " + pageWidth);
    }

    public void drawBox(int lineWidth, int top_left_x, int top_left_y, int bottom_right_x, int bottom_right_y) {
        append("BOX " + top_left_x + " " + top_left_y + " " + bottom_right_x + " " + bottom_right_y + " " + lineWidth);
    }

    public void drawLine(int lineWidth, int start_x, int start_y, int end_x, int end_y, boolean fullline) {
        if (fullline) {
            append("LINE " + start_x + " " + start_y + " " + end_x + " " + end_y + " " + lineWidth);
            return;
        }
        // a dashed line: 8-dot dashes with 4-dot gaps
        int dx = end_x - start_x;
        int dy = end_y - start_y;
        double len = Math.hypot(dx, dy);
        for (double d = 0; d < len; d += 12) {
            double e = Math.min(d + 8, len);
            append("LINE " + Math.round(start_x + dx * d / len) + " " + Math.round(start_y + dy * d / len) + " "
                    + Math.round(start_x + dx * e / len) + " " + Math.round(start_y + dy * e / len) + " " + lineWidth);
        }
    }

    /**
     * One line of text. fontSize 1 to 4 is 16, 24, 32 or 48 dots high, any other 64; rotate 0 to 3
     * turns it by that many quarter turns.
     */
    public void drawText(int text_x, int text_y, String text, int fontSize, int rotate, int bold, boolean reverse,
                         boolean underline, int charSpace) {
        // CPCL font 24 is 24 dots high and font 55 16 dots; SETMAG multiplies them
        int font = fontSize == 2 || fontSize == 4 ? 24 : 16;
        int mag = fontHeight(fontSize) / font;
        String[] settings = {"SETMAG " + mag + " " + mag, "SETBOLD " + bold, "SETSP " + charSpace, "UNDERLINE ON"};
        boolean[] set = {mag > 1, bold != 0, charSpace != 0, underline};
        for (int i = 0; i < settings.length; i++) {
            if (set[i]) {
                append(settings[i]);
            }
        }
        String[] commands = {"TEXT", "TEXT90", "TEXT180", "TEXT270"};
        append(commands[rotate & 3] + " " + (font == 24 ? 24 : 55) + " 0 " + text_x + " " + text_y + " " + text);
        if (reverse) {
            int height = fontHeight(fontSize);
            append("INVERSE-LINE " + text_x + " " + text_y + " " + (text_x + textWidth(text, height)) + " " + text_y + " " + height);
        }
        String[] resets = {"SETMAG 0 0", "SETBOLD 0", "SETSP 0", "UNDERLINE OFF"};
        for (int i = 0; i < resets.length; i++) {
            if (set[i]) {
                append(resets[i]);
            }
        }
    }

    /**
     * A text block of width by height dots: the text wraps at the width, and lines past the height
     * are left out.
     */
    public void drawText(int text_x, int text_y, int width, int height, String text, int fontSize, int rotate, int bold,
                         boolean reverse, boolean underline) {
        int lineHeight = fontHeight(fontSize);
        int y = text_y;
        int start = 0;
        while (start < text.length() && y + lineHeight <= text_y + height) {
            int end = start + 1;
            while (end < text.length() && textWidth(text.substring(start, end + 1), lineHeight) <= width) {
                end++;
            }
            drawText(text_x, y, text.substring(start, end), fontSize, rotate, bold, reverse, underline, 0);
            start = end;
            y += lineHeight;
        }
    }

    /**
     * Code 128 and the other CPCL linear types, by their CPCL name or number.
     */
    public void drawBarCode(int start_x, int start_y, String text, int type, boolean rotate, int lineWidth, int height,
                            int ratio) {
        append((rotate ? "VBARCODE " : "BARCODE ") + type + " " + lineWidth + " " + ratio + " " + height + " "
                + start_x + " " + start_y + " " + text);
    }

    /**
     * errLevel 0 to 3 is L, M, Q or H.
     */
    public void drawQrCode(int start_x, int start_y, String text, int rotate, int size, int errLevel) {
        append((rotate == 0 ? "BARCODE" : "VBARCODE") + " QR " + start_x + " " + start_y + " M 2 U " + size);
        append("LMQH".charAt(errLevel & 3) + "A," + text);
        append("ENDQR");
    }

    /**
     * The bitmap in black and white, at width by height dots, or its own size where they are 0.
     */
    public void drawGraphic(int start_x, int start_y, int width, int height, Bitmap bmp) {
        if (width > 0 && height > 0) {
            bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
        }
        int rowBytes = (bmp.getWidth() + 7) / 8;
        StringBuilder hex = new StringBuilder();
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0;
                for (int x = b * 8; x < b * 8 + 8; x++) {
                    bits <<= 1;
                    if (x < bmp.getWidth()) {
                        int pixel = bmp.getPixel(x, y);
                        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                        if (Color.alpha(pixel) >= 128 && luminance < 128) {
                            bits |= 1;
                        }
                    }
                }
                hex.append(String.format("%02X", bits));
            }
        }
        append("EG " + rowBytes + " " + bmp.getHeight() + " " + start_x + " " + start_y + " " + hex);
    }

    /**
     * Ends the page and sends it: horizontal non-zero prints it turned half round, skip feeds that
     * many dots after it.
     */
    public void print(int horizontal, int skip) {
        if (skip > 0) {
            append("POSTFEED " + skip);
        }
        append("FORM");
        append(horizontal == 0 ? "PRINT" : "POPRINT");
        Write(Arrays.copyOf(buffer, length));
    }

    /**
     * Asks the printer for its status once it has finished printing.
     */
    public int printerStatus() {
        status = connection == null ? -1 : printerState;
        return status;
    }

    public int GetStatus() {
        return status;
    }

    private static int fontHeight(int fontSize) {
        return fontSize == 1 ? 16 : fontSize == 2 ? 24 : fontSize == 3 ? 32 : fontSize == 4 ? 48 : 64;
    }

    private static int textWidth(String text, int height) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) < 128 ? height / 2 : height;
        }
        return width;
    }

    private void append(String command) {
        byte[] bytes = (command + "\r\n").getBytes(GBK);
        if (length + bytes.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + bytes.length));
        }
        System.arraycopy(bytes, 0, buffer, length, bytes.length);
        length += bytes.length;
    }
}
