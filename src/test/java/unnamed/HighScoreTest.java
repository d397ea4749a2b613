/*
 * Plays short games and calls the MIDlet's score methods directly to check the five-place table. A
 * total that places opens the Top Score form, and its Ok stores the name and score and writes the
 * record store; a total that does not place goes back to the menu. The test also checks the
 * 73-byte record and that loadRecords reads it back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.FIRE;
import static unnamed.Host.midlet;
import static unnamed.Host.press;
import static unnamed.Host.step;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class HighScoreTest {

    @Before
    public void startAtMenu() throws Exception {
        Host.menu();
    }

    private static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** A one-player game of one shot (none for a negative idle), played past Final Score. */
    static void playGame(int idle) throws Exception {
        // Fire on the menu starts a game and '1' picks one player; with a negative idle no arrow
        // is shot before the game is played out.
        press(FIRE);
        press('1');
        Host.stopWind();
        if (idle >= 0) {
            Host.shoot(idle);
        }
        Host.playOut();
        // Final Score ignores fire for its first 30 frames, so this fire moves to state 13, which
        // only the MIDlet's own loop leaves.
        step(30);
        press(FIRE);
        assertEquals(13, Archery.gameState);
        Host.run();
        Host.await(() -> Archery.gameState != 13);
        // Holding the loop again leaves any further frames to the test thread.
        Host.hold();
    }

    /** Fills in the Top Score form and presses its Ok. */
    static void enterName(String name, boolean upload) {
        midlet.nameField.setString(name);
        midlet.getUploadChoice().setSelectedIndex(0, upload);
        midlet.commandAction(midlet.topScoreOkCommand, midlet.topScoreForm);
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Archery", false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return bytes;
    }

    @Test
    public void placedTotalOpensTopScoreFormAndOkStoresIt() throws Exception {
        playGame(32);
        assertEquals(15, Archery.gameState);
        Form form = (Form) current();
        assertEquals("Top Score", form.getTitle());
        // 600 is only one of the values the table might hold; this test relies on the
        // fresh-install table, where 600 is fourth best.
        assertEquals("600 passes 400, the fourth", "Position 4", ((StringItem) form.get(1)).getLabel());
        enterName("Tom", false);
        assertEquals(1, Archery.gameState);
        Host.await(() -> current() == midlet.game);
        assertEquals(600, Archery.topScores[3]);
        // Names are padded with spaces to ten characters, and the fourth name starts at byte 50:
        // five 4-byte scores (20 bytes) plus three 10-byte names (30 bytes).
        assertEquals("Tom       ", Archery.topNames[3]);
        assertEquals("Tom       ", new String(record(), 50, 10));
    }

    @Test
    public void unplacedTotalGoesBackToTheMenu() throws Exception {
        playGame(-1);
        assertEquals(1, Archery.gameState);
        assertSame(midlet.game, current());
    }

    @Test
    public void aPlaceMovesLowerEntriesDownAndTiesDoNotPlace() {
        int[] scores = (int[]) Archery.topScores.clone();
        String[] names = (String[]) Archery.topNames.clone();
        // One more than the second score takes index 1, moving the old entries at indexes 1 to 3
        // down one place and dropping the old fifth.
        midlet.checkHighScore(scores[1] + 1);
        assertEquals(15, Archery.gameState);
        enterName("Ann", false);
        assertArrayEquals(new int[] {scores[0], scores[1] + 1, scores[1], scores[2], scores[3]},
                Archery.topScores);
        assertArrayEquals(new String[] {names[0], "Ann       ", names[1], names[2], names[3]},
                Archery.topNames);

        // A total equal to the last place does not place, so the menu comes back and the table
        // keeps the score that was moved into index 4.
        midlet.checkHighScore(Archery.topScores[4]);
        assertEquals(1, Archery.gameState);
        assertEquals(scores[3], Archery.topScores[4]);
    }

    @Test
    public void recordHoldsBigEndianScoresPaddedNamesAndBothFlags() throws Exception {
        Archery.topScores[0] = 0x01020304;
        Archery.soundEnabled = true;
        Archery.vibrationEnabled = false;
        midlet.saveRecords();
        byte[] bytes = record();
        // 73 bytes: 20 for the scores and 50 for the names, then the sound flag at byte 70 and the
        // vibration flag at 71, with one further byte that is not checked here.
        assertEquals(73, bytes.length);
        // Big-endian: 0x01020304 is stored as the bytes 1, 2, 3, 4.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, new byte[] {bytes[0], bytes[1], bytes[2], bytes[3]});
        assertEquals(Archery.topNames[4], new String(bytes, 60, 10));
        assertEquals(1, bytes[70]);
        assertEquals(0, bytes[71]);

        Archery.topScores[0] = 0;
        Archery.soundEnabled = false;
        Archery.vibrationEnabled = true;
        // The fields are changed first, so only reading the record can bring back the stored
        // values.
        midlet.loadRecords();
        assertEquals(0x01020304, Archery.topScores[0]);
        assertTrue(Archery.soundEnabled);
        assertTrue(!Archery.vibrationEnabled);
    }
}
