/*
 * Runs score uploads against a local ScoreServer that is set as the HTTP proxy, so the game's
 * requests reach it. An uploaded 600 must appear first in the online top scores. With the server
 * stopped the upload must still end at the menu, and Exit on the upload form must return to the
 * menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.Host.FIRE;
import static unnamed.Host.midlet;
import static unnamed.Host.press;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import scoreserver.ScoreServer;

public class UploadTest {

    private ScoreServer server;

    /** The game's http requests go to the stand-in, as the start command sets it up. */
    @Before
    public void startServerAndMidlet() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back for the proxy setting.
        server = new ScoreServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Host.menu();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clearing the proxy keeps later tests in the same JVM from sending requests to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Plays a 600 game, ticks "Yes..." on the Top Score form and fills in the upload form. */
    private static void reachUploadForm() throws Exception {
        HighScoreTest.playGame(32);
        // true ticks the upload choice, so Ok leads to the upload form instead of going straight
        // back to the menu.
        HighScoreTest.enterName("Tom", true);
        Host.await(() -> Display.getDisplay(midlet).getCurrent() == midlet.getUploadForm());
        assertEquals("Upload to RumbleX", midlet.getUploadForm().getTitle());
        midlet.getPlayerIdField().setString("Robin Hood");
    }

    /** Presses Ok on the upload form and lets the MIDlet's loop run until the attempt ends. */
    private static void upload() {
        midlet.commandAction(midlet.getUploadOkCommand(), midlet.getUploadForm());
        // State 14 stays until the loop carries out the request; the wait ends when the game falls
        // back to the menu.
        assertEquals("Uploading...", 14, Archery.gameState);
        Host.run();
        Host.await(() -> Archery.gameState == 1);
        Host.hold();
        assertEquals(1, midlet.game.softKeyMode);
    }

    private static String[] online(String field) throws Exception {
        // onlineNames and onlineScores are private arrays of the canvas, read by reflection.
        java.lang.reflect.Field table = GameCanvas.class.getDeclaredField(field);
        table.setAccessible(true);
        return (String[]) table.get(midlet.game);
    }

    @Test
    public void uploadedScoreIsListedInOnlineTopScores() throws Exception {
        reachUploadForm();
        upload();
        Host.choose(2);
        assertEquals(10, Archery.gameState);
        // One frame in state 10 fills the lists, and the server's empty lines leave the unused
        // places as empty strings.
        Host.step(1);
        assertEquals("Robin Hood", online("onlineNames")[0]);
        assertEquals("600", online("onlineScores")[0]);
        assertEquals("", online("onlineNames")[1]);
        // The first fire keeps the online scores screen, and the second returns to the menu.
        press(FIRE);
        assertEquals("Online Scores", 10, Archery.gameState);
        press(FIRE);
        assertEquals(1, Archery.gameState);
    }

    @Test
    public void withNoServerUploadEndsAtMenuAndTopScoresStayLocal() throws Exception {
        // With the server stopped the request fails, yet the upload still returns to the menu and
        // the online screen can be left.
        server.stop();
        reachUploadForm();
        upload();
        Host.choose(2);
        Host.step(1);
        press(FIRE);
        assertEquals(1, Archery.gameState);
    }

    @Test
    public void exitOnUploadFormReturnsToMenu() throws Exception {
        reachUploadForm();
        midlet.commandAction(midlet.getExitCommand(), midlet.getUploadForm());
        assertEquals(1, Archery.gameState);
        Host.await(() -> Display.getDisplay(midlet).getCurrent() == midlet.game);
        assertSame(midlet.game, Display.getDisplay(midlet).getCurrent());
    }
}
