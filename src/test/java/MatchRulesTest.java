/*
 * Checks single rules of the match and of the save slots by setting KickGame's static fields
 * directly and then calling update, finishMode, saveGame or readSlot once. The game loop is
 * stopped for the class, so nothing else moves the state between steps. Each test starts from a
 * reset match in slot 0, play mode and subState 0, with no goals counted. The expected values are
 * worked out from the fields set just before each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the match: walls, goals, rod contact, the bet, career money and rounds, save slots. */
public class MatchRulesTest extends Harness
{
    @BeforeClass
    public static void loaded() throws Exception
    {
        // Stopping the loop once means only the calls below advance the game, so one update is
        // exactly one frame.
        stopLoop();
    }

    @Before
    public void match() throws Exception
    {
        // lastLane and lastSlot are set to -1 and slot 0's tally to 0 to 0, so earlier tests leave
        // no contact or score behind.
        KickGame.resetMatch();
        set(KickGame.class, "currentSlot", 0);
        KickGame.mode = 0;
        set(KickGame.class, "subState", 0);
        set(KickGame.class, "transitioning", false);
        set(KickGame.class, "lastLane", -1);
        set(KickGame.class, "lastSlot", -1);
        ((int[][])get(KickGame.class, "slotWins"))[0] = new int[2];
    }

    static int field(String name) throws Exception
    {
        return (Integer)get(KickGame.class, name);
    }

    /** One frame of play with the ball at (x, y) moving by (vx, vy). */
    static void frame(int x, int y, int vx, int vy) throws Exception
    {
        set(KickGame.class, "ballX", x);
        set(KickGame.class, "ballY", y);
        set(KickGame.class, "velX", vx);
        set(KickGame.class, "velY", vy);
        // Sets position and velocity, then runs exactly one update, so the asserts see the state
        // one frame later.
        KickGame.update();
    }

    @Test
    public void wallsReflectTheBallAndTheMouthLetsItIn() throws Exception
    {
        // between two rods, so no figure can touch it
        frame(33408, 80000, 0, 8000);
        // The ball is at y 80000 moving +8000 past the side wall. It comes back with velY -8000
        // and ends at y 79456.
        assertEquals("the side wall reflects", -8000, field("velY"));
        assertEquals(79456, field("ballY"));
        frame(128000, 40000, 8000, 0);
        // At y 40000, beside the goal, the end wall is solid, so velX flips from 8000 to -8000.
        assertEquals("the end wall reflects beside the goal", -8000, field("velX"));
        frame(130000, 20000, 4000, 1000);
        // At y 20000 the ball is close to the mouth, and it is steered inward, so velY turns
        // negative.
        assertTrue("in the band beside the mouth the ball turns in", field("velY") < 0);
        // At x -131000 moving -8000, the ball crosses the left goal line. Side 1 scores, and
        // subState 2 is the goal message.
        frame(-131000, 0, -8000, 0);
        assertEquals("through the left goal: a goal for side 1", 1, ((int[][])get(KickGame.class, "slotWins"))[0][1]);
        assertEquals(2, field("subState"));
    }

    @Test
    public void aFigureKicksTheBallTowardsTheOpponentWithinTheSpeedLimits() throws Exception
    {
        // rod 3 belongs to side 0; its second figure stands at -19929, this ball 4096 below it
        frame(-24000, -19929 + 4096, 2048, 0);
        // ballHit is set when a figure meets the ball in this frame.
        assertTrue((Boolean)get(KickGame.class, "ballHit"));
        int vx = field("velX"), vy = field("velY");
        assertTrue("kicked to the right: " + vx, vx > 0);
        assertTrue("deflected by the off-centre hit: " + vy, vy > 0);
        int speed = (int)Math.sqrt((double)vx * vx + (double)vy * vy);
        // The lower bound is 95 percent of 5632 in integer math, 5632 * 95 / 100 = 5350, and the
        // upper bound is 8448.
        assertTrue("speed " + speed, speed >= 5632 * 95 / 100 && speed <= 8448);
    }

    @Test
    public void theBetSpeedsUpWhileHeldAndStaysWithinOneAndTheMoney() throws Exception
    {
        KickGame.mode = 3;
        set(KickGame.class, "targetScore", 100);
        set(KickGame.class, "score", 50);
        set(KickGame.class, "betSpeed", 0);
        // Mode 3 is the bet, and command 703 lowers it. From 50, the first seven ticks take 1
        // each, then 4 per tick, giving 49, 45, 41, and 30 more ticks stop at 1, the floor.
        KickGame.pendingCommand = 703;
        int[] expected = {49, 49, 49, 49, 49, 49, 49, 45, 41};
        for(int value : expected)
        {
            KickGame.update();
            assertEquals(value, field("score"));
        }
        for(int i = 0; i < 30; i++)
            KickGame.update();
        assertEquals(1, field("score"));
        // Command 704 raises the bet. The first tick in the new direction only stops the motion,
        // the next adds 1, and 40 ticks reach 100, the whole money.
        KickGame.pendingCommand = 704;
        KickGame.update();
        assertEquals("the other way first stops", 1, field("score"));
        KickGame.update();
        assertEquals(2, field("score"));
        for(int i = 0; i < 40; i++)
            KickGame.update();
        assertEquals(100, field("score"));
        // pendingCommand is static, so it is cleared to keep the held command from reaching later
        // tests.
        KickGame.pendingCommand = 0;
    }

