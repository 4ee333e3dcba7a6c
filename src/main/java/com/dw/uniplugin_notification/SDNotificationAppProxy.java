/*
 * At application start, loads the shared settings store and, only when the pure-client flag saved
 * there is true, starts SDForegroundService with action START, as a foreground service from
 * Android O and as a plain service on older versions.
 */
package com.dw.uniplugin_notification;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class SDNotificationAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        // Has to come first, because every SettingUtils getter reads the store that this call
        // opens.
        SettingUtils.initInfoShare(application.getApplicationContext());
        if (!SettingUtils.getInstance().isEnablePureClientMode()) {
            return;
        }
        Intent intent = new Intent(application.getApplicationContext(), SDForegroundService.class);
        intent.setAction("START");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.startForegroundService(intent);
        } else {
            application.startService(intent);
        }


        SettingUtils.getInstance().isEnableCactus();
    }

    @Override
    public void onSubProcessCreate(Application application) {
    }
}
