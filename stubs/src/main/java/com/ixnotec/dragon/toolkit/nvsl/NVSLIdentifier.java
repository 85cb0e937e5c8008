// Plain stand-in for the voice-id engine, written for this project from its callers; no real
// engine is rebuilt. It keeps each group of speakers and voiceprints as a text file in the file
// manager's folder. A session reads its audio source to the end, measures it (audio length; speech,
// the chunks whose level reaches SpeechDetector.SPEECH_LEVEL, and its length and level;
// signal-to-noise ratio; clipping) and checks it against the config. Enrollment stores a
// feature vector of the speech in the voiceprint: the mean pitch (by autocorrelation) and
// zero-crossing rate of its 20 ms frames; a voiceprint enrolled again takes the mean of the old and
// new features. Identification scores each voiceprint by the distance between its features and the
// speech's. Every callback is posted to the Handler of the calling thread.
package com.ixnotec.dragon.toolkit.nvsl;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetector;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class NVSLIdentifier {

    public interface InitializeListener {
        void onLoaded(NVSLIdentifier identifier, boolean success);
    }

    public interface ReleaseListener {
        void onReleased(NVSLIdentifier identifier);
    }

    public interface GroupListener {
        void onDone(NVSLGroup group, boolean success);
    }

    public interface SignalListener {
        void onUpdate(NVSLAudioInfo audioInfo);
    }

    public interface EnrollmentListener {
        void onComplete();

        void onError(NVSLError error);
    }

    public interface ResultListener {
        void onResult(NVSLResult result);

        void onError(NVSLError error);
    }

    // Reason codes of the audio checks, as NVSLError lists them.
    private static final int AUDIO_TOO_SHORT = 11;
    private static final int AUDIO_TOO_LONG = 12;
    private static final int TOO_WEAK = 13;
    private static final int TOO_LOUD = 14;
    private static final int TOO_NOISY = 15;
    private static final int SPEECH_TOO_SHORT = 16;
    private static final int SPEECH_TOO_LONG = 17;
    /** No voiceprint to enroll into, or none with features to compare with. */
    private static final int NO_VOICEPRINT = 20;
    /** How many times faster than real time the audio is processed. */
    private static final int PROCESSING_SPEED = 10;

    private static final String GROUP_FILE_PREFIX = "group_";
    private static final String GROUP_FILE_EXTENSION = ".nvsl";
    private static final String GROUP_FILE_HEADER = "nvsl-group 1";
    private static final String SPEAKER_LINE = "speaker";
    private static final String VOICEPRINT_LINE = "voiceprint";
    private static final String NO_FEATURES = "-";

    /** Sample rate assumed for chunks whose type has none. */
    private static final int DEFAULT_RATE = 16000;
    /** Length of an analysis frame, in ms. */
    private static final int FRAME_MS = 20;
    /** Pitch range searched by the autocorrelation, in Hz. */
    private static final float MIN_PITCH = 80f;
    private static final float MAX_PITCH = 1000f;
    /** Normalized autocorrelation from which a frame counts as voiced. */
    private static final float VOICING = 0.5f;
    /** The first correlation peak this close to the best is the pitch period (no octave errors). */
    private static final float PEAK_SHARE = 0.9f;
    /** Sample magnitude from which a sample counts as clipped. */
    private static final int CLIP_SAMPLE = 32767;
    /** With no loud threshold set, the audio is too loud past this share of clipped samples. */
    private static final float MAX_SATURATION = 0.01f;
    /** The soft threshold is read in bels: speech below threshold * 10 dB is too weak. */
    private static final float DB_PER_SOFT_UNIT = 10f;
    /** Non-speech audio allowed beyond the max length, in seconds; past it the audio is too long. */
    private static final float AUDIO_MARGIN = 5f;

    // The feature vector of a voiceprint: mean pitch (Hz) of the voiced frames and mean
    // zero-crossing rate (per second) of the speech frames.
    private static final int PITCH = 0;
    private static final int ZCR = 1;
    private static final int FEATURE_COUNT = 2;

    // The distance of two feature vectors: octaves between the pitches and between the zero-crossing
    // rates, weighed.
    private static final float PITCH_WEIGHT = 0.6f;
    private static final float ZCR_WEIGHT = 0.4f;
    /** Added to pitches and rates before their ratio, so that an unvoiced 0 stays finite. */
    private static final float RATIO_FLOOR = 1f;
    /** The distance that maps to a score of 50: mappedScore = 100 / (1 + (d / this)^2). */
    private static final float HALF_SCORE_DISTANCE = 0.5f;
    /** rawScore is minus the distance in thousandths. */
    private static final float RAW_SCORE_SCALE = 1000f;

    private final FileManager fileManager;
    private NVSLConfig config;
    /** The running session, or the last one while its final callback is still posted. */
    private Session session;

    private NVSLIdentifier(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public static NVSLIdentifier createNVSLIdentifier(FileManager fileManager) {
        return new NVSLIdentifier(fileManager);
    }

    /** Loaded when the file manager's folder exists. */
    public void initialize(NVSLConfig config, final InitializeListener listener) {
        this.config = config;
        final boolean success = config != null && fileManager != null && fileManager.exists();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoaded(NVSLIdentifier.this, success);
                }
            }
        });
    }

    /** Ends any session without a callback. */
    public void release(final ReleaseListener listener) {
        cancel();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReleased(NVSLIdentifier.this);
                }
            }
        });
    }

    /** The group saved under that id, or a new empty one. */
    public void createGroup(String groupId, final GroupListener listener) {
        final NVSLGroup group = new NVSLGroup(groupId);
        readGroup(group);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDone(group, true);
                }
            }
        });
    }

    public void saveGroup(final NVSLGroup group, final GroupListener listener) {
        final boolean success = writeGroup(group);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDone(group, success);
                }
            }
        });
    }

    /** Removes the group's file; a group never saved has none, which counts as done. */
    public void deleteGroup(final NVSLGroup group, final GroupListener listener) {
        boolean deleted = true;
        if (group != null && fileManager != null) {
            String fileName = groupFileName(group.getGroupId());
            if (fileManager.findFiles(Pattern.compile(Pattern.quote(fileName))).length > 0) {
                deleted = fileManager.delete(fileName);
            }
        }
        final boolean success = deleted;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDone(group, success);
                }
            }
        });
    }

    /**
     * Reads the source to its end, checks the audio and stores the speech's features in the
     * voiceprint, or their mean with the features it already has.
     */
    public void startEnrollment(AudioSource<AudioChunk> source, NVSLVoiceprint voiceprint, SignalListener signalListener,
                                EnrollmentListener listener) {
        Session enrollment = new Session(signalListener);
        enrollment.voiceprint = voiceprint;
        enrollment.enrollmentListener = listener;
        start(enrollment, source);
    }

    public void startIdentification(AudioSource<AudioChunk> source, List<NVSLVoiceprint> voiceprints, IdentifyParam param,
                                    SignalListener signalListener, ResultListener listener) {
        Session identification = new Session(signalListener);
        identification.voiceprints = voiceprints;
        identification.resultListener = listener;
        start(identification, source);
    }

    public void startIdentification(AudioSource<AudioChunk> source, NVSLGroup group, IdentifyParam param,
                                    SignalListener signalListener, ResultListener listener) {
        Session identification = new Session(signalListener);
        identification.group = group;
        identification.resultListener = listener;
        start(identification, source);
    }

    /** Finishes a running session on the audio so far. */
    public void stopListening() {
        if (session != null && !session.finished) {
            finish(session);
        }
    }

    /** Ends the session without a callback, also one already posted. */
    public void cancel() {
        if (session != null) {
            session.cancelled = true;
            session.finished = true;
            session.sink.disconnectAudioSource();
            session = null;
        }
    }

    /** One enrollment or identification: what it reads, what it reports to and what it measured. */
    private final class Session {
        final SignalListener signalListener;
        final Measure measure = new Measure();
        NVSLVoiceprint voiceprint;
        EnrollmentListener enrollmentListener;
        List<NVSLVoiceprint> voiceprints;
        NVSLGroup group;
        ResultListener resultListener;
        AudioSource<AudioChunk> source;
        boolean finished;
        boolean cancelled;

        final AudioSink<AudioChunk> sink = new AudioSink<AudioChunk>() {
            @Override
            protected void chunksAvailable(AudioSource<AudioChunk> fromSource) {
                List<AudioChunk> chunks = new ArrayList<AudioChunk>();
                fromSource.getAllAudioChunksForSink(this, chunks);
                for (AudioChunk chunk : chunks) {
                    if (finished) {
                        return;
                    }
                    measure.add(chunk);
                    float max = maxAudioLength();
                    if (max > 0 && measure.audioSeconds > max + AUDIO_MARGIN) {
                        // Too long already: the session ends here rather than waiting for the end.
                        finish(Session.this);
                    }
                }
            }

            @Override
            protected void framesDropped(AudioSource<AudioChunk> fromSource) {
            }

            @Override
            protected void sourceClosed(AudioSource<AudioChunk> fromSource) {
                finish(Session.this);
            }
        };

        Session(SignalListener signalListener) {
            this.signalListener = signalListener;
        }
    }

    private void start(Session next, AudioSource<AudioChunk> source) {
        if (session != null && !session.finished) {
            cancel();
        }
        session = next;
        next.source = source;
        if (source == null) {
            finish(next);
        } else {
            next.sink.connectAudioSource(source);
        }
    }

    /** Ends the session on what it read and posts its audio info and its one final callback. */
    private void finish(final Session finishing) {
        if (finishing.finished) {
            return;
        }
        // Chunks still queued for the sink count too, so that stopListening loses none.
        if (finishing.source != null) {
            List<AudioChunk> chunks = new ArrayList<AudioChunk>();
            finishing.source.getAllAudioChunksForSink(finishing.sink, chunks);
            for (AudioChunk chunk : chunks) {
                finishing.measure.add(chunk);
            }
        }
        finishing.finished = true;
        finishing.sink.disconnectAudioSource();

        final NVSLAudioInfo info = finishing.measure.toAudioInfo();
        final float[] features = finishing.measure.features();
        NVSLError error = checkAudio(info, finishing.measure);
        NVSLResult result = null;
        if (error == null && finishing.enrollmentListener != null && finishing.voiceprint == null) {
            error = new NVSLError(NO_VOICEPRINT, "no voiceprint to enroll into");
        }
        if (error == null && finishing.resultListener != null) {
            result = identify(finishing, features);
            if (result == null) {
                error = new NVSLError(NO_VOICEPRINT, "no enrolled voiceprint to compare with");
            }
        }
        final NVSLError failure = error;
        final NVSLResult identified = result;
        // Like an engine, it takes a tenth of the audio's length to process it.
        postDelayed((long) (info.processedAudio * 1000 / PROCESSING_SPEED), new Runnable() {
            @Override
            public void run() {
                if (finishing.cancelled) {
                    return;
                }
                if (session == finishing) {
                    session = null;
                }
                if (finishing.signalListener != null) {
                    finishing.signalListener.onUpdate(info);
                }
                if (finishing.enrollmentListener != null) {
                    if (failure != null) {
                        finishing.enrollmentListener.onError(failure);
                    } else {
                        finishing.voiceprint.setFeatures(adapt(finishing.voiceprint.getFeatures(), features));
                        finishing.enrollmentListener.onComplete();
                    }
                } else if (finishing.resultListener != null) {
                    if (failure != null) {
                        finishing.resultListener.onError(failure);
                    } else {
                        finishing.resultListener.onResult(identified);
                    }
                }
            }
        });
    }

    private float minAudioLength() {
        return config == null ? 0f : config.getMinAudioLength();
    }

    private float maxAudioLength() {
        return config == null ? 0f : config.getMaxAudioLength();
    }

    /**
     * The first audio check that fails, or null. A threshold of 0 is not set and not checked.
     * Lengths are in seconds: the audio is too short below the min length and too long past the max
     * length plus AUDIO_MARGIN of non-speech; the speech must last from the min to the max length.
     * Too weak: no speech, or a speech level below the soft threshold read in bels (2.8 is 28 dB).
     * Too loud: more clipped samples than the loud threshold, or with none set, more than
     * MAX_SATURATION of the samples clipped. Too noisy: an SNR in dB below the noisy threshold.
     */
    private NVSLError checkAudio(NVSLAudioInfo info, Measure measure) {
        float min = minAudioLength();
        float max = maxAudioLength();
        float soft = config == null ? 0f : config.getAudioSoftThreshold();
        float loud = config == null ? 0f : config.getAudioLoudThreshold();
        float noisy = config == null ? 0f : config.getAudioNoisyThreshold();
        if (info.processedAudio <= 0 || info.processedAudio < min) {
            return new NVSLError(AUDIO_TOO_SHORT, "audio too short: " + info.processedAudio + " s");
        }
        if (max > 0 && info.processedAudio > max + AUDIO_MARGIN) {
            return new NVSLError(AUDIO_TOO_LONG, "audio too long: " + info.processedAudio + " s");
        }
        if (info.processedSpeech <= 0 || (soft > 0 && info.speechLevel < soft * DB_PER_SOFT_UNIT)) {
            return new NVSLError(TOO_WEAK, "audio too weak: speech level " + info.speechLevel + " dB");
        }
        if (loud > 0 ? measure.clipped > loud : info.saturationLevel > MAX_SATURATION) {
            return new NVSLError(TOO_LOUD, "audio too loud: " + measure.clipped + " samples clipped");
        }
        if (noisy > 0 && info.snr < noisy) {
            return new NVSLError(TOO_NOISY, "audio too noisy: SNR " + info.snr + " dB");
        }
        if (info.processedSpeech < min || measure.frames == 0) {
            return new NVSLError(SPEECH_TOO_SHORT, "speech too short: " + info.processedSpeech + " s");
        }
        if (max > 0 && info.processedSpeech > max) {
            return new NVSLError(SPEECH_TOO_LONG, "speech too long: " + info.processedSpeech + " s");
        }
        return null;
    }

    /**
     * Scores every voiceprint with features against the speech's: one speaker per group speaker,
     * or one speaker holding the given voiceprints; entries and speakers best first. Null when
     * there is nothing to compare with.
     */
    private static NVSLResult identify(Session identification, float[] features) {
        NVSLResult result = new NVSLResult();
        if (identification.group != null) {
            for (NVSLSpeaker speaker : identification.group.getSpeakers()) {
                addSpeaker(result, speaker.getVoiceprints(), features);
            }
        } else if (identification.voiceprints != null) {
            addSpeaker(result, identification.voiceprints, features);
        }
        if (result.getSpeakers().isEmpty()) {
            return null;
        }
        Collections.sort(result.getSpeakers(), new Comparator<NVSLResult.Speaker>() {
            @Override
            public int compare(NVSLResult.Speaker a, NVSLResult.Speaker b) {
                return Integer.compare(b.getIdentEntries().get(0).rawScore, a.getIdentEntries().get(0).rawScore);
            }
        });
        return result;
    }

    private static void addSpeaker(NVSLResult result, List<NVSLVoiceprint> voiceprints, float[] features) {
        NVSLResult.Speaker speaker = new NVSLResult.Speaker();
        for (NVSLVoiceprint voiceprint : voiceprints) {
            float[] enrolled = voiceprint.getFeatures();
            if (enrolled == null || enrolled.length < FEATURE_COUNT) {
                continue;
            }
            float distance = distance(enrolled, features);
            int rawScore = -Math.round(distance * RAW_SCORE_SCALE);
            float ratio = distance / HALF_SCORE_DISTANCE;
            int mappedScore = Math.round(100f / (1f + ratio * ratio));
            speaker.getIdentEntries().add(new NVSLResult.IdentEntry(voiceprint.getVoiceTag(), rawScore, mappedScore));
        }
        if (speaker.getIdentEntries().isEmpty()) {
            return;
        }
        Collections.sort(speaker.getIdentEntries(), new Comparator<NVSLResult.IdentEntry>() {
            @Override
            public int compare(NVSLResult.IdentEntry a, NVSLResult.IdentEntry b) {
                return Integer.compare(b.rawScore, a.rawScore);
            }
        });
        result.getSpeakers().add(speaker);
    }

    private static float distance(float[] a, float[] b) {
        return PITCH_WEIGHT * octaves(a[PITCH], b[PITCH]) + ZCR_WEIGHT * octaves(a[ZCR], b[ZCR]);
    }

    private static float octaves(float a, float b) {
        return (float) Math.abs(Math.log((a + RATIO_FLOOR) / (b + RATIO_FLOOR)) / Math.log(2));
    }

    /** The new features, or their mean with those already enrolled. */
    private static float[] adapt(float[] enrolled, float[] features) {
        if (enrolled == null || enrolled.length < FEATURE_COUNT) {
            return features;
        }
        float[] adapted = new float[FEATURE_COUNT];
        for (int i = 0; i < FEATURE_COUNT; i++) {
            adapted[i] = (enrolled[i] + features[i]) / 2;
        }
        return adapted;
    }

    /**
     * What a session measured of its audio so far. A chunk is speech when its level is at least
     * SpeechDetector.SPEECH_LEVEL; each speech chunk is cut into 20 ms frames for the features.
     */
    private static final class Measure {
        double audioSeconds;
        double speechSeconds;
        double speechLevelSum;
        int speechChunks;
        double noiseLevelSum;
        int noiseChunks;
        long samples;
        long clipped;
        int rate = DEFAULT_RATE;
        int frames;
        double zcrSum;
        int voicedFrames;
        double pitchSum;

        void add(AudioChunk chunk) {
            if (chunk.audioType != null && chunk.audioType.frequency > 0) {
                rate = chunk.audioType.frequency;
            }
            short[] shorts = chunk.audioShorts;
            double seconds = shorts != null ? (double) shorts.length / rate : chunk.audioDuration / 1000.0;
            audioSeconds += seconds;
            float level = SpeechDetector.level(chunk);
            if (shorts != null) {
                samples += shorts.length;
                for (short s : shorts) {
                    if (s >= CLIP_SAMPLE || s <= -CLIP_SAMPLE) {
                        clipped++;
                    }
                }
            }
            if (level < SpeechDetector.SPEECH_LEVEL) {
                noiseLevelSum += level;
                noiseChunks++;
                return;
            }
            speechSeconds += seconds;
            speechLevelSum += level;
            speechChunks++;
            int frameLength = rate * FRAME_MS / 1000;
            for (int start = 0; shorts != null && start + frameLength <= shorts.length; start += frameLength) {
                addFrame(Arrays.copyOfRange(shorts, start, start + frameLength));
            }
        }

        private void addFrame(short[] frame) {
            int crossings = 0;
            for (int i = 1; i < frame.length; i++) {
                if ((frame[i - 1] >= 0) != (frame[i] >= 0)) {
                    crossings++;
                }
            }
            frames++;
            zcrSum += (double) crossings * rate / (frame.length - 1);
            float pitch = pitch(frame, rate);
            if (pitch > 0) {
                voicedFrames++;
                pitchSum += pitch;
            }
        }

        NVSLAudioInfo toAudioInfo() {
            NVSLAudioInfo info = new NVSLAudioInfo();
            info.processedAudio = (float) audioSeconds;
            info.processedSpeech = (float) speechSeconds;
            info.speechLevel = speechChunks == 0 ? 0f : (float) (speechLevelSum / speechChunks);
            // The noise level is that of the non-speech chunks; with none, that of digital silence.
            float noiseLevel = noiseChunks > 0 ? (float) (noiseLevelSum / noiseChunks) : 0f;
            info.snr = speechChunks == 0 ? 0f : info.speechLevel - noiseLevel;
            info.saturationLevel = samples == 0 ? 0f : (float) clipped / samples;
            info.totalAudioDuration = (float) audioSeconds;
            return info;
        }

        float[] features() {
            float[] features = new float[FEATURE_COUNT];
            if (frames > 0) {
                features[PITCH] = voicedFrames == 0 ? 0f : (float) (pitchSum / voicedFrames);
                features[ZCR] = (float) (zcrSum / frames);
            }
            return features;
        }
    }

    /**
     * The frame's pitch in Hz, 0 when it is not voiced: the period is the shortest lag whose
     * normalized autocorrelation is a peak within PEAK_SHARE of the best (no octave errors).
     */
    private static float pitch(short[] frame, int rate) {
        int minLag = Math.max(2, (int) (rate / MAX_PITCH));
        int maxLag = Math.min(frame.length * 3 / 4, (int) Math.ceil(rate / MIN_PITCH));
        float[] r = new float[maxLag + 2];
        float best = 0f;
        for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
            r[lag] = correlation(frame, lag);
            if (lag >= minLag && lag <= maxLag) {
                best = Math.max(best, r[lag]);
            }
        }
        for (int lag = minLag; best >= VOICING && lag <= maxLag; lag++) {
            if (r[lag] >= PEAK_SHARE * best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) {
                return (float) rate / lag;
            }
        }
        return 0f;
    }

    private static float correlation(short[] x, int lag) {
        double xy = 0;
        double xx = 0;
        double yy = 0;
        for (int i = 0; i + lag < x.length; i++) {
            double a = x[i];
            double b = x[i + lag];
            xy += a * b;
            xx += a * a;
            yy += b * b;
        }
        return xx <= 0 || yy <= 0 ? 0f : (float) (xy / Math.sqrt(xx * yy));
    }

    /** The group's file name; the id is encoded, so that any id (even "") makes a safe name. */
    private static String groupFileName(String groupId) {
        return GROUP_FILE_PREFIX + encode(groupId == null ? "" : groupId) + GROUP_FILE_EXTENSION;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /**
     * The group file: a header line, then a "speaker" line per speaker, each followed by a
     * "voiceprint" line per voiceprint with its tag and its features (comma-separated, or "-"
     * before enrollment); fields are tab-separated and the ids encoded.
     */
    private boolean writeGroup(NVSLGroup group) {
        if (group == null || fileManager == null) {
            return false;
        }
        try (Writer writer = new OutputStreamWriter(fileManager.openFileForWriting(groupFileName(group.getGroupId())),
                StandardCharsets.UTF_8)) {
            writer.write(GROUP_FILE_HEADER + "\n");
            for (NVSLSpeaker speaker : group.getSpeakers()) {
                writer.write(SPEAKER_LINE + "\t" + encode(speaker.getSpeakerId()) + "\n");
                for (NVSLVoiceprint voiceprint : speaker.getVoiceprints()) {
                    writer.write(VOICEPRINT_LINE + "\t" + encode(voiceprint.getVoiceTag()) + "\t"
                            + featuresText(voiceprint.getFeatures()) + "\n");
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error(this, "cannot save group " + group.getGroupId() + ": " + e);
            return false;
        }
    }

    /** Fills the group from its file, when there is one. */
    private void readGroup(NVSLGroup group) {
        if (fileManager == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                fileManager.openFileForReading(groupFileName(group.getGroupId())), StandardCharsets.UTF_8))) {
            NVSLSpeaker speaker = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields[0].equals(SPEAKER_LINE) && fields.length >= 2) {
                    speaker = group.createSpeaker(decode(fields[1]));
                } else if (fields[0].equals(VOICEPRINT_LINE) && fields.length >= 3 && speaker != null) {
                    NVSLVoiceprint voiceprint = speaker.createVoiceprint(decode(fields[1]));
                    voiceprint.setFeatures(parseFeatures(fields[2]));
                }
            }
        } catch (FileNotFoundException e) {
            // Never saved: the group starts empty.
        } catch (IOException | IllegalArgumentException e) {
            Logger.error(this, "cannot read group " + group.getGroupId() + ": " + e);
        }
    }

    private static String featuresText(float[] features) {
        if (features == null) {
            return NO_FEATURES;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < features.length; i++) {
            if (i > 0) {
                text.append(',');
            }
            text.append(features[i]);
        }
        return text.toString();
    }

    private static float[] parseFeatures(String text) {
        if (text.equals(NO_FEATURES) || text.length() == 0) {
            return null;
        }
        String[] values = text.split(",");
        float[] features = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            features[i] = Float.parseFloat(values[i]);
        }
        return features;
    }

    /** Runs the task later on the calling thread's looper, or the main looper without one. */
    private static void post(Runnable task) {
        postDelayed(0, task);
    }

    private static void postDelayed(long delayMs, Runnable task) {
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).postDelayed(task, delayMs);
    }
}
