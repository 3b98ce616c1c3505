import javax.microedition.lcdui.Graphics;

/**
 * Hosts the race for MenuCanvas: loads it, runs its loop on a thread of its own and passes paint
 * and key events on.
 */
public final class RaceScreen2 implements Runnable
{
    public MenuScreen menu;
    /**
     * Set when the race is over or released; ends the loop.
     */
    public boolean finished;
    private MenuCanvas canvas;
    private RaceScreen race;

    public RaceScreen2(GMIDlet midlet, MenuCanvas canvas)
    {
        this.canvas = canvas;
        // midlet.menuScreen is read once, here, so it must exist before this screen is built.
        menu = midlet.menuScreen;
        race = new RaceScreen();
        race.layer = this;
    }

    /**
     * Loads the race images when load is true
     */
    public final void prepare(boolean load)
    {
        if (load)
            race.prepareRace();
    }

    /**
     * Loads the race on the chosen track and starts its loop
     */
    public final void begin()
    {
        try
        {
            prepare(true);
            race.loadRaceData(new RaceSettings());
            // The track is set after loadRaceData and before resetRace, the same order
            // RaceRulesTest.loadRace uses.
            race.trackSelection = canvas.selectedIndex;
            race.resetRace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        new Thread(this).start();
    }

    /**
     * Ticks the race until it is finished; a race that the canvas does not show stands still.
     */
    public void run()
    {
        while (!finished)
        {
            // Outside state 10, such as the options menu (116), or while hidden, no tick runs, so
            // the score stands still.
            if (canvas.screenState == 10 && canvas.isShown())
                race.tick();
            try
            {
                // The sleep adds 20 ms to each tick's own time, so at most 50 ticks run in a
                // second.
                Thread.sleep(20);
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    public final void render(Graphics g)
    {
        race.paint(g);
    }

    /**
     * The right soft key pauses the race into the options menu; other keys go to the race.
     */
    public final void keyPressed(int keyCode)
    {
        // -7 is the right soft key, the code that Game.SOFT_RIGHT sends.
        if (keyCode == -7)
            canvas.pauseRace();
        else
            race.pressKey(keyCode);
    }

    /**
     * A repeated right soft key goes to the race like any key; only a fresh press pauses.
     */
    public final void keyRepeated(int keyCode)
    {
        race.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        race.releaseKey(keyCode);
    }

    /**
     * Returns the race's points
     */
    public final int getScore()
    {
        return race.score;
    }

    /**
     * Ends the race loop
     */
    public final void release()
    {
        // The loop sees this after its current sleep and the thread ends. The race object is kept,
        // so getScore still answers.
        finished = true;
    }
}
