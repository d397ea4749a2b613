/*
 * Runs a turn-based archery game for one to four players on a MIDP Canvas. Each screen is drawn
 * into an off-screen image, which is then copied to the display. Control follows the shared
 * Archery.gameState code: keyPressed and keyReleased switch states and set fireHeld, update
 * advances one frame of the current state and paces itself to about 100 ms, and paint renders
 * whichever state is current. During play a shot cycles through phase 0 (wind), 1 (aiming), 2
 * (flight) and 3 (stuck or gone). endShot runs each time the sliding target reaches an end of its
 * track, spending an arrow and handling turn order and game over. Scores, images, the font
 * renderer and the sound and vibration flags live in static Archery fields shared with the rest of
 * the program.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The back buffer is written from two places: paint fills it per state, and update draws splash
 * images straight into it. Whatever update leaves there is shown until a later paint overwrites
 * that area.
 */
public final class GameCanvas extends Canvas {
   /**
    * Sized to the whole canvas at construction, while most drawing is clipped to
    * Archery.screenWidth by Archery.screenHeight.
    */
   public Image backBuffer;
   public Graphics bufferGraphics;
   /**
    * Set at the end of each update to the current time plus 100 ms; the next update sleeps toward
    * it.
    */
   private long nextFrameTime;
   private long frameStart;
   public int logoX;
   public int logoY;
   private int centerX;
   /**
    * paint's help and score screens shift this down by 10 or 5 and restore it within the same
    * call, so the shifts must stay balanced or the menu and prompts drift.
    */
   public int centerY;
   /**
    * keyPressed acts on the selected index, not the text, so reordering entries changes behaviour.
    * Entries 4 and 5 are rewritten with On/Off labels when the settings toggle.
    */
   private String[] menuItems;
   public int[] menuWidths;
   public int[] menuX;
   /**
    * Offsets from the menu's top row, 10 px apart, one per entry in menuItems.
    */
   private int[] menuY;
   private int menuTop;
   private String continueLabel;
   /**
    * Index into menuItems. The value -1 stands for the Continue row above the list, and the up and
    * down keys only reach it while canContinue is set.
    */
   public int selected;
   public boolean canContinue;
   private FloatingEffect popup;
   private boolean windChosen;
   private int windDirection;
   private int wind;
   /**
    * 0 = choosing wind, 1 = aiming with fire held, 2 = arrow in flight, 3 = arrow stuck in the
    * target or flown off the right edge.
    */
   private int phase;
   /**
    * Starts at 9 and ends the turn when it drops below 0, giving ten shots unless bullseyes hand
    * arrows back.
    */
   private int arrowsLeft;
   /**
    * Vertical centre of the side-view target, kept between targetTop and targetBottom by update.
    */
   private int targetY;
   private int targetX;
   private int targetTop;
   private int targetBottom;
   private int arrowX;
   private int arrowBaseY;
   /**
    * Vertical drift of the arrow in eighths of a pixel. Wind adds to it every flight tick, and
    * paint shifts it right by 3 to get pixels.
    */
   private int arrowDrift;
   private int arrowSpeed;
   private int archerX;
   /**
    * Aim level from 0 to 60 in steps of 3. 30 is level, so angleOffset is 0 there.
    */
   private int angle;
   /**
    * Pixels between the arrow's height and the target centre at impact. Positive means the arrow
    * is below the centre.
    */
   private int missOffset;
   /**
    * Half the aim's distance from 30, so it runs from -15 at angle 0 to +15 at angle 60.
    */
   private int angleOffset;
   private int ring;
   private int shotPoints;
   /**
    * Multiplier for the next bullseye. It grows by one per bullseye and falls back to 1 on any
    * other result.
    */
   private int bullseyeStreak;
   private int targetDirection;
   private int targetSpeed;
   /**
    * 40 when the screen is tall enough for the score header, otherwise 0. Most play-screen
    * positions are offset by it.
    */
   private int headerHeight;
   /**
    * ringLimits, ringPoints and ringColors are parallel. The first limit that the ring index falls
    * below picks that entry's points and particle colour.
    */
   private int[] ringLimits;
   private int[] ringPoints;
   private int[] ringColors;
   /**
    * currentPlayer is 1-based and indexes playerScores as currentPlayer - 1. It exceeds
    * playerCount once every player has finished.
    */
   private int playerCount;
   private int currentPlayer;
   private int[] playerScores;
   /**
    * 1-based number of the winning player, set when the last turn ends.
    */
   private int winner;
   private int bestScore;
   /**
    * Counts update ticks spent on the game-over screen. keyPressed ignores fire and '0' there
    * until it reaches 30.
    */
   private int gameOverTicks;
   /**
    * Both gauge tables have 34 entries. paint reads gaugeColors[level] and gaugeOffsets[level - 1]
    * for level 1..31.
    */
   private int[] gaugeOffsets;
   private int[] gaugeColors;
   /**
    * Squares of 1 through 24, used to turn a squared hit distance into a whole-number ring index
    * without a square root.
    */
   private int[] squares;
   /**
    * Help page 0..5 in state 11. In state 10, 0 shows local scores and 1 shows online scores.
    */
   private int page;
   private String[] onlineScores;
   private String[] onlineNames;
   private boolean scoresLoaded;
   /**
    * 0 hides the soft key label and disables the '#' return. 1 marks the menu, 2 a sub-screen that
    * '#' leaves, and 3 play, which '#' leaves with Continue offered.
    */
   public int softKeyMode;
   /**
    * True between a press and release of '5' or fire. update reads it for wind choice and aiming.
    */
   private boolean fireHeld;
   /**
    * Preallocated pool. Only the first particleCount slots are updated and drawn.
    */
   private Particle[] particles;
   private int particleCount;
   /**
    * Key codes for the soft keys, filled in by detectSoftKeys. They are static, so every canvas
    * shares them.
    */
   private static int leftSoftKey;
   private static int rightSoftKey;
   /**
    * Set before a player is built and cleared if building fails. playMusic, stopMusic and
    * isMusicDone all check it.
    */
   private boolean audioReady;
   private Player player;

   public GameCanvas() {
      new Bootstrap();
      this.nextFrameTime = 0L;
      this.frameStart = 0L;
      this.logoX = 0;
      this.logoY = 0;
      this.centerX = 0;
      this.centerY = 0;
      this.menuItems = new String[]{"Start Game", "Help", "Top Scores", "Credits", "Sound: Off", "Vibrate: Off", "Go To Portal", "Exit"};
      this.menuWidths = new int[]{80, 32, 80, 56, 32, 32, 136, 32};
      this.menuX = new int[this.menuWidths.length];
      this.menuY = new int[]{0, 10, 20, 30, 40, 50, 60, 70};
      this.menuTop = 42;
      this.continueLabel = "Continue";
      this.selected = 0;
      this.canContinue = false;
      this.windChosen = false;
      this.windDirection = 0;
      this.wind = 0;
      this.phase = 0;
      this.arrowsLeft = 0;
      this.targetY = 0;
      this.targetX = 0;
      this.targetTop = 0;
      this.targetBottom = 98;
      this.arrowX = 0;
      this.arrowBaseY = 0;
      this.arrowDrift = 0;
      this.arrowSpeed = 5;
      this.archerX = 0;
      this.angle = 0;
      this.missOffset = 0;
      this.angleOffset = 0;
      this.ring = 0;
      this.shotPoints = 0;
      this.bullseyeStreak = 1;
      this.targetDirection = 1;
      this.targetSpeed = 1;
      this.headerHeight = 0;
      this.ringLimits = new int[]{3, 8, 14, 30};
      this.ringPoints = new int[]{600, 300, 150, 10};
      this.ringColors = new int[]{16711680, 16776960, 255, 16777215};
      this.playerCount = 0;
      this.currentPlayer = 0;
      this.playerScores = new int[4];
      this.winner = 0;
      this.bestScore = 0;
      this.gameOverTicks = 0;
      this.gaugeOffsets = new int[]{1, 2, 2, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 3, 3, 3, 2, 2, 1, 1, 1, 1};
      this.gaugeColors = new int[]{8388608, 8388608, 8388608, 8404992, 8404992, 8404992, 8421376, 8421376, 8421376, 4227072, 4227072, 4227072, 49152, 49152, 49152, 49152, 49152, 49152, 49152, 4227072, 4227072, 4227072, 8421376, 8421376, 8421376, 8404992, 8404992, 8404992, 8388608, 8388608, 8388608, 8388608, 8388608, 8388608};
      this.squares = new int[]{1, 4, 9, 16, 25, 36, 49, 64, 81, 100, 121, 144, 169, 196, 225, 256, 289, 324, 361, 400, 441, 484, 529, 576};
      this.page = 0;
      this.onlineScores = new String[5];
      this.onlineNames = new String[5];
      this.scoresLoaded = false;
      this.softKeyMode = 0;
      this.fireHeld = false;
      this.particles = new Particle[240];
      this.particleCount = 0;
      // The buffer takes the canvas size at this moment. getWidth and getHeight may differ once
      // paint switches to full-screen mode.
      this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
      this.bufferGraphics = this.backBuffer.getGraphics();
      this.bufferGraphics.setColor(255, 255, 255);
      this.bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.initParticles();
      this.centerX = this.getWidth() >> 1;
      // Puts the menu and prompts 30 px above the middle; for example a 208 px tall canvas gives
      // centerY 74.
      this.centerY = (this.getHeight() >> 1) - 30;
      this.popup = new FloatingEffect();
   }

