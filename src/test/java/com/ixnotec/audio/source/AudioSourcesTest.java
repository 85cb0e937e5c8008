/*
 * Exercises the file and buffered audio sources and the buffering pipe under Robolectric. Each
 * test connects a source to an AudioBufferingPipe, starts it, and runs the main looper with
 * TestAudio.idle so the chunks arrive before anything is asserted. At 16 kHz one millisecond is 16
 * samples, and the expected timestamps, durations and first samples below all follow from that.
 */
package com.ixnotec.audio.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnotec.TestAudio;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioSourcesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Three 100 ms chunks at 1000, 1100 and 1200 whose samples count up from 0. */
    private static AudioBufferingPipe<AudioChunk> bufferedChunks() {
        // 1600 samples is 100 ms at 16 kHz, so the three chunks cover 1000 to 1300 without gaps,
        // and sample k of each lies k / 16 ms into its chunk.
        LinkedList<AudioChunk> chunks = new LinkedList<AudioChunk>();
        for (int c = 0; c < 3; c++) {
            short[] samples = new short[1600];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) i;
            }
            chunks.add(new AudioChunk(AudioType.PCM_16k, samples, 1000 + 100 * c));
        }
        BufferedAudioSource source = new BufferedAudioSource(AudioType.PCM_16k, chunks);
        // A duration of -1 keeps every chunk in these tests, all three here.
        AudioBufferingPipe<AudioChunk> pipe = new AudioBufferingPipe<AudioChunk>(AudioType.PCM_16k, -1);
        pipe.connectAudioSource(source);
        source.startRecording();
        // Idling lets the source hand its chunks to the pipe before the pipe is returned.
        TestAudio.idle(100);
        return pipe;
    }

    @Test
    public void fileSourceDeliversTwentyMsChunksWithTimestampsThenCloses() throws Exception {
        // 100 ms of tone is 1600 samples, which the file source reads as five 20 ms chunks of 320
        // samples at 0, 20, 40, 60 and 80.
        File pcm = new TestAudio().tone(100, 440, 3000).write(tmp.newFile("a.pcm"));
        FileAudioSource source = new FileAudioSource(AudioType.PCM_16k, pcm.getPath());
        AudioBufferingPipe<AudioChunk> pipe = new AudioBufferingPipe<AudioChunk>(AudioType.PCM_16k, -1);
        pipe.connectAudioSource(source);
        source.startRecording();
        // Active right after start, before any looper time has passed.
        assertTrue(pipe.isActive());

        TestAudio.idle(200);

        assertEquals(5, pipe.getChunksAvailable());
        assertEquals(0, pipe.getFirstTimestamp());
        LinkedList<AudioChunk> all = pipe.extractBetween(1, 100);
        assertEquals(5, all.size());
        assertEquals(80, all.getLast().audioTimestamp);
        assertEquals(320, all.getLast().audioShorts.length);
        assertFalse("the file's end closes the pipe", pipe.isActive());
    }

    @Test
    public void fileSourceRefusesAnEncodingItCannotRead() throws Exception {
        File pcm = new TestAudio().tone(100, 440, 3000).write(tmp.newFile("a.pcm"));
        final List<String> events = new ArrayList<String>();
        // AudioType.UNKNOWN is refused at start: the only event is error, with no started before
        // it.
        new FileAudioSource(AudioType.UNKNOWN, pcm.getPath()).startRecording(new RecorderSource.Listener<AudioChunk>() {
            public void onStarted(RecorderSource<AudioChunk> source) { events.add("started"); }
            public void onStopped(RecorderSource<AudioChunk> source) { events.add("stopped"); }
            public void onError(RecorderSource<AudioChunk> source) { events.add("error"); }
        });
        TestAudio.idle(100);
        assertEquals(Collections.singletonList("error"), events);
    }

    @Test
    public void bufferingPipeKeepsAtMostItsDuration() {
        // Five 20 ms chunks at 0 to 80; with a 50 ms limit the pipe keeps 60 and 80, 40 ms in all,
        // since adding the chunk at 40 would make 60 ms.
        LinkedList<AudioChunk> chunks = new LinkedList<AudioChunk>();
        for (int c = 0; c < 5; c++) {
            chunks.add(new AudioChunk(AudioType.PCM_16k, new short[320], 20 * c));
        }
        BufferedAudioSource source = new BufferedAudioSource(AudioType.PCM_16k, chunks);
        AudioBufferingPipe<AudioChunk> pipe = new AudioBufferingPipe<AudioChunk>(AudioType.PCM_16k, 50);
        pipe.connectAudioSource(source);
        source.startRecording();
        TestAudio.idle(100);

        assertEquals(2, pipe.getChunksAvailable());
        assertEquals(60, pipe.getFirstTimestamp());
    }

    @Test
    public void extractBetweenCutsPartialChunksAtBothEnds() {
        AudioBufferingPipe<AudioChunk> pipe = bufferedChunks();

        // 1030 is 30 ms, 480 samples, into the first chunk, leaving 70 ms; 1240 is 40 ms into the
        // third, which keeps its first sample 0.
        LinkedList<AudioChunk> cut = pipe.extractBetween(1030, 1240);

        assertEquals(3, cut.size());
        assertEquals(1030, cut.get(0).audioTimestamp);
        assertEquals(70, cut.get(0).audioDuration);
        assertEquals(480, cut.get(0).audioShorts[0]);
        assertEquals(1100, cut.get(1).audioTimestamp);
        assertEquals(100, cut.get(1).audioDuration);
        assertEquals(1200, cut.get(2).audioTimestamp);
        assertEquals(40, cut.get(2).audioDuration);
        assertEquals(0, cut.get(2).audioShorts[0]);
        assertEquals("the buffer is left as it was", 3, pipe.getChunksAvailable());

        // Both ends fall inside the second chunk: 10 ms in is sample 160, and 1150 - 1110 gives 40
        // ms.
        LinkedList<AudioChunk> inside = pipe.extractBetween(1110, 1150);
        assertEquals(1, inside.size());
        assertEquals(1110, inside.get(0).audioTimestamp);
        assertEquals(40, inside.get(0).audioDuration);
        assertEquals(160, inside.get(0).audioShorts[0]);
    }

    @Test
    public void discardBeforeKeepsTheTailOfTheCutChunk() {
        AudioBufferingPipe<AudioChunk> pipe = bufferedChunks();

        // Cutting at 1040 trims 40 ms, 640 samples, off the first chunk instead of dropping it, so
        // three chunks remain.
        pipe.discardBefore(1040);

        assertEquals(3, pipe.getChunksAvailable());
        assertEquals(1040, pipe.getFirstTimestamp());
        assertEquals(640, pipe.extractBetween(1040, 1100).getFirst().audioShorts[0]);

        // 1200 is the third chunk's start, so the two before it go whole and nothing is trimmed.
        pipe.discardBefore(1200);
        assertEquals(1, pipe.getChunksAvailable());
        assertEquals(1200, pipe.getFirstTimestamp());
    }

    @Test
    public void bufferedSourceDrainsItsChunksAndCloses() {
        LinkedList<AudioChunk> chunks = new LinkedList<AudioChunk>();
        chunks.add(new AudioChunk(AudioType.PCM_16k, new short[320], 500));
        chunks.add(new AudioChunk(AudioType.PCM_16k, new short[320], 520));
        BufferedAudioSource source = new BufferedAudioSource(AudioType.PCM_16k, chunks);
        // Copied before startRecording, while the list still holds both chunks.
        BufferedAudioSource copy = source.copy();
        AudioBufferingPipe<AudioChunk> pipe = new AudioBufferingPipe<AudioChunk>(AudioType.PCM_16k, -1);
        pipe.connectAudioSource(source);
        source.startRecording();

        TestAudio.idle(50);

        assertEquals(2, pipe.getChunksAvailable());
        assertEquals(500, pipe.getFirstTimestamp());
        assertTrue("draining empties the list it was given", chunks.isEmpty());
        assertFalse(pipe.isActive());

        AudioBufferingPipe<AudioChunk> second = new AudioBufferingPipe<AudioChunk>(AudioType.PCM_16k, -1);
        second.connectAudioSource(copy);
        copy.startRecording();
        TestAudio.idle(50);
        assertEquals("the copy still holds both chunks", 2, second.getChunksAvailable());
    }
}
