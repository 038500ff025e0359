package com.uzmap.pkg.uzcore;

import com.uzmap.pkg.uzapp.UZApplication;

/**
 * Stand-in for the APICloud engine's resource lookup: the app's resource ids by name.
 */
public class UZResourcesIDFinder {

    /**
     * The id of the app's raw resource with this name, 0 when there is none.
     */
    public static int getResRawID(String name) {
        UZApplication app = UZApplication.instance();
        return app.getResources().getIdentifier(name, "raw", app.getPackageName());
    }
}
