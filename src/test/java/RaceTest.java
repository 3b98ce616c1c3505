/*
 * The tests run in name order against one MIDlet that startGame brings to the main menu. Each test
 * returns to menu row 0 for the next, and e ends the MIDlet, so e must run last. startRace drives
 * the menu keys to a chosen track and follows the race by reading, through reflection, the
 * RaceScreen held inside the canvas's raceScreen. interrupt hides the canvas as a call would,
 * after which the canvas comes back to the main menu holding a saved race. The screen is checked
 * through pixel colours and through the width of the red selected row, at 6 px per character.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The race as a player plays it, from the main menu; the last test ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.startAtMenu();
    }

    private static RaceScreen race() throws Exception
    {
        // RaceScreen2 keeps its RaceScreen in a private field named "race".
        return (RaceScreen) Game.get(Game.canvas.raceScreen, "race");
    }

    /**
     * START, the track, 5: waits until the start lights are out.
     */
    private static void startRace(int track) throws Exception
    {
        // The caller must be on main menu row 0, START. '5' opens the track choice (state 21), and
        // each '6' steps selectedIndex until it equals track.
        assertEquals(0, Game.canvas.screenState);
        Game.key('5');
        assertEquals(21, Game.canvas.screenState);
        while (Game.canvas.selectedIndex != track)
            Game.key('6');
        Game.key('5');
        // The test first waits for the race state with gameActive set, then for raceState 3, the
        // state RaceRulesTest reaches past the start lights.
        Game.waitFor("the race", 10000, () -> Game.canvas.screenState == 10 && Game.canvas.gameActive);
        Game.waitFor("the start lights", 10000, () -> Game.getInt(race(), "raceState") == 3);
    }

    /**
     * Hides the canvas behind another screen, as a call would, and shows it again.
     */
    private static void interrupt() throws Exception
    {
        GMIDlet.display.setCurrent(new Form("Call"));
        // Waiting until isShown is false makes sure the hide has taken effect before the canvas is
        // shown again.
        Game.waitFor("the canvas hidden", 5000, () -> !Game.canvas.isShown());
        GMIDlet.display.setCurrent(Game.canvas);
        Game.waitFor("the menu", 5000, () -> Game.canvas.screenState == 0 && Game.canvas.hasSavedGame);
    }

    /**
     * The colour that most of screen row y shows.
     */
    private static int mostOf(Image screen, int y)
    {
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        int best = -1;
        for (int x = 0; x < screen.getWidth(); x++)
        {
            int colour = Game.pixel(screen, x, y);
            counts.put(colour, counts.containsKey(colour) ? counts.get(colour) + 1 : 1);
            // Only a strictly higher count replaces the leader, so in a tie the colour that
            // reached that count first wins.
            if (best < 0 || counts.get(colour) > counts.get(best))
                best = colour;
        }
        return best;
    }

    @Test
    public void a_chooseATrackAndRaceOnIt() throws Exception
    {
        Game.key('5');
        assertEquals(21, Game.canvas.screenState);
        // From track 0, '4' wraps to 2 and KEY_NUM6 wraps from 2 to 0, so there are three tracks.
        // Soft right leaves the choice for the main menu.
        Game.key('4');
        assertEquals(2, Game.canvas.selectedIndex);
        Game.key(Canvas.KEY_NUM6);
        assertEquals(0, Game.canvas.selectedIndex);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.canvas.screenState);

        startRace(2);
        assertEquals(2, race().trackSelection);
        // Track 2 has its own grid and night sky (night_sky.png) above the panel's row.
        assertEquals(1900, ((int[]) Game.get(race(), "rivalPositions"))[0], 20);
        // The check waits for a painted frame, because the first frames after the lights may not
        // show the sky yet.
        Game.waitFor("a frame of the night track", 5000, () -> mostOf(Game.screen(), 64) == 0x0a0a28);

        // Soft right opens the options menu, and two '8' presses reach MAIN MENU. Leaving through
        // it drops raceScreen, so no race is kept.
        Game.key(Game.SOFT_RIGHT);
        Game.key('8');
        Game.key('8');
        Game.key('5');
        assertEquals(0, Game.canvas.screenState);
        assertNull(Game.canvas.raceScreen);
    }

    @Test
    public void b_pauseStandsTheRaceStillUntilResumed() throws Exception
    {
        // Holding '2' for 1.5 s earns points. While the race is paused (state 116) the score holds
        // still, because RaceScreen2 ticks only in state 10.
        startRace(0);
        Game.hold('2', 1500);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(116, Game.canvas.screenState);
        int score = Game.canvas.raceScreen.getScore();
        assertTrue(score > 0);
        Thread.sleep(1000);
        assertEquals(score, Game.canvas.raceScreen.getScore());

        // RESUME goes on from where the race stood.
        Game.key('5');
        assertEquals(10, Game.canvas.screenState);
        Game.hold('2', 1000);
        assertTrue(Game.canvas.raceScreen.getScore() > score);

        // Hidden after that resume, it comes back to the main menu, drawn with RESUME on row 0.
        interrupt();
        assertEquals("RESUME".length() * 6, Game.widthOf(Game.screen(), 45, StartTest.RED));
        // '5' on RESUME goes back into the same race.
        Game.key('5');
        assertEquals(10, Game.canvas.screenState);

        // RESTART goes to the track choice.
        Game.key(Game.SOFT_RIGHT);
        // One '8' moves from RESUME to RESTART.
        Game.key('8');
        Game.key('5');
        assertEquals(21, Game.canvas.screenState);
        assertNull(Game.canvas.raceScreen);
        // Soft right leaves the track choice, so the next test starts on the main menu.
        Game.key(Game.SOFT_RIGHT);
    }

    @Test
    public void c_anInterruptedRaceResumesOrQuitsToTheSubmitPrompt() throws Exception
    {
        startRace(1);
        Game.hold('2', 1500);
        interrupt();
        // Row 0 now reads RESUME, in the red of the selected row.
        assertEquals("RESUME".length() * 6, Game.widthOf(Game.screen(), 45, StartTest.RED));
        Game.key('5');
        assertEquals(10, Game.canvas.screenState);
        int score = Game.canvas.raceScreen.getScore();
        Game.hold('2', 1000);
        assertTrue(Game.canvas.raceScreen.getScore() > score);

        // SUBMIT SCORE (row 6) goes to the prompt at once, with the race's score.
        interrupt();
        // One '2' from row 0 wraps to row 6. State 27 is the submit prompt, and it takes the score
        // of the race that is still held.
        Game.key('2');
        assertEquals(6, Game.canvas.screenState);
        Game.key('5');
        assertEquals(27, Game.canvas.screenState);
        assertEquals(Game.canvas.raceScreen.getScore(), Game.canvas.score);
        // Soft right leaves the prompt for main menu row 0, so two '2' presses wrap to row 5.
        Game.key(Game.SOFT_RIGHT);

        // QUIT GAME (row 5) asks first, then ends the race at the prompt.
        Game.key('2');
        Game.key('2');
        assertEquals(5, Game.canvas.screenState);
        Game.key('5');
        // State 12 asks for confirmation. '5' then ends the race, keeps its score for the prompt,
        // and clears both hasSavedGame and raceScreen.
        assertEquals(12, Game.canvas.screenState);
        score = Game.canvas.raceScreen.getScore();
        Game.key('5');
        assertEquals(27, Game.canvas.screenState);
        assertEquals(score, Game.canvas.score);
        assertFalse(Game.canvas.hasSavedGame);
        assertNull(Game.canvas.raceScreen);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.canvas.screenState);
    }

    @Test
    public void d_threeLapsEndInGameOverTheScorecardAndTheSubmitPrompt() throws Exception
    {
        startRace(0);
        RaceScreen race = race();
        // Every 40 ms this steers by always holding one key. drift estimates the curve's push from
        // curve × speed / 60, and ahead is the offset that push is expected to leave. For example,
        // curve 30 at speed 35 gives a drift of 17; from offset 300, ahead is 300 − 102 = 198,
        // which is above 150, so '1' is held.
        int held = 0;
        int laps = 0;
        long end = System.currentTimeMillis() + 6 * 60 * 1000;
        while (Game.canvas.screenState == 10)
        {
            assertTrue("the race did not finish", System.currentTimeMillis() < end);
            // lapsDone must never fall between samples, and the whole race must end within six
            // minutes.
            assertTrue(Game.getInt(race, "lapsDone") >= laps);
            laps = Game.getInt(race, "lapsDone");
            // Steer against the curve's push, keeping the car on the road: 1 and 3 steer while
            // accelerating.
            int drift = Game.getInt(race, "curve") * Game.getInt(race, "speed") / 60;
            int ahead = Game.getInt(race, "lateralOffset") - drift * 6;
            int key = ahead > 150 ? '1' : ahead < -150 ? '3' : '2';
            if (key != held)
            {
                // The old key is released before the new one is pressed, so only one key is ever
                // held.
                if (held != 0)
                    Game.display().keyReleased(held);
                Game.display().keyPressed(key);
                held = key;
            }
            Thread.sleep(40);
        }
        Game.display().keyReleased(held);
        // State 14 is game over, and it comes only after the third lap.
        Game.waitFor("game over", 5000, () -> Game.canvas.screenState == 14);
        assertEquals(3, Game.getInt(race, "lapsDone"));
        // The race's rankText is the string expected both on the scorecard and in the saved
        // scores.
        String score = race.rankText;

        // '5' opens the scorecard (state 15), which shows a one-digit rank and an mm:ss time. The
        // last entry of ScoreStore holds the score in column 1.
        Game.key('5');
        assertEquals(15, Game.canvas.screenState);
        assertEquals(score, Game.canvas.raceScore);
        assertTrue(Game.canvas.raceRank.matches("[1-9]"));
        assertTrue(Game.canvas.raceTime.matches("\\d\\d:\\d\\d"));
        String[][] saved = new ScoreStore().loadScores();
        assertEquals(score, saved[saved.length - 1][1]);

        // A second '5' opens the prompt, whose int score reads the same as that string.
        Game.key('5');
        assertEquals(27, Game.canvas.screenState);
        assertEquals(score, "" + Game.canvas.score);
        Game.key(Game.SOFT_RIGHT);
    }

    @Test
    public void e_exitFromThePausedRaceEndsTheMidlet() throws Exception
    {
        // In the options menu, '2' from RESUME wraps to the fourth row, EXIT, and '5' there ends
        // the MIDlet.
        startRace(0);
        Game.key(Game.SOFT_RIGHT);
        Game.key('2');
        Game.key('5');
        Game.waitFor("the MIDlet to end", 5000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GMIDlet.midlet);
    }
}