   /**
    * Gives each menu entry a width of number pixels per character plus 6. With 8, "Help" gets 8 *
    * 4 + 6 = 38.
    */
   public final void layoutMenu(int number) {
      for(int item = 0; item < this.menuItems.length; ++item) {
         this.menuWidths[item] = number * this.menuItems[item].length() + 6;
      }

   }

   /**
    * Pausing only applies during play. savedState records where to return.
    */
   public final void hideNotify() {
      if(Archery.gameState == 3) {
         Archery.gameState = 16;
         Archery.savedState = 3;
      }

   }

   /**
    * Play resumes at whatever phase and positions it was paused in, because hideNotify only
    * changed the state code.
    */
   public final void showNotify() {
      if(Archery.gameState == 16) {
         Archery.gameState = 3;
      }

   }

   /**
    * Starts one turn for currentPlayer. It zeroes the round score, restarts the target at the top
    * moving down and loads 9 arrows. The last line also removes any drift left from the previous
    * turn's arrow.
    */
   private void resetRound() {
      this.softKeyMode = 3;
      Archery.roundScore = 0;
      this.targetY = this.targetTop;
      this.targetDirection = 1;
      this.arrowsLeft = 9;
      this.bullseyeStreak = 1;
      Archery.gameState = 3;
      // windChosen survives between players, so only the first turn of a game goes through wind
      // choice, and later players shoot with the same wind.
      if(this.windChosen) {
         this.phase = 1;
      } else {
         this.phase = 0;
      }

      this.arrowDrift = 0;
   }

   private void clearScores() {
      this.playerScores[0] = 0;
      this.playerScores[1] = 0;
      this.playerScores[2] = 0;
      this.playerScores[3] = 0;
   }

   /**
    * Places the target track and archer from the static screen size, so it needs
    * Archery.screenWidth and screenHeight set first. resetRound copies targetTop, so this must run
    * before it.
    */
   public final void layoutPlayfield() {
      if(Archery.screenHeight >= 168) {
         this.headerHeight = 40;
      }

      this.targetX = (Archery.screenWidth >> 1) + 56;
      // The 128 px track is centred in the area below the header. For a 208 px screen: (208 - 40)
      // >> 1 = 84, 84 - 64 = 20, 20 + 40 = 60, so targetTop = 60 and targetBottom = 188.
      this.targetTop = ((Archery.screenHeight - this.headerHeight >> 1) - 64) + this.headerHeight;
      this.targetBottom = this.targetTop + 128;
      // On a 176 px wide screen the target sits at x = 144 and the archer at x = 24, 120 px apart.
      this.archerX = (Archery.screenWidth >> 1) - 64;
      this.arrowBaseY = this.targetTop + 64;
   }

   /**
    * Called by update whenever the target reaches either end of its track, whether or not an arrow
    * was loosed in that sweep. Each call closes the current shot and, when the quiver is spent,
    * the turn.
    */
   private void endShot() {
      // a bullseye gives the arrow back
      if(this.shotPoints < 600) {
         --this.arrowsLeft;
      }

      // The turn is over. The screen switches to game over, the score is stored and currentPlayer
      // moves on.
      if(this.arrowsLeft < 0) {
         this.softKeyMode = 0;
         Archery.gameState = 4;
         // Stops the current clip, loads the game-over clip and starts it once.
         if(Archery.soundEnabled) {
            this.stopMusic();
            this.playMidi("/res/sounds/gameover");

            while(!this.isMusicDone()) {
               ;
            }

            this.playMusic(1);
         }

         // Uses 500 here, against 50 for a bullseye.
         Archery.vibrate(500);
         // Only stores the score while currentPlayer still names a real slot, since the index is
         // currentPlayer - 1.
         if(this.currentPlayer <= this.playerCount) {
            this.playerScores[this.currentPlayer - 1] = Archery.roundScore;
         }

         ++this.currentPlayer;
         // All players have shot, so the winner is settled now. Single-player games simply take
         // this turn's score as the best.
         if(this.currentPlayer > this.playerCount) {
            if(this.playerCount == 1) {
               this.bestScore = Archery.roundScore;
            } else {
               this.bestScore = this.playerScores[0];
            }

            this.winner = 1;
            if(this.playerCount > 1) {
               // Scans the other players' slots, with ties going to the higher-numbered slot
               // because of >=.
               for(int player = 1; player < this.playerCount; ++player) {
                  if(this.playerScores[player] >= this.bestScore) {
                     this.bestScore = this.playerScores[player];
                     this.winner = player + 1;
                  }
               }
            }

            // The finished game can no longer be resumed from the menu, and the cursor returns to
            // the first entry.
            this.canContinue = false;
            this.selected = 0;
         }

         // Restarts the 30-tick delay before game-over keys are accepted.
         this.gameOverTicks = 0;
      }

      // A sweep with no scoring hit also breaks a bullseye run.
      if(this.shotPoints == 0) {
         this.bullseyeStreak = 1;
      }

      // Resets the shot: the arrow goes back to the archer and aiming starts again. This also
      // prepares the next player's first shot.
      this.shotPoints = 0;
      this.angle = 0;
      this.arrowX = this.archerX;
      this.arrowDrift = 0;
      this.phase = 1;
      this.fireHeld = false;
   }

   /**
    * Fills the whole canvas with green; the char literal widens to the int RGB value 0x005500. In
    * play it also draws the archer's vertical line and the black strip the target slides along.
    */
   private void drawBackground(Graphics g) {
      g.setColor('\u5500');
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      if(Archery.gameState == 3) {
         g.setColor(16777215);
         g.drawLine(this.archerX + 10, 0, this.archerX + 10, Archery.screenHeight);
         g.setColor(0);
         g.fillRect(this.targetX + 2, 0, 5, Archery.screenHeight);
      }

   }

