package com.dorrobex.uzble;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;

import org.json.JSONObject;

public class MouleUtil {

	/**
	 * Sends the map as the call's success JSON.
	 */
	public static void succes(UZModuleContext uzModuleContext, HashMap<String, Object> map, boolean delete) {
		// The map becomes the success JSON. delete is passed to success unchanged.
		uzModuleContext.success(new JSONObject(map), delete);
	}
}
