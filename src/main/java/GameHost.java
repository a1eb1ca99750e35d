/*
 * The canvas that runs the whole game: it owns the state machine in gameState (splash, loading
 * bar, menus, play), and hands state 3 input, ticks and painting to KickGame. Menus, their boxes
 * and decorations come from the shorts of a parameter resource. Text comes from bitmap fonts and
 * per-language glyph strings in a resource file, which are loaded in stages. keyPressed and
 * keyReleased only latch a key; update and onActionReleased turn it into menu actions, and
 * updateTick advances scrolling, name entry and the wait for a score-submission answer once per
 * tick. Settings and the five best scores are kept in one record of the "kicker" record store, and
 * MIDI music, vibration and a background request thread for score submission are driven from here
 * as well.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and shared with KickGame and SpriteRenderer through static calls. The
 * constructor stores the one canvas in instance, and the background request thread reaches it
 * through setResponse.
 */
public final class GameHost extends FullCanvas
{

    /**
     * Created and started in the constructor with this canvas as its argument.
     */
    private static GameThread loopThread = null;

    public static BP midlet;

    public static GameHost instance;

    private static KickGame screens = null;

    private static String versionText;

    private static String vendorText;

    private static boolean musicOn = false;

    private static boolean vibrationOn = true;

    private static boolean effectsOn = true;

    /**
     * Index of the chosen language, saved with the settings. -1 means none has been chosen, and in
     * that case loadMenus puts the language menu on top when there is more than one language.
     */
    private static int languageIndex = -1;

    /**
     * readParams appends the digit 0 to this path, so the parameters are read from "/p0".
     */
    private static String PARAMS_FILE_NAME = "/p";

    /**
     * Progress value drawn by the loading bar in state 1, out of a total of 10.
     */
    static int loadingProgress = 0;

    /**
     * Maps a font selector to a font index. Menu cells whose value is 10000 or more use
     * stepTable[value - 10000], and readFontImages gives spacing 0 to fonts whose entry is 1 and
     * -1 to the others.
     */
    private static int[] stepTable = {0, 1, 0};

    // letters cycled through by each phone key during name entry
    private static String[] keyLetters = {".,-?\u00bf!\u00a1@:;/()1", "ABC\u0104\u0106\u00c0\u00c2\u00c4\u00c1\u00c72",
            "DEF\u0118\u00c9\u00c8\u00cb\u00ca3", "GHI\u00ce\u00cf\u00cd\u00cc4", "JKL\u01415",
            "MNO\u0143\u00d3\u00d1\u00d4\u00d6\u00d26", "PQRS\u015a7", "TUV\u00da\u00d9\u00db\u00dc8",
            "WXYZ\u017b\u01799", "+0", "*", " #"};

    /**
     * Parallel to keyLetters and keyDigits: the position of the pending key code in this array
     * picks the letter row and the digit. The digit entries stay raw codes because mapKey leaves
     * digits unmapped during text entry.
     */
    private static int[] keyCodes = {
            KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5,
            KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_NUM0,
            KEY_STAR, KEY_POUND};

    private static String keyDigits[] = {
            "1", "2", "3", "4", "5", "6", "7", "8",
            "9", "0", "*", "#"};

    /**
     * Key held during name entry. It is set from the mapped key in update and reset to -1000 on
     * release, so -1000 means nothing is held.
     */
    private static int pendingKey = -1000;

    /**
     * Consecutive ticks the current letter key has been held. 0 marks the first tick of a press,
     * and at 12 the letter is replaced by the key's digit.
     */
    private static int repeatFrames = 0;

    /**
     * Consecutive ticks the clear key has been seen. Once this passes 12, the whole name is wiped.
     */
    private static int holdFrames = 0;

    /**
     * Ticks since the last letter key. When it reaches exactly 12, the letter cycle ends, so the
     * next press of the same key starts a new letter instead of changing the last one.
     */
    private static int idleFrames = 1000;

    private static int lastKeyCode = 0;

    private static StringBuffer nameBuffer = new StringBuffer("");

    /**
     * Insertion point in nameBuffer, from 0 to its length. New letters are accepted only while
     * both the caret and the length are below 10.
     */
    private static int caretPos = 0;

    private static int letterIndex = 0;

    private static char currentLetter;

    /**
     * -1 after exit, 0 splash layout, 1 loading bar, 2 menus, 3 play. paint, update and
     * updateTick all branch on this value.
     */
    public static byte gameState = -1;

    /**
     * These eight key codes are compared with the absolute key code, so a soft or navigation key
     * maps the same way whether the device reports it as negative or positive.
     */
    private static int leftSoftKey = Math.abs(-6);

    private static int rightSoftKey = Math.abs(-7);

    private static int clearKey = Math.abs(-8);

    private static int fireKey = Math.abs(-5);

    private static int upKey = Math.abs(-1);

    private static int downKey = Math.abs(-2);

    private static int leftKey = Math.abs(-3);

    private static int rightKey = Math.abs(-4);

    /**
     * Raw code of the latched key. keyPressed writes it only while keyPressFlag is clear, and
     * onCommand and the reset paths set it back to 0.
     */
    private static int pressedKey = 0;

    /**
     * Press latch. Once set, later presses are ignored until something clears it, such as
     * enterPlayMode, enterSetup, showNotify or the sending-screen tick.
     */
    static boolean keyPressFlag = false;

    static boolean keyReleaseFlag = false;

    private static long tickCounter = 0L;

    /**
     * Recomputed at the start of every updateTick call. It is true only in menu state when the
     * top menu has type 70.
     */
    private static boolean textEntryActive = false;

    private static short iconSelected;

    private static short iconNormal;

    private static short iconCursor;

    /**
     * Four sprite ids from the parameters, picked by index in drawBottomBar. Entries 0 and 1 form
     * one arrow pair and entries 2 and 3 another.
     */
    public static short menuIcons[] = new short[4];

    /**
     * Scroll step for text boxes while a direction is held. It grows by one per tick up to 16 and
     * returns to 0 on release.
     */
    private static short dragSpeed = 0;

    private static boolean leftHeld = false;

    private static boolean rightHeld = false;

    /**
     * Ticks left before the held direction acts again. Starting at 1 delays the first move by one
     * tick, and list menus reload it with 4 after each step.
     */
    private static int moveDelay = 0;

    private static short iconOn;

    private static short iconOff;

    private static short iconMax;

    private static short groupCount;

    /**
     * Decoration sprites per group: count, sprite id, position and frame. paint draws the group
     * named by the menu's menuGroups entry behind the menu, and the loading bar draws group 1.
     */
    private static short[] groupSpriteCounts;

    private static short[][] groupSprites;

    private static short[][] groupSpriteX;

    private static short[][] groupSpriteY;

    private static short[][] groupSpriteAnchors;

    private static short boxCount;

    /**
     * Menu boxes in screen pixels. Each menu names its box through menuBoxes.
     */
    public static short[] boxLeft;

    public static short[] boxTop;

    public static short[] boxWidth;

    public static short[] boxHeight;

    /**
     * Bit value 2 in a box's flags centres short text-box content vertically. The whole value is
     * also passed on as the text anchor.
     */
    private static short boxFlags[];

    /**
     * Gap in pixels added after every row of a menu that uses this box.
     */
    public static short boxRowGap[];

    private static short keyPairCount;

    /**
     * Pairs of soft-key icon sprite ids, one pair per entry. drawMenuBar hands them to drawTopBar
     * for the left and right corners.
     */
    private static short leftKeyIcons[];

    private static short rightKeyIcons[];

    private static short menuCount;

    /**
     * Horizontal marquee offset of a label that is wider than its box. It stays between 0 and box
     * width minus label width.
     */
    private static short scrollOffset;

    /**
     * Marquee step per tick. It ramps from 0 to 3 and drops back to 0 at each end of the run.
     */
    private static short accelStep;

    /**
     * The pixel width of the label under the cursor, set by updateLabelWidth; it is compared
     * with the box width to decide whether to scroll.
     */
    private static int labelWidth = 0;

    /**
     * The seven slot fields are menu indices read from the parameters. Each names the menu reached
     * by a fixed flow: start, options, language choice, more games, exit.
     */
    private static short languageSlot;

    private static short firstLanguageSlot;

    private static short soundSlot;

    private static short playSlot;

    private static short optionsSlot;

    private static short moreSlot;

    private static short exitSlot;

    /**
     * One entry per menu for each menu* array. Types below 50 are selectable lists; 50 and above
     * are text boxes. Several values have their own handling: 54/55 link screens, 56 the sending
     * screen, 60 the score table, 70 name entry, 80 pages.
     */
    private static short[] menuTypes;

    private static short[] menuBackgrounds;

    private static short[] menuGroups;

    private static short[] menuBoxes;

    private static short[] menuKeyPairs;

    /**
     * Vertical scroll of the menu content, 0 or negative. paint clamps it each frame, and pushMenu
     * resets it.
     */
    private static short[] menuScrolls;

    /**
     * Total content height in pixels, summed by updateMenuHeights from row heights plus spacing.
     */
    private static short[] menuHeights;

    private static short[] menuCursors;

    /**
     * Action run by the back key for the menu. The sending screen also uses it as the menu to show
     * on failure.
     */
    private static short[] menuBackActions;

    private static short[] menuCellCounts;

    /**
     * Per cell: a text id, or 10000 plus a font selector for a row with no text of its own.
     * Actions below 100 push the menu with that index; larger values are commands handled in
     * onCommand.
     */
    private static short[][] cellValues;

    private static short[][] cellActions;

    private static boolean[][] cellEnabled;

    /**
     * Images from the "/mg" resource, one per link entry. Their count becomes urlCount, and a
     * failed load disables the more-games entries.
     */
    private static Image[] moreGameImages;

    private static boolean moreGamesAvailable = true;

    /**
     * Application properties WAP-1 to WAP-5, upper-cased, or null where the property is absent.
     */
    public static String[] wapUrls;

    private static String[] moreGamesUrls;

    /**
     * Set just before exitGame when the link command is chosen, so the code outside this class can
     * act after shutdown.
     */
    public static boolean wapRequested = false;

    public static int selectedUrlIndex = 0;

    private static int urlCount = 0;

    private static short stackDepth;

    /**
     * Menu stack of fixed size 10. stackDepth is the number of entries in use, and popped slots
     * are set to -1.
     */
    private static short menuStack[];

    private static boolean scrollReset = false;

    /**
     * Ticks spent waiting for the submission answer. After 150 the wait gives up and the failure
     * menu is shown.
     */
    private static int waitCounter;

    /**
     * Index of the splash layout drawn in state 0.
     */
    static int screenId = 0;

    static long lastStateTime = 0L;

    /**
     * Splash images and per-layout tables filled by loadSplash: background colour, part count,
     * image index per part, position and the anchor passed to drawImage.
     */
    private static Image[] spriteImages;

    public static byte spriteCount;

    public static short[] spriteHeaders;

    private static int[] spriteBgColors;

    private static byte[] spriteFrameCounts;

    private static byte[][] spriteFrameParts;

    private static short[][] partX;

    private static short[][] partY;

    private static short[][] partFlip;

    private static String playerName = "PLAYER";

    /**
     * Best five names and scores, highest first. recordScore keeps this order when it inserts a
     * new score.
     */
    private static String highScoreNames[] = new String[5];

    private static int highScores[] = new int[5];

    private static int highScoreIndex;

    /**
     * Volume steps run up to 5. playMidi sets the VolumeControl level to 20 times the step, so 5
     * gives 100 and 1 gives 20.
     */
    private static byte maxVolume = 5;

    private static byte volumeLevel = 5;

    private static Player player = null;

    /**
     * Cleared by exitGame.
     */
    public static boolean running = true;

    /**
     * Set by showNotify and consumed by pauseGame, so pauseGame acts once per return to view.
     */
    boolean wasShown;

    /**
     * While true, update ignores every key but KEY_NUM8, and paint draws the help panel on top of
     * everything.
     */
    private static boolean helpOpen = false;

    private static boolean musicAllowed = true;

    /**
     * Scratch shared by measureText and the label drawers: the string to measure, and the glyph
     * indices it produced. At most 32 glyphs are kept.
     */
    private static StringBuffer textBuffer = new StringBuffer();

    private static byte[] charBuffer = new byte[32];

    private static int charCount = 0;

    /**
     * Font used by the last measureText call. drawLabel and drawWavyLabel read it to draw the
     * glyphs from charBuffer.
     */
    private static int currentFontIndex = 0;

    /**
     * Indexed [language][text id][line][glyph]. Glyph values of 0 and above index fontImages, and
     * a negative value v means accented glyph -v-1.
     */
    private static byte[][][][] textGlyphs;

    private static byte[] fontSpacing;

    private static byte[] fontPadding;

    /**
     * Per font, the characters of its plain glyphs in ascending order, searched by binary search.
     * fontCharsSecondary holds the accented characters the same way.
     */
    private static char[][] fontChars;

    private static char[][] fontCharsSecondary;

    /**
     * Per font and accented glyph: the base glyph index and the accent image index. accentOffsetX
     * and accentOffsetY hold the accent's offset from the base.
     */
    private static byte[][][] glyphPartIndex;

    private static byte[][] accentOffsetX;

    private static byte[][] accentOffsetY;

    /**
     * Plain glyph images per font. glyphWidths holds each glyph's advance, one pixel more than its
     * image width.
     */
    private static Image[][] fontImages;

    private static byte[][] glyphWidths;

    /**
     * Accent images per font, or null for a font that has none. accentWidths and accentHeights
     * are their widths and heights.
     */
    private static Image[][] accentImages;

    private static byte[][] accentWidths;

    private static byte[][] accentHeights;

    static byte[] fontHeight;

    private static short[] fontBaseline;

    /**
     * Font index of each text, indexed [language][text id].
     */
    private static byte[][] fontIndexOf;

    static int[] frameDelays;

    /**
     * Index of the active language in fontIndexOf and textGlyphs, set by setLanguage.
     */
    private static int currentLanguage = 0;

    /**
     * Number of languages in the text resource.
     */
    private static int languageCount = 0;

    private static int fontCount = 0;

    /**
     * Held open from loadResource step 0 until step 3, because each step reads the next part of
     * the same stream.
     */
    private static DataInputStream resourceStream = null;

    /**
     * Cleared while the text resource loads and set once it is complete. The loading bar and help
     * panel draw text only while it is true.
     */
    private static boolean textsLoaded = false;

    /**
     * Per font, glyph index for each character code below 300, filled by buildCharIndex. -100
     * marks a character the font lacks.
     */
    private static byte[][] charIndexTable;

    private static int blinkFrame = 0;

    private requestTask requestTask;

    private Thread requestThread;

    private static String responseText;

    /**
     * Written by the request thread through setResponse and read on the tick through
     * isResponseReady. Both are synchronized on this canvas.
     */
    private static boolean responseReady = false;

