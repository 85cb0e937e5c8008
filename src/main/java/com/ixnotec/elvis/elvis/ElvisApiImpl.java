/*
 * Drives an ElvisRecognizer through loading, wakeup listening, enrollment and commit, and reports
 * the outcomes to an EnrollmentCallback. Audio comes from a microphone, file, buffered or other
 * source, optionally behind a PrecisionClearBufferingPipe. createBuffers fans it out to
 * finalBuffer for the engine, remainBuffer for cutting clips and commandBuffer for audio after a
 * wakeup. Work advances through asynchronous listeners, and the int fields pendingAction,
 * adaptationStep, initiateMode and releaseMode tell each callback which step comes next.
 * Enrollment checks each utterance with VoconFacade, then adapts on the cut clip; commit writes a
 * blob, clears adaptations, reloads the premium config and replays every stored clip.
 */
package com.ixnotec.elvis.elvis;

import android.util.Log;

import com.ixnotec.audio.source.AudioBufferingPipe;
import com.ixnotec.audio.source.BufferedAudioSource;
import com.ixnotec.audio.source.FileAudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.BufferingDuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.PrecisionClearBufferingPipe;
import com.ixnotec.dragon.toolkit.audio.sinks.FilePlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.elvis.ElvisAdaptationResult;
import com.ixnotec.dragon.toolkit.elvis.ElvisConfig;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.elvis.ElvisRecognizer;
import com.ixnotec.dragon.toolkit.elvis.ElvisResult;
import com.ixnotec.dragon.toolkit.elvis.WakeupParam;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;
import com.ixnotec.dragon.toolkit.vocon.VoconWarning;
import com.ixnotec.dragon.toolkit.vocon.WakeupCheckResult;
import com.ixnotec.vocon.listeners.VoconWarningListener;
import com.ixnotec.vocon.parser.IParsedResult;
import com.ixnotec.vocon.parser.VoconResultParser;
import com.ixnotec.vocon.vocon.VoconFacade;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only initElvis is synchronized. The other entry points and all listener callbacks read and write
 * the same state fields without locking, so the steps of one flow are expected to follow one
 * another.
 */
final class ElvisApiImpl {

    /**
     * One capacity shared by the clear-buffer pipe built in preStartAudio and by each of the three
     * AudioBufferingPipes built in createBuffers.
     */
    private static final int BUFFER_LENGTH = 120000;

    // Wakeup command status
    private static final int WAKEUP_MAYBE_COMMAND = 0;
    /**
     * onResult switches on the raw value of ElvisResult.getWakeupStatus, so these codes must match
     * it. Only MAYBE_COMMAND (0) carries the wakeup timestamps that are used to cut the clip.
     */
    private static final int WAKEUP_NO_COMMAND = 1;
    private static final int WAKEUP_COMMAND_STARTED = 2;
    private static final int WAKEUP_COMMAND_ENDED = 3;

    // Adaptation internal step for callback
    private static final int STEP_NONE = 0;
    /**
     * Tells adaptationListener.onComplete what to do next. The commit chain runs CLEAN_COMMIT,
     * then a premium reinit, then CLEAN_OLD, CLEAN_WUW and one ELVIS_ADAPT per stored clip.
     * CLEAN_ABORT comes before the abort reinit in the last session.
     */
    private static final int STEP_MXE_ADAPT = 1;
    private static final int STEP_CLEAN_ABORT = 2;
    private static final int STEP_CLEAN_COMMIT = 3;
    private static final int STEP_CLEAN_OLD = 4;
    private static final int STEP_CLEAN_WUW = 5;
    private static final int STEP_ELVIS_ADAPT = 6;

    // Pending action once recording has started
    private static final int ACTION_NONE = 0;
    /**
     * startListening reads this once audio is ready, so it must be set before the source starts or
     * before the pipe-driven startListening call.
     */
    private static final int ACTION_WAKEUP = 1;
    private static final int ACTION_MXE_ADAPT = 2;
    private static final int ACTION_ELVIS_ADAPT = 3;

    // Recognizer initiate mode
    private static final int INIT_NONE = 0;
    /**
     * ULTRA_COMPACT selects the ultra-compact config and file manager, and the other three modes
     * select the premium ones. initListener.onLoaded also uses the mode to decide which callback
     * or next step follows a load.
     */
    private static final int INIT_ULTRA_COMPACT = 1;
    private static final int INIT_DEFAULT = 2;
    private static final int INIT_REINIT_ABORT = 3;
    private static final int INIT_REINIT_COMMIT = 4;

    // Reason for releasing the recognizer
    private static final int RELEASE_NONE = 0;
    /**
     * releaseListener.onReleased either reports the release to the callback (EXIT) or loads the
     * recognizer again with the config chosen by setInitiateMode (REINIT).
     */
    private static final int RELEASE_FOR_EXIT = 1;
    private static final int RELEASE_FOR_REINIT = 2;

    private static final String LOG_TAG = "ElvisApiImpl";
    private static final String WUW_PREFIX = "WUW_";
    private static final String COM_PREFIX = "COM_";
    private static final String ELVIS_PREFIX = "ELVIS_";
    private static final String PCM_EXTENSION = ".pcm";
    /**
     * Recorded files are named audioLogPath/prefix + this formatted time, then the optional _start
     * and _end timestamps, then .pcm. A wakeup clip from 1200 to 2100 therefore ends in
     * "_1200_2100.pcm".
     */
    private static final String DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
    private static final String UNDERSCORE = "_";
    /**
     * onResult subtracts these from the reported wakeup timestamps. At 0L they leave the
     * timestamps unchanged.
     */
    private static final long TIMESTAMP_START = 0L;
    private static final long TIMESTAMP_END = 0L;

    private AudioType audioType;
    private ElvisRecognizer recognizer;
    /**
     * Set by setInitiateMode. It is used only when initRecognizer has to create a new recognizer,
     * which happens after a release has nulled the field.
     */
    private FileManager activeFileManager;
    private FileManager premiumFileManager;
    private FileManager ultraCompactFileManager;
    private ElvisConfig premiumConfig;
    private ElvisConfig ultraCompactConfig;
    /**
     * Compared by identity with premiumConfig and ultraCompactConfig in onLoaded and
     * resumeListening to tell which model is loaded.
     */
    private ElvisConfig activeConfig;

    /**
     * Dereferenced without null checks in every listener, so initElvis, preStartAudio or
     * startAudio must have set it before any audio or engine callback arrives.
     */
    private ElvisEnrollmentFacade.EnrollmentCallback callbacks;
    /**
     * Optional. When set, it receives remainBuffer when MxE adaptation starts.
     */
    private ElvisEnrollmentFacade.ElvisEnrollmentListener enrollmentListener;

    // Audio data source and buffer source for Recognizer and adaptation
    private AudioSource<AudioChunk> audioSource;
    /**
     * When non-null, recorderListener.onStarted does not start listening. In that case
     * startWakeUpMode, resumeListening, onLoaded or startNextAdaptation must call startListening.
     * preStartAudio creates a new pipe, and disconnectPipe sets the field back to null.
     */
    private PrecisionClearBufferingPipe clearBufferPipe = null;
    /**
     * The source the engine listens on: the pipe when present, otherwise the raw source.
     * startListening sets it to null when a file session reuses its existing buffers, which keeps
     * the file from being started again.
     */
    private AudioSource<AudioChunk> listenSource = null;

