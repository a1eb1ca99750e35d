/*
 * Drives the game through the harness from the start screen to the more-games screen and checks
 * three things: the link index steps right and left, it wraps, and pressing select ends the game
 * loop and requests the chosen link. A Message listener is registered before start, so the final
 * check can find the request among the collected texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The more-games screen cycles its links, and choosing one exits to open it. */
public class MoreGamesJobTest extends Harness
{
    @Test
    public void linkIsOpenedOnExit() throws Exception
    {
        // A Vector is used because the listener may add messages from a thread other than the
        // test's.
        final List<String> messages = new Vector<String>();
        Message.addListener((level, title, text, cause) -> messages.add(text));
        start();
        choose(0);
        // Holding the right soft key moves through the opening screens until the play slot is on
        // top; the following asserts show this left music off at volume zero.
        hold(SOFT_RIGHT, "the start menu", () -> top() == slot("playSlot"));
        assertFalse("the sound question answered no", (Boolean)get(GameHost.class, "musicOn"));
        assertEquals((byte)0, get(GameHost.class, "volumeLevel"));
        choose(5);
        assertEquals(slot("moreSlot"), top());
        assertEquals(3, get(GameHost.class, "urlCount"));
        assertEquals("RALLY 3D", ((String[])get(GameHost.class, "moreGamesUrls"))[0]);
        hold(RIGHT, "the next link", () -> GameHost.selectedUrlIndex == 1);
        hold(LEFT, "the link before", () -> GameHost.selectedUrlIndex == 0);
        // There are three links, so stepping left from index 0 wraps to the last one, index 2.
        hold(LEFT, "the wrap to the last link", () -> GameHost.selectedUrlIndex == 2);
        JobsTest.draw();
        GameHost.instance.keyPressed(SELECT);
        // Releasing the key waits until the press has already stopped the game.
        waitFor("the exit", () -> !GameHost.running);
        GameHost.instance.keyReleased(SELECT);
        ((Thread)get(GameHost.class, "loopThread")).join(5000);
        assertTrue(GameHost.wapRequested);
        assertFalse(GameHost.running);
        // The request message can arrive after the loop ends, so it is polled for rather than
        // asserted at once.
        waitFor("the link request", () -> messages.toString().contains("HTTP://LOCALHOST:8099/GAMES/3"));
    }
}
