package com.ixnotec.audio.source;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.LinkedList;

/**
 * This source uses a buffer to store audio chunks and 
 * when started it asynchronously posts the chunks in the buffer.
 */
public final class BufferedAudioSource extends RecorderSource<AudioChunk> {
    /**
     * Chunks are consumed from this list by poll(), so draining empties the list passed to the
     * constructor, which is not copied; use copy() to keep the original contents.
     */
    private final LinkedList<AudioChunk> pendingChunks;
    private Handler handler;
    private Runnable drainTask;
    private boolean stopped = false;


    public BufferedAudioSource(AudioType audioType, LinkedList<AudioChunk> buffer) {
        super(audioType, null);
        this.pendingChunks = buffer;
    }

    /**
     * Create copy of this object, specifically the internal buffer contents.
     * 
     * @return a new source holding a copy of the pending chunks
     */
    public final BufferedAudioSource copy() {
        return new BufferedAudioSource(this.getAudioType(), new LinkedList<>(this.pendingChunks));
    }

    @Override
    protected final boolean isCodecSupported(AudioType audioType) {
        return true;
    }

    @Override
    protected final boolean startRecordingInternal(AudioType audioType) {
        stopped = false;
        handler = new Handler();

        handleStarted();

        // Each run delivers at most one chunk and reposts itself, so chunks go out one per poll
        // interval on the handler's thread rather than all at once.
        drainTask = new Runnable() {
           public final void run() {
               // A run that was already queued when the source stopped must not deliver audio or
               // close the source a second time.
               if (stopped) {
                   return;
               }
               
                boolean allDone = false;
                
                AudioChunk data = pendingChunks.poll();
                
                if (data != null) {
                    handleNewAudio(data);
                }
                else {
                     allDone = true; 
                }
                
                if (!allDone) {
                    // post another data chunk if available
                    handler.postDelayed(drainTask, FileAudioSource.getPollInterval());
                } 
                else {
                    Logger.debug(this, "allDone 2");
                    // Setting stopped before stopDraining keeps stopRecordingInternal, which
                    // stopRecording may call, from closing the source again.
                    stopped = true;
                    stopDraining();
                    handleSourceClosed();
                }
            }
            
        };

        // The first chunk is delayed by one poll interval as well, so the start notification goes
        // out before any audio.
        handler.postDelayed(drainTask, FileAudioSource.getPollInterval());

        return true;
    }

    @Override
    protected final void stopRecordingInternal() {
        // stopRecordingInternal can be reached after the drain task has already closed the source;
        // this guard keeps handleSourceClosed to a single call.
        if (stopped) {
            return;
        }

        stopped = true;
        stopDraining();
        handleSourceClosed();
    }
 
    // Removes any pending task and stops recording.
    private void stopDraining() {
        if (handler != null) {
            handler.removeCallbacks(drainTask);
        }

        stopRecording();
    }
}
