/*
 * The tests run in name order against one MIDlet that startGame leaves on the splash, and each
 * test starts from the menu row the previous one left selected. a leaves row 1, b leaves row 5, c
 * leaves row 2, and d exits, so d must run last. On the main menu, screenState equals the selected
 * row. A row is checked by the width of red on its line, at 6 px per character.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu, its text pages, music and exit; the last test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * Colour of the scroll arrows, sampled at x 163: the up arrow at y 55 and the down arrow at y
     * 169.
     */
    static final int YELLOW = 0xffff00;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start();
        Game.waitFor("the splash", 15000, () -> Game.canvas.screenState == 99);
    }

    /**
     * Menu row r is drawn on screen row 45 + 11 r, and only the selected row is red. For example,
     * row 6 (EXIT) gives 4 × 6 = 24 px of red on y 111.
     */
    private static int redRowWidth(int row)
    {
        return Game.widthOf(Game.screen(), 45 + 11 * row, StartTest.RED);
    }

    @Test
    public void a_keysWaitForTheSplashThenTheRowsWrap() throws Exception
    {
        // A key pressed right after the splash appears is ignored, and the menu only comes after
        // at least 2000 ms of splash.
        long shown = System.currentTimeMillis();
        Game.key('5');
        assertEquals(99, Game.canvas.screenState);
        Game.waitFor("the main menu", 5000, () -> {
            Game.key('5');
            return Game.canvas.screenState == 0;
        });
        assertTrue(System.currentTimeMillis() - shown >= 2000);

        // '2' and '4' move up and wrap from row 0 to row 6, while '8' and '6' move down and wrap
        // from row 6 to row 0.
        Game.key('2');
        assertEquals(6, Game.canvas.screenState);
        assertEquals("EXIT".length() * 6, redRowWidth(6));
        Game.key(Canvas.KEY_NUM8);
        assertEquals(0, Game.canvas.screenState);
        Game.key('4');
        assertEquals(6, Game.canvas.screenState);
        Game.key('6');
        assertEquals(0, Game.canvas.screenState);
        Game.key('6');
        assertEquals(1, Game.canvas.screenState);
        assertEquals(0, redRowWidth(0));
        assertEquals("INSTRUCTIONS".length() * 6, redRowWidth(1));
    }

    @Test
    public void b_textPagesScrollALineAtATimeWithArrows() throws Exception
    {
        // On the INSTRUCTIONS page (state 23) at its top, only the down arrow is drawn.
        Game.key('5');
        assertEquals(23, Game.canvas.screenState);
        Image top = Game.screen();
        assertFalse(Game.pixel(top, 163, 55) == YELLOW);
        assertEquals(YELLOW, Game.pixel(top, 163, 169));

        // Lines are 10 px apart, so the line first at y 72 moves to y 62 after one '8'.
        Game.key('8');
        Image next = Game.screen();
        // The second line now stands where the first stood.
        assertEquals(Game.widthOf(top, 62 + 10, StartTest.WHITE), Game.widthOf(next, 62, StartTest.WHITE));
        assertEquals(YELLOW, Game.pixel(next, 163, 55));
        // This counts '8' presses until the down arrow goes, capped at 20 so a page that never
        // ends fails instead of looping.
        int lines = 1;
        while (Game.pixel(Game.screen(), 163, 169) == YELLOW)
        {
            Game.key('8');
            lines++;
            assertTrue(lines < 20);
        }
        assertEquals(YELLOW, Game.pixel(Game.screen(), 163, 55));
        Game.key('2');
        assertEquals(YELLOW, Game.pixel(Game.screen(), 163, 169));
        Game.key('5');
        assertEquals(1, Game.canvas.screenState);

        // From row 1, three '2' presses wrap through rows 0 and 6 to row 5, ABOUT, whose page is
        // state 24.
        Game.key('2');
        Game.key('2');
        Game.key('2');
        assertEquals(5, Game.canvas.screenState);
        Game.key('5');
        assertEquals(24, Game.canvas.screenState);
        assertEquals(YELLOW, Game.pixel(Game.screen(), 163, 169));
        Game.key('5');
        assertEquals(5, Game.canvas.screenState);
    }

    @Test
    public void c_theMusicRowTurnsTheMusicOffAndOn() throws Exception
    {
        // From row 5, three '2' presses reach row 2. Each '5' flips musicEnabled, swaps the row's
        // label, and keeps the selection where it is.
        Game.key('2');
        Game.key('2');
        Game.key('2');
        assertEquals(2, Game.canvas.screenState);
        assertTrue(Game.canvas.musicEnabled);
        Game.key('5');
        assertFalse(Game.canvas.musicEnabled);
        assertEquals("MUSIC OFF".length() * 6, redRowWidth(2));
        Game.key('5');
        assertTrue(Game.canvas.musicEnabled);
        assertEquals("MUSIC ON".length() * 6, redRowWidth(2));
        assertEquals(2, Game.canvas.screenState);
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception
    {
        // From row 2, three presses wrap to row 6, EXIT. The MIDlet has ended once MicroEmulator's
        // current MIDlet is no longer GMIDlet.midlet.
        Game.key('2');
        Game.key('2');
        Game.key('2');
        assertEquals(6, Game.canvas.screenState);
        Game.key('5');
        Game.waitFor("the MIDlet to end", 5000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GMIDlet.midlet);
    }
}
