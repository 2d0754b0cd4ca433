/*
 * Keeps one process-wide set of client data in an eagerly made singleton: the analytics features,
 * the client model and the current station's id and name. MainActivity fills it from its launch
 * Intent, and the tests fill it directly before MixpanelAnalytics is first asked for. Every field
 * starts as null, and each setter replaces the whole value.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ClientModel;

/**
 * Holds the client's features and model and the station now playing, as the start sets them.
 */
public class SollavoDataStore {
    private static final SollavoDataStore instance = new SollavoDataStore();
    private ClientFeaturesModel clientFeatures;
    private ClientModel clientModel;
    private String currentStationId;
    private String currentStationName;

    public static SollavoDataStore getInstance() {
        return instance;
    }

    public ClientFeaturesModel getClientFeatures() {
        return clientFeatures;
    }

    public void setClientFeatures(ClientFeaturesModel clientFeatures) {
        this.clientFeatures = clientFeatures;
    }

    /**
     * Gives the stored model, or null when none is set; the model is only ever set from outside,
     * so none is made here.
     */
    public ClientModel getClientModel(boolean create) {
        return clientModel;
    }

    public void setClientModel(ClientModel clientModel) {
        this.clientModel = clientModel;
    }

    public String getCurrentStationId() {
        return currentStationId;
    }

    public String getCurrentStationName() {
        return currentStationName;
    }

    /**
     * Sets id and name in one call; either may be null, because MainActivity passes missing extras
     * straight through.
     */
    public void setCurrentStation(String stationId, String stationName) {
        this.currentStationId = stationId;
        this.currentStationName = stationName;
    }
}
