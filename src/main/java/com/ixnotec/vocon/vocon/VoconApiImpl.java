/*
 * Runs one speech recognizer in two ways, spotting wake-up phrases or recognizing against a
 * grammar, on live or supplied audio, and passes its events to a VoconListener or, while one is
 * set, an enrollment VoconWarningListener. initVocon creates and initializes the recognizer, and
 * updateGrammar or loadGrammar then builds or restores the grammar and its four word slots. Audio
 * flows from the source through an optional clear-buffering pipe, a buffering duplicator, an
 * energy pipe, optional noise suppression, optional chunk dropping and an optional file tee into
 * the recognizer. Listening starts when the recorder reports it has started, or as soon as the
 * mode is set when preStartAudio already began buffering. A result, an error or a recorder stop
 * tears the chain down and ends the audio.
 */
package com.ixnotec.vocon.vocon;

import android.content.Context;
import android.util.Log;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.audio.pipes.AudioEnergyCalculatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.BufferingDuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.DropChunksPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.DuplicatorPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.NoiseSuppressionPipe;
import com.ixnotec.dragon.toolkit.audio.pipes.PrecisionClearBufferingPipe;
import com.ixnotec.dragon.toolkit.audio.sinks.FilePlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.MicrophoneRecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource.Listener;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.vocon.DynamicSlot;
import com.ixnotec.dragon.toolkit.vocon.Grammar;
import com.ixnotec.dragon.toolkit.vocon.ParamSpecs;
import com.ixnotec.dragon.toolkit.vocon.VoconConfig;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;
import com.ixnotec.dragon.toolkit.vocon.VoconError;
import com.ixnotec.dragon.toolkit.vocon.VoconParam;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.InitializeListener;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.RebuildListener;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ReleaseListener;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.ResultListener;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.SignalListener;
import com.ixnotec.dragon.toolkit.vocon.VoconRecognizer.WakeupCheckListener;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;
import com.ixnotec.dragon.toolkit.vocon.VoconWarning;
import com.ixnotec.dragon.toolkit.vocon.WakeupCheckResult;
import com.ixnotec.vocon.content.SlotId;
import com.ixnotec.vocon.content.WordActionContentManager;
import com.ixnotec.vocon.content.WordListManager;
import com.ixnotec.vocon.listeners.VoconListener;
import com.ixnotec.vocon.listeners.VoconWarningListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The entry points are synchronized on the instance, but startListening, stopListening and the
 * audio callbacks that reach them are not all synchronized, so the pipe fields may be changed from
 * recorder and recognizer callbacks.
 */
final class VoconApiImpl {
    private static final String LOG_TAG = "VoconApiImpl";

    /**
     * Recognition mode uses this as the trailing-silence timeout while VAD is on, and the
     * context-level TSILENCE gets twice that (300 << 1 = 600).
     */
    private static int wakeupSilenceTimeout = 300;
    private static int silenceTimeout = 1500;
    /**
     * Passed as Fx.SENSITIVITY, and only in recognition mode.
     */
    private static final int sensitivity = 30;

    /**
     * startListening branches on these; in MODE_IDLE it still connects the buffering and energy
     * pipes but starts no recognizer session.
     */
    private static final int MODE_IDLE = 0;
    private static final int MODE_WAKEUP = 1;
    private static final int MODE_RECOGNITION = 2;

    /**
     * Matches any name that starts with "default" and has at least one more character;
     * cleanVoconData deletes such files through fileManager.
     */
    private static final Pattern DEFAULT_GRAMMAR_PATTERN = Pattern.compile("^default.+");
    /**
     * Matches names ending in ".lst", the suffix createContentManager gives every word-list file,
     * so cleanVoconData removes all built word lists.
     */
    private static final Pattern GRAMMAR_LIST_PATTERN = Pattern.compile(".+\\.lst$");

    // source during recognition
    private AudioSource<AudioChunk> audioSource;
    /**
     * Non-null only between preStartAudio and teardown; while set, listening starts from
     * startWakeUpMode or startRecognition rather than from the recorder's onStarted.
     */
    private PrecisionClearBufferingPipe clearBufferingPipe = null;
    
 // store Audio While Recognizing
    private BufferingDuplicatorPipe<AudioChunk> bufferingDuplicatorPipe;
    /**
     * When non-empty, wrapWithAudioLog tees the recognizer's input into a timestamped .pcm file in
     * this directory.
     */
    private String audioLogPath = null;
    /**
     * A positive value puts a DropChunksPipe of this length just before the recognizer; zero or
     * negative leaves it out.
     */
    private int audioDropLength = 0;

    /**
     * Created on demand by connectNoiseSuppression only when isSseOn is true, and released and
     * nulled by releaseNoiseSuppression or the release callback.
     */
    private NoiseSuppressionPipe noiseSuppressionPipe;
 // calculate energy
    private AudioEnergyCalculatorPipe energyPipe;

    private Context context;
    private AudioType audioType;
    private FileManager fileManager;
    private FileManager wordlistFileManager;
    private VoconRecognizer recognizer;
    private Language language;
    private Grammar grammar;
    private VoconContext voconContext;

    /**
     * Default event receiver; it is replaced by both initVocon and preStartAudio.
     */
    private VoconListener appListener;
    /**
     * While non-null, speech, energy, warning, grammar-build and recognition events go here
     * instead of to appListener, and recorder start and stop notifications are not sent at all.
     */
    private VoconWarningListener enrollmentListener;
    /**
     * Without it, updateGrammar returns early and loadGrammar leaves voconContext as it was.
     */
    private String hostContextFileName = null;
    private boolean isActive = false;
    private int mode = MODE_IDLE;

