/*
 * Holds a list of MusicFolder entries that starts empty and that callers fill through the returned
 * live list.
 */
package com.evribex.audiohaptic.music.model;

import java.util.ArrayList;
import java.util.List;

public class AllMusicFolders {
    private List<MusicFolder> musicFolders = new ArrayList<>();

    public List<MusicFolder> getMusicFolders() {
        return musicFolders;
    }
}
