/*
 * Checks both ways of leaving from the menu, item 7 and the '#' key, and that the MIDlet then
 * ends. It also checks that sound, vibration and top scores set before leaving are read back from
 * the record store by the next launch.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.choose;
import static unnamed.Host.midlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Before
    public void startAtMenu() throws Exception {
        Host.menu();
    }

    /** Lets the MIDlet's loop see the exit and waits until the host has ended the MIDlet. */
    private static void runToEnd() throws Exception {
        // The loop is held between steps, so it must run again to act on quitRequested; the wait
        // ends once MIDletBridge has no context left for the MIDlet.
        Host.run();
        Host.await(() -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        choose(7);
        assertTrue(Archery.quitRequested);
        runToEnd();
    }

    @Test
    public void settingsAndScoresAreReadBackAtTheNextStart() throws Exception {
        // Item 4 turns sound on, which '#' on the prompt had left off, and item 5 flips vibration,
        // so only the stored record can bring both values back below.
        boolean vibrate = !Archery.vibrationEnabled;
        choose(4);
        choose(5);
        assertTrue(Archery.soundEnabled);
        assertEquals(vibrate, Archery.vibrationEnabled);
        int[] scores = (int[]) Archery.topScores.clone();
        Host.press('#');
        assertTrue("'#' in the menu exits", Archery.quitRequested);
        runToEnd();

        // what a new start finds before it reads the record store
        Archery.soundEnabled = false;
        Archery.vibrationEnabled = !vibrate;
        Archery.topScores = new int[5];
        Host.launch();
        assertTrue(Archery.soundEnabled);
        assertEquals(vibrate, Archery.vibrationEnabled);
        assertArrayEquals(scores, Archery.topScores);
        // State 9 shows that the relaunch went back to the splash screens.
        assertEquals(9, Archery.gameState);
    }
}
