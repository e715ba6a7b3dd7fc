/*
 * Pairs an album name with the track list given at construction; the list is stored and returned
 * as passed, not copied.
 */
package com.evribex.audiohaptic.music.model;

import java.util.List;

public class Album {
    private String name;
    private List<LocalTrack> albumSongs;

    public Album(String name, List<LocalTrack> albumSongs) {
        this.name = name;
        this.albumSongs = albumSongs;
    }

    public String getName() {
        return name;
    }

    public List<LocalTrack> getAlbumSongs() {
        return albumSongs;
    }
}
