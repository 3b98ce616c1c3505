import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The MIDlet starts in MicroEmulator: loading bar, logo, splash, and a key opens the main menu.
 */
public class StartTest
{
    static final int RED = 0xe61e1e;
    static final int WHITE = 0xffffff;

    @Test
    public void startsThroughLoadingLogoAndSplashToTheMainMenu() throws Exception
    {
        Game.start();
        List<Integer> states = new ArrayList<Integer>();
        Game.waitFor("the splash", 15000, () -> {
            int state = Game.canvas.screenState;
            // Only changes are added, so the list holds each state once, in the order seen.
            if (states.isEmpty() || states.get(states.size() - 1) != state)
                states.add(state);
            return state == 99;
        });
        assertEquals("[111, 112, 99]", states.toString());

        Game.waitFor("the main menu", 10000, () -> {
            if (Game.canvas.screenState == 99)
                Game.key('5');
            return Game.canvas.screenState == 0;
        });
        // Seven rows 11 px apart from y 43; the selected row 0 is red, the others white.
        javax.microedition.lcdui.Image menu = Game.screen();
        // Glyphs are 6 px wide, so "START" gives 30 red pixels on row 0.
        assertEquals("START".length() * 6, Game.widthOf(menu, 45, RED));
        for (int row = 1; row < 7; row++)
        {
            assertEquals(0, Game.widthOf(menu, 45 + 11 * row, RED));
            assertTrue(Game.widthOf(menu, 45 + 11 * row, WHITE) > 0);
        }
        // Row 4 is GLOBAL SCORECARD, 16 glyphs or 96 px.
        assertEquals("GLOBAL SCORECARD".length() * 6, Game.widthOf(menu, 45 + 11 * 4, WHITE));
    }
}
