// Plain stand-in for the grammar recognizer engine, written for this project from its callers: no
// real speech recognition is done. It keeps the grammar's slot ids and their words and saves them
// to a "default..." file; in a session it finds speech from the chunks' energy, and answers with
// the words of the active contexts' slots, ranked by how well their length fits the speech, cut to
// MAXNBEST and scored from its signal-to-noise ratio. Every callback comes
// later through a Handler on the caller's thread.
package com.ixnotec.dragon.toolkit.vocon;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.SpeechDetector;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VoconRecognizer {

    public interface InitializeListener {
        void onLoaded(VoconRecognizer recognizer, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(VoconRecognizer recognizer);
    }

    public interface WakeupCheckListener {
        void onComplete(WakeupCheckResult result);

        void onError(VoconError error);
    }

    public interface RebuildListener {
        /** A word that the grammar could not take; this stand-in skips none. */
        final class SkippedWord {
        }

        void onComplete(Grammar grammar, List<SkippedWord> skippedWords);

        void onError(VoconError error);
    }

    public interface ResultListener {
        void onResult(VoconResult result);

        void onError(VoconError error);
    }

    public interface SignalListener {
        void onUpdate(float snr);

        void onWarning(VoconWarning warning);
    }

    /** Where saveState keeps the grammar; cleaning finds it by its "default" prefix. */
    static final String STATE_FILE = "default_state.txt";
    /** Below this level (dB) at its loudest the audio is "speech too weak". */
    static final float WEAK_LEVEL = 55f;
    /** Expected length of one syllable, to rank words against the speech's length. */
    private static final int SYLLABLE_MS = 250;
    private static final int CONFIDENCE_STEP = 100;

    private final FileManager fileManager;
    private Handler handler;
    private final Map<String, List<Word>> slotWords = new LinkedHashMap<String, List<Word>>();
    private Session session;

    private VoconRecognizer(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public static VoconRecognizer createVoconRecognizer(FileManager fileManager) {
        return new VoconRecognizer(fileManager);
    }

    public void enableVerboseAndroidLogging(boolean enable) {
    }

    public void initialize(VoconConfig config, String name, final InitializeListener listener) {
        final boolean loaded = fileManager.exists();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLoaded(VoconRecognizer.this, loaded);
            }
        });
    }

    public void release(final ReleaseListener listener) {
        cancelRecognition();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onReleased(VoconRecognizer.this);
            }
        });
    }

    /** Keeps the words of every slot of the grammar. */
    public void loadStateAndGrammar(final Grammar grammar, final RebuildListener listener) {
        slotWords.clear();
        for (DynamicSlot slot : grammar.getSlots()) {
            List<Word> words = new ArrayList<Word>();
            WordList wordList = slot.getWordList();
            if (wordList != null) {
                for (WordList.WordIterator it = wordList.getFullIterator(); it.hasNext(); ) {
                    words.add(it.next());
                }
            }
            slotWords.put(slot.getId(), words);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(grammar, new ArrayList<RebuildListener.SkippedWord>());
            }
        });
    }

    /** Writes the slots and their words to the state file: "slot id" and "word id text" lines, tab-separated. */
    public void saveState() {
        StringBuilder state = new StringBuilder();
        for (Map.Entry<String, List<Word>> slot : slotWords.entrySet()) {
            state.append("slot\t").append(slot.getKey()).append('\n');
            for (Word word : slot.getValue()) {
                state.append("word\t").append(word.getId()).append('\t').append(word.getText()).append('\n');
            }
        }
        try {
            Writer writer = new OutputStreamWriter(fileManager.openFileForWriting(STATE_FILE), StandardCharsets.UTF_8);
            writer.write(state.toString());
            writer.close();
        } catch (IOException e) {
            Logger.error(this, "cannot save the state: " + e);
        }
    }

    /** Reads the state back; an error when nothing was saved. */
    public void loadState(final RebuildListener listener) {
        final List<DynamicSlot> slots = new ArrayList<DynamicSlot>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileManager.openFileForReading(STATE_FILE), StandardCharsets.UTF_8));
            slotWords.clear();
            List<Word> words = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t", 3);
                if (parts[0].equals("slot")) {
                    words = new ArrayList<Word>();
                    slotWords.put(parts[1], words);
                } else if (parts[0].equals("word") && words != null && parts.length == 3) {
                    words.add(new Word(Integer.parseInt(parts[1]), parts[2], null));
                }
            }
            reader.close();
        } catch (IOException e) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new VoconError("no saved state"));
                }
            });
            return;
        }
        for (Map.Entry<String, List<Word>> slot : slotWords.entrySet()) {
            DynamicSlot dynamicSlot = new DynamicSlot(slot.getKey(), "normal", 1);
            dynamicSlot.attachWordList(new WordList(slot.getValue(), new ArrayList<Word>()));
            slots.add(dynamicSlot);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Grammar.createGrammar(new ArrayList<VoconContext>(), slots),
                        new ArrayList<RebuildListener.SkippedWord>());
            }
        });
    }

    public void checkWakeupPhrases(final List<String> phrases, final WakeupCheckListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new WakeupCheckResult(phrases));
            }
        });
    }

    /** Listens for the first speech: its end gives the first phrase as the one hypothesis. */
    public void startWakeupMode(AudioSource<AudioChunk> source, Map<VoconParam, Integer> fxParams, List<String> phrases,
                                int penalty, int reserved, ResultListener listener) {
        List<String[]> hypotheses = new ArrayList<String[]>();
        if (phrases != null && !phrases.isEmpty()) {
            hypotheses.add(new String[] {"wakeup#Wakeup", "wakeup#wakeup_word", "0", phrases.get(0)});
        }
        start(new Session(source, fxParams, hypotheses, null, null, listener));
    }

    /** Listens for one utterance and answers with the words of the contexts' slots. */
    public void startRecognition(AudioSource<AudioChunk> source, Map<VoconParam, Integer> fxParams, List<VoconContext> contexts,
                                 SpeechDetectionListener speechListener, SignalListener signalListener, ResultListener listener) {
        List<String[]> hypotheses = new ArrayList<String[]>();
        int maxNBest = Integer.MAX_VALUE;
        for (VoconContext context : contexts) {
            String name = context.getFileName();
            int dot = name.lastIndexOf('.');
            String rule = (dot > 0 ? name.substring(0, dot) : name) + "#"
                    + (context.getRules().isEmpty() ? "main" : context.getRules().get(0));
            Integer nBest = context.getParams().get(ParamSpecs.Ctx.MAXNBEST);
            if (nBest != null && nBest > 0) {
                maxNBest = Math.min(maxNBest, nBest);
            }
            for (String slotId : context.getSlotIds()) {
                List<Word> words = slotWords.get(slotId);
                if (words == null) {
                    continue;
                }
                for (Word word : words) {
                    hypotheses.add(new String[] {rule, slotId, String.valueOf(word.getId()), word.getText()});
                }
            }
        }
        Session recognition = new Session(source, fxParams, hypotheses, speechListener, signalListener, listener);
        recognition.maxNBest = maxNBest;
        start(recognition);
    }

    /** Finishes the session on the audio heard so far. */
    public void stopListening() {
        if (session != null) {
            session.finish();
        }
    }

    /** Ends the session without a result. */
    public void cancelRecognition() {
        if (session != null) {
            session.cancelled = true;
            session.close();
            session = null;
        }
    }

    private void start(Session newSession) {
        cancelRecognition();
        session = newSession;
        newSession.sink.connectAudioSource(newSession.source);
    }

    private void post(Runnable runnable) {
        if (handler == null) {
            Looper looper = Looper.myLooper();
            handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    private static int param(Map<VoconParam, Integer> params, VoconParam param, int fallback) {
        Integer value = params == null ? null : params.get(param);
        return value == null ? fallback : value;
    }

    /** One listening session on one source; it ends with exactly one result or error, or silently. */
    private final class Session {
        final AudioSource<AudioChunk> source;
        final List<String[]> hypotheses;
        final SpeechDetectionListener speechListener;
        final SignalListener signalListener;
        final ResultListener resultListener;
        final SpeechDetector detector;
        final int leadingSilenceTimeout;
        final int maxSpeech;
        int maxNBest = Integer.MAX_VALUE;
        boolean cancelled;
        boolean done;
        long firstTimestamp = -1;
        long audioMs;
        boolean speechFound;
        boolean anySignal;
        long clippedSamples;
        long speechSamples;
        float maxLevel;
        double speechLevelSum;
        int speechChunks;
        double noiseLevelSum;
        int noiseChunks;

        final AudioSink<AudioChunk> sink = new AudioSink<AudioChunk>() {
            @Override
            protected void chunksAvailable(AudioSource<AudioChunk> from) {
                List<AudioChunk> chunks = new ArrayList<AudioChunk>();
                from.getAllAudioChunksForSink(this, chunks);
                for (AudioChunk chunk : chunks) {
                    if (done) {
                        return;
                    }
                    take(chunk);
                }
            }

            @Override
            protected void framesDropped(AudioSource<AudioChunk> from) {
            }

            @Override
            protected void sourceClosed(AudioSource<AudioChunk> from) {
                finish();
            }
        };

        Session(AudioSource<AudioChunk> source, Map<VoconParam, Integer> fx, List<String[]> hypotheses,
                SpeechDetectionListener speechListener, SignalListener signalListener, ResultListener resultListener) {
            this.source = source;
            this.hypotheses = new ArrayList<String[]>(hypotheses);
            this.speechListener = speechListener;
            this.signalListener = signalListener;
            this.resultListener = resultListener;
            int silence = param(fx, ParamSpecs.Fx.TSILENCE, 300);
            this.detector = new SpeechDetector(param(fx, ParamSpecs.Fx.MINSPEECH, 150),
                    silence > 0 ? silence : Integer.MAX_VALUE);
            this.leadingSilenceTimeout = param(fx, ParamSpecs.Fx.TIMEOUT_LSILENCE, 0);
            this.maxSpeech = param(fx, ParamSpecs.Fx.TIMEOUT_SPEECH, 0);
        }

        void take(AudioChunk chunk) {
            if (firstTimestamp < 0) {
                firstTimestamp = chunk.audioTimestamp;
            }
            audioMs += chunk.audioDuration;
            float level = SpeechDetector.level(chunk);
            maxLevel = Math.max(maxLevel, level);
            if (level > 0) {
                anySignal = true;
            }
            int event = detector.feed(chunk);
            if (level >= SpeechDetector.SPEECH_LEVEL) {
                speechLevelSum += level;
                speechChunks++;
                if (chunk.audioShorts != null) {
                    speechSamples += chunk.audioShorts.length;
                    for (short s : chunk.audioShorts) {
                        if (s >= Short.MAX_VALUE || s <= -Short.MAX_VALUE) {
                            clippedSamples++;
                        }
                    }
                }
            } else {
                noiseLevelSum += level;
                noiseChunks++;
            }
            if (event == SpeechDetector.START) {
                speechFound = true;
                if (speechListener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                speechListener.onStartOfSpeech();
                            }
                        }
                    });
                }
            } else if (event == SpeechDetector.END) {
                complete(true);
            } else if (detector.isInSpeech() && maxSpeech > 0
                    && chunk.audioEndTimestamp - detector.getStartTimestamp() >= maxSpeech) {
                detector.finish();
                complete(true);
            } else if (!speechFound && leadingSilenceTimeout > 0 && audioMs >= leadingSilenceTimeout) {
                complete(false);
            }
        }

        void finish() {
            if (done) {
                return;
            }
            complete(detector.finish() == SpeechDetector.END);
        }

        void close() {
            done = true;
            sink.disconnectAudioSource();
        }

        /** Ends the session: the end of speech if it just ended, the warnings, then the result or error. */
        private void complete(final boolean speechEnded) {
            close();
            if (session == this) {
                session = null;
            }
            final float snr = (float) ((speechChunks > 0 ? speechLevelSum / speechChunks : 0)
                    - (noiseChunks > 0 ? noiseLevelSum / noiseChunks : 0));
            final List<VoconWarning> warnings = new ArrayList<VoconWarning>();
            if (audioMs > 0 && !anySignal) {
                warnings.add(new VoconWarning(VoconWarning.NO_SIGNAL, "no signal"));
            } else if (speechSamples > 0 && clippedSamples * 200 > speechSamples) {
                warnings.add(new VoconWarning(VoconWarning.CLIPPED, "clipped audio"));
            } else if (anySignal && maxLevel < WEAK_LEVEL) {
                warnings.add(new VoconWarning(VoconWarning.TOO_WEAK, "speech too weak"));
            }
            final VoconResult result = speechFound ? result(snr) : null;
            post(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        return;
                    }
                    if (speechEnded && speechListener != null) {
                        speechListener.onEndOfSpeech();
                    }
                    if (signalListener != null) {
                        signalListener.onUpdate(snr);
                        for (VoconWarning warning : warnings) {
                            signalListener.onWarning(warning);
                        }
                    }
                    if (result != null) {
                        resultListener.onResult(result);
                    } else {
                        resultListener.onError(new VoconError("no speech"));
                    }
                }
            });
        }

        /** The NBest result: the maxNBest hypotheses whose length fits the speech best, best first. */
        private VoconResult result(float snr) {
            final long speechMs = detector.getEndTimestamp() - detector.getStartTimestamp();
            List<String[]> ranked = new ArrayList<String[]>(hypotheses);
            Collections.sort(ranked, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return Long.compare(Math.abs(ElvisRecognizer.countSyllables(a[3]) * SYLLABLE_MS - speechMs),
                            Math.abs(ElvisRecognizer.countSyllables(b[3]) * SYLLABLE_MS - speechMs));
                }
            });
            int confidence = Math.max(0, Math.min(10000, Math.round(snr * 100)));
            long begin = detector.getStartTimestamp() - firstTimestamp;
            long end = detector.getEndTimestamp() - firstTimestamp;
            try {
                JSONArray choices = new JSONArray();
                for (String[] h : ranked.subList(0, Math.min(maxNBest, ranked.size()))) {
                    JSONObject terminal = new JSONObject().put("_type", "terminal").put("_orthography", h[3])
                            .put("_userID.lo32", Integer.parseInt(h[2]));
                    JSONObject tag = new JSONObject().put("_type", "tag").put("_name", h[1]).put("_conf", confidence)
                            .put("_beginTimeMs", begin).put("_items", new JSONArray().put(terminal));
                    choices.put(new JSONObject().put("_startRule", h[0]).put("_conf", String.valueOf(confidence))
                            .put("_beginTimeMs", String.valueOf(begin)).put("_endTimeMs", String.valueOf(end))
                            .put("_items", new JSONArray().put(tag)));
                    confidence = Math.max(0, confidence - CONFIDENCE_STEP);
                }
                return new VoconResult(new JSONObject().put("_resultType", "NBest").put("_hypotheses", choices));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
