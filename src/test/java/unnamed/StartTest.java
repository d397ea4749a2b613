/*
 * Checks the launch sequence: two splash screens in state 9, the first ending within 30 frames and
 * the second after 30 more, then the sound prompt in state 17. The prompt can be answered by '*'
 * or by the left soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.midlet;
import static unnamed.Host.step;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void twoSplashScreensThenSoundPromptThenMenu() throws Exception {
        Host.launch();
        assertSame(midlet.game, Display.getDisplay(midlet).getCurrent());
        assertEquals(9, Archery.gameState);
        int frames = 0;
        while (Archery.splashIndex == 0) {
            step(1);
            frames++;
        }
        assertTrue("first splash: 30 frames from the start", frames <= 30);
        // 29 frames keep the second splash up, and the thirtieth brings the prompt.
        step(29);
        assertEquals(9, Archery.gameState);
        step(1);
        assertEquals("Use Sound?", 17, Archery.gameState);
        Host.press('*');
        assertEquals(1, Archery.gameState);
        assertTrue(Archery.soundEnabled);
    }

    @Test
    public void theDevicesSoftKeysAnswerThePromptAndBackOutOfHelp() throws Exception {
        Host.start();
        // Key codes -6 and -7 are the soft keys: -6 answers the prompt with sound on, and -7 backs
        // out of help.
        Host.press(-6);
        assertEquals(1, Archery.gameState);
        assertTrue(Archery.soundEnabled);
        Host.choose(1);
        assertEquals(11, Archery.gameState);
        Host.press(-7);
        assertEquals(1, Archery.gameState);
    }
}