    public GameHost(BP canvas) {

        // The constructor stores midlet and instance before starting the loop thread and creating
        // KickGame, so both can reach them through the static fields.
        setFullScreenMode(true);

        midlet = canvas;
        instance = this;

        loopThread = new GameThread(this);
        loopThread.start();

        screens = new KickGame(canvas);

        // Every SpriteRenderer table gets six outer slots, one per sprite set that SpriteRenderer
        // can load.
        SpriteRenderer.images = new Image[6][];
        SpriteRenderer.sizes = new short[6][];
        SpriteRenderer.offsets = new short[6][];
        SpriteRenderer.partIds = new short[6][][];
        SpriteRenderer.partX = new short[6][][];
        SpriteRenderer.partY = new short[6][][];
        SpriteRenderer.partFlags = new short[6][];
        SpriteRenderer.frameIds = new short[6][];
        SpriteRenderer.frameFlags = new short[6][];
        SpriteRenderer.frameX = new short[6][];
        SpriteRenderer.frameY = new short[6][][];
        SpriteRenderer.frameCounts = new short[6][][];
        SpriteRenderer.frameOffsets = new short[6][][];
        SpriteRenderer.frameDelays = new int[6][];
        SpriteRenderer.frameSizes = new short[6][];

        // Fills the score table with "---" and zeros without saving. The saved values replace
        // these later, in loadStep(2).
        resetScores(false);

        // Shown after the version text id in the type-51 menu, and the vendor text is shown on its
        // row 4.
        versionText = new StringBuffer().append(" ").append(canvas.getAppProperty("MIDlet-Version")).toString();
        new StringBuffer().append("").append(canvas.getAppProperty("MIDlet-Name").toUpperCase()).toString();
        vendorText = new StringBuffer().append("").append(canvas.getAppProperty("MIDlet-Vendor").toUpperCase()).toString();

        // Shows the splash layouts when they load, or otherwise goes to the loading bar, which
        // loads its background in changeState.
        changeState(loadSplash() ? (byte) 0 : (byte) 1);
    }

    // translates soft keys, navigation keys and (outside text entry) number keys into action codes
    private static int mapKey(int i)
    {
        boolean textEntry = textEntryActive;
        int j;
        if((j = Math.abs(i)) == leftSoftKey)
            return 304;
        if(j == rightSoftKey)
            return 305;
        if(j == clearKey)
            return 306;
        if(j == fireKey)
            return 299;
        if(j == upKey)
            return 300;
        if(j == downKey)
            return 301;
        if(j == leftKey)
            return 302;
        if(j == rightKey)
            return 303;
        // Digits are remapped only outside name entry, so multi-tap receives raw codes. For
        // example, 53 (key 5) becomes 299, the same code the select key produces. Keys 2, 8, 4 and
        // 6 give the codes that the menu code treats as up, down, left and right.
        if(!textEntry)
        {
            if(i == KEY_NUM5) {
                 return 299;
               }

            if(i == KEY_NUM2)
                return 300;
            if(i == KEY_NUM8)
                return 301;
            if(i == KEY_NUM4)
                return 302;
            if(i == KEY_NUM6)
                return 303;
            if(i == KEY_NUM0)
                return 307;
            if(i == KEY_STAR)
                return 308;
            if(i == KEY_POUND)
                return 309;
            if(i == KEY_NUM1)
                return 310;
            if(i == KEY_NUM3)
                return 311;
            if(i == KEY_NUM7)
                return 312;
            if(i == KEY_NUM9)
                return 313;
        }
        // Any other code is returned unchanged, for example -100, which matches no action.
        return i;
    }

    /**
     * Latches only the first press. Later presses are dropped until keyPressFlag is cleared, so at
     * most one key is handled per latch.
     */
    public final void keyPressed(int i)
    {
        if(!keyPressFlag)
        {
            keyPressFlag = true;
            pressedKey = i;
        }
    }

    /**
     * Only sets the release latch; the key code stays in pressedKey for onActionReleased.
     */
    public final void keyReleased(int i)
    {
        if(!keyReleaseFlag)
        {
            keyReleaseFlag = true;
        }
    }

    public final void update()
    {
        // While help is shown, every key is consumed, and only KEY_NUM8 closes it and restarts
        // the music.
        if(helpOpen)
        {
            if(pressedKey == KEY_NUM8)
            {
                helpOpen = false;
                playMusicIfNeeded();
            }
            pressedKey = 0;
            return;
        }
        int key = mapKey(pressedKey);

        // Name entry sees the mapped key on every press; updateTick consumes it on the next
        // tick.
        if(textEntryActive)
            pendingKey = key;
        if(gameState == 3)
        {
            KickGame.mapKeyToAction(key);
            return;
        } else
        if(gameState == 2)
        {
            short top = topMenuIndex();
            // Select and the left soft key both run the action of the cell under the cursor, and
            // the right soft key runs the menu's back action.
            if(key == 299 || key == 304)
            {
                onCommand(cellActions[top][menuCursors[top]], key);
                return;
            }
            if(key == 305)
            {
                onCommand(menuBackActions[top], key);
                return;
            }
            if(key == 302)
            {
                // Volume, vibration and effects rows take left and right themselves. The key goes
                // along so onCommand can tell a step down from a step up.
                if(cellActions[top][menuCursors[top]] == 102 || cellActions[top][menuCursors[top]] == 103 || cellActions[top][menuCursors[top]] == 113 || cellActions[top][menuCursors[top]] == 114)
                {
                    onCommand(cellActions[top][menuCursors[top]], key);
                    return;
                }
                if(menuTypes[top] == 54)
                {
                    // Link screens cycle through the entries with wrap-around. For example, with
                    // urlCount 3, stepping left from 0 gives 2.
                    if(--selectedUrlIndex < 0)
                        selectedUrlIndex = urlCount - 1;
                    if(urlCount > 1)
                        scrollOffset = 0;
                } else
                if(menuTypes[top] == 80)
                {
                    // Pages of type 80 sit at consecutive indices. Left goes to the previous page,
                    // or wraps to top + 4 at the first one, so a run of five pages cycles. The
                    // parent's cursor is moved as well so it follows the page.
                    short idx = (short)(top - 1);
                    if(menuTypes[idx] != 80)
                        idx = (short)(top + 4);
                    popMenu();
                    moveSelectionUp(topMenuIndex());
                    pushMenu(idx);
                    return;
                }
            } else
            if(key == 303)
            {
                if(cellActions[top][menuCursors[top]] == 102 || cellActions[top][menuCursors[top]] == 103 || cellActions[top][menuCursors[top]] == 113 || cellActions[top][menuCursors[top]] == 114)
                {
                    onCommand(cellActions[top][menuCursors[top]], key);
                    return;
                }
                if(menuTypes[top] == 54)
                {
                    if(++selectedUrlIndex >= urlCount)
                        selectedUrlIndex = 0;
                    if(urlCount > 1)
                        scrollOffset = 0;
                } else
                if(menuTypes[top] == 80)
                {
                    short idx = (short)(top + 1);
                    if(menuTypes[idx] != 80)
                        idx = (short)(top - 4);
                    popMenu();
                    moveSelectionDown(topMenuIndex());
                    pushMenu(idx);
                    return;
                }
            } else
            if(key == 300)
            {
                // Up and down only start a hold; updateTick performs the moves. moveDelay 1
                // makes the first move happen one tick later.
                leftHeld = true;
                rightHeld = false;
                moveDelay = 1;
            } else
            if(key == 301)
            {
                leftHeld = false;
                rightHeld = true;
                moveDelay = 1;
            }
        }
    }

    public static void onActionReleased()
    {
        // Releasing any key ends a hold. pressedKey still holds the last raw code here, and in
        // play it is mapped so KickGame can clear that action.
        int key = mapKey(pressedKey);

        if(textEntryActive)
            pendingKey = -1000;
        if(gameState == 3)
        {
            KickGame.clearAction(key);
            return;
        }
        if(gameState == 2)
        {
            leftHeld = false;
            rightHeld = false;
            dragSpeed = 0;
            moveDelay = 1;
        }
    }

    // multi-tap name entry; -2 means the clear key is held
    private static void handleTextKey(int i) {
        // The -2 path counts consecutive ticks of the clear key. A different pendingKey from the
        // last one restarts the count.
        if (i == -2) {
            if (pendingKey != lastKeyCode) {
                lastKeyCode = pendingKey;
                repeatFrames = 0;
                holdFrames = 0;
            } else {
                holdFrames++;
            }

            // After more than 12 ticks of holding, the whole name, the caret and all counters are
            // reset.
            if (holdFrames > 12) {
                lastKeyCode = 0;
                pendingKey = 0;
                repeatFrames = 0;
                holdFrames = 0;
                caretPos = 0;
                letterIndex = 0;
                while (nameBuffer.length() > 0) {
                    nameBuffer.deleteCharAt(0);
                }
            }
        } else if (i != -1 && (pendingKey != -1000)) {

            // A key other than the last one adds its first letter at the caret on the first tick
            // of the press. This only happens while the name and the caret are below 10
            // characters.
            if (pendingKey != lastKeyCode) {

                if (repeatFrames == 0) {
                    letterIndex = 0;
                    currentLetter = keyLetters[i].charAt(letterIndex);

                    if (caretPos < 10 && nameBuffer.length() < 10) {

                        if (caretPos == nameBuffer.length()) {
                            nameBuffer.append(currentLetter);
                            caretPos++;
                        } else {
                            nameBuffer.insert(caretPos, currentLetter);
                            caretPos++;
                        }
                    }
                }

                lastKeyCode = pendingKey;
            } else if (pendingKey == lastKeyCode) {

                // Pressing the same key again before the idle reset cycles its letters in place.
                // For example, pressing key 2 twice turns the "A" before the caret into "B".
                // Holding it for 12 ticks turns it into "2".
                if (caretPos <= 0) {
                    return;
                }
                if (repeatFrames == 0) {
                    if (++letterIndex >= keyLetters[i].length()) {
                        letterIndex = 0;
                    }
                    currentLetter = keyLetters[i].charAt(letterIndex);

                } else if (repeatFrames == 12) {
                    // holding the key long enough switches to its digit
                    letterIndex = 0;
                    currentLetter = keyDigits[i].charAt(letterIndex);
                }

                // The letter being cycled is always the one just before the caret.
                if ((caretPos - 1) < nameBuffer.length()) {
                    nameBuffer.setCharAt(caretPos - 1, currentLetter);
                }
            }
            idleFrames = 0;
            repeatFrames++;
        } else {
            idleFrames++;
            repeatFrames = 0;

            if (idleFrames == 12) {
                letterIndex = 0;
                lastKeyCode = 0;
            }
        }
    }

    public final void updateTick()
    {
        if(helpOpen)
            return;

        short top = topMenuIndex();
        // Name entry is active only for a type-70 menu on top of the stack. Its keys are handled
        // before the general menu tick below.
        textEntryActive = gameState == 2 && top != -1 && menuTypes[top] == 70;
        if(textEntryActive)
        {
            // Both delete keys work as backspace: they remove the character before the caret, or
            // the one under it when the caret is at 0. They do nothing on an empty name.
            if(pendingKey == 305 || pendingKey == 306)
            {
                if(nameBuffer.length() != 0)
                {
                    KickGame.idleTimer = 0;

                    if(caretPos != 0)
                    {
                        caretPos--;
                        letterIndex = 0;
                        nameBuffer.deleteCharAt(caretPos);
                    } else
                    if(nameBuffer.length() > 0)
                    {
                        letterIndex = 0;
                        nameBuffer.deleteCharAt(caretPos);
                    }
                    lastKeyCode = 0;
                    repeatFrames = 0;
                    holdFrames = 0;
                    pendingKey = 0;
                }
            } else
            if(pendingKey == 303)
            {
                // Right moves the caret one place toward the end and left one place toward the
                // start. Both stay within 0 and the name length, and both end the letter cycle.
                if(caretPos < nameBuffer.length())
                {
                    caretPos++;
                    letterIndex = 0;
                }
                pendingKey = 0;
            } else
            if(pendingKey == 302)
            {
                if(caretPos > 0)
                {
                    caretPos--;
                    letterIndex = 0;
                }
                pendingKey = 0;
            }
            // Finds the row of the pending key in keyCodes. The index stays -1 when the key is not
            // a digit, star or hash, and handleTextKey then takes its idle path.
            int key_index = -1;
            for(int i = 0; i < keyCodes.length; i++)
                if(keyCodes[i] == pendingKey) {
                    key_index = i;
                    break;
                }

            // Select and left or right go past the letter logic. idleFrames 13 is already beyond
            // the value 12 at which the idle branch resets letterIndex and lastKeyCode, so that
            // reset does not fire on the following idle ticks.
            if (pendingKey != 299 && pendingKey != 304 && pendingKey != 305
                    && pendingKey != 302 && pendingKey != 303) {
                handleTextKey(key_index);
            } else if (pendingKey == 305) {
                handleTextKey(-2);
            } else {
                idleFrames = 13;
            }
        }

        if(gameState == 2)
        {
            short menuId = topMenuIndex();

            // waiting for the answer of the score submission
            if(menuTypes[menuId] == 56)
            {
                System.out.println("Sending");
                if(isResponseReady())
                {
                    System.out.println("getIsResult");
                    if(responseText.compareTo("INF/Wynik zostal wprowadzony.") == 0)
                    {
                        clearMenuStack();
                        pushMenu(cellActions[menuId][0]);
                    } else
                    {
                        clearMenuStack();
                        pushMenu(menuBackActions[menuId]);
                    }

                    requestTask = null;
                    requestThread = null;
                    responseReady = false;
                    playMusicIfNeeded();
                } else
                if(++waitCounter > 150)
                {
                    clearMenuStack();
                    pushMenu(menuBackActions[menuId]);
                    requestTask = null;
                    requestThread = null;
                    responseReady = false;
                    playMusicIfNeeded();
                }
                // Input is cleared on every tick of the sending screen, so keys pressed while
                // waiting are dropped.
                leftHeld = false;
                rightHeld = false;
                dragSpeed = 0;
                pressedKey = 0;
                moveDelay = 1;
                keyPressFlag = false;
                keyReleaseFlag = false;
            }
            tickCounter++;
            // Refreshes the label width each tick, because volume and toggles can change it.
            updateLabelWidth();

            // labels wider than their box scroll back and forth
            if(menuTypes[menuId] < 50 || menuTypes[menuId] == 54 || menuTypes[menuId] == 55)
            {
                short boxIndex = menuBoxes[menuId];
                short baseX = boxWidth[boxIndex];
                if(labelWidth > baseX)
                {
                    scrollOffset += !scrollReset ? -accelStep : (int)accelStep;
                    if(++accelStep > 3)
                        accelStep = 3;
                    if(scrollOffset < -labelWidth + baseX)
                    {
                        scrollOffset = (short)(-labelWidth + baseX);
                        scrollReset = true;
                        accelStep = 0;
                    } else
                    if(scrollOffset > 0)
                    {
                        scrollOffset = 0;
                        scrollReset = false;
                        accelStep = 0;
                    }
                }
            }
            if(leftHeld || rightHeld)
            {
                // Text boxes scroll by dragSpeed while held: up adds and down subtracts. The
                // offset is clamped between box height minus content height and 0, and content
                // that fits stays at 0.
                if(menuTypes[menuId] >= 50)
                {
                    if(leftHeld)
                    {
                        if(moveDelay <= 0)
                            menuScrolls[menuId] += dragSpeed;
                    } else
                    if(rightHeld)
                        if(moveDelay <= 0)
                            menuScrolls[menuId] -= dragSpeed;
                    moveDelay--;
                    if(++dragSpeed > 16)
                        dragSpeed = 16;

                    short bodyId = menuBoxes[menuId];
                    short totalRodLen = boxHeight[bodyId];
                    short len = menuHeights[menuId];
                    // For example, content 250 px high in a 100 px box can scroll as far as -150.
                    if(len > totalRodLen && menuScrolls[menuId] <= 0)
                    {
                        if(menuScrolls[menuId] < totalRodLen - len)
                            menuScrolls[menuId] = (short)(totalRodLen - len);
                    } else
                    {
                        menuScrolls[menuId] = 0;
                        return;
                    }
                } else
                if(menuCellCounts[menuId] > 1)
                {
                    if(leftHeld)
                    {
                        if(moveDelay <= 0)
                        {
                            moveSelectionUp(menuId);
                            scrollOffset = 0;
                            accelStep = 1;
                            moveDelay = 4;
                        }
                    } else
                    if(rightHeld)
                        if(moveDelay <= 0)
                        {
                            moveSelectionDown(menuId);
                            scrollOffset = 0;
                            accelStep = 1;
                            moveDelay = 4;
                        }
                    moveDelay--;
                }
            }
        } else
        if(gameState == 3)
            KickGame.update();
    }