    /**
     * Stored by startWakeUpMode and passed on every wake-up session start together with
     * wakeupPenalty.
     */
    private List<String> wakeupPhrases;
    private int wakeupPenalty;
    /**
     * Set as the active rules of the host context each time a recognition session starts.
     */
    private List<String> grammarRules;

    /**
     * Words waiting per slot ID; updateGrammar fills in the four standard slots, builds a word
     * list from each entry and then clears the map.
     */
    private Map<String, WordAction[]> slotWordActions = new HashMap<String, WordAction[]>();

    /**
     * Chosen per session by startWakeUpMode or startRecognition; true inserts the
     * noise-suppression pipe after the energy pipe.
     */
    private boolean isSseOn = false;
    /**
     * Only startRecognition changes it; it controls Fx.START_ENABLE and whether the silence
     * timeouts are 300 or 0.
     */
    private boolean useVAD = true;

    /**
     * Receives recorder lifecycle events from the sources started in preStartAudio and startAudio,
     * and from startAudio directly for sources that are not recorders.
     */
    private Listener<AudioChunk> recorderListener = new Listener<AudioChunk>() {
        @Override
        public final synchronized void onStopped(RecorderSource<AudioChunk> source) {
            Log.i(LOG_TAG, "Vocon Recorder stopped.");
            Log.d(LOG_TAG, "Vocon stop Listening");
            // A recorder stop tears down the pipe chain and sets the mode to idle, so a later
            // session needs a new start call.
            stopListening();
            if (enrollmentListener == null) {
                appListener.onRecorderStopped();
            }
        }

        @Override
        public final void onStarted(RecorderSource<AudioChunk> source) {
            Log.i(LOG_TAG, "Vocon Recorder started.");
            if (enrollmentListener == null) {
                appListener.onRecorderStarted();
            }

            // With a clear-buffering pipe, listening is started by the mode setters instead;
            // starting it here as well would connect the chain twice.
            if(clearBufferingPipe == null){
                startListening();
            }
            
        }

        @Override
        public final void onError(RecorderSource<AudioChunk> source) {
            Log.i(LOG_TAG, "Vocon Recorder error.");
            Log.d(LOG_TAG, "Vocon stop Listening");
            // Same teardown as a normal stop, but the error goes to whichever listener is active,
            // including the enrollment listener.
            stopListening();
            if (enrollmentListener != null) {
                enrollmentListener.onRecorderError();
            }else{
                appListener.onRecorderError();
            }
        }
    };

    /**
     * Initialization is asynchronous; success is reported only if releaseVocon has not nulled the
     * recognizer in the meantime, while failure is always reported.
     */
    private InitializeListener initializeListener = new InitializeListener() {
        @Override
        public final void onLoaded(VoconRecognizer recognizer, boolean success) {
            if (!success) {
                Log.i(LOG_TAG, "Vocon init fail");
                appListener.onInitialized(false);
                return;
            }
            Log.i(LOG_TAG, "Vocon init success");
            if (VoconApiImpl.this.recognizer != null) {
                appListener.onInitialized(true);
            }
        }
    };

    /**
     * Runs after the recognizer has finished releasing, and frees the pipes that may still be
     * connected before telling the app.
     */
    private ReleaseListener releaseListener = new ReleaseListener() {
        @Override
        public final void onReleased(VoconRecognizer recognizer) {
            Log.i(LOG_TAG, "Vocon onReleased");
            releaseClearBufferingPipe();
            
            if(noiseSuppressionPipe != null){
                // Noise suppression also needs release() besides disconnecting, unlike the energy
                // and duplicator pipes.
                noiseSuppressionPipe.disconnectAudioSource();
                noiseSuppressionPipe.release();
                noiseSuppressionPipe = null;
            }
            
            if(energyPipe != null){
                energyPipe.disconnectAudioSource();
                energyPipe = null;
            }
            
            if(bufferingDuplicatorPipe != null){
                bufferingDuplicatorPipe.disconnectAudioSource();
                bufferingDuplicatorPipe = null;
            }
            
            appListener.onReleased();
        }
    };

    /**
     * A failed wake-up phrase check reaches the app as a null result rather than as an error
     * object.
     */
    private WakeupCheckListener wakeupCheckListener = new WakeupCheckListener() {

        @Override
        public void onComplete(WakeupCheckResult result) {
            Log.i(LOG_TAG, "Wakeup phrases check onComplete");
            appListener.onWakeupPhrasesChecked(result);
        }
        

        @Override
        public void onError(VoconError error) {
            Log.i(LOG_TAG, "Wakeup phrases check onError");
            appListener.onWakeupPhrasesChecked(null);
        }
    };

    /**
     * A failed grammar load is always reported, but success is reported only while the recognizer
     * is still set, so a build that completes after releaseVocon stays silent.
     */
    private RebuildListener rebuildListener = new RebuildListener() {
        @Override
        public void onError(VoconError error) {
            Log.i(LOG_TAG, "Vocon build grammar onError" + error.getReason());
            if (enrollmentListener != null) {
                enrollmentListener.onGrammarBuilt(false);
                return;
            }
            
            appListener.onGrammarBuilt(false);
            
        }

        @Override
        public void onComplete(Grammar grammar, List<RebuildListener.SkippedWord> skippedWords) {
            Log.i(LOG_TAG, "Vocon build grammar onComplete");
            if (VoconApiImpl.this.recognizer != null) {
                if (enrollmentListener != null) {
                    enrollmentListener.onGrammarBuilt(true);
                    return;
                }
                appListener.onGrammarBuilt(true);
                
            }
        }
    };

