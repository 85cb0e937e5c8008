// Plain stand-in for the device microphone (no device is used): it plays the raw 16-bit
// little-endian PCM file named by the system property "microphone.file" as 20 ms chunks in real
// time, on the Handler of the thread that starts it, then silence; only silence when none is set.
package com.ixnotec.dragon.toolkit.audio.sources;

import android.os.Handler;
import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MicrophoneRecorderSource extends RecorderSource<AudioChunk> {
    /** System property naming the PCM file that the microphone hears. */
    public static final String FILE_PROPERTY = "microphone.file";
    private static final int CHUNK_MS = 20;

    private Handler handler;
    private InputStream input;
    private long startTime;
    private int chunkIndex;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            short[] samples = new short[getAudioType().getSampleCount(CHUNK_MS)];
            readSamples(samples);
            handleNewAudio(new AudioChunk(getAudioType(), samples, startTime + (long) CHUNK_MS * chunkIndex++));
            handler.postDelayed(this, CHUNK_MS);
        }
    };

    public MicrophoneRecorderSource(AudioType audioType) {
        super(audioType, null);
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return audioType.encoding == AudioType.Encoding.PCM_16 && audioType.frequency > 0;
    }

    @Override
    protected boolean startRecordingInternal(AudioType audioType) {
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null && file.length() > 0) {
            try {
                input = new FileInputStream(file);
            } catch (IOException e) {
                Logger.error(this, "cannot open " + file + ": " + e);
                return false;
            }
        }
        handler = new Handler();
        startTime = SystemClock.uptimeMillis();
        chunkIndex = 0;
        handleStarted();
        handler.postDelayed(poll, CHUNK_MS);
        return true;
    }

    @Override
    protected void stopRecordingInternal() {
        handler.removeCallbacks(poll);
        closeInput();
        handleSourceClosed();
    }

    /** Fills the samples from the file, little-endian, leaving silence once it has ended. */
    private void readSamples(short[] samples) {
        if (input == null) {
            return;
        }
        byte[] bytes = new byte[samples.length * 2];
        int read = 0;
        try {
            int n;
            while (read < bytes.length && (n = input.read(bytes, read, bytes.length - read)) > 0) {
                read += n;
            }
        } catch (IOException e) {
            Logger.error(this, "cannot read: " + e);
        }
        for (int i = 0; i + 1 < read; i += 2) {
            samples[i / 2] = (short) (((bytes[i + 1] << 8) & 0xff00) | (bytes[i] & 0xff));
        }
        if (read < bytes.length) {
            closeInput();
        }
    }

    private void closeInput() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Logger.error(this, "cannot close: " + e);
            }
            input = null;
        }
    }
}