    // Recognizer and adaptation parameter
    private List<String> wakeupPhrases;
    private int commandStartBailout = 1; // command start bailout duration; a value > 0 enables wakeup command mode
    private int commandEndBailout = 50; // command end bailout duration
    /**
     * Passed to WakeupParam.Builder.setPenalty when wakeup listening starts.
     */
    private int wakeupPenalty;
    private String enrollPhrase;
    /**
     * Passed to the MxE startAdaptation. It also decides whether abortEnrollment clears the
     * adaptation before reinitializing.
     */
    private boolean isLastSession;
    /**
     * Set by startNextAdaptation when the clip it replays is the last one left in
     * enrollmentAudioMap. STEP_ELVIS_ADAPT then reports the commit instead of replaying the next
     * clip.
     */
    private boolean isLastEnrollment;
    /**
     * Target file for the blob written in blobListener.onBlobCreate.
     */
    private String blobPath;
    /** Set when the blob or a replayed clip fails, so the commit reports failure at its end. */
    private boolean commitFailed;
    /**
     * A null or empty path turns off all audio logging in recordAudioToFile.
     */
    private String audioLogPath;
    /**
     * When true, the command audio starts at the wakeup start and so includes the wake phrase.
     * When false, it starts at the wakeup end.
     */
    private boolean withWuwAudio;

    // Recognizer state
    private int pendingAction = ACTION_NONE;
    private int adaptationStep = STEP_NONE;
    private int initiateMode = INIT_NONE;
    private int releaseMode = RELEASE_NONE;

    // Buffer handler
    private BufferingDuplicatorPipe<AudioChunk> audioDuplicator = null;
    private AudioBufferingPipe<AudioChunk> finalBuffer = null;
    private AudioBufferingPipe<AudioChunk> remainBuffer = null;
    private AudioBufferingPipe<AudioChunk> commandBuffer = null;
    /**
     * Timestamps on remainBuffer's time base, taken from the last MAYBE_COMMAND result. endAudio
     * also uses the end value to trim leftover file audio.
     */
    private long wakeupStartTimestamp;
    private long wakeupEndTimestamp;
    /**
     * -1 means no result yet. startListening resets it to -1 before each wakeup start.
     */
    private int wakeupStatus = -1;

    // VOCON training
    private String enrollAudioKey;
    /**
     * Holds one entry per enrollment session. startEnrollment puts a null placeholder, a passing
     * VoCon check replaces it with a clip, and a failure removes it. startNextAdaptation replays
     * the clips in sorted key order.
     */
    private Map<String, BufferedAudioSource> enrollmentAudioMap = new HashMap<String, BufferedAudioSource>();
    private static final String WAKEUP_RULE = "Wakeup";
    /**
     * Lowest top-result confidence onRecognitionResult accepts for the wake-up rule.
     */
    private static final int MIN_WAKEUP_CONFIDENCE = 5000;
    /**
     * Reset to ERROR_NONE at each enrollment start. The first warning or error that arrives sets
     * it, and later ones do not replace it.
     */
    private EnrollmentErrorType enrollmentError = EnrollmentErrorType.ERROR_NONE;

    public ElvisApiImpl() {
    }

    /**
     * Stores the audio type, callback and both file managers, and builds both configs at the audio
     * type's frequency. It then selects the premium config with INIT_DEFAULT and no release, so
     * the recognizer is created and initialized at once. onLoaded reports onInitialized(true) when
     * loading succeeds.
     */
    final synchronized void initElvis(Language language,
                                      AudioType type,
                                      ElvisEnrollmentFacade.EnrollmentCallback enrollmentCallback,
                                      FileManager filePremiumElvis,
                                      FileManager fileUltraCompactMxE) {

        Log.i(LOG_TAG, "Elvis initElvis");

        this.audioType = type;
        this.callbacks = enrollmentCallback;
        this.premiumFileManager = filePremiumElvis;
        this.ultraCompactFileManager = fileUltraCompactMxE;
        this.premiumConfig = new ElvisConfig(language, "vs45prem", this.audioType.frequency);
        this.ultraCompactConfig = new ElvisConfig(language, "vs4uc", this.audioType.frequency);
        setInitiateMode(INIT_DEFAULT, false);
    }

    /**
     * RELEASE_FOR_EXIT is set before the release so that onReleased reports onReleased instead of
     * reloading. With no recognizer there is no release and no onReleased callback, but the audio
     * is still ended.
     */
    final void releaseElvis() {
        if (recognizer != null) {
            Log.i(LOG_TAG, "Elvis releaseElvis for Exit");
            releaseMode = RELEASE_FOR_EXIT;
            releaseRecognizer();
        }
        endAudio();
    }

    /**
     * Does nothing without a recognizer. Otherwise the result arrives later through
     * onPhraseEvaluated.
     */
    final void evaluateWakeupPhrase(String phrase) {
        Log.i(LOG_TAG, "Elvis evaluateWakeupPhrase");
        evaluatePhrase(phrase);
    }

    final void startEnrollment(String phrase, boolean isLastSession, String enrollAudioCachePath) {
        Log.i(LOG_TAG, "Elvis startEnrollment " + phrase + " is last session " + isLastSession + " " + enrollAudioCachePath);
        this.enrollPhrase = phrase;
        this.isLastSession = isLastSession;
        this.enrollAudioKey = enrollAudioCachePath;
        // The null placeholder makes the map count this session before its clip exists.
        // onRecognitionResult replaces it with the clip, or a failure path removes it.
        this.enrollmentAudioMap.put(this.enrollAudioKey, null);
        // Read later, when the cut clip is fed back through preStartAudio and resumeListening, so
        // that startListening runs MxE adaptation on it.
        this.pendingAction = ACTION_MXE_ADAPT;
        this.enrollmentError = EnrollmentErrorType.ERROR_NONE;
        // Enrollment first checks the phrase with VoCon. onGrammarBuilt starts the grammar, and
        // a passing grammar result cuts the wakeup clip and then runs MxE adaptation on it.
        VoconFacade.getInstance().setEnrollmentListener(this.voconListener);
        VoconFacade.getInstance().setWakeupPhrase(this.enrollPhrase);
    }

    private void startVoconEnrollment(String phrase) {
        this.enrollmentError = EnrollmentErrorType.ERROR_NONE;
        VoconFacade.getInstance().setEnrollmentListener(this.voconListener);
        VoconFacade.getInstance().setWakeupPhrase(phrase);
    }

    /**
     * Called from onGrammarBuilt. It builds the three buffers from the pipe if there is one,
     * otherwise from the raw source, and gives finalBuffer to VoconFacade as PCM_16k. remainBuffer
     * keeps the same audio so onRecognitionResult can cut the wakeup clip from it.
     */
    final void startVoconGrammar() {
        // Only WAKEUP_RULE is active, and onRecognitionResult accepts a result only for that
        // rule name.
        List<String> grammarRules = new ArrayList();
        grammarRules.add(WAKEUP_RULE);
        VoconFacade.getInstance().startGrammarRecognition(grammarRules, false, true, 0, null);
        if (this.clearBufferPipe != null) {
            createBuffers(this.clearBufferPipe);
        } else if (this.audioSource != null) {
            createBuffers(this.audioSource);
        }
        VoconFacade.getInstance().recognizeAudio(this.finalBuffer, AudioType.PCM_16k);
    }

    /**
     * If the ultra-compact model is not loaded, this releases and reloads with INIT_ULTRA_COMPACT,
     * and onLoaded then starts listening when a pipe exists. If it is already loaded, listening
     * starts at once, but only when there is a pipe.
     */
    final void resumeListening() {
        if (this.activeConfig != this.ultraCompactConfig) {
            setInitiateMode(INIT_ULTRA_COMPACT, true);
        } else if (this.clearBufferPipe != null) {
            startListening();
        }
    }

