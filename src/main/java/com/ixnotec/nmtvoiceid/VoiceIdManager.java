/*
 * Fronts a single static NvslVoiceIdSession through static methods that start, enroll, commit,
 * abort, identify, reset, stop and release voice-id work. getInstance must run first: it lazily
 * creates both the singleton and the session, and every other static method does nothing while the
 * session is null. The private overloads fill in defaults and forward to the public enroll and
 * identify. The private group operations either act on the session's current group or queue an
 * operation code and create the group first.
 */
package com.ixnotec.nmtvoiceid;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.nvsl.NVSLAudioInfo;
import com.ixnotec.dragon.toolkit.nvsl.NVSLError;
import com.ixnotec.dragon.toolkit.nvsl.NVSLResult;

public final class VoiceIdManager {

    private static VoiceIdManager instance;
    /**
     * volatile because the static operations read it without holding the lock that getInstance
     * takes.
     */
    private static volatile NvslVoiceIdSession engine;

    private VoiceIdManager() {}

    /**
     * Synchronized so concurrent first calls create one instance and one session; a null session
     * is recreated on later calls, though nothing here sets it back to null.
     */
    public synchronized static VoiceIdManager getInstance() {
        if (instance == null) {
            instance = new VoiceIdManager();
        }
        if (engine == null) {
            engine = new NvslVoiceIdSession();
        }
        return instance;
    }

    public static void startVoiceId(AudioType audioType, VoiceIdListener listener, FileManager fileManager, String modelName,
                                    boolean isForEnroll,
                                    boolean gender) {


        // Without a prior getInstance call the session is null, and initialization is skipped with
        // no error or callback.
        if(engine != null) {
            engine.initialize(audioType, listener, fileManager, modelName, isForEnroll, gender);
        }
    }

    public static void release() {


        if(engine != null) {
            engine.release();
        }
    }


    /**
     * commitEnroll is passed through unchanged; the private overloads always pass true.
     */
    public static void enroll(String voiceWakeUpId, String phraseSpotterId, String wakeUpPhrase, boolean overwrite,
                              AudioSource<AudioChunk> audio, boolean commitEnroll) {


        if(engine != null) {
            engine.startEnrollment(voiceWakeUpId, phraseSpotterId, wakeUpPhrase, overwrite, audio, commitEnroll);
        }

    }

    private void enroll(String voiceWakeUpId, String phraseSpotterId, String wakeUpPhrase, boolean overwrite,
                        boolean commitEnroll) {
        enroll(voiceWakeUpId, phraseSpotterId, wakeUpPhrase, overwrite, null, true);
    }

    /**
     * Forwards the given audio with commitEnroll true.
     */
    private void enroll(String voiceWakeUpId, String phraseSpotterId, String wakeUpPhrase, boolean overwrite,
                        AudioSource<AudioChunk> audio) {
        enroll(voiceWakeUpId, phraseSpotterId, wakeUpPhrase, overwrite, audio, true);
    }

    /**
     * Forwards with no audio and commitEnroll true.
     */
    private void enroll(String voiceWakeUpId, String phraseSpotterId, String wakeUpPhrase, boolean overwrite) {
        enroll(voiceWakeUpId, phraseSpotterId, wakeUpPhrase, overwrite, null, true);
    }

    /**
     * commit and abort take no ids and act on the session as it stands.
     */
    public static void commit() {


        if(engine != null) {
            engine.commitEnrollment();
        }
    }

    public static void abort() {


        if(engine != null) {
            engine.abortEnrollment();
        }
    }




    /**
     * Ids are ordered voice-wakeup group, then phrase-spotter id, then phrase; NuanceElvisListener
     * passes NuanceEnginesManager.EMPTY as the group and PHRASE_SPOTTER_NAME as the spotter id.
     */
    public static void identify(String voiceWakeUpId, String phraseSpotterId, String wakeUpPhrase,
                                AudioSource<AudioChunk> audio) {


        if(engine != null) {
            engine.startIdentification(voiceWakeUpId, phraseSpotterId, wakeUpPhrase, audio);
        }

    }

