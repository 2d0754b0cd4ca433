/*
 * Holds a client's id, fixed at construction and taken from the clientId launch extra.
 */
package com.sollavo.core.models;

public class ClientModel {
    private final String clientId;

    public ClientModel(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
