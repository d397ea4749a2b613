/*
 * Drives the eight-item main menu (items 0 to 7) after '#' has answered the sound prompt. It
 * covers wrapping with up and down, the number keys 2, 8 and 5, and items 1, 3, 4, 5 and 6, and it
 * checks that each of these returns to menu state 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.FIRE;
import static unnamed.Host.choose;
import static unnamed.Host.midlet;
import static unnamed.Host.press;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void startAtMenu() throws Exception {
        Host.menu();
        assertFalse("'#' on the prompt turns sound off", Archery.soundEnabled);
    }

    @Test
    public void upAndDownWrapAndFireSelects() {
        assertEquals(0, midlet.game.selected);
        press(Host.UP);
        // Up from item 0 wraps to item 7, and down from there wraps back to 0.
        assertEquals(7, midlet.game.selected);
        press(Host.DOWN);
        assertEquals(0, midlet.game.selected);
        // '8' and '2' move like down and up, and '5' fires, so item 0 opens player selection in
        // state 2.
        press('8');
        assertEquals(1, midlet.game.selected);
        press('2');
        assertEquals(0, midlet.game.selected);
        press('5');
        assertEquals("Start Game", 2, Archery.gameState);
    }

    @Test
    public void helpHasSixPagesAndReturns() {
        choose(1);
        // Fire turns five pages with the state staying 11; the fire on the sixth page returns to
        // the menu.
        for (int page = 1; page < 6; page++) {
            assertEquals(11, Archery.gameState);
            press(FIRE);
        }
        assertEquals(11, Archery.gameState);
        press(FIRE);
        assertEquals(1, Archery.gameState);
        choose(1);
        press('#');
        assertEquals("the back key returns", 1, Archery.gameState);
    }

    @Test
    public void creditsReturnOnFire() {
        choose(3);
        assertEquals(12, Archery.gameState);
        press(FIRE);
        assertEquals(1, Archery.gameState);
    }

    @Test
    public void soundAndVibrateToggle() {
        boolean vibrate = Archery.vibrationEnabled;
        choose(4);
        assertTrue(Archery.soundEnabled);
        // The menu stays on the chosen item, so fire selects it again and flips the setting back.
        press(FIRE);
        assertFalse(Archery.soundEnabled);
        choose(5);
        assertEquals(!vibrate, Archery.vibrationEnabled);
        press(FIRE);
        assertEquals(vibrate, Archery.vibrationEnabled);
        assertEquals(1, Archery.gameState);
    }

    @Test
    public void goToPortalAsksTheDeviceAndTheMenuComesBack() {
        choose(6);
        assertEquals(20, Archery.gameState);
        // State 20 needs the loop to run: the device is asked to open the portal address, the
        // emulator prints that request, and the state returns to the menu without quitting.
        String log = Host.printed(() -> {
            Host.run();
            Host.await(() -> Archery.gameState == 1);
            Host.hold();
        });
        assertTrue(log, log.contains("handle the following URL: http://scoreportal.example/"));
        assertEquals(1, midlet.game.softKeyMode);
        assertFalse(Archery.quitRequested);
    }
}
