/*
 * Runs the game's MIDlet lifecycle, loop thread, top-score table and score upload. startApp calls
 * resumeGame, which builds the canvas and fonts once in initGame, draws the splash and starts the
 * thread running run. The first pass of run loads the images and saved records. Each pass then
 * reacts to a few gameState values and calls game.update. Static fields such as gameState,
 * roundScore and quitRequested are shared with the canvas. A high score goes from checkHighScore
 * to the top-score form, then through commandAction to recordTopScore and saveRecords, and
 * optionally to the upload form and the ScoreUploader worker.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import engine.GameDisplay;

/**
 * Static fields are read and written by other classes. The forms, items and commands are instance
 * fields built lazily by their getters.
 */
public class Archery extends MIDlet implements Runnable, CommandListener {

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Numeric state read by run and updateLayout. 16 marks a paused app, with the state to return
     * to held in savedState.
     */
    public static int gameState;
    public static String[] imagePaths;
    public static int splashTimer;
    public static int splashIndex;
    public static Image titleImage;
    public static Image splashImage;
    public static Image gameOverImage;
    public static Image buttonImage;
    public static Image arrowImage;
    public static Image downArrowImage;
    public static Image upArrowImage;
    public static Image hitImage;
    public static Image targetFrontImage;
    public static Image targetSideImage;
    public static Image angleBarImage;
    public static Image[] archerImages;
    public static Image[] softkeyImages;
    public static Image yesImage;
    public static Image noImage;
    public static Image hashImage;
    public static Image asterImage;
    public static FontRenderer fontRenderer;
    public Image fontImage;
    public GameCanvas game;
    public static Random random;
    /**
     * Five scores in descending order, matched by index with topNames. recordTopScore's insertion
     * keeps the order, and the static defaults start it.
     */
    public static int topScores[];
    /**
     * Each name is exactly 10 bytes wide, because saveRecords copies fixed 10-byte fields.
     */
    public static String topNames[];
    public RecordStore recordStore;
    public static int roundScore;
    public static boolean quitRequested;
    public static int savedState;
    public Thread runThread;
    /**
     * The only thread allowed to keep looping in run. Setting it to null makes the loop end after
     * its current pass.
     */
    public Thread thread;
    public boolean initialized;
    public boolean imagesLoaded;
    public int score;
    /**
     * A value from 0 to 4 is the table slot the score takes. 10 means the score did not reach the
     * table.
     */
    public int scorePosition;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    private static ScoreUploader uploader;
    private Ticker uploadTicker;
    private TextField playerIdField;
    private Form uploadForm;
    private Command uploadOkCommand;
    private Command exitCommand;
    private ChoiceGroup uploadChoice;
    public Form topScoreForm;
    public StringItem enterNameItem;
    public StringItem positionItem;
    public StringItem scoreItem;
    public TextField nameField;
    public Command topScoreOkCommand;
    private boolean resetDone;

    public void resetState() {
        runThread = null;
        thread = null;
        initialized = false;
        imagesLoaded = false;
        score = 0;
        scorePosition = 0;
    }

    /**
     * Called on every startApp, but the reset happens only the first time. After that, initGame
     * returns at once because initialized stays true, so resuming from a pause keeps the canvas
     * and images and only restarts the thread.
     */
    public void resumeGame() {
        if (!resetDone) {
            resetDone = true;
            resetState();
        }
        initGame();
        splashTimer = 30;
        quitRequested = false;
        startThread();
    }

    /**
     * Stops the loop and saves the current state, so that startThread can leave state 16 by
     * restoring it on the next start.
     */
    public void pauseApp() {
        stopThread();
        game.stopMusic();
        savedState = gameState;
        gameState = 16;
        notifyPaused();
    }

    /**
     * Saves the table and settings before clearing the display. stopThread also ends the loop when
     * this is called from run.
     */
    public void destroyApp(boolean unconditional) {
        stopThread();
        saveRecords();
        System.gc();
        GameDisplay.show((Displayable) null);
        GameDisplay.setMode(4);
        GameDisplay.setMode(4);
    }

