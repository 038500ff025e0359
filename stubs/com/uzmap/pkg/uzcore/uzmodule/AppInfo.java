package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the APICloud engine's app config: the feature params of config.xml, as
 * {"feature": {"param": "value"}}.
 */
public class AppInfo {

    private final JSONObject features;

    public AppInfo(JSONObject features) {
        this.features = features;
    }

    /**
     * The param's value, null when the feature or the param is absent.
     */
    public String getFeatureValue(String feature, String key) {
        JSONObject params = features.optJSONObject(feature);
        return params == null ? null : params.optString(key, null);
    }
}
