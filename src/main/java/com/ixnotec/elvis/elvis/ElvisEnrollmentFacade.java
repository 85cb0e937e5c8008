/*
 * Gives static access to the enrollment and wake-up engine by forwarding each call to one
 * ElvisApiImpl held in a static field. getInstance creates both the facade and that implementation
 * on first use; until it has run, every forwarding method does nothing and getRemainingCount
 * returns 0. Engine results come back through the EnrollmentCallback passed to initElvis or
 * preStartAudio, and through the ElvisEnrollmentListener set with setEnrollmentListener.
 */
package com.ixnotec.elvis.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.elvis.ElvisError;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.language.Language;

import java.util.List;

public final class ElvisEnrollmentFacade {

  private static ElvisEnrollmentFacade instance;
  /**
   * Volatile so a value written by getInstance on one thread is seen by the static forwards on
   * others; each forward checks it for null first.
   */
  private static volatile ElvisApiImpl elvisApi;

  /**
   * Enrollment result callback.
   */
  public static interface ElvisEnrollmentListener {
    public void onEnrollmentResult(AudioSource<AudioChunk> audioSource, String adaptationPhrase, boolean isFirstSegment);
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
    if (instance == null) {
      instance = new ElvisEnrollmentFacade();
    }

    // Must run before any other static method does anything, since each one forwards only when
    // this field is set.
    if (elvisApi == null) {
      elvisApi = new ElvisApiImpl();
    }

    return instance;
  }

  /**
   * Both FileManager arguments are passed on unchanged, and the callback given here is the one
   * handed to the implementation for engine events.
   */
  public static void initElvis(Language language, AudioType audioType, final EnrollmentCallback listener,
      FileManager fileManager_Premium_Elvis, FileManager fileManager_Ultra_Compact_MxE) {
    if (elvisApi != null) {
      elvisApi.initElvis(language, audioType, listener, fileManager_Premium_Elvis, fileManager_Ultra_Compact_MxE);
    }
  }

  public static void releaseElvis() {
    if (elvisApi != null) {
      elvisApi.releaseElvis();
    }
  }

  public static void evaluateWakeupPhrase(final String phrase) {
    if (elvisApi != null) {
      elvisApi.evaluateWakeupPhrase(phrase);
    }
  }

  /**
   * The phrase, the isLastSession flag and the cache path are forwarded exactly as given.
   */
  public static void startEnrollment(final String phrase, final boolean isLastSession, final String enrollAudioCachePath) {
    if (elvisApi != null) {
      elvisApi.startEnrollment(phrase, isLastSession, enrollAudioCachePath);
    }
  }

  public static void abortEnrollment() {
    if (elvisApi != null) {
      elvisApi.abortEnrollment();
    }

  }

  /**
   * Commits the enrollment, writing the voice blob to blobPath.
   */
  public static void commitEnrollment(final String blobPath) {
    if (elvisApi != null) {
      elvisApi.commitEnrollment(blobPath);
    }
  }

  public static void startWakeUpMode(final List<String> phrases, final int wakeupPenalty, final String audioLogPath, boolean withWUWAudio) {
    if (elvisApi != null) {
      elvisApi.startWakeUpMode(phrases, 0, audioLogPath, withWUWAudio);
    }
  }

  /**
   * Buffers the source until listening starts; startAudio is the one that starts the audio
   * directly.
   */
  public static void preStartAudio(final AudioSource<AudioChunk> source, final AudioType audioType,
      final EnrollmentCallback listener) {
    if (elvisApi != null) {
      elvisApi.preStartAudio(source, audioType, listener);
    }

  }

  /**
   * Private, so outside callers reach the audio path only through preStartAudio.
   */
  private static void startAudio(final AudioSource<AudioChunk> source, final AudioType audioType,
      final EnrollmentCallback listener) {
    if (elvisApi != null) {
      elvisApi.startAudio(source, audioType, listener);
    }
  }

  /**
   * Stops the audio source.
   */
  public static void endAudio() {
    if (elvisApi != null) {
      elvisApi.endAudio();
    }

  }

  /**
   * Current audio buffer chunk count.
   */
  public static int getRemainingCount() {
    // Stays 0 when no implementation exists, so callers see the same value as for an empty buffer.
    int remainedCount = 0;
    if (elvisApi != null) {
      remainedCount = elvisApi.getRemainingChunks();
    }

    return remainedCount;
  }

  /**
   * Like the other forwards, silently ignored until getInstance has created the implementation.
   */
  public static void cancelListening() {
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
   * Private so the facade is obtained only through getInstance.
   */
  private ElvisEnrollmentFacade() {
  }

}
