/*
 * Plays audio from a file path or an Android raw resource as a recorder source, delivering chunks
 * on a Handler timer instead of from a microphone. startRecordingInternal opens the stream, sizes
 * a read buffer and posts a runnable that reads one chunk per tick, wraps it in an AudioChunk,
 * hands it to handleNewAudio and then reposts itself until the stream ends. PCM_16 is read in
 * fixed slices and turned into 16-bit samples, while SPEEX and OPUS are read as frames, each
 * preceded by a variable-length size header. The finished and paused flags gate the runnable, and
 * releaseResources ends playback on every closing path.
 */
package com.ixnotec.audio.source;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FileAudioSource extends RecorderSource<AudioChunk> {
  private static final int DEFAULT_BUFFER_MS = 20;
  private static final int DEFAULT_SPEED = 10;
  /**
   * Static, so every instance shares it; each constructor overwrites it, and it sets both the PCM
   * read size and the tick spacing.
   */
  private static int bufferLengthMs = DEFAULT_BUFFER_MS; // buffer length in ms

  /**
   * Also static and shared; the five-argument constructor resets it to the default, and setSpeed
   * changes it for all instances.
   */
  private static int speed = DEFAULT_SPEED; // poll interval divisor (-1: no delay)
  private String fileName;

  private final int resourceId;

  private final Context context;
  private final FileManager fileManager;
  private AssetFileDescriptor resourceFd;

  private FileInputStream inputStream = null;
  private Handler handler;
  /**
   * Set to true on each path that ends playback; once true the runnable stops rescheduling and
   * pause and resume do nothing.
   */
  private boolean finished = false;
  private boolean paused = false;
  private boolean littleEndian;
  private byte buffer[];
  private Runnable pollRunnable;

  /**
   * Counts PCM chunks since start so their timestamps grow by bufferLengthMs each; reset in
   * startRecordingInternal.
   */
  private int chunkIndex = 0;
  private int chunksRead = 0;

  public FileAudioSource(AudioType audioType, String fileName) {
    this(audioType, DEFAULT_BUFFER_MS, fileName, true);
  }

  private FileAudioSource(AudioType audioType, String fileName, boolean littleEndian) {
    this(audioType, DEFAULT_BUFFER_MS, fileName, littleEndian);
  }

  private FileAudioSource(AudioType audioType, int bufferLengthInMs, String fileName, boolean littleEndian) {
    this(audioType, DEFAULT_BUFFER_MS, fileName, null, littleEndian);
  }

  /**
   * Builds a file-based source; resourceId -1 and a null context mark that no resource is used.
   */
  private FileAudioSource(AudioType audioType, int bufferLengthInMs, String fileName, FileManager fileManager, boolean littleEndian) {
    super(audioType, null);
    this.fileName = fileName;
    this.littleEndian = littleEndian;
    resourceId = -1;
    context = null;
    bufferLengthMs = bufferLengthInMs;
    this.fileManager = null;
    speed = DEFAULT_SPEED;
    paused = false;
  }

  /**
   * Builds a resource-based source; the null fileName makes startRecordingInternal open the
   * resource instead, always decoded as little-endian PCM.
   */
  private FileAudioSource(AudioType audioType, int bufferLengthInMs, int resourceId, Context context) {
    super(audioType, null);

    this.resourceId = resourceId;
    this.context = context;
    fileName = null;
    littleEndian = true;
    bufferLengthMs = bufferLengthInMs;
    this.fileManager = null;
  }

  private void pause() {
    // Only sets the flag; the next tick sees it, does not repost itself, and so polling stops
    // until resume.
    if ((!finished) && (!paused))
      paused = true;
  }

  private void resume() {
    // Because a paused tick never reposts, resuming has to post the runnable again to restart the
    // poll loop.
    if ((!finished) && (paused)) {
      paused = false;
      if (handler != null)
        handler.post(pollRunnable);
    }
  }

  private static void setSpeed(int speed) {
    FileAudioSource.speed = speed;
  }

  @Override
  protected final boolean startRecordingInternal(final AudioType audioType) {
    finished = false;

    // Created here so the poll runnable runs on the thread that starts recording, which must have
    // a Looper.
    handler = new Handler();

    chunksRead = 0;
    chunkIndex = 0;

    try {
      if (fileName != null) {
        // An absolute path is always opened directly, even when a FileManager is set.
        boolean absoluteFileName = new File(fileName).isAbsolute();
        if (fileManager != null && !absoluteFileName) {
          // use fileManager only if filename is not absolute.
          this.inputStream = fileManager.openFileForReading(fileName);
        } else {
          this.inputStream = new FileInputStream(new File(fileName));
        }
      } else {
        // With no file name, both a resource id and a context are required; otherwise start fails
        // without calling handleStarted.
        if ((resourceId == -1) || (context == null)) {
          Logger.error(this, "startRecordingInternal() FileInputStream has not been created!!!");
          return false;
        } else {
          resourceFd = context.getResources().openRawResourceFd(resourceId);
          // A null descriptor throws IllegalArgumentException, which the catch blocks below do not
          // handle, so it reaches the caller.
          if (resourceFd != null) {
            inputStream = resourceFd.createInputStream();
          } else {
            throw new IllegalArgumentException("resourceId must refer to an uncompressed resource");
          }
        }
      }
    } catch (FileNotFoundException e) {
      Logger.error(this, "startRecordingInternal() FileNotFoundException!!!");
      finished = true;
      return false;
    } catch (IOException e) {
      Logger.error(this, "startRecordingInternal() IOException!!!");
      finished = true;
      return false;
    }

    // Reached only after the stream opened, so a start is reported only when there is data to
    // read.
    handleStarted();

    int bufferSize = -1;
    // codec needs NO buffer: upper layers will read header and get their own header buffer

    if (audioType.encoding == AudioType.Encoding.PCM_16) {
      // Each case is frequency times two bytes per sample; e.g. 16000 Hz and 20 ms give
      // 32000*20/1000 = 640 bytes, or 320 samples per chunk.
      if (audioType.frequency == 8000)
        bufferSize = 16000 * bufferLengthMs / 1000;
      else if (audioType.frequency == 11025)
        bufferSize = 22050 * bufferLengthMs / 1000;
      else if (audioType.frequency == 16000)
        bufferSize = 32000 * bufferLengthMs / 1000;
      else if (audioType.frequency == 22050)
        bufferSize = 44100 * bufferLengthMs / 1000;
      else if (audioType.frequency == 44100)
        bufferSize = 88200 * bufferLengthMs / 1000;
      else if (audioType.frequency == 48000)
        bufferSize = 96000 * bufferLengthMs / 1000;
      else
        bufferSize = audioType.frequency * 2 * bufferLengthMs / 1000;
    }

    // Encodings other than PCM_16 get no buffer here; SPEEX and OPUS size it per frame.
    if (bufferSize > 0)
      buffer = new byte[bufferSize];

    pollRunnable = new Runnable() {
      public final void run() {
        if (!finished && !paused) {
          boolean allDone = false;
          int bytesRead = 0;

          if ((audioType.encoding == AudioType.Encoding.SPEEX) || (audioType.encoding == AudioType.Encoding.OPUS)) {
            int speexBufferLen = 0;
            byte[] headerBuffer = new byte[1];
            // Reads the frame length one byte at a time, seven bits per byte with the high bit
            // meaning another byte follows, most significant group first; e.g. bytes 0x81 0x10
            // give (1<<7)|0x10 = 144.
            do {
              try {
                bytesRead = inputStream.read(headerBuffer);
              } catch (IOException e) {
                Logger.error(this, "TimerRunnable.run() reading header _fis.read() threw " + e + "!!!");
                bytesRead = 0;
              }
              if (1 == bytesRead) {
                speexBufferLen = speexBufferLen << 7;
                speexBufferLen = speexBufferLen | (headerBuffer[0] & 0x7F);
              } else {
                // A missing header byte is treated as end of stream, including a stream that ends
                // partway through a header.
                Logger.debug(this, "allDone 1");
                finished = true;
                releaseResources();
                handleSourceClosed();
                return;
              }
            } while (0 != (headerBuffer[0] & 0x80));

            // A zero length is reported as dropped frames and ends playback.
            if (speexBufferLen > 0) {
              buffer = new byte[speexBufferLen];
            } else {
              Logger.error(this, "Read file length error: speexBufferLen =" + speexBufferLen);
              handleFramesDropped();
              finished = true;
              releaseResources();
              handleSourceClosed();
              return;
            }
          }

          try {
            // A read error counts as zero bytes, so nothing is emitted but polling continues; only
            // -1 ends the stream.
            bytesRead = inputStream.read(buffer, 0, buffer.length);
          } catch (IOException e) {
            Logger.error(this, "TimerRunnable.run() _fis.read() threw " + e + "!!!");
            bytesRead = 0;
          }

          if (bytesRead == -1)
            allDone = true;

          if (bytesRead > 0) {
            AudioChunk chunk;

            if (audioType.encoding == AudioType.Encoding.PCM_16) {
              // An odd byte count leaves the last byte unused because the loop stops before i+1
              // passes bytesRead; e.g. little-endian bytes 0x34 0x12 become 0x1234.
              short[] pcm = new short[bytesRead / 2];
              for (int i = 0; i < bytesRead - 1; i += 2) {
                if (littleEndian) {
                  pcm[i / 2] = (short) (((buffer[i + 1] << 8) & 0xff00) | (buffer[i] & 0xff));
                } else {
                  pcm[i / 2] = (short) (((buffer[i] << 8) & 0xff00) | (buffer[i + 1] & 0xff));
                }
              }
              // Timestamp in ms from the chunk position: the chunk with index 3 at 20 ms gets 60.
              chunk = new AudioChunk(audioType, pcm, bufferLengthMs * chunkIndex++);
            } else {
              byte[] array = new byte[bytesRead];
              // Copied so the chunk holds exactly bytesRead bytes, which can be fewer than the
              // buffer length.
              System.arraycopy(buffer, 0, array, 0, bytesRead);
              chunk = new AudioChunk(audioType, array, 100); // fixed timestamp for encoded chunks
            }
            chunksRead++;
            handleNewAudio(chunk);
          }

          // posting next message
          if (!allDone)
            handler.postDelayed(pollRunnable, getPollInterval());
          else {
            // End of stream: the count is logged and reset, then resources are released and
            // closure is signalled, as stopRecordingInternal does.
            Logger.debug(this, "allDone 2" + " with " + chunksRead + " audio chunks");
            chunksRead = 0;
            finished = true;

            releaseResources();
            handleSourceClosed();
          }

        }
      }

    };

    // The first tick is delayed like the rest; e.g. speed 10 and 20 ms give 2 ms.
    handler.postDelayed(pollRunnable, getPollInterval());
    return true;
  }

  @Override
  protected final void stopRecordingInternal() {
    // The guard makes stopping run once: if the runnable already reached end of stream, closure is
    // not signalled again.
    if (!finished) {
      finished = true;
      releaseResources();
      handleSourceClosed();
    }
  }

  private void releaseResources() {
    // Removes a pending tick so no read runs on the closed stream.
    if (handler != null)
      handler.removeCallbacks(pollRunnable);
    if (inputStream != null) {
      try {
        // Close failures are ignored; the stream is discarded either way.
        inputStream.close();
      } catch (IOException e) {
      }
    }
    if (resourceFd != null) {
      try {
        resourceFd.close();
      } catch (IOException e) {
      }
    }
    // finished is already true on every path here, so the guard in stopRecordingInternal skips its
    // body if that method is reached again.
    stopRecording();
  }

  @Override
  protected final boolean isCodecSupported(AudioType audioType) {
    // only the encodings that the poll reads are accepted
    return (audioType.encoding == AudioType.Encoding.PCM_16) || (audioType.encoding == AudioType.Encoding.SPEEX)
        || (audioType.encoding == AudioType.Encoding.OPUS);
  }

  public static int getPollInterval() {
    // -1 means no delay, 1 means one tick per chunk length, and any other value divides it with
    // integer division; e.g. 20 ms gives 2 for speed 10 and 6 for speed 3.
    return (speed == -1) ? 0 : (speed == 1) ? bufferLengthMs : (bufferLengthMs / speed);
  }

}