   /**
    * Draws the current state into the back buffer and then copies the buffer to the screen in one
    * call. Blocks are tested one after another, so any state that matches none of them leaves the
    * buffer as it was.
    */
   public final void paint(Graphics g) {
      this.setFullScreenMode(true);
      Graphics buffer = this.bufferGraphics;
      // Clip is reset first because the angle gauge narrows the buffer's clip while drawing.
      buffer.setClip(0, 0, Archery.screenWidth, Archery.screenHeight);
      // Sound prompt. Anchor 17 is HCENTER|TOP and 20 is TOP|LEFT; the labels sit beside the '*'
      // and '#' key images in the bottom corners.
      if(Archery.gameState == 17) {
         this.drawBackground(buffer);
         buffer.drawImage(Archery.titleImage, this.logoX, this.logoY, 17);
         Archery.fontRenderer.centered = true;
         Archery.fontRenderer.drawString("Use Sound?", this.centerX, this.centerY + 10, buffer);
         Archery.fontRenderer.drawString("* - Yes", this.centerX, this.centerY + 25, buffer);
         Archery.fontRenderer.drawString("# - No", this.centerX, this.centerY + 35, buffer);
         Archery.fontRenderer.centered = false;
         buffer.drawImage(Archery.yesImage, 1 + Archery.asterImage.getWidth(), Archery.screenHeight - Archery.yesImage.getHeight() - 1, 20);
         buffer.drawImage(Archery.asterImage, 0, Archery.screenHeight - Archery.yesImage.getHeight() - 1, 20);
         buffer.drawImage(Archery.noImage, Archery.screenWidth - Archery.noImage.getWidth() - 1 - Archery.hashImage.getWidth(), Archery.screenHeight - Archery.noImage.getHeight() - 1, 20);
         buffer.drawImage(Archery.hashImage, Archery.screenWidth - Archery.hashImage.getWidth(), Archery.screenHeight - Archery.noImage.getHeight() - 1, 20);
      }

      // Play screen: the layers are drawn in order, so later images cover earlier ones.
      if(Archery.gameState == 3) {
         this.drawBackground(buffer);
         // quiver with the arrows left
         int quiverY = 12 + this.headerHeight;
         buffer.setColor(0);
         // The quiver box is 40 px tall. Nine arrows at 4 px spacing fill 36 px of it.
         buffer.fillRoundRect(23, quiverY - 2, Archery.arrowImage.getWidth() + 3, 40, 2, 2);
         buffer.setColor(16777215);
         buffer.drawRoundRect(23, quiverY - 2, Archery.arrowImage.getWidth() + 3, 40, 2, 2);

         for(int arrow = 0; arrow < this.arrowsLeft; ++arrow) {
            buffer.drawImage(Archery.arrowImage, 25, quiverY, 20);
            quiverY += 4;
         }

         // close-up of the target showing where the arrow hit
         buffer.drawImage(Archery.targetFrontImage, this.targetX - 20, this.headerHeight + 20, 3);
         // The mark is shown only while the arrow is stuck. An arrow that left the screen is also
         // in phase 3, but its arrowX excludes it.
         if(this.phase == 3 && this.arrowX < Archery.screenWidth) {
            // Maps the hit onto the front view: the vertical miss becomes a horizontal offset and
            // the aim becomes the vertical offset. A high angle marks above the centre.
            int markX = this.targetX - 20 + this.missOffset;
            int markY = this.headerHeight + 20 - this.angleOffset;
            buffer.drawImage(Archery.hitImage, markX, markY, 3);
         }

         // Shifting by 3 turns eighths into pixels; for example a drift of 40 puts the arrow 5 px
         // below arrowBaseY. Anchor 6 is VCENTER|LEFT.
         int arrowY = (this.arrowDrift >> 3) + this.arrowBaseY;
         buffer.drawImage(Archery.arrowImage, this.arrowX, arrowY, 6);
         // Pose 0 is shown while aiming, pose 1 in every other phase.
         if(this.phase == 1) {
            buffer.drawImage(Archery.archerImages[0], this.archerX - 7, this.arrowBaseY - 11, 20);
         } else {
            buffer.drawImage(Archery.archerImages[1], this.archerX - 7, this.arrowBaseY - 11, 20);
         }

         // Drawn after the arrow, so the target covers the part of a stuck arrow that overlaps it.
         buffer.drawImage(Archery.targetSideImage, this.targetX, this.targetY, 6);
         // The header with all four player slots and the top three local scores is drawn only when
         // layoutPlayfield reserved 40 px for it.
         if(this.headerHeight > 0) {
            buffer.setColor(0);
            buffer.fillRoundRect(0, 0, Archery.screenWidth - 1, 40, 2, 2);
            buffer.setColor(16777215);
            buffer.drawRoundRect(0, 0, Archery.screenWidth - 1, 40, 2, 2);
            Archery.fontRenderer.drawString("P1: " + String.valueOf(this.playerScores[0]).toString(), 2, 2, buffer);
            Archery.fontRenderer.drawString("P2: " + String.valueOf(this.playerScores[1]).toString(), 2, 11, buffer);
            Archery.fontRenderer.drawString("P3: " + String.valueOf(this.playerScores[2]).toString(), 2, 20, buffer);
            Archery.fontRenderer.drawString("P4: " + String.valueOf(this.playerScores[3]).toString(), 2, 29, buffer);
            Archery.fontRenderer.drawString("TOP SCORES", Archery.screenWidth >> 1, 2, buffer);
            Archery.fontRenderer.drawString("1: " + String.valueOf(Archery.topScores[0]).toString(), Archery.screenWidth >> 1, 11, buffer);
            Archery.fontRenderer.drawString("2: " + String.valueOf(Archery.topScores[1]).toString(), Archery.screenWidth >> 1, 20, buffer);
            Archery.fontRenderer.drawString("3: " + String.valueOf(Archery.topScores[2]).toString(), Archery.screenWidth >> 1, 29, buffer);
         }

         Archery.fontRenderer.drawString("Angle", 16, Archery.screenHeight - 34, buffer);
         // Maps angle 0..60 to level 1..31; for example angle 36 gives 18 + 1 = 19.
         int level = (this.angle >> 1) + 1;
         buffer.setColor(this.gaugeColors[level]);
         buffer.drawLine(52, Archery.screenHeight - 41, 64 + this.gaugeOffsets[level - 1], Archery.screenHeight - 25 - level);
         buffer.drawLine(53, Archery.screenHeight - 42, 64 + this.gaugeOffsets[level - 1], Archery.screenHeight - 25 - level);
         buffer.drawLine(53, Archery.screenHeight - 40, 64 + this.gaugeOffsets[level - 1], Archery.screenHeight - 25 - level);
         // The clip's top edge rises one pixel per level, so a larger angle uncovers more of the
         // bar image drawn above it.
         buffer.setClip(62, Archery.screenHeight - 25 - level, 10, 31);
         buffer.drawImage(Archery.angleBarImage, 62, Archery.screenHeight - 26 - 31, 20);
         buffer.setClip(0, 0, this.getWidth(), this.getHeight());
         Archery.fontRenderer.drawString("Wind:", 16, Archery.screenHeight - 24, buffer);
         // Positive wind pushes arrowDrift up and so moves the arrow down the screen. The down
         // arrow therefore marks wind of 0 or more.
         if(this.windDirection == 1) {
            buffer.drawImage(Archery.downArrowImage, 52, Archery.screenHeight - 24, 20);
         } else {
            buffer.drawImage(Archery.upArrowImage, 52, Archery.screenHeight - 24, 20);
         }

         // Only the magnitude is printed; the arrow image carries the sign.
         Archery.fontRenderer.drawString(String.valueOf(Math.abs(this.wind)).toString(), 60, Archery.screenHeight - 24, buffer);
         if(this.particleCount > 0) {
            this.drawParticles(buffer);
         }

         FloatingEffect shown = this.popup;
         if(shown.alive) {
            // image popups have no frames set in this game
            if(shown.kind == 0) {
               buffer.drawImage(shown.frames[shown.frame], shown.x, shown.y, 3);
            }

            if(shown.kind == 1) {
               shown.textPainter.centered = true;
               shown.textPainter.drawString(String.valueOf(shown.value).toString(), shown.x, shown.y, buffer);
               shown.textPainter.centered = false;
            }
         }

         // The test is >= because a streak multiplies the 600 points, and 1200 or 1800 must also
         // show the banner.
         if(this.phase == 3 && this.shotPoints >= 600) {
            Archery.fontRenderer.centered = true;
            Archery.fontRenderer.drawString("BULLSEYE!", this.centerX, Archery.screenHeight >> 1, buffer);
            Archery.fontRenderer.centered = false;
         }

         if(this.phase == 0) {
            Archery.fontRenderer.centered = true;
            Archery.fontRenderer.drawString("Stop the Wind!", this.centerX, Archery.screenHeight >> 1, buffer);
            Archery.fontRenderer.centered = false;
         }

         // The current turn's running score, top left, just below the header.
         Archery.fontRenderer.drawString(String.valueOf(Archery.roundScore).toString(), 1, this.headerHeight + 2, buffer);
      }

      if(Archery.gameState == 1 || Archery.gameState == 2) {
         this.drawBackground(buffer);
         buffer.drawImage(Archery.titleImage, this.logoX, this.logoY, 17);
         if(Archery.gameState == 1) {
            this.drawMenu(buffer);
         }

         if(Archery.gameState == 2) {
            Archery.fontRenderer.centered = true;
            Archery.fontRenderer.drawString("Number of Players:", this.centerX, this.centerY + 10, buffer);
            Archery.fontRenderer.drawString("Press 1, 2, 3 or 4", this.centerX, this.centerY + 20, buffer);
            Archery.fontRenderer.centered = false;
         }
      }

      // The button hint appears on the menu on screens at least 128 px tall, and during wind
      // choice and aiming.
      if(Archery.gameState == 1 && Archery.screenHeight >= 128 || Archery.gameState == 3 && this.phase == 0 || Archery.gameState == 3 && this.phase == 1) {
         buffer.drawImage(Archery.buttonImage, Archery.screenWidth >> 1, Archery.screenHeight - 12, 17);
      }

      if(Archery.gameState == 12) {
         this.drawBackground(buffer);
         Archery.fontRenderer.centered = true;
         Archery.fontRenderer.drawString("Design, Code, GFX:", this.centerX, this.centerY - 10, buffer);
         Archery.fontRenderer.drawString("Jamie Roe", this.centerX, this.centerY - 1, buffer);
         Archery.fontRenderer.drawString("Pocket Bites Logo: Sam", this.centerX, this.centerY + 14, buffer);
         Archery.fontRenderer.drawString("Music: Night Owl", this.centerX, this.centerY + 29, buffer);
         Archery.fontRenderer.drawString("Copyright 2006", this.centerX, this.centerY + 45, buffer);
         Archery.fontRenderer.drawString("www.pocketbites.example", this.centerX, this.centerY + 55, buffer);
         Archery.fontRenderer.centered = false;
      }

      // Help text is drawn 10 px higher than centerY. The shift is undone before "Press Fire", so
      // the field ends the call unchanged.
      if(Archery.gameState == 11) {
         this.drawBackground(buffer);
         Archery.fontRenderer.centered = true;
         this.centerY -= 10;
         // keyPressed advances page from 0 to 5, so every value used here has a case.
         switch(this.page) {
         case 0:
            Archery.fontRenderer.drawString("Archery", this.centerX, this.centerY, buffer);
            Archery.fontRenderer.drawString("For up to 4 players.", this.centerX, this.centerY + 10, buffer);
            Archery.fontRenderer.drawString("Get the best score", this.centerX, this.centerY + 40, buffer);
            Archery.fontRenderer.drawString("by hitting the bull!", this.centerX, this.centerY + 50, buffer);
            break;
         case 1:
            Archery.fontRenderer.drawString("At the start hit", this.centerX, this.centerY, buffer);
            Archery.fontRenderer.drawString("5 to choose wind.", this.centerX, this.centerY + 10, buffer);
            Archery.fontRenderer.drawString("Then use timing", this.centerX, this.centerY + 30, buffer);
            Archery.fontRenderer.drawString("to hit the moving", this.centerX, this.centerY + 40, buffer);
            Archery.fontRenderer.drawString("target!", this.centerX, this.centerY + 50, buffer);
            break;
         case 2:
            Archery.fontRenderer.drawString("Hold 5 to set your", this.centerX, this.centerY, buffer);
            Archery.fontRenderer.drawString("angle - get it in", this.centerX, this.centerY + 10, buffer);
            Archery.fontRenderer.drawString("in the middle for", this.centerX, this.centerY + 20, buffer);
            Archery.fontRenderer.drawString("bullseye.", this.centerX, this.centerY + 30, buffer);
            break;
         case 3:
            Archery.fontRenderer.drawString("Take it in turns", this.centerX, this.centerY, buffer);
            Archery.fontRenderer.drawString("to shoot 10 arrows.", this.centerX, this.centerY + 10, buffer);
            Archery.fontRenderer.drawString("Extra arrow for", this.centerX, this.centerY + 20, buffer);
            Archery.fontRenderer.drawString("bullseye!", this.centerX, this.centerY + 30, buffer);
            Archery.fontRenderer.drawString("Winner can upload", this.centerX, this.centerY + 40, buffer);
            Archery.fontRenderer.drawString("score to scoreportal.example", this.centerX, this.centerY + 50, buffer);
            break;
         case 4:
            Archery.fontRenderer.drawString("Inspired by", this.centerX, this.centerY, buffer);
            Archery.fontRenderer.drawString("- Hyper Sports -", this.centerX, this.centerY + 10, buffer);
            Archery.fontRenderer.drawString("Archery.", this.centerX, this.centerY + 20, buffer);
            Archery.fontRenderer.drawString("Look out for more", this.centerX, this.centerY + 40, buffer);
            Archery.fontRenderer.drawString("Pocket Bites!", this.centerX, this.centerY + 50, buffer);
            break;
         case 5:
            Archery.fontRenderer.drawString("Version 1.1", this.centerX, this.centerY, buffer);
            Archery.fontRenderer.drawString("MIDP2 Generic build", this.centerX, this.centerY + 10, buffer);
            Archery.fontRenderer.drawString("For help, see", this.centerX, this.centerY + 35, buffer);
            Archery.fontRenderer.drawString("www.pocketbites.example", this.centerX, this.centerY + 45, buffer);
            Archery.fontRenderer.drawString("Copyright 2006", this.centerX, this.centerY + 55, buffer);
         }

         this.centerY += 10;
         Archery.fontRenderer.drawString("Press Fire", this.centerX, this.centerY + 69, buffer);
         Archery.fontRenderer.centered = false;
      }

      if(Archery.gameState == 10) {
         this.drawBackground(buffer);
         this.drawScores(buffer);
      }

      // Two layouts: screens at least 128 px tall get spaced lines below the header offset,
      // shorter ones pack the text under the game-over image.
      if(Archery.gameState == 4) {
         this.drawBackground(buffer);
         buffer.drawImage(Archery.gameOverImage, this.logoX, this.logoY, 17);
         int textY;
         if(Archery.screenHeight >= 128) {
            textY = this.headerHeight + 26;
            Archery.fontRenderer.centered = true;
            Archery.fontRenderer.drawString("Final Score", this.centerX, textY, buffer);
            Archery.fontRenderer.drawString(String.valueOf(Archery.roundScore).toString(), this.centerX, textY + 10, buffer);
            // endShot has already advanced currentPlayer, so this names the player who shoots
            // next.
            if(this.currentPlayer <= this.playerCount && this.playerCount > 1) {
               Archery.fontRenderer.drawString("Player " + String.valueOf(this.currentPlayer).toString() + " Next", this.centerX, textY + 25, buffer);
            }

            if(this.currentPlayer > this.playerCount && this.playerCount > 1) {
               Archery.fontRenderer.drawString("Player " + String.valueOf(this.winner).toString() + " Wins!", this.centerX, textY + 25, buffer);

               for(int player = 0; player < this.playerCount; ++player) {
                  Archery.fontRenderer.drawString("P" + String.valueOf(player + 1).toString() + " : " + String.valueOf(this.playerScores[player]).toString(), this.centerX, textY + 40 + player * 10, buffer);
               }
            }

            // Restart and hi-score options appear only after the last turn, matching what
            // keyPressed accepts.
            if(this.currentPlayer > this.playerCount || this.playerCount == 1) {
               Archery.fontRenderer.drawString("0: Quick Restart", this.centerX, textY + 85, buffer);
               Archery.fontRenderer.drawString("5: Enter Hi-Score", this.centerX, textY + 94, buffer);
            }

            Archery.fontRenderer.centered = false;
         } else {
            textY = this.logoY + Archery.gameOverImage.getHeight();
            Archery.fontRenderer.centered = true;
            Archery.fontRenderer.drawString("Score " + String.valueOf(Archery.roundScore).toString(), this.centerX, textY, buffer);
            if(this.currentPlayer <= this.playerCount && this.playerCount > 1) {
               Archery.fontRenderer.drawString("Player " + String.valueOf(this.currentPlayer).toString() + " Next", this.centerX, this.centerY + 35, buffer);
            }

            if(this.currentPlayer > this.playerCount && this.playerCount > 1) {
               Archery.fontRenderer.drawString("Player " + String.valueOf(this.winner).toString() + " Wins!", this.centerX, textY + 7, buffer);

               for(int player = 0; player < this.playerCount; ++player) {
                  Archery.fontRenderer.drawString("P" + String.valueOf(player + 1).toString() + " : " + String.valueOf(this.playerScores[player]).toString(), this.centerX, textY + 16 + (player << 3), buffer);
               }
            }

            if(this.currentPlayer > this.playerCount || this.playerCount == 1) {
               Archery.fontRenderer.drawString("0:Replay - 5:Hi Score", this.centerX, textY + 49, buffer);
            }

            Archery.fontRenderer.centered = false;
         }
      }

      if(Archery.gameState == 14) {
         this.drawBackground(buffer);
         Archery.fontRenderer.centered = true;
         Archery.fontRenderer.drawString("Uploading...", this.centerX, this.centerY, buffer);
         Archery.fontRenderer.centered = false;
      }

      // During the splash this paints straight onto the screen, filling the strip below the game's
      // screen height with white when the canvas is taller.
      if(Archery.gameState == 9 && this.getHeight() > Archery.screenHeight) {
         g.setClip(0, Archery.screenHeight - 1, this.getWidth(), this.getHeight() - Archery.screenHeight + 1);
         g.setColor(255, 255, 255);
         g.fillRect(0, Archery.screenHeight - 1, this.getWidth(), this.getHeight() - Archery.screenHeight + 1);
         g.setClip(0, 0, this.getWidth(), this.getHeight());
      }

      // softKeyMode 1..3 picks softkeyImages[mode - 1]. 0 draws no soft key label.
      if(this.softKeyMode > 0) {
         // The soft key label sits just left of the '#' image in the bottom-right corner.
         buffer.drawImage(Archery.softkeyImages[this.softKeyMode - 1], this.getWidth() - (Archery.softkeyImages[this.softKeyMode - 1].getWidth() + 1) - Archery.hashImage.getWidth(), this.getHeight() - (Archery.softkeyImages[this.softKeyMode - 1].getHeight() + 1), 20);
         buffer.drawImage(Archery.hashImage, this.getWidth() - Archery.hashImage.getWidth(), this.getHeight() - (Archery.hashImage.getHeight() + 1), 20);
      }

      g.drawImage(this.backBuffer, 0, 0, 20);
   }

