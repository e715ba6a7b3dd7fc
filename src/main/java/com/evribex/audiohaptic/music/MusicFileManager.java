/*
 * Scans the device's external audio media store once, at construction, and builds in-memory lists
 * of tracks plus groupings of those tracks by album, by artist and by parent directory name.
 * refreshLocalSongs walks the cursor row by row and keeps rows longer than ten seconds. It adds
 * each kept track to an existing group or creates a new one, and the check and get helpers find a
 * group by exact, case-sensitive name with a linear scan. After the scan, the track, album and
 * artist lists are sorted by name. The getters hand out the live lists, so callers share the same
 * instances that refreshLocalSongs clears and refills.
 */
package com.evribex.audiohaptic.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.evribex.audiohaptic.music.comparators.AlbumComparator;
import com.evribex.audiohaptic.music.comparators.ArtistComparator;
import com.evribex.audiohaptic.music.comparators.LocalMusicComparator;
import com.evribex.audiohaptic.music.model.Album;
import com.evribex.audiohaptic.music.model.AllMusicFolders;
import com.evribex.audiohaptic.music.model.Artist;
import com.evribex.audiohaptic.music.model.LocalTrack;
import com.evribex.audiohaptic.music.model.MusicFolder;
import com.evribex.commons.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicFileManager {

    public static final String TAG = LogUtils.makeLogTag(MusicFileManager.class);
    /**
     * Tracks grouped by the name of their parent directory; filled during the scan and searched
     * through getFolder.
     */
    private AllMusicFolders allMusicFolders = new AllMusicFolders();
    /**
     * Kept tracks, sorted by title once the scan finishes.
     */
    private List<LocalTrack> tracks = new ArrayList<>();
    private List<Album> albums = new ArrayList<>();
    private List<Artist> artists = new ArrayList<>();

    private Context context;

    /**
     * Runs the whole media-store query synchronously on the calling thread, so construction costs
     * as much as the scan.
     */
    public MusicFileManager(Context context) {
        this.context = context;
        refreshLocalSongs();
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by the caller alter this
     * manager's state.
     */
    public List<LocalTrack> getTracks() {
        return tracks;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public List<Artist> getArtists() {
        return artists;
    }

    /**
     * Clearing first makes the three lists reflect only the rows of this scan.
     */
    private void refreshLocalSongs() {
        tracks.clear();
        albums.clear();
        artists.clear();
        ContentResolver musicResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Newest additions come first. The final sort reorders tracks by title, but album and
        // artist song lists are never re-sorted, so songs within a group stay newest first.
        // Collections.sort is stable, so tracks that share a title also stay newest first.
        String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
        // A null projection asks for every column; the cursor may be null, which both the loop
        // guard and the close step allow for.
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, sortOrder);

        //iterate over results if valid
        if(musicCursor!=null && musicCursor.moveToFirst()){

            //get columns
            int titleColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int idColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media._ID);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);
            int albumColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ALBUM);
            int pathColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.DATA);
            int durationColumn = musicCursor.getColumnIndex(
                    MediaStore.Audio.Media.DURATION);
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                String thisAlbum = musicCursor.getString(albumColumn);
                String thisPath = musicCursor.getString(pathColumn);
                long thisDuration = musicCursor.getLong(durationColumn);

                // DURATION is in milliseconds, so only tracks longer than 10 seconds are kept; a
                // track of exactly 10000 ms is dropped.
                if (thisDuration > 10000) {
                    LocalTrack localTrack = new LocalTrack(thisId,  thisTitle, thisArtist, thisAlbum, thisPath, thisDuration);
                    tracks.add(localTrack);
                    Log.v(TAG, "music: " + localTrack.getTitle() + ", " + localTrack.getPath());
                    // A track with no album name stays in tracks but joins no album.
                    if (thisAlbum != null){
                        // checkAlbum is run again on the next line, so each matched track costs
                        // two linear passes over the album list.
                        if (checkAlbum(thisAlbum) != -1) {
                            albums.get(checkAlbum(thisAlbum)).getAlbumSongs().add(localTrack);
                        } else {
                            List<LocalTrack> songs = new ArrayList<>();
                            songs.add(localTrack);
                            Album album = new Album(thisAlbum, songs);
                            albums.add(album);

                        }
                    }
                    // Same grouping as for albums, keyed by the exact artist string.
                    if (thisArtist != null) {
                        if (checkArtist(thisArtist) != -1) {
                            artists.get(checkArtist(thisArtist)).getArtistSongs().add(localTrack);
                        } else {
                            List<LocalTrack> songs = new ArrayList<>();
                            songs.add(localTrack);
                            Artist artist = new Artist(thisArtist, songs);
                            artists.add(artist);

                        }
                    }

                    // Groups by the parent directory's name only, so two directories with the same
                    // name in different places share one MusicFolder. A track with no path or no
                    // parent directory stays in tracks but joins no folder.
                    File parent = thisPath == null ? null : new File(thisPath).getParentFile();
                    if (parent != null) {
                        String folderName = parent.getName();
                        if (getFolder(folderName) == null) {
                            MusicFolder musicFolder = new MusicFolder(folderName);
                            musicFolder.getLocalTracks().add(localTrack);
                            allMusicFolders.getMusicFolders().add(musicFolder);
                        } else {
                            getFolder(folderName).getLocalTracks().add(localTrack);
                        }
                    }


                }

            }
            while (musicCursor.moveToNext());

        }

        // Closed whether or not any row was read, including when moveToFirst found no rows.
        if (musicCursor != null) {
            musicCursor.close();
        }

        // A comparator exception is logged and not rethrown; any sort after the failing one is
        // skipped, and that list keeps its scan order.
        try {
            if (tracks.size() > 0) {
                Collections.sort(tracks, new LocalMusicComparator());
            }
            if (albums.size() > 0) {
                Collections.sort(albums, new AlbumComparator());
            }
            if (artists.size() > 0) {
                Collections.sort(artists, new ArtistComparator());
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshLocalSongs: ", e);
        }
    }

    /**
     * Reports whether any kept track has an equal title; artist, album and path are not compared.
     */
    private boolean checkTrack(LocalTrack localTrack) {
        for (int i = 0 ; i < tracks.size() ; i++) {
            if (tracks.get(i).getTitle().equals(localTrack.getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first album whose name equals albumName exactly, or -1 when none
     * does. The match is case-sensitive, so "Live" and "live" form two albums.
     */
    private int checkAlbum(String albumName) {
        for (int i = 0 ; i < albums.size() ; i++) {
            if (albums.get(i).getName().equals(albumName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same lookup as checkAlbum, over the artist list.
     */
    private int checkArtist(String artistName) {
        for (int i = 0 ; i < artists.size() ; i++) {
            if (artists.get(i).getName().equals(artistName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first folder whose name equals name, or null when none does.
     */
    private MusicFolder getFolder(String name) {
        MusicFolder musicFolder = null;
        for (int i = 0 ; i < allMusicFolders.getMusicFolders().size() ; i++) {
            musicFolder = allMusicFolders.getMusicFolders().get(i);
            if (musicFolder.getFolderName().equals(name)) {
                return musicFolder;
            }
        }
        return null;
    }


}
