package com.dratanix.jodmenupos

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Order alerts: a short chime and Thai speech. [onReady] runs once the speech engine has started.
 */
class AlertSound(context: Context, onReady: () -> Unit) {

    private val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)

    /** True once the engine has started with a Thai voice. */
    @Volatile
    var canSpeak: Boolean = false
        private set

    private val tts: TextToSpeech

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                canSpeak = tts.setLanguage(THAI) >= TextToSpeech.LANG_AVAILABLE
                onReady()
            }
        }
    }

    fun chime() {
        tone.startTone(ToneGenerator.TONE_PROP_BEEP2, CHIME_MS)
    }

    /** Speaks [text] after anything already queued; nothing before the engine is ready. */
    fun speak(text: String) {
        if (canSpeak) tts.speak(text, TextToSpeech.QUEUE_ADD, null, "jodmenu-${text.hashCode()}")
    }

    fun release() {
        canSpeak = false
        tts.shutdown()
        tone.release()
    }

    private companion object {
        val THAI: Locale = Locale.forLanguageTag("th-TH")
        const val CHIME_MS = 300
    }
}