   /**
    * Draws the main menu centred on centerX. The list starts at centerY or menuTop, whichever is
    * lower on screen.
    */
   private void drawMenu(Graphics g) {
      Archery.fontRenderer.centered = true;
      String[] items = this.menuItems;
      int[] widths = this.menuWidths;
      int[] xs = this.menuX;
      int[] ys = this.menuY;
      int top = this.menuTop;
      if(Archery.gameState == 1) {
         if(this.centerY > this.menuTop) {
            top = this.centerY;
         } else {
            top = this.menuTop;
         }
      }

      // Highlights the chosen entry with a box based on menuX and menuWidths.
      if(this.selected != -1) {
         g.setColor(33, 33, 33);
         g.fillRect(xs[this.selected] - 2, ys[this.selected] + top - 2, widths[this.selected] + 4, 11);
         g.setColor(200, 255, 200);
         g.drawRect(xs[this.selected] - 2, ys[this.selected] + top - 2, widths[this.selected] + 4, 11);
      } else {
         // The Continue row has a fixed 68 px box, one row above the list.
         g.setColor(33, 33, 33);
         g.fillRect(this.centerX - 32 - 2, top - 2 - 10, 68, 11);
         g.setColor(200, 255, 200);
         g.drawRect(this.centerX - 32 - 2, top - 2 - 10, 68, 11);
      }

      for(int item = 0; item < items.length; ++item) {
         Archery.fontRenderer.drawString(items[item], this.centerX, ys[item] + top, g);
      }

      if(this.canContinue && Archery.gameState == 1) {
         Archery.fontRenderer.drawString(this.continueLabel, this.centerX, top - 10, g);
      }

      Archery.fontRenderer.centered = false;
   }

