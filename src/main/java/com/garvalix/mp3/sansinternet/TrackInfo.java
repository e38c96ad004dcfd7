package com.garvalix.mp3.sansinternet;

/**
 * Tags read from an asset or file for the track info dialog. A tag the file lacks is null.
 */
public class TrackInfo {

    private final String artist;
    private final String album;
    private final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
