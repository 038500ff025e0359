package com.dorrobex.uzble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * Reports the Bluetooth adapter's state changes to the page.
 */
public class UzBle extends UZModule {

	private BleStateReceiver bleStateReceiver;

	public UzBle(UZWebView webView) {
		super(webView);
	}

	/**
	 * Each state change gives one {"state": ...} callback; a later call takes the callback over.
	 */
	public void jsmethod_listenState(UZModuleContext moduleContext) {
		// The receiver is registered once per module. Later calls only swap the listener.
		if (bleStateReceiver == null) {
			bleStateReceiver = new BleStateReceiver();
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			context().registerReceiver(bleStateReceiver, filter);
		}
		bleStateReceiver.setListener(moduleContext);
	}

	@Override
	protected void onClean() {
		// Nulling the field lets a later listenState register again. Nothing happens if
		// listenState never ran.
		if (bleStateReceiver != null) {
			context().unregisterReceiver(bleStateReceiver);
			bleStateReceiver = null;
		}
	}
}