   // reads five pairs of newline-terminated lines: name, then score
   private void parseScores(byte[] data) {
      // Lines are collected byte by byte. Missing lines, when data runs out early, become empty
      // strings.
      StringBuffer line = new StringBuffer();
      int pos = 0;

      for(int entry = 0; entry < 5; ++entry) {
         // When the newline is found, done is set and the loop's increment still runs, so pos ends
         // just past the newline.
         for(int done = 0; done == 0 && pos < data.length; ++pos) {
            if(data[pos] != '\n') {
               // Each byte becomes one char, so only single-byte text comes through as written.
               line.append((char)data[pos]);
            } else {
               done = 1;
            }
         }

         // trim also drops a carriage return before the newline, so lines ending in CR LF parse
         // the same way.
         this.onlineNames[entry] = line.toString().trim();
         line.setLength(0);

         for(int done = 0; done == 0 && pos < data.length; ++pos) {
            if(data[pos] != '\n') {
               line.append((char)data[pos]);
            } else {
               done = 1;
            }
         }

         this.onlineScores[entry] = line.toString().trim();
         line.setLength(0);
      }

   }

   /**
    * centerY is raised by 5 for the list and restored before the footer, so the field is left
    * unchanged.
    */
   private void drawScores(Graphics g) {
      Archery.fontRenderer.centered = true;
      this.centerY -= 5;
      int entry;
      // Page 0 lists the local Archery tables, page 1 the entries fetched by update.
      if(this.page == 0) {
         Archery.fontRenderer.drawString("Top Scores", this.centerX, this.centerY - 5, g);

         for(entry = 0; entry < 5; ++entry) {
            Archery.fontRenderer.drawString(Archery.topNames[entry] + "   " + String.valueOf(Archery.topScores[entry]).toString(), this.centerX, this.centerY + 10 + entry * 10, g);
         }
      } else {
         Archery.fontRenderer.drawString("Online Scores", this.centerX, this.centerY - 5, g);

         for(entry = 0; entry < 5; ++entry) {
            Archery.fontRenderer.drawString(this.onlineNames[entry] + "   " + this.onlineScores[entry], this.centerX, this.centerY + 10 + entry * 10, g);
         }
      }

      this.centerY += 5;
      Archery.fontRenderer.drawString("Press Fire", this.centerX, this.centerY + 69, g);
   }

