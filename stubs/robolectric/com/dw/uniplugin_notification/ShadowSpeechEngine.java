// Stand-in for the phone's speech engine: Robolectric's ShadowTextToSpeech records speech, and this
// answers getAvailableLanguages from the voices it was given with ShadowTextToSpeech.addVoice.
package com.dw.uniplugin_notification;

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
    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        Set<Locale> languages = new HashSet<>();
        for (Voice voice : getVoices()) {
            languages.add(voice.getLocale());
        }
        return languages;
    }
}
