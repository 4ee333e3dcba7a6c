/*
 * Checks the app-start hook: it launches the keep-alive service only with the pure-client setting
 * on, that service goes to the foreground, and the setting store reads back what was written.
 */
package com.dw.uniplugin_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class SDNotificationAppProxyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * initInfoShare comes before getInstance so the store is set up on this Application; returns
     * the next started service, or null when the hook launched none.
     */
    private Intent startWithPureClientMode(boolean on) {
        SettingUtils.initInfoShare(app);
        SettingUtils.getInstance().setEnablePureClientMode(on);
        new SDNotificationAppProxy().onCreate(app);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void hookStartsKeepAliveServiceOnlyInPureClientMode() {
        assertNull(startWithPureClientMode(false));
        Intent started = startWithPureClientMode(true);
        assertEquals(SDForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("START", started.getAction());
    }

    @Test
    public void keepAliveServiceGoesToForeground() {
        Intent started = startWithPureClientMode(true);
        // startCommand(0, 1) passes no flags and start id 1, completing the lifecycle the system
        // runs after startService before the foreground notification is checked.
        SDForegroundService service = Robolectric.buildService(SDForegroundService.class, started).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertEquals("NotificationService", shadow.getLastForegroundNotification().getChannelId());
    }

    @Test
    public void settingsAreReadBackFromTheStore() {
        SettingUtils.initInfoShare(app);
        SettingUtils.getInstance().setEnablePureClientMode(true);
        // The two flags get opposite values, so a store that answered one value for both keys
        // would fail.
        SettingUtils.getInstance().setEnableCactus(false);
        assertTrue(SettingUtils.getInstance().isEnablePureClientMode());
        assertFalse(SettingUtils.getInstance().isEnableCactus());
    }
}