   /**
    * Advances one frame of the current state, then requests a repaint, sleeps to hold about 100 ms
    * per frame, and waits for the paint to finish before returning.
    */
   public final void update() {
      // Splash sequence: each image stays 30 frames. When the counter reaches 0 the next image is
      // loaded and drawn, and index 2 moves on to the sound prompt.
      if(Archery.gameState == 9) {
         --Archery.splashTimer;
         if(Archery.splashTimer == 0) {
            ++Archery.splashIndex;
            if(Archery.splashIndex == 2) {
               Archery.gameState = 17;
            } else {
               Archery.splashTimer = 30;

               try {
                  Archery.splashImage = Image.createImage(Archery.imagePaths[Archery.splashIndex]);
               } catch (Exception e) {
                  ;
               }

               this.bufferGraphics.setColor(16777215);
               this.bufferGraphics.fillRect(0, 0, Archery.screenWidth, Archery.screenHeight);
               this.bufferGraphics.drawImage(Archery.splashImage, Archery.screenWidth >> 1, Archery.screenHeight >> 1, 3);
               Archery.splashImage = null;
            }
         }
      } else if(this.particleCount > 0) {
         int alive = 0;

         for(int index = 0; index < this.particleCount; ++index) {
            Particle particle = this.particles[index];
            boolean moved = false;
            if(particle.life > 0) {
               moved = true;
               particle.x -= particle.dx;
               particle.y += particle.dy;
               particle.dy += particle.gravity;
               --particle.life;
            }

            if(moved) {
               ++alive;
            }
         }

         // The count is cleared only once every particle has died, so spawns keep appending until
         // then.
         if(alive == 0) {
            this.particleCount = 0;
         }
      }

      if(Archery.gameState == 3) {
         if(this.phase == 0) {
            // wind keeps cycling until fire is pressed, then play starts on release
            if(!this.windChosen) {
               if(this.fireHeld) {
                  this.windChosen = true;
               } else {
                  // Steps through -9..9 one per frame, wrapping from 9 back to -9.
                  this.wind += 1;
                  if(this.wind > 9) {
                     this.wind = -9;
                  }

                  if(this.wind >= 0) {
                     this.windDirection = 1;
                  } else {
                     this.windDirection = -1;
                  }
               }
            } else if(!this.fireHeld) {
               this.phase = 1;
            }
         } else {
            // The target keeps sliding in every phase after wind choice, and moves twice as fast
            // once the shot is settled.
            if(this.targetDirection == 1) {
               if(this.phase != 3) {
                  this.targetY += this.targetSpeed;
               } else {
                  this.targetY += this.targetSpeed << 1;
               }
            } else if(this.phase != 3) {
               this.targetY -= this.targetSpeed;
            } else {
               this.targetY -= this.targetSpeed << 1;
            }

            // Reaching either end clamps the target, reverses it and ends the current shot.
            if(this.targetY <= this.targetTop) {
               this.targetY = this.targetTop;
               this.targetDirection = 1;
               this.endShot();
            }

            if(this.targetY >= this.targetBottom) {
               this.targetY = this.targetBottom;
               this.targetDirection = -1;
               this.endShot();
            }
         }

         if(this.phase == 1) {
            if(this.fireHeld) {
               this.angle += 3;
               // Holding fire for 20 ticks reaches 60 and looses automatically.
               if(this.angle == 60) {
                  this.phase = 2;
               }
            } else if(this.angle > 0) {
               this.phase = 2;
            }
         }

         if(this.phase == 2 || this.phase == 3) {
            if(this.phase == 2) {
               // The arrow moves 5 px right per tick while the wind adds to its drift in eighths.
               this.arrowX += this.arrowSpeed;
               this.arrowDrift += this.wind;
               // Impact is checked only while the arrow's tip is within a 6 px band at the
               // target's face; a 5 px step can land in it once or twice.
               if(this.arrowX >= this.targetX + 5 - Archery.arrowImage.getWidth() && this.arrowX <= this.targetX + 10 - Archery.arrowImage.getWidth()) {
                  // For example arrowBaseY 124, drift 24 (3 px) and targetY 120 give missOffset
                  // 124 + 3 - 120 = 7.
                  this.missOffset = (this.arrowDrift >> 3) + this.arrowBaseY - this.targetY;
                  // Misses wider than 16 px score nothing, and the arrow keeps flying until it
                  // leaves the screen.
                  if(Math.abs(this.missOffset) <= 16) {
                     // For example angle 36 gives (36 - 30) >> 1 = 3.
                     this.angleOffset = this.angle - 30 >> 1;
                     int distanceSquared = this.missOffset * this.missOffset + this.angleOffset * this.angleOffset;
                     int ringIndex = 0;

                     // Counts the squares not above the distance, which equals the whole-number
                     // distance capped at 24. For missOffset 3 and angleOffset 2: 9 + 4 = 13, and
                     // 1, 4 and 9 fit, so the ring is 3.
                     for(int index = 0; index < this.squares.length; ++index) {
                        if(distanceSquared >= this.squares[index]) {
                           ringIndex = index + 1;
                        }
                     }

                     this.ring = ringIndex;
                     this.shotPoints = 0;
                     boolean scored = false;

                     // Ring 3 is not below 3 but is below 8, so it scores 300. Rings 0 to 2 score
                     // 600.
                     for(int index = 0; index < this.ringLimits.length; ++index) {
                        if(this.ring < this.ringLimits[index] && !scored) {
                           this.shotPoints = this.ringPoints[index];
                           scored = true;
                           // Three particles per hit, spawned at the target's edge where the arrow
                           // struck, in the ring's colour.
                           this.spawnParticle(this.targetX, this.targetY + this.missOffset, this.ringColors[index]);
                           this.spawnParticle(this.targetX, this.targetY + this.missOffset, this.ringColors[index]);
                           this.spawnParticle(this.targetX, this.targetY + this.missOffset, this.ringColors[index]);
                        }
                     }

                     // Consecutive bullseyes score 600, 1200, 1800 and so on. endShot keeps this
                     // value, which is 600 or more, so the arrow is handed back.
                     if(this.shotPoints == 600) {
                        this.shotPoints *= this.bullseyeStreak;
                        ++this.bullseyeStreak;
                        if(Archery.soundEnabled) {
                           this.stopMusic();
                           this.playMidi("/res/sounds/bull");

                           while(!this.isMusicDone()) {
                              ;
                           }

                           this.playMusic(1);
                        }

                        Archery.vibrate(50);
                     } else {
                        // Any non-bullseye hit ends the streak, on top of endShot's reset for
                        // sweeps with no hit.
                        this.bullseyeStreak = 1;
                        if(Archery.soundEnabled) {
                           this.stopMusic();
                           this.playMidi("/res/sounds/hit");

                           while(!this.isMusicDone()) {
                              ;
                           }

                           this.playMusic(1);
                        }
                     }

                     // floating points text rising from the target
                     this.popup.x = this.targetX - 14;
                     this.popup.y = this.targetY;
                     this.popup.dx = 0;
                     this.popup.dy = -1;
                     this.popup.lifetime = 15;
                     this.popup.age = 0;
                     this.popup.frame = 0;
                     // The popup shows the points after any streak multiplier, rising 1 px per
                     // tick for 15 ticks.
                     this.popup.value = this.shotPoints;
                     this.popup.kind = 1;
                     this.popup.textPainter = Archery.fontRenderer;
                     this.popup.alive = true;
                     // Updates this player's header slot at once, before roundScore itself is
                     // increased.
                     this.playerScores[this.currentPlayer - 1] = Archery.roundScore + this.shotPoints;
                     Archery.roundScore += this.shotPoints;
                     if(this.shotPoints > 0) {
                        this.phase = 3;
                     }
                  }
               }

               // Once the arrow passes the right edge the shot is settled and waits for the target
               // to reach an end.
               if(this.arrowX > Archery.screenWidth) {
                  this.phase = 3;
               }
            } else if(this.phase == 3) {
               // the arrow sticks in the target and moves with it
               this.arrowDrift += (this.targetSpeed << 1) * this.targetDirection << 3;
            }
         }

         // Ages the popup by one tick, moves it, and hides it after its lifetime.
         FloatingEffect shown = this.popup;
         if(shown.alive) {
            ++shown.age;
            if(shown.age >= shown.lifetime) {
               shown.alive = false;
            } else {
               shown.x += shown.dx;
               shown.y += shown.dy;
               if(shown.kind == 0) {
                  ++shown.frame;
                  if(shown.frame == shown.frames.length) {
                     shown.frame = 0;
                  }
               }
            }
         }
      }

      if(Archery.gameState == 4) {
         ++this.gameOverTicks;
      }

      // Fetches online scores while the scores screen is open. The request blocks this frame. A
      // failure or non-200 reply leaves scoresLoaded false, so the next frame in state 10 posts
      // again.
      if(Archery.gameState == 10 && !this.scoresLoaded) {
         try {
            HttpConnection connection = null;
            InputStream input = null;
            OutputStream output = null;

            try {
               // POSTs the game id as a form field to the score server's top-scores page.
               connection = (HttpConnection)Connector.open("http://scoreportal.example/Phone/topscores.asp");
               connection.setRequestMethod("POST");
               output = connection.openOutputStream();
               output.write(("gameID=" + ScoreUploader.gameId).getBytes());
               output.flush();
               if(connection.getResponseCode() != 200) {
                  this.scoresLoaded = false;
               } else {
                  input = connection.openInputStream();
                  // With no length in the reply, scoresLoaded is set but nothing is parsed.
                  int length = (int)connection.getLength();
                  if(length > 0) {
                     int offset = 0;
                     byte[] data = new byte[length];

                     // Reads until the declared length is filled or the stream reports its end.
                     for(int read = 0; offset != length && read != -1; read = input.read(data, offset, length - offset), offset += read) {
                        ;
                     }

                     this.parseScores(data);
                  }

                  this.scoresLoaded = true;
               }
            } catch (OutOfMemoryError e) {
               ;
            } catch (Exception e) {
               ;
            } finally {
               // Closes the streams and the connection whether or not the request succeeded. The
               // outer catch absorbs any error from closing.
               if(input != null) {
                  input.close();
               }

               if(output != null) {
                  output.close();
               }

               if(connection != null) {
                  connection.close();
               }
            }
         } catch (Exception e) {
            ;
         }
      }

      this.repaint();
      this.frameStart = System.currentTimeMillis();
      // Aims to wake about 10 ms before nextFrameTime, but never sleeps under 10 ms. For example,
      // 30 ms after the last frame that gives 100 - 30 - 10 = 60 ms.
      long delay = this.nextFrameTime - this.frameStart - 10L;
      if(delay < 10L) {
         delay = 10L;
      }

      try {
         Thread.sleep(delay);
      } catch (Exception e) {
         ;
      }

      this.nextFrameTime = System.currentTimeMillis() + 100L;
      Thread.yield();
      // Blocks until the requested paint has run, so each frame is drawn before update returns.
      this.serviceRepaints();
   }

