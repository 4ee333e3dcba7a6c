/*
 * Gives the uni-app JavaScript side methods to check notification-listener access and send the
 * user to the system settings to grant it. Other methods start or rebind SDNotificationService,
 * post a test notification, and speak text through a TextToSpeech engine created on first use.
 * startNotificationService and onActivityResult share request code 1001: the settings screen is
 * opened for a result, and if access is granted when it returns, the listener service is started.
 * All speech methods go through getTextToSpeech. Pitch, rate and text that arrive before the
 * engine is ready are kept in fields for onInit to apply.
 */
package com.dw.uniplugin_notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Locale;
import java.util.Set;

public class SDNotificationModule extends UniModule {
    private static final String TAG = "nofitication";

    /**
     * Null until getTextToSpeech first runs; after that, the module keeps the same engine for the
     * rest of its life.
     */
    private TextToSpeech textToSpeech = null;

    // The pitch and rate last asked for, and text that startAudio could not speak yet.
    private float pitch = 1.0f;
    private float speechRate = 1.0f;
    private String pendingText = null;

    /**
     * Setup is asynchronous, so pitch, rate and language are applied, and text asked for before
     * then is spoken, only once onInit reports success. Simplified Chinese is set after US, so it
     * takes effect whenever the engine supports it.
     */
    private void initTTS() {
        //实例化自带语音对象
        textToSpeech = new TextToSpeech(
                mWXSDKInstance.getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On any status other than SUCCESS, nothing is configured and pendingText is left
                // as it is.
                if (status == TextToSpeech.SUCCESS) {
                    //设置音调，值越大声音尖锐（女生），越小则变浑厚（男声）。
                    textToSpeech.setPitch(pitch);
                    //设置语速
                    textToSpeech.setSpeechRate(speechRate);
                    //设置播放语音
                    int supported = textToSpeech.setLanguage(Locale.US);      //方法用来判断是否支持下列语言
                    int supported_ch = textToSpeech.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    // For each language, logs true when setLanguage reported missing data or no
                    // support for it.
                    Log.i("zhh_tts", "US支持否？--》" + (supported == TextToSpeech.LANG_MISSING_DATA || supported == TextToSpeech.LANG_NOT_SUPPORTED)
                            + "\n" + "zh-CN支持否》--》" + (supported_ch == TextToSpeech.LANG_MISSING_DATA || supported_ch == TextToSpeech.LANG_NOT_SUPPORTED));

                    // Only the text most recently left by startAudio is spoken, because each later
                    // call overwrote the field; clearing it stops a second speak.
                    if (pendingText != null) {
                        textToSpeech.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null);
                        pendingText = null;
                    }

                }
            }
        });
    }


    /**
     * 开启通知栏服务
     */
    @UniJSMethod(uiThread = true)
    public void startNotificationService() {
        Log.d(TAG, "startNotificationService: -----> ");

        // The cast needs the module's context to be an Activity, because startActivityForResult
        // exists only there.
        if (!isNLServiceEnabled()) {
            //没有开启使用权
            ((Activity) mWXSDKInstance.getContext())
                    .startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 1001);
            return;
        }
        // With the package granted, a listener component the system reports as not granted is
        // started directly; otherwise the component is toggled so the system binds it again.
        if (!isServiceEnabled()) {
            //未开启服务（一般为启动过程中出现了错误，此时去开启就好）
            startService();
        } else {
            //服务已经启动了
            Log.d(TAG, "服务已经启动了");
            toggleNotificationListenerService();
        }
    }


    /**
     * 获取服务信息
     *
     * @param callBack
     */
    @UniJSMethod(uiThread = false)
    public void getNotificationService(JSCallback callBack) {
        // Gives code 0 only when both checks pass and -1 otherwise; the callback is invoked once
        // on each call.
        if (!isNLServiceEnabled() || !isServiceEnabled()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            callBack.invoke(jsonObject);
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 0);
            callBack.invoke(jsonObject);
        }
    }


    /**
     * 启动语音播放
     *
     * @param text
     * @param pitch   音调   0.7~1.3   音调越低语气越嗲
     * @param speechRate 语速   0.7~1.3   语速越快越急促
     */
    @UniJSMethod(uiThread = true)
    public void startAudio(String text, float pitch, float speechRate) {
        // Stored before the engine is used, so that if the engine is still initializing, onInit
        // applies these values instead of the defaults.
        this.pitch = pitch;
        this.speechRate = speechRate;
        //设置音调
        getTextToSpeech().setPitch(pitch);
        //设置语速
        getTextToSpeech().setSpeechRate(speechRate);
        //启动播音
        if (getTextToSpeech().speak(text, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
            // The engine is not ready yet, so onInit speaks it.
            pendingText = text;
        }
    }


    /**
     * 停止语音播放
     */
    @UniJSMethod(uiThread = true)
    public void stopAudio(){
        // Cleared first, so an engine that finishes initializing after this call does not speak
        // text that startAudio left waiting.
        pendingText = null;
        getTextToSpeech().stop();
    }


    /**
     * 获取Android手机支持的语音语种
     */
    @UniJSMethod(uiThread = true)
    public String[] getAvailableLanguages(){
        // getAvailableLanguages exists from API 21, and older versions get an empty array. An
        // engine created here, or one that onInit has not reached yet, has none to report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Set<Locale> supportedLanguages = getTextToSpeech().getAvailableLanguages();
            if (supportedLanguages == null) {
                return new String[0];
            }
            // Each entry is only the locale's language code, so en-US and en-GB both give "en" and
            // the array can hold the same code twice.
            String[] langList = new String[supportedLanguages.size()];
            int i = 0;
            for (Locale l : supportedLanguages) {
                langList[i] = l.getLanguage();
                i++;
            }
            return langList;
        } else {
            return new String[0];
        }
    }


    /**
     * 切换服务状态
     */
    public void toggleNotificationListenerService() {
        PackageManager pm = mWXSDKInstance.getContext().getPackageManager();
        //判断api版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Disabling and then re-enabling the listener component makes the system unbind it and
            // bind it again; DONT_KILL_APP keeps the app process alive through both changes.
            pm.setComponentEnabledSetting(new ComponentName(mWXSDKInstance.getContext(), SDNotificationService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            pm.setComponentEnabledSetting(new ComponentName(mWXSDKInstance.getContext(), SDNotificationService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }



    /**
     * 弹出提示
     *
     * @param msg
     */
    private void showToast(String msg){
        Toast.makeText(mWXSDKInstance.getContext(),msg,Toast.LENGTH_SHORT).show();
    }



    /**
     * 启动服务
     */
    private void startService() {
        // From Android O the service is started with startForegroundService, which obliges it to
        // call startForeground, as SDNotificationService.onCreate does.
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent = new Intent(mWXSDKInstance.getContext(), SDNotificationService.class);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWXSDKInstance.getContext().startForegroundService(intent);
        } else {
            mWXSDKInstance.getContext().startService(intent);
        }
    }

    /**
     * 判断是否已经开启通知监听
     *
     * @return
     */
    public boolean isNLServiceEnabled() {
        // True when this app's package is in the system's set of enabled listener packages; this
        // checks the package, not the particular service class.
        Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(mWXSDKInstance.getContext());
        if (packageNames.contains(mWXSDKInstance.getContext().getPackageName())) {
            return true;
        }
        return false;
    }


    /**
     * 判断服务是否开启
     *
     * @return
     */
    public boolean isServiceEnabled() {
        ComponentName cn = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            cn = new ComponentName(mWXSDKInstance.getContext(), SDNotificationService.class);
        }
        NotificationManager notificationManager = (NotificationManager) mWXSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 27 the system is asked about this exact listener component; on older versions
        // this falls back to the package-level check, so both methods give the same answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return notificationManager.isNotificationListenerAccessGranted(cn);
        } else {
            return isNLServiceEnabled();
        }
    }



    /**
     * 权限设置返回的监听
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request made by startNotificationService is handled; if access is still missing
        // when the user returns, nothing is started.
        if (requestCode == 1001) {
            if (isNLServiceEnabled()) {
                startService();
            }
        }
    }





    /**
     * 根据不同的系统版本创建不同的通知
     */
    @UniJSMethod(uiThread = true)
    public void postTestNotification(){
        Notification notification;
        try {
            notification = createForegroundNotification();
            // Assigning with = replaces every flag the builder set with FLAG_NO_CLEAR alone, which
            // keeps clear-all from removing the notification.
            notification.flags = Notification.FLAG_NO_CLEAR;
            // Below Android O the notification is built but not posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) mWXSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // ID 1 is also the ID SDNotificationService passes to startForeground, so within
                // the same app this post replaces that notification instead of adding a second
                // one.
                manager.notify(1, notification);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * 创建通知
     * @return
     * @throws ClassNotFoundException
     */
    private Notification createForegroundNotification() throws ClassNotFoundException {
        // Channels exist only from Android O; calling createNotificationChannel again with the
        // same ID does not add another channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //创建重要性等级为HIGH的通道
            NotificationChannel channel = new NotificationChannel("NotificationService", "语音播放", NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) mWXSDKInstance.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        try {
            //点击通知栏返回该App的intent
            Intent nfIntent = new Intent(mWXSDKInstance.getContext(), Class.forName("io.dcloud.PandoraEntry"));
            // Tapping the notification opens the host app's entry activity, which is loaded by
            // class name; request code 0 and flags 0 are used.
            PendingIntent pi = PendingIntent.getActivity(mWXSDKInstance.getContext(), 0, nfIntent, 0);
            // Uses the channel ID created above; below Android O the builder ignores it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mWXSDKInstance.getContext(), "NotificationService")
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











    /**
     * 创建自带文字转语音对象
     *
     * @return
     */
    public TextToSpeech getTextToSpeech() {
        // 初始化监听设备
        if (textToSpeech == null) {
            // The engine is created on first use but is not ready until onInit runs, so startAudio
            // leaves text it could not speak yet to onInit.
            initTTS();
        }
        // Returns the engine whether or not it has finished initializing; startAudio detects that
        // it is not ready when speak returns ERROR.
        return textToSpeech;
    }




}
