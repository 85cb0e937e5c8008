package com.ixnotec.audio.source;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.SingleSinkPipe;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

import junit.framework.Assert;

public final class AudioBufferingPipe<AudioChunkType extends AbstractAudioChunk> extends SingleSinkPipe<AudioChunkType, AudioChunkType> {
    /** Max duration of audio to buffer. No limit if maxDuration &lt; 0. */
    private final int maxDuration;
    /**
     * Oldest chunk first. bufferedDuration always holds the sum of audioDuration over this list,
     * so every add or remove here must adjust it.
     */
    private final LinkedList<AudioChunkType> chunks = new LinkedList<AudioChunkType>();
    /**
     * Reused holding list so that each delivery from the source does not allocate a new list; it
     * is cleared after each use.
     */
    private final ArrayList<AudioChunkType> scratchChunks = new ArrayList<AudioChunkType>();

    private int bufferedDuration;
    private AudioType audioType;

    public AudioBufferingPipe() {
        this(AudioType.UNKNOWN, -1);
    }

    private AudioBufferingPipe(AudioType expectedAudioType) {
        this(expectedAudioType, -1);
    }

    public AudioBufferingPipe(AudioType expectedAudioType, int maxDuration) {
        this.maxDuration = maxDuration;
        this.audioType = expectedAudioType;
    }

    /**
     * @return duration in milliseconds
     */
    private int getBufferedDuration() {
        return this.bufferedDuration;
    }

    /**
     * Get the timestamp of the first chunk in the buffer.
     * 
     * @return Timestamp of the 1st chunk in the buffer or -1 if none.
     */
    public final long getFirstTimestamp() {
        long refStartTimestamp = -1;
        if (this.chunks.size() > 0) {
            AudioChunkType firstChunk = this.chunks.getFirst();
            refStartTimestamp = firstChunk.audioTimestamp;
        }

        return refStartTimestamp;
    }

    private void clearBuffer() {
        this.chunks.clear();
        this.bufferedDuration = 0;
    }

    @Override
    public final void connectAudioSource(AudioSource<AudioChunkType> source) {
        clearBuffer();
        // A pipe made with a concrete audio type only accepts a source of that same type; UNKNOWN
        // accepts any type and then takes on the source's type.
        Assert.assertTrue((this.audioType == AudioType.UNKNOWN) || (this.audioType == source.getAudioType()));
        this.audioType = source.getAudioType();
        super.connectAudioSource(source);
    }

    @Override
    protected final void chunksAvailable(AudioSource<AudioChunkType> fromSource, AudioSink<AudioChunkType> internalSink) {
        this.scratchChunks.ensureCapacity(fromSource.getChunksAvailableForSink(internalSink));
        fromSource.getAllAudioChunksForSink(internalSink, this.scratchChunks);
        for (AudioChunkType chunk : this.scratchChunks) {
            this.chunks.add(chunk);
            this.bufferedDuration += chunk.audioDuration;
            // Only one oldest chunk is dropped per added chunk, so the buffer can stay over
            // maxDuration. For example, with a limit of 100 ms and chunks of 60 ms, 60 and then
            // 120 ms drops one chunk, leaving 60 ms.
            if ((this.maxDuration >= 0) && (this.bufferedDuration > this.maxDuration)) {
                chunk = this.chunks.removeFirst();
                if (chunk != null) {
                    this.bufferedDuration -= chunk.audioDuration;
                }
            }
        }

        this.scratchChunks.clear();

        // Listeners are not notified when the buffer is still empty, or when it holds only
        // zero-length chunks.
        if (this.bufferedDuration > 0) {
            this.notifyChunksAvailable();
        }
    }

    @SuppressWarnings("unused")
    @Override
    protected final void framesDropped(AudioSource<AudioChunkType> fromSource, AudioSink<AudioChunkType> internalSink) {
        notifyFramesDropped();
    }

    @SuppressWarnings("unused")
    @Override
    protected final void sourceClosed(AudioSource<AudioChunkType> fromSource, AudioSink<AudioChunkType> internalSink) {
        notifySourceClosed();
    }

    @Override
    public final AudioType getAudioType() {
        return this.audioType;
    }

    @Override
    public final int getChunksAvailable() {
        return this.chunks.size();
    }

