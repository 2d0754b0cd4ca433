/*
 * Holds the analytics token, fixed at construction; MainActivity reads it from the
 * mixPanelAnalyticsId extra, and a null token is allowed.
 */
package com.sollavo.core.models;

public class ClientFeaturesModel {
    private final String mixPanelAnalyticsId;

    public ClientFeaturesModel(String mixPanelAnalyticsId) {
        this.mixPanelAnalyticsId = mixPanelAnalyticsId;
    }

    public String getMixPanelAnalyticsId() {
        return mixPanelAnalyticsId;
    }
}
