/*
 * Runs MusicPlayerModule from library to haptic frames. A three-row media store and a 4 s stereo
 * file, with 100 Hz on the left and silence on the right, are decoded and played in real time by
 * Robolectric shadows. Tests grant audio read permission, call create, install configs, then play
 * track 1 and poll fetchData until the left config's motors fire. tearDown stops playback with a
 * promise it does not wait for.
 */
package com.evribex.player;

import static com.evribex.player.Phone.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.evribex.player.music.MusicPlayerModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The music library and its playback with haptic frames, through PlayerPackage's
 * MusicPlayerModule.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerModuleTest {
    private final Phone phone = new Phone();
    private MusicPlayerModule music;

    @Before
    public void setUp() {
        Phone.mediaStore(
                new Object[]{1L, "Zebra", "Band", "First", "/sdcard/Music/zebra.pcm", 200000L},
                new Object[]{2L, "Jingle", "Band", "First", "/sdcard/Music/jingle.pcm", 5000L},
                new Object[]{3L, "Apple", "Solo", null, "/sdcard/Music/apple.pcm", 30000L});
        // Only zebra.pcm, track 1, gets audio content.
        Phone.stereoFile("/sdcard/Music/zebra.pcm", 4, 100);
        music = phone.module("MusicPlayerModule");
    }

    @After
    public void tearDown() {
        music.stop(new Phone.Result());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void libraryListsLongTracksByTitle() {
        phone.grant(Manifest.permission.READ_MEDIA_AUDIO);
        music.create();

        // Jingle, at 5000 ms, is left out as too short, and the list is sorted by title, so Apple
        // comes before Zebra.
        List<Object> tracks = ((WritableArray) call(music::getMusicList).value).toArrayList();
        assertEquals(2, tracks.size());
        Map<String, Object> apple = (Map<String, Object>) tracks.get(0);
        assertEquals("Apple", apple.get("title"));
        // The id comes back as a string, the 30000 ms duration as 30.0 seconds, and a null album
        // stays null.
        assertEquals("3", apple.get("id"));
        assertEquals(30.0, apple.get("duration"));
        assertEquals(null, apple.get("album"));
        assertEquals("Zebra", ((Map<String, Object>) tracks.get(1)).get("title"));
    }

    @Test
    public void withoutPermissionCreateBuildsNothing() {
        // Without READ_MEDIA_AUDIO nothing is built, so both later calls reject.
        music.create();
        assertTrue(call(music::getMusicList).error != null);
        assertTrue(call(music::pause).error != null);
    }

    /** Polls fetchData until the frames pass the check, or 3 s pass. */
    private byte[][] await(Predicate<byte[][]> check) {
        // Polls every 20 ms for up to 3000 ms and returns the first frames that pass the check.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Phone.sleep(20)) {
            byte[][] frames = Phone.frames(call(music::fetchData).value);
            if (check.test(frames)) {
                return frames;
            }
        }
        throw new AssertionError("frames never came");
    }

    /**
     * True only when all four frames are 20 zero bytes.
     */
    private static boolean silent(byte[][] frames) {
        for (byte[] frame : frames) {
            if (!Arrays.equals(new byte[20], frame)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void leftChannelDrivesLeftMotorsUntilPauseAndStop() {
        phone.grant(Manifest.permission.READ_MEDIA_AUDIO);
        music.create();
        WritableArray configs = new WritableNativeArray();
        // The left config maps 50 to 150 Hz to ForearmL 0 and VestFront 0, and the right config
        // maps the same band to ForearmR 0 and VestFront 2.
        configs.pushMap(Phone.config("left", Phone.setting(50, 150, "ForearmL", 0), Phone.setting(50, 150, "VestFront", 0)));
        music.setConfigFile(configs);
        configs.pushMap(Phone.config("right", Phone.setting(50, 150, "ForearmR", 0), Phone.setting(50, 150, "VestFront", 2)));
        // The same array, now holding both configs, is passed a second time.
        music.setConfigFile(configs);

        // An id that matches no track rejects with a message containing wrong id.
        assertTrue(call(result -> music.play("99", result)).error.getMessage().contains("wrong id"));
        assertEquals(null, call(result -> music.play("1", result)).error);
        // f[2] is ForearmL, so this waits until the left channel's tone drives it.
        byte[][] frames = await(f -> f[2][0] != 0);
        assertNotEquals(0, frames[0][0]);
        // ForearmR 0 and VestFront 2 belong to the right config and stay off, because the right
        // channel is silent.
        assertEquals(0, frames[3][0]);
        assertEquals(0, frames[0][2]);

        call(music::pause);
        // Pause is awaited, as the frames may take a moment to fall silent.
        await(MusicPlayerModuleTest::silent);
        call(music::resume);
        await(f -> f[2][0] != 0);
        call(music::stop);
        // After stop the very first fetch is already silent, with no polling.
        assertTrue(silent(Phone.frames(call(music::fetchData).value)));

        call(result -> music.play("1", result));
        await(f -> f[2][0] != 0);
        // destroy also leaves all frames silent.
        music.destroy();
        assertTrue(silent(Phone.frames(call(music::fetchData).value)));
    }
}
