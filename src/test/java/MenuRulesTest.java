/*
 * Checks GameHost's canvas rules one call at a time with the game loop stopped: the start-up
 * stages, the settings record round trip, ranking in the score table, multi-tap name entry and the
 * score sending screen. Tests call private methods through the harness and feed ticks by hand.
 * Because of this, every tick count in the asserts is exact.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the canvas: start-up order, settings record, score table, multi-tap, sending screen. */
public class MenuRulesTest extends Harness
{
    @BeforeClass
    public static void loaded() throws Exception
    {
        stopLoop();
    }

    @Test
    public void startUpStagesReadTheSavedSettingsAndSlotsBeforeTheMenus() throws Exception
    {
        set(GameHost.class, "languageIndex", 1);
        // Saves language 1 and a game in slot 0, then clears both in memory, so the ten load
        // stages must read them back from the stores.
        call(GameHost.class, "saveSettings");
        set(KickGame.class, "currentSlot", 0);
        KickGame.slotSaved[0] = true;
        KickGame.saveGame();
        set(GameHost.class, "languageIndex", -1);
        KickGame.slotSaved[0] = false;
        for(int stage = 0; stage < 10; stage++)
            GameHost.loadStep(stage);
        // With a language already saved, the language question is skipped, and the sound question
        // is on top.
        assertEquals("no language question once one is saved", slot("soundSlot"), top());
        assertEquals(1, get(GameHost.class, "currentLanguage"));
        assertTrue("continue is offered for the saved game", ((boolean[][])get(GameHost.class, "cellEnabled"))[20][0]);
    }

    @Test
    public void settingsRecordIsReadBackInTheOrderItIsWritten() throws Exception
    {
        set(GameHost.class, "vibrationOn", false);
        set(GameHost.class, "volumeLevel", (byte)2);
        set(GameHost.class, "languageIndex", 1);
        set(GameHost.class, "effectsOn", false);
        set(GameHost.class, "playerName", "OLA");
        ((int[])get(GameHost.class, "highScores"))[4] = 7;
        ((String[])get(GameHost.class, "highScoreNames"))[4] = "EWA";
        // After saving, every field is changed and resetScores(false) empties the table. Load
        // stage 2 on its own must then restore every value the save held.
        call(GameHost.class, "saveSettings");
        set(GameHost.class, "vibrationOn", true);
        set(GameHost.class, "volumeLevel", (byte)5);
        set(GameHost.class, "languageIndex", 0);
        set(GameHost.class, "effectsOn", true);
        set(GameHost.class, "playerName", "X");
        call(GameHost.class, "resetScores", false);
        GameHost.loadStep(2);
        assertFalse((Boolean)get(GameHost.class, "vibrationOn"));
        assertEquals((byte)2, get(GameHost.class, "volumeLevel"));
        assertEquals(1, get(GameHost.class, "languageIndex"));
        assertFalse((Boolean)get(GameHost.class, "effectsOn"));
        assertEquals("OLA", get(GameHost.class, "playerName"));
        assertEquals(7, ((int[])get(GameHost.class, "highScores"))[4]);
        assertEquals("EWA", ((String[])get(GameHost.class, "highScoreNames"))[4]);
    }

    @Test
    public void recordScoreKeepsTheOrderAndPutsTiesAbove() throws Exception
    {
        int[] scores = (int[])get(GameHost.class, "highScores");
        String[] names = (String[])get(GameHost.class, "highScoreNames");
        System.arraycopy(new int[] {50, 40, 30, 20, 10}, 0, scores, 0, 5);
        System.arraycopy(new String[] {"A", "B", "C", "D", "E"}, 0, names, 0, 5);
        set(GameHost.class, "playerName", "NEW");
        // 5 is below the fifth score of 10, so the table is unchanged and the start menu stays on
        // top.
        GameHost.recordScore(5);
        assertEquals("below fifth place: back to the start menu", slot("playSlot"), top());
        assertArrayEquals(new int[] {50, 40, 30, 20, 10}, scores);
        // 30 ties third place and goes in above the existing 30, at index 2. C and D move down and
        // E drops out.
        GameHost.recordScore(30);
        assertEquals(19, top());
        assertEquals(2, get(GameHost.class, "highScoreIndex"));
        assertArrayEquals(new int[] {50, 40, 30, 30, 20}, scores);
        assertArrayEquals(new String[] {"A", "B", "NEW", "C", "D"}, names);
        // The table is now 50, 40, 30, 30, 20, and 20 equals the fifth score, so it still enters
        // at index 4.
        GameHost.recordScore(20);
        assertEquals("equal to fifth place still enters", 4, get(GameHost.class, "highScoreIndex"));
    }

