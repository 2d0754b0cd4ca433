/*
 * Runs one audio streaming session at a time. start() records the URL and, when stopped, posts
 * play() for one second later on a Handler; play() hands a LauncherThread to a single-thread
 * launcher pool. The coarse State and the listener-facing UiState are kept separately, and the
 * listener hears every UiState change. The volatile flags, circular buffers and audio track are
 * shared with worker threads running on the incremental play and read pools. shutdown() cancels
 * pending work and stops all three pools; reset() must follow before the Streamer can launch
 * again.
 */
package com.sollavo.core.player.streamer;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.text.TextUtils;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoThreadFactory;
import com.sollavo.core.utils.Utils;
import com.nobexinc.rc.lib.Native;
import com.Ostermiller.util.CircularByteBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class Streamer {
    /**
     * Both pools are replaced by reset(), so a reference taken earlier may point at a pool that
     * shutdown() has already stopped.
     */
    ExecutorService incrementalPlayThreadPool;
    ExecutorService incrementalReadThreadPool;
    private ExecutorService launcherThreadPool;
    private LauncherThread _launcher;
    private Handler handler;

    private String lastFailureInfo;
    private long lastFailureTime;
    private int nNonFatals;    // number of non-fatal errors since session started

    private long sessionStartTime;

    /**
     * onPrepare() relies on the declared order: anything after STOPPED counts as active, so
     * STOPPED must stay first.
     */
    public enum State {
        STOPPED,
        STARTED,
        BUFFERING
    }

    public enum UiState {
        STOPPED,
        CONNECTING,
        BUFFERING,
        PLAYING,
        PlaybackState,
        ERROR,
    }

    /**
     * The value 101 makes channelconfig() pick mono output even when the source has more than one
     * channel.
     */
    int playMode;
    private State state;

    private UiState uiState = UiState.STOPPED;
    private StreamingConsts.StreamType _streamType;

    String _url;
    private volatile AudioTrack audioTrack = null;
    // received data is still being read
    volatile boolean reading = false;
    // the stream has run out
    volatile boolean runout = false;
    // signal that no more writing to audioTrack is needed
    volatile boolean audioTrackWriteDone = false;
    // do not restart or read
    volatile boolean stopped = false;
    // temporary avoid any attempts to read the new stream.
    volatile boolean avoidRead = false;
    // launching is in progress
    volatile boolean launching = false;
    // any launching succeeded for this stream?
    volatile boolean anySuccess = false;

    volatile int mbs = 0;

    // input stream to incremental playing
    volatile CircularByteBuffer cbb = null;
    volatile InputStream cbbIn = null;              // for decoder to read
    volatile OutputStream cbbOut = null;    // for reading thread to write

    volatile CircularByteBuffer cbbf = null;
    volatile InputStream cbbfIn = null;             // for decoder to read
    volatile OutputStream cbbfOut = null;

    volatile int kPerSecond;
    private int currentSampleRate = 0;
    private int currentChannelConfig = 0;
    StreamerStateListener _stateListener;
    volatile InputStream stream;

    StreamerBytesManager bytesManager = new StreamerBytesManager();
    private boolean lostConnectionHasBeenShowed = false;


    public void setStreamType(StreamingConsts.StreamType streamType) {
        _streamType = streamType;

    }

    public Streamer() {
        setState(State.STOPPED);
        Native.jniInit();
        createThreadPools();
    }

    private void createThreadPools() {

        launcherThreadPool = Executors.newSingleThreadExecutor(
                new SollavoThreadFactory("LauncherThreadPool"));
        incrementalPlayThreadPool = Executors.newSingleThreadExecutor(
                new SollavoThreadFactory("IncrementalPlayThreadPool"));
        incrementalReadThreadPool = Executors.newSingleThreadExecutor(
                new SollavoThreadFactory("IncrementalReadThreadPool"));
    }

    public void setUiStateListener(StreamerStateListener listener) {
        this._stateListener = listener;
    }


    private void setState(State newState) {
        if (newState != state) {
            Logger.logV("streamer.setState: " + state + " -> " + newState);
            state = newState;
        }
    }


    public interface StreamerStateListener {
        void uiStateChanged(UiState newState);
    }

    void setAudioTrack(AudioTrack audioTrack) {
        // Passing null also tears down the current track. A different track replaces the old one,
        // which is stopped and released only when its play state is nonzero. A failed stop() is
        // only logged, and release() still runs.
        if (this.audioTrack != null && this.audioTrack != audioTrack) {
            Logger.logV("Streamer.setAudioTrack stopping & releasing old audio track.");
            if (this.audioTrack != null
                    && this.audioTrack.getPlayState() != 0) {
                try {
                    this.audioTrack.stop();
                } catch (Exception e) {
                    Logger.logI("Failed to stop audio track, " + e.getLocalizedMessage());
                }
                this.audioTrack.release();
            }
        }
        this.audioTrack = audioTrack;
    }

    public AudioTrack getAudioTrack() {
        return this.audioTrack;
    }


    public void start(String url) {
        start(url, -1f);
    }

    public void start(String url, final float secondsOffset) {
        // The URL is stored even when a session is already running, so a later play() or error
        // report uses the newest URL.
        this._url = url;
        // A start() call while STARTED or BUFFERING does nothing more. Failure info and the
        // non-fatal count reset only here.
        if (state == State.STOPPED) {
            setState(State.STARTED);
            Date now = new Date();
            sessionStartTime = now.getTime();
            lastFailureInfo = null;
            nNonFatals = 0;
            setUiState(UiState.CONNECTING, 0);
            // start playing after a one second delay
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    play(secondsOffset);
                }
            }, 1000);
        }
    }

    private void setUiState(UiState newState, int bufferingPercents) {
        // The listener is notified synchronously on the caller's thread, even when the state has
        // not changed.
        uiState = newState;
        if (_stateListener != null) {
            _stateListener.uiStateChanged(newState);
        }

    }

    public UiState getUiState() {
        return this.uiState;
    }

    private void play(float secondsOffset) {
        if (!launching) {
            if (!TextUtils.isEmpty(_url)) {
                // shutdown() sets avoidRead, so it is cleared here before a fresh launch.
                this.avoidRead = false;
                launch(_url, secondsOffset);
            }
        }

    }

    private void launch(String url, float secondsOffset) {

        setState(State.BUFFERING);
        try {
            lostConnectionHasBeenShowed = false;
            _launcher = new LauncherThread(this, url, _streamType, secondsOffset);
            // After shutdown() the pool rejects tasks. The exception is only logged and the state
            // stays BUFFERING, so reset() is needed first.
            launcherThreadPool.execute(_launcher);
        } catch (RejectedExecutionException re) {
            Logger.logD(re.toString());
        }
    }

    private void stop() {
        Logger.logV("Streamer: stopping.");
        Logger.logE("ERROR: Streamer stop with state: " + state);
        if (state != State.STOPPED) {
            stopped = true;
            setState(State.STOPPED);
            setUiState(UiState.STOPPED, 0);
        }
    }

    /**
     * Unlike stop(), it notifies the listener even when the state is already STOPPED.
     */
    private void forcedStop() {
        Logger.logV("Streamer: forced stopping.");
        stopped = true;
        setState(State.STOPPED);
        setUiState(UiState.STOPPED, 0);
    }

    private void stopWithError() {
        Logger.logV("Streamer: stopping.");
        Logger.logE("ERROR: Streamer stop with error with state: " + state);
        if (state != State.STOPPED) {
            stopped = true;
            setState(State.STOPPED);
            setUiState(UiState.ERROR, 0);
        }
    }

    /**
     * avoidRead is set before the pools are interrupted. Each await waits up to 500 ms, about 1.5
     * s in total. An interrupt during an await skips the remaining ones. A play that start() has
     * not yet begun is cancelled.
     */
    public void shutdown(boolean isForcedStop) {
        // Clearing the launcher makes getDuration() return 0 from this point on.
        _launcher = null;
        this.avoidRead = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (!isForcedStop) {
            stop();
        } else {
            forcedStop();

        }
        incrementalPlayThreadPool.shutdownNow();
        incrementalReadThreadPool.shutdownNow();
        launcherThreadPool.shutdownNow();
        try {
            incrementalPlayThreadPool.awaitTermination(500, TimeUnit.MILLISECONDS);
            incrementalReadThreadPool.awaitTermination(500, TimeUnit.MILLISECONDS);
            launcherThreadPool.awaitTermination(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    public void reset() {
        shutdown(false);
        // A shut-down ExecutorService cannot be restarted, so fresh pools are built. Tasks in the
        // old pools may still be running after the awaits have timed out.
        createThreadPools();

    }


    void onError(ErrorInfo errorInfo) {
        // The index is always 0 here, so an unset index of -1 becomes 0. A missing URL is filled
        // from _url whenever _url is non-null.
        int currentUrlIndex = 0;
        if (errorInfo.getUrlIndex() == -1) {
            errorInfo.setUrlIndex(currentUrlIndex);
        }
        if (errorInfo.getURL() == null && currentUrlIndex > -1 && _url != null) {
            errorInfo.setUrl(_url);
        }

        if (errorInfo.getException() != null) {
            Logger.logE(errorInfo.toString(), errorInfo.getException());
        } else {
            Logger.logE(errorInfo.toString());
        }
        onOurError(errorInfo);
    }

    private void onOurError(ErrorInfo info) {
        if (_url == null) {
            Logger.logE("urls is null.");
        } else {
            Logger.logE("url: " + _url + " " + anySuccess);
        }
        // The error is fatal when there is no URL or no launch has succeeded for this stream. Only
        // the fatal branch records lastFailureInfo, which makes didFail() true. Both branches end
        // with UiState.ERROR.
        if (_url == null || !anySuccess) {
            info.setSeverity(ErrorInfo.Severity.SEVERITY_FATAL);
            stopWithError();
            this.lastFailureTime = System.currentTimeMillis();
            this.lastFailureInfo = formatFailureInfo(rawErrorText(info, true));
        } else {
            nNonFatals++;
            stopWithError();
        }
    }

    /**
     * Builds a query-string fragment that begins with "&". URLEncoder turns spaces into '+' and
     * brackets into %5B and %5D. UTF-8 is a charset every Java platform must support, so the catch
     * is not expected to run.
     */
    private String formatFailureInfo(String rawText) {
        StringBuffer sb = new StringBuffer();
        sb.append("&sf_via=").append(Utils.getNetworkType());
        try {
            sb.append("&sf_error=").append(URLEncoder.encode(rawText, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    private String rawErrorText(ErrorInfo errorInfo, boolean includingUrl) {
        ErrorInfo.Code code = errorInfo.getCode();
        String url = errorInfo.getURL();
        Exception exception = errorInfo.getException();
        String msg = errorInfo.getMessage();
        // For example, with message "timeout" and an IOException the text is "[Code <code>]
        // timeout [java.io.IOException] " followed by the URL. With no message, no exception and
        // no URL it is "[Code <code>]  [] NOURL".
        String raw = "[Code " + code + "] " + (msg != null ? msg : "") + " [" + (exception != null ? exception.getClass().getName() : "") + "] ";
        if (includingUrl) {
            if (url != null) {
                raw += url;
            } else {
                raw += "NOURL";
            }
        }
        return raw;
    }


    public void onCompletion() {
        Logger.logI("Streamer: onCompletion:");
        stop();
    }


    public void onBufferingUpdate(int percent) {
        if (state == State.BUFFERING) {
            // A report of 100 is ignored. The switch to PLAYING comes from onPrepare().
            if (percent < 100) {
                setUiState(UiState.BUFFERING, percent);
            }

        }

    }

    public boolean canStop() {
        return state != State.STOPPED;
    }

    public void onPrepare() {
        // This holds for STARTED and BUFFERING because of the enum's declared order.
        if (state.compareTo(State.STOPPED) > 0) {
            setUiState(UiState.PLAYING, 100);
        }
    }

    /**
     * Records the rate and passes it through unchanged.
     */
    int samplerate(int fromAv) {
        currentSampleRate = fromAv;
        return fromAv;
    }

    /**
     * @return mono for a single channel or play mode 101, otherwise stereo
     */
    int channelconfig(int fromAv) {
        // For example, 1 channel gives mono. 2 channels give stereo, or mono when playMode is 101.
        // Any other value, including 0, follows the same rule as 2.
        int ret;
        if (fromAv == 1) {
            ret = AudioFormat.CHANNEL_OUT_MONO;
            currentChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else {
            if (playMode == 101) {
                ret = AudioFormat.CHANNEL_OUT_MONO;
                currentChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
            } else {
                ret = AudioFormat.CHANNEL_OUT_STEREO;
                currentChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            }
        }
        return ret;
    }

    int format(int fromAv) {
        // fromAv currently ignored
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    void waitForPrevious() {
        try {
            int counter = 0;
            // Polls every 500 ms while a track exists or reading is still running, for up to 16
            // sleeps (about 8 s). An interrupt during a sleep is swallowed and still counts as a
            // step.
            while (getAudioTrack() != null || reading) {
                if (counter < 16) {
                    try {
                        Thread.sleep(500);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
                counter++;
            }
            // The failure path runs whenever the counter reaches 16, including when the previous
            // session finished during the last sleep. It forces the old track off, waits 1 s more
            // and reports the error. onOurError() upgrades the error to fatal when anySuccess is
            // false. It then clears launching and returns without resetting the session flags.
            if (counter >= 16) {
                setAudioTrack(null);
                reading = false;
                Thread.sleep(1000);
                String msg = "LT: Failed, counter >= 16";
                Logger.logE(msg);
                ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_START, -1, null, null, null, null);
                onError(errorInfo);
                launching = false;
                return;
            }
            // These flags are reset only after the previous session has drained, so leftover
            // threads cannot see the new session's cleared flags.
            this.stopped = false;
            this.audioTrackWriteDone = false;
            this.runout = false;
            this.anySuccess = false;
        } catch (InterruptedException ie) {
            Logger.logW("Streamer interrupted.", ie);
        }
    }


    public boolean didFail() {
        return lastFailureInfo != null;
    }

    public int getDuration() {
        // Takes the read thread's duration, multiplies it by 1000 and truncates it to int. It is 0
        // when there is no launcher or no read thread.
        if (_launcher != null && _launcher.readThread != null) {
            return (int) (_launcher.readThread.getDuration() * 1000);
        } else {
            return 0;
        }
    }

}
