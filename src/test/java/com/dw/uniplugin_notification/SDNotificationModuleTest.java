/*
 * Checks the module's JS methods against a page Activity: settings or listener start depending on
 * which grants exist, the settings result, speech through ShadowSpeechEngine, the engine's
 * languages, and the test notification. Each test gets a fresh Activity and module from
 * bindModule, and grants are written only through grantAccess.
 */
package com.dw.uniplugin_notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeechEngine.class)
public class SDNotificationModuleTest {
    private Activity activity;
    private ShadowActivity page;
    private SDNotificationModule module;
    private ComponentName listener;

    @Before
    public void bindModule() {
        activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        page = shadowOf(activity);
        module = new SDNotificationModule();
        // Set by hand as the host would bind it; WXSDKInstance here only carries the Activity as
        // context.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        listener = new ComponentName(activity, SDNotificationService.class);
    }

    /** What the user's grant in the system settings does; the component grant is checked apart. */
    private void grantAccess(boolean component) {
        // NotificationManagerCompat reads this setting, splitting on colons and unflattening each
        // entry into an enabled package; with component false only this half of the grant exists.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(listener, component);
    }

    private Object codeReported() {
        Object[] result = new Object[1];
        // Relies on the module invoking the callback before returning: otherwise result stays null
        // and the get call below throws a NullPointerException.
        module.getNotificationService(data -> result[0] = data);
        return ((JSONObject) result[0]).get("code");
    }

    @Test
    public void withoutAccessStartOpensListenerSettings() {
        module.startNotificationService();
        ShadowActivity.IntentForResult opened = page.getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", opened.intent.getAction());
        assertEquals(1001, opened.requestCode);
        assertNull(page.getNextStartedService());
        assertEquals(-1, codeReported());
    }

    @Test
    public void withAccessButNoGrantStartStartsListener() {
        grantAccess(false);
        module.startNotificationService();
        assertEquals(SDNotificationService.class.getName(), page.getNextStartedService().getComponent().getClassName());
        // Package access alone reports -1 even though the listener is started, the same code as
        // with no access.
        assertEquals(-1, codeReported());
    }

    @Test
    public void withAccessAndGrantStartTogglesListenerComponent() {
        grantAccess(true);
        module.startNotificationService();
        assertNull(page.getNextStartedService());
        // With both grants the listener is not started directly; the component ends up enabled and
        // the code is 0.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager().getComponentEnabledSetting(listener));
        assertEquals(0, codeReported());
    }

    @Test
    public void settingsResultStartsListenerOnlyOnceAccessIsGranted() {
        // Before any grant a settings result starts nothing, so merely returning from settings is
        // not taken as consent.
        module.onActivityResult(1001, Activity.RESULT_OK, null);
        assertNull(page.getNextStartedService());
        grantAccess(true);
        module.onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals(SDNotificationService.class.getName(), page.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startAudioSpeaksOnceEngineIsReadyAndStopAudioStops() {
        module.startAudio("收款100元", 1.2f, 0.8f);
        TextToSpeech engine = module.getTextToSpeech();
        // Until the looper runs, ShadowSpeechEngine's speak answers ERROR and records nothing, so
        // the text can only arrive through speech issued after onInit.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("收款100元", shadowOf(engine).getLastSpokenText());
        // TextToSpeech keeps setPitch and setSpeechRate as hundredths in its private mParams
        // bundle: 1.2 becomes 120 and 0.8 becomes 80.
        Bundle params = ReflectionHelpers.getField(engine, "mParams");
        assertEquals(120, params.getInt("pitch"));
        assertEquals(80, params.getInt("rate"));
        module.stopAudio();
        assertTrue(shadowOf(engine).isStopped());
    }

    @Test
    public void availableLanguagesAreTheEnginesLanguageCodes() {
        ShadowTextToSpeech.addVoice(new Voice("us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("zh", Locale.SIMPLIFIED_CHINESE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        // The engine is not bound yet, so ShadowSpeechEngine returns null, which the module has to
        // turn into an empty array.
        assertEquals(0, module.getAvailableLanguages().length);
        shadowOf(Looper.getMainLooper()).idle();
        String[] languages = module.getAvailableLanguages();
        // Sorted because the languages come from a set with no fixed order; US gives en and
        // SIMPLIFIED_CHINESE gives zh.
        Arrays.sort(languages);
        assertArrayEquals(new String[]{"en", "zh"}, languages);
    }

    @Test
    public void testNotificationOpensHostAndCannotBeCleared() {
        module.postTestNotification();
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("NotificationService", posted.getChannelId());
        // The whole flags value is compared, so FLAG_NO_CLEAR must be the only flag set.
        assertEquals(Notification.FLAG_NO_CLEAR, posted.flags);
        assertEquals(R.mipmap.notification_icon, posted.getSmallIcon().getResId());
        // The content intent is read back from the PendingIntent's saved Intent and must target
        // the host entry Activity.
        assertEquals(PandoraEntry.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