    /**
     * Synchronized with stopThread so the null check and the new thread cannot interleave.
     * savedState is restored only from state 16, so a state set after a pause is not overwritten.
     */
    public synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        if (gameState == 16) {
            gameState = savedState;
        }
    }

    /**
     * The running thread is not interrupted. It ends on its next loop check because it no longer
     * equals thread, even if startThread has started a new one meanwhile.
     */
    public synchronized void stopThread() {
        thread = null;
    }

    public void run() {
        runThread = Thread.currentThread();
        while (Thread.currentThread() == thread) {
            // Runs on the first pass only. The repaint is flushed before the slow image loads, and
            // the images sit in one try, so a failed load skips the ones after it while the loop
            // carries on.
            if (!imagesLoaded) {
                game.repaint();
                game.serviceRepaints();
                System.gc();
                try {
                    titleImage = Image.createImage("/res/title.png");
                    arrowImage = Image.createImage("/res/arrow.png");
                    downArrowImage = Image.createImage("/res/downarrow.png");
                    upArrowImage = Image.createImage("/res/uparrow.png");
                    hitImage = Image.createImage("/res/hitx.png");
                    targetFrontImage = Image.createImage("/res/targetfront.png");
                    targetSideImage = Image.createImage("/res/targetside.png");
                    angleBarImage = Image.createImage("/res/anglebar.png");
                    gameOverImage = Image.createImage("/res/gameover.png");
                    buttonImage = Image.createImage("/res/button.png");
                    archerImages[0] = Image.createImage("/res/archer1.png");
                    archerImages[1] = Image.createImage("/res/archer2.png");
                    softkeyImages[0] = Image.createImage("/res/exitsk.png");
                    softkeyImages[1] = Image.createImage("/res/backsk.png");
                    softkeyImages[2] = Image.createImage("/res/pausesk.png");
                    yesImage = Image.createImage("/res/yes.png");
                    noImage = Image.createImage("/res/no.png");
                    hashImage = Image.createImage("/res/hash.png");
                    asterImage = Image.createImage("/res/aster.png");
                } catch (IOException ioe) {
                    System.out.println(ioe.toString());
                }
                // Records must be read before updateLayout, because loadRecords can clear
                // canContinue, which decides the starting menu selection.
                loadRecords();
                updateLayout();
                imagesLoaded = true;
            }
            // In state 13, each pass calls checkHighScore, which always moves the state to 15 or
            // 1.
            if (gameState == 13) {
                checkHighScore(roundScore);
            }
            // Polls the flag the uploader's worker sets in its finally block. State 14 holds until
            // that flag is set.
            if (gameState == 14 && uploader.finished) {
                gameState = 1;
                game.softKeyMode = 1;
            }
            // Go To Portal: the device is asked to open the portal and the menu comes back,
            // unless the device must end the MIDlet first.
            if (gameState == 20) {
                gameState = 1;
                game.softKeyMode = 1;
                try {
                    if (platformRequest("http://scoreportal.example/")) {
                        quitRequested = true;
                    }
                } catch (Exception e) {
                }
            }
            game.update();
            // destroyApp clears thread, so this loop ends once the current pass completes.
            if (quitRequested) {
                destroyApp(true);
            }
        }
    }

    /**
     * Outside states 10 to 12, the menu selection resets to 0, or to -1 when canContinue is set.
     * The title sits 15 px above centerY, e.g. centerY 100 and title height 40 give logoY 45.
     * With too little room it is pinned at 2.
     */
    public final void updateLayout() {
        if (gameState != 11 && gameState != 12 && gameState != 10) if (!game.canContinue) {
            game.selected = 0;
        } else {
            game.selected = -1;
        }
        game.logoX = game.getWidth() >> 1;
        if (game.centerY > titleImage.getHeight() + 15) {
            game.logoY = game.centerY - (titleImage.getHeight() + 15);
        } else {
            game.logoY = 2;
        }
        for (int i = 0; i < game.menuX.length; i++) {
            // Centres each menu entry. For example, screen width 128 and entry width 40 give x =
            // 44.
            game.menuX[i] = (game.getWidth() - game.menuWidths[i]) / 2;
        }
    }

    /**
     * Returns at once after the first successful pass. The font depends on screen size, and
     * layoutMenu needs the font's spacing, so it comes after the font is loaded.
     */
    public final void initGame() {
        if (initialized) {
            return;
        }
        random = new Random(System.currentTimeMillis());
        game = new GameCanvas();
        game.detectSoftKeys();
        screenWidth = game.getWidth();
        screenHeight = game.getHeight();
        try {
            splashImage = Image.createImage(imagePaths[0]);
            fontRenderer = new FontRenderer();
            // Only screens wider and taller than 128 pixels get the 8x8 font image. All others get
            // the 6x8 one.
            if (screenWidth > 128 && screenHeight > 128) {
                fontImage = Image.createImage("/res/font3.png");
                fontRenderer.load(" !\"'\u00a3$#****+,-./0123456789:;(=)?ABCDEFGHIJKLMNOPQRSTUVWXYZ@", fontImage, 8, 8, true);
                fontRenderer.spacing = fontRenderer.glyphWidth - 1;
            } else {
                fontImage = Image.createImage("/res/font1.png");
                fontRenderer.load("_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!.,()#:-?@/+'*\u00a3$ ", fontImage, 6, 8, true);
                fontRenderer.spacing = fontRenderer.glyphWidth - 1;
            }
            game.layoutMenu(fontRenderer.spacing);
        } catch (IOException ioe) {
            System.out.println(ioe.toString());
        }
        // Sets the ids and password before any upload can call submitScore.
        configureUploader();
        gameState = 9;
        initialized = true;
        // The splash is drawn into the canvas buffer, centred by anchor 3 (HCENTER | VCENTER),
        // before the canvas is shown.
        game.bufferGraphics.setColor(0xffffff);
        game.bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        game.bufferGraphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
        Display.getDisplay(this);
        GameDisplay.show((Displayable) game);
        Display.getDisplay(this);
        game.layoutPlayfield();
    }

    public void commandAction(Command cmd, Displayable disp) {
        // On the upload form, OK hides the form, enters state 14 and starts the upload. Any other
        // command returns to state 1 with the menu soft keys.
        if (disp == this.uploadForm) {
            // submitScore must store the request before uploader.start() starts the thread that
            // sends it.
            if (cmd == uploadOkCommand) {
                Display.getDisplay(this);
                GameDisplay.show((Displayable) game);
                String playerId = playerIdField.getString();
                gameState = 14;
                game.softKeyMode = 0;
                ScoreUploader.submitScore(playerId, score, String.valueOf(score));
                uploader.start();
            } else {
                gameState = 1;
                Display.getDisplay(this);
                GameDisplay.show((Displayable) game);
                game.softKeyMode = 1;
            }
        }
        // The top-score form reacts only to Ok. The name is stored first, then the upload form
        // follows if the single Yes box is ticked.
        if (disp == this.topScoreForm) {
            if (cmd == topScoreOkCommand) {
                recordTopScore();
                if (uploadChoice.isSelected(0)) {
                    showUploadForm();
                }
            }
        }
    }

    /**
     * Takes the first slot whose score is beaten. With the default table 1000, 800, 600, 400, 200,
     * a score of 700 gets position 2. A score of 200 only ties the last entry, so it stays at 10
     * and goes back to state 1.
     */
    public final void checkHighScore(int i) {
        score = i;
        scorePosition = 10;
        for (int j = 0; j < 5; j++) {
            if (i > topScores[j] && scorePosition == 10) {
                scorePosition = j;
            }
        }
        if (scorePosition < 10) {
            gameState = 15;
            showTopScoreForm();
        } else {
            gameState = 1;
            game.softKeyMode = 1;
        }
    }

    /**
     * Shifts the lower entries down by one and drops the fifth. For position 2, slot 3 moves to 4
     * and slot 2 moves to 3 before slot 2 is written. At position 4 nothing shifts.
     */
    public final void recordTopScore() {
        if (scorePosition < 4) {
            for (int i = 4; i > scorePosition; i--) {
                topScores[i] = topScores[i - 1];
                topNames[i] = topNames[i - 1];
            }
        }
        topScores[scorePosition] = score;
        String s = nameField.getString();
        // Keeps at most 10 characters and pads with spaces to exactly 10 bytes, so "Tom" is stored
        // as "Tom" followed by seven spaces.
        int i = s.length();
        if (i > 10) {
            i = 10;
        }
        byte[] rawName = s.getBytes();
        String spaces = "          ";
        byte[] paddedName = spaces.getBytes();
        for (int j = 0; j < i; j++) {
            paddedName[j] = rawName[j];
        }
        topNames[scorePosition] = new String(paddedName);
        saveRecords();
        // With upload ticked, the display stays on the form until commandAction calls
        // showUploadForm.
        if (!uploadChoice.isSelected(0)) {
            Display.getDisplay(this);
            GameDisplay.show((Displayable) game);
            gameState = 1;
            game.softKeyMode = 1;
        }
    }

    /**
     * Vibrates at level 50 for timems milliseconds, and only when the setting is on.
     */
    public static void vibrate(int timems) {
        if (vibrationEnabled) {
            DeviceControl.startVibra(50, timems);
        }
    }

    /**
     * Reads record 1 in the layout saveRecords writes: five big-endian ints at bytes 0 to 19, five
     * 10-byte names at 20 to 69, and flags at 70 and 71. An empty store leaves the static
     * defaults. Any exception is ignored and keeps whatever was read before it.
     */
    public final void loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("Archery", true);
            if (recordStore.getNumRecords() != 0) {
                byte[] storedRecords = recordStore.getRecord(1);
                int scoreIndex = 0;
                for (int i = 0; i < 20; i = i + 4) {
                    // For example, the bytes 0, 0, 3, 232 rebuild the score 1000.
                    topScores[scoreIndex] = ((storedRecords[i] & 255) << 24);
                    topScores[scoreIndex] |= ((storedRecords[i + 1] & 255) << 16);
                    topScores[scoreIndex] |= ((storedRecords[i + 2] & 255) << 8);
                    topScores[scoreIndex] |= ((storedRecords[i + 3] & 255));
                    scoreIndex++;
                }
                int nameIndex = 0;
                for (int i = 20; i < 70; i += 10) {
                    topNames[nameIndex] = new String(storedRecords, i, 10);
                    nameIndex++;
                }
                if (storedRecords[70] == 0) {
                    soundEnabled = false;
                } else {
                    soundEnabled = true;
                }
                if (storedRecords[71] == 0) {
                    vibrationEnabled = false;
                } else {
                    vibrationEnabled = true;
                }
                // A stored record clears canContinue, so updateLayout then chooses selection 0.
                game.canContinue = false;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the whole table and both settings as one 73-byte record. The first save adds it as
     * record 1, the first ID in a new store, and later saves overwrite record 1. Errors are
     * ignored, so a failed save leaves no trace.
     */
    public final void saveRecords() {
        try {
            recordStore = RecordStore.openRecordStore("Archery", true);
            // 5 scores of 4 bytes, 5 names of 10 bytes, sound flag, vibration flag, spare byte
            byte[] recordBytes = new byte[5 * 4 + 5 * 10 + 3];
            int recordIndex = 0;
            for (int i = 0; i < 5; i++) {
                // Splits each score big-endian. For example, 1000 becomes 0, 0, 3, 232, with the
                // last byte stored as the signed value -24.
                recordBytes[recordIndex] = new Integer((topScores[i] >> 24) & 255).byteValue();
                recordBytes[recordIndex + 1] = new Integer((topScores[i] >> 16) & 255).byteValue();
                recordBytes[recordIndex + 2] = new Integer((topScores[i] >> 8) & 255).byteValue();
                recordBytes[recordIndex + 3] = new Integer(topScores[i] & 255).byteValue();
                recordIndex += 4;
            }
            byte[] nameBuffer;
            nameBuffer = null;
            for (int i = 0; i < 5; i++) {
                nameBuffer = topNames[i].getBytes();
                // Copies exactly 10 bytes, which relies on every name being at least 10 bytes. The
                // padded names from recordTopScore and the defaults meet this.
                System.arraycopy(nameBuffer, 0, recordBytes, recordIndex, 10);
                recordIndex += 10;
            }
            if (!soundEnabled) {
                recordBytes[70] = 0;
            } else {
                recordBytes[70] = 1;
            }
            if (!vibrationEnabled) {
                recordBytes[71] = 0;
            } else {
                recordBytes[71] = 1;
            }
            recordBytes[72] = 0;
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
            } else {
                recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void showTopScoreForm() {
        Display.getDisplay(this);
        GameDisplay.show(getTopScoreForm());
    }

    /**
     * Built once. Item 1 is replaced on every call, because the cached item from getPositionItem
     * keeps the text from its first use.
     */
    private Form getTopScoreForm() {
        if (topScoreForm == null) {
            topScoreForm = new Form("Top Score",
                    new Item[]{
                        getEnterNameItem(), getPositionItem(), getNameField(), getUploadChoice()});
            topScoreForm.addCommand(getTopScoreOkCommand());
            topScoreForm.setCommandListener(this);
        }
        try {
            topScoreForm.set(1, new StringItem("Position " + String.valueOf(scorePosition + 1).toString(), String.valueOf(score).toString()));
        } catch (Exception e) {
        }
        return topScoreForm;
    }

    private StringItem getEnterNameItem() {
        if (enterNameItem == null) {
            enterNameItem = new StringItem("Top Score", "Enter Your Name");
        }
        return enterNameItem;
    }

    private StringItem getPositionItem() {
        if (positionItem == null) {
            positionItem = new StringItem("Position " + String.valueOf(scorePosition + 1).toString(), String.valueOf(score).toString());
        }
        return positionItem;
    }

    private StringItem getScoreItem() {
        if (scoreItem == null) {
            scoreItem = new StringItem("Score ", String.valueOf(score).toString());
        }
        return scoreItem;
    }

    private TextField getNameField() {
        if (nameField == null) {
            // Limited to 10 characters, the width of a stored name. The text it holds stays in
            // place for the next top score.
            nameField = new TextField("Name:", "", 10, TextField.ANY);
        }
        return nameField;
    }

    private Command getTopScoreOkCommand() {
        if (topScoreOkCommand == null) {
            topScoreOkCommand = new Command("Ok", Command.OK, 1);
        }
        return topScoreOkCommand;
    }

    public ChoiceGroup getUploadChoice() {
        if (uploadChoice == null) {
            uploadChoice = new ChoiceGroup("Upload score to RumbleX?", Choice.MULTIPLE,
                    new String[]{"Yes..."},
                    new Image[]{null});
            // Yes is pre-ticked, so the upload is offered unless the player unticks it.
            uploadChoice.setSelectedFlags(new boolean[]{true});
        }
        return uploadChoice;
    }

    public Ticker getUploadTicker() {
        if (uploadTicker == null) {
            uploadTicker = new Ticker("Upload your score to RumbleX online high-score table, enter your name or Player ID. Log on to www.rumblex.com for more information...");
        }
        return uploadTicker;
    }

    public TextField getPlayerIdField() {
        if (playerIdField == null) {
            playerIdField = new TextField("Enter name or RumbleX.com ID:", "", 120, TextField.ANY);
        }
        return playerIdField;
    }

    /**
     * Built once. Item 0 is replaced on every call so the score shown is the current one rather
     * than the cached getScoreItem text.
     */
    public Form getUploadForm() {
        if (uploadForm == null) {
            uploadForm = new Form("Upload to RumbleX", new Item[]{
                        getScoreItem(),
                        getPlayerIdField()
                    });
            uploadForm.addCommand(getUploadOkCommand());
            uploadForm.addCommand(getExitCommand());
            uploadForm.setCommandListener(this);
            uploadForm.setTicker(getUploadTicker());
        }
        try {
            uploadForm.set(0, new StringItem("Score ", String.valueOf(score).toString()));
        } catch (Exception e) {
        }
        return uploadForm;
    }

    public Command getUploadOkCommand() {
        if (uploadOkCommand == null) {
            uploadOkCommand = new Command("Ok", Command.OK, 1);
        }
        return uploadOkCommand;
    }

    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 1);
        }
        return exitCommand;
    }

    /**
     * Without these values, submitScore would stop at its checks against the -99 and empty
     * defaults.
     */
    public static void configureUploader() {
        ScoreUploader.setGameId(46);
        ScoreUploader.setPassword("CLIENT_PASSWORD");
        ScoreUploader.setClientId(9);
    }

    public final void showUploadForm() {
        Display.getDisplay(this);
        GameDisplay.show(getUploadForm());
    }

    public void startApp() {
        resumeGame();
    }

    /**
     * Registers this instance with GameDisplay before any show call made by initGame.
     */
    public Archery() {
        GameDisplay.midlet = this;
    }

    static {
        // These defaults stay in use until loadRecords reads a saved record: a descending table,
        // sound off, vibration on, and one shared uploader.
        screenWidth = 200;
        screenHeight = 200;
        gameState = 0;
        imagePaths = new String[]{"/res/gamesnax2wrsml.png", "/res/splashscreen.png"};
        splashTimer = 30;
        splashIndex = 0;
        archerImages = new Image[2];
        softkeyImages = new Image[3];
        topScores = new int[]{1000, 800, 600, 400, 200};
        topNames = new String[]{"Robin     ", "Longbowman", "Longbowman", "Longbowman", "Longbowman"};
        roundScore = 0;
        savedState = 0;
        soundEnabled = false;
        vibrationEnabled = true;
        uploader = new ScoreUploader();
    }
}
