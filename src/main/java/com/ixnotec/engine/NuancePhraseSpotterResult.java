/*
 * Mutable record of one phrase-spotting outcome: timestamps, audio and speech durations, sound
 * level, snr, raw and mapped scores, a vb pass flag, a voice id and an error flag. Every setter
 * returns this, so NuanceElvisListener can chain calls such as
 * setBeginTimestamp(...).setEndTimestamp(...) on the manager's shared instance. toString prints
 * every field on one line.
 */
package com.ixnotec.engine;

public class NuancePhraseSpotterResult {
    private long beginTimestamp;
    private long endTimestamp;
    private float audioDuration;
    private float speechDuration;
    private float soundLevel;
    private float snr;
    /**
     * rawScore and mappedScore are independent fields; nothing here derives one from the other.
     */
    private int rawScore;
    private int mappedScore;
    /**
     * vbPassed and error start false, numeric fields default to zero and voiceId to null, so any
     * field not set keeps its last value.
     */
    private boolean vbPassed = false;
    /**
     * On a wakeup error NuanceElvisListener stores the error's text here, alongside
     * setError(true).
     */
    private String voiceId;
    private boolean error = false;

    public long getBeginTimestamp() {
        return beginTimestamp;
    }

    public NuancePhraseSpotterResult setBeginTimestamp(long beginTimestamp) {
        this.beginTimestamp = beginTimestamp;
        return this;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public NuancePhraseSpotterResult setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
        return this;
    }

    public float getAudioDuration() {
        return audioDuration;
    }

    public NuancePhraseSpotterResult setAudioDuration(float audioDuration) {
        this.audioDuration = audioDuration;
        return this;
    }

    public float getSpeechDuration() {
        return speechDuration;
    }

    public NuancePhraseSpotterResult setSpeechDuration(float speechDuration) {
        this.speechDuration = speechDuration;
        return this;
    }

    public float getSoundLevel() {
        return soundLevel;
    }

    public NuancePhraseSpotterResult setSoundLevel(float soundLevel) {
        this.soundLevel = soundLevel;
        return this;
    }

    public float getSnr() {
        return snr;
    }

    public NuancePhraseSpotterResult setSnr(float snr) {
        this.snr = snr;
        return this;
    }

    public int getRawScore() {
        return rawScore;
    }

    public NuancePhraseSpotterResult setRawScore(int rawScore) {
        this.rawScore = rawScore;
        return this;
    }

    public int getMappedScore() {
        return mappedScore;
    }

    public NuancePhraseSpotterResult setMappedScore(int mappedScore) {
        this.mappedScore = mappedScore;
        return this;
    }

    public String getVoiceId() {
        return voiceId;
    }

    public NuancePhraseSpotterResult setVoiceId(String voiceId) {
        this.voiceId = voiceId;
        return this;
    }

    public boolean isVBPassed() {
        return vbPassed;
    }

    public NuancePhraseSpotterResult setVBPassed(boolean vbPassed) {
        this.vbPassed = vbPassed;
        return this;
    }

    public boolean hasError() {
        return error;
    }

    public NuancePhraseSpotterResult setError(boolean error) {
        this.error = error;
        return this;
    }

    @Override
    public String toString() {
        // Fields appear in declaration order as name:value pairs separated by single spaces; the
        // vb flag is labelled isVBPassed and the error flag hasError, matching their getters.
        return "beginTimestamp:" + beginTimestamp +
                " endTimestamp:" + endTimestamp +
                " audioDuration:" + audioDuration +
                " speechDuration:" + speechDuration +
                " soundLevel:" + soundLevel +
                " snr:" + snr +
                " rawScore:" + rawScore +
                " mappedScore:" + mappedScore +
                " isVBPassed:" + vbPassed +
                " voiceId:" + voiceId +
                " hasError:" + error;
    }
}
