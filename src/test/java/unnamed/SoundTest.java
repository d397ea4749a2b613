/*
 * Sound is switched on with '*' at the prompt, then a hit, a bullseye and game over are each
 * checked to start a new MIDI player. The bullseye and game over must also print vibration
 * requests lasting 50 and 500. With vibration off nothing is printed, and pausing the MIDlet must
 * stop the music.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.FIRE;
import static unnamed.Host.midlet;
import static unnamed.Host.press;
import static unnamed.Host.shoot;
import static unnamed.Host.step;

import java.util.List;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundTest {

    @Before
    public void startWithSound() throws Exception {
        Host.start();
        press('*');
        assertTrue(Archery.soundEnabled);
    }

    /** The newest player the host holds open, which must be started. */
    private static Player started() throws Exception {
        // players is a private list in MIDletBridge, read by reflection, and its last entry is
        // taken as the newest player.
        java.lang.reflect.Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        List<?> players = (List<?>) field.get(null);
        Player player = (Player) players.get(players.size() - 1);
        assertEquals("audio/midi", player.getContentType());
        assertEquals(Player.STARTED, player.getState());
        return player;
    }

    @Test
    public void hitBullseyeAndGameOverEachStartAMidiPlayerAndVibrate() throws Exception {
        press(FIRE);
        press('1');
        Host.stopWind();
        assertEquals(300, shoot(35));
        Player hit = started();
        // 31 frames bring the target to its track's end after the 300 shot, so idle 32 then hits
        // the bullseye.
        step(31);
        String bullBuzz = Host.printed(() -> assertEquals(600, shoot(32)));
        Player bull = started();
        assertNotSame(hit, bull);
        assertTrue(bullBuzz, bullBuzz.contains("startVibra(50, 50)"));
        String gameOverBuzz = Host.printed(Host::playOut);
        assertEquals(4, Archery.gameState);
        assertNotSame(bull, started());
        assertTrue(gameOverBuzz, gameOverBuzz.contains("startVibra(50, 500)"));

        Archery.vibrationEnabled = false;
        // With vibration off, Archery.vibrate prints nothing at all.
        assertEquals("", Host.printed(() -> Archery.vibrate(500)));
    }

    @Test
    public void pausingTheMidletStopsTheMusic() throws Exception {
        press(FIRE);
        press('1');
        Host.stopWind();
        shoot(35);
        Player hit = started();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // Stopping a started Player puts it back in PREFETCHED, which shows that pauseApp stopped
        // it.
        assertEquals(Player.PREFETCHED, hit.getState());
    }
}
