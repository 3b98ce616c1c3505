import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator, once per test JVM, and drives it as a player does:
 * keys and commands go through the emulator's display.
 */
final class Game
{
    /**
     * holds may throw, so conditions can read fields by reflection inside waitFor.
     */
    interface Condition
    {
        boolean holds() throws Exception;
    }

    static final int SOFT_LEFT = -6;
    /**
     * Soft key codes as the display takes them; RaceScreen2.keyPressed pauses on -7.
     */
    static final int SOFT_RIGHT = -7;

    static MenuCanvas canvas;

    /**
     * Starts the MIDlet with the test's own class loader, so the test sees its classes.
     */
    static void start() throws Exception
    {
        // This returns once the MIDlet is launched; the canvas appears later, from startApp.
        Headless.main(new String[] {"--usesystemclassloader", "GMIDlet"});
        waitFor("the canvas", 10000, () -> GMIDlet.canvas != null);
        canvas = GMIDlet.canvas;
    }

    /**
     * Starts the MIDlet and leaves the splash with a key once the splash takes keys.
     */
    static void startAtMenu() throws Exception
    {
        start();
        // Keys are resent every 200 ms because the splash ignores keys for a while (MenuTest
        // checks 2 s).
        waitFor("the splash", 15000, () -> canvas.screenState == 99);
        waitFor("the main menu", 10000, () -> {
            if (canvas.screenState == 99)
                key('5');
            Thread.sleep(200);
            return canvas.screenState == 0;
        });
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key, and waits until the event thread has handled it.
     */
    static void key(int code) throws Exception
    {
        // The press may end the MIDlet; the release goes to the display that had the press.
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        settle();
    }

    static void hold(int code, long millis) throws Exception
    {
        display().keyPressed(code);
        // Only press and release are sent; no repeat events come in between.
        Thread.sleep(millis);
        display().keyReleased(code);
        settle();
    }

    static void command(Displayable d, Command c) throws Exception
    {
        display().commandAction(c, d);
        settle();
    }

    /**
     * Waits until the display's event thread has handled what is queued before now.
     */
    static void settle() throws Exception
    {
        final boolean[] done = {false};
        // The flag is in an array because the lambda cannot assign a local variable.
        GMIDlet.display.callSerially(() -> done[0] = true);
        // Waiting gives up after 150 × 20 ms = 3 s without failing; the caller's own asserts then
        // decide.
        for (int n = 0; n < 150 && !done[0]; n++)
            Thread.sleep(20);
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            // The time is checked only while the condition is false, so a condition already true
            // passes even after the deadline.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Paints the canvas into an image, as the screen would show it now.
     */
    static Image screen()
    {
        Image image = Image.createImage(canvas.getWidth(), canvas.getScreenHeight());
        synchronized (canvas)
        {
            canvas.paint(image.getGraphics());
        }
        return image;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so results compare with plain 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    /**
     * Width in pixels of what is drawn on row y in the given colour.
     */
    static int widthOf(Image image, int y, int colour)
    {
        int left = -1;
        int right = -1;
        for (int x = 0; x < image.getWidth(); x++)
        {
            if (pixel(image, x, y) == colour)
            {
                if (left < 0)
                    left = x;
                right = x;
            }
        }
        // This is the span from the first to the last match, gaps included: matches at x 3 and 8
        // give 6.
        return left < 0 ? 0 : right - left + 1;
    }

    /**
     * Reads a field of the game that no accessor shows, as a player reads the screen.
     */
    static Object get(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int getInt(Object owner, String name) throws Exception
    {
        // This works only for an int field; its boxed Integer is unboxed.
        return ((Integer) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, int value) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(owner, value);
    }
}