    /**
     * Both paths end in a premium reinit with INIT_REINIT_ABORT. onLoaded then clears the stored
     * clips and reports onEnrollmentAborted(true). In the last session the adaptation is cleared
     * first through STEP_CLEAN_ABORT. Without a recognizer nothing happens and no callback is
     * sent.
     */
    final void abortEnrollment() {
        Log.i(LOG_TAG, "Elvis abortEnrollment");
        if (recognizer != null) {
            this.recognizer.abortAdaptation();
            if (isLastSession) {
                this.adaptationStep = STEP_CLEAN_ABORT;
                this.recognizer.clearAdaptation(adaptationListener);
            } else {
                setInitiateMode(INIT_REINIT_ABORT, true);
            }
        }
    }

    /**
     * commitFailed is reset here, and each later step can set it. The chain runs createBlob,
     * onBlobCreate, forgetBlob, onBlobForget, clearAdaptation, premium reinit, clearAdaptation,
     * clearWuWAdaptation, then one adaptation per stored clip, and ends with
     * onEnrollmentCommitted. Without a recognizer no callback is ever sent.
     */
    final void commitEnrollment(String blobPath) {
        Log.i(LOG_TAG, "Elvis commitEnrollment");
        this.blobPath = blobPath;
        this.commitFailed = false;
        if (recognizer != null) {
            List<String> ppPhrases = new ArrayList<String>();
            ppPhrases.add(enrollPhrase);
            this.recognizer.createBlob(blobListener, ppPhrases, null, 1, -1, 0, true, -1);
        }
    }

    /**
     * Clearing the VoconFacade enrollment listener keeps VoCon events out of enrollment handling.
     * With a pipe, listening starts here. Without one, it starts from recorderListener.onStarted
     * when startAudio runs, which is why pendingAction must be set first.
     */
    final void startWakeUpMode(List<String> phrases, int wakeupPenaltyNum, String path, boolean
            withWuwAudio) {
        Log.i(LOG_TAG, "Elvis startWakeUpMode");
        this.wakeupPhrases = phrases;
        this.wakeupPenalty = wakeupPenaltyNum;
        this.audioLogPath = path;
        this.withWuwAudio = withWuwAudio;
        this.pendingAction = ACTION_WAKEUP;
        VoconFacade.getInstance().setEnrollmentListener(null);

        if (this.clearBufferPipe != null) {
            startListening();
        }
    }

    /**
     * Each call creates a new clear-buffer pipe and connects the source to it. Microphone and
     * recorder sources are started here. File and buffered sources are only connected, and
     * startListening starts them after the engine is attached. Because the pipe is non-null,
     * onStarted does not start listening, so the caller must.
     */
    final void preStartAudio(AudioSource<AudioChunk> source,
                             AudioType audioType,
                             ElvisEnrollmentFacade.EnrollmentCallback enrollmentCallback) {
        Log.i(LOG_TAG, "Elvis preStartAudio");

        this.audioSource = source;
        this.audioType = audioType;
        this.callbacks = enrollmentCallback;

        VoconFacade.getInstance().setEnrollmentListener(null);
        this.clearBufferPipe = new PrecisionClearBufferingPipe(BUFFER_LENGTH);
        if (this.audioSource == null) {
            // With no source given, a microphone recorder is created with the current audio type.
            this.audioSource = new MicrophoneRecorderSource(this.audioType);
            this.clearBufferPipe.connectAudioSource(this.audioSource);
            ((RecorderSource<AudioChunk>) this.audioSource).startRecording(recorderListener);
        } else if (this.audioSource instanceof FileAudioSource || this.audioSource instanceof
                BufferedAudioSource) {
            this.clearBufferPipe.connectAudioSource(this.audioSource);
        } else if (this.audioSource instanceof RecorderSource) {
            this.clearBufferPipe.connectAudioSource(this.audioSource);
            ((RecorderSource<AudioChunk>) this.audioSource).startRecording(recorderListener);
        } else {
            this.clearBufferPipe.connectAudioSource(this.audioSource);
            // Sources that cannot report a start are treated as already started.
            recorderListener.onStarted(null);
        }
    }

    /**
     * Unlike preStartAudio, this builds no pipe. When clearBufferPipe is null,
     * recorderListener.onStarted calls startListening directly on the raw source.
     */
    final void startAudio(AudioSource<AudioChunk> source, AudioType audioType, ElvisEnrollmentFacade.EnrollmentCallback enrollmentCallback) {
        Log.i(LOG_TAG, "Elvis startAudio");
        this.audioSource = source;
        this.audioType = audioType;
        this.callbacks = enrollmentCallback;

        if (this.audioSource == null) {

            this.audioSource = new MicrophoneRecorderSource(this.audioType);
            ((RecorderSource<AudioChunk>) this.audioSource).startRecording(recorderListener);
        } else if (this.audioSource instanceof FileAudioSource) {
            // With no pipe, onStarted calls startListening, which attaches the recognizer before
            // the file's first poll and finds the file already recording.
            ((FileAudioSource) this.audioSource).startRecording(recorderListener);
        } else if (this.audioSource instanceof RecorderSource) {
            ((RecorderSource<AudioChunk>) this.audioSource).startRecording(recorderListener);
        } else {
            // Sources that cannot report a start are treated as started, which triggers listening
            // right away when no pipe exists.
            recorderListener.onStarted(null);
        }
    }

    /**
     * For a file source that still has audio in remainBuffer, only the audio before the wakeup end
     * is discarded. The file keeps running and audioSource stays set, so the next wakeup start in
     * startListening merges what is left into finalBuffer. Any other source is stopped if it is a
     * recorder, and the reference is cleared.
     */
    final void endAudio() {
        if (this.audioSource != null) {
            Log.i(LOG_TAG, "Elvis endAudio");
            if (this.audioSource instanceof FileAudioSource) {
                if (this.remainBuffer != null && !this.remainBuffer.isEmpty()) {
                    this.remainBuffer.discardBefore(this.wakeupEndTimestamp);
                    return;
                }
                ((FileAudioSource) this.audioSource).stopRecording();
            } else if (this.audioSource instanceof RecorderSource) {
                ((RecorderSource) this.audioSource).stopRecording();
            }
            this.audioSource = null;
        }
    }

    /**
     * Returns 0 when no buffers exist.
     */
    final int getRemainingChunks() {
        return countRemainingChunks(this.remainBuffer, "ElvisRemain When Check external");
    }

    /**
     * Returns the number of chunks still available in the buffer, or 0 for null, and logs the
     * count with the given label.
     */
    private static int countRemainingChunks(AudioSource<AudioChunk> buffer, String logInfo) {
        int remainCount = 0;
        if (buffer != null) {
            remainCount = buffer.getChunksAvailable();
        }
        Log.i(LOG_TAG, "Remain " + remainCount + " audio Chunks in " + logInfo);
        return remainCount;
    }

    // Merge Remaining chunks from RemainBuffer to Final buffer
    private void mergeFinalBuffers() {
        countRemainingChunks(this.finalBuffer, "ElvisFinal");
        countRemainingChunks(this.remainBuffer, "ElvisRemain when Merge internal");
        if (this.finalBuffer != null) {
            this.finalBuffer.copyFrom(this.remainBuffer);
        }
    }