    public final boolean isActive() {
        return isSourceActive();
    }

    @Override
    protected final AudioChunkType getAudioChunk() {
        AudioChunkType returnChunk = null;
        if (!this.chunks.isEmpty()) {
            returnChunk = this.chunks.remove();
            this.bufferedDuration -= returnChunk.audioDuration;
        }

        return returnChunk;
    }

    @SuppressWarnings("unused")
    private AudioChunkType removeLastChunk() {
        AudioChunkType returnChunk = null;
        if (!this.chunks.isEmpty()) {
            returnChunk = this.chunks.removeLast();
            this.bufferedDuration -= returnChunk.audioDuration;
        }

        return returnChunk;
    }

    @SuppressWarnings("unused")
    private void prependChunk(AudioChunkType chunk, boolean chunkIsReference) {
        this.chunks.addFirst(chunk);
        this.bufferedDuration += chunk.audioDuration;
    }

    private static void requireArgument(String argName, String mustBe, boolean valueCheck) {
        if (!(valueCheck)) {
            throw new IllegalArgumentException(argName + " must be " + mustBe);
        }
    }
    
    /**
     * Copy from Audio buffer Pipe
     * 
     * @param inputBufferingPipe pipe whose audio type and chunks are copied
     */
    public final void copyFrom(AudioBufferingPipe<AudioChunkType> inputBufferingPipe) {
        this.audioType = inputBufferingPipe.audioType;
        this.scratchChunks.ensureCapacity(inputBufferingPipe.getChunksAvailable());
        // The source chunks are gathered before clearBuffer, so copying a pipe into itself keeps
        // its own chunks. The chunk objects are shared between the two pipes.
        this.scratchChunks.addAll(inputBufferingPipe.chunks);
        clearBuffer();
        
        for (AudioChunkType chunk : this.scratchChunks) {
            this.chunks.add(chunk);
            this.bufferedDuration += chunk.audioDuration;
            // The same trimming to maxDuration as in chunksAvailable, so a smaller limit here can
            // drop the oldest copied chunks.
            if ((this.maxDuration >= 0) && (this.bufferedDuration > this.maxDuration)) {
                chunk = this.chunks.removeFirst();
                if (chunk != null) {
                    this.bufferedDuration -= chunk.audioDuration;
                }
            }
        }

        this.scratchChunks.clear();
        
    }

    /**
     * Access audio chunk by index (zero-based).
     * Note: Chunks are indexed by time: the oldest is at index 0.
     * 
     * @param index Index of the chunk, must be in range [0, getChunksAvailable())
     * 
     * @return Returns the requested, or null for an invalid index (outside the valid range).
     */
    @SuppressWarnings("unused")
    private AudioChunkType getChunkAt(int index) {
        AudioChunkType chunk = null;
        if ((index >= 0) && (index < this.chunks.size())) {
            chunk = this.chunks.get(index);
        }

        return chunk;
    }

    /**
     * Access audio chunk by index (zero-based).  Note: Chunks are indexed by time: the most recent is at index 0.
     * 
     * @param index Index of the chunk, must be in range [0, getChunksAvailable())
     * 
     * @return Returns the requested, or null for an invalid index (outside the valid range).
     */
    @SuppressWarnings("unused")
    private AudioChunkType getChunkFromEnd(int index) {
        AudioChunkType chunk = null;
        if ((index >= 0) && (index < this.chunks.size())) {
            chunk = this.chunks.get(this.chunks.size() - index - 1);
        }

        return chunk;
    }

