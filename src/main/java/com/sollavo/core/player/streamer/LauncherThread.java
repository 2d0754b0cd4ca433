/*
 * Runs one streaming session for the Streamer as three tasks that share state through the
 * Streamer's package fields. The launch task calls waitForPrevious(), opens the URL, sets up a
 * fresh circular buffer and byte count, and starts a read task and a play task on the Streamer's
 * two pools. The read task copies network bytes into the buffer and reports buffering until audio
 * starts. The play task decodes the buffer into a new AudioTrack, skipping any on-demand offset.
 * Every failure reaches Streamer.onError as an ErrorInfo.
 */
package com.sollavo.core.player.streamer;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.nobexinc.rc.lib.Native;
import com.Ostermiller.util.CircularByteBuffer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the stream URL and hands it on: the read task copies the stream into the circular buffer,
 * and the play task decodes the buffer into the AudioTrack.
 */
class LauncherThread implements Runnable {
    /**
     * Capacity of the circular buffer; with blocking writes on, the read task waits while all 64
     * KB are still unread.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    // the first part of the buffer, whose filling shows as BUFFERING
    private static final int PREBUFFER_SIZE = 16 * 1024;

    private final Streamer streamer;
    private final String url;
    private final StreamingConsts.StreamType streamType;
    private final float secondsOffset;
    volatile ReadThread readThread;

    LauncherThread(Streamer streamer, String url, StreamingConsts.StreamType streamType,
                   float secondsOffset) {
        this.streamer = streamer;
        this.url = url;
        this.streamType = streamType;
        this.secondsOffset = secondsOffset;
    }

    @Override
    public void run() {
        streamer.launching = true;
        try {
            streamer.waitForPrevious();
            if (!streamer.launching) {
                // waitForPrevious() gave up and reported it
                return;
            }
            URLConnection connection = new URL(url).openConnection();
            streamer.stream = connection.getInputStream();
            // Each launch gets a new buffer and a zeroed byte count, so percentages and decoded
            // data come from this stream only.
            streamer.cbb = new CircularByteBuffer(BUFFER_SIZE, true);
            streamer.cbbIn = streamer.cbb.getInputStream();
            streamer.cbbOut = streamer.cbb.getOutputStream();
            streamer.bytesManager.reset();
            // getContentLengthLong() is -1 when the server sends no length, which getDuration()
            // treats as unknown.
            readThread = new ReadThread(connection.getContentLengthLong());
            streamer.incrementalReadThreadPool.execute(readThread);
            streamer.incrementalPlayThreadPool.execute(new PlayThread());
        } catch (IOException e) {
            streamer.onError(error(ErrorInfo.Code.CODE_OPEN, e, "Failed to open the stream"));
        } finally {
            // Cleared on every exit, including the early return and after onError, and the tests
            // poll this flag.
            streamer.launching = false;
        }
    }

    /**
     * Every error from these tasks is non-fatal and carries index -1, since this class knows only
     * its one URL.
     */
    private ErrorInfo error(ErrorInfo.Code code, Exception e, String message) {
        return new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, code, -1, url, streamType, e,
                message);
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing more to do with it
        }
    }

    class ReadThread implements Runnable {
        private final long contentLength;

        ReadThread(long contentLength) {
            this.contentLength = contentLength;
        }

        @Override
        public void run() {
            streamer.reading = true;
            byte[] buffer = new byte[4096];
            try {
                int count;
                // avoidRead and stopped are checked before each read, so after a stop at most one
                // more chunk of up to 4096 bytes is written.
                while (!streamer.avoidRead && !streamer.stopped
                        && (count = streamer.stream.read(buffer)) != -1) {
                    // Counted before the write, which can block while the buffer is full, so the
                    // buffering percentage follows network arrival; with PREBUFFER_SIZE 16384,
                    // 8192 bytes show 50 and 16384 or more show 100.
                    streamer.bytesManager.add(count);
                    // The play task reports PLAYING under the same lock, so BUFFERING never
                    // follows it.
                    synchronized (streamer) {
                        if (!streamer.anySuccess) {
                            streamer.onBufferingUpdate(
                                    streamer.bytesManager.getPercentOf(PREBUFFER_SIZE));
                        }
                    }
                    streamer.cbbOut.write(buffer, 0, count);
                }
                streamer.runout = true;
            } catch (IOException e) {
                // An exception after a stop is taken as part of the stop and is not reported.
                if (!streamer.stopped) {
                    streamer.onError(error(ErrorInfo.Code.CODE_READ, e, "Failed to read the stream"));
                }
            } finally {
                // Closing the buffer's output lets reads from cbbIn end once the buffered bytes
                // are consumed, so the decoder can finish.
                close(streamer.cbbOut);
                close(streamer.stream);
                streamer.reading = false;
            }
        }

        /**
         * @return the length in seconds of a stream of known length, else 0
         */
        float getDuration() {
            // A missing length or no bitrate yet gives 0; otherwise the result is bytes times 8
            // over kPerSecond thousands, e.g. 40000 bytes at kPerSecond 32 give 320000 / 32000 =
            // 10 seconds.
            if (contentLength <= 0 || streamer.kPerSecond <= 0) {
                return 0;
            }
            return contentLength * 8f / (streamer.kPerSecond * 1000);
        }
    }

    class PlayThread implements Runnable {
        @Override
        public void run() {
            InputStream in = streamer.cbbIn;
            AudioTrack track = null;
            // PCM bytes to drop before the offset, counted once the first frame gives the format
            long skip = 0;
            try {
                Native decoder = new Native(in);
                byte[] pcm;
                while (!streamer.stopped && (pcm = decoder.decodeFrame()) != null) {
                    // The track is made from the first decoded frame, because only then are the
                    // sample rate and channels known.
                    if (track == null) {
                        int sampleRate = streamer.samplerate(decoder.sampleRate());
                        int channelConfig = streamer.channelconfig(decoder.channels());
                        // the decoder gives 16-bit PCM
                        int format = streamer.format(16);
                        // The track buffer is at least this platform minimum and never smaller
                        // than the first frame, so one frame always fits.
                        int size = AudioTrack.getMinBufferSize(sampleRate, channelConfig, format);
                        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                                format, Math.max(size, pcm.length), AudioTrack.MODE_STREAM);
                        streamer.setAudioTrack(track);
                        track.play();
                        streamer.kPerSecond = decoder.bitrate() / 1000;
                        // The read task's check relies on anySuccess and onPrepare() being done as
                        // one step under the Streamer's lock.
                        synchronized (streamer) {
                            streamer.anySuccess = true;
                            streamer.onPrepare();
                        }
                        // an offset of -1 plays from the start
                        if (streamType == StreamingConsts.StreamType.ON_DEMAND && secondsOffset > 0) {
                            // Counts bytes of 16-bit PCM for the offset, truncated to whole
                            // frames: 1 second at 22050 Hz mono gives 22050 * 1 * 2 = 44100 bytes.
                            skip = (long) (secondsOffset * sampleRate) * decoder.channels() * 2;
                        }
                    }
                    // Drops skipped bytes frame by frame: with 44100 bytes to skip and 4608-byte
                    // frames, the first nine frames write nothing and the tenth starts at byte
                    // 2628.
                    int from = (int) Math.min(skip, pcm.length);
                    skip -= from;
                    track.write(pcm, from, pcm.length - from);
                }
                // A track means at least one frame played, so the end of data counts as
                // completion; with no track, the stream never gave audio.
                if (track != null) {
                    streamer.audioTrackWriteDone = true;
                    if (!streamer.stopped) {
                        streamer.onCompletion();
                    }
                } else if (!streamer.stopped) {
                    streamer.onError(error(ErrorInfo.Code.CODE_DECODE, null, "No audio in the stream"));
                }
            } catch (IOException e) {
                if (!streamer.stopped) {
                    streamer.onError(error(ErrorInfo.Code.CODE_DECODE, e, "Failed to decode the stream"));
                }
            } finally {
                streamer.setAudioTrack(null);
                close(in);
            }
        }
    }
}
