// Stand-in for the speech toolkit's audio sink, written for this project from its callers.
package com.ixnotec.dragon.toolkit.audio;

/**
 * Reads audio from one source at a time. The source tells it when chunks are waiting, when frames
 * were dropped and when it has closed; the sink then takes the chunks from the source.
 */
public abstract class AudioSink<T extends AbstractAudioChunk> {
    private AudioSource<T> source;

    /** From now on this sink gets every chunk that the source produces, in order. */
    public void connectAudioSource(AudioSource<T> source) {
        disconnectAudioSource();
        this.source = source;
        if (source != null) {
            source.attach(this);
        }
    }

    public void disconnectAudioSource() {
        if (source != null) {
            source.detach(this);
            source = null;
        }
    }

    protected abstract void chunksAvailable(AudioSource<T> source);

    protected abstract void framesDropped(AudioSource<T> source);

    protected abstract void sourceClosed(AudioSource<T> source);
}
