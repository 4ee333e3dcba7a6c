package com.dw.uniplugin_notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SDForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