    /**
     * A wake-up hit or error ends the session: pipes are torn down and the source stopped before
     * the app is told, so the app must call startWakeUpMode and start audio again to keep
     * listening.
     */
    private ResultListener wakeupResultListener = new ResultListener() {
        @Override
        public final void onResult(VoconResult result) {
            Log.i(LOG_TAG, "Wakeup onResult");
            Log.d(LOG_TAG, "Vocon stop Listening");
            stopListening();
            endAudio();

            appListener.onWakeupResult(result);
        }

        @Override
        public final void onError(VoconError error) {
            Log.i(LOG_TAG, "Wakeup onError " + error.getReason());
            Log.d(LOG_TAG, "Vocon stop Listening");
            stopListening();
            endAudio();
            appListener.onWakeupError(error);
        }
    };

    /**
     * SNR updates are dropped; warnings go only to the enrollment listener and are otherwise only
     * logged.
     */
    private SignalListener signalListener = new SignalListener() {
        @Override
        public final void onUpdate(float snr) {

        }

        @Override
        public final void onWarning(VoconWarning warning) {
            Log.i(LOG_TAG, "onWarning : " + warning.getReason());
            if (enrollmentListener != null) {
                enrollmentListener.onWarning(warning);
            }
        }
    };

    /**
     * Like the wake-up listener, this ends the session on either outcome before reporting, routing
     * to the enrollment listener when one is set.
     */
    private ResultListener recognitionResultListener = new ResultListener() {
        @Override
        public final void onError(VoconError error) {
            Log.e(LOG_TAG, "Vocon Recognition onError " + error.getReason());
            Log.d(LOG_TAG, "Vocon stop Listening");
            stopListening();
            endAudio();
            if (enrollmentListener != null) {
                enrollmentListener.onRecognitionError(error);
                return;
            }
            appListener.onRecognitionError(error);
        }

        @Override
        public final void onResult(VoconResult result) {
            Log.d(LOG_TAG, "Vocon Recognition onResult " + result.getRawResult().toString());
            Log.d(LOG_TAG, "Vocon stop Listening");
            stopListening();
            endAudio();
            if (enrollmentListener != null) {
                enrollmentListener.onRecognitionResult(result);
                return;
            }
            appListener.onRecognitionResult(result);
        }
    };

    /**
     * Speech boundary events from recognition sessions; wake-up sessions are started without this
     * listener.
     */
    private SpeechDetectionListener speechDetectionListener = new SpeechDetectionListener() {
        @Override
        public final void onStartOfSpeech() {
            Log.i(LOG_TAG, "Vocon start of speech");
            if (enrollmentListener != null) {
                enrollmentListener.onStartOfSpeech();
                return;
            }
            appListener.onStartOfSpeech();
        }

        @Override
        public final void onEndOfSpeech() {
            Log.i(LOG_TAG, "Vocon stop of speech");
            if (enrollmentListener != null) {
                enrollmentListener.onEndOfSpeech();
            }else{
                appListener.onEndOfSpeech();
            }
            // The audio source is stopped right after end of speech, so no more audio is recorded
            // while the recognizer finishes the result.
            endAudio();
        }
    };

    /**
     * Called by the AudioEnergyCalculatorPipe for audio passing through it, with its level and
     * speech flag.
     */
    private AudioEnergyListener energyListener = new AudioEnergyListener() {
        @Override
        public void onEnergyLevelAvailable(float audioLevel, boolean isSpeech) {
            if (enrollmentListener != null) {
                enrollmentListener.onEnergyLevel(audioLevel, isSpeech);
                return;
            }
            appListener.onEnergyLevel(audioLevel, isSpeech);
        }
    };

    /**
     * Word lists and recognizer state share one FileManager here. Initialization completes
     * asynchronously through initializeListener, so grammar calls made before onInitialized may
     * reach a recognizer that is not ready.
     */
    final synchronized void initVocon(Context context, Language language, String hostContextFileName, VoconListener listener,
            FileManager fileManager) {
        Log.i(LOG_TAG, "Vocon initVocon");
        this.context = context;
        this.language = language;
        this.appListener = listener;
        this.hostContextFileName = hostContextFileName;
        this.fileManager = fileManager;
        wordlistFileManager = this.fileManager;
        recognizer = VoconRecognizer.createVoconRecognizer(this.fileManager);
        recognizer.enableVerboseAndroidLogging(true);
        // The "default" name given here is the prefix DEFAULT_GRAMMAR_PATTERN uses when
        // cleanVoconData deletes files.
        recognizer.initialize(new VoconConfig(this.language), "default", initializeListener);
    }

    /**
     * The field is nulled before release starts, so every method that checks recognizer becomes a
     * no-op and late build or init callbacks stay silent; the remaining cleanup happens in
     * releaseListener.
     */
    final synchronized void releaseVocon() {
        if (this.recognizer != null) {
            Log.i(LOG_TAG, "Vocon releaseVocon");
            final VoconRecognizer voconRecogTemp = recognizer;
            recognizer = null;
            voconRecogTemp.release(this.releaseListener);
        }

        // Stop the audio source
        endAudio();
    }

