/*
 * Orders tracks by title with String.compareTo, which compares character codes, so the title
 * "Zebra" sorts before "apple".
 */
package com.evribex.audiohaptic.music.comparators;

import com.evribex.audiohaptic.music.model.LocalTrack;

import java.util.Comparator;

public class LocalMusicComparator implements Comparator<LocalTrack> {

    @Override
    public int compare(LocalTrack localTrack, LocalTrack localTrack2) {
        return localTrack.getTitle().compareTo(localTrack2.getTitle());
    }
}
