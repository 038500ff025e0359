package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzapp.UZApplication;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's call context: the params that the page passed to one module
 * call, and the page's callback function for it.
 */
public class UZModuleContext {

    /**
     * The page's callback function: ret, and err when the call failed (null on success).
     */
    public interface Callback {
        void onResult(JSONObject ret, JSONObject err);
    }

    private final JSONObject params;
    private final Callback callback;
    private boolean deleted;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    /**
     * fs:// is the app's files folder and cache:// its cache folder; other paths stay as given.
     */
    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return new File(UZApplication.instance().getFilesDir(), path.substring(5)).getPath();
        }
        if (path.startsWith("cache://")) {
            return new File(UZApplication.instance().getCacheDir(), path.substring(8)).getPath();
        }
        return path;
    }

    /**
     * With delete set, the page's callback is dropped after this call, as the engine does, and
     * later results of the call reach nobody.
     */
    public void success(JSONObject ret, boolean delete) {
        callback(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback(ret, err, delete);
    }

    private synchronized void callback(JSONObject ret, JSONObject err, boolean delete) {
        if (deleted) {
            return;
        }
        deleted = delete;
        callback.onResult(ret, err);
    }
}