    /**
     * The order matters. The engine is cancelled, then the buffers are removed before the pipe
     * that feeds them. Because disconnectBuffers nulls remainBuffer, endAudio then stops a file
     * source instead of keeping it. Removing the session key keeps this utterance out of the
     * commit replay.
     */
    final void cancelListening() {
        if (this.recognizer != null) {
            Log.i(LOG_TAG, "Elvis cancel listening");
            this.recognizer.cancelRecognition();
        }
        disconnectBuffers();
        disconnectPipe();
        endAudio();
        this.enrollmentAudioMap.remove(this.enrollAudioKey);
    }

    final void setEnrollmentListener(ElvisEnrollmentFacade.ElvisEnrollmentListener
            enrollmentListener) {
        this.enrollmentListener = enrollmentListener;
    }

    private RecorderSource.Listener<AudioChunk> recorderListener = new RecorderSource.Listener<AudioChunk>() {
        @Override
        public final void onStopped(RecorderSource<AudioChunk> audioSource) {
            Log.i(LOG_TAG, "Elvis Recorder stopped.");
            // The recording-stopped event goes straight to the enrollment callback.
            ElvisApiImpl.this.callbacks.onRecordingStopped();
        }

        @Override
        public final void onStarted(RecorderSource<AudioChunk> audioSource) {
            Log.i(LOG_TAG, "Elvis Recorder started.");
            ElvisApiImpl.this.callbacks.onRecordingStarted();
            // Start the ELVIS once the the audio source is buffering -AND- started.
            if (ElvisApiImpl.this.clearBufferPipe == null)
                ElvisApiImpl.this.startListening();
        }

        // stopListening acts only when a pipe exists. The error is reported after teardown.
        public final void onError(RecorderSource<AudioChunk> audioSource) {
            Log.i(LOG_TAG, "Elvis Recorder error.");
            ElvisApiImpl.this.stopListening();
            ElvisApiImpl.this.callbacks.onRecordingError();
        }
    };

    /**
     * Reacts to each load by which config is active and why it was loaded. A failed load reports
     * onInitialized(false) whatever the mode, including reloads for abort or commit.
     */
    private ElvisRecognizer.InitializeListener initListener = new ElvisRecognizer.InitializeListener
            () {
        @Override
        public final void onLoaded(ElvisRecognizer recognizer, boolean success) {
            if (!success) {
                Log.i(LOG_TAG, "Elvis init fail");
                ElvisApiImpl.this.callbacks.onInitialized(false);
                return;
            }
            if (ElvisApiImpl.this.activeConfig == ElvisApiImpl.this.premiumConfig) {
                switch (ElvisApiImpl.this.initiateMode) {
                    case INIT_DEFAULT:
                        Log.i(LOG_TAG, "Elvis init success");
                        // No success is reported if the recognizer was released before this
                        // callback arrived.
                        if (ElvisApiImpl.this.recognizer != null)
                            ElvisApiImpl.this.callbacks.onInitialized(true);
                        return;
                    case INIT_REINIT_ABORT:
                        Log.i(LOG_TAG, "Elvis reInit for abort success");
                        // An abort drops every stored clip, so nothing is replayed at a later
                        // commit.
                        ElvisApiImpl.this.enrollmentAudioMap.clear();
                        ElvisApiImpl.this.callbacks.onEnrollmentAborted(true);
                        return;
                    case INIT_REINIT_COMMIT:
                        Log.i(LOG_TAG, "Elvis reInit for commit success");
                        if (ElvisApiImpl.this.recognizer != null) {
                            // After the premium reload for a commit, clearing the old adaptation
                            // continues the chain at STEP_CLEAN_OLD.
                            ElvisApiImpl.this.adaptationStep = STEP_CLEAN_OLD;
                            ElvisApiImpl.this.recognizer.clearAdaptation(adaptationListener);
                        }
                        return;
                    default:
                        return;
                }
            }
            if (ElvisApiImpl.this.activeConfig == ElvisApiImpl.this.ultraCompactConfig) {
                Log.i(LOG_TAG, "Elvis MxE init success");
                // Only a load requested through resumeListening starts listening, and only when a
                // pipe holds the audio to adapt on.
                if ((ElvisApiImpl.this.initiateMode == INIT_ULTRA_COMPACT)
                        && (ElvisApiImpl.this.clearBufferPipe != null)) {
                    ElvisApiImpl.this.startListening();
                }
            }
        }
    };

    private ElvisRecognizer.ReleaseListener releaseListener = new ElvisRecognizer.ReleaseListener() {
        public final void onReleased(ElvisRecognizer recognizer) {
            switch (ElvisApiImpl.this.releaseMode) {
                case RELEASE_FOR_EXIT:
                    Log.i(LOG_TAG, "Elvis onReleased for Exit");
                    ElvisApiImpl.this.callbacks.onReleased();
                    return;
                case RELEASE_FOR_REINIT:
                    Log.i(LOG_TAG, "Elvis onReleased for reInit");
                    // initRecognizer creates a new recognizer, because releaseRecognizer has
                    // already nulled the field, and loads it with the activeConfig that
                    // setInitiateMode chose before the release.
                    ElvisApiImpl.this.initRecognizer();
                    return;
                default:
                    return;
            }
        }
    };

    private ElvisRecognizer.EvaluatePhraseListener evaluateListener = new ElvisRecognizer
            .EvaluatePhraseListener() {
        public final void onPhraseEvaluation(boolean success, int evaluation) {
            Log.i(LOG_TAG, "Elvis onPhraseEvaluation " + (success ? "success" : "fail") + " " +
                    evaluation);
            ElvisApiImpl.this.callbacks.onPhraseEvaluated(success, evaluation);
        }
    };

    private ElvisRecognizer.AdaptationProgressListener adaptationListener = new ElvisRecognizer
            .AdaptationProgressListener() {
        // Only logs. Every step is driven by the ElvisAdaptationResult overload.
        public final void onComplete(boolean status) {
            Log.i(LOG_TAG, "Elvis Adaptation onComplete " + (status ? "success" : "fail"));
        }

        // Every completion first stops listening and ends the audio, then continues according to
        // adaptationStep.
        public final void onComplete(ElvisAdaptationResult result) {
            ElvisApiImpl.this.stopListening();
            ElvisApiImpl.this.endAudio();
            boolean bEnrollResult = false;
            switch (ElvisApiImpl.this.adaptationStep) {
                case STEP_MXE_ADAPT:
                    // On success the clip stays in enrollmentAudioMap for the commit. On failure
                    // it is removed, so it is never replayed.
                    if ((result != null) && (result.getStatus())) {
                        Log.i(LOG_TAG, "Elvis MxE Adaptation onComplete " + result.toJSON().toString());
                        ElvisApiImpl.this.callbacks.onEnrollmentResult(result.getStatus(), EnrollmentErrorType.ERROR_NONE, true);
                        return;
                    }
                    Log.i(LOG_TAG, "Elvis MxE Adaptation onComplete failed");
                    ElvisApiImpl.this.enrollmentAudioMap.remove(ElvisApiImpl.this.enrollAudioKey);
                    ElvisApiImpl.this.callbacks.onEnrollmentResult(false, EnrollmentErrorType.ERROR_ENGINE, true);

                    return;
                case STEP_CLEAN_OLD:
                    Log.i(LOG_TAG, "Elvis old Adaptation cleaned");
                    if (ElvisApiImpl.this.recognizer != null) {
                        ElvisApiImpl.this.adaptationStep = STEP_CLEAN_WUW;
                        ElvisApiImpl.this.recognizer.clearWuWAdaptation(adaptationListener);
                    }
                    return;
                case STEP_CLEAN_WUW:
                    Log.i(LOG_TAG, "Elvis old WUW Adaptation cleaned");
                    // Begins replaying the stored clips through premium adaptation.
                    ElvisApiImpl.this.startNextAdaptation();
                    return;
                case STEP_CLEAN_ABORT:
                    Log.i(LOG_TAG, "Elvis MxE Adaptation cleaned for abortted");
                    ElvisApiImpl.this.setInitiateMode(INIT_REINIT_ABORT, true);
                    return;
                case STEP_ELVIS_ADAPT:
                    if ((result != null) && (result.getStatus())) {
                        Log.i(LOG_TAG, "Elvis Adaptation onComplete " + result.toJSON().toString());
                        bEnrollResult = true;
                    }
                    // The final clip reports the combined result. For example, with three clips
                    // where the second fails, commitFailed becomes true after the second, the
                    // third succeeds, and onEnrollmentCommitted(false) is sent.
                    if (ElvisApiImpl.this.isLastEnrollment) {
                        Log.i(LOG_TAG, "Elvis Adaptation committed");
                        ElvisApiImpl.this.enrollmentAudioMap.clear();
                        ElvisApiImpl.this.callbacks.onEnrollmentCommitted(bEnrollResult && !ElvisApiImpl.this.commitFailed);
                    } else {
                        // Any failed replay makes the commit fail at its end, but the remaining
                        // clips are still replayed.
                        ElvisApiImpl.this.commitFailed |= !bEnrollResult;
                        ElvisApiImpl.this.startNextAdaptation();
                    }
                    return;
                case STEP_CLEAN_COMMIT:
                    Log.i(LOG_TAG, "Elvis MxE Adaptation cleaned for commit");
                    // Reloads the premium config. onLoaded continues with STEP_CLEAN_OLD.
                    ElvisApiImpl.this.setInitiateMode(INIT_REINIT_COMMIT, true);
                    return;
                default:
                    return;
            }
        }
    };

