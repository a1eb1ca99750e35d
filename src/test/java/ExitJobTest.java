/*
 * Drives the running game from the first menu to the exit menu and checks that a link index from 0
 * to 2 was picked. It then confirms with the right soft key and checks that the loop thread ends
 * with no link requested, state -1 and true read back from the kicker record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit shows a random link first, and exit again ends the game with the settings saved. */
public class ExitJobTest extends Harness
{
    @Test
    public void exitShowsALinkThenEnds() throws Exception
    {
        start();
        choose(0);
        hold(SELECT, "the start menu", () -> top() == slot("playSlot"));
        choose(6);
        assertEquals(slot("exitSlot"), top());
        assertTrue(GameHost.selectedUrlIndex >= 0 && GameHost.selectedUrlIndex < 3);
        JobsTest.draw();
        GameHost.instance.keyPressed(SOFT_RIGHT);
        waitFor("the exit", () -> !GameHost.running);
        GameHost.instance.keyReleased(SOFT_RIGHT);
        Thread loop = (Thread)get(GameHost.class, "loopThread");
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertFalse(GameHost.running);
        assertFalse(GameHost.wapRequested);
        assertEquals(-1, GameHost.gameState);
        assertTrue(JobsTest.record("kicker").readBoolean());
    }
}
