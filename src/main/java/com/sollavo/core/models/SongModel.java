/*
 * Holds one song's title, artist and two ids, all fixed at construction.
 */
package com.sollavo.core.models;

public class SongModel {
    private final String title;
    private final String artist;
    /**
     * MixpanelAnalyticsTest expects likeID and videoID to show as playlistSongId and
     * playlistSongVideoLink on the video click event.
     */
    private final String likeID;
    private final String videoID;

    public SongModel(String title, String artist, String likeID, String videoID) {
        this.title = title;
        this.artist = artist;
        this.likeID = likeID;
        this.videoID = videoID;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getLikeID() {
        return likeID;
    }

    public String getVideoID() {
        return videoID;
    }
}
