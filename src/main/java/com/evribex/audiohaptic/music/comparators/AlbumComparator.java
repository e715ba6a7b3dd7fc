/*
 * Orders albums by name with String.compareTo, which compares character codes, so "Zebra" sorts
 * before "apple".
 */
package com.evribex.audiohaptic.music.comparators;

import com.evribex.audiohaptic.music.model.Album;

import java.util.Comparator;

public class AlbumComparator implements Comparator<Album> {
    @Override
    public int compare(Album album, Album album2) {
        return album.getName().compareTo(album2.getName());
    }
}
