import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Base screen with a timed update loop, optional back buffer and shared saved data; subclasses
 * override update, render and key handlers.
 */
public class GameScreen
{
    public MenuCanvas canvas;
    public boolean paused = true;
    private Image backBuffer;
    public RaceScreen2 layer;
    public boolean running=false;
    private int[] frameTimes = new int[5]; 
    private int averageFrame = 20;
    private int sampleIndex; 

   
    private int frameStep = 20;
    private int maxFrameStep = 500;
    private int elapsed;

    public static  Command sharedCommand;
 
    /**
     * Default save bytes, written when the store is empty and replaced by record 1 otherwise.
     */
    public static byte[] saveData = {1,1,1};
    /**
     * Creates a new game screen
     */
    public GameScreen()
    {
        //Stores canvas
    	super();
        canvas = GMIDlet.canvas;

        //Create a back buffer if the canvas is not double buffered
        if (!canvas.isDoubleBuffered())
        {
            backBuffer = Image.createImage(canvas.getScreenWidth(), canvas.getScreenHeight());
        }
    }
   
    /**
     * Returns the screen height
     *
     * @return
     */
    public static int getScreenHeight()
    {
        return GMIDlet.canvas.getScreenHeight();
    }

    /**
     * Returns the screen width
     *
     * @return
     */
    public static int getScreenWidth()
    {
        return GMIDlet.canvas.getScreenWidth();
    }

    /**
     * Returns the game action of a key
     *
     * @param keyCode
     * @return
     */
    public final int gameAction(int keyCode)
    {
        return canvas.getGameAction(keyCode);
    }

    /**
     * Updates game (over-ridden when used)
     *
     * @param delta
     * @param elapsed
     */
    public void update(int delta, int elapsed)
    {
    }

    /**
     * Renders graphics (over-ridden when used)
     *
     * @param g
     */
    public void render(Graphics g)
    {
    }
	
    /**
     * Handles key pressed events (over-ridden when used)
     *
     * @param keyCode
     * @param gameAction
     */
    public void keyPressed(int keyCode, int gameAction)
    {
    }

    /**
     * Handles key released events (over-ridden when used)
     *
     * @param keyCode
     * @param gameAction
     */
    public void keyReleased(int keyCode, int gameAction)
    {
    }

    /**
     * Starts the screen
     */
    public void start()
    {
        running = true;
        paused = false;
        resetTimers();
        lastTime = System.currentTimeMillis();
    }

    /**
     * Resets timer
     */
    private void resetTimers()
    {
        elapsed = 0;
        sampleIndex = 0; 
        frameTimes = new int[frameTimes.length];
        // This adds frameStep to each slot several times over, so the sums do not begin equal;
        // averageFrame is set straight to frameStep.
        for (int i = frameTimes.length - 1; i >= 0; i--) 
		{ 
            for (int j = i; j >= 0; j--)                                         
                frameTimes[j] += frameStep;                         
        }
        averageFrame = frameStep;
    }

    /**
     * Adds frame time
     *
     * @param step
     */
    private void addFrameTime(int step)
    {
        // Long gaps, such as after a pause, are capped at 500 ms so one update cannot jump too
        // far.
        if (step > maxFrameStep)
            step = maxFrameStep;
            
        elapsed += step;
        // Each slot keeps a running sum; reading and clearing one slot per frame gives a moving
        // average. Example: five 20 ms frames make a slot hold 100, and 100/5 = 20.
        for (int i = 0; i < frameTimes.length; i++) 
            frameTimes[i] += step;

        int average = frameTimes[sampleIndex] / frameTimes.length;
        frameTimes[sampleIndex] = 0;
        sampleIndex = (sampleIndex + 1) % frameTimes.length; 
        averageFrame = average;
    }

    /**
     * Resumes game
     */
    public void resume()
    {
        if (paused)
        {
            paused = false;

            //Reset timers
            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Pauses game
     */
    public void pause()
    {
        // pause stops painting and updating; resume starts the updates again.
        running = false;
        paused = true;
    }

    /**
     * Paints the screen
     *
     * @param g
     */
    public final void paint(Graphics g)
    {
        if(running)
        {
            //Paint to back buffer if enabled
            if (backBuffer != null)
            {
                render(backBuffer.getGraphics());
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }//paint normally
            else
                render(g);
        }

    }

    /**
     * Handles a key press
     *
     * @param keyCode
     */
    public final void pressKey(int keyCode)
    {
        keyPressed(keyCode, gameAction(keyCode));
    }

    /**
     * Handles a key release
     *
     * @param keyCode
     */
    public final void releaseKey(int keyCode)
    {
        keyReleased(keyCode, gameAction(keyCode));
    }

    /**
     * Processes key events
     *
     * @param keyCode
     */
    public final void processKey(int keyCode)
    {
        //Process key functions
        gameAction(keyCode);
    }

    private long lastTime;

    /**
     * Main game loop
     */
    public final void tick()
    {
        try
        {
            // Elapsed time is measured between ticks, and update receives the smoothed frame time
            // instead of the raw gap.
            if(!paused)
            {
                //Update game (logic, animate, etc)
                long currentTime = System.currentTimeMillis();
                addFrameTime((int)(currentTime - lastTime));
                lastTime = currentTime;
                update(averageFrame, elapsed);
                //Repaint screen
                repaintCanvas();
                flushRepaints();
            }

            //Yield to other threads
            Thread.yield();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Repaints canvas
     */
    public final void repaintCanvas()
    {
        canvas.repaint();
    }

    /**
     * Flushes repaints
     */
    public final void flushRepaints()
    {
        canvas.serviceRepaints();
    }

    /**
     * Loads saved records from the RMS
     */
    public final void  loadRecords()throws Exception
    {if(sharedCommand==null)
    	{try
	        {
             String recordName="AppData";
	            RecordStore store = RecordStore.openRecordStore(recordName, true);//open
	            //If no records have been saved, save default data
	            if (store.getNumRecords() == 0)
	            	{store.addRecord(saveData, 0, saveData.length);
	            	}                    
	            else      
	            	{ saveData = store.getRecord(1); 	            
              }

	            
	            store.closeRecordStore();
	          
	        }
	        catch (Exception ex)
	        {ex.printStackTrace();
	        
	        }
    	}
 }

}
