/*
 * Plays games frame by frame through Host, whose fixed timing lets each shot's idle count pick the
 * ring it hits. The tests cover player selection, ten arrows per game, ring points and bullseye
 * multipliers, and the extra arrow a bullseye gives. They also cover turns among several players,
 * pausing and hiding, and restarting with '0' on Final Score.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Host.FIRE;
import static unnamed.Host.midlet;
import static unnamed.Host.press;
import static unnamed.Host.shoot;
import static unnamed.Host.step;
import static unnamed.Host.stopWind;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {

    @Before
    public void startAtMenu() throws Exception {
        Host.menu();
    }

    /** Frames from a shot that scored until the target reaches an end of its track. */
    private static void toTrackEnd(int idle) {
        // After a scoring shot the target needs (97 - idle) / 2 more frames to reach its track's
        // end, so each shot starts from the same place; idle 32 gives 65 / 2 = 32 frames.
        step((97 - idle) / 2);
    }

    @Test
    public void startGameAsksForPlayersThenPlays() {
        press(FIRE);
        assertEquals(2, Archery.gameState);
        // '9' leaves the player count screen as it is; '1' picks one player and play starts in
        // state 3.
        press('9');
        assertEquals(2, Archery.gameState);
        press('1');
        assertEquals(3, Archery.gameState);
    }

    @Test
    public void fireChoosesOnePlayer() {
        press(FIRE);
        press(FIRE);
        assertEquals(3, Archery.gameState);
    }

    @Test
    public void oneGameIsTenArrowsToFinalScore() {
        press(FIRE);
        press('1');
        stopWind();
        // Idle 35 lands three pixels off centre and scores 300.
        assertEquals(300, shoot(35));
        // the hit arrow reaches the track's end after 31 frames, then nine more arrows of 128
        assertEquals(31 + 9 * 128, Host.playOut());
        assertEquals(4, Archery.gameState);
        assertEquals(300, Archery.roundScore);
        press(FIRE);
        assertEquals("Fire waits 30 frames on Final Score", 4, Archery.gameState);
        step(30);
        press(FIRE);
        assertEquals(13, Archery.gameState);
    }

    @Test
    public void ringsScoreAndBullseyesInARowMultiply() {
        press(FIRE);
        press('1');
        stopWind();
        // Idle 32 hits the bullseye, and idle 35, 40 and 46 land 3, 8 and 14 pixels off for 300,
        // 150 and 10. A second bullseye in a row scores 1200 and a third 1800. The ring shots
        // between bullseyes break the streak, so the fifth shot scores only 600. Total: 600 + 300
        // + 150 + 10 + 600 + 1200 + 1800 = 4660.
        int[] idle = {32, 35, 40, 46, 32, 32, 32};
        int[] points = {600, 300, 150, 10, 600, 1200, 1800};
        for (int i = 0; i < idle.length; i++) {
            assertEquals("shot " + i, points[i], shoot(idle[i]));
            toTrackEnd(idle[i]);
        }
        assertEquals(4660, Archery.roundScore);
    }

    @Test
    public void missingTheTargetScoresNothing() {
        press(FIRE);
        press('1');
        stopWind();
        // Idle 49 lands 17 pixels off and misses the target, yet play goes on.
        assertEquals(0, shoot(49));
        assertEquals(3, Archery.gameState);
    }

    @Test
    public void bullseyeGivesAnExtraArrow() {
        press(FIRE);
        press('1');
        stopWind();
        assertEquals(600, shoot(32));
        // The bullseye arrow needs 32 frames to the track's end, then each arrow takes 128 frames;
        // play is still on after nine more arrows, so the bullseye added an eleventh.
        step(32 + 9 * 128);
        assertEquals("ten arrows still to come after the bullseye", 3, Archery.gameState);
        step(128);
        assertEquals(4, Archery.gameState);
    }

    @Test
    public void playersTakeTurnsAndATieGoesToTheLaterPlayer() throws Exception {
        press(FIRE);
        // Three players take turns: the second scores 300, and the first and third score 600 each.
        press('3');
        stopWind();
        int[] idle = {32, 35, 32};
        for (int player = 0; player < 3; player++) {
            assertEquals(player == 1 ? 300 : 600, shoot(idle[player]));
            Host.playOut();
            assertEquals(4, Archery.gameState);
            step(30);
            press(FIRE);
        }
        assertEquals(13, Archery.gameState);
        assertEquals("the best total goes on to the top scores", 600, Archery.roundScore);
        // winner is private and is read by reflection; 3 means the third player, who tied the
        // first at 600 and shot later.
        java.lang.reflect.Field winner = GameCanvas.class.getDeclaredField("winner");
        winner.setAccessible(true);
        assertEquals(3, winner.getInt(midlet.game));
    }

    @Test
    public void pauseKeyOffersContinueAndHidingParksPlay() throws Exception {
        press(FIRE);
        press('1');
        stopWind();
        assertEquals(300, shoot(35));
        // '#' during play pauses to the menu with no item selected and canContinue set; fire then
        // resumes play with the score kept.
        press('#');
        assertEquals(1, Archery.gameState);
        assertTrue(midlet.game.canContinue);
        assertEquals(-1, midlet.game.selected);
        press(FIRE);
        assertEquals(3, Archery.gameState);
        assertEquals(300, Archery.roundScore);

        // Hiding the canvas parks play in state 16 and showing it resumes play; pausing and
        // restarting the MIDlet does the same, and since startApp starts the loop again, it is
        // held at once.
        midlet.game.hideNotify();
        assertEquals(16, Archery.gameState);
        midlet.game.showNotify();
        assertEquals(3, Archery.gameState);

        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(16, Archery.gameState);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Host.hold();
        assertEquals(3, Archery.gameState);
        assertEquals(300, Archery.roundScore);
    }

    @Test
    public void zeroOnFinalScoreRestartsWithANewWind() {
        press(FIRE);
        press('1');
        stopWind();
        assertEquals(600, shoot(32));
        Host.playOut();
        press('0');
        assertEquals("0 waits 30 frames on Final Score", 4, Archery.gameState);
        step(30);
        press('0');
        assertEquals(3, Archery.gameState);
        assertEquals(0, Archery.roundScore);
        // the wind turns again: three frames give wind 3, which drifts the same shot 8 pixels
        step(3);
        stopWind();
        assertEquals(150, shoot(32));
    }

    @Test
    public void zeroWaitsUntilEveryPlayerHasShot() {
        press(FIRE);
        press('2');
        stopWind();
        Host.playOut();
        step(30);
        // With two players, '0' on the first player's Final Score changes nothing; fire passes the
        // turn to player 2.
        press('0');
        assertEquals(4, Archery.gameState);
        press(FIRE);
        assertEquals("player 2's turn", 3, Archery.gameState);
    }
}
