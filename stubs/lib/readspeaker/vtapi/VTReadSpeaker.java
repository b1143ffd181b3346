/*
 * Stand-in for the commercial ReadSpeaker text-to-speech engine (not served by any registry). It
 * speaks through Android's own TextToSpeech: voice 0 reads at a higher pitch (female), any other
 * voice at a lower one (male), and the voice-end listener is called when a text has been read.
 */
package readspeaker.vtapi;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public class VTReadSpeaker {

    public interface VoiceEndListener {
        void onVoiceEnd();
    }

    private TextToSpeech tts;
    private volatile boolean playing;
    private VoiceEndListener voiceEndListener;

    public VTReadSpeaker(Context context) {
        tts = new TextToSpeech(context.getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.US);
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                playing = false;
                if (voiceEndListener != null) {
                    voiceEndListener.onVoiceEnd();
                }
            }

            @Override
            public void onError(String utteranceId) {
                playing = false;
            }
        });
    }

    public void readText(String text, int voice) {
        tts.setPitch(voice == 0 ? 1.3f : 0.8f);
        playing = true;
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "vt-" + System.nanoTime());
    }

    public boolean isPlay() {
        return playing;
    }

    public void stop() {
        playing = false;
        tts.stop();
    }

    public void setVoiceEndListener(VoiceEndListener listener) {
        this.voiceEndListener = listener;
    }
}
