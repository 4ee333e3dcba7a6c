/*
 * Acts as the app's notification listener: once the user grants listener access, the system binds
 * it, and onNotificationPosted receives each new notification. For each notification it picks a
 * text from one of three places, in order: the ticker text, the "text" entry that getNotiInfo
 * pulls from the content view by reflection, and the android.text extra. That text is spoken with
 * the service's own TextToSpeech engine only when the posting app has one fixed package name.
 * onCreate moves the service to the foreground with the notification from
 * createForegroundNotification, which SDForegroundService also uses, and creates the engine that
 * startAuto reads later. When the listener disconnects, it asks the system to rebind it.
 */
package com.dw.uniplugin_notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SDNotificationService extends NotificationListenerService {

    public static final String TAG = "tst";

    public SDNotificationService() {
        Log.d(TAG, "SDNotificationService: ------> init");
    }

    /**
     * Created in onCreate and shut down in onDestroy; it is null before onCreate runs.
     */
    private TextToSpeech textToSpeech = null;


    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Uses notification ID 1. This runs in onCreate because a service started with
            // startForegroundService must call startForeground soon after it starts.
            startForeground(1, createForegroundNotification(this));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        initTTS();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate makes a new engine, so this one's connection is released here.
        textToSpeech.shutdown();
    }




    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        //通知断开连接，手动重新绑定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // requestRebind exists only from API 24, so on older versions this method does nothing
            // beyond the superclass call.
            requestRebind(new ComponentName(this, SDNotificationService.class));
        }
    }




    // 新通知的回调
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //可通过 notification 的flags或类别进行过滤
            //Notification.FLAG_ONGOING_EVENT  正在进行的通知，比如音乐播放，后台下载等
            Bundle extras = sbn.getNotification().extras;
            try {
                // If the android.appInfo extra is absent, reading packageName throws, and the
                // catch below ends the handling of this notification.
                ApplicationInfo appInfo = (ApplicationInfo) extras.get("android.appInfo");
                Log.d(TAG, "onNotificationPosted: ---> " + appInfo.packageName);


                String notifyData = null ;
                // When ticker text is set, it is used as it is, and the two later sources are not
                // consulted.
                if(sbn.getNotification().tickerText != null){
                    notifyData = String.valueOf(sbn.getNotification().tickerText);
                    Log.d(TAG, "onNotificationPosted: 1---> " + notifyData);
                }
                if (notifyData == null) {
                    // getNotiInfo gives null for a notification without a content view, and in
                    // that case the extras fallback below is tried.
                    Map<String, Object> info = getNotiInfo(sbn.getNotification());
                    Log.d(TAG, "onNotificationPosted: 2---> " + info);
                    // A map without a "text" key, meaning fewer than two typed actions, leaves
                    // notifyData null.
                    if (info != null)
                    if (info.containsKey("text")){
                        notifyData = String.valueOf(info.get("text"));
                    }
                    Log.d(TAG, "onNotificationPosted: 3---> " + notifyData);
                }


                if(notifyData == null){
                    // Logs every non-null extra before falling back to the android.text value.
                    for (String key : extras.keySet()) {
                        Object o = extras.get(key);
                        if (o != null) {
                            Log.d(TAG, "onNotificationPosted 11: ----> " + key + "  : " + o.toString());
                        }
                    }
                    CharSequence notifyDataCs = extras.getCharSequence("android.text");
                    if(notifyDataCs != null){
                        notifyData = String.valueOf(notifyDataCs);
                    }
                }

                Log.d(TAG, "onNotificationPosted: 4---> " + notifyData);
                // A null text, or a text of exactly one character, is not spoken; an empty string
                // does not stop here.
                if (notifyData == null || notifyData.length() == 1) {
                    return;
                }


                // Only notifications from this one package are spoken; all others end here after
                // logging.
                if(appInfo.packageName.equals("com.yilaimi.merchant")){
                    startAuto(notifyData);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also runs after an exception is caught, but not after the early return above.
            Log.d(TAG, "onNotificationPosted: ------> " + extras.keySet().size());

        }
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        //通知被移除
        super.onNotificationRemoved(sbn);
    }


    /**
     * Reads the private mActions list of the notification's RemoteViews by reflection. For each
     * action object that has a field named type, it records that action's value field: the first
     * under "title", the second under "text", and later ones under their index as a string, such
     * as "2". Actions without a type field are skipped and do not advance the index. A missing
     * title or text value becomes an empty string, while later missing values stay null. Any
     * reflection failure is logged and the method returns null.
     */
    private Map<String, Object> getNotiInfo(Notification notification) {
        if (null == notification) {
            return null;
        }
        RemoteViews views = notification.contentView;
        if (views == null) {
            return null;
        }

        Class secretClass = views.getClass();
        try {
            Map<String, Object> text = new HashMap<>();

            // Only fields declared on the runtime class of the view object are searched, not those
            // of its superclasses.
            Field outerFields[] = secretClass.getDeclaredFields();
            for (int i = 0; i < outerFields.length; i++) {
                if (!outerFields[i].getName().equals("mActions")) continue;

                outerFields[i].setAccessible(true);

                ArrayList<Object> actions = (ArrayList<Object>) outerFields[i]
                        .get(views);
                int param = 0;
                for (Object action : actions) {
                    Object value = null;
                    Integer type = null;
                    // Searches only the action's own class, so a value or type field declared on a
                    // superclass is not found.
                    Field innerFields[] = action.getClass().getDeclaredFields();
                    for (Field field : innerFields) {
                        field.setAccessible(true);
                        if (field.getName().equals("value")) {
                            value = field.get(action);
                        } else if (field.getName().equals("type")) {
                            type = field.getInt(action);
                        }
                    }
                    // Example: actions A(type, "Shop"), B(no type) and C(type, "Paid 5") give
                    // {title=Shop, text=Paid 5}.
                    if (type != null) {
                        if (param == 0) {
                            text.put("title", value == null ? "" : value.toString());
                        } else if (param == 1) {
                            text.put("text", value == null ? "" : value.toString());
                        } else {
                            text.put(Integer.toString(param), value == null ? null : value.toString());
                        }
                        param++;
                    }
                }
            }

            return text;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }





    /**
     * Pitch and rate are set to 1.0 here. Simplified Chinese is set after US, so it is the
     * language in effect whenever the engine supports it.
     */
    private void initTTS() {
        //实例化自带语音对象
        textToSpeech = new TextToSpeech(
                this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    //设置音调，值越大声音尖锐（女生），越小则变浑厚（男声）。
                    textToSpeech.setPitch(1.0f);
                    //设置语速
                    textToSpeech.setSpeechRate(1.0f);
                    //设置播放语音
                    int supported = textToSpeech.setLanguage(Locale.US);      //方法用来判断是否支持下列语言
                    int supported_ch = textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    Log.i("zhh_tts", "US支持否？--》" + (supported == TextToSpeech.LANG_MISSING_DATA || supported == TextToSpeech.LANG_NOT_SUPPORTED)
                            + "\n" + "zh-CN支持否》--》" + (supported_ch == TextToSpeech.LANG_MISSING_DATA || supported_ch == TextToSpeech.LANG_NOT_SUPPORTED));


                }
            }
        });
    }


    //通知内容自动播报处理
    private void startAuto(String data) {
        // speak is called whether or not onInit has succeeded, and any exception it throws is
        // caught and ignored, so a failed announcement stays silent.
        String word = toUtf8(data);
        Log.d(TAG, "startAuto: -----> " + word);
        try {
            // These values replace onInit's 1.0 settings from the first announcement on, and they
            // apply to every later announcement as well.
            textToSpeech.setPitch(0.9f);
            textToSpeech.setSpeechRate(0.7f);
            // QUEUE_FLUSH drops anything still being spoken, so a notification that arrives
            // mid-sentence cuts off the one before it.
            textToSpeech.speak(word, TextToSpeech.QUEUE_FLUSH, null);

        } catch (Exception e) {
        }
    }

    /**
     * 根据不同的系统版本创建不同的通知
     *
     * @return
     * @throws ClassNotFoundException
     */
    static Notification createForegroundNotification(Context context) throws ClassNotFoundException {
        // The channel ID and notification content match the module's, so both post to the same
        // channel. SDForegroundService goes to the foreground with it too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //创建重要性等级为HIGH的通道
            NotificationChannel channel = new NotificationChannel("NotificationService", "语音播放", NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.BLUE);
            // With VISIBILITY_PRIVATE, only a redacted form of notifications on this channel shows
            // on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        try {
            //点击通知栏返回该App的intent
            Intent nfIntent = new Intent(context, Class.forName("io.dcloud.PandoraEntry"));
            // Request code 0 with flags 0. The system hands back an existing PendingIntent when
            // the intent and request code match.
            PendingIntent pi = PendingIntent.getActivity(context, 0, nfIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "NotificationService")
                    .setContentTitle("语音播报")
                    .setContentText("为保持语音播报流畅,勿关闭此服务")
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setContentIntent(pi)
                    .setWhen(System.currentTimeMillis());
            return builder.build();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }



    // 字符编码 utf-8
    public String toUtf8(String s) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Encodes to UTF-8 bytes and decodes them with the same charset, so a well-formed
                // string comes back with the same characters; below KitKat, s is returned
                // unchanged.
                s = new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }


}
