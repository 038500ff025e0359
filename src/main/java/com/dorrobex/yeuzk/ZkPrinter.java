/*
 * Lets a web page list the phone's paired Bluetooth devices and print to a CPCL printer through
 * the zp_cpcl_BluetoothPrinter SDK. jsmethod_print takes one page of JSON rows and works out its
 * height. It then sets up the page, draws an optional box and each row at a running y, prints, and
 * turns the printer status into a result. jsmethod_printV2 runs the same layout per page on a
 * worker thread via getPagePrintData, pulls the buffered bytes with getPrintData and sends them in
 * slices through writeToDevice. jsmethod_printData sends caller-supplied hex straight through
 * writeToDevice, and every result goes back through success or error with a status flag and, on
 * failure, a msg.
 */
package com.dorrobex.yeuzk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zpCPCLSDK.zpCPCLSDK.zp_cpcl_BluetoothPrinter;

/**
 * The module holds no fields, so each entry point works only from its own locals. Each jsmethod_
 * method reads its arguments from a UZModuleContext and answers through the same object.
 */
public class ZkPrinter extends UZModule {

    public ZkPrinter(UZWebView webView) {
        super(webView);

    }

    /**
     * Throws when the data is not base64 or not an image, so that the caller reports the image
     * row as failed instead of drawing a null bitmap.
     */
    private Bitmap base64ToBitmap(String base64Data) {
        Bitmap bitmap = null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and
            // decodeByteArray returns null for bytes in no known image format. The catch below
            // logs and rethrows the first case, and the null check turns the second into an
            // exception as well.
            byte[] bitmapArray = Base64.decode(base64Data, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("图片解码失败");
        }
        return bitmap;
    }


