// Plain stand-in for the wake-up engine, written for this project from its callers; no real speech
// engine is rebuilt. It computes each answer from what it is handed: a phrase's evaluation is its
// syllable count; the wake-up phrase is the first stretch of speech in the audio (found from the
// chunks' energy by SpeechDetector) and the command the next one; an adaptation keeps the phrase
// and the speech's length in memory; a blob is the UTF-8 text of the phrases and of what was
// adapted. Every callback is posted on the looper of the
// calling thread, never made from inside the call that caused it.
package com.ixnotec.dragon.toolkit.elvis;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.SpeechDetector;
import com.ixnotec.dragon.toolkit.file.FileManager;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ElvisRecognizer {

    public interface InitializeListener {
        void onLoaded(ElvisRecognizer recognizer, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(ElvisRecognizer recognizer);
    }

    public interface EvaluatePhraseListener {
        void onPhraseEvaluation(boolean success, int evaluation);
    }

    public interface AdaptationProgressListener {
        void onComplete(ElvisAdaptationResult result);
    }

    public interface BlobActionListener {
        void onBlobCreate(boolean success, int[] blob);

        void onBlobForget(boolean success);
    }

    public interface ResultListener {
        void onResult(ElvisResult result);

        void onError(ElvisError error);
    }

    /** Loud audio, in ms, that counts as the start of speech. */
    private static final int MIN_SPEECH_MS = 100;
    /** Quiet audio, in ms, that ends speech. */
    private static final int END_SILENCE_MS = 300;
    /** Syllables a wake-up phrase needs to pass its evaluation. */
    private static final int MIN_SYLLABLES = 3;
    /** Letters that make a syllable, once accents are taken off. */
    private static final String VOWELS = "aeiouy\u00e6\u00f8\u0153";

    // Wake-up statuses of ElvisResult
    private static final int MAYBE_COMMAND = 0;
    private static final int NO_COMMAND = 1;
    private static final int COMMAND_STARTED = 2;
    private static final int COMMAND_ENDED = 3;

    // Steps of a wake-up session
    private static final int WAIT_PHRASE = 0;
    private static final int WAIT_COMMAND = 1;
    private static final int IN_COMMAND = 2;

    private final FileManager fileManager;
    /** What was adapted since the last clear, oldest first. */
    private final List<Adaptation> adaptations = new ArrayList<Adaptation>();
    /** The session reading audio now, or null. */
    private Session session;

    private ElvisRecognizer(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public static ElvisRecognizer createElvisRecognizer(FileManager fileManager) {
        return new ElvisRecognizer(fileManager);
    }

    /** Loaded when the file manager's folder exists. */
    public void initialize(ElvisConfig config, String name, final InitializeListener listener) {
        final boolean success = fileManager != null && fileManager.exists();
        callerHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoaded(ElvisRecognizer.this, success);
                }
            }
        });
    }

    /** Ends any session silently, then reports the release. */
    public void release(final ReleaseListener listener) {
        cancelSession();
        callerHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReleased(ElvisRecognizer.this);
                }
            }
        });
    }

    /** The evaluation is the phrase's syllable count; it passes from MIN_SYLLABLES on. */
    public void evaluateWakeupPhrase(final EvaluatePhraseListener listener, String phrase) {
        final int syllables = countSyllables(phrase);
        callerHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPhraseEvaluation(syllables >= MIN_SYLLABLES, syllables);
                }
            }
        });
    }

    /**
     * Listens for the wake-up phrase: the end of the first speech gives MAYBE_COMMAND with its
     * timestamps. In WAKEUP_COMMAND mode the next speech is the command (COMMAND_STARTED, then
     * COMMAND_ENDED), or NO_COMMAND when the audio ends first. Audio with no speech is an error.
     */
    public void startWakeupMode(AudioSource<AudioChunk> source, WakeupParam param, AudioEnergyListener energyListener,
                                ResultListener listener) {
        boolean withCommand = param != null && param.getMode() == WakeupParam.WakeupMode.WAKEUP_COMMAND;
        startSession(new WakeupSession(source, withCommand, energyListener, listener));
    }

    /**
     * Adapts to the phrase as spoken in the audio: speech start and end go to the speech listener,
     * and the audio's end completes the adaptation, which takes when speech was found.
     */
    public void startAdaptation(AudioSource<AudioChunk> source, String phrase, boolean isLast,
                                SpeechDetectionListener speechListener, AudioEnergyListener energyListener,
                                AdaptationProgressListener listener) {
        startSession(new AdaptationSession(source, phrase, speechListener, energyListener, listener));
    }

    /** Drops a running adaptation without a word. */
    public void abortAdaptation() {
        if (session instanceof AdaptationSession) {
            session.cancel();
        }
    }

    public void clearAdaptation(AdaptationProgressListener listener) {
        forgetAdaptations(listener);
    }

    public void clearWuWAdaptation(AdaptationProgressListener listener) {
        forgetAdaptations(listener);
    }

    /**
     * The blob is the UTF-8 text of the version, the phrases, the extra phrases and each
     * adaptation, padded with zeros to a multiple of 4 bytes. blob[0] is its byte count, and the
     * bytes follow four to an int, low byte first. It fails when nothing was adapted. The size,
     * flags and adaptation arguments are not used.
     */
    public void createBlob(final BlobActionListener listener, List<String> phrases, List<String> extraPhrases, int version,
                           int maxSize, int flags, boolean withAdaptation, int reserved) {
        final int[] blob = adaptations.isEmpty() ? null : packBlob(blobText(phrases, extraPhrases, version));
        callerHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBlobCreate(blob != null, blob);
                }
            }
        });
    }

    public void forgetBlob(final BlobActionListener listener) {
        callerHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBlobForget(true);
                }
            }
        });
    }

    /** Finishes the running session on the audio so far, as if its source had ended. */
    public void stopListening() {
        if (session != null) {
            session.stop();
        }
    }

    /** Ends the running session without a word. */
    public void cancelRecognition() {
        cancelSession();
    }

    private void startSession(Session next) {
        cancelSession();
        session = next;
        next.start();
    }

    private void cancelSession() {
        if (session != null) {
            session.cancel();
        }
    }

    private void forgetAdaptations(final AdaptationProgressListener listener) {
        adaptations.clear();
        callerHandler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(new ElvisAdaptationResult(true, null, 0, 0));
                }
            }
        });
    }

    private String blobText(List<String> phrases, List<String> extraPhrases, int version) {
        StringBuilder text = new StringBuilder();
        text.append("version=").append(version).append('\n');
        if (phrases != null) {
            for (String phrase : phrases) {
                if (phrase != null) {
                    text.append("phrase=").append(phrase).append('\n');
                }
            }
        }
        if (extraPhrases != null) {
            for (String phrase : extraPhrases) {
                if (phrase != null) {
                    text.append("extra=").append(phrase).append('\n');
                }
            }
        }
        for (Adaptation adaptation : adaptations) {
            text.append("adapted=").append(adaptation.phrase)
                    .append(";speechMs=").append(adaptation.speechDuration).append('\n');
        }
        return text.toString();
    }

    /** The text's bytes, padded to a multiple of 4, after their count. */
    private static int[] packBlob(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int count = (bytes.length + 3) / 4 * 4;
        int[] blob = new int[1 + count / 4];
        blob[0] = count;
        for (int i = 0; i < bytes.length; i++) {
            blob[1 + i / 4] |= (bytes[i] & 0xFF) << (8 * (i % 4));
        }
        return blob;
    }

    /** Vowel groups in each word, at least one per word; the grammar recognizer ranks words by it too. */
    public static int countSyllables(String phrase) {
        if (phrase == null) {
            return 0;
        }
        String plain = Normalizer.normalize(phrase, Normalizer.Form.NFD).toLowerCase(Locale.ROOT);
        int total = 0;
        for (String word : plain.split("[^\\p{L}\\p{M}\\p{N}]+")) {
            int groups = 0;
            boolean hasLetter = false;
            boolean inVowel = false;
            for (int i = 0; i < word.length(); i++) {
                char c = word.charAt(i);
                if (Character.getType(c) == Character.NON_SPACING_MARK) {
                    // an accent taken off its letter
                    continue;
                }
                hasLetter = true;
                boolean vowel = VOWELS.indexOf(c) >= 0;
                if (vowel && !inVowel) {
                    groups++;
                }
                inVowel = vowel;
            }
            if (hasLetter) {
                total += Math.max(1, groups);
            }
        }
        return total;
    }

    private static Handler callerHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** One adaptation kept in memory. */
    private static final class Adaptation {
        final String phrase;
        final long speechDuration;

        Adaptation(String phrase, long speechDuration) {
            this.phrase = phrase;
            this.speechDuration = speechDuration;
        }
    }

    /**
     * One pass over an audio source: its chunks are read in order and fed to a speech detector
     * until the session ends, once, by itself, by stop() or by cancel(). Callbacks are posted on
     * the looper of the thread that started it; those of a cancelled session are dropped.
     */
    private abstract class Session {
        final SpeechDetector detector = new SpeechDetector(MIN_SPEECH_MS, END_SILENCE_MS);
        private final Handler handler = callerHandler();
        private final AudioSource<AudioChunk> source;
        private final AudioEnergyListener energyListener;
        private boolean ended;
        private boolean cancelled;

        private final AudioSink<AudioChunk> sink = new AudioSink<AudioChunk>() {
            @Override
            protected void chunksAvailable(AudioSource<AudioChunk> from) {
                List<AudioChunk> chunks = new ArrayList<AudioChunk>();
                from.getAllAudioChunksForSink(this, chunks);
                readChunks(chunks);
            }

            @Override
            protected void framesDropped(AudioSource<AudioChunk> from) {
            }

            @Override
            protected void sourceClosed(AudioSource<AudioChunk> from) {
                stop();
            }
        };

        Session(AudioSource<AudioChunk> source, AudioEnergyListener energyListener) {
            this.source = source;
            this.energyListener = energyListener;
        }

        final void start() {
            if (source == null) {
                stop();
            } else {
                sink.connectAudioSource(source);
            }
        }

        /** The audio ends here: what is waiting is read, then the speech in progress ends. */
        final void stop() {
            if (ended) {
                return;
            }
            if (source != null) {
                List<AudioChunk> chunks = new ArrayList<AudioChunk>();
                source.getAllAudioChunksForSink(sink, chunks);
                readChunks(chunks);
            }
            if (!ended) {
                audioEnded(detector.finish() == SpeechDetector.END);
            }
            // a session ends when its audio does
            end();
        }

        final void cancel() {
            if (!ended) {
                cancelled = true;
                end();
            }
        }

        /** No more audio is read; callbacks already posted still run unless cancelled. */
        final void end() {
            if (!ended) {
                ended = true;
                sink.disconnectAudioSource();
                if (session == this) {
                    session = null;
                }
            }
        }

        final boolean isEnded() {
            return ended;
        }

        final void post(final Runnable callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        callback.run();
                    }
                }
            });
        }

        private void readChunks(List<AudioChunk> chunks) {
            for (AudioChunk chunk : chunks) {
                if (ended) {
                    return;
                }
                readChunk(chunk);
            }
        }

        private void readChunk(AudioChunk chunk) {
            final float level = SpeechDetector.level(chunk);
            if (energyListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        energyListener.onEnergyLevelAvailable(level, level >= SpeechDetector.SPEECH_LEVEL);
                    }
                });
            }
            chunkRead(chunk, detector.feed(chunk));
        }

        /** A chunk was read; event is what the detector made of it (START, END or NONE). */
        abstract void chunkRead(AudioChunk chunk, int event);

        /** The audio ended; speechEnded when speech was still going on. The session then ends. */
        abstract void audioEnded(boolean speechEnded);
    }

    /** Finds the wake-up phrase, then the command in WAKEUP_COMMAND mode. */
    private final class WakeupSession extends Session {
        private final boolean withCommand;
        private final ResultListener listener;
        private int state = WAIT_PHRASE;
        private long audioDuration;
        private long wakeupStart;
        private long wakeupEnd;
        private long commandStart;

        WakeupSession(AudioSource<AudioChunk> source, boolean withCommand, AudioEnergyListener energyListener,
                      ResultListener listener) {
            super(source, energyListener);
            this.withCommand = withCommand;
            this.listener = listener;
        }

        @Override
        void chunkRead(AudioChunk chunk, int event) {
            audioDuration += chunk.audioDuration;
            if (event == SpeechDetector.START && state == WAIT_COMMAND) {
                state = IN_COMMAND;
                commandStart = detector.getStartTimestamp();
                report(COMMAND_STARTED, commandStart, 0, false);
            } else if (event == SpeechDetector.END) {
                speechEnded();
            }
        }

        @Override
        void audioEnded(boolean speechEnded) {
            if (speechEnded) {
                speechEnded();
            }
            if (isEnded()) {
                return;
            }
            if (state == WAIT_PHRASE) {
                final ElvisError error = new ElvisError("no speech in " + audioDuration + " ms of audio");
                end();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                });
            } else {
                report(NO_COMMAND, 0, 0, true);
            }
        }

        private void speechEnded() {
            if (state == WAIT_PHRASE) {
                wakeupStart = detector.getStartTimestamp();
                wakeupEnd = detector.getEndTimestamp();
                state = WAIT_COMMAND;
                report(MAYBE_COMMAND, 0, 0, !withCommand);
            } else if (state == IN_COMMAND) {
                report(COMMAND_ENDED, commandStart, detector.getEndTimestamp(), true);
            }
        }

        private void report(int status, long start, long end, boolean last) {
            final ElvisResult result = new ElvisResult(status, wakeupStart, wakeupEnd, start, end);
            if (last) {
                end();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onResult(result);
                    }
                }
            });
        }
    }

    /** Measures the speech in one enrollment recording and keeps it when there is some. */
    private final class AdaptationSession extends Session {
        private final String phrase;
        private final SpeechDetectionListener speechListener;
        private final AdaptationProgressListener listener;
        private final List<long[]> speeches = new ArrayList<long[]>();
        private long audioDuration;

        AdaptationSession(AudioSource<AudioChunk> source, String phrase, SpeechDetectionListener speechListener,
                          AudioEnergyListener energyListener, AdaptationProgressListener listener) {
            super(source, energyListener);
            this.phrase = phrase;
            this.speechListener = speechListener;
            this.listener = listener;
        }

        @Override
        void chunkRead(AudioChunk chunk, int event) {
            audioDuration += chunk.audioDuration;
            if (event == SpeechDetector.START) {
                speechEdge(true);
            } else if (event == SpeechDetector.END) {
                speechEnded();
            }
        }

        @Override
        void audioEnded(boolean speechEnded) {
            if (speechEnded) {
                speechEnded();
            }
            long speechDuration = 0;
            for (long[] speech : speeches) {
                speechDuration += speech[1] - speech[0];
            }
            boolean found = !speeches.isEmpty();
            if (found) {
                adaptations.add(new Adaptation(phrase, speechDuration));
            }
            final ElvisAdaptationResult result = new ElvisAdaptationResult(found, phrase, audioDuration, speechDuration);
            end();
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onComplete(result);
                    }
                }
            });
        }

        private void speechEnded() {
            speeches.add(new long[] {detector.getStartTimestamp(), detector.getEndTimestamp()});
            speechEdge(false);
        }

        private void speechEdge(final boolean start) {
            if (speechListener == null) {
                return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (start) {
                        speechListener.onStartOfSpeech();
                    } else {
                        speechListener.onEndOfSpeech();
                    }
                }
            });
        }
    }
}