    // builds an image from palette indices; the low bits of transform rotate, bit 2 mirrors
    public static Image decodeImage(int width, int height, byte transform, byte[] pixels, int[] palette, boolean alpha) {
        // Palette indices beyond the palette give 0, which is transparent when alpha is used.
        int[] rgb = new int[width * height];
        int src = 0;
        int paletteSize = palette.length;
        // transform & 3 picks the rotation and bit value 4 picks mirroring. Each case writes the
        // pixels, read in order, to their target position.
        boolean unmirrored = (transform & 4) == 0;
        switch (transform & 3) {
            case 0:
                // No rotation, no mirroring: a direct copy, so the order in which it is copied
                // does not matter.
                if (unmirrored) {
                    for (int p = width * height - 1; p >= 0; p--) {
                        int index = pixels[p] & 0xff;
                        rgb[p] = index < paletteSize ? palette[index] : 0;
                    }
                    break;
                }
                // Mirrored without rotation: each source row is written from right to left.
                for (int row = 0; row < height; row++) {
                    int dst = (row + 1) * width - 1;
                    for (int col = width - 1; col >= 0; col--) {
                        int index = pixels[src++] & 0xff;
                        rgb[dst--] = index < paletteSize ? palette[index] : 0;
                    }
                }
                break;
            case 1:
                // Source pixel (row r, column c) goes to x = height-1-r, y = c of an image height
                // pixels wide, which is a quarter turn clockwise. The mirrored form uses x = r.
                if (unmirrored) {
                    for (int row = 0; row < height; row++) {
                        int dst = height - row - 1;
                        for (int col = width - 1; col >= 0; col--) {
                            int index = pixels[src++] & 0xff;
                            rgb[dst] = index < paletteSize ? palette[index] : 0;
                            dst += height;
                        }
                    }
                    break;
                }
                for (int row = 0; row < height; row++) {
                    int dst = row;
                    for (int col = width - 1; col >= 0; col--) {
                        int index = pixels[src++] & 0xff;
                        rgb[dst] = index < paletteSize ? palette[index] : 0;
                        dst += height;
                    }
                }
                break;
            case 2:
                // Half turn: source row 0 goes to the last output row, written right to left. The
                // mirrored form keeps left to right, which flips the image vertically.
                if (unmirrored) {
                    for (int row = height; row > 0; row--) {
                        int dst = row * width - 1;
                        for (int col = width - 1; col >= 0; col--) {
                            int index = pixels[src++] & 0xff;
                            rgb[dst--] = index < paletteSize ? palette[index] : 0;
                        }
                    }
                    break;
                }
                for (int row = height; row > 0; row--) {
                    int dst = (row - 1) * width;
                    for (int col = width - 1; col >= 0; col--) {
                        int index = pixels[src++] & 0xff;
                        rgb[dst++] = index < paletteSize ? palette[index] : 0;
                    }
                }
                break;
            case 3:
                // Source pixel (r, c) goes to x = r, y = width-1-c, a quarter turn the other way.
                // The mirrored form uses x = height-1-r.
                if (unmirrored) {
                    for (int row = height; row > 0; row--) {
                        int dst = width * height - row;
                        for (int col = width - 1; col >= 0; col--) {
                            int index = pixels[src++] & 0xff;
                            rgb[dst] = index < paletteSize ? palette[index] : 0;
                            dst -= height;
                        }
                    }
                    break;
                }
                for (int row = height; row > 0; row--) {
                    int dst = width * height - (height - row) - 1;
                    for (int col = width - 1; col >= 0; col--) {
                        int index = pixels[src++] & 0xff;
                        rgb[dst] = index < paletteSize ? palette[index] : 0;
                        dst -= height;
                    }
                }
                break;
            default:
                break;
        }
        // Odd rotations swap the dimensions. For example, a 4x2 source with transform 1 becomes a
        // 2x4 image.
        if ((transform & 1) == 0) {
            return Image.createRGBImage(rgb, width, height, alpha);
        }
        return Image.createRGBImage(rgb, height, width, alpha);
    }

    private static short[] readParams(byte byte0) {
        DataInputStream input = null;
        short params[];
        try {
            // Format: a short count followed by that many shorts. Any read failure returns null.
            input = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append(PARAMS_FILE_NAME).append(0).toString()));
            short count = input.readShort();
            params = new short[count];
            for(int j = 0; j < count; j++)
                params[j] = input.readShort();

