/*
 * Checks three music-side rules: splitting interleaved 16-bit PCM into left and right, packing
 * front and back vest intensities into the vest's 20-byte frame, and how MusicFileManager filters
 * and groups media store rows. The library test fills the media store through Phone.mediaStore,
 * then builds a manager over the application context.
 */
package com.evribex.audiohaptic.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evribex.audiohaptic.music.model.Album;
import com.evribex.audiohaptic.music.model.Artist;
import com.evribex.player.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicRulesTest {

    @Test
    public void splitLeftRightDropsOddByteAndLoneSample() {
        // The bytes are read as little-endian samples 1, 2, 3, 4, 5 that alternate left and right.
        // Sample 5 has no right partner and the trailing byte 6 is an odd byte, so both are
        // dropped.
        StereoData data = Utils.splitLeftRight(new byte[]{1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6});
        assertArrayEquals(new short[]{1, 3}, data.getLeft());
        assertArrayEquals(new short[]{2, 4}, data.getRight());
    }

    /** 20 front and 20 back intensities packed into the vest's 20 bytes. */
    @Test
    public void vestBytesScaleTo15AndMapToNibbles() {
        // Intensities from 0 to 100 scale to 0 to 15, so 100 gives 0xF, 50 gives 7 and 20 gives 3.
        // Two motors share each byte as its high and low nibble.
        byte[] front = new byte[20];
        byte[] back = new byte[20];
        front[0] = 100;
        front[1] = 50;
        front[2] = 100;
        back[0] = 100;
        back[3] = 20;
        byte[] expected = new byte[20];
        // front[0] fills the high nibble and front[1] the low nibble of byte 0. front[2] lands in
        // byte 5's high nibble, back[3] in byte 10's low nibble and back[0] in byte 15's high
        // nibble.
        expected[0] = (byte) 0xF7;
        expected[5] = (byte) 0xF0;
        expected[10] = 0x03;
        expected[15] = (byte) 0xF0;
        assertArrayEquals(expected, Utils.vestBytesToBytes(front, back));
    }

    @Test
    public void libraryGroupsLongTracksByAlbumAndArtist() {
        // Each row holds id, title, artist, album, path and duration in ms.
        Phone.mediaStore(
                new Object[]{1L, "Zebra", "Band", "First", "/sdcard/Music/zebra.mp3", 200000L},
                new Object[]{2L, "Jingle", "Band", "Second", "/sdcard/Music/jingle.mp3", 5000L},
                new Object[]{3L, "Apple", "Solo", null, "/sdcard/Other/apple.mp3", 30000L},
                new Object[]{4L, "Moon", "Band", "First", "/sdcard/Music/moon.mp3", 60000L},
                new Object[]{5L, "Lost", null, null, null, 40000L});
        MusicFileManager manager = new MusicFileManager(RuntimeEnvironment.getApplication());

        // Jingle, at 5000 ms, is too short and is dropped. Lost is kept even though its artist,
        // album and path are null.
        assertEquals(4, manager.getTracks().size());
        // Only First remains as an album. Second left with Jingle, and null albums form none.
        assertEquals(1, manager.getAlbums().size());
        Album first = manager.getAlbums().get(0);
        assertEquals("First", first.getName());
        assertEquals(2, first.getAlbumSongs().size());
        // Band holds Zebra and Moon and comes first, then Solo; the null artist forms no artist.
        Artist band = manager.getArtists().get(0);
        assertEquals("Band", band.getName());
        assertEquals(2, band.getArtistSongs().size());
        assertEquals("Solo", manager.getArtists().get(1).getName());
    }
}
