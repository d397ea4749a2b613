package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Archery in MicroEmulator as the host does, then drives it: keys go to the canvas, and
 * frames are stepped from the test thread while the MIDlet's own loop is held, so every shot
 * lands on a known frame.
 */
final class Host {

    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static Archery midlet;
    // what the classes hold when first loaded, put back for each fresh install
    private static final int[] SCORES = (int[]) Archery.topScores.clone();
    private static final String[] NAMES = (String[]) Archery.topNames.clone();
    private static final boolean VIBRATE = Archery.vibrationEnabled;

    /** Starts a new Archery as the host does and holds it once its images are loaded. */
    static Archery launch() throws Exception {
        if (midlet == null) {
            Headless.main(new String[0]);
        } else {
            hold();
            // A phone loads the classes afresh for a new start; here the splash counter, the one
            // static that a start does not set again itself, is put back.
            Archery.splashIndex = 0;
        }
        midlet = new Archery();
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        await(() -> midlet.imagesLoaded);
        hold();
        return midlet;
    }

    /** Starts a fresh install and steps through both splash screens to the sound prompt. */
    static Archery start() throws Exception {
        if (midlet != null) {
            try {
                RecordStore.deleteRecordStore("Archery");
            } catch (RecordStoreNotFoundException e) {
            }
            Archery.topScores = (int[]) SCORES.clone();
            Archery.topNames = (String[]) NAMES.clone();
            Archery.vibrationEnabled = VIBRATE;
        }
        launch();
        step(60);
        return midlet;
    }

    /** Starts a new Archery and answers the sound prompt with '#', which gives the menu. */
    static Archery menu() throws Exception {
        start();
        press('#');
        return midlet;
    }

    /** Lets the MIDlet's own loop run again. */
    static void run() {
        midlet.startThread();
    }

    /** Stops the MIDlet's loop and waits for its thread to end. */
    static void hold() {
        Thread loop = midlet.runThread;
        midlet.stopThread();
        try {
            if (loop != null) {
                loop.join();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs n frames of the game; the interrupt cuts each frame's sleep short. */
    static void step(int n) {
        for (int i = 0; i < n; i++) {
            Thread.currentThread().interrupt();
            midlet.game.update();
        }
        Thread.interrupted();
    }

    static void press(int key) {
        midlet.game.keyPressed(key);
        midlet.game.keyReleased(key);
    }

    /** Moves down the menu to an item and fires it. */
    static void choose(int item) {
        while (midlet.game.selected != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Holds fire for one frame in phase 0, which stops the wind; the release starts aiming. */
    static void stopWind() {
        midlet.game.keyPressed(FIRE);
        step(1);
        midlet.game.keyReleased(FIRE);
        step(1);
    }

    /**
     * Waits idle frames after the target left an end of its track, holds fire for ten frames
     * (angle 30, dead centre) and lets the arrow fly its 22 frames to the target. With the wind
     * at 0, 32 idle frames meet the target's middle: a bullseye; each frame more or less misses
     * the centre by one pixel. Returns the points the shot scored.
     */
    static int shoot(int idle) {
        int before = Archery.roundScore;
        step(idle);
        midlet.game.keyPressed(FIRE);
        step(10);
        midlet.game.keyReleased(FIRE);
        step(22);
        return Archery.roundScore - before;
    }

    /** Steps until the state leaves play, returning the frames it took. */
    static int playOut() {
        int frames = 0;
        while (Archery.gameState == 3) {
            step(1);
            frames++;
        }
        return frames;
    }

    /** Runs the action and returns what it printed. */
    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
