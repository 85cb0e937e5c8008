package com.ixnotec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Builds raw 16-bit little-endian 16 kHz PCM for the tests, and runs the main looper's clock. */
public final class TestAudio {
    private static final int RATE = 16000;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public TestAudio silence(int ms) {
        return tone(ms, 0, 0);
    }

    /** A sine of the given pitch and peak; tones stand for speech, pitches for voices. */
    public TestAudio tone(int ms, double hz, int amplitude) {
        int n = RATE * ms / 1000;
        for (int i = 0; i < n; i++) {
            int s = (int) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / RATE));
            out.write(s & 0xff);
            out.write((s >> 8) & 0xff);
        }
        return this;
    }

    public File write(File file) throws IOException {
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(out.toByteArray());
        }
        return file;
    }

    /** Runs the main looper for that much simulated time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in 10 ms steps until done, for at most maxMs; says whether it got done. */
    public static boolean runUntil(BooleanSupplier done, long maxMs) {
        for (long t = 0; t <= maxMs; t += 10) {
            if (done.getAsBoolean()) {
                return true;
            }
            idle(10);
        }
        return done.getAsBoolean();
    }
}