    private ElvisRecognizer.BlobActionListener blobListener = new ElvisRecognizer.BlobActionListener
            () {
        // On success, writes the returned ints to blobPath. Any failure to open, write or create
        // the blob sets commitFailed, and the commit chain goes on anyway.
        public final void onBlobCreate(boolean success, int[] result) {
            if (success) {
                FileOutputStream f = null;
                try {
                    f = new FileOutputStream(ElvisApiImpl.this.blobPath);
                } catch (FileNotFoundException e) {
                    Log.e(LOG_TAG, "FileNotFound in createBlob", e);
                    ElvisApiImpl.this.commitFailed = true;
                }
                if (f != null) {
                    if (result != null) {
                        try {
                            // Writes result[0] / 4 + 1 ints, so the array must hold at least that
                            // many entries. For example, result[0] = 10 gives 3 ints, or 12 bytes.
                            // Because >> binds tighter than &, each byte is 0xFF & (value >>
                            // shift), and the low byte is written first.
                            for (int i = 0; i < result[0] / 4 + 1; i++) {
                                f.write(0xFF & result[i]);
                                f.write(0xFF & result[i] >> 8);
                                f.write(0xFF & result[i] >> 16);
                                f.write(0xFF & result[i] >> 24);
                            }
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "write error in createBlob", e);
                            e.printStackTrace();
                            // A truncated blob is not left behind.
                            ElvisApiImpl.this.commitFailed = true;
                            new File(ElvisApiImpl.this.blobPath).delete();
                        }
                    }
                    // The stream is closed after a write error as well as after success.
                    try {
                        f.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "DataNotFound in createBlob", e);
                    }
                }
            } else {
                Log.e(LOG_TAG, "Create blob failed");
                ElvisApiImpl.this.commitFailed = true;
            }
            // The blob is forgotten whether or not it was written, and a blob not written fails
            // the commit at its end. onBlobForget then continues the commit chain.
            if (ElvisApiImpl.this.recognizer != null) {
                ElvisApiImpl.this.recognizer.forgetBlob(blobListener);
            }
        }

        // The success flag is ignored. Clearing the adaptation with STEP_CLEAN_COMMIT always
        // follows when a recognizer exists.
        public final void onBlobForget(boolean success) {
            if (ElvisApiImpl.this.recognizer != null) {
                ElvisApiImpl.this.adaptationStep = STEP_CLEAN_COMMIT;
                ElvisApiImpl.this.recognizer.clearAdaptation(adaptationListener);
            }
        }
    };

    private ElvisRecognizer.ResultListener resultListener = new ElvisRecognizer.ResultListener() {
        public final void onResult(ElvisResult result) {
            // Stored before the switch. The checks inside the NO_COMMAND and COMMAND_ENDED
            // branches compare against this same value.
            ElvisApiImpl.this.wakeupStatus = result.getWakeupStatus();
            switch (ElvisApiImpl.this.wakeupStatus) {
                case WAKEUP_NO_COMMAND:
                    Log.i(LOG_TAG, "Elvis NO_COMMAND " + result.toString());
                    if (ElvisApiImpl.this.wakeupStatus != WAKEUP_COMMAND_ENDED) {
                        ElvisApiImpl.this.callbacks.onNoCommand();
                    }
                    return;
                case WAKEUP_COMMAND_STARTED:
                    Log.i(LOG_TAG, "Elvis COMMAND_STARTED" + result.toString());
                    ElvisApiImpl.this.callbacks.onCommandStarted();
                    return;
                case WAKEUP_MAYBE_COMMAND:
                    ElvisApiImpl.this.wakeupStartTimestamp = result.getWakeupStartTimestamp();
                    ElvisApiImpl.this.wakeupEndTimestamp = result.getWakeupEndTimestamp();
                    Log.i(LOG_TAG, "Elvis MAYBE_COMMAND " + result.toString() + " " +
                            "starttime " + ElvisApiImpl.this.wakeupStartTimestamp + " " + "endtime" +
                            " " + ElvisApiImpl.this.wakeupEndTimestamp);

                    // A start at or below zero is clamped to 0 before the clip is cut.
                    if (ElvisApiImpl.this.wakeupStartTimestamp > 0) {
                        ElvisApiImpl.this.wakeupStartTimestamp -= TIMESTAMP_START;
                    } else {
                        ElvisApiImpl.this.wakeupStartTimestamp = 0;
                    }
                    ElvisApiImpl.this.wakeupEndTimestamp -= TIMESTAMP_END;

                    // Cuts the wakeup clip out of remainBuffer between the two timestamps.
                    // remainBuffer must exist, which it does because startListening built the
                    // buffers before starting wakeup mode.
                    BufferedAudioSource wuwAudioSource = new
                            BufferedAudioSource(ElvisApiImpl.this.remainBuffer.getAudioType(),
                            ElvisApiImpl.this.remainBuffer.extractBetween(ElvisApiImpl
                            .this.wakeupStartTimestamp, ElvisApiImpl.this.wakeupEndTimestamp));

                    // remainBuffer is trimmed to the wake phrase start or end, then copied into
                    // commandBuffer. For example, with start 1200 and end 2100, withWuwAudio true
                    // keeps audio from 1200 and false keeps audio from 2100.
                    if (ElvisApiImpl.this.commandBuffer != null) {
                        if (ElvisApiImpl.this.withWuwAudio) {
                            ElvisApiImpl.this.remainBuffer.discardBefore(ElvisApiImpl.this
                                    .wakeupStartTimestamp);
                        } else {
                            ElvisApiImpl.this.remainBuffer.discardBefore(ElvisApiImpl.this
                                    .wakeupEndTimestamp);
                        }

                        ElvisApiImpl.this.commandBuffer.copyFrom(ElvisApiImpl.this.remainBuffer);
                    }
                    // The clip may come back wrapped by recordAudioToFile with a WUW_ file named
                    // by its timestamps, and the command audio may be wrapped with a COM_ file.
                    // Only the first wakeup phrase is reported, so the list must not be empty.
                    ElvisApiImpl.this.callbacks.onWakeupDetected(ElvisApiImpl.this.recordAudioToFile(
                            wuwAudioSource, WUW_PREFIX, String.valueOf(ElvisApiImpl
                                    .this.wakeupStartTimestamp), String.valueOf(ElvisApiImpl.this
                                    .wakeupEndTimestamp)), ElvisApiImpl.this.recordAudio
                                    (ElvisApiImpl.this.commandBuffer, COM_PREFIX),
                            ElvisApiImpl.this.wakeupPhrases.get(0),
                            ElvisApiImpl.this.wakeupStartTimestamp, ElvisApiImpl.this
                                    .wakeupEndTimestamp);
                    // The clip starts only after recordAudioToFile and the callback have had the
                    // chance to connect to it.
                    wuwAudioSource.startRecording();
                    return;
                case WAKEUP_COMMAND_ENDED:
                    long cmdStartTimestamp = result.getWakeupCommandStartTimestamp();
                    long cmdEndTimestamp = result.getWakeupCommandEndTimestamp();
                    Log.i(LOG_TAG, "Elvis COMMAND_ENDED " + result.toString() + " " +
                            "starttime " + cmdStartTimestamp + " " + "endtime " + cmdEndTimestamp);
                    if (ElvisApiImpl.this.wakeupStatus != WAKEUP_NO_COMMAND) {
                        ElvisApiImpl.this.callbacks.onCommandEnded();
                        return;
                    }
                    return;
            }
        }

        @Override
        public final void onError(ElvisError status) {
            // Teardown happens before the error is reported.
            ElvisApiImpl.this.stopListening();
            ElvisApiImpl.this.endAudio();
            Log.i(LOG_TAG, "Elvis Wakeup onError " + status.getReason());
            ElvisApiImpl.this.callbacks.onWakeupError(status);
        }
    };

    /**
     * Registered only with adaptation. End of speech ends the audio, and for file sources with
     * leftover remainBuffer audio that means trimming instead of stopping.
     */
    private SpeechDetectionListener speechListener = new SpeechDetectionListener() {
        public final void onStartOfSpeech() {
            Log.i(LOG_TAG, "Elvis start of speech");
        }

        public final void onEndOfSpeech() {
            Log.i(LOG_TAG, "Elvis stop of speech");
            ElvisApiImpl.this.endAudio();
        }
    };

    private AudioEnergyListener energyListener = new AudioEnergyListener() {
        public final void onEnergyLevelAvailable(float energy, boolean isSpeech) {
            ElvisApiImpl.this.callbacks.onEnergyLevel(energy, isSpeech);
        }
    };

    /**
     * Receives VoconFacade events only while startEnrollment has registered it. preStartAudio and
     * startWakeUpMode unregister it, so events after the clip is cut no longer reach these
     * handlers.
     */
    private VoconWarningListener voconListener = new VoconWarningListener() {
        @Override
        public final void onInitialized(boolean success) {
        }

        @Override
        public final void onGrammarBuilt(boolean success) {
            if (success) {
                ElvisApiImpl.this.startVoconGrammar();
            } else {
                // A warning error already recorded is kept. Otherwise a failed grammar build
                // counts as an engine error.
                if (ElvisApiImpl.this.enrollmentError == EnrollmentErrorType.ERROR_NONE) {
                    ElvisApiImpl.this.enrollmentError = EnrollmentErrorType.ERROR_ENGINE;
                }
                ElvisApiImpl.this.enrollmentAudioMap.remove(ElvisApiImpl.this.enrollAudioKey);
                ElvisApiImpl.this.callbacks.onEnrollmentResult(false, ElvisApiImpl.this.enrollmentError, false);
            }
        }

        @Override
        public final void onWakeupPhrasesChecked(WakeupCheckResult status) {
        }

        @Override
        public final void onWakeupResult(VoconResult result) {
        }

        @Override
        public final void onWakeupError(VoconError status) {
        }

        @Override
        public final void onRecognitionError(VoconError status) {
            // Audio ends first, then the session fails with the recorded warning error, or
            // ERROR_ENGINE if there is none.
            ElvisApiImpl.this.endAudio();

            if (ElvisApiImpl.this.enrollmentError == EnrollmentErrorType.ERROR_NONE) {
                ElvisApiImpl.this.enrollmentError = EnrollmentErrorType.ERROR_ENGINE;
            }
            ElvisApiImpl.this.enrollmentAudioMap.remove(ElvisApiImpl.this.enrollAudioKey);
            ElvisApiImpl.this.callbacks.onEnrollmentResult(false, ElvisApiImpl.this.enrollmentError, false);
        }

        @Override
        public final void onReleased() {
        }

        @Override
        public final void onRecorderStarted() {
            ElvisApiImpl.this.callbacks.onRecordingStarted();
        }

        @Override
        public final void onRecorderStopped() {
            ElvisApiImpl.this.callbacks.onRecordingStopped();
        }

        @Override
        public final void onRecorderError() {
            ElvisApiImpl.this.callbacks.onRecordingError();
        }

        @Override
        public final void onStartOfSpeech() {
        }

        @Override
        public final void onEndOfSpeech() {
        }

        @Override
        public final void onEnergyLevel(float energy, boolean isSpeech) {
            ElvisApiImpl.this.callbacks.onEnergyLevel(energy, isSpeech);
        }

        @Override
        public final void onWarning(VoconWarning warning) {
            // Only the first warning of an enrollment sets the error. onRecognitionResult then fails
            // the session with it even if recognition matched.
            if (ElvisApiImpl.this.enrollmentError == EnrollmentErrorType.ERROR_NONE) {
                // Codes 1 and 6 both map to ERROR_TOO_NOISY, and any code not listed becomes
                // ERROR_ENGINE.
                switch (warning.getReasonCode()) {
                    case 1:
                    case 6:
                        ElvisApiImpl.this.enrollmentError = EnrollmentErrorType.ERROR_TOO_NOISY;
                        break;
                    case 2:
                        ElvisApiImpl.this.enrollmentError = EnrollmentErrorType.ERROR_TOO_LOUD;
                        break;
                    case 3:
                        ElvisApiImpl.this.enrollmentError = EnrollmentErrorType.ERROR_TOO_WEAK;
                        break;
                    case 4:
                        ElvisApiImpl.this.enrollmentError = EnrollmentErrorType.ERROR_NO_INPUT;
                        break;
                    case 5:
                        ElvisApiImpl.this.enrollmentError = EnrollmentErrorType.ERROR_POOR_MIC;
                        break;
                    default:
                        ElvisApiImpl.this.enrollmentError = EnrollmentErrorType.ERROR_ENGINE;
                }
            }
        }


        @Override
        public final void onRecognitionResult(VoconResult result) {
            // The audio ends before the result is judged, so a file source may only be trimmed
            // here when remainBuffer still holds audio.
            ElvisApiImpl.this.endAudio();
            if (ElvisApiImpl.this.enrollmentError == EnrollmentErrorType.ERROR_NONE) {
                List<IParsedResult> parsedResult = VoconResultParser.parse(result);
                if (parsedResult.size() > 0) {
                    IParsedResult topResult = parsedResult.get(0);
                    // Needs the wake-up rule at a confidence of at least MIN_WAKEUP_CONFIDENCE.
                    if ((topResult.getRuleName().equalsIgnoreCase(WAKEUP_RULE)) && (topResult.getConfidence() >= MIN_WAKEUP_CONFIDENCE)) {
                        // VoCon times are relative to the first timestamp held in remainBuffer.
                        // For example, a first timestamp of 5000 with begin 300 and end 1100 cuts
                        // the clip from 5300 to 6100.
                        long refWakeupTimestamp = ElvisApiImpl.this.remainBuffer.getFirstTimestamp();
                        long beginTimestamp = refWakeupTimestamp + topResult.getBeginTime();
                        long endTimestamp = refWakeupTimestamp + topResult.getEndTime();

                        Log.i(LOG_TAG, "Wakeup phrase time from " + beginTimestamp + " to " + endTimestamp);
                        BufferedAudioSource wuwAudioSource = new
                                BufferedAudioSource(ElvisApiImpl.this.remainBuffer.getAudioType(),
                                ElvisApiImpl.this.remainBuffer.extractBetween(beginTimestamp,
                                        endTimestamp));

                        // The result of copy() is stored under the session key for replay at
                        // commit. The clip itself is consumed by the MxE adaptation that follows.
                        ElvisApiImpl.this.enrollmentAudioMap.put(ElvisApiImpl.this.enrollAudioKey,
                                wuwAudioSource.copy());
                        // preStartAudio puts the clip behind a new pipe and unregisters this
                        // listener. resumeListening then loads the ultra-compact model if needed,
                        // and startListening runs MxE adaptation because pendingAction was set in
                        // startEnrollment.
                        ElvisApiImpl.this.preStartAudio(wuwAudioSource,
                                wuwAudioSource.getAudioType(), callbacks);
                        ElvisApiImpl.this.resumeListening();
                    } else {
                        // Both a wrong top rule and too low a confidence fail as an inconsistent
                        // utterance, and the placeholder key is dropped.
                        ElvisApiImpl.this.enrollmentError = EnrollmentErrorType
                                .ERROR_UTTERANCE_INCONSISTENT;

                        ElvisApiImpl.this.enrollmentAudioMap.remove(ElvisApiImpl.this.enrollAudioKey);
                        ElvisApiImpl.this.callbacks.onEnrollmentResult(false, ElvisApiImpl.this.enrollmentError, false);
                    }
                } else {
                    ElvisApiImpl.this.enrollmentError = EnrollmentErrorType
                            .ERROR_UTTERANCE_INCONSISTENT;
                    ElvisApiImpl.this.enrollmentAudioMap.remove(ElvisApiImpl.this.enrollAudioKey);
                    ElvisApiImpl.this.callbacks.onEnrollmentResult(false, ElvisApiImpl.this.enrollmentError, false);
                }
                return;
            }
            // Reached when a warning or error was already recorded, so recognition output is
            // ignored.
            ElvisApiImpl.this.enrollmentAudioMap.remove(ElvisApiImpl.this.enrollAudioKey);
            ElvisApiImpl.this.callbacks.onEnrollmentResult(false, ElvisApiImpl.this.enrollmentError, false);
        }
    };

    /**
     * Selects the config and file manager for the mode, and INIT_NONE leaves them as they are.
     * With needRelease, the recognizer is released and onReleased reloads it. Without it, the
     * existing recognizer, or a new one if none exists, is initialized directly.
     */
    private void setInitiateMode(int mode, boolean needRelease) {
        this.initiateMode = mode;

        switch (initiateMode) {
            case INIT_DEFAULT:
                this.activeFileManager = this.premiumFileManager;
                this.activeConfig = premiumConfig;
                break;
            case INIT_ULTRA_COMPACT:
                this.activeFileManager = this.ultraCompactFileManager;
                this.activeConfig = ultraCompactConfig;
                break;
            case INIT_REINIT_ABORT:
            case INIT_REINIT_COMMIT:
                this.activeFileManager = this.premiumFileManager;
                this.activeConfig = premiumConfig;
                break;

        }
        if (needRelease) {
            releaseMode = RELEASE_FOR_REINIT;
            releaseRecognizer();
            Log.i(LOG_TAG, "Elvis releaseElvis for reInit");
        } else
            initRecognizer();
    }

    private void initRecognizer() {
        if (recognizer == null) {
            // A new recognizer is created only when none exists, so the file manager takes effect
            // only after a release.
            recognizer = ElvisRecognizer.createElvisRecognizer(activeFileManager);
        }
        recognizer.initialize(activeConfig, "default", initListener);
    }

    /**
     * The field is nulled at once, so calls made before onReleased arrives find no recognizer and
     * do nothing.
     */
    private void releaseRecognizer() {
        if (recognizer != null) {
            recognizer.release(releaseListener);
            recognizer = null;
        }
    }

    /**
     * Acts only when a pipe exists. Without one, neither the engine nor the buffers are touched.
     */
    private void stopListening() {
        if (clearBufferPipe != null) {
            Log.i(LOG_TAG, "Elvis stop Listening");
            if (recognizer != null) {
                recognizer.stopListening();
            }
            disconnectBuffers();
            disconnectPipe();
        }
    }

    private void evaluatePhrase(String phrase) {
        if (recognizer != null) {
            recognizer.evaluateWakeupPhrase(evaluateListener, phrase);
        }
    }

    /**
     * Starts whatever pendingAction asks for on the pipe or the raw source. It then starts file or
     * buffered sources only after the engine is attached, so their first audio is not missed.
     */
    private void startListening() {
        if (this.clearBufferPipe != null) {
            listenSource = clearBufferPipe;
        } else if (this.audioSource != null) {
            listenSource = audioSource;
        }

        // When it is actually the time to Listen, ELVIS enters listening mode
        switch (pendingAction) {
            case ACTION_WAKEUP:
                Log.i(LOG_TAG, "Start listen ELVIS ACTION_AFTER_RECORD_STARTED_WAKEUP");
                if (recognizer != null) {
                    WakeupParam.Builder wuParamBuilder = new WakeupParam.Builder(wakeupPhrases)
                            .setPenalty(wakeupPenalty)
                            .setCommandStartBailoutDuration(commandStartBailout)
                            .setCommandEndBailoutDuration(commandEndBailout);

                    if (commandStartBailout > 0) {
                        wuParamBuilder.setMode(WakeupParam.WakeupMode.WAKEUP_COMMAND);
                    }
                    wakeupStatus = -1;
                    // For a file source kept running by endAudio, the existing buffers are reused.
                    // Audio left in remainBuffer is moved into finalBuffer, and listenSource is
                    // nulled so the running file is not started again.
                    if (audioSource instanceof FileAudioSource) {
                        if (remainBuffer == null) // first time
                        {
                            createBuffers(listenSource);
                        } else //not first time
                        {
                            // merge remaining audio into final buffer
                            countRemainingChunks(finalBuffer, "ElvisFinal");
                            countRemainingChunks(remainBuffer, "ElvisRemain when Merge internal");
                            if (this.finalBuffer != null)
                                this.finalBuffer.copyFrom(this.remainBuffer);
                            listenSource = null;
                        }
                    } else {
                        createBuffers(listenSource);
                    }
                    // recordAudio may wrap finalBuffer so an ELVIS_ log is written. For file
                    // sources it returns finalBuffer unchanged.
                    recognizer.startWakeupMode(this.recordAudio(finalBuffer, ELVIS_PREFIX),
                            wuParamBuilder.build(),
                            energyListener, resultListener);
                }
                break;
            case ACTION_MXE_ADAPT:
                Log.i(LOG_TAG, "Start listen ELVIS ACTION_AFTER_RECORD_STARTED_MXE_ADAPTATION");
                if (recognizer != null) {
                    adaptationStep = STEP_MXE_ADAPT;
                    // Adaptation reads finalBuffer. The enrollment listener gets remainBuffer and
                    // is told whether only this session's key is stored.
                    createBuffers(listenSource);
                    // hand the enrollment audio to the enrollment listener
                    if (this.enrollmentListener != null)
                        this.enrollmentListener.onEnrollmentResult(remainBuffer, enrollPhrase, enrollmentAudioMap.size() == 1);

                    Log.i(LOG_TAG, "Elvis startAdaptation MxE");
                    recognizer.startAdaptation(finalBuffer, this.enrollPhrase, isLastSession,
                            speechListener, energyListener, adaptationListener);
                }
                break;
            case ACTION_ELVIS_ADAPT:
                Log.i(LOG_TAG, "Start listen ELVIS ACTION_AFTER_RECORD_STARTED_ELVIS_ADAPTATION");
                if (recognizer != null) {
                    adaptationStep = STEP_ELVIS_ADAPT;
                    Log.i(LOG_TAG, "Elvis startAdaptation Elvis");
                    // Replayed clips go straight from listenSource to the engine, with no
                    // duplicator buffers.
                    recognizer.startAdaptation(listenSource, this.enrollPhrase, isLastEnrollment,
                            speechListener, energyListener, adaptationListener);
                }
                break;
            default:
                break;
        }

        // The raw source, not listenSource, is started. A pipe in front of a file or buffered
        // source still lets that source be started here.
        if (listenSource != null) {
            if (audioSource instanceof FileAudioSource) {
                ((FileAudioSource) audioSource).startRecording(recorderListener);
            } else if (audioSource instanceof BufferedAudioSource) {
                ((BufferedAudioSource) audioSource).startRecording();
            }
        }
    }

    private void abortAdaptation() {
        if (recognizer != null) {
            recognizer.abortAdaptation();
            if (isLastSession) {
                adaptationStep = STEP_CLEAN_ABORT;
                recognizer.clearAdaptation(adaptationListener);
            } else
                setInitiateMode(INIT_REINIT_ABORT, true);
        }
    }

    private void commitAdaptation() {
        if (recognizer != null) {
            List<String> ppPhrases = new ArrayList<String>();
            ppPhrases.add(enrollPhrase);
            recognizer.createBlob(blobListener, ppPhrases, null, 1, -1, 0, true, -1);
        }
    }

    private void stopRecognizer() {
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    private void cancelRecognition() {
        if (this.recognizer != null) {
            Log.i(LOG_TAG, "Elvis cancel listening");
            recognizer.cancelRecognition();
        }
    }

    /**
     * Unhooks the pipe from its source and forgets it, which makes recorderListener.onStarted
     * start listening directly again.
     */
    private void disconnectPipe() {
        if (this.clearBufferPipe != null) {
            this.clearBufferPipe.disconnectAudioSource();
            this.clearBufferPipe = null;
        }
    }

    /**
     * All three buffers are connected to one duplicator, so each receives the same chunks in the
     * duplicator's audio type. Callers must disconnect any earlier buffers first, because this
     * method only replaces the fields.
     */
    private void createBuffers(AudioSource<AudioChunk> source) {
        audioDuplicator = new BufferingDuplicatorPipe(3);
        audioDuplicator.connectAudioSource(source);
        remainBuffer = new AudioBufferingPipe(audioDuplicator.getAudioType(), BUFFER_LENGTH);
        finalBuffer = new AudioBufferingPipe(audioDuplicator.getAudioType(), BUFFER_LENGTH);
        commandBuffer = new AudioBufferingPipe(audioDuplicator.getAudioType(), BUFFER_LENGTH);

        // Connect to audio duplicator
        remainBuffer.connectAudioSource(audioDuplicator);
        finalBuffer.connectAudioSource(audioDuplicator);
        commandBuffer.connectAudioSource(audioDuplicator);
    }

    /**
     * The consumers are unhooked before the duplicator that feeds them, and each field is nulled
     * so later null checks skip them.
     */
    private void disconnectBuffers() {
        if (this.finalBuffer != null) {
            this.finalBuffer.disconnectAudioSource();
            this.finalBuffer = null;
        }
        if (this.remainBuffer != null) {
            this.remainBuffer.disconnectAudioSource();
            this.remainBuffer = null;
        }
        if (this.commandBuffer != null) {
            this.commandBuffer.disconnectAudioSource();
            this.commandBuffer = null;
        }
        if (this.audioDuplicator != null) {
            this.audioDuplicator.disconnectAudioSource();
            this.audioDuplicator = null;
        }
    }

    /**
     * Logs the source without timestamps in the file name.
     */
    private AudioSource<AudioChunk> recordAudio(AudioSource<AudioChunk> buffer, String prefix) {
        return recordAudioToFile(buffer, prefix, "", "");
    }

    // Record files on device
    private AudioSource<AudioChunk> recordAudioToFile(AudioSource<AudioChunk> buffer, String
            prefix, String startTimestamps, String endTimestamps) {
        AudioSource source = buffer;
        if (source == null) {
            return source;
        }

        // not enable audio recording if no path set
        if (this.audioLogPath != null && this.audioLogPath.length() > 0) {
            // for file sources only the wakeup audio is recorded
            if (this.audioSource instanceof FileAudioSource && (prefix != WUW_PREFIX)) {
                return source;
            }

            File fileDir = new File(this.audioLogPath);
            if (!fileDir.exists()) {
                if (fileDir.mkdirs()) {
                    Log.d(LOG_TAG, "make file success");
                }
            }
            if (fileDir.exists()) {
                BufferingDuplicatorPipe<AudioChunk> logDuplicatorPipe = new BufferingDuplicatorPipe<AudioChunk>(2);
                logDuplicatorPipe.connectAudioSource(buffer);

                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
                String fileName = sdf.format(new Date());
                // A WUW_ clip from 1200 to 2100 is written as
                // audioLogPath/WUW_<time>_1200_2100.pcm.
                String fileNamePath = this.audioLogPath + File.separator + prefix + fileName;
                if (startTimestamps != null && startTimestamps.length() > 0) {
                    fileNamePath += UNDERSCORE + startTimestamps;
                }
                if (endTimestamps != null && endTimestamps.length() > 0) {
                    fileNamePath += UNDERSCORE + endTimestamps;
                }

                fileNamePath += PCM_EXTENSION;

                FilePlayerSink filePlayerSink = new FilePlayerSink(buffer.getAudioType(),
                        fileNamePath, true);

                filePlayerSink.connectAudioSource(logDuplicatorPipe);
                filePlayerSink.startPlaying();

                source = logDuplicatorPipe;
            }
        }

        return source;
    }

    // Adaptation
    private void startNextAdaptation() {
        Log.d(LOG_TAG, "Elvis Adaptation Start");
        if (enrollmentAudioMap.size() > 0) {
            Object[] keys = enrollmentAudioMap.keySet().toArray();
            Arrays.sort(keys);
            BufferedAudioSource bufferedAudioSource = enrollmentAudioMap.remove(keys[0]);
            if (enrollmentAudioMap.size() == 0)
                isLastEnrollment = true;
            else
                isLastEnrollment = false;
            preStartAudio(bufferedAudioSource, bufferedAudioSource.getAudioType(), callbacks);
            // Set after preStartAudio and before startListening, which reads it to pick ELVIS
            // adaptation.
            pendingAction = ACTION_ELVIS_ADAPT;
            if (clearBufferPipe != null)
                startListening();
        }
    }
}