    /**
     * Lists only devices already bonded with this phone; no discovery is started, so a printer
     * must be paired in system settings first. On success the reply is status true plus a list of
     * name and address objects, and each address is what the print methods take as their address
     * argument.
     */
    public void jsmethod_scan(UZModuleContext moduleContext) {

        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();

        // getDefaultAdapter returns null on hardware without Bluetooth, which is reported as an
        // error here instead of failing at the first adapter call.
        BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myBluetoothAdapter == null) {
            try {
                ret.put("status", false);
                err.put("msg", "没有找到蓝牙适配器");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret, err, true);
        } else {
            if (!myBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The enable request is only started here. The bonded list stays empty until
                // Bluetooth is on, so the call reports that and the page scans again afterwards.
                startActivityForResult(enableBtIntent, 2);
                try {
                    ret.put("status", false);
                    err.put("msg", "蓝牙未开启，请开启蓝牙后重新扫描");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
                return;
            }
            @SuppressLint("MissingPermission")
            Set<BluetoothDevice> pairedDevices = myBluetoothAdapter.getBondedDevices();
            // An empty bonded set is an error, not an empty list, so the page never gets a success
            // reply with nothing to choose from.
            if (pairedDevices.size() <= 0) {
                try {
                    ret.put("status", false);
                    err.put("msg", "没有找到已绑定的蓝牙设备，请先绑定蓝牙设备");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            } else {
                // Any discovery still running is cancelled here, so it is not active when a print
                // call connects to one of the listed addresses afterwards.
                if (myBluetoothAdapter.isDiscovering()) {
                    myBluetoothAdapter.cancelDiscovery();
                }
                JSONArray arr = new JSONArray();
                // Each bonded device becomes one object with name and address; if a put throws,
                // that device is skipped and the loop goes on with the rest.
                for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext(); ) {
                    BluetoothDevice device = it.next();
                    JSONObject map = new JSONObject();
                    try {
                        map.put("name", device.getName());
                        map.put("address", device.getAddress());
                        arr.put(map);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The list is returned under the key list, next to status true, only after every
                // bonded device has been visited.
                try {
                    ret.put("status", true);
                    ret.put("list", arr);
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @SuppressLint("UseValueOf")
    public void jsmethod_print(UZModuleContext moduleContext) {
        // optString yields an empty string for a missing key, so the length check below is what
        // catches an absent address; the null test covers the remaining case.
        String address = moduleContext.optString("address");
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();

        // 地址不能为空
        if (address == null || address.length() == 0) {
            try {
                ret.put("status", false);
                err.put("msg", "蓝牙地址不能传空");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret, err, true);
        } else {
            // A new SDK object is made per call, and connect opens the link to the given address.
            // Everything below runs on the calling thread, unlike printV2 and printData, which
            // start their own thread.
            zp_cpcl_BluetoothPrinter _zpsdk = new zp_cpcl_BluetoothPrinter(context());
            //打开与打印机的通讯
            Boolean _isConnect = _zpsdk.connect(address);
            if (_isConnect) {

                // Page width and height are multiplied by 8 to get drawing coordinates, while
                // paddings and rowspace are used as given. pagewidth defaults to 108, giving 864,
                // and a missing pageheight gives 0, which selects the automatic height below.
                int pagewidth = moduleContext.optInt("pagewidth",108)*8;//页面宽度
                int pageheight = moduleContext.optInt("pageheight")*8;//页面高度

                int paddingleft = moduleContext.optInt("paddingleft");//左间距
                int paddingtop = moduleContext.optInt("paddingtop");//y坐标（上间距）
                int paddingright = moduleContext.optInt("paddingright");//右间距
                // rowspace is the bottom margin for every row that sets no marginbottom of its
                // own.
                int rowspace = moduleContext.optInt("rowspace",10);//行间距

                // Each element of data is one row object whose type picks what is drawn: 1 title,
                // 2 barcode, 3 QR code, 4 text block, 5 line, 6 image.
                JSONArray pdata = moduleContext.optJSONArray("data");//打印数据列表


                // 未设置高度或高度为0时自动计算高度
                if (pageheight == 0) {
                    // 从上间距开始，逐行累加 上间距 + 内容高度 + 下间距
                    pageheight = paddingtop;
                    // Any change to a row height in the drawing loop further down needs the same
                    // change here, or the page comes out too short or too long. Example:
                    // paddingtop 10, rowspace 10, a title row and a QR row with barsize 3 give 10
                    // + (0+48+10) + (0+174+10) = 252. Rows of a type outside 1 to 6 add nothing.
                    for (int i = 0; i < pdata.length(); i++) {

                        JSONObject drow = pdata.optJSONObject(i);
                        int _type = drow.optInt("type");
                        int _mtop = drow.optInt("margintop", 0);
                        int _mbottom = drow.optInt("marginbottom", rowspace);

                        switch (_type) {
                            case 1://文字，固定高度48
                                pageheight = pageheight + _mtop + 48 + _mbottom;
                                break;
                            case 2://条形码
                                pageheight = pageheight + _mtop + drow.optInt("height") * 8 + _mbottom;
                                break;
                            case 3://二维码
                                // 算法：二维码高度 = (barsize *4 + 17 )* 6
                                int _barsize = drow.optInt("barsize");
                                // Example: barsize 3 gives (12+17)*6 = 174 dots, and barsize 0,
                                // the optInt default, still gives 102.
                                int _qrbarwidth = (_barsize * 4 + 17) * 6;
                                pageheight = pageheight + _mtop + _qrbarwidth + _mbottom;

                                break;
                            case 4://文字块--未设置高度时取字体高度(fontsize 2：24、3：32、4：48、其他：64)
                                int _content_fontsize = drow.optInt("fontsize");
                                int _font_height;
                                if (_content_fontsize == 2) {
                                    _font_height = 24;
                                } else if (_content_fontsize == 3) {
                                    _font_height = 32;
                                } else if (_content_fontsize == 4) {
                                    _font_height = 48;
                                } else {
                                    _font_height = 64;
                                }
                                // _font_height is only the fallback, used when height is absent or
                                // not a number; fontsize 3 with no height adds 32.
                                int _txtheight = drow.optInt("height", _font_height);
                                pageheight = pageheight + _mtop + _txtheight + _mbottom;
                                break;
                            case 5:// 分割线 -- 高度为 linewidth
                                pageheight = pageheight + _mtop + drow.optInt("linewidth") + _mbottom;
                                break;
                            case 6:// 图片
                                // The image height is added as given, without the multiplication
                                // by 8 that barcode heights get, so image heights are already in
                                // drawing units.
                                pageheight = pageheight + _mtop + drow.optInt("height") + _mbottom;
                                break;
                        }
                    }
                }

                // 处理围框估算高度
                JSONObject _box = moduleContext.optJSONObject("boxborder");
                // The box bottom, y + height*8 + marginbottom, can only raise the page height,
                // never lower it, even when the page gave its own pageheight. This has to run
                // before pageSetup fixes the size. Example: y 20, height 30, marginbottom 10 give
                // 270, which replaces an estimate of 252.
                if (_box != null && _box.length() != 0) {

                    int _boxheight = _box.optInt("y") + _box.optInt("height") * 8 + _box.optInt("marginbottom");
                    pageheight = _boxheight > pageheight ? _boxheight : pageheight;
                }


                // 打印页面基础配置，设置页面宽高
                _zpsdk.pageSetup(pagewidth, pageheight);

                //绘制围框
                if (_box != null && _box.length() != 0) {
                    // linewidth defaults to 1. The box is drawn after pageSetup and before any
                    // row.
                    int linewidth = _box.optInt("linewidth",1);
                    int x = _box.optInt("x");
                    int y = _box.optInt("y");

                    //围框宽度不超出页面
                    int _width = _box.optInt("width") * 8;
                    // The width is clipped at the page edge: x 100 with width 100 gives 800, and
                    // 100 + 800 > 864, so the width becomes 764. drawBox receives the clipped
                    // width as its fourth argument and the bottom y, y + height*8, as its fifth.
                    if (x + _width > pagewidth) {
                        _width = pagewidth - x;
                    }
                    int _height = _box.optInt("height") * 8;
                    _zpsdk.drawBox(linewidth, x, y, _width, y + _height);

                }


                // 循环遍历当前行
                int now_y = paddingtop;
                // now_y is the running top edge. Each row adds its margintop, draws at now_y, then
                // adds its own height and marginbottom, so rows stack in array order. A row of an
                // unknown type draws nothing, and only its margintop moves now_y.
                for (int i = 0; i < pdata.length(); i++) {

                    JSONObject drow = pdata.optJSONObject(i);
                    int _type = drow.optInt("type");
                    int _mtop = drow.optInt("margintop", 0);
                    int _mbottom = drow.optInt("marginbottom", rowspace);

                    // 加上上间距
                    now_y += _mtop;

                    switch (_type) {
                        case 1://文字
                            String _title = drow.optString("title");
                            int _title_align = drow.optInt("align");
                            int _title_bold = drow.optInt("bold");

                            // 获取开始要打印的字体位置
                            /**
                             * 每个文字的宽度和高度均按48计算
                             */
                            int t_left = paddingleft;
                            // Alignment assumes 48 dots per character, whatever the script.
                            // Example: a 3-character title on 864 dots centers at (864-144)/2 =
                            // 360; right-aligned with paddingright 20, it starts at 864-144-20 =
                            // 700.
                            if (_title_align == 1) {//居中
                                t_left = (pagewidth - _title.length() * 48) / 2;
                            } else if (_title_align == 2) {//居右
                                t_left = pagewidth - _title.length() * 48 - paddingright;
                            }
                            // A title wider than the page gives a negative start: 20 characters
                            // need 960 dots, so (864-960)/2 = -48. The clamp moves that back to
                            // paddingleft, as it does for any start left of the padding.
                            t_left = t_left < paddingleft ? paddingleft : t_left;

                            // Titles always use font 4 and the fixed 48-dot advance below; only
                            // bold comes from the row.
                            _zpsdk.drawText(t_left, now_y, _title, 4, 0, _title_bold, false, false, 0);

                            // 偏移高度
                            now_y = now_y + 48 + _mbottom;
                            break;
                        case 2://条形码
                            String _barcode = drow.optString("barcode");
                            int _barheight = drow.optInt("height") * 8;
                            // Barcodes have no align option: x is the row's left offset plus
                            // paddingleft, and height is scaled by 8 like the page size. The other
                            // drawBarCode arguments are the same for every barcode.
                            int bar_x = drow.optInt("left") + paddingleft;
                            _zpsdk.drawBarCode(bar_x, now_y, _barcode, 128, false, 3, _barheight, 0);
                            now_y = now_y + _barheight + _mbottom;
                            break;
                        case 3://二维码
                            int _align2 = drow.optInt("align");//对齐方式 0=左 1=中 2=右

                            // 算法：二维码高度 = (barsize *4 + 17 )* 6
                            int _barsize = drow.optInt("barsize");
                            int _qrbarwidth = (_barsize * 4 + 17) * 6;

                            // The QR side from the formula above serves for alignment and for
                            // advancing now_y. Example: barsize 3, centered on 864 dots, starts at
                            // (864-174)/2 = 345.
                            int bar_x2 = paddingleft;
                            if (_align2 == 1) {//居中
                                bar_x2 = (pagewidth - _qrbarwidth) / 2;
                            } else if (_align2 == 2) {//居右
                                bar_x2 = pagewidth - _qrbarwidth - paddingright;
                            }
                            bar_x2 = bar_x2 < paddingleft ? paddingleft : bar_x2;

                            _zpsdk.drawQrCode(bar_x2, now_y, drow.optString("barcode"), 0, _barsize, 0);
                            now_y = now_y + _qrbarwidth + _mbottom;
                            break;
                        case 4://文字块
                            String _content = drow.optString("content");
                            int _content_align = drow.optInt("align");
                            int _content_bold = drow.optInt("bold");
                            // fontsize goes to drawText unchanged. Every value other than 2, 3 or
                            // 4 is placed as if the text were 64 dots tall.
                            int _content_fontsize = drow.optInt("fontsize");

                            boolean _printBackground = false;

                            int _font_height;
                            if (_content_fontsize == 2) {
                                _font_height = 24;
                            } else if (_content_fontsize == 3) {
                                _font_height = 32;
                            } else if (_content_fontsize == 4) {
                                _font_height = 48;
                            } else {
                                _font_height = 64;
                            }
                            /**
                             * 一个文字高度_font_height
                             * 一个文字宽度 = 一个文字的高度
                             */
                            int _txtheight = drow.optInt("height");//文字块高度，0表示按单行打印

                            int c_left = paddingleft;
                            if (_content_align == 1) {//居中
                                // Example: fontsize 3 and 10 characters on 864 dots give a
                                // centered start of (864-320)/2 = 272.
                                c_left = (pagewidth - _content.length() * _font_height) / 2;
                            } else if (_content_align == 2) {//居右
                                c_left = pagewidth - _content.length() * _font_height - paddingright;
                            }
                            c_left = c_left < paddingleft ? paddingleft : c_left;

                            // 如果高度为0，走原来的打印方法
                            if (_txtheight == 0) {
                                // With height 0 the content is one line of the chosen font and
                                // advances by _font_height. With a height, the other drawText
                                // overload gets pagewidth and that height, and now_y advances by
                                // the given height whatever the text needs.
                                _zpsdk.drawText(c_left, now_y, _content, _content_fontsize, 0, _content_bold, false, false, 0);
                                now_y = now_y + _font_height + _mbottom;

                                // 如果高度不为0，走新的文字自动换行打印方法
                            } else {
                                _zpsdk.drawText(c_left, now_y, pagewidth, _txtheight, _content, _content_fontsize, 0, _content_bold, _printBackground,false);
                                now_y = now_y + _txtheight + _mbottom;
                            }

                            break;
                        case 5://分割线
                            boolean _fullline = drow.optBoolean("fullline");//true=实线、false=虚线
                            int _linewidth = drow.optInt("linewidth");//线宽
                            // 目前只支持横线

                            _zpsdk.drawLine(_linewidth, paddingleft, now_y, pagewidth - paddingright - paddingleft, now_y, _fullline);
                            // Both ends of the line share now_y, running from paddingleft to
                            // pagewidth - paddingright - paddingleft. The row then takes linewidth
                            // dots plus its bottom margin.
                            now_y = now_y + _linewidth + _mbottom;
                            break;
                        case 6://图片
                            int _img_width = drow.optInt("width");
                            int _img_height = drow.optInt("height");
                            int _img_left = paddingleft;
                            String base64str = drow.optString("base64");
                            int _img_align = drow.optInt("align");//0=左浮动 1=居中 2=右浮动

                            // Any failure in an image row disconnects and replies with the
                            // exception's message before print is ever called for this page.
                            try {
                                if (_img_align == 1) {//居中
                                    // Centering adds paddingleft after halving: width 400 on 864
                                    // dots with paddingleft 10 gives 232 + 10 = 242.
                                    _img_left = (pagewidth - _img_width) / 2 + paddingleft;
                                } else if (_img_align == 2) {//居右
                                    _img_left = pagewidth - _img_width - paddingright;
                                }

                                _img_left = _img_left < paddingleft ? paddingleft : _img_left;
                                Bitmap _bitmap = base64ToBitmap(base64str);
                                // drawGraphic gets 0 for both size arguments, and now_y then
                                // advances by the row's height field, not by the decoded bitmap's
                                // height.
                                _zpsdk.drawGraphic(_img_left, now_y, 0, 0, _bitmap);
                                now_y = now_y + _img_height + _mbottom;

                            } catch (Exception e) {
                                _zpsdk.disconnect();
                                try {
                                    ret.put("status", false);
                                    err.put("msg", e.getMessage());
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                moduleContext.error(ret, err, true);
                                return;
                            }


                            break;

                    }
                }
                // horizontal and skip default to 0 and go straight to print.
                int _horizontal = moduleContext.optInt("horizontal");
                int _skip = moduleContext.optInt("skip");

                _zpsdk.print(_horizontal, _skip);//打印
                _zpsdk.printerStatus();// 查询打印机状态,等待打印完成。

                // 0 正常
                // 1 缺纸
                // 2 开盖
                int _pstatus = _zpsdk.GetStatus();
                // GetStatus is read before disconnect closes the link, and the saved value decides
                // the reply afterwards.
                _zpsdk.disconnect();//关闭接口


                try {
                    ret.put("status", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only status 0 counts as success. 1 and 2 get their own messages, and any other
                // value falls back to a generic error, all with status false.
                if (_pstatus == 0) {
                    try {
                        ret.put("status", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                } else if (_pstatus == 1) {
                    try {
                        ret.put("status", false);
                        err.put("msg", "请放入纸张再打印");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(ret, err, true);
                } else if (_pstatus == 2) {
                    try {
                        ret.put("status", false);
                        err.put("msg", "请关闭盖子再打印");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(ret, err, true);

                } else {
                    try {
                        ret.put("status", false);
                        err.put("msg", "未知错误");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(ret, err, true);
                }

                // 蓝牙连接出错
            } else {
                // No disconnect is called on this path.
                try {
                    ret.put("status", false);
                    err.put("msg", "打印机连接失败");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.error(ret, err, true);
            }
        }
    }



    @SuppressLint("UseValueOf")
    public void jsmethod_printV2(UZModuleContext moduleContext)  {
        Log.i("_printV2", "start");
        String address = moduleContext.optString("address");
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();

        // 地址不能为空
        if (address == null || address.length() == 0) {
            try {
                ret.put("status", false);
                err.put("msg", "蓝牙地址不能传空");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.error(ret, err, true);
        } else {
            // The SDK object is made on the caller's thread, but connect, layout, sending and the
            // reply all run on the worker thread started below. This method therefore returns
            // before printing ends, and the callback fires from that thread.
            zp_cpcl_BluetoothPrinter _zpsdk = new zp_cpcl_BluetoothPrinter(context());
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //打开与打印机的通讯
                    Boolean _isConnect = _zpsdk.connect(address);
                    if (_isConnect) {
                        // All pages share one connection. Each page object carries the same keys
                        // jsmethod_print reads at the top level, horizontal and skip included, but
                        // pagewidth has no default here, so a missing one gives 0.
                        JSONArray pages = moduleContext.optJSONArray("pages");
                        for (int pageIndex = 0; pageIndex < pages.length(); pageIndex++) {
                            JSONObject pageData = pages.optJSONObject(pageIndex);
                            int pagewidth = pageData.optInt("pagewidth") * 8;//页面宽度
                            int pageheight = pageData.optInt("pageheight") * 8;//页面高度

                            int paddingleft = pageData.optInt("paddingleft");//左间距
                            int paddingtop = pageData.optInt("paddingtop");//y坐标（上间距）
                            int paddingright = pageData.optInt("paddingright");//右间距
                            int rowspace = pageData.optInt("rowspace", 10);//行间距

                            // 围框
                            JSONObject _box = pageData.optJSONObject("boxborder");

                            JSONArray pdata = pageData.optJSONArray("data");//打印数据列表
                            int horizontal = pageData.optInt("horizontal", 0);
                            int skip = pageData.optInt("skip", 0);
                            // The page values are packed into PrintData so getPagePrintData can
                            // lay the page out without access to the module context.
                            PrintData printData = new PrintData(pagewidth, pageheight, paddingleft, paddingtop, paddingright, rowspace, _box, pdata, horizontal, skip);
                            byte[] _validPrintData;
                            try {
                                // getPagePrintData draws the page into the SDK and returns its
                                // bytes. If any page throws, the link is closed and the error
                                // returned at once; pages already written stay sent.
                                _validPrintData = getPagePrintData(_zpsdk, printData);
                            } catch (Exception e) {
                                _zpsdk.disconnect();
                                try {
                                    ret.put("status", false);
                                    err.put("msg", e.getMessage());
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                moduleContext.error(ret, err, true);
                                e.printStackTrace();
                                return;
                            }

                            // Each page's bytes go out in slices of at most 150, with a 10 ms
                            // pause after each slice.
                            int sendMaxLength = 150; // 一次性发送的byte长度
                            writeToDevice(_zpsdk, _validPrintData, sendMaxLength);

                        }

                        // The status is checked once, after every page has been written.
                        _zpsdk.printerStatus();// 查询打印机状态,等待打印完成。
                        // 0 正常
                        // 1 缺纸
                        // 2 开盖
                        int _pstatus = _zpsdk.GetStatus();
                        _zpsdk.disconnect();//关闭接口


                        try {
                            ret.put("status", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Same status mapping as in jsmethod_print: only 0 gives success.
                        if (_pstatus == 0) {
                            try {
                                ret.put("status", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.success(ret, true);
                        } else if (_pstatus == 1) {
                            try {
                                ret.put("status", false);
                                err.put("msg", "请放入纸张再打印");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.error(ret, err, true);
                        } else if (_pstatus == 2) {
                            try {
                                ret.put("status", false);
                                err.put("msg", "请关闭盖子再打印");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.error(ret, err, true);

                        } else {
                            try {
                                ret.put("status", false);
                                err.put("msg", "未知错误");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            moduleContext.error(ret, err, true);
                        }

                        // 蓝牙连接出错
                    } else {
                        try {
                            ret.put("status", false);
                            err.put("msg", "打印机连接失败");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                }
            });
            thread.start();

        }
    }


    /**
     * Carries one page's layout into getPagePrintData. It holds width and height already
     * multiplied by 8, paddings and rowSpace as given, the optional box, the row array, and the
     * horizontal and skip values handed on to getPrintData.
     */
    class PrintData {
        public int pageWidth = 0;
        public int pageHeight = 0;
        public int paddingLeft = 0;
        public int paddingTop = 0;
        public int paddingRight = 0;
        public int rowSpace = 0;

        /**
         * The constructor replaces these empty defaults with its arguments, which are null when
         * the page leaves boxborder or data out, so code reading them must expect null.
         */
        public JSONObject boxBorder = new JSONObject();
        public JSONArray list = new JSONArray();

        int horizontal = 0;
        int skip = 0;


        PrintData(int pageWidth, int pageHeight, int paddingLeft, int paddingTop, int paddingRight, int rowSpace, JSONObject boxBorder, JSONArray list, int horizontal, int skip) {
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.rowSpace = rowSpace;
            this.boxBorder = boxBorder;
            this.list = list;
            this.horizontal = horizontal;
            this.skip = skip;

        }

        /**
         * clear puts every field back to the zero and empty values the field initializers give.
         */
        void clear() {
            this.pageWidth = 0;
            this.pageHeight = 0;
            this.paddingLeft = 0;
            this.paddingTop = 0;
            this.paddingRight = 0;
            this.rowSpace = 0;
            this.boxBorder = new JSONObject();
            this.list = new JSONArray();
            this.horizontal = 0;
            this.skip = 0;

        }
    }

    /**
     * Calls a method declared on the SDK object's own class by name with three int arguments,
     * private or not, through reflection; getDeclaredMethod does not find inherited methods. A
     * missing method, denied access or an exception inside the call is only printed, so the caller
     * gets no sign of failure.
     */
    public void invokePrintPrivateMethod(zp_cpcl_BluetoothPrinter zpsdk, String name, int w, int h, int args3) {
        try {
            //获得这个类
            Class clazz = zpsdk.getClass();
            //获得方法，私有方法需用getDeclaredMethod，参数为方法名和参数类型
            Method m = clazz.getDeclaredMethod(name, int.class, int.class, int.class);
            //允许访问私有方法
            m.setAccessible(true);
            //执行方法
            m.invoke(zpsdk, w, h, args3);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }


    /**
     * Lays out one PrintData just as jsmethod_print does, but throws instead of replying. In place
     * of print it returns the bytes the SDK has buffered, via getPrintData. The caller keeps the
     * connection and sends the reply; this method only draws and reads the buffer back.
     */
    public byte[] getPagePrintData(zp_cpcl_BluetoothPrinter _zpsdk, PrintData printData) throws Exception {
        int pagewidth = printData.pageWidth;
        int pageheight = printData.pageHeight;
        int paddingleft = printData.paddingLeft;
        int paddingtop = printData.paddingTop;
        int paddingright = printData.paddingRight;
        int rowspace = printData.rowSpace;
        JSONArray pdata = printData.list;

        // Logs the full row array, including any base64 image data it holds.
        Log.i("打印数据", pdata.toString());


        // 未设置高度或高度为0时自动计算高度
        if (pageheight == 0) {
            // 从上间距开始，逐行累加 上间距 + 内容高度 + 下间距
            pageheight = paddingtop;
            // This estimate, the drawing loop below and both copies in jsmethod_print must agree
            // on every row height; a change to one needs the same change in the others.
            for (int i = 0; i < pdata.length(); i++) {

                JSONObject drow = pdata.optJSONObject(i);
                int _type = drow.optInt("type");
                int _mtop = drow.optInt("margintop", 0);
                int _mbottom = drow.optInt("marginbottom", rowspace);

                switch (_type) {
                    case 1://文字，固定高度48
                        pageheight = pageheight + _mtop + 48 + _mbottom;
                        break;
                    case 2://条形码
                        pageheight = pageheight + _mtop + drow.optInt("height") * 8 + _mbottom;
                        break;
                    case 3://二维码
                        // 算法：二维码高度 = (barsize *4 + 17 )* 6
                        int _barsize = drow.optInt("barsize");
                        int _qrbarwidth = (_barsize * 4 + 17) * 6;
                        pageheight = pageheight + _mtop + _qrbarwidth + _mbottom;

                        break;
                    case 4://文字块--未设置高度时取字体高度(fontsize 2：24、3：32、4：48、其他：64)
                        int _content_fontsize = drow.optInt("fontsize");
                        int _font_height;
                        if (_content_fontsize == 2) {
                            _font_height = 24;
                        } else if (_content_fontsize == 3) {
                            _font_height = 32;
                        } else if (_content_fontsize == 4) {
                            _font_height = 48;
                        } else {
                            _font_height = 64;
                        }
                        int _txtheight = drow.optInt("height", _font_height);
                        pageheight = pageheight + _mtop + _txtheight + _mbottom;
                        break;
                    case 5:// 分割线 -- 高度为 linewidth
                        pageheight = pageheight + _mtop + drow.optInt("linewidth") + _mbottom;
                        break;
                    case 6:// 图片
                        pageheight = pageheight + _mtop + drow.optInt("height") + _mbottom;
                        break;
                }
            }
        }


        // 处理围框估算高度
        JSONObject _box = printData.boxBorder;
        // Same box rule as in jsmethod_print: y + height*8 + marginbottom replaces the page height
        // only when larger.
        if (_box != null && _box.length() != 0) {

            int _boxheight = _box.optInt("y") + _box.optInt("height") * 8 + _box.optInt("marginbottom");
            pageheight = _boxheight > pageheight ? _boxheight : pageheight;
        }


        // 打印页面基础配置，设置页面宽高
        _zpsdk.pageSetup(pagewidth, pageheight);

        //绘制围框
        if (_box != null && _box.length() != 0) {
            // Drawn after pageSetup and before the rows, with the width clipped so that x + width
            // stays within pagewidth.
            int linewidth = _box.optInt("linewidth", 1);
            int x = _box.optInt("x");
            int y = _box.optInt("y");

            //围框宽度不超出页面
            int _width = _box.optInt("width") * 8;
            if (x + _width > pagewidth) {
                _width = pagewidth - x;
            }
            int _height = _box.optInt("height") * 8;
            _zpsdk.drawBox(linewidth, x, y, _width, y + _height);

        }


        // 循环遍历当前行
        int now_y = paddingtop;
        // Same running-y layout as in jsmethod_print, with the same 48-dot title width, QR
        // formula, font heights and clamps to paddingleft.
        for (int i = 0; i < pdata.length(); i++) {

            JSONObject drow = pdata.optJSONObject(i);
            int _type = drow.optInt("type");
            int _mtop = drow.optInt("margintop", 0);
            int _mbottom = drow.optInt("marginbottom", rowspace);

            // 加上上间距
            now_y += _mtop;

            switch (_type) {
                case 1://文字
                    String _title = drow.optString("title");
                    int _title_align = drow.optInt("align");
                    int _title_bold = drow.optInt("bold");

                    // 获取开始要打印的字体位置
                    /**
                     * 每个文字的宽度和高度均按48计算
                     */
                    int t_left = paddingleft;
                    if (_title_align == 1) {//居中
                        t_left = (pagewidth - _title.length() * 48) / 2;
                    } else if (_title_align == 2) {//居右
                        t_left = pagewidth - _title.length() * 48 - paddingright;
                    }
                    t_left = t_left < paddingleft ? paddingleft : t_left;

                    _zpsdk.drawText(t_left, now_y, _title, 4, 0, _title_bold, false, false, 0);

                    // 偏移高度
                    now_y = now_y + 48 + _mbottom;
                    break;
                case 2://条形码
                    String _barcode = drow.optString("barcode");
                    int _barheight = drow.optInt("height") * 8;
                    int bar_x = drow.optInt("left") + paddingleft;
                    _zpsdk.drawBarCode(bar_x, now_y, _barcode, 128, false, 3, _barheight, 0);
                    now_y = now_y + _barheight + _mbottom;
                    break;
                case 3://二维码
                    int _align2 = drow.optInt("align");//对齐方式 0=左 1=中 2=右

                    // 算法：二维码高度 = (barsize *4 + 17 )* 6
                    int _barsize = drow.optInt("barsize");
                    int _qrbarwidth = (_barsize * 4 + 17) * 6;

                    int bar_x2 = paddingleft;
                    if (_align2 == 1) {//居中
                        bar_x2 = (pagewidth - _qrbarwidth) / 2;
                    } else if (_align2 == 2) {//居右
                        bar_x2 = pagewidth - _qrbarwidth - paddingright;
                    }
                    bar_x2 = bar_x2 < paddingleft ? paddingleft : bar_x2;

                    _zpsdk.drawQrCode(bar_x2, now_y, drow.optString("barcode"), 0, _barsize, 0);
                    now_y = now_y + _qrbarwidth + _mbottom;
                    break;
                case 4://文字块
                    String _content = drow.optString("content");
                    int _content_align = drow.optInt("align");
                    int _content_bold = drow.optInt("bold");
                    int _content_fontsize = drow.optInt("fontsize");

                    boolean _printBackground = false;

                    int _font_height;
                    if (_content_fontsize == 2) {
                        _font_height = 24;
                    } else if (_content_fontsize == 3) {
                        _font_height = 32;
                    } else if (_content_fontsize == 4) {
                        _font_height = 48;
                    } else {
                        _font_height = 64;
                    }
                    /**
                     * 一个文字高度_font_height
                     * 一个文字宽度 = 一个文字的高度
                     */
                    int _txtheight = drow.optInt("height");//文字块高度，0表示按单行打印

                    int c_left = paddingleft;
                    if (_content_align == 1) {//居中
                        c_left = (pagewidth - _content.length() * _font_height) / 2;
                    } else if (_content_align == 2) {//居右
                        c_left = pagewidth - _content.length() * _font_height - paddingright;
                    }
                    c_left = c_left < paddingleft ? paddingleft : c_left;

                    // 如果高度为0，走原来的打印方法
                    if (_txtheight == 0) {
                        _zpsdk.drawText(c_left, now_y, _content, _content_fontsize, 0, _content_bold, false, false, 0);
                        now_y = now_y + _font_height + _mbottom;

                        // 如果高度不为0，走新的文字自动换行打印方法
                    } else {
                        _zpsdk.drawText(c_left, now_y, pagewidth, _txtheight, _content, _content_fontsize, 0, _content_bold, _printBackground,false);
                        now_y = now_y + _txtheight + _mbottom;
                    }

                    break;
                case 5://分割线
                    boolean _fullline = drow.optBoolean("fullline");//true=实线、false=虚线
                    int _linewidth = drow.optInt("linewidth");//线宽
                    // 目前只支持横线

                    _zpsdk.drawLine(_linewidth, paddingleft, now_y, pagewidth - paddingright - paddingleft, now_y, _fullline);
                    now_y = now_y + _linewidth + _mbottom;
                    break;
                case 6://图片
                    int _img_width = drow.optInt("width");
                    int _img_height = drow.optInt("height");
                    int _img_left = paddingleft;
                    String base64str = drow.optString("base64");
                    int _img_align = drow.optInt("align");//0=左浮动 1=居中 2=右浮动

                    try {
                        if (_img_align == 1) {//居中
                            _img_left = (pagewidth - _img_width) / 2 + paddingleft;
                        } else if (_img_align == 2) {//居右
                            _img_left = pagewidth - _img_width - paddingright;
                        }

                        _img_left = _img_left < paddingleft ? paddingleft : _img_left;
                        Bitmap _bitmap = base64ToBitmap(base64str);
                        _zpsdk.drawGraphic(_img_left, now_y, 0, 0, _bitmap);
                        now_y = now_y + _img_height + _mbottom;

                    } catch (Exception e) {
                        e.printStackTrace();
                        // The new message keeps the decoder's text after the prefix, and printV2
                        // sends exactly e.getMessage() back to the page.
                        throw new Exception("图片数据异常失败" + e.getMessage());
                    }

                    break;

            }
        }
        Log.i("_printV2", "getPrintData");
       // The buffer is read as the last step, after pageSetup, the box and every row have been
       // drawn.
       byte[] _validPrintData = getPrintData(_zpsdk, pagewidth, pageheight, printData.horizontal, printData.skip);
        Log.i("transferData", new String(_validPrintData));
        return _validPrintData;
    }

    public byte[] getPrintData(zp_cpcl_BluetoothPrinter _zpsdk, int pageWidth, int pageHeight, int horizontal, int gap) {

        // Only the first GatAllLen bytes of the array from GetAllData are copied. copyOfRange
        // would pad with zeros if that count exceeded the array length.
        byte[] _printData = _zpsdk.GetAllData();
        int _printDataLength = _zpsdk.GatAllLen();
        return Arrays.copyOfRange(_printData, 0, _printDataLength);


    }


    // 传入十六进制字符串，返回Byte[]
    public static byte[] toBytes(String str) {
        byte[] bytes;
        // Null, empty or whitespace-only input gives an empty array, which writeToDevice turns
        // into zero writes.
        if (str == null || str.trim().equals("")) {
            bytes = new byte[0];
        } else {
            // Two hex digits make one byte: 0aff gives {10, -1}, because parseInt yields 255 and
            // the cast wraps it. An odd length drops the last digit, and a pair that is not hex
            // throws NumberFormatException.
            bytes = new byte[str.length() / 2];
            for (int i = 0; i < str.length() / 2; i++) {
                String subStr = str.substring(i * 2, i * 2 + 2);
                bytes[i] = (byte) Integer.parseInt(subStr, 16);
            }
        }
        return bytes;
    }

    public static String bytesToHexFun(byte[] bytes) {
        // Masking with 0xff turns each signed byte into 0 to 255, so %02x always yields two
        // lowercase digits: -1 becomes ff and 10 becomes 0a. The builder is sized for exactly two
        // characters per byte.
        StringBuilder buf = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) { // 使用String的format方法进行转换
            buf.append(String.format("%02x", b & 0xff));
        }
        return buf.toString();
    }


    /**
     * Writes writeData to the open link in order, sendMaxLength bytes at a time, and pauses
     * waitTime ms after every slice, the last one included.
     */
    public Boolean writeToDevice(zp_cpcl_BluetoothPrinter _zpsdk, byte[] writeData, int sendMaxLength) {

        // 循环间隔单位时间(ms)
        int waitTime = 10;
        // 数据长度
        int _dataLength = writeData.length;

        Log.e("_dataLength", _dataLength + "");

        // 需要发送次数
        int _repeatTimes = (_dataLength + sendMaxLength - 1) / sendMaxLength;

        Log.e("_repeatTimes", _repeatTimes + "");

        // 累加次数
        int _time = 0;
        // The whole payload is hex-encoded for the log once, before any slice is written.
        Log.i("transferData", bytesToHexFun(writeData));
        // The loop writes _repeatTimes slices; the last one ends with the data.
        while (_repeatTimes > _time) {
            //发送区间数据
            byte[] _singleTimeData = Arrays.copyOfRange(writeData, _time * sendMaxLength, Math.min((_time + 1) * sendMaxLength, _dataLength));
            Log.e("_repeatTimes", _repeatTimes + "");
            Log.e("_time", _time + "");
            // Write is given each slice as its own array. The slice end above is capped at the
            // data length with Math.min, so the last slice comes out shorter instead of padded
            // with zeros.
            _zpsdk.Write(_singleTimeData);
            Log.e("数据传输", "data" + _singleTimeData.toString());
            //休眠10ms
            try {
                // An interrupt during the pause is printed, and the loop goes on to the next
                // slice, so an interrupt does not stop sending.
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            _time += 1;
        }
        // The loop only exits once _time reaches _repeatTimes, so this returns true whenever the
        // loop completes.
        return _repeatTimes <= _time;
    }

    // 直接发送十六进制数据打印
    public void jsmethod_printData(UZModuleContext moduleContext) {
        // Sends raw printer bytes given as a hex string, with no page layout. The page supplies
        // address, data and, optionally, send_max.
        String address = moduleContext.optString("address");
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        Context _context = context();
        // Log.e with a null message throws, so this relies on optString giving an empty string,
        // never null, for a missing key.
        Log.e("----address", address);
        // Connecting, writing and the reply run on a new thread, so this method returns at once.
        // The context is captured before the thread starts, and the SDK object is made inside it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                zp_cpcl_BluetoothPrinter _zpsdk = new zp_cpcl_BluetoothPrinter(_context);
                //打开与打印机的通讯
                Boolean _isConnect = _zpsdk.connect(address);
                if (_isConnect) {
                    String data = moduleContext.optString("data");
                    Log.e("----data", data);
                    Boolean _writeResult;
                    try {
                        byte[] bytes = toBytes(data);
                        Log.e("----data array", new String(bytes));

                        // The "send_max" value sets the slice size and defaults to 150. Data that
                        // is not hex, or a send_max of 0, which throws in writeToDevice, fails
                        // the print.
                        int _sendMaxLength = moduleContext.optInt("send_max", 150);
                        Log.e("_sendMaxLength", _sendMaxLength + "");

                        _writeResult = writeToDevice(_zpsdk, bytes, _sendMaxLength);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        _writeResult = false;
                    }
                    // On success the thread waits another 10 ms after the last slice's own pause,
                    // then disconnects and replies status true. On both outcomes the link is
                    // closed before the reply is sent.
                    if (_writeResult) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        _zpsdk.disconnect();//关闭接口
                        try {
                            ret.put("status", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.success(ret, true);
                    } else {
                        _zpsdk.disconnect();//关闭接口
                        try {
                            ret.put("status", false);
                            err.put("msg", "打印失败");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        moduleContext.error(ret, err, true);
                    }
                    // 蓝牙连接出错
                } else {
                    try {
                        ret.put("status", false);
                        err.put("msg", "打印机连接失败");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.error(ret, err, true);
                }

            }
        });
        thread.start();
    }
}
