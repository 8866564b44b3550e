/*
 * Exercises the shared SoundPlayer with the sounds that Boot.start() loads into AppData.parts.
 * Each test checks getState codes and the slot that findFreeSlot reports. Tests leave sounds
 * playing, so stopAll stops every sound after each test; otherwise the next test would find slots
 * still taken.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import main.AppData;
import main.Boot;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SoundTest {

    /**
     * State codes as getState returns them for a playing and for a stopped sound.
     */
    private static final int PLAYING = 2;
    private static final int STOPPED = 3;

    @After
    public void stopAll() {
        for (SoundBase sound : AppData.parts.sounds) {
            sound.stop();
        }
    }

    @Test
    public void seElevenTakesASlotUntilItEnds() {
        Boot.start();
        SoundPlayer player = SoundPlayer.getInstance();
        SoundBase se = AppData.parts.sounds[11];
        assertEquals("se11.ogg", AppData.parts.entries[2][11]);
        // findFreeSlot(0) searches from slot 0. Once the effect plays, slot 0 is taken and the
        // search returns 1.
        assertEquals(0, player.findFreeSlot(0));
        AppData.getInstance().playSe(11);
        assertEquals(PLAYING, se.getState());
        assertEquals(1, player.findFreeSlot(0));
        // Idling the main looper for one simulated second lets the short effect finish, which
        // frees its slot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(STOPPED, se.getState());
        assertEquals(0, player.findFreeSlot(0));
        // a muted channel plays nothing
        player.setMute(1, true);
        // With channel 1 muted, playSe(11) starts nothing and takes no slot, so this effect is
        // played on that channel.
        AppData.getInstance().playSe(11);
        player.setMute(1, false);
        assertEquals(STOPPED, se.getState());
        assertEquals(0, player.findFreeSlot(0));
    }

    @Test
    public void aLoopingJetStopsOnFocusLossAndPlaysAgainOnResume() {
        ActivityController<Boot.App> app = Boot.start();
        SoundPlayer player = SoundPlayer.getInstance();
        SoundBase jet = AppData.parts.sounds[12];
        assertEquals("bgm.jet", AppData.parts.entries[2][12]);
        // Channel 0, looping without end; applyVolume is what starts it playing.
        jet.setChannel(0);
        jet.setLoopInfinite();
        player.applyVolume(jet);
        assertEquals(PLAYING, jet.getState());
        // Pausing and losing focus make the app inactive.
        app.pause().windowFocusChanged(false);
        // as FormManager.mainLoop does while the app is not active, and then each frame
        player.suspendSounds();
        assertEquals(STOPPED, jet.getState());
        player.resumeSounds();
        // While the app is still inactive, resumeSounds does not restart the jet.
        assertEquals(STOPPED, jet.getState());
        app.resume().windowFocusChanged(true);
        // Only after resume and regained focus does resumeSounds start the loop again.
        player.resumeSounds();
        assertEquals(PLAYING, jet.getState());
    }

    @Test
    public void loopsKeepTheirSlotsAndANewSeReplacesAnOlderOne() {
        Boot.start();
        SoundPlayer player = SoundPlayer.getInstance();
        SoundBase[] sounds = AppData.parts.sounds;
        // Four endless loops take every slot. Sound 11 cannot start, and no loop is displaced for
        // it.
        for (int i = 0; i < 4; i++) {
            sounds[i].setLoopInfinite();
            player.applyVolume(sounds[i]);
        }
        player.applyVolume(sounds[11]);
        assertEquals(STOPPED, sounds[11].getState());
        // Stopping one loop frees exactly one slot, which sound 4 then takes.
        sounds[3].stop();
        player.applyVolume(sounds[4]);
        // With no free slot, the new effect replaces the older non-looping sound 4. Loop 0 keeps
        // playing.
        player.applyVolume(sounds[11]);
        assertEquals(STOPPED, sounds[4].getState());
        assertEquals(PLAYING, sounds[11].getState());
        assertEquals(PLAYING, sounds[0].getState());
    }
}
