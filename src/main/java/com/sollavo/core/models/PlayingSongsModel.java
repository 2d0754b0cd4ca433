/*
 * Wraps the song now playing for click tracking; the song is fixed and may be null.
 */
package com.sollavo.core.models;

public class PlayingSongsModel {
    private final SongModel currentSong;

    public PlayingSongsModel(SongModel currentSong) {
        this.currentSong = currentSong;
    }

    public SongModel getCurrentSong() {
        return currentSong;
    }
}