    /**
     * Walks from the newest chunk backwards and stops at the first chunk that ends at or before
     * startTimestamp, so chunks are assumed to be in timestamp order. The buffer is left
     * unchanged.
     */
    public final LinkedList<AudioChunk> extractBetween(long startTimestamp, long endTimestamp){
        requireArgument("startTimestamp", "startTimestamp > 0", startTimestamp > 0);
        requireArgument("endTimestamp", "endTimestamp > 0", endTimestamp > 0);
        requireArgument("startTimestamp, endTimestamp", "startTimestamp < endTimestamp", startTimestamp < endTimestamp);

        // Remove more audio until we find what we are looking for.
        LinkedList<AudioChunk> returnChunks = new LinkedList<AudioChunk>();
        boolean keepRemoving = true;
        int index = 0;
        while (keepRemoving) {
            AudioChunk chunk = (AudioChunk)getChunkFromEnd(index++);
            
            if (chunk == null) {
                break;
            }
            // Chunks that start at or after endTimestamp are skipped. The loop goes on past them
            // to reach older chunks.
            if (chunk.audioTimestamp < endTimestamp) {
                if(chunk.audioEndTimestamp > endTimestamp) {
                    Logger.debug(this, "Removed a partial chunk out of the buffering pipe.");
                    
                    // Keeps only the head of a chunk that runs past endTimestamp, less any part
                    // before startTimestamp. For example, a chunk from 1000 to 1100 with end 1040
                    // gives 100 - 60 = 40 ms of samples starting at 1000; with start 1010 too, the
                    // 30 ms from 1010.
                    int headOffset = (int) Math.max(0, startTimestamp - chunk.audioTimestamp);
                    int newChunkDuration = (int)(chunk.audioDuration - (chunk.audioEndTimestamp - endTimestamp)) - headOffset;
                    if(newChunkDuration > 0) {
                        short[] audioShorts = new short[chunk.audioType.getSampleCount(newChunkDuration)];
                        System.arraycopy(chunk.audioShorts, chunk.audioType.getSampleCount(headOffset), audioShorts, 0, audioShorts.length);
                        AudioChunk tmpChunk = new AudioChunk(chunk.audioType, audioShorts, chunk.audioTimestamp + headOffset);
                        returnChunks.addFirst(tmpChunk);
                    }
                } else if(chunk.audioEndTimestamp <= startTimestamp) {
                    keepRemoving = false;
                } else if(chunk.audioTimestamp < startTimestamp) {
                    Logger.debug(this, "Removed a partial chunk out of the buffering pipe.");
                 
                    // Keeps only the tail of a chunk that starts before startTimestamp. For
                    // example, a chunk from 1000 to 1100 with start 1030 gives 70 ms copied from
                    // the sample for offset 30 ms, stamped 1100 - 70 = 1030.
                    int newChunkDuration = (int)(chunk.audioDuration - (startTimestamp - chunk.audioTimestamp));
                    if(newChunkDuration > 0) {
                        short[] audioShorts = new short[chunk.audioType.getSampleCount(newChunkDuration)];
                        System.arraycopy(chunk.audioShorts, chunk.audioType.getSampleCount((int)(startTimestamp - chunk.audioTimestamp)), audioShorts, 0, audioShorts.length);
                        AudioChunk tmpChunk = new AudioChunk(chunk.audioType, audioShorts, chunk.audioEndTimestamp - newChunkDuration);
                        returnChunks.addFirst(tmpChunk);
                    }
                } else {
                    // Adding at the front while walking backwards returns the chunks oldest first.
                    returnChunks.addFirst(chunk);
                }
            }
        }

        return returnChunks;
    }
    
    /**
     * Chunks are collected starting from the end of the buffer and returned in time order.
     * 
     * @param timestamp All audio chunks after this timestamp will be returned.
     * 
     * @return All audio after the input timestamp as a list.
     */
    @SuppressWarnings("unused")
    private LinkedList<AudioChunk> extractAfter(long timestamp){        
        requireArgument("timestamp", "timestamp > 0", timestamp > 0);

        // Remove more audio until we find what we are looking for.
        LinkedList<AudioChunk> returnChunks = new LinkedList<AudioChunk>();
        boolean keepRemoving = true;
        int index = 0;
        while (keepRemoving) {
            AudioChunk chunk = (AudioChunk)getChunkFromEnd(index); 
            if (chunk == null) {
                break;
            }
            
            // Everything older than this chunk ends earlier too, so the search ends here.
            if(chunk.audioEndTimestamp <= timestamp) {
                keepRemoving = false;
            } else if(chunk.audioTimestamp < timestamp) {
                Logger.debug(this, "Removed a partial chunk out of the buffering pipe.");
             
                int newChunkDuration = (int)(chunk.audioDuration - (timestamp - chunk.audioTimestamp));
                if(newChunkDuration > 0) {
                    short[] audioShorts = new short[chunk.audioType.getSampleCount(newChunkDuration)];
                    System.arraycopy(chunk.audioShorts, chunk.audioType.getSampleCount((int)(timestamp - chunk.audioTimestamp)), audioShorts, 0, audioShorts.length);
                    AudioChunk tmpChunk = new AudioChunk(chunk.audioType, audioShorts, chunk.audioEndTimestamp - newChunkDuration);
                    returnChunks.addFirst(tmpChunk);
                }
            } else {
                returnChunks.addFirst(chunk);
            }
            index++;
        }

        return returnChunks;
    }
    
