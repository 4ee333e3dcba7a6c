/*
 * Drives the plugin through a host's lifetime under Robolectric and prints what the shadows
 * recorded at each step, with no assertions, so it shows behaviour without checking it. One
 * Application, one page Activity, one module and one listener service carry state from step to
 * step. Order matters: getNextStartedService and getNextStartedActivityForResult pop queued
 * intents, the settings request code popped on opening is the one fed back to onActivityResult,
 * and the listener is built from the intent that result starts.
 */
package com.dw.uniplugin_notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

/**
 * The uni-app host's part, played under Robolectric: app start, a page that binds the module and
 * calls it from JS, the user granting listener access, and Android running the listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeechEngine.class)
public class HostExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        SDNotificationAppProxy hook = new SDNotificationAppProxy();
        hook.onCreate(app);
        System.out.println("app start, pure-client mode " + SettingUtils.getInstance().isEnablePureClientMode()
                + ": started " + shadowOf(app).getNextStartedService());
        SettingUtils.getInstance().setEnablePureClientMode(true);
        // Each start is followed by a pop of the next started service, so the intent kept after
        // this second start is the one this start launched.
        hook.onCreate(app);
        Intent keepAlive = shadowOf(app).getNextStartedService();
        System.out.println("app start, pure-client mode " + SettingUtils.getInstance().isEnablePureClientMode() + ": started " + keepAlive);
        // Built from the popped intent and run through create and startCommand, as the system does
        // after startService, so the shadow has a foreground notification to report.
        SDForegroundService foreground = Robolectric.buildService(SDForegroundService.class, keepAlive).create().startCommand(0, 1).get();
        System.out.println("keep-alive service foreground: id " + shadowOf(foreground).getLastForegroundNotificationId()
                + ", " + shadowOf(foreground).getLastForegroundNotification());

        Activity page = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        ShadowActivity shadowPage = shadowOf(page);
        SDNotificationModule module = new SDNotificationModule();
        // Bound by hand as the host would bind it; WXSDKInstance here only carries the Activity,
        // which the module reaches as its context.
        module.mWXSDKInstance = new WXSDKInstance(page);

        module.getNotificationService(data -> System.out.println("JS getNotificationService: " + data));
        module.startNotificationService();
        // Without the listener grants, start opens the listener settings for result; the request
        // code is kept to feed back once access is granted.
        ShadowActivity.IntentForResult settings = shadowPage.getNextStartedActivityForResult();
        System.out.println("JS startNotificationService: opened " + settings.intent.getAction() + " for result " + settings.requestCode);

        ComponentName listener = new ComponentName(page, SDNotificationService.class);
        // The two grants a user's consent leaves: the secure setting naming the listener
        // component, which NotificationManagerCompat splits on colons into enabled packages, and
        // the NotificationManager grant for the component itself.
        Settings.Secure.putString(page.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        shadowOf(page.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(listener, true);
        module.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        // Popped now because the settings result is what starts the listener; this intent later
        // builds the listener service.
        Intent listenerStart = shadowPage.getNextStartedService();
        System.out.println("user granted access, result 1001: started " + listenerStart);
        module.getNotificationService(data -> System.out.println("JS getNotificationService: " + data));
        module.startNotificationService();
        System.out.println("JS startNotificationService again: started " + shadowPage.getNextStartedService()
                + ", listener component state " + page.getPackageManager().getComponentEnabledSetting(listener));

        System.out.println("JS getAvailableLanguages before the engine: " + Arrays.toString(module.getAvailableLanguages()));
        module.startAudio("语音播报测试", 1.2f, 0.8f);
        TextToSpeech engine = module.getTextToSpeech();
        // Runs the onInit that ShadowSpeechEngine posted when the engine was made; before it,
        // speak answers ERROR and records nothing, so the text printed next can only come from
        // speech issued after init.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("JS startAudio: engine ready, spoke \"" + shadowOf(engine).getLastSpokenText() + "\"");
        module.stopAudio();
        System.out.println("JS stopAudio: engine stopped " + shadowOf(engine).isStopped());
        // US and UK share the language en, so the printout shows how two locales of one language
        // come back.
        for (Locale locale : new Locale[]{Locale.US, Locale.UK, Locale.SIMPLIFIED_CHINESE}) {
            ShadowTextToSpeech.addVoice(new Voice(locale.toString(), locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        }
        System.out.println("JS getAvailableLanguages: " + Arrays.toString(module.getAvailableLanguages()));

        module.postTestNotification();
        Notification posted = shadowOf(page.getSystemService(NotificationManager.class)).getNotification(1);
        System.out.println("JS postTestNotification: channel " + posted.getChannelId() + ", title "
                + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + ", flags " + posted.flags);

        SDNotificationService service = Robolectric.buildService(SDNotificationService.class, listenerStart).create().get();
        System.out.println("listener created: foreground id " + shadowOf(service).getLastForegroundNotificationId());
        // getLastTextToSpeechInstance gives the engine constructed last, so it is read after the
        // listener is created to reach an engine that service makes rather than the module's.
        ShadowTextToSpeech listenerEngine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        for (String poster : new String[]{"com.yilaimi.merchant", "com.example.chat"}) {
            Notification notification = new Notification();
            notification.tickerText = "收款到账100元";
            ApplicationInfo appInfo = new ApplicationInfo();
            appInfo.packageName = poster;
            notification.extras.putParcelable("android.appInfo", appInfo);
            // Cleared before each post so a post that speaks nothing prints null instead of the
            // previous text.
            listenerEngine.clearLastSpokenText();
            // Package, id 7, no tag, uid and pid 0, this process's user, no group key, post time
            // 0; the poster also rides in the android.appInfo extra.
            service.onNotificationPosted(new StatusBarNotification(poster, poster, 7, null, 0, 0, notification, Process.myUserHandle(), null, 0));
            System.out.println("notification from " + poster + ": spoke " + listenerEngine.getLastSpokenText());
        }
        service.onListenerDisconnected();
        System.out.println("listener disconnected: rebind requests " + ShadowNotificationListenerService.getRebindRequestCount());
        service.onDestroy();
        System.out.println("listener destroyed: engine shut down " + listenerEngine.isShutdown());
    }
}
