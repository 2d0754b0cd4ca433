/*
 * Checks MixpanelAnalytics end to end under Robolectric by reading what the Mixpanel library
 * queued in its SQLite database. The shared queuedEvents() helper, also used by the other
 * analytics tests and MainActivityTest, polls that queue. The test fills the data store and tracks
 * one event of each kind. It then checks the names, order and properties of what was queued, plus
 * the persisted distinct id.
 */
package com.sollavo.core.utils.analytics;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MixpanelAnalyticsTest {
    /**
     * The token that every analytics test registers and that the helper filters on.
     */
    public static final String TOKEN = "test-token";

    /** Waits for the library's worker to queue the given number of events and gives them. */
    public static JSONArray queuedEvents(int count) throws Exception {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel").getPath();
        JSONArray events = new JSONArray();
        // Re-reads the whole queue every 100 ms, at most 100 times, and returns whatever it has
        // after about 10 s, even if that is fewer than count.
        for (int i = 0; i < 100 && events.length() < count; i++) {
            Thread.sleep(100);
            events = new JSONArray();
            // automatic_data = 0 leaves out the library's own automatic events, and ordering by
            // _id keeps insertion order.
            try (SQLiteDatabase queue = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                 Cursor rows = queue.rawQuery("SELECT data FROM events WHERE token = ? AND automatic_data = 0"
                         + " ORDER BY _id", new String[] {TOKEN})) {
                while (rows.moveToNext()) {
                    events.put(new JSONObject(rows.getString(0)));
                }
            } catch (SQLiteException e) {
                // the library has not made its queue yet
            }
        }
        return events;
    }

    @Test
    public void tracksEachEventWithItsPropertiesUnderAPersistedId() throws Exception {
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        dataStore.setClientFeatures(new ClientFeaturesModel(TOKEN));
        dataStore.setClientModel(new ClientModel("client-1"));
        dataStore.setCurrentStation("station-7", "Radio Seven");
        Context context = RuntimeEnvironment.getApplication();
        MixpanelAnalytics analytics = MixpanelAnalytics.getInstance(context);
        SongModel song = new SongModel("Title", "Artist", "like-1", "video-1");
        analytics.trackApplicationLaunch();
        analytics.trackOnPlayButtonClick(new PlayingSongsModel(song), true);
        analytics.trackOnStopButtonClick(new PlayingSongsModel(song), false);
        analytics.trackOnTabSwitched("News");
        analytics.trackOnVideoButtonClick(song);
        analytics.mixPanelTrack("Plain");

        String id = PreferenceSettings.getInstance().getMixPanelIndentify();
        // The id persisted in PreferenceSettings is 43 characters long and must also be the
        // library's distinct id.
        assertEquals(43, id.length());
        assertSame(analytics, MixpanelAnalytics.getInstance(context));
        MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, TOKEN);
        assertEquals(id, mixPanel.getDistinctId());
        // The client id is registered as a super property, so it rides on each tracked event.
        assertEquals("client-1", mixPanel.getSuperProperties().getString("userID"));

        JSONArray events = queuedEvents(7);
        String[] names = {"$identify", "Launching Application", "Play button clicked",
                "Stop/Pause button clicked", "Switched to News", "Video button clicked", "Plain"};
        assertEquals(names.length, events.length());
        for (int i = 0; i < names.length; i++) {
            JSONObject properties = events.getJSONObject(i).getJSONObject("properties");
            assertEquals(names[i], events.getJSONObject(i).getString("event"));
            assertEquals(id, properties.getString("distinct_id"));
            // Index 0, the $identify event, is left out of these checks.
            if (i > 0) {
                assertEquals("client-1", properties.getString("userID"));
                // Every event up to the video click carries the station name; the plain
                // mixPanelTrack() event at index 6 has none.
                assertEquals(i < 6 ? "Radio Seven" : null, properties.optString("stationName", null));
            }
        }
        JSONObject play = events.getJSONObject(2).getJSONObject("properties");
        assertEquals("Title", play.getString("currentSongName"));
        assertEquals("Artist", play.getString("currentSongArtist"));
        // isLive mirrors the boolean passed in: true on play, false on stop.
        assertTrue(play.getBoolean("isLive"));
        assertFalse(events.getJSONObject(3).getJSONObject("properties").getBoolean("isLive"));
        JSONObject video = events.getJSONObject(5).getJSONObject("properties");
        assertEquals("like-1", video.getString("playlistSongId"));
        assertEquals("video-1", video.getString("playlistSongVideoLink"));
    }
}
