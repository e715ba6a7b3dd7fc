/*
 * Groups tracks under a folder name; the list starts empty and callers fill it through
 * getLocalTracks().
 */
package com.evribex.audiohaptic.music.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of the directories with one name.
 */
public class MusicFolder {
    private String folderName;
    /**
     * Returned live by the getter, so changes made by callers land here.
     */
    private List<LocalTrack> localTracks = new ArrayList<>();

    public MusicFolder(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    public List<LocalTrack> getLocalTracks() {
        return localTracks;
    }
}
