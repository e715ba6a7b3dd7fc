/*
 * Drives AudioModule on the React Native bridge with a shadow microphone that is silent for 0.3 s
 * and then hears 200 Hz. The live config maps 100 to 300 Hz to VestFront motor 0 and 2000 to 4000
 * Hz to ForearmR motor 5. Each test starts capture and polls fetchData until VestFront[0] fires,
 * and tearDown stops the module after every test.
 */
package com.evribex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;

import com.evribex.player.audio.AudioModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Live sound to haptic frames, through PlayerPackage's AudioModule.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioModuleTest {
    private final Phone phone = new Phone();
    private AudioModule audio;

    @Before
    public void setUp() {
        phone.grant(Manifest.permission.RECORD_AUDIO);
        Phone.microphone(0.3, 200);
        audio = phone.module("AudioModule");
        audio.createManager();
        audio.setConfigFile(Phone.config("live", Phone.setting(100, 300, "VestFront", 0),
                Phone.setting(2000, 4000, "ForearmR", 5)));
    }

    @After
    public void tearDown() {
        audio.stop();
    }

    /**
     * Decodes the four Base64 frames in the order VestFront, VestBack, ForearmL, ForearmR.
     */
    private byte[][] fetch() {
        return Phone.frames(Phone.call(audio::fetchData).value);
    }

    /** Polls fetchData until VestFront[0] vibrates, or 3 s pass. */
    private byte[][] awaitVestFront() {
        // Polls every 20 ms with a 3000 ms deadline, which leaves time for the 0.3 s of silence
        // and for the level history to build.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Phone.sleep(20)) {
            try {
                byte[][] frames = fetch();
                if (frames[0][0] != 0) {
                    return frames;
                }
            } catch (NullPointerException noFrameYet) {
                // before the first frame the four values are null
            }
        }
        throw new AssertionError("VestFront[0] never vibrated");
    }

    @Test
    public void toneDrivesItsBandsMotorAndStopZeroesFrames() {
        audio.start();
        byte[][] frames = awaitVestFront();
        // The 200 Hz tone has no energy in 2000 to 4000 Hz, so ForearmR motor 5 stays off.
        assertEquals(0, frames[3][5]);

        audio.stop();
        // After stop, each of the four frames is 20 zero bytes.
        for (byte[] frame : fetch()) {
            assertArrayEquals(new byte[20], frame);
        }
    }

    @Test
    public void badPositionKeepsPreviousConfigAndCaptureModeRestarts() {
        // Elbow is no known position, so this config is refused and the live config still drives
        // VestFront[0].
        audio.setConfigFile(Phone.config("bad", Phone.setting(100, 300, "Elbow", 0)));
        audio.start();
        awaitVestFront();

        // the restart stops the loop, whose last frame is all zeros, before a new one reads on
        audio.changeCaptureMode(1);
        // This passes only once the restarted loop produces a vibrating frame again.
        awaitVestFront();
    }
}
