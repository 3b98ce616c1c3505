import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the race rests on, with its frames driven at a chosen time: a race loaded as
 * RaceScreen2.begin loads it, on track 0.
 */
public class RaceRulesTest
{
    /**
     * These races are built directly, not through the canvas, and are driven only by the calls
     * below.
     */
    private RaceScreen race;
    private int now;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start();
    }

    /**
     * Loads a race and runs it past the start lights.
     */
    private void startRace() throws Exception
    {
        loadRace();
        // raceState 3 is the running race, after the start lights.
        while (Game.getInt(race, "raceState") != 3)
            frame();
    }

    private void loadRace() throws Exception
    {
        race = new RaceScreen();
        race.prepareRace();
        race.loadRaceData(new RaceSettings());
        race.trackSelection = 0;
        race.resetRace();
    }

    private void frame()
    {
        // The clock moves 40 ms a frame, whatever real time passes.
        now += 40;
        race.update(20, now);
    }

    @Test
    public void rankCountsTheRivalsPassed() throws Exception
    {
        startRace();
        // On the grid only the last rival, at 0, is behind the player.
        assertEquals(8, Game.getInt(race, "rank"));
        // Past the rivals at 750 and 850 (positions are distance / 4 + 20).
        Game.set(race, "distance", (900 - 20) * 4);
        frame();
        assertEquals(6, Game.getInt(race, "rank"));
    }

    @Test
    public void aLapIsCountedAtEachWrapOfTheTrackAndTheThirdFinishes() throws Exception
    {
        startRace();
        int[] curves = (int[]) Game.get(race, "curveTable");
        for (int lap = 1; lap <= 3; lap++)
        {
            // Half-way through the last stretch of the track, then over its end.
            Game.set(race, "curveIndex", curves.length - 4);
            // 100 << 2 = 400 and 200 << 2 = 800. The first frame stays on the stretch; the second
            // wraps to curve 0.
            Game.set(race, "distanceRemainder", 100 << 2);
            frame();
            assertEquals(lap - 1, Game.getInt(race, "lapsDone"));
            Game.set(race, "distanceRemainder", 200 << 2);
            frame();
            assertEquals(lap, Game.getInt(race, "lapsDone"));
            assertEquals(0, Game.getInt(race, "curveIndex"));
            // After laps 1 and 2 the race goes on (3); the third lap finishes it (5).
            assertEquals(lap < 3 ? 3 : 5, Game.getInt(race, "raceState"));
        }
    }

    @Test
    public void speedIsHeldBetweenZeroAndThirtyFive() throws Exception
    {
        startRace();
        // '2' accelerates.
        race.keyPressed('2', 0);
        int top = 0;
        for (int n = 0; n < 200; n++)
        {
            frame();
            top = Math.max(top, Game.getInt(race, "speed"));
            // Recentring each frame keeps the car on the road, so leaving the road cannot hold the
            // speed under its cap.
            Game.set(race, "lateralOffset", 0);
        }
        assertEquals(35, top);
        race.keyReleased('2', 0);
        // '8' brakes. Sixty frames bring the speed from 35 down to 0 and no lower.
        race.keyPressed('8', 0);
        for (int n = 0; n < 60; n++)
            frame();
        assertEquals(0, Game.getInt(race, "speed"));
    }

    @Test
    public void leavingTheRoadClampsTheCarAndSlowsIt() throws Exception
    {
        startRace();
        // The road edge is the view width × 8; a 176 px wide view gives 1408.
        int limit = RaceSettings.getViewWidth() << 3;
        Game.set(race, "speed", 20);
        Game.set(race, "lateralOffset", -limit - 500);
        frame();
        assertEquals(-limit, Game.getInt(race, "lateralOffset"));
        // At speed 20, one frame off the road costs 2.
        assertEquals(18, Game.getInt(race, "speed"));

        // At walking pace the edge holds the car without slowing it further.
        Game.set(race, "speed", 5);
        Game.set(race, "lateralOffset", limit + 500);
        frame();
        assertEquals(limit, Game.getInt(race, "lateralOffset"));
        assertEquals(5, Game.getInt(race, "speed"));
    }

    @Test
    public void aPausedRaceLoopStandsStillUntilResumed() throws Exception
    {
        loadRace();
        // The race is paused before its first tick. The sleeps let real time pass, so a paused
        // race that counted time would move.
        race.pauseRace();
        for (int n = 0; n < 4; n++)
        {
            Thread.sleep(50);
            race.tick();
        }
        assertEquals(0, Game.getInt(race, "initPhase"));
        race.resumeRace();
        for (int n = 0; n < 4; n++)
        {
            Thread.sleep(50);
            race.tick();
        }
        assertTrue(Game.getInt(race, "initPhase") > 0);
    }

    @Test
    public void theSpeedometerDrawsEachDigitFromItsOwnCell() throws Exception
    {
        startRace();
        // A digit strip whose ten 5 px cells each have a red of their own.
        Image digits = Image.createImage(50, 8);
        Graphics g = digits.getGraphics();
        for (int n = 0; n < 10; n++)
        {
            // Cell n is red n × 20; cell 0 is black.
            g.setColor(n * 20, 0, 0);
            g.fillRect(n * 5, 0, 5, 8);
        }
        Field field = RaceScreen.class.getDeclaredField("digitsImage");
        field.setAccessible(true);
        field.set(race, digits);
        // Top speed shows 310.
        Game.set(race, "speed", 35);
        Image screen = Image.createImage(20, 12);
        Method draw = RaceScreen.class.getDeclaredMethod("drawSpeedometer", Graphics.class);
        draw.setAccessible(true);
        draw.invoke(race, screen.getGraphics());
        // * binds tighter than <<, so this is 60 << 16: the '3' in cell 3 at x 0 to 4, then '1' at
        // 5 to 9 and '0' at 10 to 14.
        assertEquals(3 * 20 << 16, Game.pixel(screen, 2, 5));
        assertEquals(1 * 20 << 16, Game.pixel(screen, 7, 5));
        assertEquals(0, Game.pixel(screen, 12, 5));
    }
}
