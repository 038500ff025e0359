package com.uzmap.pkg.uzapp;

import android.app.Application;

/**
 * Stand-in for the APICloud engine's Application (the engine is a host program, not rebuilt here):
 * it only makes itself reachable through instance().
 */
public class UZApplication extends Application {

    private static UZApplication instance;

    public static UZApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