    /**
     * Passing null returns event routing to appListener.
     */
    final synchronized void setEnrollmentListener(VoconWarningListener listener) {
        enrollmentListener = listener;
    }

    /**
     * Words for a slot replace any earlier ones for the same ID and stay pending until the next
     * updateGrammar.
     */
    final synchronized void setSlotWords(final String slotID, final WordAction[] words) {
        this.slotWordActions.put(slotID, words);
    }

    final synchronized void resetGrammar() {
        // Builds the normal recognition grammar, using "_asr" word-list files and keeping any slot
        // words already set.
        updateGrammar(null);
    }

    /**
     * Builds a new grammar from the host context and one dynamic slot per pending slot entry, then
     * loads it asynchronously; the outcome arrives through rebuildListener. Returning early when
     * the recognizer or host context name is missing leaves the pending words in place for a later
     * call.
     */
    final synchronized void updateGrammar(String wakeupPhrase) {
        Log.d(LOG_TAG, "Vocon updateGrammar");
        if (this.recognizer == null) {
            return;
        }

        if (this.hostContextFileName == null) {
            return;
        }

        ArrayList<VoconContext> contexts = new ArrayList<VoconContext>();
        // The context must exist before the loop because createContentManager registers each slot
        // ID on it.
        voconContext = new VoconContext(this.hostContextFileName);
        contexts.add(voconContext);

        final List<DynamicSlot> dynamicSlotList = new ArrayList<DynamicSlot>();
        if (this.slotWordActions == null) {
            return;
        }

        WordAction[] wordArray;
        // With a wake-up phrase the build is for enrollment: the wake-up slot holds only that
        // phrase, as word ID 1, and the other three slots are emptied, overwriting any pending
        // words. Without one, each of the four slots that has no pending words gets an empty list,
        // so every slot is always defined.
        if (wakeupPhrase != null && wakeupPhrase.length() > 0) {
            wordArray = new WordAction[] {
                    new WordAction(new Word(1, wakeupPhrase, null), (byte) 1)};
            this.slotWordActions.put(SlotId.SLOT_NAME_WAKEUP, wordArray);
            wordArray = new WordAction[0];
            this.slotWordActions.put(SlotId.SLOT_NAME_POME, wordArray);
            wordArray = new WordAction[0];
            this.slotWordActions.put(SlotId.SLOT_NAME_SONG, wordArray);
            wordArray = new WordAction[0];
            this.slotWordActions.put(SlotId.SLOT_NAME_ACTION, wordArray);
        } else {
            wordArray = new WordAction[0];
            if (!this.slotWordActions.containsKey(SlotId.SLOT_NAME_WAKEUP)) {
                this.slotWordActions.put(SlotId.SLOT_NAME_WAKEUP, wordArray);
            }
            if (!this.slotWordActions.containsKey(SlotId.SLOT_NAME_POME)) {
                this.slotWordActions.put(SlotId.SLOT_NAME_POME, wordArray);
            }
            if (!this.slotWordActions.containsKey(SlotId.SLOT_NAME_SONG)) {
                this.slotWordActions.put(SlotId.SLOT_NAME_SONG, wordArray);
            }
            if (!this.slotWordActions.containsKey(SlotId.SLOT_NAME_ACTION)) {
                this.slotWordActions.put(SlotId.SLOT_NAME_ACTION, wordArray);
            }
        }
        // Any extra slot IDs set through setSlotWords are built as well. For example, ID
        // "main#song" in an enrollment build becomes "song_wordlist_enroll", stored as
        // "song_wordlist_enroll.lst".
        for (final String slotID : this.slotWordActions.keySet()) {
            final String wordlistName = buildWordlistName(slotID);
            final String fileName = wordlistName
                    + ((wakeupPhrase != null && wakeupPhrase.length() > 0) ? "_enroll" : "_asr");

            final ContentManager contentManager = createContentManager(fileName, slotID,
                    this.slotWordActions.get(slotID), this.wordlistFileManager, null);

            final WordList wordlist = WordListManager.createWordList(fileName, slotID, contentManager,
                    this.wordlistFileManager);
            // The modified and full counts are only logged.
            final int modifiedCount = wordlist.getModifiedIterator().getCount();
            final int fullCount = wordlist.getFullIterator().getCount();
            Log.d(LOG_TAG, "Vocon ContentManager " + slotID + " " + modifiedCount + " " + fullCount);

            final DynamicSlot dynamicSlot = WordListManager.createDynamicSlot(slotID, wordlist);
            dynamicSlotList.add(dynamicSlot);
        }

        // Clearing means the next build starts from empty slots unless setSlotWords is called
        // again.
        this.slotWordActions.clear();
        Log.d(LOG_TAG, "Vocon all ContentManager init onDone");

        grammar = Grammar.createGrammar(contexts, dynamicSlotList);
        this.recognizer.loadStateAndGrammar(grammar, this.rebuildListener);
    }

    /**
     * Registers the slot on the current host context and returns a word-list manager whose file
     * gets a ".lst" suffix; the listener argument is not passed on.
     */
    private synchronized ContentManager createContentManager(String wordlistName, String slotID, WordAction[] words, FileManager wordlistFileManager,
            ContentManager.SyncListener listener) {
        if (voconContext != null) {
            voconContext.addSlotId(slotID);
        }
        return new WordActionContentManager(wordlistName + ".lst", wordlistFileManager, false, context, words, null);
    }