    /** One tick of the loop with a digit key held (or -1000: none). */
    static void tick(int key) throws Exception
    {
        set(GameHost.class, "pendingKey", key);
        // updateTick reads pendingKey as the key held during this tick.
        GameHost.instance.updateTick();
    }

    static void tap(int key, int idleTicks) throws Exception
    {
        // One tick with the key down, then idleTicks ticks with no key.
        tick(key);
        for(int i = 0; i < idleTicks; i++)
            tick(-1000);
    }

    @Test
    public void multiTapCyclesLettersUntilTwelveIdleTicksAndHoldingGivesTheDigit() throws Exception
    {
        // 1000 beats every score, so name entry opens. The buffer and caret are then emptied so
        // the letters start from nothing.
        GameHost.recordScore(1000);
        StringBuffer name = (StringBuffer)get(GameHost.class, "nameBuffer");
        name.setLength(0);
        set(GameHost.class, "caretPos", 0);
        // Key 50 (digit 2) types A. The second tap comes after 1 idle tick and cycles to B.
        tap(50, 1);
        assertEquals("A", name.toString());
        tap(50, 11);
        assertEquals("the same key cycles", "B", name.toString());
        // The third tap follows 11 idle ticks and still cycles to C. The fourth follows 12 idle
        // ticks, so a new A begins.
        tap(50, 12);
        assertEquals("C", name.toString());
        tap(50, 1);
        assertEquals("after 12 idle ticks a new letter begins", "CA", name.toString());
        // Key 51 (digit 3) starts D at once, without waiting for the idle ticks.
        tap(51, 1);
        assertEquals("another key begins a new letter", "CAD", name.toString());
        // Holding key 52 (digit 4) for 12 ticks types G, and the 13th tick replaces the G with the
        // digit 4.
        for(int i = 0; i < 12; i++)
            tick(52);
        assertEquals("CADG", name.toString());
        tick(52);
        assertEquals("held for 12 ticks, the key gives its digit", "CAD4", name.toString());
    }

    @Test
    public void sendingScreenGivesUpAfter150TicksAndFailsOnAnyOtherAnswer() throws Exception
    {
        // Both the timeout and the bad answer lead to this menu, menu 16's back action.
        short failure = ((short[])get(GameHost.class, "menuBackActions"))[16];
        Field requestThread = GameHost.class.getDeclaredField("requestThread");
        requestThread.setAccessible(true);
        requestThread.set(GameHost.instance, Thread.currentThread());
        call(GameHost.class, "clearMenuStack");
        call(GameHost.class, "pushMenu", (short)16);
        set(GameHost.class, "waitCounter", 0);
        // waitCounter starts at 0. After 150 ticks the sending screen is still up, and the 151st
        // tick moves to the failure menu.
        for(int i = 0; i < 150; i++)
            GameHost.instance.updateTick();
        assertEquals(16, top());
        GameHost.instance.updateTick();
        assertEquals(failure, top());
        call(GameHost.class, "pushMenu", (short)16);
        requestThread.set(GameHost.instance, Thread.currentThread());
        // An answer beginning with ERR is not a success, so a single tick moves to the failure
        // menu.
        GameHost.instance.setResponse("ERR/Niepoprawne zgloszenie.");
        GameHost.instance.updateTick();
        assertEquals(failure, top());
    }
}
