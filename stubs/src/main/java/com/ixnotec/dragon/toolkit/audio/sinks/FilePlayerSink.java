// Stand-in for the speech toolkit's file player, written for this project from its callers: it
// writes the PCM it receives to its file.
package com.ixnotec.dragon.toolkit.audio.sinks;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Writes every chunk it receives to a file: 16-bit samples in the given byte order, or the encoded bytes. */
public class FilePlayerSink extends PlayerSink {
    private final String path;
    private final boolean littleEndian;
    private FileOutputStream out;

    public FilePlayerSink(AudioType audioType, String path, boolean littleEndian) {
        super(audioType, null);
        this.path = path;
        this.littleEndian = littleEndian;
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        return true;
    }

    @Override
    protected boolean startPlayingInternal(AudioType audioType) {
        try {
            out = new FileOutputStream(path);
        } catch (IOException e) {
            Logger.error(this, "cannot open " + path + ": " + e);
            return false;
        }
        handleStarted();
        return true;
    }

    @Override
    protected void newChunksInternal(List<AudioChunk> chunks) {
        if (out == null) {
            return;
        }
        try {
            for (AudioChunk chunk : chunks) {
                if (chunk.audioShorts != null) {
                    byte[] bytes = new byte[chunk.audioShorts.length * 2];
                    for (int i = 0; i < chunk.audioShorts.length; i++) {
                        short s = chunk.audioShorts[i];
                        bytes[2 * i] = (byte) (littleEndian ? s : s >> 8);
                        bytes[2 * i + 1] = (byte) (littleEndian ? s >> 8 : s);
                    }
                    out.write(bytes);
                } else if (chunk.audioBytes != null) {
                    out.write(chunk.audioBytes);
                }
            }
        } catch (IOException e) {
            Logger.error(this, "cannot write " + path + ": " + e);
        }
    }

    @Override
    protected void stopPlayingInternal() {
        close();
    }

    @Override
    protected void noNewChunksInternal() {
        close();
        handleStopped();
    }

    private void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Logger.error(this, "cannot close " + path + ": " + e);
            }
            out = null;
        }
    }
}
