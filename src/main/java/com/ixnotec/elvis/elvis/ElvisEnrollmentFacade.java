package com.ixnotec.elvis.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.language.Language;

import java.util.List;

/**
 * Static entry points that forward to one shared ElvisApiImpl; every call does nothing until
 * getInstance() has created it.
 */
public final class ElvisEnrollmentFacade {

  private static ElvisEnrollmentFacade instance;
  /**
   * Volatile, so a thread that calls a static method after getInstance() sees the created
   * implementation.
   */
  private static volatile ElvisApiImpl elvisApi;

  /**
   * Enrollment result callback.
   */
  public static interface ElvisEnrollmentListener {
    public void onEnrollmentResult(AudioSource<AudioChunk> audioSource, String str, boolean bool);
  }

  /**
   * Callback for enrollment and wake-up events.
   */
  public static interface EnrollmentCallback {
    void onInitialized(boolean success);

    void onReleased();

    void onRecordingStarted();

    void onRecordingStopped();

    void onSpeechStarted();

    void onSpeechEnded();

    void onRecordingError();

    void onEnergyLevel(float level, boolean speechDetected);

    void onPhraseEvaluated(boolean accepted, int score);

    void onEnrollmentResult(boolean success, EnrollmentErrorType errorType, boolean isLast);

    void onEnrollmentCommitted(boolean success);

    void onEnrollmentAborted(boolean success);

    void onWakeupDetected(AudioSource<AudioChunk> wakeupAudio, AudioSource<AudioChunk> commandAudio, String phrase,
        long startTime, long endTime);

    void onCommandStarted();

    void onCommandEnded();

    void onNoCommand();

    void onWakeupError(ElvisError error);
  }

  /**
   * Get the singleton instance of the enrollment facade.
   */
  public static ElvisEnrollmentFacade getInstance() {
    // This check is not synchronized, so callers on two threads at once may each create an
    // instance.
    if (instance == null) {
      instance = new ElvisEnrollmentFacade();
    }

    if (elvisApi == null) {
      elvisApi = new ElvisApiImpl();
    }

    return instance;
  }

  /**
   * Starts the engine setup; results arrive through the listener, starting with onInitialized.
   */
  public static void startEnrollment(Language language, AudioType audioType, final EnrollmentCallback listener,
      FileManager fileManager_Premium_Elvis, FileManager fileManager_Ultra_Compact_MxE) {
    if (elvisApi != null) {
      elvisApi.initElvis(language, audioType, listener, fileManager_Premium_Elvis, fileManager_Ultra_Compact_MxE);
    }
  }

  public static void cancelEnrollment() {
    if (elvisApi != null) {
      elvisApi.releaseElvis();
    }
  }

  public static void addPhrase(final String phrase) {
    if (elvisApi != null) {
      elvisApi.evaluateWakeupPhrase(phrase);
    }
  }

  public static void addPhraseWithCache(final String phrase, final boolean isLastSesssion, final String enrollAudioCachePath) {
    if (elvisApi != null) {
      elvisApi.startEnrollment(phrase, isLastSesssion, enrollAudioCachePath);
    }
  }

  /**
   * Maps to abortEnrollment in the implementation.
   */
  public static void finishEnrollment() {
    if (elvisApi != null) {
      elvisApi.abortEnrollment();
    }

  }

  /**
   * Maps to commitEnrollment with the blob path.
   */
  public static void loadVoiceBlob(final String blobPath) {
    if (elvisApi != null) {
      elvisApi.commitEnrollment(blobPath);
    }
  }

  /**
   * wakeupPenalty is not passed on; the implementation always receives 0.
   */
  public static void setPhrases(final List<String> phrases, final int wakeupPenalty, final String audioLogPath, boolean withWUWAudio) {
    if (elvisApi != null) {
      elvisApi.startWakeUpMode(phrases, 0, audioLogPath, withWUWAudio);
    }
  }

  /**
   * Calls the pre-start step in the implementation; enrollFromSourceInternal is the one that
   * starts the audio directly.
   */
  public static void enrollFromSource(final AudioSource<AudioChunk> source, final AudioType audioType,
      final EnrollmentCallback listener) {
    if (elvisApi != null) {
      elvisApi.preStartAudio(source, audioType, listener);
    }

  }

  private static void enrollFromSourceInternal(final AudioSource<AudioChunk> source, final AudioType audioType,
      final EnrollmentCallback listener) {
    if (elvisApi != null) {
      elvisApi.startAudio(source, audioType, listener);
    }
  }

  /**
   * Stops the enrolment.
   */
  public static void stopEnrollment() {
    if (elvisApi != null) {
      elvisApi.endAudio();
    }

  }

  /**
   * Current audio buffer chunk count.
   */
  public static int getRemainingCount() {
    // Returns 0 when the implementation has not been created yet.
    int remainedCount = 0;
    if (elvisApi != null) {
      remainedCount = elvisApi.getRemainingChunks();
    }

    return remainedCount;
  }

  /**
   * Maps to cancelListening in the implementation.
   */
  public static void resetEnrollment() {
    if (elvisApi != null) {
      elvisApi.cancelListening();
    }

  }

  /**
   * Set the {@link ElvisEnrollmentListener} callback.
   * 
   * @param elvisEnrollmentListener
   */
  public static void setEnrollmentListener(ElvisEnrollmentListener elvisEnrollmentListener) {
    if (elvisApi != null)
      elvisApi.setEnrollmentListener(elvisEnrollmentListener);
  }

  /**
   * Private, so getInstance() is the only way to make an instance.
   */
  private ElvisEnrollmentFacade() {
  }

}
