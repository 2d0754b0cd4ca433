/*
 * Checks that a null analytics token stops all tracking: even with a client model set, neither the
 * launch nor a click reaches the queue.
 */
package com.sollavo.core.utils.analytics;

import static org.junit.Assert.*;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// its own class, so its own JVM: MixpanelAnalytics keeps its first instance
@RunWith(RobolectricTestRunner.class)
public class MixpanelAnalyticsNoTokenTest {
    @Test
    public void withoutATokenNothingIsQueued() throws Exception {
        SollavoDataStore.getInstance().setClientFeatures(new ClientFeaturesModel(null));
        SollavoDataStore.getInstance().setClientModel(new ClientModel("client-1"));
        MixpanelAnalytics analytics = MixpanelAnalytics.getInstance(RuntimeEnvironment.getApplication());
        analytics.trackApplicationLaunch();
        analytics.trackOnPlayButtonClick(null, true);
        analytics.freeMixPanel();
        // Asking for one event makes queuedEvents poll its full 10 s before the zero-length result
        // is checked.
        assertEquals(0, MixpanelAnalyticsTest.queuedEvents(1).length());
    }
}