   /**
    * Handles each key press by checking the state code in a fixed order. Earlier blocks can change
    * gameState and so affect later ones, which makes the order of blocks part of the behaviour.
    */
   public final void keyPressed(int keyCode) {
      // Outside the sound prompt, '#' or this soft key leaves the menu app, or returns to the
      // menu. From play (mode 3) it returns with Continue offered.
      if((keyCode == rightSoftKey || keyCode == '#') && this.softKeyMode != 0 && Archery.gameState != 17) {
         if(Archery.gameState == 1) {
            Archery.quitRequested = true;
         } else {
            if(this.softKeyMode == 2) {
               Archery.gameState = 1;
               this.softKeyMode = 1;
            }

            if(this.softKeyMode == 3) {
               Archery.gameState = 1;
               this.canContinue = true;
               this.selected = -1;
               this.softKeyMode = 1;
            }
         }
      }

      // The sound prompt is excluded from the block above. Otherwise the '#' that declines sound
      // would set state 1 there and then be read again as a quit from the menu.
      if(keyCode == rightSoftKey || keyCode == '#') {
         if(Archery.gameState == 17) {
            Archery.soundEnabled = false;
            // Vibration may already be on, so its label is brought in line as the prompt closes.
            if(Archery.vibrationEnabled) {
               this.menuItems[5] = "Vibrate: On";
            }

            Archery.gameState = 1;
            this.softKeyMode = 1;
         }
      }

      // Accepting sound loads the clips before the menu appears.
      if(keyCode == leftSoftKey || keyCode == '*') {
         if(Archery.gameState == 17) {
            Archery.soundEnabled = true;
            this.preloadSounds();
            this.menuItems[4] = "Sound: On";
            if(Archery.vibrationEnabled) {
               this.menuItems[5] = "Vibrate: On";
            }

            Archery.gameState = 1;
            this.softKeyMode = 1;
         }
      }

      // Only in play does a press set fireHeld; keyReleased clears it in every state.
      if(Archery.gameState == 3) {
         if(keyCode == '5' || this.getGameAction(keyCode) == FIRE) {
            this.fireHeld = true;
         }
      }

      // Each choice resets every score slot and starts player 1's first turn. '5', like fire,
      // starts a one-player game.
      if(Archery.gameState == 2) {
         switch(keyCode) {
         case '1':
            this.playerCount = 1;
            this.currentPlayer = 1;
            this.clearScores();
            this.resetRound();
            break;
         case '2':
            this.playerCount = 2;
            this.currentPlayer = 1;
            this.clearScores();
            this.resetRound();
            break;
         case '3':
            this.playerCount = 3;
            this.currentPlayer = 1;
            this.clearScores();
            this.resetRound();
            break;
         case '4':
            this.playerCount = 4;
            this.currentPlayer = 1;
            this.clearScores();
            this.resetRound();
            break;
         case '5':
            this.playerCount = 1;
            this.currentPlayer = 1;
            this.clearScores();
            this.resetRound();
         }

         if(this.getGameAction(keyCode) == FIRE) {
            this.playerCount = 1;
            this.currentPlayer = 1;
            this.clearScores();
            this.resetRound();
         }
      }

      // Up wraps from the first entry to the last. With Continue available, -1 is the extra stop
      // above the first entry.
      if(this.getGameAction(keyCode) == UP || keyCode == '2') {
         if(Archery.gameState == 1) {
            --this.selected;
            if(!this.canContinue) {
               if(this.selected < 0) {
                  this.selected = this.menuItems.length - 1;
               }
            } else if(this.selected < -1) {
               this.selected = this.menuItems.length - 1;
            }
         }
      }

      // Down past the last entry wraps to the first, or to Continue when it is offered.
      if(this.getGameAction(keyCode) == DOWN || keyCode == '8') {
         if(Archery.gameState == 1) {
            ++this.selected;
            if(this.selected == this.menuItems.length) {
               if(!this.canContinue) {
                  this.selected = 0;
               } else {
                  this.selected = -1;
               }
            }
         }
      }

      // This block comes after the state-2 block, so the press that opens the player-count prompt
      // is not also read as a choice there.
      if(keyCode == '5' || this.getGameAction(keyCode) == FIRE) {
         if(Archery.gameState == 12) {
            Archery.gameState = 1;
            this.softKeyMode = 1;
         } else if(Archery.gameState == 1) {
            if(this.selected == 1) {
               Archery.gameState = 11;
               this.page = 0;
               this.softKeyMode = 2;
            }

            // A new game clears the wind choice and aim, and puts the arrow back at the archer,
            // before the player count is asked.
            if(this.selected == 0) {
               this.arrowX = this.archerX;
               Archery.gameState = 2;
               this.windChosen = false;
               this.angle = 0;
               this.softKeyMode = 2;
               this.fireHeld = false;
            } else if(this.selected == 6) {
               Archery.gameState = 20;
            }

            if(this.selected == 7) {
               Archery.quitRequested = true;
            } else if(this.selected == 4) {
               if(Archery.soundEnabled) {
                  Archery.soundEnabled = false;
                  this.menuItems[4] = "Sound: Off";
               } else {
                  Archery.soundEnabled = true;
                  this.menuItems[4] = "Sound: On";
                  this.preloadSounds();
               }
            } else if(this.selected == 5) {
               if(Archery.vibrationEnabled) {
                  Archery.vibrationEnabled = false;
                  this.menuItems[5] = "Vibrate: Off";
               } else {
                  Archery.vibrationEnabled = true;
                  this.menuItems[5] = "Vibrate: On";
               }
            } else if(this.selected == 3) {
               Archery.gameState = 12;
               this.softKeyMode = 2;
            } else if(this.selected == -1) {
               Archery.gameState = 3;
               this.softKeyMode = 3;
            } else if(this.selected == 2) {
               this.page = 0;
               this.scoresLoaded = false;
               Archery.gameState = 10;
               this.softKeyMode = 2;
            }
         } else if(Archery.gameState == 4 && this.gameOverTicks >= 30) {
            if(this.currentPlayer <= this.playerCount) {
               this.resetRound();
            } else {
               Archery.roundScore = this.bestScore;
               Archery.gameState = 13;
            }
         } else if(Archery.gameState != 3) {
            // With online scores loaded, the first press turns to them and the second returns to
            // the menu; without them, one press returns.
            if(Archery.gameState == 10) {
               // with online scores loaded the first press shows them
               if(this.scoresLoaded && this.page == 0) {
                  this.page = 1;
               } else {
                  Archery.gameState = 1;
                  this.page = 0;
                  this.softKeyMode = 1;
               }
            } else if(Archery.gameState == 11) {
               if(this.page < 5) {
                  ++this.page;
               } else {
                  Archery.gameState = 1;
                  this.page = 0;
                  this.softKeyMode = 1;
               }
            }
         }
      }

      // '0' restarts with the same number of players but clears the wind choice, so the wind is
      // picked again.
      if(Archery.gameState == 4 && this.gameOverTicks >= 30 && keyCode == '0') {
         if(this.currentPlayer > this.playerCount) {
            this.currentPlayer = 1;
            this.clearScores();
            this.windChosen = false;
            this.resetRound();
         }
      }

   }

