/*
 * Runs MainActivity through its lifecycle with a station Intent aimed at a local live stream. It
 * presses the button to play and then stop, and checks both the screen text and the analytics
 * events queued meanwhile. The server sends the tone without a length and holds the connection
 * until the latch is released, so playback ends only by the stop press.
 */
package com.sollavo.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sollavo.core.utils.analytics.MixpanelAnalyticsTest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android would, with a station Intent, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TextView stateView;
    private Button button;
    private String shown;

    /**
     * Prints the screen only when it changed, so the output lists each state once.
     */
    private String screen() {
        String now = stateView.getText() + " [" + button.getText() + "]";
        if (!now.equals(shown)) {
            System.out.println("screen: " + now);
        }
        return shown = now;
    }

    @Test
    public void playsTheStationAndTracksIt() throws Exception {
        byte[] mp3 = getClass().getResourceAsStream("/tone.mp3").readAllBytes();
        CountDownLatch stopped = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // a live stream: it goes on until the listener stops
        server.createContext("/", exchange -> {
            // A length of 0 makes the server send the body in chunks with no Content-Length, as a
            // live stream would.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(mp3);
            exchange.getResponseBody().flush();
            try {
                stopped.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // end the stream
            }
            exchange.close();
        });
        server.start();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/live"))
                .putExtra("stationId", "station-7").putExtra("stationName", "Radio Seven")
                .putExtra("clientId", "client-1")
                .putExtra("mixPanelAnalyticsId", MixpanelAnalyticsTest.TOKEN);
        try (ActivityController<MainActivity> controller =
                     Robolectric.buildActivity(MainActivity.class, intent).setup()) {
            // android.R.id.content holds the LinearLayout that MainActivity sets, with the label
            // first and the button second.
            ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get()
                    .findViewById(android.R.id.content)).getChildAt(0);
            stateView = (TextView) layout.getChildAt(0);
            button = (Button) layout.getChildAt(1);
            assertEquals("STOPPED [Play]", screen());
            button.performClick();
            // No idling is needed here: the click alone already shows CONNECTING with Stop.
            assertEquals("CONNECTING [Stop]", screen());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // State changes reach the main looper from streaming threads, so each poll idles it,
            // at most 100 polls of 100 ms.
            for (int i = 0; i < 100 && !screen().startsWith("PLAYING"); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("PLAYING [Stop]", screen());
            button.performClick();
            assertEquals("STOPPED [Play]", screen());
        } finally {
            // Releases the handler thread blocked in await, which would otherwise hold the
            // response open for up to 30 s.
            stopped.countDown();
            server.stop(0);
        }
        JSONArray events = MixpanelAnalyticsTest.queuedEvents(4);
        String[] names = {"$identify", "Launching Application", "Play button clicked",
                "Stop/Pause button clicked"};
        assertEquals(names.length, events.length());
        // Index 0, the $identify event, gets no station checks; the launch event and both clicks
        // must carry the station from the Intent extras.
        for (int i = 1; i < names.length; i++) {
            JSONObject properties = events.getJSONObject(i).getJSONObject("properties");
            assertEquals(names[i], events.getJSONObject(i).getString("event"));
            assertEquals("station-7", properties.getString("stationId"));
            assertEquals("Radio Seven", properties.getString("stationName"));
        }
    }
}
