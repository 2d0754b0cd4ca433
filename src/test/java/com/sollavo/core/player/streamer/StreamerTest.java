/*
 * Drives a real Streamer against a local HTTP server under Robolectric and checks the UI states it
 * reports and the PCM it writes. Paths ending in .mp3 get the tone.mp3 test resource with its
 * length, and any other path gets plain text. A shadow AudioTrack listener records the audio
 * format and the total PCM bytes. Listener calls come from streaming threads, hence the concurrent
 * list and the volatile fields.
 */
package com.sollavo.core.player.streamer;

import static com.sollavo.core.player.streamer.Streamer.UiState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StreamerTest {
    private final List<Streamer.UiState> states = new CopyOnWriteArrayList<>();
    private final Streamer streamer = new Streamer();
    private HttpServer server;
    private volatile AudioFormat format;
    private volatile long pcmBytes;

    @Before
    public void setUp() throws Exception {
        byte[] mp3 = getClass().getResourceAsStream("/tone.mp3").readAllBytes();
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".mp3") ? mp3 : "not MP3".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        streamer.setUiStateListener(states::add);
        ShadowAudioTrack.addAudioDataListener((track, data, audioFormat) -> {
            format = audioFormat;
            pcmBytes += data.length;
        });
    }

    @After
    public void tearDown() {
        streamer.shutdown(true);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts a session and waits for its end; gives the states shown, repeats left out. */
    private List<Streamer.UiState> play(String url, float secondsOffset) throws Exception {
        states.clear();
        pcmBytes = 0;
        streamer.start(url, secondsOffset);
        // Idles the main looper past the start delay so the launch begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the launch ends after the error that it reports
        for (int i = 0; i < 100 && (streamer.launching
                || !states.contains(STOPPED) && !states.contains(ERROR)); i++) {
            // Polls at most 100 times, so a session that never ends fails after about 10 s.
            Thread.sleep(100);
        }
        List<Streamer.UiState> shown = new ArrayList<>();
        // Collapses runs of one state, e.g. BUFFERING, BUFFERING, PLAYING becomes BUFFERING,
        // PLAYING, since buffering is reported per chunk.
        for (Streamer.UiState state : states) {
            if (shown.isEmpty() || shown.get(shown.size() - 1) != state) {
                shown.add(state);
            }
        }
        return shown;
    }

    @Test
    public void startPlaysTheStreamToTheAudioTrack() throws Exception {
        assertEquals(Arrays.asList(CONNECTING, BUFFERING, PLAYING, STOPPED), play(url("/tone.mp3"), -1));
        assertEquals(22050, format.getSampleRate());
        assertEquals(1, format.getChannelCount());
        // Expects at least 2 s of 16-bit mono at 22050 Hz: 2 * 22050 * 2 = 88200 bytes.
        assertTrue(pcmBytes >= 2 * 22050 * 2);
        assertFalse(streamer.didFail());
    }

    @Test
    public void onDemandSkipsTheOffsetAndResetLetsTheNextStartPlay() throws Exception {
        streamer.setStreamType(StreamingConsts.StreamType.ON_DEMAND);
        play(url("/tone.mp3"), -1);
        long wholeBytes = pcmBytes;
        // The length-based duration must match the PCM length in milliseconds within 30.
        assertEquals(wholeBytes * 1000 / (22050 * 2), streamer.getDuration(), 30);
        streamer.reset();
        assertEquals(Arrays.asList(CONNECTING, BUFFERING, PLAYING, STOPPED), play(url("/tone.mp3"), 1));
        // An offset of 1 s drops exactly 22050 * 2 = 44100 bytes, one second of mono 16-bit PCM.
        assertEquals(22050 * 2, wholeBytes - pcmBytes);
    }

    @Test
    public void resetWithinTheStartDelayKeepsItStopped() {
        streamer.start(url("/tone.mp3"));
        // reset() comes before the looper runs, so the delayed start never launches and only
        // CONNECTING then STOPPED are reported.
        streamer.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(streamer.canStop());
        assertEquals(Arrays.asList(CONNECTING, STOPPED), states);
    }

    @Test
    public void failuresStopWithError() throws Exception {
        // Binding and then closing a socket leaves a port with nothing listening, so opening fails
        // before any BUFFERING.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        assertEquals(Arrays.asList(CONNECTING, ERROR), play("http://127.0.0.1:" + closed.getLocalPort() + "/", -1));
        assertTrue(streamer.didFail());
        // The text is read and buffered but decodes to no audio, so ERROR follows BUFFERING.
        assertEquals(Arrays.asList(CONNECTING, BUFFERING, ERROR), play(url("/text"), -1));
    }
}
