/*
 * Orders artists by name with String.compareTo, which compares character codes, so "Zebra" sorts
 * before "apple".
 */
package com.evribex.audiohaptic.music.comparators;

import com.evribex.audiohaptic.music.model.Artist;

import java.util.Comparator;

public class ArtistComparator implements Comparator<Artist> {
    @Override
    public int compare(Artist artist, Artist artist2) {
        return artist.getName().compareTo(artist2.getName());
    }
}