    /**
     * Runs finishMode as if a match in slot 1 had just ended with the given tally. pendingPrevMode
     * then holds the screen that follows: 3 for the bet, 4 for the fireworks, 5 for the end of the
     * career.
     */
    static void finishMatch(int own, int other) throws Exception
    {
        set(KickGame.class, "currentSlot", 1);
        ((int[][])get(KickGame.class, "slotWins"))[1] = new int[] {own, other};
        KickGame.mode = 0;
        set(KickGame.class, "transitioning", false);
        call(KickGame.class, "finishMode");
    }

    @Test
    public void careerMoneyFollowsTheBetAndEndsAtZeroOrAfterNineRounds() throws Exception
    {
        set(KickGame.class, "targetScore", 100);
        set(KickGame.class, "score", 40);
        set(KickGame.class, "count", 0);
        // A 3-1 win with 40 staked makes the money 100 + 40 = 140, the round count goes from 0 to
        // 1, and the bet comes next.
        finishMatch(3, 1);
        assertEquals(140, field("targetScore"));
        assertEquals(1, field("count"));
        assertEquals("next round: the bet", (byte)3, get(KickGame.class, "pendingPrevMode"));
        set(KickGame.class, "score", 140);
        // A 2-3 loss with all 140 staked leaves 0, and the career ends.
        finishMatch(2, 3);
        assertEquals(0, field("targetScore"));
        assertEquals("no money left", (byte)5, get(KickGame.class, "pendingPrevMode"));
        set(KickGame.class, "targetScore", 50);
        set(KickGame.class, "score", 10);
        set(KickGame.class, "count", 8);
        // With 8 rounds played, this win is the ninth, so the fireworks follow.
        finishMatch(3, 0);
        assertEquals("the ninth round won: fireworks", (byte)4, get(KickGame.class, "pendingPrevMode"));
        // finishMode in mode 5 clears slot 1's saved mark and returns to the start menu.
        KickGame.mode = 5;
        KickGame.slotSaved[1] = true;
        call(KickGame.class, "finishMode");
        assertFalse(KickGame.slotSaved[1]);
        assertEquals(slot("playSlot"), top());
    }

    @Test
    public void aSavedSlotIsReadBackAndAShortRecordLeavesItUnloaded() throws Exception
    {
        set(KickGame.class, "currentSlot", 1);
        // After saveGame, continue is offered at row 0 of menu 21. The slot fields are then
        // cleared in memory, so each value checked afterwards must come from readSlot.
        KickGame.slotSaved[1] = true;
        set(KickGame.class, "subState", 2);
        ((int[][])get(KickGame.class, "slotWins"))[1] = new int[] {2, 1};
        set(KickGame.class, "ballX", 1234);
        ((int[])get(KickGame.class, "laneScroll"))[4] = -5000;
        set(KickGame.class, "targetScore", 300);
        set(KickGame.class, "count", 4);
        KickGame.saveGame();
        assertTrue("continue is offered", ((boolean[][])get(GameHost.class, "cellEnabled"))[21][0]);
        KickGame.slotSaved[1] = false;
        ((int[])get(KickGame.class, "slotBallX"))[1] = 0;
        ((int[][])get(KickGame.class, "slotLanes"))[1][4] = 0;
        set(KickGame.class, "savedMoney", 0);
        KickGame.readSlot(1);
        assertTrue(KickGame.slotSaved[1]);
        // A count of 1000 or more goes with a slot that was read in full. The short record below
        // leaves the count under 1000.
        assertTrue(((int[])get(KickGame.class, "loadReadCount"))[1] >= 1000);
        assertEquals(1234, ((int[])get(KickGame.class, "slotBallX"))[1]);
        assertEquals(-5000, ((int[][])get(KickGame.class, "slotLanes"))[1][4]);
        assertEquals(2, ((int[])get(KickGame.class, "slotStates"))[1]);
        assertEquals(300, get(KickGame.class, "savedMoney"));
        assertEquals(4, get(KickGame.class, "savedRound"));

        // kick2 is slot 1's store. A new five-byte record is added to it, and readSlot then does
        // not load the slot.
        RecordStore store = RecordStore.openRecordStore("kick2", true);
        store.addRecord(new byte[] {1, 0, 0, 0, 0}, 0, 5);
        store.closeRecordStore();
        KickGame.readSlot(1);
        assertTrue("a short record is not loaded", ((int[])get(KickGame.class, "loadReadCount"))[1] < 1000);
    }
}
