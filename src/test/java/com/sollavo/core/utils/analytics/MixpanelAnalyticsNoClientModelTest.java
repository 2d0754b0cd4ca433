/*
 * Checks tracking when the data store has a token but no client model; only the features are set
 * before MixpanelAnalytics is obtained.
 */
package com.sollavo.core.utils.analytics;

import static org.junit.Assert.*;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// its own class, so its own JVM: MixpanelAnalytics keeps its first instance
@RunWith(RobolectricTestRunner.class)
public class MixpanelAnalyticsNoClientModelTest {
    @Test
    public void beforeTheClientModelLoadsClicksGoWithoutAUserId() throws Exception {
        SollavoDataStore.getInstance().setClientFeatures(new ClientFeaturesModel(MixpanelAnalyticsTest.TOKEN));
        MixpanelAnalytics analytics = MixpanelAnalytics.getInstance(RuntimeEnvironment.getApplication());
        analytics.trackApplicationLaunch();
        analytics.trackOnPlayButtonClick(null, true);
        analytics.trackOnStopButtonClick(null, true);
        analytics.trackOnTabSwitched("News");
        analytics.trackOnVideoButtonClick(null);
        // Five events are expected and none is the launch event, so without a client model
        // trackApplicationLaunch queues nothing, while the clicks, the tab switch and the video
        // click still go.
        JSONArray events = MixpanelAnalyticsTest.queuedEvents(5);
        String[] names = {"$identify", "Play button clicked", "Stop/Pause button clicked",
                "Switched to News", "Video button clicked"};
        assertEquals(names.length, events.length());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], events.getJSONObject(i).getString("event"));
            // No event, $identify included, may carry a userID property.
            assertFalse(events.getJSONObject(i).getJSONObject("properties").has("userID"));
        }
    }
}