            input.close();
        }
        catch(Exception e){
            System.out.println("loadParameters Exception: B\u0142\u0105d pliku o nazwie:  0");
            params = null;
            if(input != null)
                try {
                    input.close();
                }
                catch(Exception ignored) { }
        }
        return params;
    }

    /**
     * Format: an int count, then for each image an int size and that many bytes of encoded image.
     * Size 0 leaves a null slot, and any exception makes the whole result null.
     */
    private static Image[] loadImages(GameHost host, String s) {
        InputStream stream = null;
        DataInputStream input = null;
        Image images[];
        try {
            stream = host.getClass().getResourceAsStream(s);
            input = new DataInputStream(stream);
            int count = input.readInt();
            images = new Image[count];
            for(int l = 0; l < count; l++) {
                int size;
                if((size = input.readInt()) > 0) {
                    byte data[] = new byte[size];
                    input.readFully(data);
                    images[l] = Image.createImage(data, 0, data.length);
                } else
                    images[l] = null;
            }
            input.close();
            input = null;
        } catch(Exception exception){
            System.out.println(new StringBuffer().append("loadImages Exception: B\u0142\u0105d pliku o nazwie:  ").append(s).toString());
            images = null;
            if(stream != null)
                try {
                    stream.close();
                } catch(Exception ignored) { }
            if(input != null)
                try {
                    input.close();
                } catch(Exception ignored) { }
        }
        return images;
    }

    public static void loadStep(int id) {
        load:
        {
            // One stage of start-up per id, from 1 to 5. Each stage ends in
            // KickGame.loadSpriteSets(id), including the early exit when no settings are stored.
            if(id == 1) {
                BP canvas = midlet;
                // Text drawing is switched off while the four resource steps replace the font
                // tables, and switched back on when they are complete.
                textsLoaded = false;
                loadResource(canvas, 0);
                loadResource(canvas, 1);
                loadResource(canvas, 2);
                loadResource(canvas, 3);
                textsLoaded = true;
            } else
            if(id == 2)
            {
                byte data[] = null;
                try
                {
                    RecordStore store;
                    // Only the newest record is read, because saveSettings keeps a single record.
                    if((store = RecordStore.openRecordStore("kicker", true)).getNumRecords() == 0)
                    {
                        store.closeRecordStore();
                        break load;
                    }

                    data = store.getRecord(store.getNextRecordID() - 1);
                    store.closeRecordStore();
                }
                catch(Exception exception) { }
                try
                {
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);

                    DataInputStream input;
                    // The fields must be read in the same order saveSettings writes them. A
                    // failure part way leaves the remaining fields at their defaults.
                    vibrationOn = (input = new DataInputStream(bytes)).readBoolean();
                    volumeLevel = input.readByte();
                    languageIndex = input.readInt();
                    effectsOn = input.readBoolean();

                    playerName = input.readUTF();
                    for(int i = 0; i < 5; i++)
                    {
                        highScoreNames[i] = input.readUTF();
                        highScores[i] = input.readInt();
                    }

                    input.close();
                    bytes.close();
                }
                catch(Exception exception1) { }
            } else
            if(id == 3)
                KickGame.readSlot(0);
            else
            if (id == 4) {
                KickGame.readSlot(1);
            } else
            if(id == 5)
                loadMenus();
        }
        KickGame.loadSpriteSets(id);
    }

    public static void changeState(byte state)
    {
        // The splash records its start time. The loading bar loads the background sprite set into
        // slot 0, which drawBackground draws from.
        if(state == 0) {
            lastStateTime = System.currentTimeMillis();
        } else
        if(state != 2 && state == 1)
            SpriteRenderer.loadBackground(null, "/m.bgs", 0, 0, false);

        gameState = state;
    }

    /**
     * The language changes every text width, so the row heights are summed again.
     */
    private static void selectLanguage(int i) {
        languageIndex = i;
        setLanguage(i);
        updateMenuHeights();
    }

    /**
     * Precondition: at least one menu on the stack; an empty stack indexes -1.
     */
    private static short topMenuIndex() {
        return menuStack[stackDepth - 1];
    }

    /**
     * Pushing resets the vertical scroll of the new menu and the marquee. The stack has no bound
     * check beyond its 10 slots.
     */
    private static void pushMenu(short name) {
        menuStack[stackDepth] = name;
        menuScrolls[name] = 0;
        stackDepth++;
        scrollOffset = 0;
        scrollReset = false;
    }

    private static void popMenu() {
        stackDepth--;
        menuStack[stackDepth] = -1;
        scrollOffset = 0;
        scrollReset = false;
    }

    private static void clearMenuStack() {
        while(stackDepth > 0)
            popMenu();
        scrollOffset = 0;
    }

    private static void loadMenus()
    {
        // Layout of the parameter list: icons, decoration groups, boxes, soft-key pairs, slots,
        // then menus. Each section is read in order through index.
        stackDepth = 0;
        menuStack = new short[10];

        short params[] = readParams((byte) 0);
        int aux2, index = 0;

        // index is advanced in step with the fixed reads, so the icon loop reads params[3] to
        // params[6] and index is 11 after groupCount.
        index++;
        iconSelected = params[0];
        index++;
        iconNormal = params[1];
        index++;
        iconCursor = params[2];

        for(int i = 0; i < 4; i++)
            menuIcons[i] = params[index++];

        index++;
        iconOn = params[7];
        index++;
        iconOff = params[8];
        index++;
        iconMax = params[9];
        index++;
        groupCount = params[10];

        groupSpriteCounts = new short[groupCount];
        groupSprites = new short[groupCount][];
        groupSpriteX = new short[groupCount][];
        groupSpriteY = new short[groupCount][];
        groupSpriteAnchors = new short[groupCount][];
        for(int i = 0; i < groupCount; i++)
        {
            groupSpriteCounts[i] = params[index++];
            groupSprites[i] = new short[groupSpriteCounts[i]];
            groupSpriteX[i] = new short[groupSpriteCounts[i]];
            groupSpriteY[i] = new short[groupSpriteCounts[i]];
            groupSpriteAnchors[i] = new short[groupSpriteCounts[i]];
            for(int j = 0; j < groupSpriteCounts[i]; j++)
            {
                groupSprites[i][j] = params[index++];
                short aux1 = params[index++];
                aux2 = params[index++];
                // Positions are stored as a 128ths-of-screen part plus a pixel offset. For
                // example, 64 and 5 give (64*240>>7)+5 = 125 on the 240 px width.
                groupSpriteX[i][j] = (short)((aux1 * 240 >> 7) + aux2);
                aux1 = params[index++];
                aux2 = params[index++];
                groupSpriteY[i][j] = (short)((aux1 * 320 >> 7) + aux2);
                groupSpriteAnchors[i][j] = params[index++];
            }
        }

        boxCount = params[index++];
        boxLeft = new short[boxCount];
        boxTop = new short[boxCount];
        boxWidth = new short[boxCount];
        boxHeight = new short[boxCount];
        boxFlags = new short[boxCount];
        boxRowGap = new short[boxCount];
        for(int i = 0; i < boxCount; i++)
        {
            short aux1 = params[index++];
            aux2 = params[index++];
            boxLeft[i] = (short)((aux1 * 240 >> 7) + aux2);
            aux1 = params[index++];
            aux2 = params[index++];
            boxTop[i] = (short)((aux1 * 320 >> 7) + aux2);
            // The right and bottom edges use the same 128ths scheme, and the width and height are
            // the differences from the left and top.
            boxWidth[i] = (short)((params[index++] * 240 >> 7) + params[index++] - boxLeft[i]);
            boxHeight[i] = (short)((params[index++] * 320 >> 7) + params[index++] - boxTop[i]);
            boxFlags[i] = params[index++];
            boxRowGap[i] = params[index++];
        }

        keyPairCount = params[index++];
        leftKeyIcons = new short[keyPairCount];
        rightKeyIcons = new short[keyPairCount];
        for(int i = 0; i < keyPairCount; i++)
        {
            leftKeyIcons[i] = params[index++];
            rightKeyIcons[i] = params[index++];
        }

        playSlot = params[index++];
        optionsSlot = params[index++];
        soundSlot = params[index++];
        firstLanguageSlot = params[index++];
        languageSlot = params[index++];
        moreSlot = params[index++];
        exitSlot = params[index++];
        // One parameter between the slots and the menu count is skipped.
        index++;
        menuCount = params[index++];
        menuTypes = new short[menuCount];
        menuBackgrounds = new short[menuCount];
        menuGroups = new short[menuCount];
        menuBoxes = new short[menuCount];
        menuKeyPairs = new short[menuCount];
        menuScrolls = new short[menuCount];
        menuCursors = new short[menuCount];
        menuHeights = new short[menuCount];
        menuBackActions = new short[menuCount];
        menuCellCounts = new short[menuCount];
        cellValues = new short[menuCount][];
        cellActions = new short[menuCount][];
        cellEnabled = new boolean[menuCount][];
        for(int i = 0; i < menuCount; i++) {
            menuScrolls[i] = 0;
            menuCursors[i] = 0;
            menuHeights[i] = 0;
            menuTypes[i] = params[index++];
            menuBackActions[i] = params[index++];
            menuBackgrounds[i] = params[index++];
            menuGroups[i] = params[index++];
            menuBoxes[i] = params[index++];
            menuKeyPairs[i] = params[index++];
            menuCellCounts[i] = params[index++];
            cellValues[i] = new short[menuCellCounts[i]];
            cellActions[i] = new short[menuCellCounts[i]];
            cellEnabled[i] = new boolean[menuCellCounts[i]];
            // Lists store a value and action pair per cell. Text boxes store one shared action
            // followed by the values.
            if(menuTypes[i] < 50) {
                for(int j = 0; j < menuCellCounts[i]; j++) {
                    cellValues[i][j] = params[index++];
                    cellActions[i][j] = params[index++];
                    cellEnabled[i][j] = true;
                }

            } else {
                // all cells of a text box share one action
                short action = params[index++];
                for(int k = 0; k < menuCellCounts[i]; k++) {
                    cellValues[i][k] = params[index++];
                    cellActions[i][k] = (short)action;
                    cellEnabled[i][k] = true;
                }

            }
        }

        // The start menu is at the bottom of the stack with the back slot menu over it.
        pushMenu(playSlot);
        pushMenu(soundSlot);

        // one language-selection cell per loaded language
        short languages = (short) languageCount;
        menuCellCounts[firstLanguageSlot] = languages;
        cellValues[firstLanguageSlot] = new short[languages];
        cellActions[firstLanguageSlot] = new short[languages];
        cellEnabled[firstLanguageSlot] = new boolean[languages];

        for (int counter = 0; counter < languages; ++counter) {
            cellValues[firstLanguageSlot][counter] = 0;
            cellActions[firstLanguageSlot][counter] = 104;
            cellEnabled[firstLanguageSlot][counter] = true;
        }
        menuCursors[firstLanguageSlot] = 0;

        menuCellCounts[languageSlot] = languages;
        cellValues[languageSlot] = new short[languages];
        cellActions[languageSlot] = new short[languages];
        cellEnabled[languageSlot] = new boolean[languages];

        for(int counter = 0; counter < languages; ++counter) {
            cellValues[languageSlot][counter] = 0;
            cellActions[languageSlot][counter] = 105;
            cellEnabled[languageSlot][counter] = true;
        }
        menuCursors[languageSlot] = 0;

        // With only one language, entries that open the second language menu are removed; their
        // action is that menu's index. The language index is then fixed at 0.
        if (languageCount == 1) {
            removeCellsWithAction(languageSlot);
            languageIndex = 0;

        } else if (languageIndex == -1 && languageCount > 1) {
            pushMenu(firstLanguageSlot);
        } else {
            setLanguage(languageIndex);
        }

        // Every text box is re-wrapped in every language to its box width. Text 15 is wrapped to
        // 220 px because the help panel draws it in a 220 px wide box.
        for (int i4 = 0; i4 < languageCount; i4++) {
            int language = i4;

            for (int i6 = 0; i6 < menuCount; i6++) {
                if (menuTypes[i6] >= 50) {
                    short boxIndex = menuBoxes[i6];

                    for (int i9 = 0; i9 < menuCellCounts[i6]; i9++) {
                        if (cellValues[i6][i9] < 10000) {
                            wrapGlyphs(cellValues[i6][i9], boxWidth[boxIndex], language);
                        }
                    }
                }
            }

            wrapGlyphs(15, 220, language);
            KickGame.wrapPanelTexts(language);
        }

        urlCount = 0;

        wapUrls = new String[5];
        moreGamesUrls = new String[5];
        for(int i = 0; i < 5; i++)
        {
            // Properties WAP-1 to WAP-5 and MoreGames-1 to MoreGames-5 are read by position. A
            // link screen prefers the more-games text when both are present.
            wapUrls[i] = midlet.getAppProperty(new StringBuffer().append("WAP-").append(i + 1).toString());
            moreGamesUrls[i] = midlet.getAppProperty(new StringBuffer().append("MoreGames-").append(i + 1).toString());
            if(wapUrls[i] != null)
                wapUrls[i] = wapUrls[i].toUpperCase();
            if(moreGamesUrls[i] != null)
                moreGamesUrls[i] = moreGamesUrls[i].toUpperCase();
        }

        if((moreGameImages = loadImages(instance, "/mg")) == null)
            moreGamesAvailable = false;
        else
            urlCount = moreGameImages.length;
        // Without link images, the entries whose action opens the more-games menu are removed.
        if(!moreGamesAvailable)
            removeCellsWithAction(moreSlot);

        updateContinueCells();

        updateMenuHeights();
        System.gc();
    }

    public static void updateContinueCells()
    {
        // The first cells of menus 20 and 21 are enabled only while save slot 0 or 1 holds a game.
        setCellEnabled((short)20, (short)0, KickGame.slotSaved[0]);
        setCellEnabled((short)21, (short)0, KickGame.slotSaved[1]);
    }

    private static void updateMenuHeights()
    {
        // A row's height is the text height from textHeight plus the box spacing. Text boxes drop
        // the spacing after the last row. For example, two rows 10 px high with spacing 2 give 24
        // for a list and 22 for a text box.
        for(int i = 0; i < menuCount; i++) {

            menuHeights[i] = 0;
            short boxIndex = menuBoxes[i];
            for(int j = 0; j < menuCellCounts[i]; j++)
                if(cellValues[i][j] >= 10000)
                    menuHeights[i] += fontHeight[stepTable[cellValues[i][j] - 10000]] + boxRowGap[boxIndex];
                else
                    menuHeights[i] += textHeight(cellValues[i][j]) + boxRowGap[boxIndex];

            if(menuTypes[i] >= 50)
                menuHeights[i] -= boxRowGap[boxIndex];
        }
    }

    /**
     * Only type-0 menus are searched. Later cells shift down one place and the count shrinks,
     * while cellEnabled is left as it was.
     */
    private static void removeCellsWithAction(short action)
    {
        for(int i = 0; i < menuCount; i++)
            if(menuTypes[i] == 0)
                for(int j = 0; j < menuCellCounts[i]; j++)
                    if(cellActions[i][j] == action)
                    {
                        for(int k = j; k < menuCellCounts[i] - 1; k++)
                        {
                            cellValues[i][k] = cellValues[i][k + 1];
                            cellActions[i][k] = cellActions[i][k + 1];
                        }

                        menuCellCounts[i]--;
                    }
    }

    private static void updateLabelWidth()
    {
        short top = topMenuIndex();

        // For lists, the width is taken from the cell under the cursor. For link screens, it is
        // the width of the URL text, preferring the more-games entry.
        if(menuTypes[top] < 50) {
            labelWidth = measureCell(top, menuCursors[top]);
            return;
        }
        if((menuTypes[top] == 54 || menuTypes[top] == 55)
                && (moreGamesUrls[selectedUrlIndex] != null || wapUrls[selectedUrlIndex] != null))
            labelWidth = measureLabel(-1, moreGamesUrls[selectedUrlIndex] != null ? moreGamesUrls[selectedUrlIndex] : wapUrls[selectedUrlIndex], stepTable[0]);
    }

    // width of the label of one menu cell
    private static int measureCell(int i, int j)
    {
        short value = cellValues[i][j];

        short action;
        // Settings rows measure the label, ": " and either a number or an icon. Volume shows the
        // number between the ends and an icon at 0 or the maximum; for example, volume 3 of 5
        // measures ": 3".
        if((action = cellActions[i][j]) == 102) {
            return measureLabel(value,
                    new StringBuffer().append(": ").append(volumeLevel == maxVolume || volumeLevel == 0 ? "" : new StringBuffer().append("").append(volumeLevel).toString()).toString(), fontIndexOf[currentLanguage][value]) + (volumeLevel != maxVolume && volumeLevel != 0 ? 0 : measureGlyphs(volumeLevel == maxVolume ? iconMax : iconOff, 0, currentLanguage));
        } else if(action == 114) {
            // This volume row runs from 1 to the maximum, so only the maximum shows an icon.
            return measureLabel(value, new StringBuffer().append(": ").append(volumeLevel == maxVolume ? "" : new StringBuffer().append("").append(volumeLevel).toString()).toString(), fontIndexOf[currentLanguage][value]) + (volumeLevel != maxVolume ? 0 : measureGlyphs(iconMax, 0, currentLanguage));
        } else if(action == 103) {
            return measureLabel(value, ": ", fontIndexOf[currentLanguage][value]) + measureGlyphs(vibrationOn ? iconOn : iconOff, 0, currentLanguage);
        } else if(action == 113) {
            return measureLabel(value, ": ", fontIndexOf[currentLanguage][value]) + measureGlyphs(effectsOn ? iconOn : iconOff, 0, currentLanguage);
        } else
        {
            // Spacer rows have no label width.
            if(value >= 10000) {
                return 0;
            }
            // language menus show each entry in its own language
            return measureGlyphs(value, 0, i != firstLanguageSlot && i != languageSlot ? currentLanguage : j);
        }
    }

    private static void moveSelectionUp(short i)
    {
        // Wraps past the first cell to the last and skips disabled cells. At least one cell must
        // be enabled, or the loop never ends.
        do
        {
            menuCursors[i] = menuCursors[i] != 0 ? (short)(menuCursors[i] - 1) : (short)(menuCellCounts[i] - 1);
            scrollOffset = 0;
        } while(!cellEnabled[i][menuCursors[i]]);
        scrollReset = false;
        updateLabelWidth();
    }

    private static void moveSelectionDown(short i)
    {
        do
        {
            // The same walk as moveSelectionUp in the other direction, wrapping from the last cell
            // to 0.
            menuCursors[i] = menuCursors[i] != menuCellCounts[i] - 1 ? (short)(menuCursors[i] + 1) : 0;
            scrollOffset = 0;
        } while(!cellEnabled[i][menuCursors[i]]);
        scrollReset = false;
        updateLabelWidth();
    }

    private static void setCellEnabled(short i, short j, boolean flag)
    {
        // Only the first cell is ever changed. When the cursor is on it and it is disabled, the
        // cursor moves to the next enabled cell.
        cellEnabled[i][0] = flag;
        if(menuCursors[i] == 0 && !flag)
            moveSelectionDown(i);
    }

    private void onCommand(int action, int key)
    {
        short top = topMenuIndex();
        short cursor = menuCursors[top];
        if (action >= 0 && action < 100) {
            short type;
            // Opening a submenu is refused from the sending screen, from a score table with no
            // scores, and from a link screen whose entry has no WAP link.
            if ((type = menuTypes[top]) != 56 && (type != 60 || highScores[0] > 0)
                    && (menuTypes[top] != 54 || wapUrls[selectedUrlIndex] != null)) {
                if (menuTypes[action] >= 50) {
                    menuScrolls[action] = 0;
                }
                pushMenu((short) action);
            }
        } else if (action == 100) {
            popMenu();
        } else if (action == 104) {
            // Cursor position is the language index, because the language menu has one cell per
            // language.
            selectLanguage((int) cursor);
            popMenu();
            saveSettings();
        } else if (action == 108) {
            // Key 305 answers no: it turns the music off and sets the volume to 0. Any other key
            // turns the music on and restores the full volume if it was 0.
            if (key == 305) {
                musicOn = false;
                volumeLevel = 0;
                popMenu();
            } else {
                musicOn = true;
                if (volumeLevel == 0) {
                    volumeLevel = maxVolume;
                }
                popMenu();
                playMusicIfNeeded();
            }
        } else if (action == 114) {
            // Left lowers and right raises the volume, wrapping within 1 to the maximum.
            if (key == 302) {
                if (--volumeLevel < 1) {
                    volumeLevel = maxVolume;
                }
            } else if (++volumeLevel > maxVolume) {
                volumeLevel = 1;
            }
            playMusicIfNeeded();
        } else if (action == 101) {
            // Setting the cursor to 0 and stepping up wraps it to the last enabled cell.
            menuCursors[top] = 0;
            moveSelectionUp(top);
        } else if (action == 107) {
            // leaving the game first shows a random "more games" entry
            if (top != exitSlot && moreGamesAvailable) {
                clearMenuStack();
                pushMenu(exitSlot);
                // Picks a random link index from 0 to urlCount - 1. Exiting again from that screen
                // really exits.
                selectedUrlIndex = Math.abs(KickGame.random.nextInt() % urlCount);
                scrollOffset = 0;
            } else {
                exitGame();
            }
        } else if (action == 112 && wapUrls[selectedUrlIndex] != null) {
            wapRequested = true;
            exitGame();
        } else if (action == 102) {
            // Steps through 0 to the maximum with wrap-around. 0 also turns the music off.
            if (key == 302) {
                if (--volumeLevel < 0) {
                    volumeLevel = maxVolume;
                }
            } else if (++volumeLevel > maxVolume) {
                volumeLevel = 0;
            }
            musicOn = volumeLevel != 0;
            scrollOffset = 0;
            if (musicOn) {
                playMusicIfNeeded();
            } else {
                stopMusic();
            }
        } else if (action == 103) {
            vibrationOn = !vibrationOn;
            scrollOffset = 0;
            // The short vibration confirms the new setting when it is on.
            vibrate();
            saveSettings();
        } else if (action == 113) {
            effectsOn = !effectsOn;
            scrollOffset = 0;
            saveSettings();
        } else if (action == 105) {
            selectLanguage((int) cursor);
            popMenu();
            saveSettings();
        } else if (action == 106) {
            resetScores(true);
            popMenu();
            saveSettings();
        } else if (action == 109) {
            // Resumes play in KickGame's current mode; only mode 0 restarts the music here.
            KickGame.setMode((byte) 3, (byte) KickGame.mode, false);
            changeState((byte) 3);
            if (KickGame.mode == 0) {
                playMusicIfNeeded();
            }
        } else if (action == 110) {
            enterSetup();
        } else if (action == 111) {
            // Submission pops back to check that the screen below is the score table. It then
            // replaces the stack with menu 16 while the request runs on its own thread with the
            // best name and score.
            if (highScores[0] > 0) {
                popMenu();
                short menu = topMenuIndex();
                if (menuTypes[menu] == 60 && highScores[0] > 0) {
                    // submit the best score in the background
                    stopMusic();
                    clearMenuStack();
                    pushMenu((short) 16);
                    String name = highScoreNames[0];
                    String score = new StringBuffer().append("").append(highScores[0]).toString();
                    waitCounter = 0;
                    responseReady = false;
                    requestTask = new requestTask(this,
                            new StringBuffer().append("MAXX/R/").append(name).append("/Foosball").append("/").append(score)
                            .toString());
                    requestThread = new Thread(requestTask);
                    requestThread.start();
                }
            }
        } else if (action >= 150) {
            // Actions 1000 and 1001 start a new game in save slot 0 or 1. A slot that already
            // holds a game first shows confirmation menu 22, and its first cell stores the action
            // so confirming comes back here with menu 22 on top.
            if (action >= 1000 && action < 1002) {
                if (topMenuIndex() == 22) {
                    startGame(action - 1000);
                    popMenu();
                } else if (KickGame.slotSaved[action - 1000]) {
                    // a saved game exists: ask before overwriting it
                    cellActions[22][0] = (short) action;
                    pushMenu((short) 22);
                } else {
                    startGame(action - 1000);
                }
            } else if (action >= 1100 && action < 1102) {
                // Actions 1100 and 1101 load the saved game of slot 0 or 1, and only when one
                // exists.
                if (KickGame.slotSaved[action - 1100]) {
                    int slot = action - 1100;
                    changeState((byte) 3);
                    pressedKey = 0;
                    KickGame.loadMatch(slot);
                }
            } else if (action == 160 && nameBuffer.length() > 0) {
                playerName = nameBuffer.toString();
                highScoreNames[highScoreIndex] = playerName;
                enterSetup();
            }
        }
        // Consumes the key so it cannot trigger a second action.
        pressedKey = 0;
    }

    private static void startGame(int slot) {
        changeState((byte) 3);
        KickGame.startMatch(slot);
    }

    /**
     * Opens the options menu over an empty stack and clears all held input. The flag decides
     * whether the music keeps playing.
     */
    public static void enterPlayMode(boolean howdy)
    {
        changeState((byte) 2);
        clearMenuStack();
        pushMenu(optionsSlot);
        menuCursors[optionsSlot] = 0;
        menuScrolls[optionsSlot] = 0;
        if (!howdy) {
            stopMusic();
        }
        updateLabelWidth();
        leftHeld = false;
        rightHeld = false;
        dragSpeed = 0;
        pressedKey = 0;
        keyPressFlag = false;
        keyReleaseFlag = false;
    }

    /**
     * Like enterPlayMode, but with the start menu, and the match is reset.
     */
    public static void enterSetup()
    {
        changeState((byte) 2);
        clearMenuStack();
        pushMenu(playSlot);
        menuCursors[playSlot] = 0;
        menuScrolls[playSlot] = 0;
        KickGame.resetMatch();
        updateLabelWidth();
        leftHeld = false;
        rightHeld = false;
        dragSpeed = 0;
        pressedKey = 0;
        keyPressFlag = false;
        keyReleaseFlag = false;
    }

    /**
     * White fill, then sprites 10 and 11 of set 0 tiled across the top and bottom. The tile count
     * is 1 + 240 / width, so a 64 px tile gives 4 tiles that cover 256 px.
     */
    public static void drawBackground(boolean flag, Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 240, 320);
        short tileWidth = SpriteRenderer.sizes[0][10];
        if (tileWidth > 0) {
            int tiles = 1 + 240 / tileWidth;
            for (int i = 0; i < tiles; i++) {
                SpriteRenderer.drawSprite(0, 10, i * tileWidth, 0, 0, g);
            }
        }
        short bottomWidth;
        if ((bottomWidth = SpriteRenderer.sizes[0][11]) > 0) {
            int tiles = 1 + 240 / bottomWidth;
            int y = 320 - SpriteRenderer.offsets[0][11];
            for (int i = 0; i < tiles; i++) {
                SpriteRenderer.drawSprite(0, 11, i * bottomWidth, y, 0, g);
            }
        }
    }

    // soft key icons in the bottom corners
    public static void drawTopBar(int i, int j, Graphics g)
    {
        if (i != -1) {
            // Icons sit at the bottom-left and bottom-right corners of the 240x320 screen.
            SpriteRenderer.drawSprite(0, i, 1, 319, 36, g);
        }
        if (j != -1) {
            SpriteRenderer.drawSprite(0, j, 239, 319, 40, g);
        }
    }

    private static void drawMenuBar(int i, Graphics g)
    {
        drawTopBar(leftKeyIcons[i], rightKeyIcons[i], g);
    }

    /**
     * Pairs of arrow icons drawn on either side of the bottom centre, at x 116 and 124.
     */
    public static void drawBottomBar(int i, int j, Graphics g) {
        if (menuIcons[i] != -1) {
            SpriteRenderer.drawSprite(0, menuIcons[i], 116, 316, 40, g);
        }
        if (menuIcons[j] != -1) {
            SpriteRenderer.drawSprite(0, menuIcons[j], 124, 316, 36, g);
        }
    }

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        if (gameState == 3) {
            KickGame.draw(g);
        } else if (gameState == 2) {
            // keep the scroll position of the current menu in range
            short top;
            if ((top = topMenuIndex()) != -1) {
                short type = menuTypes[top];
                short boxIndex = menuBoxes[top];
                short flags = boxFlags[boxIndex];
                short boxH = boxHeight[boxIndex];
                short length = menuHeights[top];
                if (type < 50) {
                    if (length < boxH) {
                        menuScrolls[top] = 0;
                    } else {
                        short cursor = menuCursors[top];
                        // All rows of a list are assumed to be as high as its first row.
                        int rowHeight = textHeight(cellValues[top][0]) + boxRowGap[boxIndex];
                        int rows = boxH / rowHeight;
                        menuScrolls[top] = 0;
                        menuScrolls[top] -= cursor * rowHeight;
                        menuScrolls[top] += rowHeight * (rows >> 1);
                        if (menuScrolls[top] > 0) {
                            menuScrolls[top] = 0;
                        } else if (menuScrolls[top] < rowHeight * rows - length) {
                            menuScrolls[top] = (short) (rowHeight * rows - length);
                        }
                    }
                } else if (length < boxH) {
                    // Short text boxes are centred when the box flag has bit value 2 set.
                    if ((flags & 2) > 0) {
                        menuScrolls[top] = (short) (boxH - length >> 1);
                    } else {
                        menuScrolls[top] = 0;
                    }
                } else if (menuScrolls[top] > 0) {
                    menuScrolls[top] = 0;
                } else if (menuScrolls[top] < boxH - length) {
                    menuScrolls[top] = (short) (boxH - length);
                }
            }
            short menu = topMenuIndex();
            short cursor = menuCursors[menu];
            short type = menuTypes[menu];
            short group = menuGroups[menu];
            short backgroundMode;
            // Background mode 0 draws the tiled background; other modes draw over what is already
            // on screen.
            if ((backgroundMode = menuBackgrounds[menu]) != 2 && backgroundMode == 0) {
                drawBackground(false, g);
            }
            short spriteTotal = groupSpriteCounts[group];
            for (int i = 0; i < spriteTotal; i++) {
                SpriteRenderer.drawSprite(0, groupSprites[group][i], groupSpriteX[group][i], groupSpriteY[group][i], groupSpriteAnchors[group][i], g);
            }
            short boxIndex = menuBoxes[menu];
            short cells = menuCellCounts[menu];
            short flags = boxFlags[boxIndex];
            short boxX = boxLeft[boxIndex];
            short boxY = boxTop[boxIndex];
            short boxW = boxWidth[boxIndex];
            short boxH = boxHeight[boxIndex];
            short length = menuHeights[menu];
            int centerX = boxX + (boxW >> 1);
            int y = menuScrolls[menu] + boxY;
            // Content taller than the box gets a scroll bar in text boxes or arrow icons in lists.
            // Content that fits is centred vertically.
            if (length > boxH) {
                if (type >= 50) {
                    // scroll bar
                    int thumb;
                    int barWidth = Math.max((thumb = Math.max(1, 3)) + 2, thumb + 2);
                    g.setColor(255, 255, 255);
                    g.fillRect(boxX + boxW + 1, boxY, barWidth, boxH);
                    g.setColor(68, 70, 252);
                    g.drawRect(boxX + boxW + 1 - 1, boxY - 1, barWidth + 1, boxH + 1);
                    g.setColor(68, 70, 252);
                    // Thumb height is proportional to how much of the content is visible. For
                    // example, a 100 px box with 250 px of content gives a 40 px thumb, moved down
                    // in proportion to -offset.
                    int thumbHeight = boxH * boxH / length;
                    g.fillRect(boxX + boxW + 1 - thumb + (barWidth + thumb) / 2, boxY + 1 - menuScrolls[menu] * boxH / length, thumb,
                            thumbHeight - 1);
                } else {
                    drawBottomBar(2, 3, g);
                }
            } else {
                y = (boxH - length) / 2 + boxY;
            }
            if (menuTypes[menu] == 56) {
                // moving block while the score is being sent
                if (++blinkFrame >= 10) {
                    blinkFrame = 0;
                }
                int frame = blinkFrame;
                if (frame >= 10) {
                    frame = 0;
                }
                g.setColor(68, 70, 252);
                g.fillRect(12 + frame * 216 / 10, 240, 21, 16);
                g.setColor(68, 70, 252);
                g.drawRect(10, 238, 219, 19);
            }
            if (type != 54 && type != 55) {
                for (int i = 0; i < cells; i++) {
                    short value = cellValues[menu][i];
                    short action = cellActions[menu][i];
                    boolean scrolling = false;
                    int rowHeight;
                    if (value < 10000) {
                        rowHeight = textHeight(value) + boxRowGap[boxIndex];
                    } else {
                        rowHeight = fontHeight[stepTable[value - 10000]] + boxRowGap[boxIndex];
                    }
                    // Selection or plain row icon, drawn only for rows fully inside the box.
                    if (type < 50 && y >= boxY && y + rowHeight <= boxY + boxH) {
                        SpriteRenderer.drawSprite(0, i == cursor ? (int) iconSelected : (int) iconNormal, centerX, y + fontHeight[stepTable[0]] / 2, 3, g);
                    }
                    if (type < 50 && i == cursor && labelWidth > boxW) {
                        scrolling = true;
                    }
                    int x = centerX;
                    short anchor = flags;
                    // Lists clip to the box width. A label wider than the box is left-aligned and,
                    // in the cursor row only, shifted by the marquee offset.
                    if (type < 50) {
                        g.setClip(boxX, 0, boxW, 320);
                        if (measureCell(menu, i) > boxW) {
                            anchor = 0;
                            x = boxX + (scrolling ? scrollOffset : (short) 0);
                        }
                    }
                    // Text boxes draw rows that are partly visible, and drawTextBox drops the
                    // lines outside the box. Lists draw only rows that are fully visible.
                    if ((type >= 50 || y >= boxY && y + rowHeight <= boxY + boxH) && y + rowHeight >= boxY && y <= boxY + boxH) {
                        boolean drawn;
                        if (type == 60) {
                            // high score table
                            if (i >= 2) {
                                // Rows from index 2 are ranks 0 to 4: name at the left and score
                                // at the right, or "---" for an empty score.
                                int rank = i - 2;
                                drawLabel(-1, highScoreNames[rank], -1, stepTable[cellValues[menu][i] - 10000], boxX, y, boxX, boxY, boxW, boxH, g, 4);
                                if (highScores[rank] <= 0) {
                                    drawLabel(-1, "---", -1, stepTable[cellValues[menu][i] - 10000], boxX + boxW, y, boxX, boxY, boxW, boxH, g, 8);
                                } else {
                                    drawLabel(-1, new StringBuffer().append("").append(highScores[rank]).toString(), -1,
                                            stepTable[cellValues[menu][i] - 10000], boxX + boxW, y, boxX, boxY, boxW, boxH, g, 8);
                                }
                                drawn = true;
                            } else {
                                drawn = false;
                            }
                        } else {
                            if (type == 70 && i == 1) {
                                // name being typed, with its caret
                                int textWidth = measureLabel(-1, nameBuffer.toString(), stepTable[0]);
                                int caretX = 0;
                                if (caretPos > nameBuffer.length()) {
                                    caretX = textWidth;
                                } else if (caretPos > 0) {
                                    caretX = measureLabel(-1, nameBuffer.toString().substring(0, caretPos), stepTable[0]);
                                }
                                drawLabel(-1, nameBuffer.toString(), -1, stepTable[cellValues[menu][i] - 10000], x, y, boxX, boxY, boxW, boxH, g, anchor);
                                g.setClip(boxX, boxY, boxW, boxH);
                                int lineX = boxX + (boxW - textWidth) / 2 + caretX - 1;
                                g.setColor(16711680);
                                g.drawLine(lineX, y - 1, lineX, y + 1 + fontHeight[stepTable[cellValues[menu][i] - 10000]]);
                                g.setClip(0, 0, 240, 320);
                            }
                            drawn = false;
                        }
                        if (!drawn) {
                            // Type 1 is a language menu: each cell is drawn in the language of its
                            // own index.
                            if (type == 1) {
                                drawTextBoxInLanguage(value, x, y, boxX, boxY, boxW, boxH, g, anchor, i);
                            } else if (action == 102) {
                                drawLabel(value, new StringBuffer().append(": ")
                                        .append(volumeLevel != maxVolume && volumeLevel != 0
                                        ? new StringBuffer().append("").append(volumeLevel).toString() : "").toString(),
                                        volumeLevel != maxVolume && volumeLevel != 0 ? -1 : volumeLevel == maxVolume ? (int) iconMax : (int) iconOff, stepTable[0], x,
                                        y, boxX, boxY, boxW, boxH, g, anchor);
                            } else if (action == 114) {
                                drawLabel(value, new StringBuffer().append(": ")
                                        .append(volumeLevel != maxVolume ? new StringBuffer().append("").append(volumeLevel).toString() : "")
                                        .toString(), volumeLevel != maxVolume ? -1 : (int) iconMax, stepTable[0], x, y, boxX, boxY, boxW, boxH,
                                        g, anchor);
                            } else if (action == 103) {
                                drawLabel(value, ": ", vibrationOn ? iconOn : iconOff, stepTable[0], x, y, boxX, boxY, boxW, boxH, g,
                                        anchor);
                            } else if (action == 113) {
                                drawLabel(value, ": ", effectsOn ? iconOn : iconOff, stepTable[0], x, y, boxX, boxY, boxW, boxH, g,
                                        anchor);
                            } else if (type == 51 && (i == 1 || i == 4)) {
                                if (i == 1) {
                                    drawLabel(value, versionText, -1, fontIndexOf[currentLanguage][value], centerX, y, boxX, boxY, boxW, boxH, g, flags);
                                } else if (i == 4) {
                                    drawLabel(-1, vendorText, -1, stepTable[value - 10000], centerX, y, boxX, boxY, boxW, boxH, g, flags);
                                }
                            } else if (value < 10000) {
                                drawTextBox(value, x, y, boxX, boxY, boxW, boxH, g, anchor);
                            }
                        }
                    }
                    // Disabled list rows get the cursor icon over them.
                    if (type < 50 && y >= boxY && y + rowHeight <= boxY + boxH && !cellEnabled[menu][i]) {
                        SpriteRenderer.drawSprite(0, iconCursor, centerX, y + fontHeight[stepTable[0]] / 2, 3, g);
                    }
                    if (type < 50) {
                        g.setClip(0, 0, 240, 320);
                    }
                    y += rowHeight;
                }
            } else {
                // "more games" and WAP link screens
                if (moreGameImages[selectedUrlIndex] != null) {
                    Image image = moreGameImages[selectedUrlIndex];
                    int imageY = (boxH - length - image.getHeight() - 10) / 2 + boxTop[boxIndex];
                    g.setClip(boxX, boxY - 2, boxW, boxH + 4);
                    g.setColor(148, 146, 148);
                    int width = image.getWidth();
                    g.drawRect(boxX + (boxW >> 1) - (width >> 1) - 2, imageY - 2, width + 3, image.getHeight() + 3);
                    g.drawImage(image, boxX + (boxW >> 1), imageY, 17);
                    y = imageY + (image.getHeight() + 5);
                    g.setClip(0, 0, 240, 320);
                }
                if (moreGamesUrls[selectedUrlIndex] != null || wapUrls[selectedUrlIndex] != null) {
                    int rowHeight = textHeight(cellValues[menu][0]) + boxRowGap[boxIndex];
                    drawTextBox(cellValues[menu][0], centerX, y, boxX, boxY, boxW, boxH, g, flags);
                    int urlY = y + rowHeight;
                    int urlX = centerX;
                    short anchor = flags;
                    if (labelWidth > boxW) {
                        g.setClip(boxX, boxY, boxW, boxH);
                        anchor = 0;
                        urlX = boxX + scrollOffset;
                    }
                    drawLabel(-1, moreGamesUrls[selectedUrlIndex] != null ? moreGamesUrls[selectedUrlIndex] : wapUrls[selectedUrlIndex], -1, stepTable[0], urlX, urlY, boxX, boxY, boxW, boxH, g,
                            anchor);
                    if (labelWidth > boxW) {
                        g.setClip(0, 0, 240, 320);
                    }
                }
                // Arrows are shown only when there is more than one entry to cycle through.
                if (type == 54 && urlCount > 1) {
                    drawBottomBar(0, 1, g);
                }
            }
            boolean barDrawn;
            short barType;
            // Soft-key pair by situation: pairs 2, 6 and 7 replace the menu's own pair when its
            // action is unavailable, such as no scores, an empty name or no WAP link.
            if ((barType = menuTypes[menu]) == 60 && highScores[0] <= 0) {
                drawMenuBar(2, g);
                barDrawn = true;
            } else if (barType == 70 && nameBuffer.length() == 0) {
                drawMenuBar(6, g);
                barDrawn = true;
            } else if (wapUrls != null && barType == 54 && wapUrls[selectedUrlIndex] == null) {
                drawMenuBar(2, g);
                barDrawn = true;
            } else if (wapUrls != null && barType == 55 && wapUrls[selectedUrlIndex] == null) {
                drawMenuBar(7, g);
                barDrawn = true;
            } else {
                if (barType == 80 || barType == 90) {
                    drawBottomBar(0, 1, g);
                }
                barDrawn = false;
            }
            if (!barDrawn) {
                drawMenuBar(menuKeyPairs[menu], g);
            }
        } else if (gameState == 0) {
            // Splash: background colour and each layout part, skipping parts whose image is
            // missing. Drawing errors are ignored.
            try {
                g.setColor(spriteBgColors[screenId]);
                g.fillRect(0, 0, 240, 320);
                for (int i = 0; i < spriteFrameCounts[screenId]; i++) {
                    if (spriteImages[spriteFrameParts[screenId][i]] != null) {
                        g.drawImage(spriteImages[spriteFrameParts[screenId][i]], partX[screenId][i], partY[screenId][i], partFlip[screenId][i]);
                    }
                }
            } catch (Exception e) {}
        } else if (gameState == 1) {
            try {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawBackground(false, g);
                drawProgressBar(loadingProgress, 10, 12, 240, 216, 16, g);
            } catch (Exception e) {}
        }
        // The help panel is drawn last so it covers everything.
        if (helpOpen) {
            drawHelpOverlay(g);
        }
    }

    public static final void drawProgressBar(int progress, int total, int x, int y, int width, int height, Graphics g)
    {
        // The bar fills in proportion to progress over total. For example, 5 of 10 fills 108 of
        // 216 px.
        if (progress >= total) {
            progress = total;
        }
        g.setColor(255, 255, 255);
        g.fillRect(10, 237, 219, 20);
        g.setColor(68, 70, 252);
        g.fillRect(12, 239, progress * 216 / total, 17);
        g.setColor(68, 70, 252);
        g.drawRect(10, 237, 219, 20);
        // Text 13 is drawn only after the text resource is complete; before then the tables are
        // missing or half-filled.
        if (textsLoaded) {
            drawTextBox(13, 0, 0, 12, 208, 216, 32, g, 3);
        }
        // Group 1 decorations appear once loadMenus has built them.
        if (groupSpriteCounts != null) {
            short count = groupSpriteCounts[1];
            for (int i = 0; i < count; i++) {
                SpriteRenderer.drawSprite(0, groupSprites[1][i], groupSpriteX[1][i], groupSpriteY[1][i], groupSpriteAnchors[1][i], g);
            }
        }
    }

    // loads the splash screen images and their layouts
    private static boolean loadSplash()
    {
        DataInputStream input = null;
        try {
            // Layout of "/s": images as in loadImages, then a layout count and per layout a
            // header, an RGB colour as three shorts and its parts. Positions use the
            // 128ths-plus-offset scheme.
            input = new DataInputStream(midlet.getClass().getResourceAsStream("/s"));
            int count = input.readInt();
            spriteImages = new Image[count];
            for (int i = 0; i < count; i++) {
                int size;
                if ((size = input.readInt()) > 0) {
                    byte data[] = new byte[size];
                    input.readFully(data);
                    spriteImages[i] = Image.createImage(data, 0, data.length);
                } else {
                    spriteImages[i] = null;
                }
            }
            input.readShort();
            spriteCount = (byte) input.readShort();
            input.readShort();
            spriteHeaders = new short[spriteCount];
            spriteBgColors = new int[spriteCount];
            spriteFrameCounts = new byte[spriteCount];
            spriteFrameParts = new byte[spriteCount][];
            partX = new short[spriteCount][];
            partY = new short[spriteCount][];
            partFlip = new short[spriteCount][];
            for (int i = 0; i < spriteCount; i++) {
                spriteHeaders[i] = input.readShort();
                // Three shorts become one colour, for example 255, 0, 0 gives 0xFF0000.
                spriteBgColors[i] = input.readShort() << 16 | input.readShort() << 8 | input.readShort();
                spriteFrameCounts[i] = (byte) input.readShort();
                spriteFrameParts[i] = new byte[spriteFrameCounts[i]];
                partX[i] = new short[spriteFrameCounts[i]];
                partY[i] = new short[spriteFrameCounts[i]];
                partFlip[i] = new short[spriteFrameCounts[i]];
                for (int j = 0; j < spriteFrameCounts[i]; j++) {
                    spriteFrameParts[i][j] = (byte) input.readShort();
                    short scaleX = input.readShort();
                    short offsetX = input.readShort();
                    partX[i][j] = (short) ((scaleX * 240 >> 7) + offsetX);
                    short scaleY = input.readShort();
                    short offsetY = input.readShort();
                    partY[i][j] = (short) ((scaleY * 320 >> 7) + offsetY);
                    partFlip[i][j] = input.readShort();
                }
            }
            input.close();
            input = null;
            System.gc();
            return true;
        } catch (Exception e) {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {}
            }
            // Any failure makes the constructor show the loading bar instead of the splash.
            return false;
        }
    }

    /**
     * Drops every splash reference so the images can be collected.
     */
    static void unloadSplash()
    {
        if (spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
            }
            spriteImages = null;
            for (int i = 0; i < spriteCount; i++) {
                spriteFrameParts[i] = null;
                partX[i] = null;
                partY[i] = null;
                partFlip[i] = null;
            }
            spriteHeaders = null;
            spriteBgColors = null;
            spriteFrameCounts = null;
            spriteFrameParts = null;
            partX = null;
            partY = null;
            partFlip = null;
        }
        System.gc();
    }

    private static void resetScores(boolean flag)
    {
        for(int i = 0; i < 5; i++)
        {
            highScoreNames[i] = "---";
            highScores[i] = 0;
        }

        // With the flag set, vibration and effects are also turned back on and everything is
        // saved.
        if(flag)
        {
            vibrationOn = true;
            effectsOn = true;
            saveSettings();
        }
    }

    public static void recordScore(int score) {
        changeState((byte) 2);
        // A score below fifth place goes straight back to the start menu.
        if (score < highScores[4]) {
            enterSetup();
            return;
        }
        clearMenuStack();
        pushMenu((short) 19);
        highScoreIndex = 4;
        // Ties go above equal scores. For example, scores 50, 40, 30, 20, 10 and a new 30 give
        // index 2: 30 and 20 move down a place and 10 drops out.
        for (int i = 4; i >= 0 && score >= highScores[i]; i--) {
            highScoreIndex = i;
        }
        for (int i = 4; i >= highScoreIndex + 1; i--) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
        }
        highScores[highScoreIndex] = score;
        highScoreNames[highScoreIndex] = playerName;
        // Name entry starts from the current name, with the caret at its end and no letter cycle
        // running.
        nameBuffer.delete(0, nameBuffer.length());
        nameBuffer.append(playerName);
        caretPos = nameBuffer.length();
        pendingKey = -1000;
        lastKeyCode = 0;
    }

    /**
     * Writes the fields in the order loadStep(2) reads them, and keeps one record by
     * deleting the newest before adding. Failures are ignored.
     */
    private static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        RecordStore store = null;
        try {
            output.writeBoolean(vibrationOn);
            output.writeByte(volumeLevel);
            output.writeInt(languageIndex);
            output.writeBoolean(effectsOn);
            output.writeUTF(playerName);
            for (int i = 0; i < 5; i++) {
                output.writeUTF(highScoreNames[i]);
                output.writeInt(highScores[i]);
            }
            if ((store = RecordStore.openRecordStore("kicker", true)).getNumRecords() != 0) {
                store.deleteRecord(store.getNextRecordID() - 1);
            }
            byte[] data = bytes.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            output.close();
            bytes.close();
        } catch (Exception e) {
            // a failed delete or add still closes the store
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    public static void playMusicIfNeeded() {
        // Menus play track 0. In play, mode 0 plays track 1, mode 7 stops the music and other
        // modes play track 0.
        if (musicOn) {
            if (gameState != 2) {
                if (gameState != 3) {
                    return;
                }
                switch (KickGame.mode) {
                    case 0:
                        playMidi(1, true);
                        return;
                    case 7:
                        stopMusic();
                        return;
                    default:
                        break;
                }
            }
            playMidi(0, true);
        }
    }

    private static void playMidi(int idx, boolean loop) {
        // Volume 0 means silence, so nothing is created.
        if (volumeLevel == 0) {
            stopMusic();
            return;
        }
        try {
            stopMusic();
            player = null;
            InputStream stream = midlet.getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(idx).append("s").toString());
            player = Manager.createPlayer(stream, "audio/midi");
            player.setLoopCount(255);
            player.realize();
            player.prefetch();
            VolumeControl control;
            if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
                control.setLevel(20 * volumeLevel);
            }
            boolean started = false;
            // Calls start again while it throws a MediaException, up to five times, 50 ms apart.
            for (int tries = 0; !started && tries < 5; tries++) {
                try {
                    player.start();
                    started = true;
                } catch (MediaException e) {
                    Thread.sleep(50);
                }
            }
        } catch (Exception e) {
        }
    }

    public static void stopMusic() {
        try {
            // The loop body runs once, because it ends by clearing player.
            while (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception e) {
        }
    }

    public static void resumeMusic() {
        boolean playing = false;
        if (musicOn && musicAllowed) {
            // Restarts only when the music should play and the player is not already in the
            // STARTED state.
            if (player != null && player.getState() == Player.STARTED) {
                playing = true;
            }
            if (!playing) {
                playMusicIfNeeded();
            }
        }
    }

    public static void vibrate() {
        if (vibrationOn) {
            try {
                // Strength 100 for 300 ms. An IllegalStateException from the device is ignored.
                DeviceControl.startVibra(100, 300L);
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Settings are saved before running is cleared and the state set to -1.
     */
    private static void exitGame() {
        saveSettings();
        running = false;
        stopMusic();
        changeState((byte) -1);
    }

    /**
     * Help opens over any screen except the sending screen, which must keep its poll going.
     */
    private static void updateHelpState() {
        short top = topMenuIndex();
        if (menuTypes[top] == 56) {
            helpOpen = false;
            return;
        }
        helpOpen = true;
    }

    private static void drawHelpOverlay(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(11184810);
        // Every second screen row is dimmed, then a white panel shows text 15, which loadMenus
        // wrapped to this panel's width.
        for (int y = 0; y < 320; y += 2) {
            g.fillRect(0, y, 240, 1);
        }
        g.setColor(16777215);
        g.fillRect(10, 80, 220, 160);
        g.setColor(0);
        g.drawRect(9, 79, 221, 161);
        if (textsLoaded) {
            drawTextBox(15, 0, 0, 10, 80, 220, 160, g, 3);
        }
    }

    // called after the canvas was shown again: stop music and open the pause menu
    protected final void pauseGame() {
        // Acts once per return to view, and only in menus or play; a game in progress is sent to
        // the options menu.
        if (wasShown && (gameState == 3 || gameState == 2)) {
            updateHelpState();
            stopMusic();
            if (gameState == 3) {
                enterPlayMode(false);
            }
            wasShown = false;
            leftHeld = false;
            rightHeld = false;
            dragSpeed = 0;
            pressedKey = 0;
            moveDelay = 1;
            keyReleased(pressedKey);
            if (pressedKey != 0) {
                onActionReleased();
            }
            // Leaves pressedKey at -100, which mapKey passes through and which matches no action,
            // and clears both latches.
            keyPressed(-100);
            keyPressFlag = false;
            keyReleaseFlag = false;
        }
    }

    protected final void hideNotify() {}

    /**
     * Clears every pending input when the canvas comes back. During play it also opens the options
     * menu and stops the music unless help is open.
     */
    protected final void showNotify() {
        wasShown = true;
        leftHeld = false;
        rightHeld = false;
        dragSpeed = 0;
        pressedKey = 0;
        moveDelay = 1;
        keyPressFlag = false;
        keyReleaseFlag = false;
        if ((gameState == 3 || gameState == 2) && gameState == 3) {
            if (!helpOpen) {
                updateHelpState();
                stopMusic();
            }
            enterPlayMode(false);
        }
    }

    // loads the font and text resource in steps
    private static void loadResource(MIDlet arg0, int resourceIdx)
    {
        // The steps must run in order 0 to 3 on the same stream: header, fonts and character
        // tables, per-language texts, then closing. Errors are ignored.
        try {
            switch (resourceIdx) {
                case 0:
                    resourceStream = null;
                    readHeader(resourceStream = new DataInputStream(arg0.getClass().getResourceAsStream("r")));
                    break;
                case 1:
                    readFontImages(resourceStream);
                    readFontTables(resourceStream);
                    break;
                case 2:
                    for (int i = 0; i < languageCount; i++) {
                        readStrings(resourceStream, i);
                    }
                    break;
                case 3:
                    if (resourceStream != null) {
                        resourceStream.close();
                    }
                    resourceStream = null;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        System.gc();
    }

    private static void readHeader(DataInputStream input) {
        try {
            // A leading byte is skipped, then the frame delays and the font count, which sizes the
            // per-font arrays.
            input.readByte();
            byte delayCount = input.readByte();
            frameDelays = new int[delayCount + 1];
            frameDelays[0] = input.readInt();
            for (short i = 0; i < delayCount; i++) {
                frameDelays[i + 1] = input.readInt();
            }
            fontImages = new Image[fontCount = input.readByte()][];
            glyphWidths = new byte[fontCount][];
            accentImages = new Image[fontCount][];
            accentWidths = new byte[fontCount][];
            accentHeights = new byte[fontCount][];
            fontHeight = new byte[fontCount];
            fontSpacing = new byte[fontCount];
            fontPadding = new byte[fontCount];
        } catch (Exception e) {
        }
    }

    private static void readFontImages(DataInputStream input)
    {
        try {
            for (int f = 0; f < fontCount; f++) {
                // Spacing comes from stepTable: 0 for entries of 1 and -1 otherwise. Padding
                // between lines is always 1.
                fontSpacing[f] = (byte) (stepTable[f] == 1 ? 0 : -1);
                fontPadding[f] = 1;
                short glyphCount = input.readShort();
                fontImages[f] = new Image[glyphCount];
                glyphWidths[f] = new byte[glyphCount];
                fontHeight[f] = input.readByte();
                short paletteBytes = input.readShort();
                // Widths come first, then an RGB palette of paletteBytes / 3 entries, then the
                // glyph pixels.
                input.readFully(glyphWidths[f]);
                byte[] paletteData = new byte[paletteBytes];
                input.readFully(paletteData);
                int[] palette = new int[paletteBytes / 3];
                for (int i = 0; i < paletteBytes / 3; i++) {
                    // entry 0 stays transparent
                    palette[i] = i > 0 ? 0xFF000000 : 0;
                    palette[i] |= (paletteData[i * 3] & 0xff) << 16 & 0xff0000;
                    palette[i] |= (paletteData[i * 3 + 1] & 0xff) << 8 & 0xff00;
                    palette[i] |= paletteData[i * 3 + 2] & 0xff & 0xff;
                }
                for (int i = 0; i < glyphCount; i++) {
                    // Each glyph image is one pixel narrower than its stored width, so the width
                    // also includes a one-pixel gap.
                    byte[] pixels = new byte[fontHeight[f] * (glyphWidths[f][i] - 1)];
                    input.readFully(pixels);
                    fontImages[f][i] = decodeImage(glyphWidths[f][i] - 1, fontHeight[f], (byte) 0, pixels, palette, true);
                }
                short accentCount;
                // Accent images follow in the same way: sizes, palette, pixels. A count of 0
                // leaves the font without accents.
                if ((accentCount = input.readShort()) != 0) {
                    accentImages[f] = new Image[accentCount];
                    accentWidths[f] = new byte[accentCount];
                    accentHeights[f] = new byte[accentCount];
                    short accentPaletteBytes = input.readShort();
                    for (int i = 0; i < accentCount; i++) {
                        accentWidths[f][i] = input.readByte();
                        accentHeights[f][i] = input.readByte();
                    }
                    int[] accentPalette = new int[accentPaletteBytes / 3];
                    byte[] accentPaletteData = new byte[accentPaletteBytes];
                    input.readFully(accentPaletteData);
                    for (int i = 0; i < accentPaletteBytes / 3; i++) {
                        accentPalette[i] = i > 0 ? 0xFF000000 : 0;
                        accentPalette[i] |= (accentPaletteData[i * 3] & 0xff) << 16 & 0xff0000;
                        accentPalette[i] |= (accentPaletteData[i * 3 + 1] & 0xff) << 8 & 0xff00;
                        accentPalette[i] |= accentPaletteData[i * 3 + 2] & 0xff & 0xff;
                    }
                    for (int i = 0; i < accentCount; i++) {
                        byte[] pixels = new byte[accentWidths[f][i] * accentHeights[f][i]];
                        input.readFully(pixels);
                        accentImages[f][i] = decodeImage(accentWidths[f][i], accentHeights[f][i], (byte) 0, pixels, accentPalette, true);
                    }
                } else {
                    accentImages[f] = null;
                }
            }
        } catch (Exception e) {
        }
    }

    // lookup table from character code (< 300) to glyph index; negative values are accented glyphs
    private static void buildCharIndex() {
        charIndexTable = new byte[fontCount][300];
        for (short f = 0; f < fontCount; f++) {
            for (int code = 0; code < 300; code++) {
                // -100 marks codes the font cannot draw. Plain glyphs store their index, and
                // accented glyphs store -index-1; for example, an accent at position 2 becomes -3.
                charIndexTable[f][code] = -100;
                boolean notFound = true;
                char ch = (char) code;
                int low = 0;
                int high = fontChars[f].length - 1;
                // Codes above the last plain character skip the first search. Both lists must be
                // sorted for the binary search.
                if (ch <= fontChars[f][high]) {
                    while (high - low >= 0) {
                        int mid = high + low >> 1;
                        char found;
                        if ((found = fontChars[f][mid]) == ch) {
                            notFound = false;
                            charIndexTable[f][code] = (byte) mid;
                            break;
                        }
                        if (ch < found) {
                            high = mid - 1;
                            continue;
                        }
                        low = mid + 1;
                    }
                }
                if (notFound) {
                    low = 0;
                    high = fontCharsSecondary[f].length - 1;
                    while (high - low >= 0) {
                        int mid = high + low >> 1;
                        char found;
                        if ((found = fontCharsSecondary[f][mid]) == ch) {
                            charIndexTable[f][code] = (byte) (-mid - 1);
                            break;
                        }
                        if (ch < found) {
                            high = mid - 1;
                            continue;
                        }
                        low = mid + 1;
                    }
                }
            }
        }
    }

    private static void readFontTables(DataInputStream input)
    {
        try {
            fontBaseline = new short[fontCount];
            fontChars = new char[fontCount][];
            fontCharsSecondary = new char[fontCount][];
            glyphPartIndex = new byte[fontCount][][];
            accentOffsetX = new byte[fontCount][];
            accentOffsetY = new byte[fontCount][];
            for (short f = 0; f < fontCount; f++) {
                int count = input.readInt();
                fontChars[f] = new char[count];
                for (short i = 0; i < count; i++) {
                    // Each stored character is XORed with its position and restored the same way.
                    fontChars[f][i] = (char) (input.readChar() ^ i);
                }
                byte accentCount = input.readByte();
                fontCharsSecondary[f] = new char[accentCount];
                glyphPartIndex[f] = new byte[accentCount][2];
                accentOffsetX[f] = new byte[accentCount];
                accentOffsetY[f] = new byte[accentCount];
                for (int i = 0; i < accentCount; i++) {
                    fontCharsSecondary[f][i] = (char) (input.readChar() ^ i);
                    glyphPartIndex[f][i][0] = input.readByte();
                    glyphPartIndex[f][i][1] = input.readByte();
                    accentOffsetX[f][i] = input.readByte();
                    accentOffsetY[f][i] = input.readByte();
                }
            }
            // The language list is only read past here. Each language's texts are read later by
            // readStrings in step 2.
            languageCount = input.readByte();
            for (int i = 0; i < languageCount; i++) {
                input.readUTF();
                byte kind;
                if ((kind = input.readByte()) != 0 && kind != 1) {
                    input.readByte();
                    int blocks = input.readInt();
                    for (int j = 0; j < blocks; j++) {
                        input.skipBytes(input.readInt());
                    }
                } else {
                    input.readUTF();
                }
            }
            fontIndexOf = new byte[languageCount][];
            textGlyphs = new byte[languageCount][][][];
        } catch (Exception e) {}
        buildCharIndex();
    }

    private static void readStrings(DataInputStream input, int i)
    {
        if (i >= languageCount) {
            return;
        }
        try {
            input.readUTF();
            int count = input.readInt();
            fontIndexOf[i] = new byte[count];
            textGlyphs[i] = new byte[count][][];
            for (int j = 0; j < count; j++) {
                byte kind;
                // A negative kind skips an int and gives font -kind-2 with no lines stored. Kinds
                // 2 and up give font kind-2 and the lines of glyph indices; for example, kind 3
                // gives font 1.
                if ((kind = input.readByte()) < 0) {
                    input.readInt();
                    fontIndexOf[i][j] = (byte) (-kind - 2);
                    kind = 1;
                }
                if (kind != 0 && kind != 1) {
                    fontIndexOf[i][j] = (byte) (kind - 2);
                    input.readByte();
                    int lines = input.readInt();
                    textGlyphs[i][j] = new byte[lines][];
                    for (int k = 0; k < lines; k++) {
                        int size = input.readInt();
                        textGlyphs[i][j][k] = new byte[size];
                        input.readFully(textGlyphs[i][j][k]);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private static void setLanguage(int i)
    {
        // Out-of-range language indices are ignored.
        if (i >= languageCount) {
            return;
        }
        currentLanguage = i;
    }

    private static void drawTextLine(int id, int line, int x, int y, Graphics g, int lang) {
        byte font = fontIndexOf[lang][id];
        byte spacing = fontSpacing[font];
        int length = textGlyphs[lang][id][line].length;
        // Each glyph is drawn i pixels left of the running x, so every step is width + spacing -
        // 1, matching measureGlyphs. Drawing stops once past the right edge, and glyphs wholly off
        // the left edge are skipped.
        for (int i = 0; i < length; i++) {
            if (x - i > 240) {
                return;
            }
            byte glyph;
            byte width;
            if ((glyph = textGlyphs[lang][id][line][i]) < 0) {
                int accent = -glyph - 1;
                width = glyphWidths[font][glyphPartIndex[font][accent][0]];
                if (x - i + width >= 0) {
                    g.drawImage(fontImages[font][glyphPartIndex[font][accent][0]], x - i, y, 0);
                    g.drawImage(accentImages[font][glyphPartIndex[font][accent][1]], x - i + accentOffsetX[font][accent], y + accentOffsetY[font][accent], 0);
                }
            } else {
                width = glyphWidths[font][glyph];
                if (x - i + width >= 0) {
                    g.drawImage(fontImages[font][glyph], x - i, y, 0);
                }
            }
            x += width + spacing;
        }
    }

    public static void drawText(int id, int x, int y, Graphics g, int anchor) {
        // Draws the text over the full screen with anchor 17: centred horizontally, starting at y.
        drawTextBoxInLanguage(id, 0, y, 0, 0, 240, 320, g, 17, currentLanguage);
    }

    public static void drawTextBox(int id, int x, int y, int boxX, int boxY, int boxW, int boxH, Graphics g, int anchor) {
        drawTextBoxInLanguage(id, x, y, boxX, boxY, boxW, boxH, g, anchor, currentLanguage);
    }

    private static void drawTextBoxInLanguage(int id, int x, int y, int boxX, int boxY, int boxW, int boxH, Graphics g, int anchor, int lang) {
        byte font = fontIndexOf[lang][id];
        int lines = textGlyphs[lang][id].length;
        byte padding = fontPadding[font];
        int lineHeight = fontHeight[font] + padding;
        // Anchor bits as in Graphics: 2 centres vertically, 0x20 aligns to the bottom, 8 to the
        // right and 1 centres each line.
        if ((anchor & 2) > 0) {
            y = boxY + (boxH - lineHeight * lines >> 1);
        } else if ((anchor & 0x20) > 0) {
            y = boxY + boxH - lineHeight * lines;
        }
        boolean right = (anchor & 8) > 0;
        boolean center = (anchor & 1) > 0;
        for (int i = 0; i < lines; i++) {
            // Lines above the box are skipped, and drawing stops at the first line that runs past
            // the bottom.
            if (y >= boxY) {
                if (y + lineHeight > boxY + boxH + padding) {
                    return;
                }
                int lineX;
                if (center) {
                    lineX = boxX + (boxW - measureGlyphs(id, i, lang) >> 1);
                } else if (right) {
                    lineX = boxX + boxW - measureGlyphs(id, i, lang);
                } else {
                    lineX = x;
                }
                drawTextLine(id, i, lineX, y, g, lang);
            }
            y += lineHeight;
        }
    }

    // converts textBuffer into glyph indices in charBuffer and returns its width
    private static int measureText(int aFlag)
    {
        currentFontIndex = (byte) aFlag;
        charCount = 0;
        // Each glyph adds advance + spacing, with spacing one less than the font's, and the last
        // spacing is removed. For example, widths 6 and 6 with font spacing -1 give 10.
        int spacing = fontSpacing[aFlag] - 1;
        int width = 0;
        int length = textBuffer.length();
        for (int i = 0; i < length; i++) {
            boolean notFound = true;
            char ch = textBuffer.charAt(i);
            byte advance = 0;
            boolean cached = false;
            byte index;
            // Codes below 300 use the prebuilt table; other codes fall back to the binary
            // searches.
            if (ch < '\u012c' && ch >= '\0' && (index = charIndexTable[aFlag][ch]) != -100) {
                if (index >= 0) {
                    charBuffer[charCount++] = (byte) index;
                    advance = glyphWidths[aFlag][index];
                    cached = true;
                } else {
                    byte base = glyphPartIndex[aFlag][-index - 1][0];
                    charBuffer[charCount++] = (byte) index;
                    advance = glyphWidths[aFlag][base];
                    cached = true;
                }
            }
            if (!cached) {
                int low = 0;
                int high = fontChars[aFlag].length - 1;
                if (ch <= fontChars[aFlag][high]) {
                    while (high - low >= 0) {
                        int mid = high + low >> 1;
                        char found;
                        if ((found = fontChars[aFlag][mid]) == ch) {
                            notFound = false;
                            charBuffer[charCount++] = (byte) mid;
                            advance = glyphWidths[aFlag][mid];
                            break;
                        }
                        if (ch < found) {
                            high = mid - 1;
                            continue;
                        }
                        low = mid + 1;
                    }
                }
                // A character in neither list adds only spacing and no glyph.
                if (notFound) {
                    low = 0;
                    high = fontCharsSecondary[aFlag].length - 1;
                    while (high - low >= 0) {
                        int mid = high + low >> 1;
                        char found;
                        if ((found = fontCharsSecondary[aFlag][mid]) == ch) {
                            byte base = glyphPartIndex[aFlag][mid][0];
                            charBuffer[charCount++] = (byte) (-mid - 1);
                            advance = glyphWidths[aFlag][base];
                            break;
                        }
                        if (ch < found) {
                            high = mid - 1;
                            continue;
                        }
                        low = mid + 1;
                    }
                }
            }
            width += advance + spacing;
            // At most 32 glyphs; the rest of the text is dropped.
            if (charCount >= 32) {
                break;
            }
        }
        return width - spacing;
    }

    // draws text id, a string and an icon text on one line; returns the total width
    public static int drawLabel(int id, String text, int icon, int font, int x, int y, int boxX, int boxY, int boxW, int boxH,
            Graphics g, int anchor) {
        int total = 0;
        int idWidth = 0;
        int textEnd = 0;
        int lineHeight = fontHeight[font] + fontPadding[font];
        // The line is drawn only when it fits inside the box.
        if ((anchor & 2) > 0) {
            y = boxY + (boxH - lineHeight >> 1);
        } else if ((anchor & 0x20) > 0) {
            y = boxY + boxH - lineHeight;
        }
        if (y >= boxY && y + lineHeight <= boxY + boxH + fontPadding[font]) {
            // Only text ids above 0 are drawn as the prefix.
            if (id > 0) {
                idWidth = total = 0 + measureGlyphs(id, 0, currentLanguage);
                textEnd = total;
            }
            if (text != null) {
                textBuffer.setLength(0);
                textBuffer.append(text);
                textEnd = total += measureText(font);
            }
            if (icon > 0) {
                total += measureGlyphs(icon, 0, currentLanguage);
            }
            int startX;
            // Alignment works on the total width of all three parts.
            if ((anchor & 8) > 0) {
                startX = boxX + boxW - total;
            } else if ((anchor & 1) > 0) {
                startX = boxX + (boxW - total >> 1);
            } else {
                startX = x;
            }
            if (id > 0) {
                drawTextLine(id, 0, startX, y, g, currentLanguage);
            }
            if (text != null) {
                int glyphX = startX + idWidth;
                // The string glyphs come after the prefix, in the font of the last measureText
                // call, each drawn i pixels left as in drawTextLine.
                int glyphY = y + fontBaseline[currentFontIndex];
                for (int i = 0; i < charCount; i++) {
                    byte glyph;
                    byte advance;
                    if ((glyph = charBuffer[i]) < 0) {
                        int accent = -glyph - 1;
                        g.drawImage(fontImages[currentFontIndex][glyphPartIndex[currentFontIndex][accent][0]], glyphX - i, glyphY, 20);
                        g.drawImage(accentImages[currentFontIndex][glyphPartIndex[currentFontIndex][accent][1]], glyphX - i + accentOffsetX[currentFontIndex][accent], glyphY + accentOffsetY[currentFontIndex][accent], 20);
                        advance = glyphWidths[currentFontIndex][glyphPartIndex[currentFontIndex][accent][0]];
                    } else {
                        g.drawImage(fontImages[currentFontIndex][glyph], glyphX - i, glyphY, 20);
                        advance = glyphWidths[currentFontIndex][glyph];
                    }
                    glyphX += advance + fontSpacing[currentFontIndex];
                }
            }
            if (icon > 0) {
                // The icon text follows right after the string.
                drawTextLine(icon, 0, startX + textEnd, y, g, currentLanguage);
            }
        }
        return total;
    }

    /**
     * Width of an optional text prefix plus the string in font baseIdx. A negative startIdx means
     * no prefix.
     */
    private static int measureLabel(int startIdx, String text, int baseIdx)
    {
        textBuffer.setLength(0);
        textBuffer.append(text);
        int width = 0;
        if (startIdx >= 0) {
            width = 0 + measureGlyphs(startIdx, 0, currentLanguage);
        }
        return width + measureText(baseIdx);
    }

    private static int measureGlyphs(int baseIdx, int a, int b)
    {
        byte font = fontIndexOf[b][baseIdx];
        byte spacing = fontSpacing[font];
        int length = textGlyphs[b][baseIdx][a].length;
        int width = 0;
        // Same rule as drawTextLine: each glyph adds advance + spacing - 1, corrected by -spacing
        // + 1 at the end. For example, widths 5 and 5 with spacing 0 give 9.
        for (int i = length - 1; i >= 0; i--) {
            byte glyph;
            byte advance;
            if ((glyph = textGlyphs[b][baseIdx][a][i]) < 0) {
                byte base = glyphPartIndex[font][-glyph - 1][0];
                advance = glyphWidths[font][base];
            } else {
                advance = glyphWidths[font][glyph];
            }
            width += advance + spacing - 1;
        }
        return width - spacing + 1;
    }

    // height of a (possibly wrapped) text in the current language
    public static int textHeight(int baseIdx)
    {
        // Spacer rows are one line high in their selected font.
        if (baseIdx >= 10000) {
            return fontHeight[stepTable[baseIdx - 10000]];
        }
        byte font = fontIndexOf[currentLanguage][baseIdx];
        int lines;
        if ((lines = textGlyphs[currentLanguage][baseIdx].length) > 0) {
            // For example, 3 lines of a 10 px font with padding 1 give 32.
            return lines * fontHeight[font] + (lines - 1) * fontPadding[font];
        }
        return 0;
    }

    // like drawTextLine, but each glyph bobs on a sine wave
    private static void drawWavyLine(int id, int line, int x, int y, Graphics g, int lang) {
        byte font = fontIndexOf[lang][id];
        byte spacing = fontSpacing[font];
        int length = textGlyphs[lang][id][line].length;
        int phase = 4 * KickGame.frame;
        int amplitude = fontHeight[font] / 2;
        for (int i = 0; i < length; i++) {
            if (x - i > 240) {
                return;
            }
            byte glyph;
            byte width;
            if ((glyph = textGlyphs[lang][id][line][i]) < 0) {
                int accent = -glyph - 1;
                width = glyphWidths[font][glyphPartIndex[font][accent][0]];
                if (x - i + width >= 0) {
                    // The offset is half the font height times KickGame.sin of 4 * (x - i + phase)
                    // mod 360, shifted right by 10 bits. The wave moves with KickGame.frame.
                    int glyphY = y + (amplitude * KickGame.sin(4 * (x - i + phase) % 360) >> 10);
                    g.drawImage(fontImages[font][glyphPartIndex[font][accent][0]], x - i, glyphY, 0);
                    g.drawImage(accentImages[font][glyphPartIndex[font][accent][1]], x - i + accentOffsetX[font][accent], glyphY + accentOffsetY[font][accent], 0);
                }
            } else {
                width = glyphWidths[font][glyph];
                if (x - i + width >= 0) {
                    int glyphY = y + (amplitude * KickGame.sin(4 * (x - i + phase) % 360) >> 10);
                    g.drawImage(fontImages[font][glyph], x - i, glyphY, 0);
                }
            }
            x += width + spacing;
        }
    }

    // always draws text 53 centered on the screen with the wave effect
    public static void drawWavyText(int id, int x, int y, Graphics g, int anchor) {
        int lang = currentLanguage;
        int textAnchor = 17;
        int textId = 53;
        byte font = fontIndexOf[lang][textId];
        int lines = textGlyphs[lang][textId].length;
        byte padding = fontPadding[font];
        int lineHeight = fontHeight[font] + padding;
        int lineY = y;
        // Anchor 17 has neither bit 2 nor 0x20, so the lines start at the given y and are centred
        // horizontally.
        if ((textAnchor & 2) > 0) {
            lineY = 0 + (320 - lineHeight * lines >> 1);
        } else if ((textAnchor & 0x20) > 0) {
            lineY = 320 - lineHeight * lines;
        }
        boolean right = (textAnchor & 8) > 0;
        boolean center = (textAnchor & 1) > 0;
        for (int i = 0; i < lines; i++) {
            if (lineY >= 0) {
                if (lineY + lineHeight > padding + 320) {
                    return;
                }
                int lineX;
                if (center) {
                    lineX = 0 + (240 - measureGlyphs(textId, i, lang) >> 1);
                } else if (right) {
                    lineX = 240 - measureGlyphs(textId, i, lang);
                } else {
                    lineX = 0;
                }
                drawWavyLine(textId, i, lineX, lineY, g, lang);
            }
            lineY += lineHeight;
        }
    }

    // draws a string followed by text 60, both with the wave effect; returns the total width
    public static int drawWavyLabel(int id, String text, int icon, int font, int x, int y, int boxX, int boxY, int boxW, int boxH,
            Graphics g, int anchor) {
        int total = 0;
        int textWidth = 0;
        // Uses font 0 for the line height and for measuring the string, and centres the string
        // plus text 60 in the box.
        int lineHeight = fontHeight[0] + fontPadding[0];
        if (y >= boxY && y + lineHeight <= boxY + boxH + fontPadding[0]) {
            if (text != null) {
                textBuffer.setLength(0);
                textBuffer.append(text);
                textWidth = total = 0 + measureText(0);
            }
            total += measureGlyphs(60, 0, currentLanguage);
            int startX = boxX + (boxW - total >> 1);
            if (text != null) {
                int glyphX = startX;
                int baseY = y + fontBaseline[currentFontIndex];
                int phase = 4 * KickGame.frame;
                int amplitude = fontHeight[currentFontIndex] / 2;
                for (int i = 0; i < charCount; i++) {
                    byte glyph;
                    byte advance;
                    if ((glyph = charBuffer[i]) < 0) {
                        int glyphY = baseY + (amplitude * KickGame.sin(4 * (glyphX - i + phase) % 360) >> 10);
                        int accent = -glyph - 1;
                        g.drawImage(fontImages[currentFontIndex][glyphPartIndex[currentFontIndex][accent][0]], glyphX - i, glyphY, 20);
                        g.drawImage(accentImages[currentFontIndex][glyphPartIndex[currentFontIndex][accent][1]], glyphX - i + accentOffsetX[currentFontIndex][accent], glyphY + accentOffsetY[currentFontIndex][accent], 20);
                        advance = glyphWidths[currentFontIndex][glyphPartIndex[currentFontIndex][accent][0]];
                    } else {
                        int glyphY = baseY + (amplitude * KickGame.sin(4 * (glyphX - i + phase) % 360) >> 10);
                        g.drawImage(fontImages[currentFontIndex][glyph], glyphX - i, glyphY, 20);
                        advance = glyphWidths[currentFontIndex][glyph];
                    }
                    glyphX += advance + fontSpacing[currentFontIndex];
                }
            }
            drawWavyLine(60, 0, startX + textWidth, y, g, currentLanguage);
        }
        return total;
    }

    /**
     * Width of a glyph line in font startIdx with spacing count, using the same formula as
     * measureGlyphs.
     */
    private static int measureBytes(byte bytes[], int startIdx, int count)
    {
        int width = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            byte advance;
            if (bytes[i] < 0) {
                int accent = -bytes[i] - 1;
                byte base = glyphPartIndex[startIdx][accent][0];
                advance = glyphWidths[startIdx][base];
            } else {
                advance = glyphWidths[startIdx][bytes[i]];
            }
            width += advance + count - 1;
        }
        return width - count + 1;
    }

    // re-wraps the lines of a text so that none is wider than maxWidth
    public static void wrapGlyphs(int a, int b, int c)
    {
        // Finds the space glyph of the text's font, then keeps lines that already fit and splits
        // the others into words.
        byte font = fontIndexOf[c][a];
        byte space = -1;
        for (int i = 0; i < fontChars[font].length; i++) {
            if (fontChars[font][i] == ' ') {
                space = (byte) i;
                break;
            }
        }
        int lines = textGlyphs[c][a].length;
        byte spacing = fontSpacing[font];
        byte[] spaceOnly = new byte[1];
        spaceOnly[0] = space;
        int spaceWidth = measureBytes(spaceOnly, font, spacing);
        Vector result = new Vector();
        for (int line = 0; line < lines; line++) {
            if (measureBytes(textGlyphs[c][a][line], font, spacing) <= b) {
                result.addElement(textGlyphs[c][a][line]);
            } else {
                byte[][] words;
                int wordCount;
                // A line that is a single word stays as it is, even when too wide.
                if ((wordCount = (words = splitBytes(textGlyphs[c][a][line], space)).length) == 1) {
                    result.addElement(textGlyphs[c][a][line]);
                } else {
                    byte[] current = words[0];
                    for (int w = 1; w < wordCount; w++) {
                        // Words are joined greedily. For example, words of 50, 60 and 70 px with a
                        // 4 px space and a 120 px limit give "w1 w2" at 114 px, and w3 starts a
                        // new line.
                        if (measureBytes(current, font, spacing) + measureBytes(words[w], font, spacing) + spaceWidth <= b) {
                            byte[] joined = new byte[current.length + words[w].length + 1];
                            System.arraycopy(current, 0, joined, 0, current.length);
                            joined[current.length] = space;
                            System.arraycopy(words[w], 0, joined, current.length + 1, words[w].length);
                            current = new byte[joined.length];
                            System.arraycopy(joined, 0, current, 0, joined.length);
                        } else {
                            result.addElement(current);
                            current = words[w];
                        }
                    }
                    if (current.length > 0) {
                        result.addElement(current);
                    }
                }
            }
        }
        // The re-wrapped lines replace the entry in textGlyphs.
        textGlyphs[c][a] = null;
        textGlyphs[c][a] = new byte[result.size()][];
        for (int i = result.size() - 1; i >= 0; i--) {
            textGlyphs[c][a][i] = (byte[]) result.elementAt(i);
        }
    }

    private static byte[][] splitBytes(byte bytes[], byte separator)
    {
        Vector ends = new Vector();
        boolean inWord = false;
        int length = bytes.length;
        // A part ends at the first separator after a word, and each later part begins after the
        // separators before it. For example, [a S b S S c] gives [a], [b], [c]. Trailing
        // separators are dropped, and empty input gives no parts.
        for (int i = 0; i < length; i++) {
            if (bytes[i] != separator) {
                inWord = true;
            } else {
                if (inWord && bytes[i] == separator) {
                    ends.addElement(new Integer(i));
                }
                inWord = false;
            }
        }
        if (length > 0 && bytes[length - 1] != separator) {
            ends.addElement(new Integer(length));
        }
        int count;
        byte[][] parts = new byte[count = ends.size()][];
        int start = 0;
        for (int i = 0; i < count; i++) {
            while (i > 0 && bytes[start] == separator) {
                start++;
            }
            int end;
            int partLength = (end = ((Integer) ends.elementAt(i)).intValue()) - start;
            parts[i] = new byte[partLength];
            System.arraycopy(bytes, start, parts[i], 0, partLength);
            start = end;
        }
        return parts;
    }

    /**
     * Called by the request thread. It holds the monitor of this canvas, the same one
     * isResponseReady uses, so the tick sees the text together with the flag.
     */
    public final synchronized void setResponse(String s)
    {
        // an answer from a request that the sending screen gave up on is dropped
        if (Thread.currentThread() != requestThread) {
            return;
        }
        responseText = s;
        responseReady = true;
    }

    private synchronized boolean isResponseReady()
    {
        return responseReady;
    }
}