   /**
    * Repeats are ignored; holding fire is tracked through fireHeld between keyPressed and
    * keyReleased.
    */
   public final void keyRepeated(int keyCode) {
   }

   public final void keyReleased(int keyCode) {
      if(keyCode == '5' || this.getGameAction(keyCode) == FIRE) {
         this.fireHeld = false;
      }

   }

   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }

   public final void pointerDragged(int x, int y) {
   }

   /**
    * Creates every Particle once, so spawning reuses objects instead of allocating during play.
    */
   private void initParticles() {
      for(int index = 0; index < 240; ++index) {
         this.particles[index] = new Particle();
      }

      this.particleCount = 0;
   }

   /**
    * Appends to the pool while there is room. The particle is given the current wind along with
    * position and colour.
    */
   private void spawnParticle(int x, int y, int color) {
      if(this.particleCount < 240) {
         this.particles[this.particleCount].spawn(x, y, color, this.wind);
         ++this.particleCount;
      } else {
         // pool is full: reuse a random slot
         int index = (Archery.random.nextInt() & 255) % 240;
         // The masked value is 0..255, and % 240 folds it into a slot; for example 250 gives slot
         // 10.
         this.particles[index].spawn(x, y, color, this.wind);
      }
   }

   /**
    * Each live particle is drawn as a filled circle that shrinks as its life runs down.
    */
   private void drawParticles(Graphics g) {
      for(int index = 0; index < this.particleCount; ++index) {
         Particle particle = this.particles[index];
         if(particle.life > 0) {
            // For example, life 6 gives size 8 and a 4 px circle.
            int size = particle.life + 2;
            g.setColor(particle.color);
            g.fillRoundRect(particle.x, particle.y, size >> 1, size >> 1, size >> 1, size >> 1);
         }
      }

   }

   // picks the soft key codes for known handset families, else by key names
   public final void detectSoftKeys() {
      // These defaults stay if no probe below matches.
      leftSoftKey = -6;
      rightSoftKey = -7;

      try {
         // The class exists only on one handset family, so finding it fixes that family's codes
         // and skips every other probe.
         Class.forName("com.siemens.mp.game.Light");
         leftSoftKey = -1;
         rightSoftKey = -4;
      } catch (ClassNotFoundException e) {
         try {
            // On another family, a key name containing "SOFT" for -21 picks -21 and -22; otherwise
            // that family's positive codes 21 and 22 are used.
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            if(this.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
               leftSoftKey = -21;
               rightSoftKey = -22;
               return;
            }

            leftSoftKey = 21;
            rightSoftKey = 22;
         } catch (ClassNotFoundException e1) {
            try {
               // Checks the key names of two common code pairs. The later check wins when both
               // match.
               if(this.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                  leftSoftKey = 21;
                  rightSoftKey = 22;
               }

               if(this.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                  leftSoftKey = -6;
                  rightSoftKey = -7;
               }
            } catch (Exception e2) {
               ;
            }

            // Scans every code from -127 to 126. Names containing "SOFT" with "1" set the left
            // key, with "2" the right, and later matches override earlier ones.
            for(int code = -127; code < 127; ++code) {
               try {
                  if(this.getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
                     if(this.getKeyName(code).indexOf("1") >= 0) {
                        leftSoftKey = code;
                     }

                     if(this.getKeyName(code).indexOf("2") >= 0) {
                        rightSoftKey = code;
                     }
                  }
               } catch (Exception e2) {
                  // a code with no name is skipped, keeping what was found so far
                  ;
               }
            }
         }
      }

   }

   /**
    * Loads the three effect clips in turn through playMidi. Each call closes the player the
    * previous one made, so only the last clip's player stays open.
    */
   private void preloadSounds() {
      if(Archery.soundEnabled) {
         this.playMidi("/res/sounds/gameover");

         while(!this.isMusicDone()) {
            ;
         }

         this.playMidi("/res/sounds/hit");

         while(!this.isMusicDone()) {
            ;
         }

         this.playMidi("/res/sounds/bull");

         while(!this.isMusicDone()) {
            ;
         }
      }

   }

   /**
    * Replaces the single shared player with one built from the resource name plus ".mid". The new
    * player is realized and prefetched but not started; playMusic starts it.
    */
   private void playMidi(String name) {
      if(this.player != null) {
         this.stopMusic();

         // Waits until the old player has left STARTED before closing it.
         while(this.player.getState() == Player.STARTED) {
            ;
         }

         this.player.close();
         this.player = null;
      }

      // Set before building, so only a failure below turns audio off.
      this.audioReady = true;

      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(name + ".mid"), "audio/midi");
         this.player.realize();
         this.player.prefetch();
      } catch (Exception e) {
         this.audioReady = false;
      }
   }

   /**
    * True when there is no usable player, or when it is in PREFETCHED, the state an MMAPI player
    * returns to after stopping or reaching the end of its media.
    */
   private boolean isMusicDone() {
      return !this.audioReady || this.player == null || this.player.getState() == Player.PREFETCHED;
   }

   /**
    * Starts the current player with the given loop count; 1 plays the clip once.
    */
   private void playMusic(int loopCount) {
      if(this.audioReady && this.player != null) {
         try {
            this.player.setLoopCount(loopCount);
            this.player.start();
         } catch (Exception e) {
            System.out.println(e);
         }
      }
   }

   /**
    * Stops only a player that is playing. An MMAPI player stopped this way falls back to
    * PREFETCHED.
    */
   public final void stopMusic() {
      if(this.audioReady && this.player != null) {
         if(this.player.getState() == Player.STARTED) {
            try {
               this.player.stop();
            } catch (Exception e) {
               System.out.println(e);
            }
         }
      }
   }
}