    /**
     * Restores previously saved recognizer state instead of rebuilding word lists. It rebuilds the
     * host context with the four standard slot IDs so recognition sessions have a context to
     * activate, and reports through rebuildListener like updateGrammar.
     */
    final synchronized void loadGrammar() {
        Log.i(LOG_TAG, "Vocon loadGrammar");
        if (this.recognizer == null) {
            return;
        }

        if (this.hostContextFileName != null) {
            voconContext = new VoconContext(this.hostContextFileName);
            voconContext.addSlotId(SlotId.SLOT_NAME_WAKEUP);
            voconContext.addSlotId(SlotId.SLOT_NAME_POME);
            voconContext.addSlotId(SlotId.SLOT_NAME_SONG);
            voconContext.addSlotId(SlotId.SLOT_NAME_ACTION);
        }
        this.recognizer.loadState(this.rebuildListener);
    }

    /**
     * Persists the recognizer's current state, which loadGrammar can later restore; does nothing
     * after releaseVocon.
     */
    final synchronized void saveGrammar(){
        Log.i(LOG_TAG, "Vocon saveGrammar");
        if(this.recognizer == null){
            return;
        }
        this.recognizer.saveState();
    }
    /**
     * Removes saved grammar state and all word-list files; a null FileManager is skipped.
     */
    final synchronized void cleanVoconData() {
        Log.i(LOG_TAG, "Vocon cleanVoconData");
        deleteFiles(fileManager, DEFAULT_GRAMMAR_PATTERN);
        deleteFiles(wordlistFileManager, GRAMMAR_LIST_PATTERN);
    }

    /**
     * The outcome goes to the app through wakeupCheckListener; nothing is reported when the
     * recognizer is null.
     */
    private synchronized void checkWakeupPhrases(List<String> phrases) {
        if (recognizer != null) {
            Log.i(LOG_TAG, "Vocon checkWakeupPhrases");
            recognizer.checkWakeupPhrases(phrases, wakeupCheckListener);
        }
    }

    /**
     * Stores the session settings and sets wake-up mode. Listening starts now only if
     * preStartAudio is already buffering; otherwise it starts when startAudio's source reports
     * that recording has started.
     */
    final synchronized void startWakeUpMode(final List<String> wakeupPhrases, final int wakeupPenalty, boolean bSseOn, int audioDropLength, String savePath) {
        Log.i(LOG_TAG, "Vocon startWakeUpMode");
        this.wakeupPhrases = wakeupPhrases;
        this.wakeupPenalty = wakeupPenalty;
        this.isSseOn = bSseOn;
        this.audioDropLength = audioDropLength;
        this.audioLogPath = savePath;
        mode = MODE_WAKEUP;
        if (clearBufferingPipe != null) {
            startListening();
        }
    }

    /**
     * Like startWakeUpMode, but for grammar recognition with the given rules; bUseVAD decides
     * whether silence ends the utterance automatically.
     */
    final synchronized void startRecognition(List<String> grammarRules, boolean bSseOn, boolean bUseVAD, int audioDropLength, String savePath) {
        Log.i(LOG_TAG, "Vocon startRecognition");
        this.grammarRules = grammarRules;
        this.isSseOn = bSseOn;
        this.useVAD = bUseVAD;
        this.audioDropLength = audioDropLength;
        this.audioLogPath = savePath;
        mode = MODE_RECOGNITION;
        if (clearBufferingPipe != null) {
            startListening();
        }
    }

    /**
     * Starts recording before a mode is chosen, feeding a clear-buffering pipe so the mode setters
     * can start listening at once. A supplied source that is not a RecorderSource is stored but
     * neither connected nor started.
     */
    final synchronized void preStartAudio(AudioSource<AudioChunk> audioSource, AudioType audioType, VoconListener appListener) {
        Log.i(LOG_TAG, "Vocon preStartAudio");
        this.audioSource = audioSource;
        this.audioType = audioType;
        this.appListener = appListener;
        clearBufferingPipe = new PrecisionClearBufferingPipe();
        if (this.audioSource == null) {
            // With no source given, the microphone is recorded using the given audio type.
            this.audioSource = new MicrophoneRecorderSource(audioType);
            clearBufferingPipe.connectAudioSource(this.audioSource);
            ((RecorderSource<AudioChunk>) this.audioSource).startRecording(recorderListener);
        } else {
            if (this.audioSource instanceof RecorderSource<?>) {
                clearBufferingPipe.connectAudioSource(this.audioSource);
                ((RecorderSource<AudioChunk>) this.audioSource).startRecording(recorderListener);
            }
        }
    }

    /**
     * Starts audio without the clear-buffering pipe, so listening begins in the recorder's
     * onStarted. A non-recorder source has no start event, so onStarted is called directly with a
     * null source.
     */
    final synchronized void startAudio(AudioSource<AudioChunk> audioSource, AudioType audioType){
        Log.i(LOG_TAG, "Vocon startAudio");
        this.audioSource = audioSource;
        this.audioType = audioType;
        if (this.audioSource == null) {
            this.audioSource = new MicrophoneRecorderSource(audioType);
            ((RecorderSource<AudioChunk>) this.audioSource).startRecording(recorderListener);
        }else{
            if (this.audioSource instanceof RecorderSource<?>) {
                ((RecorderSource<AudioChunk>) this.audioSource).startRecording(recorderListener);
            }else{
                recorderListener.onStarted(null);
            }
        }
    }
    
