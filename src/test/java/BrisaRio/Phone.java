package BrisaRio;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet Game in MicroEmulator's Headless host, with its record store in memory, and
 * drives it through the canvas's keys.
 */
final class Phone
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
        FIRE = -5;
    static final int MENU = 1, INSTRUCTIONS = 2, BEST_TIMES = 3, INFO = 7, GAME = 10,
        QUIT_CONFIRM = 11, RESET_CONFIRM = 12;

    static MainCanvas canvas;
    private static boolean hostStarted;

    /** Starts the MIDlet with no saved settings, and waits for its resources. */
    static void startFresh()
    {
        stop();
        try
        {
            RecordStore.deleteRecordStore("Settings");
        }
        catch (Exception none)
        {
        }
        Game.soundEnabled = true; // as in a new VM: loadSettings keeps it when the store is empty
        start();
    }

    /** Starts the MIDlet again on the record store that the last run left. */
    static void start()
    {
        stop();
        Object old = canvas;
        if (!hostStarted)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                Game.class.getName()});
            hostStarted = true;
        }
        else
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        until("the canvas loaded its resources", () -> get(Game.class, "s_lpMainCanvas") != old
            && (Boolean) get(get(Game.class, "s_lpMainCanvas"), "resourcesLoaded"));
        canvas = (MainCanvas) get(Game.class, "s_lpMainCanvas");
    }

    /** Ends a running MIDlet as its Exit does, and waits for its loop to end. */
    static void stop()
    {
        if (MIDletBridge.getCurrentMIDlet() instanceof Game)
            Game.exitGame();
        if (canvas != null)
            untilLoopEnded();
    }

    /**
     * Waits for the loop of a destroyed MIDlet's canvas to end. MicroEmulator's notifyDestroyed can
     * leave the loop waiting in serviceRepaints, which only an interrupt releases; the loop then
     * ends on its own running test.
     */
    static void untilLoopEnded()
    {
        until("the game loop ended", () -> {
            Thread loop = (Thread) get(canvas, "gameThread");
            if (loop != null)
                loop.interrupt();
            return loop == null;
        });
    }

    /** From the logo, a key skips to the title and another, two ticks later, opens the menu. */
    static void toMenu()
    {
        until("the menu", () -> {
            key(SOFT_LEFT);
            return MainCanvas.state == MENU;
        });
    }

    /** Opens the menu item with that digit. */
    static void open(char digit)
    {
        key(digit);
        key(SOFT_LEFT);
    }

    static void key(int code)
    {
        press(code);
        release(code);
        canvas.serviceRepaints();
    }

    static void press(int code)
    {
        host(display -> display.keyPressed(code));
    }

    static void release(int code)
    {
        host(display -> display.keyReleased(code));
    }

    /**
     * Hands a key to the host's display, which calls the canvas's keyPressed or keyReleased on its
     * event thread, between paints, as for a key on the phone; then waits for it to be handled.
     */
    private static void host(Consumer<DisplayAccess> key)
    {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (!(midlet instanceof Game))
            return; // ended by the key before
        Display display = Display.getDisplay(midlet);
        key.accept(MIDletBridge.getMIDletAccess(midlet).getDisplayAccess());
        CountDownLatch handled = new CountDownLatch(1);
        display.callSerially(handled::countDown);
        until("the key to be handled", () -> handled.getCount() == 0
            || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static Board board()
    {
        return (Board) get(canvas, "board");
    }

    static void until(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    static Object get(Object owner, String name)
    {
        try
        {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value)
    {
        try
        {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object owner, String name, Object... args)
    {
        for (Method m : owner.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                try
                {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException
    {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass())
            .getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