    /**
     * Returns all audio before the specified timestamp without removing it from the buffer. If the timestamp is in the middle of a chunk,
     * a trimmed copy of that chunk ending at the timestamp is returned.
     * 
     * @param timestamp All audio chunks before this timestamp will be returned.
     */
    private LinkedList<AbstractAudioChunk> extractBefore(long timestamp){        
        requireArgument("timestamp", "timestamp > 0", timestamp > 0);

        // Remove more audio until we find what we are looking for.
        LinkedList<AbstractAudioChunk> returnChunks = new LinkedList<AbstractAudioChunk>();
        boolean keepRemoving = true;
        int index = 0;
        while (keepRemoving) {
            // Walks forward from the oldest chunk and stops at the first chunk that starts at or
            // after the timestamp.
            AbstractAudioChunk chunk = getChunkAt(index++);
            if (chunk == null) {
                break;
            }

            if(chunk.audioTimestamp >= timestamp) {
                keepRemoving = false;
            } else if(chunk.audioEndTimestamp > timestamp) {
                Logger.debug(this, "Removed a partial chunk out of the buffering pipe.");
             
                // For example, a chunk from 1000 to 1100 with a timestamp of 1025 keeps its first
                // 25 ms, stamped 1000.
                int newChunkDuration = (int)(chunk.audioDuration - (chunk.audioEndTimestamp - timestamp));
                if(newChunkDuration > 0) {
                    short[] audioShorts = new short[chunk.audioType.getSampleCount(newChunkDuration)];
                    System.arraycopy(chunk.audioShorts, 0, audioShorts, 0, audioShorts.length);
                    AudioChunk tmpChunk = new AudioChunk(chunk.audioType, audioShorts, chunk.audioTimestamp);
                    returnChunks.addLast(tmpChunk);
                }
            } else {
                returnChunks.addLast(chunk);
            }
        }

        return returnChunks;
    }

    /**
     * @param timestamp All chunks before this timestamp will be discarded.
     */
    public final void discardBefore(long timestamp) {
        requireArgument("timestamp", "timestamp > 0", timestamp > 0);
        
        boolean keepRemoving = true;
        
        // Chunks are taken from the front of the buffer; the first chunk that reaches past the
        // timestamp is put back, either whole or trimmed, and the loop stops.
        while (keepRemoving) {
            if(this.getChunksAvailable() == 0) {
                break;
            }
            
            AudioChunkType chunk = this.getAudioChunk();
            if(chunk.audioEndTimestamp <= timestamp) {
                // discard it.
            } else if(chunk.audioTimestamp < timestamp) {
                Logger.debug(this, "Removed a partial chunk out of the buffering pipe.");
             
                // For example, a chunk from 1000 to 1100 cut at 1040 is put back as 60 ms starting
                // at 1040. If nothing is left, the chunk is simply dropped.
                int newChunkDuration = (int)(chunk.audioDuration - (timestamp - chunk.audioTimestamp));
                if(newChunkDuration > 0) {
                    short[] audioShorts = new short[chunk.audioType.getSampleCount(newChunkDuration)];
                    System.arraycopy(chunk.audioShorts, chunk.audioType.getSampleCount((int)(timestamp - chunk.audioTimestamp)), audioShorts, 0, audioShorts.length);
                    AudioChunk tmpChunk = new AudioChunk(chunk.audioType, audioShorts, chunk.audioEndTimestamp - newChunkDuration);
                    this.prependChunk((AudioChunkType) tmpChunk, false);
                }
                keepRemoving = false;
            } else {
                // A chunk that starts at or after the timestamp was only removed to look at it, so
                // it goes back at the front unchanged.
                this.prependChunk(chunk, false);
                keepRemoving = false;
            }
        } 
    }
}
