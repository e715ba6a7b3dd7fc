/*
 * Pairs an artist name with the track list given at construction; the list is stored and returned
 * as passed, not copied.
 */
package com.evribex.audiohaptic.music.model;

import java.util.List;

public class Artist {
    private String name;
    private List<LocalTrack> artistSongs;

    public Artist(String name, List<LocalTrack> artistSongs) {
        this.name = name;
        this.artistSongs = artistSongs;
    }

    public String getName() {
        return name;
    }

    public List<LocalTrack> getArtistSongs() {
        return artistSongs;
    }
}
