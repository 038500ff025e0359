/*
 * Turns Bluetooth adapter state-change broadcasts into "state" callbacks to a page listener that
 * is set through setListener. Connect, disconnect and other actions are received but send nothing.
 */
package com.dorrobex.uzble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;

public class BleStateReceiver extends BroadcastReceiver {

	/**
	 * Stays null until setListener is called; stateCallback drops every event while it is null.
	 */
	private UZModuleContext uzModuleContext;

	public void setListener(UZModuleContext listen) {
		this.uzModuleContext = listen;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;
		switch (action) {
		case BluetoothAdapter.ACTION_STATE_CHANGED:
			// 蓝牙状态改变
			int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			// Only the four listed states send a callback. Any other value, including the default
			// 0 used when the extra is missing, is ignored.
			switch (blueState) {
			case BluetoothAdapter.STATE_OFF:
				stateCallback("poweredOff");
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				stateCallback("turningOff");
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				stateCallback("turningOn");
				break;
			case BluetoothAdapter.STATE_ON:
				stateCallback("poweredOn");
				break;
			}
			break;
		case BluetoothDevice.ACTION_ACL_CONNECTED:
			// 连接
			break;
		case BluetoothDevice.ACTION_ACL_DISCONNECTED:
			// 断开
			break;
		default:
			break;
		}
	}

	public void stateCallback(String state) {
		if (uzModuleContext != null) {
			HashMap<String, Object> parHashMap = new HashMap<String, Object>(3);
			parHashMap.put("state", state);
			MouleUtil.succes(uzModuleContext, parHashMap, false);
		}
	}

}
