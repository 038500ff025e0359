package com.uzmap.pkg.uzcore;

import com.uzmap.pkg.uzapp.UZApplication;

/**
 * Stand-in for the APICloud engine's utilities: the members the modules call.
 */
public class UZCoreUtil {

    /**
     * The app's label.
     */
    public static String getAppName() {
        UZApplication app = UZApplication.instance();
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }
}
