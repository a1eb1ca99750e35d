/*
 * Drives one running game through each of its features in turn, using key presses as a phone would
 * send them. Each test checks the result in the static fields of GameHost and KickGame, in the
 * record stores, or by painting into an offscreen image. The game is started once for the whole
 * class, and NAME_ASCENDING fixes the order, so each j-numbered test begins in the menu or match
 * state the previous one left. Helpers read the newest record of a store, step back to the start
 * menu, open a fresh friendly match, and score by placing the ball at the right goal mouth.
 * Renaming or reordering the tests breaks this chain.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test per job of the game, in order, on one started game: keys as a phone gives them, results
 * read from what the game holds, draws and stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Harness
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    /**
     * Opens the store without creating it, so it throws if the game has not written that store
     * yet. The record read is the one with id getNextRecordID minus one, which is the newest only
     * while ids are handed out in sequence and none were deleted. The store is closed before the
     * bytes are wrapped, and callers read the fields in the order the game wrote them.
     */
    static DataInputStream record(String store) throws Exception
    {
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] data = records.getRecord(records.getNextRecordID() - 1);
        records.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** Paints the canvas into an image, as the display would, and fails on any exception. */
    static void draw() throws Exception
    {
        Image image = Image.createImage(240, 320);
        // GameHost.instance exists only after start has run, so draw is usable only in tests that
        // follow startGame.
        GameHost.instance.paint(image.getGraphics());
    }

    static short[] menuTypes() throws Exception
    {
        // The table is indexed by menu slot, the same number top() returns, so menuTypes()[top()]
        // gives the kind of the open menu.
        return (short[])get(GameHost.class, "menuTypes");
    }

    /**
     * Presses the right soft key once for each level until the start menu is on top. A press
     * counts as progress when either the top menu or the stack depth changes, so a back action
     * that swaps a menu for another at the same depth still advances the loop.
     */
    static void backToStart() throws Exception
    {
        while(top() != slot("playSlot"))
        {
            // The menu and depth are copied into final locals so the lambda compares against the
            // state before this press.
            final short menu = top();
            final int depth = (Short)get(GameHost.class, "stackDepth");
            hold(SOFT_RIGHT, "the menu to close", () -> top() != menu || (Short)get(GameHost.class, "stackDepth") != depth);
        }
    }

    /** From the start menu into a new friendly match, through the stadium and level choice. */
    static void newFriendlyMatch() throws Exception
    {
        backToStart();
        choose(0);
        choose(0);
        assertEquals(20, top());
        // Row 0 of the start menu, then row 0 again, reaches menu 20. Its row 1 starts a new match
        // right away: gameState 3 and KickGame mode 6.
        choose(1);
        assertEquals(3, GameHost.gameState);
        assertEquals(6, KickGame.mode);
        // The first SELECT moves into mode 1, the level choice, and the second leaves it for the
        // loading screen.
        hold(SELECT, "the level choice", () -> KickGame.mode == 1);
        hold(SELECT, "the loading screen", () -> KickGame.mode != 1);
        awaitMatch();
    }

    /** Puts the ball in front of the right goal and waits for the goal message. */
    static void scoreGoal() throws Exception
    {
        // The wait descriptions tie the subState values to screens: 0 is play, 2 the goal message
        // and 1 the kick-off.
        waitFor("play", () -> (Integer)get(KickGame.class, "subState") == 0);
        // Set again until the goal, in case a tick under way writes the ball back.
        waitFor("the goal message", () ->
        {
            set(KickGame.class, "ballY", 0);
            set(KickGame.class, "velY", 0);
            set(KickGame.class, "velX", 8000);
            set(KickGame.class, "ballX", 131000);
            return (Integer)get(KickGame.class, "subState") == 2;
        });
        // Worked example: the ball starts at x 131000 on the centre line (y 0) and moves by +8000,
        // so the next tick takes it to 139000, past the right goal line. This gives side 0 a goal.
        // Afterwards SELECT is held until the kick-off, so the next goal starts from the same
        // state.
        hold(SELECT, "the kick-off", () -> (Integer)get(KickGame.class, "subState") == 1);
    }

    @Test
    public void j01_startShowsSplashLoadingBarThenMenus() throws Exception
    {
        // states holds every game state seen. From its first 0 onward it must read exactly 0, 1,
        // 2, so each of the three start stages appears once and in that order.
        assertEquals(Arrays.asList((byte)0, (byte)1, (byte)2), states.subList(states.indexOf((byte)0), states.size()));
        // Progress ends at 10, one step for each of the ten stages MenuRulesTest runs through
        // loadStep 0 to 9.
        assertEquals(10, GameHost.loadingProgress);
        for(int set : new int[] {0, 1, 2, 3})
            assertNotNull("sprite set " + set, SpriteRenderer.images[set]);
        assertEquals(2, get(GameHost.class, "languageCount"));
        // Only the first three stack entries are compared. On a first run the language question
        // sits above the sound question, which sits above the start menu, so each answer pops one
        // level back.
        short[] stack = Arrays.copyOf((short[])get(GameHost.class, "menuStack"), 3);
        assertArrayEquals(new short[] {slot("playSlot"), slot("soundSlot"), slot("firstLanguageSlot")}, stack);
        draw();
    }

    @Test
    public void j02_firstRunAsksForTheLanguage() throws Exception
    {
        assertEquals(slot("firstLanguageSlot"), top());
        // Two cells, one per language, matching the languageCount of 2 checked in j01.
        assertEquals(2, ((short[])get(GameHost.class, "menuCellCounts"))[top()]);
        draw();
        // Row 1 sets both the language index and the current language to 1, then pops to the sound
        // question.
        choose(1);
        assertEquals(1, get(GameHost.class, "languageIndex"));
        assertEquals(1, get(GameHost.class, "currentLanguage"));
        assertEquals(slot("soundSlot"), top());
        // The settings record begins with a boolean and a byte, which are skipped here, followed
        // by the language as an int. j05 reads the same record further.
        DataInputStream settings = record("kicker");
        settings.readBoolean();
        settings.readByte();
        assertEquals(1, settings.readInt());
    }

    @Test
    public void j03_soundQuestionTurnsMusicOn() throws Exception
    {
        assertEquals(slot("soundSlot"), top());
        draw();
        // SELECT on the sound question's default row turns music on and leaves a player object
        // behind.
        hold(SELECT, "the start menu", () -> top() == slot("playSlot"));
        assertTrue((Boolean)get(GameHost.class, "musicOn"));
        assertNotNull(get(GameHost.class, "player"));
    }

    @Test
    public void j04_menusNavigateScrollAndPage() throws Exception
    {
        // The start menu wraps: UP from row 0 lands on row 6, and DOWN from there returns to row
        // 0.
        hold(UP, "the wrap to the last row", () -> cursor() == 6);
        hold(DOWN, "the wrap to the first row", () -> cursor() == 0);
        choose(0);
        choose(0);
        assertEquals(20, top());
        // Row 0 of menu 20 stays disabled until a game has been saved. The cursor therefore opens
        // on row 1, and UP does not move it onto row 0.
        assertFalse("continue is disabled without a saved game", ((boolean[][])get(GameHost.class, "cellEnabled"))[20][0]);
        assertEquals(1, cursor());
        press(UP);
        assertEquals("the disabled row is skipped", 1, cursor());
        backToStart();
        // Row 3 of the start menu opens the help list, menu 5.
        choose(3);
        assertEquals(5, top());
        // The label of row 1 is too wide for its row, so once the row is selected scrollOffset
        // turns negative as the text slides.
        hold(DOWN, "the long label", () -> cursor() == 1);
        waitFor("the marquee", () -> (Short)get(GameHost.class, "scrollOffset") < 0);
        draw();
        choose(1);
        // page is the slot of the page opened from help row 1. The moves below show that help row
        // i opens slot page - 1 + i, across five pages from page - 1 to page + 3.
        final short page = top();
        assertEquals(80, menuTypes()[page]);
        short[] offsets = (short[])get(GameHost.class, "menuScrolls");
        // The page's text is taller than its box, which is what lets DOWN scroll it below -20.
        // offsets is read once, so the lambda sees changes only as long as the game keeps writing
        // into the same array.
        assertTrue(((short[])get(GameHost.class, "menuHeights"))[page] > GameHost.boxHeight[((short[])get(GameHost.class, "menuBoxes"))[page]]);
        hold(DOWN, "the text to scroll", () -> offsets[page] < -20);
        draw();
        hold(RIGHT, "the next page", () -> top() == page + 1);
        // The help list's cursor follows the paging: the third page, page + 1, belongs to row 2.
        assertEquals(2, ((short[])get(GameHost.class, "menuCursors"))[5]);
        hold(LEFT, "the page before", () -> top() == page);
        hold(LEFT, "the first page", () -> top() == page - 1);
        // From the first page, LEFT wraps to page + 3, the fifth and last page.
        hold(LEFT, "the wrap to the last page", () -> top() == page + 3);
        // SOFT_RIGHT goes from any page straight back to the help list, not to the page before.
        hold(SOFT_RIGHT, "back to the help list", () -> top() == 5);
        backToStart();
    }

    @Test
    public void j05_settingsAreChangedAndSaved() throws Exception
    {
        // Row 2 of the start menu opens the settings, menu 3.
        choose(2);
        assertEquals(3, top());
        // The volume runs from 0 to 5 and wraps both ways. Reaching 0 turns music off, and leaving
        // 0 turns it back on.
        hold(RIGHT, "the volume to wrap to 0", () -> (Byte)get(GameHost.class, "volumeLevel") == 0);
        assertFalse((Boolean)get(GameHost.class, "musicOn"));
        hold(LEFT, "the volume to wrap to the top", () -> (Byte)get(GameHost.class, "volumeLevel") == 5);
        assertTrue((Boolean)get(GameHost.class, "musicOn"));
        // The vibration request shows up as printed text, so System.out is captured. The finally
        // block restores it even when an assert inside fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            // Row 1 toggles vibration. The first SELECT turns it off, and the second turns it on
            // and prints the call checked below.
            moveTo(1);
            press(SELECT);
            assertFalse((Boolean)get(GameHost.class, "vibrationOn"));
            press(SELECT);
        } finally
        {
            System.setOut(out);
        }
        assertTrue((Boolean)get(GameHost.class, "vibrationOn"));
        assertTrue(printed.toString(), printed.toString().contains("startVibra(100, 300)"));
        moveTo(2);
        press(SELECT);
        assertFalse((Boolean)get(GameHost.class, "effectsOn"));
        // Row 3 opens the language list. SELECT on its default row picks index 0 and returns to
        // the settings.
        choose(3);
        assertEquals(slot("languageSlot"), top());
        hold(SELECT, "English", () -> top() == 3);
        assertEquals(0, get(GameHost.class, "languageIndex"));
        // The fields are read in write order: a boolean, the volume byte, the language int, then a
        // boolean that here is false after effects were switched off.
        DataInputStream settings = record("kicker");
        assertTrue(settings.readBoolean());
        assertEquals(5, settings.readByte());
        assertEquals(0, settings.readInt());
        assertFalse(settings.readBoolean());
        ((int[])get(GameHost.class, "highScores"))[0] = 10;
        // Row 4 resets the score table after a confirmation, so the 10 planted just above must
        // become 0.
        choose(4);
        hold(SELECT, "the reset", () -> top() == 3);
        assertEquals(0, ((int[])get(GameHost.class, "highScores"))[0]);
        backToStart();
    }

    @Test
    public void j06_aboutShowsVersionAndVendor() throws Exception
    {
        choose(4);
        // Row 4 of the start menu opens a menu of type 51 that shows both strings. The version
        // text begins with a space.
        assertEquals(51, menuTypes()[top()]);
        assertEquals(" 1.0.0", get(GameHost.class, "versionText"));
        assertEquals("BP GAMES", get(GameHost.class, "vendorText"));
        draw();
        backToStart();
    }

    @Test
    public void j07_highScoreTable() throws Exception
    {
        // Row 1 of the start menu is the score table, type 60. After the reset every name is the
        // placeholder, checked here at index 4.
        choose(1);
        assertEquals(60, menuTypes()[top()]);
        assertEquals("---", ((String[])get(GameHost.class, "highScoreNames"))[4]);
        draw();
        final short table = top();
        // SELECT on the table would send the best score, but j05 reset every score to 0, so the
        // table stays on top.
        press(SELECT);
        assertEquals("nothing to submit without a score", table, top());
        backToStart();
    }

    @Test
    public void j08_bestScoreIsSubmitted() throws Exception
    {
        ((int[])get(GameHost.class, "highScores"))[0] = 120;
        ((String[])get(GameHost.class, "highScoreNames"))[0] = "ALA";
        // Planted best score: 120 under ALA. SELECT asks for confirmation (type 50), a second
        // SELECT shows the sending screen, menu 16, and that screen stays until the answer
        // arrives.
        choose(1);
        hold(SELECT, "the confirmation", () -> menuTypes()[top()] == 50);
        hold(SELECT, "the sending screen", () -> top() == 16);
        draw();
        waitFor("the answer", () -> top() != 16);
        // A successful send leaves for the menu named by cell 0's action in menu 16. The score
        // server then holds the name and score joined by a space.
        assertEquals(((short[][])get(GameHost.class, "cellActions"))[16][0], top());
        assertTrue(ScoreServer.scores.contains("ALA 120"));
        hold(SELECT, "the start menu", () -> top() == slot("playSlot"));
    }

    @Test
    public void j11_friendlyMatchIsPlayedToThreeGoals() throws Exception
    {
        // A new friendly match uses save slot 0 and marks it saved at once.
        newFriendlyMatch();
        assertTrue(KickGame.slotSaved[0]);
        // Leaves the kick-off state so play begins.
        hold(SELECT, "play", () -> (Integer)get(KickGame.class, "subState") != 1);
        // slotWins[0][0] counts side 0's goals in slot 0, and three goals end the match.
        for(int goal = 1; goal <= 3; goal++)
        {
            scoreGoal();
            assertEquals(goal, ((int[][])get(KickGame.class, "slotWins"))[0][0]);
            draw();
            if(goal < 3)
                hold(SELECT, "play", () -> (Integer)get(KickGame.class, "subState") == 0);
        }
        // After the third goal, SELECT returns to the menus, and the finished match clears slot
        // 0's saved mark.
        hold(SELECT, "the menus", () -> menus());
        awaitMenus();
        assertEquals(slot("playSlot"), top());
        assertFalse(KickGame.slotSaved[0]);
    }

    @Test
    public void j12_careerIsWonAfterNineRounds() throws Exception
    {
        // Row 0, then row 1, opens menu 21, and its row 1 begins the career with an introduction
        // (mode 2) and then the bet (mode 3).
        choose(0);
        choose(1);
        assertEquals(21, top());
        choose(1);
        hold(SELECT, "the introduction", () -> KickGame.mode == 2);
        draw();
        hold(SELECT, "the bet", () -> KickGame.mode == 3);
        draw();
        // Holding LEFT lowers the bet faster the longer it is held. Holding RIGHT then raises it
        // back to all 100 of the money.
        hold(LEFT, "the bet to fall fast", () -> (Integer)get(KickGame.class, "score") < 80);
        hold(RIGHT, "all the money", () -> (Integer)get(KickGame.class, "score") == 100);
        set(KickGame.class, "count", 8);
        // count is set to 8 just above, so winning this match is the ninth round, which ends the
        // career with fireworks, mode 4.
        hold(SELECT, "the match", () -> KickGame.mode != 3);
        awaitMatch();
        hold(SELECT, "play", () -> (Integer)get(KickGame.class, "subState") != 1);
        for(int goal = 1; goal <= 3; goal++)
        {
            scoreGoal();
            if(goal < 3)
                hold(SELECT, "play", () -> (Integer)get(KickGame.class, "subState") == 0);
        }
        hold(SELECT, "the fireworks", () -> KickGame.mode == 4);
        waitFor("rockets", () -> (Integer)get(KickGame.class, "particleCount") > 1);
        draw();
        // Leaving the fireworks opens the name entry, menu 19, in game state 2.
        hold(SELECT, "the name entry", () -> GameHost.gameState == 2);
        assertEquals(19, top());
        // A win adds the bet to the money: 100 + 100 = 200, which becomes the top score.
        // MatchRulesTest shows the same rule with 100 + 40 = 140.
        assertEquals(200, ((int[])get(GameHost.class, "highScores"))[0]);
        hold(SELECT, "the start menu", () -> top() == slot("playSlot"));
        // SELECT keeps the prefilled name PLAYER.
        assertEquals("PLAYER", ((String[])get(GameHost.class, "highScoreNames"))[0]);
    }

    @Test
    public void j13_matchIsPlayed() throws Exception
    {
        newFriendlyMatch();
        assertEquals(1, get(KickGame.class, "subState"));
        draw();
        hold(SELECT, "play", () -> (Integer)get(KickGame.class, "subState") == 0);
        // laneScroll holds one offset per rod. UP and DOWN move entries 0 and 1, while entry 7
        // moves without keys.
        final int[] rods = (int[])get(KickGame.class, "laneScroll");
        hold(UP, "own rods up", () -> rods[0] > 0 && rods[1] > 0);
        hold(DOWN, "own rods down", () -> rods[0] < 0);
        waitFor("the computer's rods", () -> rods[7] != 0);
        final int x = (Integer)get(KickGame.class, "ballX");
        waitFor("the ball to move", () -> (Integer)get(KickGame.class, "ballX") != x);
        // cameraX leaves -120 once it follows the moving ball.
        waitFor("the camera on the ball", () -> (Integer)get(KickGame.class, "cameraX") != -120);
        draw();
    }

    @Test
    public void j14_pauseAndResume() throws Exception
    {
        // j13 leaves its match running, so this test starts in play, state 3.
        assertEquals(3, GameHost.gameState);
        hold(SOFT_RIGHT, "the options menu", () -> menus());
        awaitMenus();
        assertEquals(slot("optionsSlot"), top());
        // Opening the options menu saves slot 0 to store kick1; slot 1 uses kick2 in
        // MatchRulesTest. The record starts with the saved flag, then an int, here 0.
        DataInputStream saved = record("kick1");
        assertTrue(saved.readBoolean());
        assertEquals(0, saved.readInt());
        // SELECT on the first options row resumes the match in mode 0.
        hold(SELECT, "the match", () -> GameHost.gameState == 3);
        awaitMatch();
        assertEquals(0, KickGame.mode);
        hold(SOFT_RIGHT, "the options menu", () -> menus());
        awaitMenus();
        // Row 3 of the options menu leaves for the start menu, and the saved slot stays for j15.
        choose(3);
        assertEquals(slot("playSlot"), top());
    }

    @Test
    public void j15_savedGameIsContinued() throws Exception
    {
        choose(0);
        choose(0);
        // Row 0 of menu 20, which j04 found disabled, is enabled now that a game is saved.
        // Choosing it loads through mode 7.
        assertTrue(((boolean[][])get(GameHost.class, "cellEnabled"))[20][0]);
        choose(0);
        waitFor("the loading screen", () -> KickGame.mode == 7);
        awaitMatch();
        hold(SOFT_RIGHT, "the options menu", () -> menus());
        awaitMenus();
        // Leaves again through options row 3, so the slot is still saved when j17 continues it.
        choose(3);
    }

    @Test
    public void j16_nameIsEnteredByMultiTap() throws Exception
    {
        // 150 enters the table, which opens name entry on menu 19 with a name already filled in.
        // CLEAR removes one letter per wait until the buffer is empty.
        GameHost.recordScore(150);
        assertEquals(19, top());
        StringBuffer name = (StringBuffer)get(GameHost.class, "nameBuffer");
        while(name.length() > 0)
        {
            final int length = name.length();
            hold(CLEAR, "a letter deleted", () -> name.length() < length);
        }
        draw();
        press(SELECT);
        assertEquals("an empty name is refused", 19, top());
        // Key 50 is the digit 2. Two quick taps cycle from A to B, and after more than 12 idle
        // frames the next tap starts a new letter, A.
        press(50);
        press(50);
        assertEquals("B", name.toString());
        waitFor("the letter cycle to end", () -> (Integer)get(GameHost.class, "idleFrames") > 12);
        press(50);
        assertEquals("BA", name.toString());
        // LEFT moves the caret from 2 to 1, and RIGHT moves it back to the end. The name and score
        // end up at highScoreIndex.
        press(LEFT);
        assertEquals(1, get(GameHost.class, "caretPos"));
        press(RIGHT);
        int index = (Integer)get(GameHost.class, "highScoreIndex");
        hold(SELECT, "the start menu", () -> top() == slot("playSlot"));
        assertEquals("BA", ((String[])get(GameHost.class, "highScoreNames"))[index]);
        assertEquals(150, ((int[])get(GameHost.class, "highScores"))[index]);
    }

    @Test
    public void j17_interruptionPausesWithHelp() throws Exception
    {
        choose(0);
        choose(0);
        choose(0);
        waitFor("the loading screen", () -> KickGame.mode == 7);
        awaitMatch();
        // Pausing and restarting the MIDlet leaves the game in menu state 2 on the options menu,
        // with help open and the player released.
        MIDletBridge.getMIDletAccess(GameHost.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(GameHost.midlet).startApp();
        assertEquals(2, GameHost.gameState);
        assertEquals(slot("optionsSlot"), top());
        assertTrue((Boolean)get(GameHost.class, "helpOpen"));
        assertNull(get(GameHost.class, "player"));
        draw();
        // While help is open, SELECT is ignored, and only key 56, the digit 8, closes it and
        // creates the player again.
        press(SELECT);
        assertTrue("keys other than 8 are held back", (Boolean)get(GameHost.class, "helpOpen"));
        hold(56, "the help to close", () -> !(Boolean)get(GameHost.class, "helpOpen"));
        assertNotNull(get(GameHost.class, "player"));
        assertEquals(slot("optionsSlot"), top());
    }
}
