/*
 * Speaks a short Greek word through Android TextToSpeech and reports one outcome string to a
 * callback. The engine is created on the first call and reports init asynchronously, so text waits
 * in queuedText until then; all state changes run on the main looper through ui. finish clears the
 * pending request and fires its callback, whether it is triggered by playback, the 15-second
 * timer, a newer request or a missing voice.
 */
package org.dorvalix.sermode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

final class ReaderSpeech {
    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable timer = () -> finish("error");
    private TextToSpeech engine;
    private Consumer<String> pending;
    private String queuedText;
    private String utterance;
    private boolean initialized;
    private boolean closed;

    ReaderSpeech(Context context) {
        this.context = context;
    }

    void speak(String language, String text, Consumer<String> callback) {
        // Text over 80 chars, or with anything but Greek letters and combining marks, reports
        // error at once.
        if (!"greek".equals(language) || text.length() > 80 || !text.matches("[\\p{IsGreek}\\p{M}]+")) {
            callback.accept("error");
            return;
        }
        // A still-waiting earlier request is reported as replaced before this one takes its place.
        if (pending != null) finish("replaced");
        pending = callback;
        queuedText = text;
        ui.postDelayed(timer, 15_000);
        if (engine == null) {
            engine = new TextToSpeech(context, status -> ui.post(() -> {
                if (closed) return;
                initialized = status == TextToSpeech.SUCCESS;
                var current = engine;
                if (initialized) {
                    current.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) {}
                        @Override public void onDone(String id) { complete(id, "played"); }
                        @Override public void onError(String id) { complete(id, "error"); }
                    });
                    // queuedText, not the captured text, is played, so a request made during init
                    // uses the latest text.
                    if (pending != null) play(queuedText);
                } else {
                    current.shutdown();
                    engine = null;
                    if (pending != null) finish("no-voice");
                }
            }));
        } else if (initialized) {
            play(text);
        }
    }

    private void complete(String id, String outcome) {
        ui.post(() -> {
            // Progress events may arrive on another thread; matching the id ignores events from an
            // utterance already flushed or finished.
            if (id.equals(utterance)) finish(outcome);
        });
    }

    private void play(String text) {
        Set<Voice> voices = engine.getVoices();
        // Among local, installed voices with language el, one whose locale equals el-GR wins
        // first, then the voice with higher quality.
        var voice = voices == null ? null : voices.stream()
                .filter(candidate -> "el".equals(candidate.getLocale().getLanguage())
                        && !candidate.isNetworkConnectionRequired()
                        && (candidate.getFeatures() == null
                        || !candidate.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)))
                .max(Comparator
                        .comparing((Voice candidate) -> Locale.forLanguageTag("el-GR")
                                .equals(candidate.getLocale()))
                        .thenComparingInt(Voice::getQuality))
                .orElse(null);
        if (voice == null || engine.setVoice(voice) != TextToSpeech.SUCCESS) {
            finish("no-voice");
            return;
        }
        utterance = UUID.randomUUID().toString();
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterance) != TextToSpeech.SUCCESS) {
            finish("error");
        }
    }

    private void finish(String outcome) {
        ui.removeCallbacks(timer);
        var callback = pending;
        pending = null;
        utterance = null;
        if (callback != null) callback.accept(outcome);
    }

    void close() {
        // Makes a late init callback return without touching the shut-down engine.
        closed = true;
        ui.removeCallbacks(timer);
        pending = null;
        if (engine != null) {
            engine.stop();
            engine.shutdown();
            engine = null;
        }
    }
}
