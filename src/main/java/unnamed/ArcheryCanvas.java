/*
 * Runs an archery game on a full-screen Nokia canvas: it keeps the menu and play state, draws
 * every screen into an off-screen image and handles keys. The caller drives the game through
 * runLoop, one frame per call, which steps the splash, the particles and the shot and then
 * repaints. paint chooses what to draw from Archery.gameState, which is shared with the Archery
 * class, and keyPressed moves between those states. A shot runs through shotState 0 (choose wind),
 * 1 (hold fire to set the angle while the target moves), 2 (arrow in flight) and 3 (arrow in the
 * target or off screen). Each time the moving target reaches either end of its band the shot ends,
 * and unless it was a bullseye an arrow is used up. computeLayout sets the play geometry from
 * Archery's screen size, so it has to run before play for the target band to fit the screen.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArcheryCanvas extends FullCanvas {
    /**
     * Off-screen image the size of the canvas. paint draws everything into it through
     * bufferGraphics, then copies it to the screen with one drawImage.
     */
    public Image buffer;

    public Graphics bufferGraphics;

    /**
     * Pacing time for runLoop: it is set to 100 ms after the end of each frame's sleep, and the
     * next frame's sleep is measured from it.
     */
    public long nextFrameTime = 0L;

    public long lastFrameTime = 0L;

    /**
     * Point at which the title and game-over images are drawn, with anchor 17 (top and horizontal
     * centre).
     */
    public int bgX;

    public int bgY;

    public int centerX;

    /**
     * Shared base y for the centred text screens, starting at half the canvas height minus 30.
     * drawHelp and drawTopScores shift it while drawing and shift it back, so those shifts must
     * stay balanced.
     */
    public int menuY;

    public String[] menuItems = {
        "Start Game",
        "Help",
        "Top Scores",
        "Credits",
        "Sound: Off",
        "Vibrate: Off",
        "Exit"
    };

    /**
     * Widths of the selection box for each menu row. layoutMenu recomputes them from a
     * per-character width.
     */
    public int menuItemWidths[] = {
        80, 32, 80, 56, 32, 32, 32
    };

    /**
     * Left edge of each row's selection box, one slot per menu item.
     */
    public int[] menuItemX;

    /**
     * Row offsets added to the menu's top y, 10 pixels apart.
     */
    public int menuItemY[] = {
        0, 10, 20, 30, 40, 50, 60
    };

    /**
     * Lowest top y for the menu; drawMenu uses menuY instead when menuY is larger.
     */
    public int menuStartY;

    public String continueLabel;

    /**
     * Index into menuItems, or -1 for the Continue row that sits above the first item.
     */
    public int selectedItem;

    /**
     * Set when the player leaves a game through the right soft key. It is cleared once every
     * player has finished, which removes the Continue row.
     */
    public boolean canContinue;

    public FloatingEffect scoreDisplay;

    /**
     * Set once the wind has been chosen. Only startNewGame clears it, so later players' rounds in
     * the same game skip the wind phase and keep the first player's wind.
     */
    public boolean windLocked;

    public int windDirection;

    /**
     * Ranges from -9 to 9. It is added to arrowDrop on each flight frame, so a positive value
     * pushes the arrow down the screen.
     */
    public int windSpeed;

    public int shotState;

    /**
     * Starts at 9, and the turn ends when it drops below 0, which gives ten arrows plus one extra
     * for each bullseye.
     */
    public int arrowsLeft;

    /**
     * Current y of the moving target. It bounces between aimMinX and aimMaxX.
     */
    public int aimX;

    /**
     * x at which the target side view and its post are drawn and near which the arrow is tested
     * for a hit.
     */
    public int archerX;

    public int aimMinX;

    public int aimMaxX;

    public int arrowX;

    /**
     * Baseline y of the arrow, set to the middle of the target's band.
     */
    public int targetY;

    /**
     * Vertical drift of the arrow in eighths of a pixel; the drawn y is targetY + (arrowDrop >>
     * 3).
     */
    public int arrowDrop;

    public int arrowSpeedX;

    /**
     * x of the archer, and the x that arrowX is reset to before each shot.
     */
    public int launchX;

    /**
     * Angle charge, stepping by 3 from 0 to at most 60. A value of 30 gives no vertical offset on
     * the target face.
     */
    public int angleSweep;

    /**
     * Vertical distance in pixels between the arrow and the target's centre at the hit check.
     */
    public int hitOffsetX;

    /**
     * Offset on the target face that comes from the angle: (angleSweep - 30) >> 1.
     */
    public int hitOffsetY;

    public int hitRing;

    public int lastScore;

    /**
     * Multiplier for the next bullseye. Each bullseye in a row raises it by one, and any other
     * result resets it to 1.
     */
    public int bullseyeStreak;

    public int aimDirection;

    /**
     * Target speed in pixels per frame; it doubles while shotState is 3.
     */
    public int aimSpeed;

    /**
     * Height of the score strip at the top, 40 on screens at least 168 pixels tall and 0
     * otherwise.
     */
    public int topOffset;

    /**
     * Together with ringScores and ringColors, a parallel table ordered from the innermost ring: a
     * ring index below 3 scores 600, below 8 scores 300, below 14 scores 150 and below 30 scores
     * 10.
     */
    public int[] ringRadii;

    public int[] ringScores;

    public int[] ringColors;

    public int playerCount;

    /**
     * 1-based. It exceeds playerCount once every player has shot, which is how the game-over
     * screen and the fire handler tell the final screen apart.
     */
    public int currentPlayer;

    /**
     * One slot per player, four in all; slot currentPlayer - 1 holds the player who is shooting.
     */
    public int[] playerScores;

    /**
     * 1-based number of the leading player, filled in by finishTurn and findTopPlayer.
     */
    public int winnerIndex;

    public int topScore;

    /**
     * Counts frames on the turn-over screen; fire is ignored there until it reaches 30.
     */
    public int finalTimer;

    /**
     * Length and colour tables indexed from angleSweep, red at both ends and green in the middle,
     * so the colour shows how close the angle is to the centre.
     */
    public int[] angleLengths;

    public int[] angleColors;

    /**
     * Squares of 1 through 24, used by ringIndex as thresholds for the integer square root.
     */
    public int[] ringDistancesSquared;

    public int page;

    /**
     * Selects the soft-key image: 0 none, 1 menu, 2 back, 3 in game. drawSoftKeys indexes
     * softkeyImages[softKeyState - 1].
     */
    public int softKeyState;

    /**
     * True while 5 or fire is held during play. runLoop reads it to lock the wind, to sweep the
     * angle and to release the arrow.
     */
    public boolean fireHeld;

    /**
     * Fixed pool of 240 particles created once. Slots 0 to arrowCount - 1 are active.
     */
    public Particle[] arrows;

    public int arrowCount;

    /**
     * FullCanvas passes the soft keys to keyPressed as these codes; the * and # keys are accepted
     * as well.
     */
    public static int leftSoftKey = -6;

    public static int rightSoftKey = -7;

    /**
     * One shared Sound object. Each play method stops it and re-initialises it before playing, so
     * a new sound cuts off the one already playing.
     */
    public static Sound sound = new Sound(0, 1L);

    /**
     * Tone data played on a bullseye.
     */
    private static final byte[] melodyData = {
        2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35,
        18, -80, 0
    };

    /**
     * Sets every field to its start value, allocates the off-screen buffer and the particle pool,
     * and derives the text layout from the canvas size. The play geometry set here (aimMaxX 98)
     * holds only until computeLayout runs.
     */
    public ArcheryCanvas() {
        new Bootstrap();
        menuItemX = new int[menuItemWidths.length];
        menuStartY = 42;
        continueLabel = "Continue";
        selectedItem = 0;
        canContinue = false;
        windLocked = false;
        windDirection = 0;
        windSpeed = 0;
        shotState = 0;
        arrowsLeft = 0;
        aimX = 0;
        archerX = 0;
        aimMinX = 0;
        aimMaxX = 98;
        arrowX = 0;
        targetY = 0;
        arrowDrop = 0;
        arrowSpeedX = 5;
        launchX = 0;
        angleSweep = 0;
        hitOffsetX = 0;
        hitOffsetY = 0;
        hitRing = 0;
        lastScore = 0;
        bullseyeStreak = 1;
        aimDirection = 1;
        aimSpeed = 1;
        topOffset = 0;
        ringRadii = (new int[] {
            3, 8, 14, 30
        });
        ringScores = (new int[] {
            600, 300, 150, 10
        });
        ringColors = (new int[] {
            0xff0000, 0xffff00, 255, 0xffffff
        });
        playerCount = 0;
        currentPlayer = 0;
        playerScores = new int[4];
        winnerIndex = 0;
        topScore = 0;
        finalTimer = 0;
        angleLengths = (new int[] {
            1, 2, 2, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 4, 4, 4, 4, 3, 3, 3, 2, 2, 1, 1,
            1, 1
        });
        angleColors = (new int[] {
            0x800000, 0x800000, 0x800000, 0x804000, 0x804000, 0x804000, 0x808000, 0x808000, 0x808000, 0x408000, 0x408000, 0x408000,
            49152, 49152, 49152, 49152, 49152, 49152, 49152, 0x408000, 0x408000, 0x408000, 0x808000, 0x808000, 0x808000, 0x804000, 0x804000, 0x804000,
            0x800000, 0x800000, 0x800000, 0x800000, 0x800000, 0x800000
        });
        ringDistancesSquared = (new int[] {
            1, 4, 9, 16, 25, 36, 49, 64, 81, 100, 121, 144,
            169, 196, 225, 256, 289, 324, 361, 400, 441, 484, 529, 576
        });
        page = 0;
        softKeyState = 0;
        fireHeld = false;
        arrows = new Particle[240];
        arrowCount = 0;
        // The buffer has the full canvas size, but paint clips its drawing to Archery.screenWidth
        // by Archery.screenHeight.
        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
        // Fills every pool slot before any shot can call spawnArrow, which calls spawn on an
        // existing Particle.
        initArrows();
        centerX = getWidth() >> 1;
        // Text screens are laid out from 30 pixels above the vertical centre.
        menuY = (getHeight() >> 1) - 30;
        scoreDisplay = new FloatingEffect();
    }

    /**
     * Sets each selection box to 3 pixels of padding on each side plus i pixels per character; for
     * example, i = 5 gives "Help" 3 + 20 + 3 = 26.
     */
    public final void layoutMenu(int i) {
        for (int j = 0; j < menuItems.length; j++)
            menuItemWidths[j] = 3 + i * menuItems[j].length() + 3;

    }

    /**
     * Moves play to state 16 when the canvas is hidden, so runLoop (which steps the shot only in
     * state 3) stops it, and records 3 in savedState. Other states are left as they are.
     */
    public final void hideNotify() {
        if (Archery.gameState == 3) {
            Archery.gameState = 16;
            Archery.savedState = 3;
        }
    }

    /**
     * Resumes play only from the state that hideNotify set.
     */
    public final void showNotify() {
        if (Archery.gameState == 16)
            Archery.gameState = 3;
    }

    /**
     * Resets the per-turn values for currentPlayer and enters play. If the wind is already locked
     * from an earlier player, the round starts straight in the angle phase (shotState 1).
     */
    private void startRound() {
        showGameSoftKeys();
        Archery.roundScore = 0;
        aimX = aimMinX;
        aimDirection = 1;
        arrowsLeft = 9;
        bullseyeStreak = 1;
        Archery.gameState = 3;
        if (windLocked) {
            shotState = 1;
            return;
        } else {
            shotState = 0;
            return;
        }
    }

    private void resetScores() {
        for (int i = 0; i < 4; i++)
            playerScores[i] = 0;

    }

    /**
     * Ends the current player's turn: saves their score, moves to the next player and, after the
     * last player, picks the winner. Example with two players scoring 400 and 900: after player 2,
     * currentPlayer is 3, topScore starts at 400 with winnerIndex 1, and findTopPlayer raises it
     * to 900 with winnerIndex 2.
     */
    private void finishTurn() {
        clearSoftKeys();
        Archery.gameState = 4;
        playGameOverSound();
        Archery.vibrate(500);
        // Guards the write so that a currentPlayer past the last player does not index beyond the
        // used slots.
        if (currentPlayer <= playerCount)
            playerScores[currentPlayer - 1] = Archery.roundScore;
        currentPlayer++;
        if (currentPlayer > playerCount) {
            if (playerCount == 1)
                topScore = Archery.roundScore;
            else
                topScore = playerScores[0];
            winnerIndex = 1;
            findTopPlayer();
            canContinue = false;
            selectedItem = 0;
        }
        // Restarts the 30-frame delay before fire is accepted on the turn-over screen.
        finalTimer = 0;
    }

    /**
     * Needs topScore and winnerIndex already set to player 1's score and to 1, as finishTurn does
     * just before.
     */
    private void findTopPlayer() {
        if (playerCount > 1) {
            // Scans the other players' slots against the leader. Because of >=, an equal later
            // score takes the lead.
            for (int i = 1; i < playerCount; i++)
                if (playerScores[i] >= topScore) {
                    topScore = playerScores[i];
                    winnerIndex = i + 1;
                }

        }
    }

    /**
     * Worked example for a 176x208 screen: topOffset 40, aimMinX = (168 >> 1) - 64 + 40 = 60,
     * aimMaxX 188, targetY 124 (the middle of the band), launchX 24 and archerX 144. A screen
     * under 168 pixels tall keeps topOffset 0; with a height of 128 this gives a band from 0 to
     * 128 with targetY 64.
     */
    public final void computeLayout() {
        if (Archery.screenHeight >= 168)
            topOffset = 40;
        archerX = (Archery.screenWidth >> 1) + 56;
        aimMinX = (Archery.screenHeight - topOffset >> 1) - 64 + topOffset;
        aimMaxX = aimMinX + 128;
        launchX = (Archery.screenWidth >> 1) - 64;
        targetY = aimMinX + 64;
    }

    /**
     * Fills the 40-pixel strip that topOffset reserves, with the four player scores on the left
     * and the first three stored top scores on the right. paint calls it only when topOffset is
     * above 0.
     */
    private void drawScores(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRoundRect(0, 0, Archery.screenWidth - 1, 40, 2, 2);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(0, 0, Archery.screenWidth - 1, 40, 2, 2);
        Archery.fontRenderer.drawString((new StringBuffer()).append("P1: ").append(String.valueOf(playerScores[0])).toString(), 2, 2, graphics);
        Archery.fontRenderer.drawString((new StringBuffer()).append("P2: ").append(String.valueOf(playerScores[1])).toString(), 2, 11, graphics);
        Archery.fontRenderer.drawString((new StringBuffer()).append("P3: ").append(String.valueOf(playerScores[2])).toString(), 2, 20, graphics);
        Archery.fontRenderer.drawString((new StringBuffer()).append("P4: ").append(String.valueOf(playerScores[3])).toString(), 2, 29, graphics);
        Archery.fontRenderer.drawString("TOP SCORES", Archery.screenWidth >> 1, 2, graphics);
        Archery.fontRenderer.drawString((new StringBuffer()).append("1: ").append(String.valueOf(Archery.topScores[0])).toString(), Archery.screenWidth >> 1, 11, graphics);
        Archery.fontRenderer.drawString((new StringBuffer()).append("2: ").append(String.valueOf(Archery.topScores[1])).toString(), Archery.screenWidth >> 1, 20, graphics);
        Archery.fontRenderer.drawString((new StringBuffer()).append("3: ").append(String.valueOf(Archery.topScores[2])).toString(), Archery.screenWidth >> 1, 29, graphics);
    }

    /**
     * Draws one arrow icon per remaining arrow, each 4 pixels below the last, inside a framed box
     * below the score strip.
     */
    private void drawArrowsLeft(Graphics graphics) {
        int i = 12 + topOffset;
        graphics.setColor(0);
        graphics.fillRoundRect(23, i - 2, Archery.arrowImage.getWidth() + 3, 40, 2, 2);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(23, i - 2, Archery.arrowImage.getWidth() + 3, 40, 2, 2);
        for (int j = 0; j < arrowsLeft; j++) {
            graphics.drawImage(Archery.arrowImage, 25, i, 20);
            i += 4;
        }

    }

    /**
     * The first archer image is shown only during the angle phase; every other phase uses the
     * second image.
     */
    private void drawBow(Graphics graphics) {
        if (shotState == 1) {
            graphics.drawImage(Archery.archerImages[0], launchX - 7, targetY - 11, 20);
            return;
        } else {
            graphics.drawImage(Archery.archerImages[1], launchX - 7, targetY - 11, 20);
            return;
        }
    }

    private void drawArrow(Graphics graphics) {
        // Converts the drift from eighths of a pixel to pixels; anchor 6 centres the arrow
        // vertically on its left end.
        int i = targetY + (arrowDrop >> 3);
        graphics.drawImage(Archery.arrowImage, arrowX, i, 6);
    }

    /**
     * During flight the arrow moves 5 pixels right each frame and drifts by windSpeed eighths of a
     * pixel. For example, a wind of 4 over 10 frames adds 40, which is 5 pixels lower. While
     * shotState is 3, the drift changes by aimSpeed * 2 * aimDirection * 8, which is exactly the
     * target's doubled step in pixels, so a stuck arrow rides along with the target.
     */
    private void updateArrow() {
        if (shotState == 2) {
            arrowX += arrowSpeedX;
            arrowDrop += windSpeed;
            // Hit window of 6 x positions, 5 to 10 pixels before archerX when measured from the
            // arrow's left end. With a 5-pixel step the arrow lands in it once or twice, and after
            // a scoring hit shotState 3 stops any further checks.
            if (arrowX >= (archerX + 5) - Archery.arrowImage.getWidth() && arrowX <= (archerX + 10) - Archery.arrowImage.getWidth())
                checkHit();
            // An arrow that misses flies off the right edge, and shotState 3 then waits for the
            // target to reach the end of its band.
            if (arrowX > Archery.screenWidth)
                shotState = 3;
        } else
        if (shotState == 3)
            arrowDrop += aimSpeed * 2 * aimDirection * 8;
    }

    /**
     * Cycles the wind through 1, 2, … 9, -9, -8, … each frame until fire is pressed, so the wind
     * the player gets depends on timing. windDirection follows the sign, with 0 counted as
     * positive.
     */
    private void updateWind() {
        windSpeed++;
        if (windSpeed > 9)
            windSpeed = -9;
        if (windSpeed >= 0)
            windDirection = 1;
        else
            windDirection = -1;
    }

    /**
     * Takes 20 frames of holding fire to go from 0 to 60. At 60 the arrow is released on its own;
     * the exact equality holds because angleSweep is reset to 0 and moves only in steps of 3.
     */
    private void updateAngle() {
        angleSweep += 3;
        if (angleSweep == 60)
            shotState = 2;
    }

    private void drawWind(Graphics graphics) {
        Archery.fontRenderer.drawString("Wind:", 16, Archery.screenHeight - 24, graphics);
        if (windDirection == 1)
            graphics.drawImage(Archery.downArrowImage, 52, Archery.screenHeight - 24, 20);
        else
            graphics.drawImage(Archery.upArrowImage, 52, Archery.screenHeight - 24, 20);
        Archery.fontRenderer.drawString(String.valueOf(Math.abs(windSpeed)), 60, Archery.screenHeight - 24, graphics);
    }

    /**
     * i runs from 1 to 31 as angleSweep goes from 0 to 60; at the centre, 30 gives i = 16, a green
     * entry. Three lines form the pointer, and the clip shows the bar image only from the
     * pointer's height down.
     */
    private void drawAngle(Graphics graphics) {
        Archery.fontRenderer.drawString("Angle", 16, Archery.screenHeight - 34, graphics);
        int i = (angleSweep >> 1) + 1;
        graphics.setColor(angleColors[i]);
        graphics.drawLine(52, Archery.screenHeight - 41, 64 + angleLengths[i - 1], Archery.screenHeight - 25 - i);
        graphics.drawLine(53, Archery.screenHeight - 42, 64 + angleLengths[i - 1], Archery.screenHeight - 25 - i);
        graphics.drawLine(53, Archery.screenHeight - 40, 64 + angleLengths[i - 1], Archery.screenHeight - 25 - i);
        graphics.setClip(62, Archery.screenHeight - 25 - i, 10, 31);
        graphics.drawImage(Archery.angleBarImage, 62, Archery.screenHeight - 26 - 31, 20);
        // Restores the full clip so that later drawing in this frame is not cut off.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Moves the target one step in its direction, twice as fast once the arrow has hit or passed.
     * Reaching either bound clamps it, reverses it and ends the current shot, so every end of the
     * band costs an arrow unless the last shot was a bullseye.
     */
    private void updateAim() {
        if (aimDirection == 1) {
            if (shotState != 3)
                aimX += aimSpeed;
            else
                aimX += aimSpeed * 2;
        } else
        if (shotState != 3)
            aimX -= aimSpeed;
        else
            aimX -= aimSpeed * 2;
        if (aimX <= aimMinX) {
            aimX = aimMinX;
            aimDirection = 1;
            endShot();
        }
        if (aimX >= aimMaxX) {
            aimX = aimMaxX;
            aimDirection = -1;
            endShot();
        }
    }

    /**
     * Charges an arrow unless the last result was a bullseye (600 or a streak multiple of it),
     * ends the turn when none are left, and resets the shot to the angle phase. The reset still
     * runs after finishTurn, so the next player's round begins with a clean shot.
     */
    private void endShot() {
        if (lastScore < 600)
            arrowsLeft--;
        if (arrowsLeft < 0)
            finishTurn();
        // A shot that never scored leaves lastScore at 0, which breaks the bullseye streak.
        if (lastScore == 0)
            bullseyeStreak = 1;
        lastScore = 0;
        angleSweep = 0;
        arrowX = launchX;
        arrowDrop = 0;
        shotState = 1;
        fireHeld = false;
    }

    private void checkHit() {
        // Distance from the arrow's drawn y to the target centre. Only arrows within 16 pixels are
        // scored.
        hitOffsetX = (targetY + (arrowDrop >> 3)) - aimX;
        if (Math.abs(hitOffsetX) <= 16) {
            // Example: angleSweep 36 gives 3. The shift rounds toward minus infinity, so
            // angleSweep 27 gives -2.
            hitOffsetY = angleSweep - 30 >> 1;
            hitRing = ringIndex(hitOffsetX, hitOffsetY);
            scoreArrow();
            Archery.roundScore += lastScore;
            if (lastScore > 0)
                shotState = 3;
        }
    }

    /**
     * Returns the integer square root of i*i + j*j, capped at 24, by counting the squares it
     * reaches. Example: offsets 2 and 3 give 13, which reaches 1, 4 and 9, so the result is 3 and
     * scores 300; offsets 1 and 1 give 2, which reaches only 1, so the result is 1 and the shot is
     * a bullseye. Since 24 is below the outer radius of 30, any arrow that passes the 16-pixel
     * check scores at least 10.
     */
    private int ringIndex(int i, int j) {
        int k = 0;
        int l = i * i + j * j;
        for (int i1 = 0; i1 < ringDistancesSquared.length; i1++)
            if (l >= ringDistancesSquared[i1])
                k = i1 + 1;

        return k;
    }

    /**
     * Picks the first ring, from the centre outwards, whose radius is above hitRing, and sets
     * lastScore from it. It also spawns three particles of the ring's colour at the hit point and
     * applies the bullseye streak.
     */
    private void scoreArrow() {
        lastScore = 0;
        boolean found = false;
        for (int i = 0; i < ringRadii.length; i++)
            if (hitRing < ringRadii[i] && !found) {
                lastScore = ringScores[i];
                found = true;
                spawnArrow(archerX, aimX + hitOffsetX, ringColors[i]);
                spawnArrow(archerX, aimX + hitOffsetX, ringColors[i]);
                spawnArrow(archerX, aimX + hitOffsetX, ringColors[i]);
            }

        // The streak multiplies bullseyes in a row: 600, then 1200, then 1800, and so on. Any
        // other score resets the multiplier.
        if (lastScore == 600) {
            lastScore *= bullseyeStreak;
            bullseyeStreak++;
            playBullseyeSound();
        } else {
            bullseyeStreak = 1;
            playHitSound();
        }
        scoreDisplay.start(archerX - 14, aimX, 0, -1, 15, lastScore, Archery.fontRenderer);
        // roundScore does not yet include this shot, because checkHit adds it after this returns,
        // so the sum here equals the new running total. Requires currentPlayer of at least 1.
        playerScores[currentPlayer - 1] = Archery.roundScore + lastScore;
    }

    private void drawTarget(Graphics graphics) {
        // Anchor 6 places the target's left edge at archerX and centres it vertically on aimX.
        graphics.drawImage(Archery.targetSideImage, archerX, aimX, 6);
    }

    /**
     * Draws the front view in the top-left area. After a hit it marks the spot at the hit offsets,
     * with the angle offset inverted so that a larger angle marks higher; an arrow that has flown
     * off screen gets no mark.
     */
    private void drawTargetFace(Graphics graphics) {
        graphics.drawImage(Archery.targetFrontImage, archerX - 20, topOffset + 20, 3);
        if (shotState == 3 && arrowX < Archery.screenWidth) {
            int i = (archerX - 20) + hitOffsetX;
            int j = (topOffset + 20) - hitOffsetY;
            graphics.drawImage(Archery.hitImage, i, j, 3);
        }
    }

    private void drawBackground(Graphics graphics) {
        // Dark green field. During play a white line is drawn at the archer's position and a
        // 5-pixel black post at the target's x.
        graphics.setColor(21760);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (Archery.gameState == 3) {
            graphics.setColor(0xffffff);
            graphics.drawLine(launchX + 10, 0, launchX + 10, Archery.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(archerX + 2, 0, 5, Archery.screenHeight);
        }
    }

    public final void paint(Graphics graphics)
    {
		// All drawing goes into the off-screen buffer, and the real graphics is used only for the
		// final copy and the strip below the game area.
		Graphics gr = bufferGraphics;
		gr.setClip(0, 0, Archery.screenWidth, Archery.screenHeight);
		if(Archery.gameState == 17)
		{
			drawBackground(gr);
			gr.drawImage(Archery.titleImage, bgX, bgY, 17);
			Archery.fontRenderer.centered = true;
			Archery.fontRenderer.drawString("Use Sound?", centerX, menuY + 10, gr);
			Archery.fontRenderer.drawString("* - Yes", centerX, menuY + 25, gr);
			Archery.fontRenderer.drawString("# - No", centerX, menuY + 35, gr);
			Archery.fontRenderer.centered = false;
			gr.drawImage(Archery.yesImage, 1 + Archery.asterImage.getWidth(), Archery.screenHeight - Archery.yesImage.getHeight() - 1, 20);
			gr.drawImage(Archery.asterImage, 0, Archery.screenHeight - Archery.yesImage.getHeight() - 1, 20);
			gr.drawImage(Archery.noImage, (Archery.screenWidth - Archery.noImage.getWidth() - 1) - Archery.hashImage.getWidth(), Archery.screenHeight - Archery.noImage.getHeight() - 1, 20);
			gr.drawImage(Archery.hashImage, Archery.screenWidth - Archery.hashImage.getWidth(), Archery.screenHeight - Archery.noImage.getHeight() - 1, 20);
		}
		if(Archery.gameState == 3)
		{
			drawBackground(gr);
			drawArrowsLeft(gr);
			drawTargetFace(gr);
			drawArrow(gr);
			drawBow(gr);
			drawTarget(gr);
			if(topOffset > 0)
			{
				drawScores(gr);
			}
			drawAngle(gr);
			drawWind(gr);
			if(arrowCount > 0)
			{
				drawArrows(gr);
			}
			scoreDisplay.paint(gr);
			if(shotState == 3 && lastScore >= 600)
			{
				Archery.fontRenderer.centered = true;
				Archery.fontRenderer.drawString("BULLSEYE!", centerX, Archery.screenHeight >> 1, gr);
				Archery.fontRenderer.centered = false;
			}
			if(shotState == 0)
			{
				Archery.fontRenderer.centered = true;
				Archery.fontRenderer.drawString("Stop the Wind!", centerX, Archery.screenHeight >> 1, gr);
				Archery.fontRenderer.centered = false;
			}
			Archery.fontRenderer.drawString(String.valueOf(Archery.roundScore), 1, topOffset + 2, gr);
		}
		if(Archery.gameState == 1 || Archery.gameState == 2)
		{
			drawBackground(gr);
			gr.drawImage(Archery.titleImage, bgX, bgY, 17);
			if(Archery.gameState == 1)
			{
				drawMenu(gr);
			}
			if(Archery.gameState == 2)
			{
				drawPlayerPrompt(gr);
			}
		}
		// The centre button image appears on the menu and during the wind and angle phases, when
		// fire is expected.
		if(Archery.gameState == 1 || Archery.gameState == 3 && shotState == 0 || Archery.gameState == 3 && shotState == 1)
		{
			gr.drawImage(Archery.buttonImage, Archery.screenWidth >> 1, Archery.screenHeight - 12, 17);
		}
		if(Archery.gameState == 12)
		{
			drawBackground(gr);
			drawCredits(gr);
		}
		if(Archery.gameState == 11)
		{
			drawBackground(gr);
			drawHelp(gr);
		}
		if(Archery.gameState == 10)
		{
			drawBackground(gr);
			drawTopScores(gr);
		}
		if(Archery.gameState == 4)
		{
			drawBackground(gr);
			gr.drawImage(Archery.gameOverImage, bgX, bgY, 17);
			Archery.fontRenderer.centered = true;
			Archery.fontRenderer.drawString("Final Score", centerX, menuY + 10, gr);
			Archery.fontRenderer.drawString(String.valueOf(Archery.roundScore), centerX, menuY + 20, gr);
			if(currentPlayer <= playerCount && playerCount > 1)
			{
				Archery.fontRenderer.drawString((new StringBuffer()).append("Player ").append(String.valueOf(currentPlayer)).append(" Next").toString(), centerX, menuY + 35, gr);
			}
			if(currentPlayer > playerCount && playerCount > 1)
			{
				Archery.fontRenderer.drawString((new StringBuffer()).append("Player ").append(String.valueOf(winnerIndex)).append(" Wins!").toString(), centerX, menuY + 35, gr);
				for(int j = 0; j < playerCount; j++)
				{
					Archery.fontRenderer.drawString((new StringBuffer()).append("P").append(String.valueOf(j + 1)).append(" : ").append(String.valueOf(playerScores[j])).toString(), centerX, menuY + 50 + j * 10, gr);
				}

			}
			Archery.fontRenderer.centered = false;
		}
		if(Archery.gameState == 14)
		{
			drawBackground(gr);
			Archery.fontRenderer.centered = true;
			Archery.fontRenderer.drawString("Uploading...", centerX, menuY, gr);
			Archery.fontRenderer.centered = false;
		}
		// During the splash, runLoop draws the image into the buffer itself, so here paint only
		// whitens the part of a taller canvas below Archery.screenHeight.
		if(Archery.gameState == 9)
		{
			if(getHeight() > Archery.screenHeight)
			{
				graphics.setClip(0, Archery.screenHeight - 1, getWidth(), (getHeight() - Archery.screenHeight) + 1);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(0, Archery.screenHeight - 1, getWidth(), (getHeight() - Archery.screenHeight) + 1);
				graphics.setClip(0, 0, getWidth(), getHeight());
			}
		}
		// Soft keys are drawn last so that they sit on top of every screen.
		drawSoftKeys(gr);
		graphics.drawImage(buffer, 0, 0, 20);
    }

    private void showHelp() {
        Archery.gameState = 11;
        page = 0;
        showBackSoftKeys();
    }

    /**
     * Draws help page 0 to 5, selected by page. Fire advances through the pages, and after page 5
     * the menu returns.
     */
    private void drawHelp(Graphics graphics) {
        Archery.fontRenderer.centered = true;
        // Moves the page text up 10 pixels for this draw; it is restored before "Press Fire" is
        // placed.
        menuY -= 10;
        switch (page) {
        case 0:
            Archery.fontRenderer.drawString("Archery", centerX, menuY, graphics);
            Archery.fontRenderer.drawString("For up to 4 players.", centerX, menuY + 10, graphics);
            Archery.fontRenderer.drawString("Get the best score", centerX, menuY + 40, graphics);
            Archery.fontRenderer.drawString("by hitting the bull!", centerX, menuY + 50, graphics);
            break;

        case 1:
            Archery.fontRenderer.drawString("At the start hit", centerX, menuY, graphics);
            Archery.fontRenderer.drawString("5 to choose wind.", centerX, menuY + 10, graphics);
            Archery.fontRenderer.drawString("Then use timing", centerX, menuY + 30, graphics);
            Archery.fontRenderer.drawString("to hit the moving", centerX, menuY + 40, graphics);
            Archery.fontRenderer.drawString("target!", centerX, menuY + 50, graphics);
            break;

        case 2:
            Archery.fontRenderer.drawString("Hold 5 to set your", centerX, menuY, graphics);
            Archery.fontRenderer.drawString("angle - get it in", centerX, menuY + 10, graphics);
            Archery.fontRenderer.drawString("in the middle for", centerX, menuY + 20, graphics);
            Archery.fontRenderer.drawString("bullseye.", centerX, menuY + 30, graphics);
            break;

        case 3:
            Archery.fontRenderer.drawString("Take it in turns", centerX, menuY, graphics);
            Archery.fontRenderer.drawString("to shoot 10 arrows.", centerX, menuY + 10, graphics);
            Archery.fontRenderer.drawString("Extra arrow for", centerX, menuY + 20, graphics);
            Archery.fontRenderer.drawString("bullseye!", centerX, menuY + 30, graphics);
            Archery.fontRenderer.drawString("Winner can upload", centerX, menuY + 50, graphics);
            Archery.fontRenderer.drawString("score to scores.example", centerX, menuY + 60, graphics);
            break;

        case 4:
            Archery.fontRenderer.drawString("Inspired by", centerX, menuY, graphics);
            Archery.fontRenderer.drawString("- Hyper Sports -", centerX, menuY + 10, graphics);
            Archery.fontRenderer.drawString("Archery.", centerX, menuY + 20, graphics);
            Archery.fontRenderer.drawString("Look out for more", centerX, menuY + 40, graphics);
            Archery.fontRenderer.drawString("Pocket Bites!", centerX, menuY + 50, graphics);
            break;

        case 5:
            Archery.fontRenderer.drawString("Version 1.0", centerX, menuY, graphics);
            Archery.fontRenderer.drawString("Nokia build", centerX, menuY + 10, graphics);
            Archery.fontRenderer.drawString("For help, see", centerX, menuY + 35, graphics);
            Archery.fontRenderer.drawString("www.gamestudio.example", centerX, menuY + 45, graphics);
            Archery.fontRenderer.drawString("Copyright 2006", centerX, menuY + 55, graphics);
            break;

        default:
            break;
        }
        menuY += 10;
        Archery.fontRenderer.drawString("Press Fire", centerX, menuY + 69, graphics);
        Archery.fontRenderer.centered = false;
    }

    private void drawPlayerPrompt(Graphics graphics) {
        Archery.fontRenderer.centered = true;
        Archery.fontRenderer.drawString("Number of Players:", centerX, menuY + 10, graphics);
        Archery.fontRenderer.drawString("Press 1, 2, 3 or 4", centerX, menuY + 20, graphics);
        Archery.fontRenderer.centered = false;
    }

    /**
     * Draws the menu rows centred from the top y i, with a selection box behind the chosen row.
     * Row -1 puts the box 12 pixels above the first row, where the Continue label appears when
     * canContinue is set.
     */
    private void drawMenu(Graphics graphics) {
        Archery.fontRenderer.centered = true;
        String items[] = menuItems;
        int widths[] = menuItemWidths;
        int itemX[] = menuItemX;
        int itemY[] = menuItemY;
        int i = menuStartY;
        if (Archery.gameState == 1) {
            if (menuY > menuStartY)
                i = menuY;
            else
                i = menuStartY;
        }
        if (selectedItem != -1) {
            graphics.setColor(33, 33, 33);
            graphics.fillRect(itemX[selectedItem] - 2, itemY[selectedItem] + i - 2, widths[selectedItem] + 4, 11);
            graphics.setColor(200, 255, 200);
            graphics.drawRect(itemX[selectedItem] - 2, itemY[selectedItem] + i - 2, widths[selectedItem] + 4, 11);
        } else {
            graphics.setColor(33, 33, 33);
            graphics.fillRect(centerX - 32 - 2, i - 2 - 10, 64 + 4, 11);
            graphics.setColor(200, 255, 200);
            graphics.drawRect(centerX - 32 - 2, i - 2 - 10, 64 + 4, 11);
        }
        for (int j = 0; j < items.length; j++)
            Archery.fontRenderer.drawString(items[j], centerX, itemY[j] + i, graphics);

        if (canContinue && Archery.gameState == 1)
            Archery.fontRenderer.drawString(continueLabel, centerX, i - 10, graphics);
        Archery.fontRenderer.centered = false;
    }

    private void showTopScores() {
        page = 0;
        Archery.gameState = 10;
        showBackSoftKeys();
    }

    private void drawTopScores(Graphics graphics) {
        Archery.fontRenderer.centered = true;
        // Moves the list up 5 pixels for this draw only; it is restored below.
        menuY -= 5;
        Archery.fontRenderer.drawString("Top Scores", centerX, menuY - 5, graphics);
        for (int i = 0; i < 5; i++)
            Archery.fontRenderer.drawString((new StringBuffer()).append(Archery.topNames[i]).append("   ").append(String.valueOf(Archery.topScores[i])).toString(), centerX, menuY + 10 + i * 10, graphics);

        menuY += 5;
        Archery.fontRenderer.drawString("Press Fire", centerX, menuY + 69, graphics);
    }

    /**
     * Runs one frame. It advances the splash or the particles, then the shot during play, then
     * requests a repaint and sleeps to hold the frame rate.
     */
    public final void runLoop(Thread thread) {
        if(Archery.gameState == 9)
        {
            // Each splash image stays for 30 frames. When splashIndex reaches 2 the splash ends in
            // the sound prompt, state 17.
            Archery.splashTimer--;
            if(Archery.splashTimer == 0)
            {
                Archery.splashIndex++;
                if(Archery.splashIndex == 2)
                {
                    Archery.gameState = 17;
                } else
                {
                    Archery.splashTimer = 30;
                    try
                    {
                        Archery.splashImage = Image.createImage(Archery.imagePaths[Archery.splashIndex]);
                    }
                    catch(Exception exception) { }
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.fillRect(0, 0, Archery.screenWidth, Archery.screenHeight);
                    bufferGraphics.drawImage(Archery.splashImage, Archery.screenWidth >> 1, Archery.screenHeight >> 1, 3);
                    Archery.splashImage = null;
                }
            }
        } else
        {
            // Particles are stepped in every state except the splash.
            if(arrowCount > 0)
            {
                removeFinishedArrows();
            }
        }
        if(Archery.gameState == 3)
        {
            if(shotState == 0)
            {
                // Wind phase: pressing fire locks the current wind, and releasing it moves on to
                // the angle phase. The target does not move during this phase.
                if(!windLocked)
                {
                    if(fireHeld)
                    {
                        windLocked = true;
                    } else
                    {
                        updateWind();
                    }
                } else
                if(!fireHeld)
                {
                    shotState = 1;
                }
            } else
            {
                updateAim();
            }
            // Holding fire charges the angle. Releasing it after at least one step fires the
            // arrow; a release with no charge does nothing.
            if(shotState == 1)
            {
                if(fireHeld)
                {
                    updateAngle();
                } else
                if(angleSweep > 0)
                {
                    shotState = 2;
                }
            }
            if(shotState == 2 || shotState == 3)
            {
                updateArrow();
            }
            scoreDisplay.update();
        }
        if(Archery.gameState == 4)
        {
            finalTimer++;
        }
        repaint();
        lastFrameTime = System.currentTimeMillis();
        // Sleeps until 10 ms before the frame deadline, and at least 10 ms. If a frame takes d ms,
        // the sleep is 90 - d, so frames come roughly every 90 ms. The first call finds
        // nextFrameTime at 0 and sleeps 10 ms.
        long l = nextFrameTime - lastFrameTime - 10L;
        if(l < 10L)
        {
            l = 10L;
        }
        try
        {
            Thread.sleep(l);
        }
        catch(Exception exception1) { }
        nextFrameTime = System.currentTimeMillis() + 100L;
        Thread.yield();
    serviceRepaints();
    }

    private void drawCredits(Graphics graphics) {
        Archery.fontRenderer.centered = true;
        Archery.fontRenderer.drawString("Design, Code, GFX:", centerX, menuY - 10, graphics);
        Archery.fontRenderer.drawString("Sam Porter", centerX, menuY - 1, graphics);
        Archery.fontRenderer.drawString("Pocket Bites Logo: Max", centerX, menuY + 14, graphics);
        Archery.fontRenderer.drawString("Music: NightOwl", centerX, menuY + 29, graphics);
        Archery.fontRenderer.drawString("Copyright 2006", centerX, menuY + 45, graphics);
        Archery.fontRenderer.drawString("www.gamestudio.example", centerX, menuY + 55, graphics);
        Archery.fontRenderer.centered = false;
    }

    /**
     * Leads into the player-count prompt and unlocks the wind so that the first player chooses it
     * again.
     */
    private void startNewGame() {
        arrowX = launchX;
        Archery.gameState = 2;
        windLocked = false;
        angleSweep = 0;
        showBackSoftKeys();
    }

    public final void clearSoftKeys() {
        softKeyState = 0;
    }

    public final void showMenuSoftKeys() {
        softKeyState = 1;
    }

    private void showBackSoftKeys() {
        softKeyState = 2;
    }

    private void showGameSoftKeys() {
        softKeyState = 3;
    }

    /**
     * Draws the current soft-key image to the left of the # icon in the bottom-right corner.
     */
    private void drawSoftKeys(Graphics graphics) {
        if (softKeyState > 0) {
            graphics.drawImage(Archery.softkeyImages[softKeyState - 1], (getWidth() - (Archery.softkeyImages[softKeyState - 1].getWidth() + 1)) - Archery.hashImage.getWidth(), getHeight() - (Archery.softkeyImages[softKeyState - 1].getHeight() + 1), 20);
            graphics.drawImage(Archery.hashImage, getWidth() - Archery.hashImage.getWidth(), getHeight() - (Archery.hashImage.getHeight() + 1), 20);
        }
    }

    public final void keyPressed(int keyCode) {
        // fireHeld is set only during play but cleared on release in any state.
        if (Archery.gameState == 3 && (keyCode == '5' || getGameAction(keyCode) == FIRE))
            fireHeld = true;
        // Digits 1 to 4 set the number of players, clear the scores and start the first player's
        // round.
        if (Archery.gameState == 2) {
            switch (keyCode) {
            case '1':
                playerCount = 1;
                currentPlayer = 1;
                resetScores();
                startRound();
                break;

            case '2':
                playerCount = 2;
                currentPlayer = 1;
                resetScores();
                startRound();
                break;

            case '3':
                playerCount = 3;
                currentPlayer = 1;
                resetScores();
                startRound();
                break;

            case '4':
                playerCount = 4;
                currentPlayer = 1;
                resetScores();
                startRound();
                break;
            }
        }
        // Row -1 is the Continue row, reachable only while canContinue is set.
        if ((getGameAction(keyCode) == UP || keyCode == '2') && Archery.gameState == 1) {
            selectedItem--;
            if (!canContinue) {
                if (selectedItem < 0)
                    selectedItem = menuItems.length - 1;
            } else
            if (selectedItem < -1)
                selectedItem = menuItems.length - 1;
        }
        // Going down from the last row wraps to Continue (-1) when it is available, and to row 0
        // otherwise.
        if ((getGameAction(keyCode) == DOWN || keyCode == '8') && Archery.gameState == 1) {
            selectedItem++;
            if (selectedItem == menuItems.length)
                if (!canContinue)
                    selectedItem = 0;
                else
                    selectedItem = -1;
        }
        // Each state takes fire through one branch of this else-if chain, so a state change made
        // here is not handled again by another branch during the same key press.
        if (keyCode == '5' || getGameAction(keyCode) == FIRE)
            if (Archery.gameState == 12) {
                Archery.gameState = 1;
                showMenuSoftKeys();
            } else
            if (Archery.gameState == 1) {
                if (selectedItem == 1)
                    showHelp();
                // Row 0 starts a new game, row 6 requests quit, rows 4 and 5 toggle sound and
                // vibration and update their labels, row 3 shows the credits, row 2 shows the top
                // scores, and Continue returns to play with the game fields unchanged.
                if (selectedItem == 0) {
                    startNewGame();
                    fireHeld = false;
                } else
                if (selectedItem == 6)
                    Archery.quitRequested = true;
                else
                if (selectedItem == 4) {
                    if (Archery.soundEnabled) {
                        Archery.soundEnabled = false;
                        menuItems[4] = "Sound: Off";
                    } else {
                        Archery.soundEnabled = true;
                        menuItems[4] = "Sound: On";
                    }
                } else
                if (selectedItem == 5) {
                    if (Archery.vibrationEnabled) {
                        Archery.vibrationEnabled = false;
                        menuItems[5] = "Vibrate: Off";
                    } else {
                        Archery.vibrationEnabled = true;
                        menuItems[5] = "Vibrate: On";
                    }
                } else
                if (selectedItem == 3) {
                    Archery.gameState = 12;
                    showBackSoftKeys();
                } else
                if (selectedItem == -1) {
                    Archery.gameState = 3;
                    showGameSoftKeys();
                } else
                if (selectedItem == 2)
                    showTopScores();
            } else
            if (Archery.gameState == 4 && finalTimer >= 30) {
                if (currentPlayer <= playerCount)
                    startRound();
                else {
                    Archery.roundScore = topScore;
                    Archery.gameState = 13;
                }
            } else
            if (Archery.gameState != 3)
                if (Archery.gameState == 10) {
                    Archery.gameState = 1;
                    page = 0;
                    showMenuSoftKeys();
                } else
                if (Archery.gameState == 11)
                    if (page < 5)
                        page++;
                    else {
                        Archery.gameState = 1;
                        page = 0;
                        showMenuSoftKeys();
                    }
        // From the menu the right soft key quits. From a back screen it returns to the menu. From
        // play it opens the menu with Continue preselected so that the game can resume.
        if ((keyCode == rightSoftKey || keyCode == '#') && softKeyState != 0 && Archery.gameState != 17)
            if (Archery.gameState == 1)
                Archery.quitRequested = true;
            else {
                if (softKeyState == 2) {
                    Archery.gameState = 1;
                    showMenuSoftKeys();
                }
                if (softKeyState == 3) {
                    Archery.gameState = 1;
                    canContinue = true;
                    selectedItem = -1;
                    showMenuSoftKeys();
                }
            }
        // Answers the start-up sound prompt: # or the right soft key turns sound off, * or the
        // left soft key turns it on. Both bring the vibrate label into line with the current
        // setting and open the menu.
        if ((keyCode == rightSoftKey || keyCode == '#') && Archery.gameState == 17) {
            Archery.soundEnabled = false;
            if (Archery.vibrationEnabled)
                menuItems[5] = "Vibrate: On";
            Archery.gameState = 1;
            showMenuSoftKeys();
        } else
        if ((keyCode == leftSoftKey || keyCode == '*') && Archery.gameState == 17) {
            Archery.soundEnabled = true;
            menuItems[4] = "Sound: On";
            if (Archery.vibrationEnabled)
                menuItems[5] = "Vibrate: On";
            Archery.gameState = 1;
            showMenuSoftKeys();
        }
    }

    public final void keyRepeated(int keyCode)
    {
    }

    public final void keyReleased(int keyCode) {
        // Releasing fire in any state clears the flag, which is what moves the wind and angle
        // phases forward.
        if (keyCode == '5' || getGameAction(keyCode) == FIRE)
            fireHeld = false;
    }

    public final void pointerPressed(int i, int j)
    {
    }

    public final void pointerReleased(int i, int j)
    {
    }

    public final void pointerDragged(int i, int j)
    {
    }

    private void initArrows() {
        for (int i = 0; i < 240; i++)
            arrows[i] = new Particle();

        arrowCount = 0;
    }

    /**
     * Activates the next free particle at (i, j) with colour k and the current wind.
     */
    private void spawnArrow(int i, int j, int k) {
        if (arrowCount < 240) {
            arrows[arrowCount].spawn(i, j, k, windSpeed);
            arrowCount++;
        } else {
            // pool is full: recycle a random slot
            int l = Archery.random.nextInt() & 0xff;
            l %= 240;
            arrows[l].spawn(i, j, k, windSpeed);
        }
    }

    /**
     * Steps every active particle and counts those for which step() returns true. When none do,
     * the whole pool is emptied at once, because slots are never freed one by one.
     */
    private void removeFinishedArrows() {
        int i = 0;
        for (int j = 0; j < arrowCount; j++)
            if (arrows[j].step())
                i++;

        if (i == 0)
            arrowCount = 0;
    }

    private void drawArrows(Graphics graphics) {
        for (int i = 0; i < arrowCount; i++)
            arrows[i].paint(graphics);

    }

    /**
     * Plays a 500 Hz tone for 200 ms when sound is enabled. Errors from the sound API are ignored
     * so that they cannot interrupt the game.
     */
    private static void playGameOverSound() {
        if (Archery.soundEnabled)
            try {
                sound.stop();
                sound.init(500, 200L);
                sound.play(1);
            }
            catch (Exception exception) {
                return;
            }
    }

    /**
     * Loads melodyData into the shared Sound and plays it once when sound is enabled. The short
     * vibration runs even when sound is off.
     */
    private static void playBullseyeSound() {
        if (Archery.soundEnabled) {
            try {
                sound.stop();
                sound.init(melodyData, 1);
                sound.play(1);
            }
            catch (Exception exception) { }
        }
        Archery.vibrate(50);
    }

    /**
     * Plays a short 1500 Hz tone for 50 ms after a non-bullseye hit, when sound is enabled.
     */
    private static void playHitSound() {
        if (Archery.soundEnabled)
            try {
                sound.stop();
                sound.init(1500, 50L);
                sound.play(1);
            }
            catch (Exception exception) {
                return;
            }
    }
}
