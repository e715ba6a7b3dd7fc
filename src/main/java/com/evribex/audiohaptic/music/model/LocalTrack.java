/*
 * Record of one track's store id, title, artist, album, file path and duration, set once through
 * the constructor and read only through getters.
 */
package com.evribex.audiohaptic.music.model;

/**
 * One audio file of the media store; duration in milliseconds.
 */
public class LocalTrack {
    private long id;
    private String title;
    private String artist;
    private String album;
    private String path;
    /**
     * Kept exactly as given, for example 215000 for a track of 3 minutes 35 seconds; nothing here
     * converts the unit.
     */
    private long duration;

    public LocalTrack(long id, String title, String artist, String album, String path, long duration) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.path = path;
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