    /**
     * The shorter overloads fill a missing phrase or spotter id with an empty string and missing
     * audio with null, then reach the public identify.
     */
    private void identify(String voiceWakeUpId, String phraseSpotterId, String wakeUpPhrase) {
        identify(voiceWakeUpId, phraseSpotterId, wakeUpPhrase, null);
    }

    private void identify(String voiceWakeUpId, String phraseSpotterId, AudioSource<AudioChunk> audio) {
        identify(voiceWakeUpId, phraseSpotterId, "", audio);
    }

    private void identify(String voiceWakeUpId, String phraseSpotterId) {
        identify(voiceWakeUpId, phraseSpotterId, "", null);
    }

    private void identify(String voiceWakeUpId, AudioSource<AudioChunk> audio) {
        identify(voiceWakeUpId, "", "", audio);
    }

    private void identify(String voiceWakeUpId) {
        identify(voiceWakeUpId, "", "", null);
    }



    /**
     * reset only stops audio; stop below also cancels recognition first.
     */
    public static void reset() {
        if (engine != null) {
            engine.stopAudio();
        }

    }


    public static void stop() {

        if(engine != null) {
            // Reads the volatile field once and makes both calls on that reference, cancelling
            // recognition before stopping audio.
            NvslVoiceIdSession session = engine;
            session.cancelRecognition();
            session.stopAudio();
        }
    }

    /**
     * Callback type passed to startVoiceId, which hands it to the session's initialize.
     */
    public interface VoiceIdListener {
        void onInitialized(boolean isSuccess);
        void onReleased();
        void onStartAudio();
        void onStopAudio();
        void onConflictAudio();
        void onEnrollError(NVSLError error);
        void onSpeechStart();
        void onSpeechEnd();
        void onIdentifyResult(NVSLAudioInfo voiceInfo, NVSLResult result);
        void onIdentifyError(NVSLAudioInfo voiceInfo, NVSLError error);

        void onEnrolled();
        void onEnrollCommitted();
        void onEnrollAborted();
    }

    // Group operations run at once on the current group; otherwise the operation is queued and the group is created first.

    private static void deleteGroup(String voiceWakeUpId) {
        // Only the group-creation path stores an operation code (OP_CREATE_DELETE_GROUP here); the
        // current-group path acts immediately.
        if(engine != null) {
            NvslVoiceIdSession session = engine;

            // A matching current group is deleted at once; otherwise the delete is queued as
            // OP_CREATE_DELETE_GROUP and createGroup starts.
            if(session.isCurrentGroup(voiceWakeUpId)) {
                session.deleteGroup();
            }
            else {
                session.pendingGroupOperation = NvslVoiceIdSession.OP_CREATE_DELETE_GROUP;
                session.createGroup(voiceWakeUpId);
            }
        }
    }

    /**
     * Stores phraseSpotterId as speakerId before branching, so the speaker to remove is set on
     * both the immediate and the queued path.
     */
    private static void removeSpeaker(String voiceWakeUpId, String phraseSpotterId) {
        if(engine != null) {
            NvslVoiceIdSession session = engine;
            session.speakerId = phraseSpotterId;

            if (session.isCurrentGroup(voiceWakeUpId)) {
                session.removeSpeaker();
            } else {
                // OP_CREATE_DELETE_SPK is stored before createGroup is called, so it is present when
                // group creation starts.
                session.pendingGroupOperation = NvslVoiceIdSession.OP_CREATE_DELETE_SPK;
                session.createGroup(voiceWakeUpId);
            }
        }
    }

    /**
     * Unlike removeSpeaker, this also records wakeUpPhrase as the session's voiceTag.
     */
    private static void removeVoiceTag(String voiceWakeUpId, String phraseSpotterId, String wakeUpPhrase) {
        if(engine != null) {
            NvslVoiceIdSession session = engine;
            session.speakerId = phraseSpotterId;
            // Tag and speaker are set before branching; OP_CREATE_DELETE_VP is queued only when the
            // group must first be created.
            session.voiceTag = wakeUpPhrase;

            if (session.isCurrentGroup(voiceWakeUpId)) {
                session.removeVoiceprint();
            } else {
                session.pendingGroupOperation = NvslVoiceIdSession.OP_CREATE_DELETE_VP;
                session.createGroup(voiceWakeUpId);
            }
        }
    }

}
