/*
 * Keeps two boolean settings, pure-client mode and key_cactus, in a private SharedPreferences file
 * shared across the process. initInfoShare must run before any getter or setter, because they all
 * read the static settingShare it sets; later calls keep the first store they opened. getInstance
 * returns one instance, created lazily through a holder class.
 */
package com.dw.uniplugin_notification;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingUtils {

    public static SettingUtils getInstance() {
        return SDSettingUtilsHolder.INSTANCE;
    }

    private static class SDSettingUtilsHolder {
        private static final SettingUtils INSTANCE = new SettingUtils();
    }

    private SettingUtils() {
    }

    public static void initInfoShare(Context context) {
        if (settingShare == null) {
            settingShare = context.getSharedPreferences("setting_app_info", Context.MODE_PRIVATE);
        }
    }

    private static SharedPreferences settingShare;

    private boolean enablePureClientMode;

    private static final String key_pure_client = "key_pure_client";

    public boolean isEnablePureClientMode() {
        return settingShare.getBoolean(key_pure_client, false);
    }

    public void setEnablePureClientMode(boolean pureClient) {
        this.enablePureClientMode = pureClient;
        // commit writes synchronously, and the getters read the store rather than this field.
        settingShare.edit().putBoolean(key_pure_client, pureClient).commit();
    }


    private boolean enableCactus;

    private static final String key_cactus = "key_cactus";

    public boolean isEnableCactus() {
        return settingShare.getBoolean(key_cactus, false);
    }

    public void setEnableCactus(boolean cactus) {
        this.enableCactus = cactus;
        settingShare.edit().putBoolean(key_cactus, cactus).commit();
    }

}
