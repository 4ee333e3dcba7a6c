package com.dw.uniplugin_notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SDForegroundService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Started with startForegroundService from O, so it must go to the foreground, with the
            // listener's notification.
            startForeground(1, SDNotificationService.createForegroundNotification(this));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
