// Stand-in for the phone's speech engine: Robolectric's ShadowTextToSpeech records speech, and this
// answers getAvailableLanguages from the voices it was given with ShadowTextToSpeech.addVoice. Like
// the phone's engine it binds, and calls onInit, only when the main looper next runs; until then
// speak answers ERROR and getAvailableLanguages null.
package com.dw.uniplugin_notification;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech {
    private boolean bound;

    @Implementation
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        new Handler(Looper.getMainLooper()).post(() -> {
            bound = true;
            listener.onInit(TextToSpeech.SUCCESS);
        });
    }

    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        return bound ? super.speak(text, queueMode, params, utteranceId) : TextToSpeech.ERROR;
    }

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        if (!bound) {
            return null;
        }
        Set<Locale> languages = new HashSet<>();
        for (Voice voice : getVoices()) {
            languages.add(voice.getLocale());
        }
        return languages;
    }
}
