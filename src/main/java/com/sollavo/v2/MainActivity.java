/*
 * Wires one Streamer to a two-view screen: a label showing the Streamer's UI state and a button
 * that starts or stops it. onCreate fills the data store before the first analytics call, builds
 * the views, then shows the current state. Every later state change is posted to the UI thread.
 * onDestroy shuts the Streamer down and frees the analytics.
 */
package com.sollavo.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.player.streamer.Streamer;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.analytics.MixpanelAnalytics;

/**
 * Plays the station that its launching Intent names: the data is the stream URL, and the String
 * extras stationId, stationName, clientId and mixPanelAnalyticsId fill the data store.
 */
public class MainActivity extends Activity {
    private Streamer streamer;
    private TextView stateView;
    private Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        // The store is filled before MixpanelAnalytics is first used, because MainActivityTest
        // expects the station id and name on the launch event.
        dataStore.setCurrentStation(intent.getStringExtra("stationId"),
                intent.getStringExtra("stationName"));
        dataStore.setClientModel(new ClientModel(intent.getStringExtra("clientId")));
        dataStore.setClientFeatures(
                new ClientFeaturesModel(intent.getStringExtra("mixPanelAnalyticsId")));
        MixpanelAnalytics.getInstance(this).trackApplicationLaunch();

        streamer = new Streamer();
        streamer.setStreamType(StreamingConsts.StreamType.LIVE);
        // the listener is called on the streaming threads
        streamer.setUiStateListener(state -> runOnUiThread(() -> show(state)));

        stateView = new TextView(this);
        playButton = new Button(this);
        playButton.setOnClickListener(v -> onPlayButtonClick());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(stateView);
        layout.addView(playButton);
        setContentView(layout);
        // Called only after the views exist, since show() writes to both of them.
        show(streamer.getUiState());
    }

    private void show(Streamer.UiState state) {
        stateView.setText(state.name());
        // The button label comes from canStop(), not from state, so it reads Stop as soon as
        // start() is called, as MainActivityTest sees with CONNECTING [Stop].
        playButton.setText(streamer.canStop() ? "Stop" : "Play");
    }

    private void onPlayButtonClick() {
        if (streamer.canStop()) {
            streamer.reset();
            MixpanelAnalytics.getInstance(this).trackOnStopButtonClick(null, true);
        } else {
            // Each start uses the Intent's data URI again, so pressing stop and then play replays
            // the same station.
            streamer.start(getIntent().getDataString());
            MixpanelAnalytics.getInstance(this).trackOnPlayButtonClick(null, true);
        }
    }

    @Override
    protected void onDestroy() {
        streamer.shutdown(true);
        MixpanelAnalytics.getInstance(this).freeMixPanel();
        super.onDestroy();
    }
}
