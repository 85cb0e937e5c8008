package com.ixnotec.elvis.elvis;

/**
 * Reasons an enrollment phrase was rejected, reported through onEnrollmentResult; ERROR_NONE means
 * success.
 */
public enum EnrollmentErrorType {
	ERROR_NONE,
	/**
	 * A failure inside the enrollment engine, not one caused by the audio.
	 */
	ERROR_ENGINE,
	/** Enrollment audio is inconsistent with existing enrollment */
	ERROR_UTTERANCE_INCONSISTENT,
	/** Enrollment phrase audio is too noisy. */
	ERROR_TOO_NOISY,
	/** Enrollment phrase audio is too loud. */
	ERROR_TOO_LOUD,
	/** Enrollment phrase audio is too weak. */
	ERROR_TOO_WEAK,
	/** Enrollment phrase audio has no input. */
	ERROR_NO_INPUT,
	/** Enrollment phrase audio has a poor mic. */
	ERROR_POOR_MIC,
	/** Enrollment phrase has been canceled. */
	ERROR_CANCELED,
	/** Audio frames were dropped during the enrollment phrase. */
	ERROR_AUDIO_FRAMES_DROPPED,
	/** Audio checks reported an error. */
	ERROR_AUDIO_CHECK_ERROR,
	/** Enrollment audio is inconsistent with existing enrollment */
	ERROR_AUDIO_INCONSISTENT,
	/** Enrollment audio is too short. */
	ERROR_AUDIO_TOO_SHORT,
	/** Enrollment audio is too long. */
	ERROR_AUDIO_TOO_LONG,
	/** Enrollment phrase audio too short. */
	ERROR_SPEECH_TOO_SHORT,
	/** Enrollment phrase audio too long. */
	ERROR_SPEECH_TOO_LONG
}
