/*
 * Feeds notifications straight into a created listener service and checks what it speaks: the
 * merchant package only, not a one-character ticker, the ticker first and the android.text extra
 * as fallback, plus the foreground start and a rebind on disconnect. No ShadowSpeechEngine is
 * configured here, so Robolectric's plain ShadowTextToSpeech records speech without waiting on the
 * main looper.
 */
package com.dw.uniplugin_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SDNotificationServiceTest {
    private SDNotificationService service;

    @Before
    public void createService() {
        service = Robolectric.buildService(SDNotificationService.class).create().get();
    }

    /**
     * Returns the last text recorded by the most recently made engine, or null if none; that value
     * carries over between calls within one test, so a null check after a spoken post would not
     * hold.
     */
    private String spokenAfterPosting(String packageName, String ticker, String text) {
        Notification notification = new Notification();
        notification.tickerText = ticker;
        ApplicationInfo poster = new ApplicationInfo();
        poster.packageName = packageName;
        // The poster's package travels in the android.appInfo extra as well as in the
        // StatusBarNotification.
        notification.extras.putParcelable("android.appInfo", poster);
        notification.extras.putCharSequence("android.text", text);
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, 7, null, 0, 0, notification, Process.myUserHandle(), null, 0));
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void listenerRunsInForegroundAndSpeaksMerchantTicker() {
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("收款100元", spokenAfterPosting("com.yilaimi.merchant", "收款100元", "other"));
    }

    @Test
    public void otherPackagesAndOneCharacterTextsAreNotSpoken() {
        assertNull(spokenAfterPosting("com.example.chat", "收款100元", null));
        assertNull(spokenAfterPosting("com.yilaimi.merchant", "1", null));
    }

    @Test
    public void textFallsBackToAndroidTextExtra() {
        assertEquals("到账5元", spokenAfterPosting("com.yilaimi.merchant", null, "到账5元"));
    }

    @Test
    public void disconnectedListenerAsksForRebind() {
        // The count comes from a static method, so the check is relative to its value before the
        // call.
        int before = ShadowNotificationListenerService.getRebindRequestCount();
        service.onListenerDisconnected();
        assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }
}
