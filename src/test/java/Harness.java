import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM as a phone would: BP in MicroEmulator's headless mode with the
 * properties of BP.jad, its score server address pointed at the score server stand-in on a free
 * port. Keys go through GameHost.instance.keyPressed/keyReleased.
 */
public class Harness
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    /** gameState values seen from the start until the menus. */
    public static final List<Byte> states = new ArrayList<Byte>();

    public static synchronized void start() throws Exception
    {
        if(GameHost.instance != null)
            return;
        int port = ScoreServer.start(0);
        String properties = new String(Files.readAllBytes(new File("BP.jad").toPath()), StandardCharsets.UTF_8)
                .replace("localhost:8099/score", "localhost:" + port + "/score");
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), properties.getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), "BP"});
        long end = System.currentTimeMillis() + 20000;
        while(System.currentTimeMillis() < end && !(GameHost.gameState == 2 && (Short)get(GameHost.class, "stackDepth") > 0))
        {
            if(states.isEmpty() || states.get(states.size() - 1) != GameHost.gameState)
                states.add(GameHost.gameState);
            Thread.sleep(2);
        }
        states.add(GameHost.gameState);
        Thread.sleep(200);
    }

    /** Stops the game's loop, so a test can drive GameHost and KickGame alone. */
    public static void stopLoop() throws Exception
    {
        start();
        GameHost.running = false;
        ((Thread)get(GameHost.class, "loopThread")).join(5000);
        GameHost.running = true;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while(!condition.call())
        {
            assertTrue("timed out waiting for " + what + " (state " + GameHost.gameState + ", menu " + top() + ", mode "
                    + KickGame.mode + ")", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Changes on every tick of the game's loop, in menus, play and wipes. */
    static long tick() throws Exception
    {
        return (Long)get(GameHost.class, "tickCounter") + KickGame.frame + 1000L * (Integer)get(KickGame.class, "transitionTimer");
    }

    /** Waits until two ticks have begun, so the tick under way has ended. */
    public static void settle() throws Exception
    {
        if((Boolean)get(GameHost.class, "helpOpen"))
            Thread.sleep(150);
        else
        for(int i = 0; i < 2; i++)
        {
            final long from = tick();
            waitFor("a tick", () -> tick() != from);
        }
    }

    /** Holds a key until the condition holds, then releases it and waits for the release. */
    public static void hold(int key, String what, Callable<Boolean> until) throws Exception
    {
        waitFor("no key latched", () -> !GameHost.keyPressFlag && !GameHost.keyReleaseFlag);
        settle();
        GameHost.instance.keyPressed(key);
        try
        {
            waitFor(what, until);
        } finally
        {
            GameHost.instance.keyReleased(key);
            waitFor("the release", () -> !GameHost.keyReleaseFlag);
        }
    }

    /** A short press: held for three ticks. */
    public static void press(int key) throws Exception
    {
        final long end = System.currentTimeMillis() + 160;
        hold(key, "three ticks", () -> System.currentTimeMillis() > end);
    }

    public static short top() throws Exception
    {
        return ((short[])get(GameHost.class, "menuStack"))[(Short)get(GameHost.class, "stackDepth") - 1];
    }

    public static short cursor() throws Exception
    {
        return ((short[])get(GameHost.class, "menuCursors"))[top()];
    }

    /** Moves the cursor of the menu on top down to the row. */
    public static void moveTo(int row) throws Exception
    {
        while(cursor() != row)
        {
            final short from = cursor();
            hold(DOWN, "the cursor to move", () -> cursor() != from);
        }
    }

    /** Moves the cursor of the menu on top to the row, then selects it and waits for what follows. */
    public static void choose(int row) throws Exception
    {
        moveTo(row);
        final short menu = top();
        final int depth = (Short)get(GameHost.class, "stackDepth");
        hold(SELECT, "the menu to change", () -> top() != menu || (Short)get(GameHost.class, "stackDepth") != depth
                || GameHost.gameState != 2);
    }

    /** True while the menus are up and no wipe is running. */
    public static boolean menus() throws Exception
    {
        return GameHost.gameState == 2 && !(Boolean)get(KickGame.class, "transitioning");
    }

    /** Waits for the menus, past a wipe that the same tick may start. */
    public static void awaitMenus() throws Exception
    {
        waitFor("the menus", () -> menus());
        settle();
        waitFor("the menus", () -> menus());
    }

    /** Waits for the match, past the wipe that the tick entering it starts after setting the mode. */
    public static void awaitMatch() throws Exception
    {
        waitFor("the match", () -> KickGame.mode == 0 && GameHost.gameState == 3);
        settle();
        waitFor("the match", () -> !(Boolean)get(KickGame.class, "transitioning"));
    }

    public static short slot(String name) throws Exception
    {
        return (Short)get(GameHost.class, name);
    }

    public static Object get(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void set(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object call(Class<?> type, String name, Object... args) throws Exception
    {
        for(Method method : type.getDeclaredMethods())
            if(method.getName().equals(name) && method.getParameterTypes().length == args.length)
            {
                method.setAccessible(true);
                return method.invoke(GameHost.instance, args);
            }
        throw new NoSuchMethodException(name);
    }
}