    /**
     * Stops recording only for RecorderSource instances and forgets the source either way; calling
     * it again is a no-op.
     */
    final synchronized void endAudio() {
        if (audioSource != null) {
            Log.i(LOG_TAG, "Vocon endAudio");
            if (audioSource instanceof RecorderSource<?>) {
                ((RecorderSource<?>) audioSource).stopRecording();
            }
            audioSource = null;
        }
    }

    /**
     * Builds the pipe chain and starts a session for the current mode. The buffering duplicator
     * and energy pipe are always connected first, and each later stage wraps the one before, so
     * the recognizer reads from the last stage.
     */
    private void startListening() {

        connectBufferingPipe();
        connectEnergyPipe();
        if (mode == MODE_WAKEUP) {
            if (recognizer != null) {
                // Any running session is cancelled first, so a new wake-up session never overlaps
                // an earlier one.
                recognizer.cancelRecognition();
                
                final Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
                fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
                fxParams.put(ParamSpecs.Fx.MINSPEECH, 150);
                fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 0);
                fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 2000);
                fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
                fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
                fxParams.put(ParamSpecs.Fx.FARTALK, 1);
                fxParams.put(ParamSpecs.Fx.SPEAKER_ADAPTATION, 3);
                fxParams.put(ParamSpecs.Fx.ABSOLUTE_THRESHOLD, -4000);

                // Order: energy pipe, then noise suppression if enabled, then chunk dropping, then
                // the optional file tee added by wrapWithAudioLog.
                AudioSource audioSource = energyPipe;
                if(isSseOn){
                    connectNoiseSuppression();
                    audioSource = noiseSuppressionPipe;
                }
                
                if(audioDropLength > 0){
                    DropChunksPipe dropChunksPipe = new DropChunksPipe(audioDropLength);
                    dropChunksPipe.connectAudioSource(audioSource);
                    audioSource = dropChunksPipe;
                }

                Log.i(LOG_TAG, "Vocon startWakeupMode");
                recognizer.startWakeupMode(wrapWithAudioLog(audioSource), fxParams, wakeupPhrases, wakeupPenalty, 0,
                        this.wakeupResultListener);
                return;
            }
        } else if (mode == MODE_RECOGNITION) {
            if (recognizer != null) {
                final Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
                final Map<VoconParam, Integer> ctxParams = new HashMap<VoconParam, Integer>();

                fxParams.put(ParamSpecs.Fx.START_ENABLE, useVAD ? 1 : 0);
                fxParams.put(ParamSpecs.Fx.MINSPEECH, 150);
                fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 5000);
                fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 5000);
                fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
                fxParams.put(ParamSpecs.Fx.SENSITIVITY, sensitivity);
                fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
                fxParams.put(ParamSpecs.Fx.FARTALK, 0);
                fxParams.put(ParamSpecs.Fx.SPEAKER_ADAPTATION, 0);
                fxParams.put(ParamSpecs.Fx.ENABLEFETCHPCMAUDIO, 0);
                // With VAD on, Fx and context silence timeouts are 300 and 600; with VAD off all
                // three are 0.
                int nSilenceTimeout = 0;
                if(useVAD){
                    nSilenceTimeout = wakeupSilenceTimeout;
                }
                fxParams.put(ParamSpecs.Fx.TSILENCE, nSilenceTimeout);
                ctxParams.put(ParamSpecs.Ctx.TSILENCE_FX, nSilenceTimeout);
                ctxParams.put(ParamSpecs.Ctx.TSILENCE, nSilenceTimeout << 1);
                ctxParams.put(ParamSpecs.Ctx.ACCURACY, 10000);
                ctxParams.put(ParamSpecs.Ctx.MAXNBEST, 6);
                

                // Without a host context from updateGrammar or loadGrammar, the session is started
                // with an empty context list.
                final ArrayList<VoconContext> activeContexts = new ArrayList<VoconContext>(1);
                final VoconContext hostContext = this.voconContext;
                if (hostContext != null) {
                    hostContext.setParams(ctxParams);
                    hostContext.setRules(grammarRules);
                    activeContexts.add(hostContext);
                }

                AudioSource audioSource = energyPipe;
                if(isSseOn){
                    connectNoiseSuppression();
                    audioSource = noiseSuppressionPipe; 
                }
                if(audioDropLength > 0){
                    DropChunksPipe dropChunksPipe = new DropChunksPipe(audioDropLength);
                    dropChunksPipe.connectAudioSource(audioSource);
                    audioSource = dropChunksPipe;
                }
                recognizer.startRecognition(wrapWithAudioLog(audioSource), fxParams, activeContexts, speechDetectionListener,
                        signalListener, recognitionResultListener);

            }
        }
    }

    /**
     * Ends a session after a result, an error or a recorder stop. It stops the recognizer, sets
     * the mode to idle and dismantles the chain, keeping the energy pipe object for reuse; it does
     * not stop the source, which callers do through endAudio.
     */
    private void stopListening() {
        stopRecognizer();

        releaseClearBufferingPipe();
        
        releaseNoiseSuppression();
        
        disconnectEnergyPipe();

        disposeDuplicatorPipe();
    }

    /**
     * Cancels the session instead of stopping it, does the same pipe teardown as stopListening,
     * and also ends the audio source.
     */
    final synchronized void cancelListening() {
        cancelRecognitionMode();
        
        
        releaseClearBufferingPipe();
        
        releaseNoiseSuppression();
        
        disconnectEnergyPipe();

        disposeDuplicatorPipe();
        
        endAudio();
    }

    /**
     * Starts a session for the current mode from already connected buffering and energy pipes;
     * unlike startListening it does not connect them first, and its parameters match
     * startListening's.
     */
    private void restartRecognition() {
        if (mode == MODE_WAKEUP) {
            if (recognizer != null) {
                recognizer.cancelRecognition();
                final Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();

                fxParams.put(ParamSpecs.Fx.START_ENABLE, 1);
                fxParams.put(ParamSpecs.Fx.MINSPEECH, 150);
                fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 0);
                fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 2000);
                fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
                fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
                fxParams.put(ParamSpecs.Fx.FARTALK, 1);
                fxParams.put(ParamSpecs.Fx.SPEAKER_ADAPTATION, 3);
                fxParams.put(ParamSpecs.Fx.ABSOLUTE_THRESHOLD, -4000);

                AudioSource audioSource = energyPipe;
                if(isSseOn){
                    connectNoiseSuppression();
                    audioSource = noiseSuppressionPipe;
                }
                
                if(audioDropLength > 0){
                    DropChunksPipe dropChunksPipe = new DropChunksPipe(audioDropLength);
                    dropChunksPipe.connectAudioSource(audioSource);
                    audioSource = dropChunksPipe;
                }
                Log.i(LOG_TAG, "Vocon startWakeupMode");
                recognizer.startWakeupMode(wrapWithAudioLog(audioSource), fxParams, wakeupPhrases, wakeupPenalty, 0,
                        this.wakeupResultListener);
                return;
            }
        } else if (mode == MODE_RECOGNITION) {
            if (recognizer != null) {

                final Map<VoconParam, Integer> fxParams = new HashMap<VoconParam, Integer>();
                final Map<VoconParam, Integer> ctxParams = new HashMap<VoconParam, Integer>();

                fxParams.put(ParamSpecs.Fx.START_ENABLE, useVAD ? 1 : 0);
                fxParams.put(ParamSpecs.Fx.MINSPEECH, 150);
                fxParams.put(ParamSpecs.Fx.TIMEOUT_LSILENCE, 5000);
                fxParams.put(ParamSpecs.Fx.TIMEOUT_SPEECH, 5000);
                fxParams.put(ParamSpecs.Fx.EVENT_TIMER, 100);
                fxParams.put(ParamSpecs.Fx.SENSITIVITY, sensitivity);
                fxParams.put(ParamSpecs.Fx.KNOWN_SPEAKER_CHANGES, 0);
                fxParams.put(ParamSpecs.Fx.FARTALK, 0);
                fxParams.put(ParamSpecs.Fx.SPEAKER_ADAPTATION, 0);
                fxParams.put(ParamSpecs.Fx.ENABLEFETCHPCMAUDIO, 0);
                int nSilenceTimeout = 0;
                if(useVAD){
                    nSilenceTimeout = wakeupSilenceTimeout;
                }
                fxParams.put(ParamSpecs.Fx.TSILENCE, nSilenceTimeout);
                ctxParams.put(ParamSpecs.Ctx.TSILENCE_FX, nSilenceTimeout);
                ctxParams.put(ParamSpecs.Ctx.TSILENCE, nSilenceTimeout << 1);
                ctxParams.put(ParamSpecs.Ctx.ACCURACY, 10000);
                ctxParams.put(ParamSpecs.Ctx.MAXNBEST, 6);
                
                final ArrayList<VoconContext> activeContexts = new ArrayList<VoconContext>(1);
                final VoconContext hostContext = this.voconContext;
                if (hostContext != null) {
                    hostContext.setParams(ctxParams);
                    hostContext.setRules(grammarRules);
                    activeContexts.add(hostContext);
                }

                AudioSource audioSource = energyPipe;
                if(isSseOn){
                    connectNoiseSuppression();
                    audioSource = noiseSuppressionPipe; 
                }
                
                if(audioDropLength > 0){
                    DropChunksPipe dropChunksPipe = new DropChunksPipe(audioDropLength);
                    dropChunksPipe.connectAudioSource(audioSource);
                    audioSource = dropChunksPipe;
                }
                
                recognizer.startRecognition(wrapWithAudioLog(audioSource), fxParams, activeContexts, speechDetectionListener,
                        signalListener, recognitionResultListener);

            }
        }
    }

    /**
     * Stopping leaves the recognizer to finish the current audio, unlike cancelRecognitionMode;
     * both leave the mode idle.
     */
    private synchronized void stopRecognizer() {
        if (recognizer != null) {
            recognizer.stopListening();
        }
        mode = MODE_IDLE;
    }

    private void cancelRecognitionMode() {
        if (recognizer != null) {
            Log.i(LOG_TAG, "Vocon cancel listening");
            recognizer.cancelRecognition();
        }
        mode = MODE_IDLE;
    }
    
    /**
     * Disconnecting and nulling this pipe also makes the recorder's onStarted start listening
     * directly next time.
     */
    private void releaseClearBufferingPipe(){
        if(this.clearBufferingPipe != null){
            this.clearBufferingPipe.disconnectAudioSource();
            this.clearBufferingPipe = null;
        }
    }

    // AudioStream Data listen
    private void connectBufferingPipe() {
        // Taps the clear-buffering pipe when present so audio recorded before the mode was set
        // still reaches the recognizer; otherwise it taps the raw source, and with neither it
        // stays unconnected.
        if (bufferingDuplicatorPipe == null) {
            bufferingDuplicatorPipe = new BufferingDuplicatorPipe<AudioChunk>(2);
        }

        if(clearBufferingPipe != null){
            bufferingDuplicatorPipe.connectAudioSource(clearBufferingPipe);
        }else if (audioSource != null) {
            bufferingDuplicatorPipe.connectAudioSource(audioSource);
        }

    }

    /**
     * Same effect as releaseBufferingPipe; the duplicator is created anew by the next
     * connectBufferingPipe.
     */
    private void disposeDuplicatorPipe(){
        if (bufferingDuplicatorPipe != null) {
            bufferingDuplicatorPipe.disconnectAudioSource();
            bufferingDuplicatorPipe = null;
        }
    }
    
    private void releaseBufferingPipe() {
        if (bufferingDuplicatorPipe != null) {
            bufferingDuplicatorPipe.disconnectAudioSource();
            bufferingDuplicatorPipe = null;
        }
    }

    // use AudioEnergyCalculatorPipe to report the rough audio energy level to the listeners
    private void connectEnergyPipe() {
        // The energy pipe survives between sessions and is reconnected here to the current
        // duplicator.
        if (energyPipe == null) {
            energyPipe = new AudioEnergyCalculatorPipe(energyListener);
        }
        if (bufferingDuplicatorPipe != null) {
            energyPipe.connectAudioSource(bufferingDuplicatorPipe);
        }
    }

    /**
     * Only disconnects; the object is kept and reused by connectEnergyPipe.
     */
    private void disconnectEnergyPipe(){
        if(energyPipe != null){
            energyPipe.disconnectAudioSource();
        }
    }
    
    private void releaseEnergyPipe() {
        if (energyPipe != null) {
            energyPipe.disconnectAudioSource();
            energyPipe = null;
        }
    }

    // NoiseSuppressionPipe
    private void connectNoiseSuppression() {
        // Noise suppression is fed from the energy pipe, so energy levels are measured before
        // suppression.
        if (noiseSuppressionPipe == null) {
            noiseSuppressionPipe = new NoiseSuppressionPipe(context);
        }
        if (energyPipe != null) {
            noiseSuppressionPipe.connectAudioSource(energyPipe);
        }
    }

    /**
     * Same steps as disposeNoiseSuppression: disconnect, release native resources, then null so
     * the next session creates a new pipe.
     */
    private void releaseNoiseSuppression() {
        if (noiseSuppressionPipe != null) {
            noiseSuppressionPipe.disconnectAudioSource();
            noiseSuppressionPipe.release();
            noiseSuppressionPipe = null;
        }
    }

    private void disposeNoiseSuppression() {
        if (noiseSuppressionPipe != null) {
            noiseSuppressionPipe.disconnectAudioSource();
            noiseSuppressionPipe.release();
            noiseSuppressionPipe = null;
        }
    }

    /**
     * A null manager or a null file list is a no-op; each matching name is deleted through the
     * same manager.
     */
    private static void deleteFiles(FileManager fileManager, Pattern fileMask) {
        if (fileManager == null) {
            return;
        }

        final String[] filesToDelete = fileManager.findFiles(fileMask);
        if (filesToDelete == null) {
            return;
        }

        for (final String fileToDelete : filesToDelete) {
            fileManager.delete(fileToDelete);
        }
    }
    
    /**
     * Keeps the part after the first '#' when that '#' is not the first character: "main#song"
     * gives "song_wordlist". With no '#', or a leading one, the whole ID is kept: "#song" gives
     * "#song_wordlist".
     */
    private static String buildWordlistName(final String slotId) {
        int splitPos;
        if ((splitPos = slotId.indexOf("#")) > 0) {
            splitPos += 1;
        } else {
            splitPos = 0;
        }
        return slotId.substring(splitPos) + "_wordlist";
    }

    /**
     * Returns the source unchanged unless logging is on and the directory exists or can be
     * created.
     */
    private AudioSource<AudioChunk> wrapWithAudioLog(AudioSource<AudioChunk> source) {
        if(audioLogPath == null || audioLogPath.length() <= 0){
            return source;
        }
        
        File fileSavePath = new File(audioLogPath);
        if(!fileSavePath.exists()){
            if (fileSavePath.mkdirs()) {
                Log.d(LOG_TAG, "make file success");
            }
        }
        
        // mkdirs can fail, so existence is checked again and audio logging is skipped if the
        // directory is still missing.
        if(!fileSavePath.exists()){
            return source;
        }
        
        //add audio log
        DuplicatorPipe pipe = new DuplicatorPipe();
        pipe.connectAudioSource(source);
        
        // File names have one-second precision, so two sessions started within the same second use
        // the same path.
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        String fileName  = df.format(new Date());
        String playPath = audioLogPath + "/" + fileName + ".pcm";
        
        FilePlayerSink sink = new FilePlayerSink(source.getAudioType(), playPath, true);
        sink.connectAudioSource(pipe);
        sink.startPlaying();
        // The recognizer reads from the duplicator that also feeds the file sink, so the logged
        // audio is exactly what it receives.
        return pipe;
        
    }
}
