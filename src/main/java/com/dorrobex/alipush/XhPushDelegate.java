/*
 * Starts the push service when the host app is created. In the main process it sets up a
 * notification channel and then the cloud channel, both under the module name aliPush. The
 * activity hooks do nothing, and supportMulti returns true.
 */
package com.dorrobex.alipush;

import android.app.Activity;
import android.content.Context;

import com.alibaba.sdk.android.push.common.util.AppInfoUtil;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

public class XhPushDelegate extends ApplicationDelegate {
    private static String modulename = "aliPush";

    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {

        // Other processes of the app skip both setup calls.
        if (AppInfoUtil.isMainProcess(context)) {
            AliPushRegister.getInstance().createNotificationChannel(context, modulename, appInfo);
            AliPushRegister.getInstance().initCloudChannel(context, modulename, appInfo);
        }
    }

    @Override
    public void onActivityResume(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityPause(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo) {

    }

    @Override
    public boolean supportMulti() {
        return true;
    }
}
