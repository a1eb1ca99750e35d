/*
 * Runs a table-football minigame whose whole state lives in static fields. Key codes come in
 * through mapKeyToAction, which stores a command, and update spends each frame either on a running
 * wipe transition or on stepMode; draw renders the same mode. Modes are: 0 the match, 1 and 2
 * intro panels, 3 bet entry, 4 particle show, 5 a closing panel, 6 the stage dial and 7 a loading
 * screen. Modes are entered through setMode(int), wipes are started by setMode(byte, byte,
 * boolean), and detours through the loading screen go through queueMode. Slot 0 plays one match;
 * slot 1 plays nine rounds for money. saveGame and readSlot copy live fields to and from per-slot
 * arrays and one RMS record per slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// KickGame — the table-football minigame: screen modes, ball and rod physics,
// drawing of every screen and the two RMS save slots.

public final class KickGame {
  // ===== Pending key command (mapped to 700-707 by mapKeyToAction) =====
  public static final Random random = new Random();
  /**
   * Holds the last mapped command until a handler resets it. Scrolling, steering and bet keys are
   * not reset here, so they repeat on every frame while held. Level and stage keys are reset after
   * one step.
   */
  public static int pendingCommand = 0;
  /**
   * Reset by GameHost whenever a letter is deleted during name entry.
   */
  public static int idleTimer = 0;
  // ===== Scroll state for text panels =====
  private static int scrollOffset;
  /**
   * Pixels moved per frame by scrollUp and scrollDown.
   */
  private static int scrollStep = 2;
  /**
   * Written by drawTextPanel and by the mode 3 draw, then read by scrollDown. The scroll limit
   * therefore comes from the last frame drawn.
   */
  private static int contentHeight;
  // ===== Per-mode counters =====
  public static int frame = 0;
  // ===== Two save-slot booleans + current slot index =====
  public static boolean[] slotSaved = new boolean[2];
  /**
   * Either 0 or 1. It indexes every slot array and picks the store name in saveGame and readSlot.
   */
  private static int currentSlot;
  // ===== Current game mode =====
  public static int mode;
  // ===== Frame counter of the loading screen (mode 7) =====
  private static int timer;
  // pendingMode/pendingArg: mode and sub-state entered after the loading screen
  private static int pendingMode;
  /**
   * A value of -1 makes finishMode run the full setMode entry after loading. Any other value is
   * copied into subState and only the wipe is started.
   */
  private static int pendingArg;
  // ===== Slide animation of the stage selection =====
  private static int slideOffset;
  // ===== Bet adjustment state (held key accelerates the change) =====
  private static int betSpeed;
  /**
   * A held bet key adds betAccel to betSpeed on each frame, and maxBetSpeed caps it, so one frame
   * changes the bet by at most 1000.
   */
  private static int betAccel = 1;
  private static int maxBetSpeed = 2000;
  // Per-slot goal counts (player[0], opponent[1])
  private static int[][] slotWins = new int[2][2];
  // ===== Money, bet and round count of the second slot =====
  private static int targetScore = 0;
  /**
   * score is the current bet, which mode 3 keeps in 1..targetScore. count is the number of
   * finished rounds, and the ninth one leads to mode 4.
   */
  private static int score = 0;
  private static int count = 0;
  // Active level index + per-level tuning arrays
  private static int selectedLevel;
  /**
   * Indexed by selectedLevel. The opponent re-aims every levelLimits frames: every 10 frames on
   * level 0 and every 3 on level 2.
   */
  private static int[] levelLimits = {10, 6, 3};
  /**
   * A bet below 200 picks level 0, a bet below 1000 picks level 1, and any larger bet picks level
   * 2. The same rule is used in finishMode and in the mode 3 preview.
   */
  private static int[] levelThresholds = {200, 1000, 3000};
  // ===== Stage / sub-state =====
  private static int selectedSkin;
  /**
   * Compared with selectedSkin on frame 3 of the loading screen. loadSpriteSets(9) sets it to -1
   * so the next loading screen always loads the stage set.
   */
  private static int pendingSelection;
  /**
   * Sub-state of mode 0. advanceSubState cycles it 0 to 2 to 1 to 3 to 0. The ball only moves in
   * state 0; states 1 and 2 wait for command 700; state 3 passes on to 0 within one frame.
   */
  private static int subState;
  // ===== Table layout: rod x positions, rods, ball =====
  private static int[] lanePositions = {
    -116928, -83520, -50112, -16704, 16704, 50112, 83520, 116928
  };
  /**
   * Pixel offsets subtracted from table coordinates, so the table centre is drawn at (-cameraX,
   * -cameraY).
   */
  private static int cameraX, cameraY;
  /**
   * Vertical offsets of each figure on a rod, relative to the rod's laneScroll. resetMatch builds
   * them, and their lengths must equal laneCounts.
   */
  private static int[][] laneOffsets = new int[8][];
  private static int[] laneScroll = new int[8];
  /**
   * Set to 0 for the key-driven rods 0, 1, 3 and 5, and to 1 for the rods 2, 4, 6 and 7 that the
   * opponent logic moves.
   */
  private static int[] laneSide = new int[8];
  /**
   * laneState runs 0..4 and picks the figure frame 2 * laneState + laneSide. laneFlag is 1 while
   * the state climbs, 2 while it falls back, and 0 at rest.
   */
  private static int[] laneState = new int[8];
  private static int[] laneFlag = new int[8];
  /**
   * Largest absolute laneScroll per rod, so the outermost figure stays inside the walls.
   */
  private static int[] laneLimit = new int[8];
  /**
   * The side-0 and side-1 rods nearest ahead of the ball in its direction of travel. The opponent
   * aims with rightLane, and these two rods animate differently from the rest.
   */
  private static int leftLane, rightLane;
  /**
   * World units, with y pointing up. While bounceTimer is positive, stepMode slows the ball each
   * frame.
   */
  private static int ballX, ballY, velX, velY, bounceTimer;
  /**
   * Figures per rod, read by collision, opponent aiming and drawing.
   */
  private static int[] laneCounts = {1, 3, 3, 4, 4, 3, 3, 1};
  /**
   * Current steering speed per side. It grows in steps of 1024 up to plus or minus 5120, and each
   * frame it is added to every rod of that side.
   */
  private static int[] laneBoost = new int[2];
  /**
   * Only tuning[0] is read. It sets the speed loss per frame while bounceTimer is positive.
   */
  private static int[] tuning = {8, 120, 90};
  /**
   * Rod and figure of the last contact. A contact counts only when both differ from these values,
   * so one touch cannot bounce again on the next sub-steps. A sub-step with no contact sets both
   * to -1.
   */
  private static int lastLane = 0;
  private static int lastSlot = 0;
  private static int stepCounter;
  private static int lastDirection;
  /**
   * Rod x in pixels from the table centre, computed as 90 * x >> 17. For example, 116928 gives 80,
   * and -116928 gives -81 because the arithmetic shift rounds down.
   */
  private static int[] laneScreenX = {
    (90 * lanePositions[0]) >> 17, (90 * lanePositions[1]) >> 17,
    (90 * lanePositions[2]) >> 17, (90 * lanePositions[3]) >> 17,
    (90 * lanePositions[4]) >> 17, (90 * lanePositions[5]) >> 17,
    (90 * lanePositions[6]) >> 17, (90 * lanePositions[7]) >> 17
  };
  /**
   * Fill colour behind the table, one entry for each of the nine values of selectedSkin.
   */
  private static int[] backgroundColors = {
    14468512, 14459045, 10527452, 14536665, 14536665,
    13488094, 14207642, 10145496, 10192577
  };
  // ===== Height taken by the bottom bar sprite =====
  private static int barHeight;
  // ===== Transition state =====
  private static boolean transitioning = false;
  /**
   * transitionTimer counts 4 down to 0. pendingNextMode is a host state and pendingPrevMode is a
   * mode of this class; -1 in either means no change.
   */
  private static boolean transitionReverse = false;
  private static int transitionTimer;
  private static byte pendingNextMode;
  private static byte pendingPrevMode;
  // ===== Set while the ball bounces off a player =====
  private static boolean ballHit;
  // ===== Firework particles =====
  private static int particleCount = 0;
  /**
   * Fixed pool of 100 particles. spawnParticle ignores any request beyond that.
   */
  private static int[] particleX = new int[100];
  private static int[] particleY = new int[100];
  private static int[] particleType = new int[100];
  private static int[] particleLife = new int[100];
  private static int[] particleVelX = new int[100];
  private static int[] particleVelY = new int[100];
  // ===== Sine table, 0..90 degrees scaled by 1024 =====
  private static final int[] sineTable = {
    0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265,
    282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512,
    527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724,
    737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887,
    896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989,
    994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024
  };
  // ===== Save / load =====
  private static boolean[] slotHasData = new boolean[2];
  /**
   * Per-slot copies of live state. saveGame fills them, writeSlot and readSlot move them to and
   * from RMS, and loadMatch restores them.
   */
  private static int[] slotMode = new int[2];
  private static int[][] slotLanes = new int[2][8];
  private static int[] slotBallX = new int[2];
  private static int[] slotBallY = new int[2];
  private static int[] slotVelX = new int[2];
  private static int[] slotVelY = new int[2];
  private static int[][] slotWinsSaved = new int[2][2];
  /**
   * Money, bet and round count of slot 1 only.
   */
  private static int savedMoney = 0;
  private static int savedBet = 0;
  private static int savedRound = 0;
  private static int[] slotStates = new int[2];
  private static int[] slotLevels = new int[2];
  private static int[] slotSelections = new int[2];
  /**
   * Fields written or read for each slot. readSlot adds 1000 after a complete read, giving 1019
   * for slot 0 or 1022 for slot 1.
   */
  private static int[] saveWriteCount = new int[2];
  private static int[] loadReadCount = new int[2];

  /**
   * Does nothing; every member of this class is static.
   */
  public KickGame(final BP gc) {
  }

  // ===== Loads the sprite sets a screen needs =====
  public static void loadSpriteSets(final int screen) {
    // Screen 7 loads two sets from one file pair. Screen 9 loads nothing and only forces the next
    // loading screen to reload the stage sprites.
    switch (screen) {
      case 2: {
        SpriteRenderer.loadBackground("st.ani", "st.bgs", 1, 0, false);
        break;
      }
      case 7: {
        SpriteRenderer.loadBackground("z.ani", "z.bgs", 2, 0, false);
        SpriteRenderer.loadBackground("z.ani", "z.bgs", 3, 1, false);
        break;
      }
      case 9: {
        pendingSelection = -1;
        break;
      }
    }
  }

  // ===== Wraps the panel texts 45..60 of the given language to the panel's width =====
  public static void wrapPanelTexts(final int language) {
    // Panel text ids are offset by 45, the same offset that drawTextPanel and drawRoundInfo add.
    final short panelWidth = GameHost.boxWidth[1];
    for (int i = 0; i < 16; ++i) {
      GameHost.wrapGlyphs(i + 45, panelWidth, language);
    }
  }

  // ===== drawTextPanel: up to two texts in a scrollable panel, returns the y below them =====
  private static int drawTextPanel(final int n, final int n2, final Graphics graphics, final int length) {
    // The arguments n and n2 are text indexes, each offset by 45, and -1 skips one. length is
    // extra height kept below them for whatever the caller draws at the returned y. For example,
    // heights 40 and 20 with padding 4 and length 10 give 10 + 44 + 24 - 4 = 74, which a 100-pixel
    // panel centres at top + 13.
    final short panelX = GameHost.boxLeft[1];
    final short panelY = GameHost.boxTop[1];
    final short fullX = GameHost.boxWidth[1];
    final short fullY = GameHost.boxHeight[1];
    final short labelPadding = GameHost.boxRowGap[1];
    int cellX3 = length;
    int n8 = 0;
    int n9 = 0;
    if (n != -1) {
      n8 = GameHost.textHeight(n + 45) + labelPadding;
      cellX3 += n8;
    }
    if (n2 != -1) {
      n9 = GameHost.textHeight(n2 + 45) + labelPadding;
      cellX3 += n9;
    }
    // Padding sits only between items, so the one added after the last item is removed.
    cellX3 -= labelPadding;
    contentHeight = cellX3;
    // scrollOffset is never positive, so adding it moves the content upward inside the clipped
    // panel.
    if (cellX3 > fullY) {
      drawScrollBar(panelX, panelY, fullX, fullY, contentHeight, scrollOffset, graphics);
      graphics.setClip(0, panelY, 240, fullY);
      cellX3 = panelY + scrollOffset;
    } else {
      cellX3 = panelY + (fullY - cellX3) / 2;
    }
    if (n != -1) {
      GameHost.drawText(n + 45, 0, cellX3, graphics, 17);
      cellX3 += n8;
    }
    if (n2 != -1) {
      GameHost.drawText(n2 + 45, 0, cellX3, graphics, 17);
      cellX3 += n9;
    }
    if (contentHeight > fullY) {
      // Restores the full 240x320 clip for later drawing.
      graphics.setClip(0, 0, 240, 320);
    }
    return cellX3;
  }

  // ===== Master key handler: maps key codes to commands 700-707 =====
  public static void mapKeyToAction(final int command) {
    // Key 299 and key 304 both map to 700. Any code not listed is stored unchanged.
    int n = 0;
    switch (command) {
      case 299:
      case 304: {
        n = 700;
        break;
      }
      case 300: {
        n = 701;
        break;
      }
      case 301: {
        n = 702;
        break;
      }
      case 302: {
        n = 703;
        break;
      }
      case 303: {
        n = 704;
        break;
      }
      case 305: {
        n = 705;
        break;
      }
      case 308: {
        n = 706;
        break;
      }
      case 309: {
        n = 707;
        break;
      }
      default: {
        n = command;
        break;
      }
    }
    pendingCommand = n;
  }

  // ===== Key release: clear pending command =====
  public static void clearAction(final int n) {
    // The argument is ignored; any key release clears the command.
    KickGame.pendingCommand = 0;
  }

  // ===== Top-level per-frame update =====
  public static void update() {
    // After a wipe starts at timer 4, four calls count it down to 0 and the fifth applies the
    // pending host state and mode, so the change lands only once the bars have fully moved.
    if (transitioning) {
      if (transitionTimer <= 0) {
        transitioning = false;
        if (pendingNextMode != -1 && pendingNextMode != GameHost.gameState) {
          GameHost.changeState(pendingNextMode);
        }
        if (pendingPrevMode != -1 && pendingPrevMode != KickGame.mode) {
          setMode(pendingPrevMode);
        }
        pendingCommand = 0;
      }
      if (--transitionTimer < 0) {
        transitionTimer = 0;
      }
      GameHost.instance.repaint();
      return;
    }
    // Command 705 saves and hands control back to the host. The wipe starts only when mode is 0,
    // because setMode(byte, byte, boolean) needs that here.
    if (pendingCommand == 705 && KickGame.mode != 7) {
      saveGame();
      GameHost.enterPlayMode(true);
      if (KickGame.mode == 0) {
        GameHost.playMusicIfNeeded();
      }
      setMode((byte)2, (byte)-1, true);
      pendingCommand = 0;
      return;
    }
    stepMode();
  }

  // ===== Start a new game in a slot (opens the stage selection) =====
  public static void startMatch(final int slot) {
    // Marks the slot as holding a game so the next saveGame records it, then opens the stage dial.
    KickGame.currentSlot = slot;
    slotSaved[KickGame.currentSlot] = true;
    setMode(6);
  }

  // ===== Load: restore slot state into live fields + transition =====
  public static void loadMatch(final int slot) {
    scrollOffset = 0;
    pendingCommand = 0;
    KickGame.currentSlot = slot;
    // resetMatch first rebuilds rod sides and figure arrays, which the restored laneScroll relies
    // on. The random kick-off velocity it rolls is overwritten in mode 0.
    resetMatch();
    // Restored straight from the slot, without running any setMode entry.
    mode = slotMode[KickGame.currentSlot];
    selectedLevel = slotLevels[KickGame.currentSlot];
    selectedSkin = slotSelections[KickGame.currentSlot];
    switch (mode) {
      case 0: {
        subState = slotStates[KickGame.currentSlot];
        slotWins[KickGame.currentSlot][0] = slotWinsSaved[KickGame.currentSlot][0];
        slotWins[KickGame.currentSlot][1] = slotWinsSaved[KickGame.currentSlot][1];
        ballX = slotBallX[KickGame.currentSlot];
        ballY = slotBallY[KickGame.currentSlot];
        velX = slotVelX[KickGame.currentSlot];
        velY = slotVelY[KickGame.currentSlot];
        for (int i = 0; i < 8; ++i) {
          laneScroll[i] = slotLanes[KickGame.currentSlot][i];
        }
        break;
      }
    }
    // Only slot 1 carries money, bet and round count.
    if (KickGame.currentSlot == 1) {
      targetScore = savedMoney;
      score = savedBet;
      count = savedRound;
    }
    pendingCommand = 0;
    // Runs one step with the restored state. In mode 0 this sets the camera from the ball before
    // anything is drawn.
    stepMode();
    // The mode is assigned directly, so setMode's entry work (zeroing goals, resetting the bet) is
    // not redone. With a non-zero mode this setMode call meets neither of its conditions.
    if (KickGame.mode != 0) {
      setMode((byte)-1, (byte)KickGame.mode, false);
      return;
    }
    // Mode 0 resumes through the loading screen. Passing the saved subState makes finishMode keep
    // the goals and ball instead of starting a new match.
    queueMode(KickGame.mode, subState);
  }

  // ===== setMode: one-time entry handler per mode =====
  private static void setMode(final int mode) {
    // Each entry resets frame and scroll. Every entry path ends by clearing pendingCommand, so the
    // key that caused the change is not handled again in the new mode.
    KickGame.mode = mode;
    frame = 0;
    scrollOffset = 0;
    switch (mode) {
      // Zeroes the goals and sets sub-state 1, which resets the table again and saves. It then
      // runs one step for the camera and starts a wipe, since target mode 0 meets the wipe
      // condition.
      case 0: {
        slotWins[KickGame.currentSlot][0] = 0;
        slotWins[KickGame.currentSlot][1] = 0;
        resetMatch();
        setSubState(1);
        stepMode();
        setMode((byte)-1, (byte)0, false);
        break;
      }
      case 2: {
        // Each slot 1 run starts with 100 money at round 0.
        targetScore = 100;
        count = 0;
        break;
      }
      case 3: {
        if (count != 0) {
          GameHost.playMusicIfNeeded();
        }
        // The bet starts at all the money held and is saved at once.
        score = targetScore;
        saveGame();
        break;
      }
      case 4: {
        GameHost.playMusicIfNeeded();
        particleCount = 0;
        // One rocket is launched at x = 60..179 px, held as 8.8 fixed point, so 15360..45824, from
        // y 0 at the bottom edge.
        spawnParticle(0, (60 + randomInt(120)) << 8, 0, 0);
        saveGame();
        break;
      }
      case 5: {
        GameHost.playMusicIfNeeded();
        saveGame();
        break;
      }
      case 6: {
        slideOffset = 0;
        break;
      }
      case 7: {
        timer = 0;
        GameHost.playMusicIfNeeded();
        break;
      }
    }
    pendingCommand = 0;
  }

  // ===== Scroll handlers =====
  private static void scrollUp() {
    // An offset of 0 is the top of the content, so scrolling up moves the offset toward 0 and
    // stops there.
    scrollOffset += scrollStep;
    if (scrollOffset >= 0) {
      scrollOffset = 0;
    }
  }

  private static void scrollDown() {
    final short fullY = GameHost.boxHeight[1];
    // Stops at the offset where the content's bottom meets the panel's bottom. For example, 150
    // pixels of content in a 100-pixel panel stops at -50.
    scrollOffset -= scrollStep;
    if (scrollOffset <= -(contentHeight - fullY)) {
      scrollOffset = -(contentHeight - fullY);
    }
  }

  // ===== Master per-frame mode tick =====
  private static void stepMode() {
    ++frame;
    switch (mode) {
      case 0: {
        if (transitioning) {
          break;
        }
        // Cleared each frame and set on a contact, so the ball shows its hit frame only on the
        // frame of a bounce.
        ballHit = false;
        switch (subState) {
          case 0: {
            // Any command other than 701 or 702 zeroes the side-0 boost, so releasing the key
            // stops the rods at once.
            switch (pendingCommand) {
              case 701:
              case 702: {
                applySteer(0, pendingCommand);
                break;
              }
              default: {
                laneBoost[0] = 0;
                break;
              }
            }
            // the opponent only reconsiders its direction every few frames
            int n = 0;
            // On an aiming frame the opponent predicts where the ball will cross rod rightLane, y
            // + dx * velY / velX. For example, ball at (0, 0) with velocity (2048, 1024) and the
            // rod at 50112 gives 25056. It then heads for its figure closest to that y, but one
            // time in six it goes the other way. With velX 0 it stops.
            if (++stepCounter >= levelLimits[selectedLevel]) {
              stepCounter = 0;
              if (velX != 0) {
                final int n2 = ballY + (lanePositions[rightLane] - ballX) * velY / velX;
                // This start value is twice the wall distance, larger than any real gap, so the
                // first figure always becomes the first pick.
                int n3 = 177152;
                int n5 = 0;
                final int length = laneCounts[rightLane];
                for (int i = 0; i < length; ++i) {
                  final int n6 = n2 - (laneOffsets[rightLane][i] + laneScroll[rightLane]);
                  final int n7 = (n6 > 0) ? n6 : (-n6);
                  if (n7 < n3) {
                    n3 = n7;
                    n5 = i;
                  }
                }
                final int n9 = randomInt(6);
                final int n8 = n2 - (laneOffsets[rightLane][n5] + laneScroll[rightLane]);
                if (n8 > 0) {
                  n = ((n9 == 0) ? 702 : 701);
                }
                else {
                  n = ((n9 == 0) ? 701 : 702);
                }
              }
            }
            else {
              // Between aiming frames the last choice repeats, so steering keeps its boost.
              n = lastDirection;
            }
            switch (n) {
              case 701:
              case 702: {
                applySteer(1, n);
                break;
              }
              default: {
                laneBoost[1] = 0;
                break;
              }
            }
            lastDirection = n;
            final int n10 = tuning[0];
            // The speed is measured, cut by 8 * 10045 >> 10 = 78, held at 2048 or more, and the
            // velocity is scaled to the new speed with its direction kept.
            if (bounceTimer > 0) {
              final int n11 = bounceTimer = hypotApprox(velX, velY);
              bounceTimer -= n10 * 10045 >> 10;
              if (bounceTimer <= 2048) {
                bounceTimer = 2048;
              }
              velX = velX * bounceTimer / n11;
              velY = velY * bounceTimer / n11;
            }
            // the ball moves in four sub-steps per frame
            int n12 = velX >> 2;
            int n13 = velY >> 2;
            // The squared contact radius, 104857600, which still fits in an int.
            final int n14 = 10240 * 10240;
            int j = 0;
            while (true) {
              if (j >= 4) {
                // pick the rods the ball is heading towards
                if (velX > 0) {
                  leftLane = 5;
                  for (int k = 0; k < 8; ++k) {
                    if (laneSide[k] == 0 && ballX < lanePositions[k]) {
                      leftLane = k;
                      break;
                    }
                  }
                  rightLane = 7;
                  for (int k = 0; k < 8; ++k) {
                    if (laneSide[k] == 1 && ballX < lanePositions[k]) {
                      rightLane = k;
                      break;
                    }
                  }
                }
                else {
                  leftLane = 0;
                  for (int k = 7; k >= 0; --k) {
                    if (laneSide[k] == 0 && ballX > lanePositions[k]) {
                      leftLane = k;
                      break;
                    }
                  }
                  rightLane = 2;
                  for (int k = 7; k >= 0; --k) {
                    if (laneSide[k] == 1 && ballX > lanePositions[k]) {
                      rightLane = k;
                      break;
                    }
                  }
                }
                break;
              }
              ballX += n12;
              ballY += n13;
              int n15 = -1;
              // Rods are 33408 apart, so at most one lies within 10240 of the ball.
              for (int k = 0; k < 8; ++k) {
                final int n16 = ballX - lanePositions[k];
                final int n18 = (n16 > 0) ? n16 : (-n16);
                if (n18 <= 10240) {
                  n15 = k;
                  break;
                }
              }
              if (n15 >= 0) {
                final int n18 = laneSide[n15];
                int n19 = -1;
                // A side-0 rod reacts only to a ball more than 2560 left of it, and a side-1 rod
                // only to one more than 2560 right of it. Otherwise -2 rules out a hit and clears
                // the last contact.
                if (n18 == 0) {
                  if (ballX >= lanePositions[n15] - 2560) {
                    n19 = -2;
                  }
                }
                else if (ballX <= lanePositions[n15] + 2560) {
                  n19 = -2;
                }
                if (n19 == -1) {
                  final int length2 = laneCounts[n15];
                  final int n16 = ballX - lanePositions[n15];
                  final int n21 = ((n16 > 0) ? n16 : (-n16));
                  final int n22 = n21 * n21;
                  for (int l = 0; l < length2; ++l) {
                    final int n24 = ballY - (laneOffsets[n15][l] + laneScroll[n15]);
                    final int n25 = (n24 > 0) ? n24 : (-n24);
                    // Contact means both axis distances are within 10240 and the squared distance
                    // is within the squared radius.
                    if (n21 <= 10240 && n25 <= 10240 && n22 + n25 * n25 <= n14) {
                      n19 = l;
                      break;
                    }
                  }
                }
                final int n20 = n19;
                if (n20 >= 0) {
                  if (n15 != lastLane && n20 != lastSlot) {
                    // The new direction points x at the other side with a fixed 5120, and y at a
                    // quarter of the offset from the figure centre. For example, an offset of 8000
                    // gives (5120, 2000) with length 5713. A speed of 5632 then gives velX =
                    // 512000 / 5713 = 89, times 5632, over 100 = 5012, and velY = 1971.
                    final int n26 = (laneSide[n15] == 0) ? 5120 : (-5120);
                    final int n27 = (ballY - (laneOffsets[n15][n20] + laneScroll[n15])) / 4;
                    final int hypotApprox = hypotApprox(n26, n27);
                    final int hypotApprox2 = hypotApprox(velX, velY);
                    if (hypotApprox > 0) {
                      // A ball already moving the way the kick sends it gains 5 percent. Both
                      // cases hold the speed between 5632 and 8448.
                      if (velX > 0 && n26 > 0 || velX < 0 && n26 < 0) {
                        int n28 = hypotApprox2 * 105 / 100;
                        if (n28 > 8448) {
                          n28 = 8448;
                        }
                        if (n28 < 5632) {
                          n28 = 5632;
                        }
                        velX = n26 * 100 / hypotApprox * n28 / 100;
                        velY = n27 * 100 / hypotApprox * n28 / 100;
                      }
                      else {
                        int n29 = hypotApprox2;
                        if (n29 < 5632) {
                          n29 = 5632;
                        }
                        if (n29 > 8448) {
                          n29 = 8448;
                        }
                        velX = n26 * 100 / hypotApprox * n29 / 100;
                        velY = n27 * 100 / hypotApprox * n29 / 100;
                      }
                      n12 = velX >> 2;
                      n13 = velY >> 2;
                      ballHit = true;
                      final int n32 = n15;
                      // The hit rod starts its frame run, climbing from 0 if it was at rest.
                      laneFlag[n32] = 1;
                      if (laneState[n32] == 0) {
                        laneState[n32] = 1;
                      }
                      lastLane = n15;
                      lastSlot = n20;
                    }
                  }
                }
                else {
                  lastLane = -1;
                  lastSlot = -1;
                }
              }
              else {
                lastLane = -1;
                lastSlot = -1;
              }
              // 133632 is the end line and 5120 the ball radius. The goal mouth is y within 18432.
              // Bands out to 23552 act as posts and turn velY back toward the mouth. Beyond them
              // the ball bounces off the end wall at 128512, which is 133632 - 5120.
              if (ballX - 5120 < -133632) {
                if (ballY > 18432 && ballY < 23552) {
                  if (velY >= 0) {
                    velY = -velY;
                  }
                  else {
                    ballY = 18432;
                  }
                }
                else if (ballY < -18432 && ballY > -23552) {
                  if (velY <= 0) {
                    velY = -velY;
                  }
                  else {
                    ballY = -18432;
                  }
                }
                else if (ballY > 18432 || ballY < -18432) {
                  ballX = -128512;
                  velX = -velX;
                  n12 = -n12;
                }
                // A goal needs the ball wholly past the line. A ball out on the left counts for
                // the opponent, index 1, and leaving the loop keeps it still.
                if (ballX + 5120 < -133632) {
                  velX = 0;
                  velY = 0;
                  bounceTimer = 0;
                  ++slotWins[currentSlot][1];
                  // In sub-state 0 this moves to sub-state 2, which saves the new goal count.
                  advanceSubState();
                  break;
                }
              }
              else if (ballX + 5120 > 133632) {
                if (ballY > 18432 && ballY < 23552) {
                  if (velY >= 0) {
                    velY = -velY;
                  }
                  else {
                    ballY = 18432;
                  }
                }
                else if (ballY < -18432 && ballY > -23552) {
                  if (velY <= 0) {
                    velY = -velY;
                  }
                  else {
                    ballY = -18432;
                  }
                }
                else if (ballY > 18432 || ballY < -18432) {
                  ballX = 128512;
                  velX = -velX;
                  n12 = -n12;
                }
                if (ballX - 5120 > 133632) {
                  velX = 0;
                  velY = 0;
                  bounceTimer = 0;
                  ++slotWins[currentSlot][0];
                  advanceSubState();
                  break;
                }
              }
              // The side walls sit at 88576. A touching ball is moved back to 83456 and its
              // vertical direction flipped.
              if (ballY - 5120 < -88576) {
                ballY = -83456;
                velY = -velY;
                n13 = -n13;
              }
              else if (ballY + 5120 > 88576) {
                ballY = 83456;
                velY = -velY;
                n13 = -n13;
              }
              ++j;
            }
            // Rods other than leftLane and rightLane climb to state 4 and hold there. Each of
            // those two, once flagged, climbs to 4, falls back to 0 and rests until hit again.
            for (int m = 0; m < 8; ++m) {
              if (m != leftLane && m != rightLane) {
                laneFlag[m] = 1;
                if (laneState[m] != 4) {
                  ++laneState[m];
                }
              }
              else if (laneFlag[m] == 1) {
                if (laneState[m] == 4) {
                  laneFlag[m] = 2;
                  --laneState[m];
                }
                else {
                  ++laneState[m];
                }
              }
              else if (laneFlag[m] == 2) {
                if (laneState[m] == 0) {
                  laneFlag[m] = 0;
                }
                else {
                  --laneState[m];
                }
              }
            }
            break;
          }
          case 1: {
            switch (KickGame.pendingCommand) {
              case 700: {
                advanceSubState();
                break;
              }
            }
            break;
          }
          case 2: {
            switch (KickGame.pendingCommand) {
              case 700: {
                advanceSubState();
                break;
              }
            }
            break;
          }
          case 3: {
            // Moves to sub-state 0 within the same frame, so play resumes as soon as the kick-off
            // panel is closed.
            advanceSubState();
            break;
          }
        }
        // The view is 240 px wide in a world of ±155 px, so cameraX stays in -155..-85. A ball at 0
        // gives -120 and sits at screen centre.
        cameraX = -120 + ((90 * ballX) >> 17);
        if (cameraX < -155) {
          cameraX = -155;
        }
        else if (cameraX + 240 > 155) {
          cameraX = -85;
        }
        // barHeight is refreshed from SpriteRenderer data only once set 5 group 2 is loaded.
        // Otherwise it keeps the 16 set by resetMatch, and it is made non-negative either way.
        if (SpriteRenderer.frameOffsets[5] != null && SpriteRenderer.frameOffsets[5][2] != null) {
          final short n34 = SpriteRenderer.frameOffsets[5][2][0];
          barHeight = SpriteRenderer.frameFlags[5][n34];
        }
        barHeight = ((barHeight > 0) ? barHeight : (-barHeight));
        // The visible height is 320 - barHeight. Vertical scrolling is needed only when barHeight
        // is 152 or more; at 16 the whole world fits and cameraY is -152.
        if (85 > 160 - barHeight / 2) {
          cameraY = -(320 - barHeight) / 2 - ((90 * ballY) >> 17);
          if (cameraY < -85) {
            cameraY = -85;
          }
          else if (cameraY + 320 - barHeight > 85) {
            cameraY = -235 + barHeight;
          }
        }
        else {
          cameraY = -(320 - barHeight) / 2;
        }
        break;
      }
      case 1: {
        switch (pendingCommand) {
          case 700: {
            finishMode();
            break;
          }
          case 701: {
            scrollUp();
            break;
          }
          case 702: {
            scrollDown();
            break;
          }
          case 703: {
            // Level wraps 0..2 in both directions, and the command is cleared so each press moves
            // it once.
            if (--selectedLevel < 0) {
              selectedLevel = 2;
            }
            pendingCommand = 0;
            break;
          }
          case 704: {
            if (++selectedLevel >= 3) {
              selectedLevel = 0;
            }
            pendingCommand = 0;
            break;
          }
        }
        break;
      }
      case 2: {
        switch (pendingCommand) {
          case 700: {
            finishMode();
            break;
          }
          case 701: {
            scrollUp();
            break;
          }
          case 702: {
            scrollDown();
            break;
          }
        }
        break;
      }
      case 3: {
        switch (pendingCommand) {
          case 700: {
            finishMode();
            break;
          }
          case 701: {
            scrollUp();
            break;
          }
          case 702: {
            scrollDown();
            break;
          }
          case 703: {
            // Turning the key's direction first zeroes betSpeed. From 0 the first frame subtracts
            // 1, the next six frames change nothing, and from -8 on each frame adds betSpeed / 2:
            // -4, -4, -5 and so on. The bet never drops below 1.
            if ((betSpeed -= betAccel) > 0) {
              betSpeed = 0;
            }
            if (betSpeed < -maxBetSpeed) {
              betSpeed = -maxBetSpeed;
            }
            if (betSpeed == -1) {
              --score;
            }
            else if (betSpeed <= -8) {
              score += betSpeed / 2;
            }
            if (score < 1) {
              score = 1;
            }
            break;
          }
          case 704: {
            // The upward mirror of the decrease: 1, then a pause, then betSpeed / 2 per frame,
            // never above the money held.
            if ((betSpeed += betAccel) < 0) {
              betSpeed = 0;
            }
            if (betSpeed > maxBetSpeed) {
              betSpeed = maxBetSpeed;
            }
            if (betSpeed == 1) {
              ++score;
            }
            else if (betSpeed >= 8) {
              score += betSpeed / 2;
            }
            if (score > targetScore) {
              score = targetScore;
            }
            break;
          }
          default: {
            // Any other command, including no key, resets the acceleration.
            betSpeed = 0;
            break;
          }
        }
        break;
      }
      case 4: {
        // A new rocket is launched every 13 frames.
        if (frame % 13 == 0) {
          spawnParticle(0, (60 + randomInt(120)) << 8, 0, 0);
        }
        // The bound is read again each pass, so particles added this frame are also moved this
        // frame.
        for (int i = 0; i < particleCount; ++i) {
          // Each spark leaves a trail particle at its current position.
          if (particleType[i] == 1) {
            spawnParticle(2, particleX[i], particleY[i], i);
          }
          particleX[i] += particleVelX[i];
          particleY[i] += particleVelY[i];
          if (particleType[i] != 2) {
            // Gravity pulls rockets and sparks down 180 per frame; trails drift without it.
            particleVelY[i] -= 180;
          }
          --particleLife[i];
          // A particle is removed when its life runs out or it leaves the bottom or a side. A
          // rocket bursts into 15 sparks as it goes.
          if (particleLife[i] <= 0 || particleY[i] < 0 || particleX[i] < 0 || particleX[i] > 61440) {
            if (particleType[i] == 0) {
              for (int i2 = 0; i2 < 15; ++i2) {
                spawnParticle(1, particleX[i], particleY[i], i2);
              }
            }
            // The last particle is copied into the gap and i steps back so the copied one is
            // handled. With only one particle left the count just drops.
            if (particleCount > 1) {
              particleType[i] = particleType[particleCount - 1];
              particleX[i] = particleX[particleCount - 1];
              particleY[i] = particleY[particleCount - 1];
              particleVelX[i] = particleVelX[particleCount - 1];
              particleVelY[i] = particleVelY[particleCount - 1];
              particleLife[i] = particleLife[particleCount - 1];
              --i;
            }
            --particleCount;
          }
        }
        switch (pendingCommand) {
          case 700: {
            finishMode();
            break;
          }
        }
        break;
      }
      case 5: {
        switch (pendingCommand) {
          case 700: {
            finishMode();
            break;
          }
          case 701: {
            scrollUp();
            break;
          }
          case 702: {
            scrollDown();
            break;
          }
        }
        break;
      }
      case 6: {
        // The slide runs five frames toward 0, and commands are discarded until it ends.
        if (slideOffset < 0) {
          ++slideOffset;
        }
        else if (slideOffset > 0) {
          --slideOffset;
        }
        if (slideOffset != 0) {
          pendingCommand = 0;
          break;
        }
        switch (pendingCommand) {
          case 700: {
            finishMode();
            break;
          }
          case 703: {
            if (--selectedSkin < 0) {
              selectedSkin = 8;
            }
            // Starting the slide a full card spacing off makes the cards glide into their new
            // places, using the offset applied in drawLevelSelect.
            slideOffset = -5;
            pendingCommand = 0;
            break;
          }
          case 704: {
            if (++selectedSkin >= 9) {
              selectedSkin = 0;
            }
            slideOffset = 5;
            pendingCommand = 0;
            break;
          }
        }
        break;
      }
      case 7: {
        // The stage sprites load on frame 3 and the mode ends on frame 6; draw shows the same six
        // steps as progress.
        if (++timer >= 6) {
          finishMode();
        }
        else if (timer == 3 && selectedSkin != pendingSelection) {
          final int n35 = selectedSkin / 3;
          final int n36 = selectedSkin % 3;
          SpriteRenderer.loadBackground("st" + n35 + ".ani", "st" + n35 + ".bgs", 5, n36, false);
        }
        GameHost.instance.repaint();
        break;
      }
    }
  }

  // ===== Cancel / finish current mode =====
  private static void finishMode() {
    switch (mode) {
      case 0: {
        switch (currentSlot) {
          case 0: {
            // Slot 0 plays one match. Clearing the saved flag and saving marks the slot empty
            // before returning to the host.
            slotSaved[currentSlot] = false;
            saveGame();
            GameHost.enterSetup();
            GameHost.playMusicIfNeeded();
            setMode((byte)2, (byte)-1, true);
            break;
          }
          case 1: {
            int n;
            // A side-0 win adds the bet, and anything else subtracts it. For example, 100 money
            // with a lost bet of 100 leaves 0, which leads to mode 5.
            if (slotWins[currentSlot][0] > slotWins[currentSlot][1]) {
              n = score;
            }
            else {
              n = -score;
            }
            targetScore += n;
            if (targetScore <= 0) {
              setMode((byte)-1, (byte)5, true);
              break;
            }
            // After the ninth finished round the run goes to mode 4; otherwise it returns to mode
            // 3 for the next bet.
            if (++count >= 9) {
              setMode((byte)-1, (byte)4, true);
              break;
            }
            setMode((byte)-1, (byte)3, true);
            break;
          }
        }
        pendingCommand = 0;
        break;
      }
      case 1: {
        queueMode(0, -1);
        break;
      }
      case 2: {
        setMode(3);
        break;
      }
      case 3: {
        // For example, a bet of 500 gives level 1, so the opponent re-aims every 6 frames.
        if (score < levelThresholds[0]) {
          selectedLevel = 0;
        }
        else if (score < levelThresholds[1]) {
          selectedLevel = 1;
        }
        else {
          selectedLevel = 2;
        }
        queueMode(0, -1);
        break;
      }
      case 4: {
        slotSaved[currentSlot] = false;
        saveGame();
        // Hands the final money to the host.
        GameHost.recordScore(targetScore);
        break;
      }
      case 5: {
        slotSaved[currentSlot] = false;
        saveGame();
        GameHost.enterSetup();
        break;
      }
      case 6: {
        switch (currentSlot) {
          // Slot 0 continues to the level choice, slot 1 to the money intro.
          case 0: {
            setMode(1);
            break;
          }
          case 1: {
            setMode(2);
            break;
          }
        }
        break;
      }
      case 7: {
        pendingCommand = 0;
        // A value of -1 runs the full entry. Otherwise the restored sub-state is set directly and
        // only the wipe is started, so the goals survive.
        if (pendingArg == -1) {
          setMode(pendingMode);
        }
        else {
          KickGame.mode = pendingMode;
          subState = pendingArg;
          setMode((byte)-1, (byte)pendingMode, false);
        }
        GameHost.playMusicIfNeeded();
        break;
      }
    }
  }

  // ===== Master per-frame draw =====
  public static void draw(final Graphics graphics) {
    if (transitioning) {
      drawScene(graphics);
      int transStep;
      if (!transitionReverse) {
        transStep = 4 - transitionTimer;
      }
      else {
        transStep = transitionTimer;
      }
      // The step runs 0..4, so the slide runs 0..160. At 0 the two white bars cover all 320 rows;
      // at 4 both have zero height. At step 2 the bars are 80 rows on top and 81 at the bottom.
      // Forward opens, reverse closes.
      final int transSlide = transStep * 160 / 4;
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, 240, 160 - transSlide);
      graphics.fillRect(0, 160 + transSlide, 240, 160 - transSlide + 1);
      return;
    }
    // The menu modes share one background. The stage dial draws its own top bar.
    if (mode != 0 && mode != 7) {
      GameHost.drawBackground(false, graphics);
      if (mode != 6) {
        GameHost.drawTopBar(0, 4, graphics);
      }
    }
    switch (mode) {
      case 0: {
        drawScene(graphics);
        break;
      }
      case 1: {
        final Graphics n3 = graphics;
        final short n4 = SpriteRenderer.frameOffsets[1][6][0];
        final short b = SpriteRenderer.frameIds[1][n4];
        // Panel text 45 followed by the level text, with room kept below for the frame drawn last.
        // The arrows sit half a text height up from the returned y, beside the level line.
        final int cellY = drawTextPanel(0, 1 + selectedLevel, n3, b);
        final int n5 = 2 + GameHost.textHeight(46 + selectedLevel) / 2;
        final short leftX = GameHost.boxLeft[1];
        final short fullX = GameHost.boxWidth[1];
        SpriteRenderer.drawSprite(0, GameHost.menuIcons[0], leftX, cellY - n5, 6, n3);
        SpriteRenderer.drawSprite(0, GameHost.menuIcons[1], leftX + fullX, cellY - n5, 10, n3);
        SpriteRenderer.drawFrame(1, 6, 0, 120, cellY, 0, n3);
        break;
      }
      case 2: {
        drawTextPanel(7, -1, graphics, 0);
        break;
      }
      case 3: {
        final Graphics n6 = graphics;
        final short cellX = GameHost.boxLeft[1];
        final short cellY = GameHost.boxTop[1];
        final short fullX = GameHost.boxWidth[1];
        final short fullY = GameHost.boxHeight[1];
        final short labelPadding = GameHost.boxRowGap[1];
        final short n7 = SpriteRenderer.frameOffsets[1][6][0];
        final short b2 = SpriteRenderer.frameIds[1][n7];
        final byte b3 = GameHost.fontHeight[0];
        final int responseHeight = GameHost.textHeight(50) + labelPadding;
        final int length = GameHost.textHeight(51) + labelPadding;
        // Total height: frame, two texts, and five font lines with four gaps for the round and bet
        // labels.
        final int n14 = (b2 + responseHeight + length) + (b3 * 5 + labelPadding * 4);
        contentHeight = n14;
        int n17;
        if (n14 <= fullY) {
          n17 = cellY + (fullY - n14) / 2;
        }
        else {
          drawScrollBar(cellX, cellY, fullX, fullY, contentHeight, scrollOffset, n6);
          n6.setClip(0, cellY, 240, fullY);
          n17 = cellY + scrollOffset;
        }
        // Shows the round as count + 1 out of 9.
        GameHost.drawLabel(55, " " + (count + 1) + "/" + 9, -1, 0, 0, n17, cellX, cellY, fullX, fullY, n6, 17);
        n17 += 2 * (b3 + labelPadding);
        GameHost.drawText(50, 0, n17, n6, 17);
        final int verticalAlignment = n17 + responseHeight;
        // Each arrow is hidden when the bet is at that limit: 1 on the left, all the money on the
        // right.
        if (score != 1) {
          SpriteRenderer.drawSprite(0, GameHost.menuIcons[0], cellX, verticalAlignment + b3 / 2 - 1, 6, n6);
        }
        if (score != targetScore) {
          SpriteRenderer.drawSprite(0, GameHost.menuIcons[1], cellX + fullX, verticalAlignment + b3 / 2 - 1, 10, n6);
        }
        GameHost.drawLabel(-1, "" + score + "/" + targetScore, -1, 0, 0, verticalAlignment, cellX, cellY, fullX, fullY, n6, 17);
        final int n20 = verticalAlignment + 2 * (b3 + labelPadding);
        GameHost.drawText(51, 0, n20, n6, 17);
        final int n21 = n20 + length;
        int n23;
        // Shows the level that finishMode will pick from the current bet.
        if (score < levelThresholds[0]) {
          n23 = 0;
        }
        else if (score < levelThresholds[1]) {
          n23 = 1;
        }
        else {
          n23 = 2;
        }
        GameHost.drawText(n23 + 46, 0, n21, n6, 17);
        SpriteRenderer.drawFrame(1, 6, 0, 120, n21 + (b3 + labelPadding), 0, n6);
        if (contentHeight > fullY) {
          n6.setClip(0, 0, 240, 320);
        }
        break;
      }
      case 4: {
        final Graphics n24 = graphics;
        drawParticles(graphics);
        final short cellX2 = GameHost.boxLeft[1];
        final short cellY2 = GameHost.boxTop[1];
        final short fullX2 = GameHost.boxWidth[1];
        final short fullY2 = GameHost.boxHeight[1];
        final short labelPadding2 = GameHost.boxRowGap[1];
        final byte b4 = GameHost.fontHeight[0];
        final int n28 = GameHost.textHeight(53) + labelPadding2;
        // Text 53 and the money are centred as one block in the panel.
        final int n34 = cellY2 + (fullY2 - (n28 + b4)) / 2;
        GameHost.drawWavyText(53, 0, n34, n24, 17);
        GameHost.drawWavyLabel(-1, "" + targetScore + " ", 60, 0, 0, n34 + n28, cellX2, cellY2, fullX2, fullY2, n24, 17);
        break;
      }
      case 5: {
        drawTextPanel(9, -1, graphics, 0);
        break;
      }
      case 6: {
        drawLevelSelect(graphics);
        break;
      }
      case 7: {
        final Graphics n35 = graphics;
        GameHost.drawBackground(false, n35);
        // Shows timer out of the six loading steps.
        GameHost.drawProgressBar(timer, 6, 7, 132, 118, 8, n35);
        break;
      }
    }
  }

  // ===== Reset table, rods and ball for a new kick-off =====
  public static void resetMatch() {
    // Side 0 holds rods 0, 1, 3 and 5, alternating with side 1 except at the ends.
    laneSide[5] = 0;
    laneSide[3] = 0;
    laneSide[1] = 0;
    laneSide[0] = 0;
    laneSide[7] = 1;
    laneSide[6] = 1;
    laneSide[4] = 1;
    laneSide[2] = 1;
    cameraX = -120;
    cameraY = -160;
    ballX = 0;
    ballY = 0;
    // The ball starts at the centre with x speed plus or minus 2048 and y speed 1024, -1024 or 0,
    // giving six starts of equal chance.
    switch (randomInt(6)) {
      case 0: {
        velX = 2048;
        velY = 1024;
        break;
      }
      case 1: {
        velX = 2048;
        velY = -1024;
        break;
      }
      case 2: {
        velX = 2048;
        velY = 0;
        break;
      }
      case 3: {
        velX = -2048;
        velY = 1024;
        break;
      }
      case 4: {
        velX = -2048;
        velY = -1024;
        break;
      }
      case 5: {
        velX = -2048;
        velY = 0;
        break;
      }
    }
    leftLane = 3;
    rightLane = 4;
    laneOffsets[0] = new int[1];
    laneOffsets[7] = new int[1];
    laneOffsets[0][0] = 0;
    laneOffsets[7][0] = 0;
    laneLimit[7] = 44288;
    laneLimit[0] = 44288;
    laneOffsets[1] = new int[3];
    laneOffsets[6] = new int[3];
    for (int i = 0; i < 3; ++i) {
      // Three figures sit at -44288, 0 and 44288. The limit of 88576 - 44288 - 10240 = 34048 stops
      // the outer figure 10240 short of the wall.
      laneOffsets[1][i] = laneOffsets[6][i] = (i - 1) * 44288;
    }
    laneLimit[1] = laneLimit[6] = 88576 - laneOffsets[1][2] - 10240;
    laneOffsets[2] = new int[3];
    laneOffsets[5] = new int[3];
    for (int i = 0; i < 3; ++i) {
      laneOffsets[2][i] = laneOffsets[5][i] = (i - 1) * 44288;
    }
    laneLimit[2] = laneLimit[5] = 88576 - laneOffsets[2][2] - 10240;
    laneOffsets[3] = new int[4];
    laneOffsets[4] = new int[4];
    for (int i = 0; i < 4; ++i) {
      // Four figures sit at -59788, -19929, 19930 and 59789, giving a limit of 88576 - 59789 -
      // 10240 = 18547.
      laneOffsets[3][i] = laneOffsets[4][i] = i * 39859 - 59788;
    }
    laneLimit[3] = laneLimit[4] = 88576 - laneOffsets[3][3] - 10240;
    for (int i = 0; i < 8; ++i) {
      laneScroll[i] = 0;
    }
    for (int j = 0; j < 8; ++j) {
      // Only the two centre rods, 3 and 4, start at rest; every other rod starts at state 4.
      if (j != leftLane && j != rightLane) {
        laneState[j] = 4;
        laneFlag[j] = 1;
      }
      else {
        laneState[j] = 0;
        laneFlag[j] = 0;
      }
    }
    barHeight = 16;
  }

  // ===== Steer: move all rods of one side =====
  private static void applySteer(final int side, final int n2) {
    // Pushing against the current boost zeroes it for one frame. Holding the key then builds 1024,
    // 2048 and so on up to 5120 per frame, and all rods of the side move together within plus or
    // minus laneLimit.
    switch (n2) {
      case 701: {
        if (laneBoost[side] < 0) {
          laneBoost[side] = 0;
        }
        else {
          laneBoost[side] += 1024;
          if (laneBoost[side] > 5120) {
            laneBoost[side] = 5120;
          }
        }
        for (int i = 0; i < 8; ++i) {
          if (laneSide[i] == side) {
            laneScroll[i] += laneBoost[side];
            if (laneScroll[i] > laneLimit[i]) {
              laneScroll[i] = laneLimit[i];
            }
          }
        }
        break;
      }
      case 702: {
        if (laneBoost[side] > 0) {
          laneBoost[side] = 0;
        }
        else {
          laneBoost[side] -= 1024;
          if (laneBoost[side] < -5120) {
            laneBoost[side] = -5120;
          }
        }
        for (int i = 0; i < 8; ++i) {
          if (laneSide[i] == side) {
            laneScroll[i] += laneBoost[side];
            if (laneScroll[i] < -laneLimit[i]) {
              laneScroll[i] = -laneLimit[i];
            }
          }
        }
        break;
      }
    }
  }

  // ===== Trigger one wipe transition =====
  public static void setMode(final byte b, final byte b2, final boolean b3) {
    // Acts only when entering or leaving mode 0; every other call does nothing. During the wipe
    // the host is held in state 3, and update applies the pending host state and mode when the
    // timer runs out.
    if (b2 == 0 || mode == 0) {
      GameHost.changeState((byte)3);
      transitioning = true;
      transitionReverse = b3;
      transitionTimer = 4;
      pendingNextMode = b;
      pendingPrevMode = b2;
    }
  }

  // ===== Queue a mode after the loading screen =====
  private static void queueMode(final int pendingMode, final int pendingArg) {
    // Mode 7 counts six frames before finishMode enters the queued mode.
    KickGame.pendingMode = pendingMode;
    KickGame.pendingArg = pendingArg;
    setMode(7);
  }

  // ===== Set sub-state cursor =====
  private static void setSubState(final int subState) {
    KickGame.subState = subState;
    // Sub-state 1 starts a fresh kick-off. Every change is saved, which stores goals and ball
    // position.
    switch (subState) {
      case 1: {
        resetMatch();
        break;
      }
    }
    saveGame();
    pendingCommand = 0;
  }

  // ===== advanceSubState: cycle play / kick-off / goal / restart phase =====
  private static void advanceSubState() {
    switch (subState) {
      case 0: {
        setSubState(2);
        break;
      }
      case 1: {
        // A match ends when either side reaches 3 goals. For example, at 3-1 the kick-off panel
        // leads to finishMode instead of play.
        if (slotWins[currentSlot][0] != 3 && slotWins[currentSlot][1] != 3) {
          setSubState(3);
          break;
        }
        finishMode();
        break;
      }
      case 2: {
        setSubState(1);
        break;
      }
      case 3: {
        setSubState(0);
        break;
      }
    }
    pendingCommand = 0;
  }

  // ===== drawScene: table scene (background, rods, players, ball, HUD) =====
  private static void drawScene(final Graphics graphics) {
    final Graphics n = graphics;
    // Top-left corner of the playing area in pixels: 133632 maps to 91 and 88576 to 60 under 90 *
    // v >> 17.
    final int n2 = -91 - cameraX;
    final int n3 = -60 - cameraY;
    n.setColor(backgroundColors[selectedSkin]);
    n.fillRect(0, 0, 240, 320);
    for (int i = 0; i < 8; ++i) {
      final int n6 = laneScreenX[i] - cameraX;
      // Drawn 60 pixels below the table centre for side 0 and 60 above for side 1.
      final int n7 = -cameraY + ((laneSide[i] == 0) ? 60 : (-60));
      // Rods whose 22 px half-width lies fully off the 240 px screen are skipped.
      if (n6 + 22 >= 0 && n6 - 22 <= 240) {
        SpriteRenderer.drawFrame(1, 1, (laneSide[i] == 0) ? 2 : 1, n6, n7, 2, n);
      }
    }
    final int tableX = -cameraX;
    final int tableY = -cameraY;
    SpriteRenderer.drawFrame(5, 0, 0, tableX, tableY, 2, n);
    n.setColor(312324);
    // Fills the 183 by 121 playing area and an 8 by 32 recess at each end line.
    n.fillRect(tableX - 91, tableY - 60, 183, 121);
    n.fillRect(tableX - 91 - 8, tableY - 16, 8, 32);
    n.fillRect(tableX + 91, tableY - 16, 8, 32);
    SpriteRenderer.drawFrame(5, 1, 0, tableX, tableY, 2, n);
    final int n8 = ((90 * ballX) >> 17) - cameraX;
    // Negated because world y points up and screen y points down.
    final int n9 = -((90 * ballY) >> 17) - cameraY;
    n.setClip(n2 - 6, n3, 195, 121);
    n.setClip(0, 0, 240, 320);
    SpriteRenderer.drawFrame(1, 2, ballHit ? 1 : 0, n8, n9, 2, n);
    SpriteRenderer.drawFrame(5, 1, 1, tableX, tableY, 2, n);
    n.setClip(n2, n3, 183, 121);
    n.setColor(255);
    n.setClip(0, 0, 240, 320);
    n.setColor(255);
    for (int j = 0; j < 8; ++j) {
      final int n10 = laneScreenX[j] - cameraX;
      if (n10 + 22 >= 0 && n10 - 22 <= 240) {
        SpriteRenderer.drawFrame(1, 1, 0, n10, -cameraY, 2, n);
      }
    }
    for (int k = 0; k < 8; ++k) {
      final int length = laneCounts[k];
      final int n11 = laneScreenX[k] - cameraX;
      if (n11 + 22 >= 0 && n11 - 22 <= 240) {
        for (int l = 0; l < length; ++l) {
          final int n12 = -((90 * (laneOffsets[k][l] + laneScroll[k])) >> 17) - cameraY;
          // Set 2 or 3 by side, frame 2 * laneState + laneSide, so laneState must stay within
          // 0..4.
          SpriteRenderer.drawFrame(2 + laneSide[k], 2 * laneState[k] + laneSide[k], 0, n11, n12, 2, n);
        }
      }
    }
    for (int n13 = 0; n13 < 8; ++n13) {
      final int n14 = laneScreenX[n13] - cameraX;
      if (n14 + 22 >= 0 && n14 - 22 <= 240) {
        // One stop at each rod end, offset by 88576 - laneLimit, so the stops travel with the rod.
        SpriteRenderer.drawFrame(1, 3, 0, n14, -((90 * (laneScroll[n13] + 88576 - laneLimit[n13])) >> 17) - cameraY, 2, n);
        SpriteRenderer.drawFrame(1, 3, 0, n14, -((90 * (laneScroll[n13] - 88576 + laneLimit[n13])) >> 17) - cameraY, 2, n);
      }
    }
    final Graphics n15 = graphics;
    final short n16 = SpriteRenderer.frameOffsets[5][2][0];
    final short b = SpriteRenderer.frameSizes[5][n16];
    // One more tile than fits, so the bar covers all 240 px. The frame width must be above 0.
    final int tiles = 1 + 240 / b;
    for (int n17 = 0; n17 < tiles; ++n17) {
      SpriteRenderer.drawFrame(5, 2, 0, n17 * b, 320, 0, n15);
    }
    SpriteRenderer.drawFrame(5, 2, 1, 0, 320, 0, n15);
    SpriteRenderer.drawFrame(5, 2, 2, 120, 320, 0, n15);
    SpriteRenderer.drawFrame(5, 2, 3, 240, 320, 0, n15);
    switch (subState) {
      case 1: {
        SpriteRenderer.drawFrame(5, 3, 0, 0, 320, 0, n15);
        break;
      }
      case 2: {
        SpriteRenderer.drawFrame(5, 3, 0, 0, 320, 0, n15);
        break;
      }
    }
    SpriteRenderer.drawFrame(5, 4, 0, 240, 320, 0, n15);
    SpriteRenderer.drawFrame(1, 4, slotWins[currentSlot][0], 120, 320, 0, n15);
    SpriteRenderer.drawFrame(1, 5, slotWins[currentSlot][1], 120, 320, 0, n15);
    switch (subState) {
      case 1: {
        final Graphics n18 = graphics;
        if (slotWins[currentSlot][0] != 3 && slotWins[currentSlot][1] != 3) {
          if (slotWins[currentSlot][0] == 0 && slotWins[currentSlot][1] == 0) {
            drawRoundInfo(11, n18);
            break;
          }
          drawRoundInfo(-1, n18);
          break;
        }
        drawRoundInfo(12, n18);
        break;
      }
      case 2: {
        final Graphics n19 = graphics;
        final short n20 = GameHost.boxTop[1];
        final short n21 = GameHost.boxHeight[1];
        // The frame and its height follow the half of the table the ball finished in: frame 2 for
        // the left, frame 1 for the right.
        final short n22 = SpriteRenderer.frameOffsets[1][6][(ballX < 0) ? 2 : 1];
        final short b2 = SpriteRenderer.frameIds[1][n22];
        final int n23 = GameHost.textHeight(59);
        final int n24 = n20 + (n21 - n23 - b2) / 2;
        GameHost.drawText(59, 0, n24, n19, 17);
        SpriteRenderer.drawFrame(1, 6, (ballX < 0) ? 2 : 1, 120, n24 + n23, 0, n19);
        break;
      }
    }
  }

  // ===== drawRoundInfo: optional text, "score" label and the goal count =====
  private static void drawRoundInfo(final int n, final Graphics graphics) {
    final short n3 = GameHost.boxLeft[1];
    final short n4 = GameHost.boxTop[1];
    final short fullX = GameHost.boxWidth[1];
    final short fullY = GameHost.boxHeight[1];
    final short labelPadding = GameHost.boxRowGap[1];
    final short n6 = SpriteRenderer.frameOffsets[1][6][0];
    final short b = SpriteRenderer.frameIds[1][n6];
    int n11 = b;
    int splitX = 0;
    final byte b2 = GameHost.fontHeight[0];
    // Text indexes are offset by 45. Index 11 is shown at the first kick-off and 12 when a side
    // has reached 3.
    if (n != -1) {
      splitX = GameHost.textHeight(n + 45) + (labelPadding + b2);
      n11 += splitX;
    }
    final int labelHeight = GameHost.textHeight(58) + labelPadding;
    // The whole block is centred: optional text, text 58, one font line for the score, and the
    // frame height.
    int verticalAlignment = n4 + (fullY - ((n11 + labelHeight) + b2)) / 2;
    if (n != -1) {
      GameHost.drawText(n + 45, 0, verticalAlignment, graphics, 17);
      verticalAlignment += splitX;
    }
    GameHost.drawText(58, 0, verticalAlignment, graphics, 17);
    verticalAlignment += labelHeight;
    GameHost.drawLabel(-1, " " + slotWins[currentSlot][0] + "-" + slotWins[currentSlot][1], -1, 0, 0, verticalAlignment, n3, n4, fullX, fullY, graphics, 17);
    SpriteRenderer.drawFrame(1, 6, 0, 120, verticalAlignment + (b2 + labelPadding), 0, graphics);
  }

  // ===== Scroll bar: thin rail + thumb =====
  private static void drawScrollBar(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Graphics graphics) {
    // A 4-pixel rail sits 2 pixels right of the panel. Its thumb is h * h / content long and
    // starts -offset * h / content below the top. For example, a 100-pixel panel with 200 of
    // content at offset -50 draws a 50-pixel thumb starting 25 down.
    graphics.setColor(255, 255, 255);
    graphics.fillRect(n + n3 + 2, n2, 4, n4);
    graphics.setColor(68, 70, 252);
    graphics.drawRect(n + n3 + 2 - 1, n2 - 1, 5, n4 + 1);
    graphics.setColor(68, 70, 252);
    final int n8 = n4 * n4 / n5;
    graphics.fillRect(n + n3 + 2 - 2 + 3, n2 + 1 - n6 * n4 / n5, 2, n8 - 1);
  }

  // ===== drawLevelSelect: dial of 9 stage cards =====
  private static void drawLevelSelect(final Graphics graphics) {
    final short cellX = GameHost.boxLeft[1];
    final short cellY = GameHost.boxTop[1];
    final short fullX = GameHost.boxWidth[1];
    final short fullY = GameHost.boxHeight[1];
    final short b = SpriteRenderer.offsets[0][15];
    final int n = GameHost.textHeight(49) + 2 * GameHost.fontHeight[0];
    int verticalAlignment = cellY + (fullY - (b + n)) / 2;
    GameHost.drawTextBox(49, 0, verticalAlignment, cellX, cellY, fullX, fullY, graphics, 17);
    verticalAlignment += n;
    final short d = SpriteRenderer.sizes[0][15];
    final int colWidth = d / 2;
    // This is the number of cards on each side. With a width of 30 the spacing is 45 and n2 = 1 +
    // (1 + 5) / 2 = 4, giving nine cards.
    final int n2 = 1 + (1 + 240 / (d + colWidth)) / 2;
    // Stage indexes wrap around 0..8 so the dial reads as a ring.
    final short leftX = SpriteRenderer.offsets[0][15 + selectedSkin];
    for (int n4 = -n2; n4 <= n2; ++n4) {
      int n3 = selectedSkin + n4;
      if (n3 >= 9) {
        n3 -= 9;
      }
      else if (n3 < 0) {
        n3 += 9;
      }
      int n5 = n4 * (d + colWidth);
      if (slideOffset != 0) {
        n5 += slideOffset * (d + colWidth) / 5;
      }
      SpriteRenderer.drawSprite(0, n3 + 15, n5 + 120, verticalAlignment, 17, graphics);
      // The centre card gets the darker double border only once the slide has settled.
      if (slideOffset == 0 && n4 == 0) {
        graphics.setColor(68, 70, 252);
      }
      else {
        graphics.setColor(168, 170, 255);
      }
      graphics.drawRect(120 - d / 2 - 5 + n5, verticalAlignment - 5, d + 10 - 1, leftX + 10 - 1);
      if (slideOffset == 0 && n4 == 0) {
        graphics.drawRect(120 - d / 2 - 5 + n5 - 1, verticalAlignment - 5 - 1, d + 10 + 1, leftX + 10 + 1);
      }
    }
    // The bottom bar is drawn only once the slide has settled.
    if (slideOffset == 0) {
      GameHost.drawBottomBar(0, 1, graphics);
      GameHost.drawTopBar(0, 4, graphics);
    }
    else {
      GameHost.drawTopBar(-1, 4, graphics);
    }
  }

  // ===== Firework particles (0=rocket, 1=spark, 2=trail) =====
  private static void spawnParticle(final int n, final int n2, final int n3, final int n4) {
    // Positions use 8.8 fixed point with y counting up from the bottom edge.
    if (particleCount >= 100) {
      return;
    }
    particleType[particleCount] = n;
    particleX[particleCount] = n2;
    particleY[particleCount] = n3;
    switch (n) {
      case 0: {
        particleVelX[particleCount] = 0;
        // Rockets rise at 2880..5759 per frame and last 8 frames.
        particleVelY[particleCount] = 2880 + randomInt(2880);
        particleLife[particleCount] = 8;
        break;
      }
      case 1: {
        // The 15 sparks are spread 24 degrees apart plus up to 23 degrees of jitter. sin(a - 90)
        // is -cos(a), so spark 0 with no jitter flies straight left at its full speed.
        final int n5 = n4 * 360 / 15 + randomInt(24);
        final int speed = 720 + randomInt(720);
        particleVelX[particleCount] = sin(n5 - 90) * speed >> 10;
        particleVelY[particleCount] = sin(n5) * speed >> 10;
        particleLife[particleCount] = 10;
        break;
      }
      case 2: {
        // Trails drift 180 left per frame for 5 frames.
        particleVelX[particleCount] = -180;
        particleVelY[particleCount] = 0;
        particleLife[particleCount] = 5;
        break;
      }
    }
    ++particleCount;
  }

  private static void drawParticles(final Graphics graphics) {
    for (int i = 0; i < particleCount; ++i) {
      // Particles use 8.8 fixed point. x runs 0..61440, which is 0..240 px, and y counts up from
      // the bottom edge.
      final int n = particleX[i] >> 8;
      final int n2 = 320 - (particleY[i] >> 8);
      SpriteRenderer.drawFrame(1, 7, particleType[i], n, n2, 0, graphics);
    }
  }

  // ===== randomInt: bounded random =====
  private static int randomInt(final int n) {
    // Gives 0..n-1, and n must be positive.
    return Math.abs(random.nextInt() % n);
  }

  // sin: degrees in, result scaled by 1024
  public static final int sin(final int n) {

    // A single wrap handles inputs from -360 to 719. For example, 100 degrees reads table[80] =
    // 1008, and 200 degrees gives -table[20] = -350.
    int angle = n;
    if (angle < 0) {
      angle += 360;
    } else if (angle >= 360) {
      angle -= 360;
    }
    if (angle < 90) {
      return sineTable[angle];
    }
    if (angle < 180) {
      return sineTable[180 - angle];
    }
    if (angle < 270) {
      return -sineTable[angle - 180];
    }
    return -sineTable[360 - angle];
  }

  // ===== hypotApprox: integer approximation of the vector length =====
  private static final int hypotApprox(final int n, final int n2) {
    final int n3 = (n < 0) ? (-n) : n;
    final int n4 = (n2 < 0) ? (-n2) : n2;
    // Computes about 0.96 times the larger part plus 0.40 times the smaller. For example, (2048,
    // 1024) gives (4028416 + 834560) >> 11 = 2374.
    return ((n3 - n4 > 0) ? (n3 * 1967 + n4 * 815) : (n4 * 1967 + n3 * 815)) >> 11;
  }

  // ===== saveGame: copy live state into the slot and write it to RMS =====
  public static void saveGame() {
    // The slot counts as holding data only while slotSaved is set. finishMode clears that flag
    // when a run ends.
    slotHasData[currentSlot] = slotSaved[currentSlot];
    slotMode[currentSlot] = (byte)mode;
    slotLevels[currentSlot] = selectedLevel;
    slotSelections[currentSlot] = selectedSkin;
    // Ball, rods and goals are copied only in mode 0; other modes keep the last copies.
    switch (mode) {
      case 0: {
        slotStates[currentSlot] = subState;
        slotWinsSaved[currentSlot][0] = slotWins[currentSlot][0];
        slotWinsSaved[currentSlot][1] = slotWins[currentSlot][1];
        slotBallX[currentSlot] = ballX;
        slotBallY[currentSlot] = ballY;
        slotVelX[currentSlot] = velX;
        slotVelY[currentSlot] = velY;
        for (int i = 0; i < 8; ++i) {
          slotLanes[currentSlot][i] = laneScroll[i];
        }
        break;
      }
    }
    if (currentSlot == 1) {
      savedMoney = targetScore;
      savedBet = score;
      savedRound = count;
    }
    // Lets the host refresh its continue entries from the new slot state.
    GameHost.updateContinueCells();
    final int saveSlot = currentSlot;
    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    // Any exception is swallowed and the store closed. One thrown after deleteRecord leaves the
    // store empty until the next save.
    RecordStore open = null;
    try {
      writeSlot(dataOutputStream, saveSlot);
      open = RecordStore.openRecordStore((saveSlot == 0 ? "kick1" : "kick2"), true);
      // Each store keeps one record. The newest id (next id - 1) is deleted before adding, so
      // readSlot reads next id - 1.
      if (open.getNumRecords() != 0) {
        open.deleteRecord(open.getNextRecordID() - 1);
      }
      final byte[] byteArray = byteArrayOutputStream.toByteArray();
      open.addRecord(byteArray, 0, byteArray.length);
      open.closeRecordStore();
      dataOutputStream.close();
      byteArrayOutputStream.close();
    }
    catch (Exception ex) {
      try {
        open.closeRecordStore();
      }
      catch (Exception ignored) {
      }
    }
    GameHost.instance.repaint();
  }

  /**
   * The layout is one boolean then 18 ints, 73 bytes, with saveWriteCount ending at 19. Slot 1
   * adds 3 ints for 85 bytes and a count of 22. The order must match readSlot.
   */
  private static void writeSlot(final DataOutputStream dataOutputStream, final int n) {
    // The count restarts on each write. Any exception is swallowed, so a short count marks how far
    // the write got.
    saveWriteCount[n] = 0;
    try {
      dataOutputStream.writeBoolean(slotHasData[n]);
      ++saveWriteCount[n];
      dataOutputStream.writeInt(slotMode[n]);
      ++saveWriteCount[n];
      dataOutputStream.writeInt(slotLevels[n]);
      ++saveWriteCount[n];
      dataOutputStream.writeInt(slotSelections[n]);
      ++saveWriteCount[n];
      dataOutputStream.writeInt(slotStates[n]);
      ++saveWriteCount[n];
      dataOutputStream.writeInt(slotWinsSaved[n][0]);
      ++saveWriteCount[n];
      dataOutputStream.writeInt(slotWinsSaved[n][1]);
      ++saveWriteCount[n];
      dataOutputStream.writeInt(slotBallX[n]);
      ++saveWriteCount[n];
      dataOutputStream.writeInt(slotBallY[n]);
      ++saveWriteCount[n];
      dataOutputStream.writeInt(slotVelX[n]);
      ++saveWriteCount[n];
      dataOutputStream.writeInt(slotVelY[n]);
      ++saveWriteCount[n];
      for (int i = 0; i < 8; ++i) {
        dataOutputStream.writeInt(slotLanes[n][i]);
        ++saveWriteCount[n];
      }
      if (n == 1) {
        dataOutputStream.writeInt(savedMoney);
        ++saveWriteCount[n];
        dataOutputStream.writeInt(savedBet);
        ++saveWriteCount[n];
        dataOutputStream.writeInt(savedRound);
        ++saveWriteCount[n];
      }
    }
    catch (Exception ex) {
    }
  }

  // ===== readSlot: read RMS record into the slot =====
  public static void readSlot(final int n) {
    // With no record the slot arrays are left unchanged. If the store cannot be read, array stays
    // null, the stream constructor throws and the catch leaves the fields as they were.
    ByteArrayInputStream source = null;
    byte[] array = null;
    DataInputStream dataInputStream = null;
    try {
      final RecordStore open = RecordStore.openRecordStore((n == 0 ? "kick1" : "kick2"), true);
      if (open.getNumRecords() == 0) {
        open.closeRecordStore();
        return;
      }
      array = open.getRecord(open.getNextRecordID() - 1);
      open.closeRecordStore();
    }
    catch (Exception ex) {
    }
    try {
      source = new ByteArrayInputStream(array);
      dataInputStream = new DataInputStream(source);
      loadReadCount[n] = 0;
      slotHasData[n] = dataInputStream.readBoolean();
      ++loadReadCount[n];
      // The in-memory flag follows the stored one, so an empty slot stays empty after startup.
      slotSaved[n] = slotHasData[n];
      slotMode[n] = dataInputStream.readInt();
      ++loadReadCount[n];
      slotLevels[n] = dataInputStream.readInt();
      ++loadReadCount[n];
      slotSelections[n] = dataInputStream.readInt();
      ++loadReadCount[n];
      slotStates[n] = dataInputStream.readInt();
      ++loadReadCount[n];
      slotWinsSaved[n][0] = dataInputStream.readInt();
      ++loadReadCount[n];
      slotWinsSaved[n][1] = dataInputStream.readInt();
      ++loadReadCount[n];
      slotBallX[n] = dataInputStream.readInt();
      ++loadReadCount[n];
      slotBallY[n] = dataInputStream.readInt();
      ++loadReadCount[n];
      slotVelX[n] = dataInputStream.readInt();
      ++loadReadCount[n];
      slotVelY[n] = dataInputStream.readInt();
      ++loadReadCount[n];
      for (int i = 0; i < 8; ++i) {
        slotLanes[n][i] = dataInputStream.readInt();
        ++loadReadCount[n];
      }
      if (n == 1) {
        savedMoney = dataInputStream.readInt();
        ++loadReadCount[n];
        savedBet = dataInputStream.readInt();
        ++loadReadCount[n];
        savedRound = dataInputStream.readInt();
        ++loadReadCount[n];
      }
      dataInputStream.close();
      source.close();
      // Reached only after every field has been read.
      loadReadCount[n] += 1000;
    }
    catch (Exception ex2) {
    }
    GameHost.instance.repaint();
  }
}
