// Stand-in for the speech toolkit's audio source, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Produces audio chunks for any number of sinks. Each connected sink has its own queue, which it
 * empties with getAllAudioChunksForSink. Chunks produced before enough sinks are connected are held
 * (up to an optional duration) and handed to each sink that connects, once: a sink that connects
 * again gets only what comes afterwards. Held chunks and an earlier close reach a new sink through
 * a Handler on the connecting thread, after its chain is built.
 */
public abstract class AudioSource<T extends AbstractAudioChunk> {
    private final Map<AudioSink<T>, LinkedList<T>> queues = new LinkedHashMap<AudioSink<T>, LinkedList<T>>();
    private final LinkedList<T> held = new LinkedList<T>();
    private final int sinksToServe;
    private final int maxHeldDuration;
    private int heldDuration;
    private final Set<AudioSink<T>> sinksServed = new HashSet<AudioSink<T>>();
    protected boolean closed;
    private Handler handler;

    protected AudioSource() {
        this(1, -1);
    }

    /**
     * @param sinksToServe    held chunks are kept until this many sinks have connected
     * @param maxHeldDuration the oldest held chunks are dropped past this many ms; no limit if &lt; 0
     */
    protected AudioSource(int sinksToServe, int maxHeldDuration) {
        this.sinksToServe = sinksToServe;
        this.maxHeldDuration = maxHeldDuration;
    }

    public abstract AudioType getAudioType();

    public int getChunksAvailable() {
        int count = held.size();
        for (LinkedList<T> queue : queues.values()) {
            count = Math.max(count, queue.size());
        }
        return count;
    }

    public int getChunksAvailableForSink(AudioSink<T> sink) {
        LinkedList<T> queue = queues.get(sink);
        return queue == null ? 0 : queue.size();
    }

    public void getAllAudioChunksForSink(AudioSink<T> sink, List<T> chunks) {
        LinkedList<T> queue = queues.get(sink);
        if (queue != null) {
            chunks.addAll(queue);
            queue.clear();
        }
    }

    /** Queues a new chunk for every sink, or holds it, and tells the sinks. */
    protected void addChunk(T chunk) {
        if (sinksServed.size() < sinksToServe) {
            held.add(chunk);
            heldDuration += chunk.audioDuration;
            while (maxHeldDuration >= 0 && heldDuration > maxHeldDuration && held.size() > 1) {
                heldDuration -= held.removeFirst().audioDuration;
            }
        }
        for (LinkedList<T> queue : queues.values()) {
            queue.add(chunk);
        }
        notifyChunksAvailable();
    }

    protected void notifyChunksAvailable() {
        for (AudioSink<T> sink : new ArrayList<AudioSink<T>>(queues.keySet())) {
            if (queues.containsKey(sink)) {
                sink.chunksAvailable(this);
            }
        }
    }

    protected void notifyFramesDropped() {
        for (AudioSink<T> sink : new ArrayList<AudioSink<T>>(queues.keySet())) {
            if (queues.containsKey(sink)) {
                sink.framesDropped(this);
            }
        }
    }

    protected void notifySourceClosed() {
        closed = true;
        for (AudioSink<T> sink : new ArrayList<AudioSink<T>>(queues.keySet())) {
            if (queues.containsKey(sink)) {
                sink.sourceClosed(this);
            }
        }
    }

    protected final boolean isConnected(AudioSink<T> sink) {
        return queues.containsKey(sink);
    }

    final void attach(final AudioSink<T> sink) {
        queues.put(sink, sinksServed.add(sink) ? new LinkedList<T>(held) : new LinkedList<T>());
        if (sinksServed.size() >= sinksToServe) {
            held.clear();
            heldDuration = 0;
        }
        final boolean closedBefore = closed;
        if (getChunksAvailableForSink(sink) > 0 || closedBefore) {
            if (handler == null) {
                Looper looper = Looper.myLooper();
                handler = new Handler(looper != null ? looper : Looper.getMainLooper());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isConnected(sink) && getChunksAvailableForSink(sink) > 0) {
                        sink.chunksAvailable(AudioSource.this);
                    }
                    if (isConnected(sink) && closedBefore) {
                        sink.sourceClosed(AudioSource.this);
                    }
                }
            });
        }
    }

    final void detach(AudioSink<T> sink) {
        queues.remove(sink);
    }
}
