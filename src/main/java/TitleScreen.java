/*
 * Title screen run by GameScreen's loop. start loads the title image and resets the state flags.
 * Each frame, update advances the timers, and render draws only when needsRedraw is set.
 * drawSplash centers either the splash image, inside its time window, or the title image. openMenu
 * passes control to the layer's menu, and pause releases both images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends GameScreen
{

    private Image titleImage;
    private int frameCounter;
    private int tickAccum;
    private int state;
    private boolean needsRedraw = true;
    private Image splashImage;
    private CanvasSize canvasSize;
    private int splashTimer = 0;
    public boolean transitioning;
    private boolean firstFrame = true;

    /**
     * Switches to the menu
     */
    public final void openMenu()
    { 
    	System.out.println("====commandAction===3==");
        // state is set to 1 before enterMenu so that layer.prepare receives true; enterMenu then
        // sets state back to 0.
        state = 1;enterMenu();System.out.println("====commandAction===31==");
        layer.menu.open();System.out.println("====commandAction===3=2=");
    }

    /**
     * Enter menu state
     */
    private void enterMenu()
    {
        transitioning = true;
        layer.prepare(state==1);
        state = 0;
    }

    public final void init(Object data) throws Exception
    {
    	 // Loads saved data through GameScreen.loadRecords first; data must be a CanvasSize, or
    	 // the cast throws ClassCastException.
    	 super.loadRecords();
        canvasSize = (CanvasSize)data;
    }

    public final void start()
    {
        try
        {
            // If the image cannot be loaded, titleImage stays null and drawSplash draws nothing.
            titleImage = Image.createImage("/title.png");
        }
        catch (Exception ex)
        {
            //Ignore missing title image
        }

        //Start screen
        state = 0;
        transitioning = false;
        // Setting the flag makes the next render draw the title once; later frames skip drawing
        // until it is set again.
        needsRedraw = true;
        super.start();
    }

    public final void update(int delta, int elapsed)
    {
    try
    {
        //Update frame counter
        tickAccum += delta;
        // frameCounter goes up once the accumulated time passes 20 ms, and the leftover time is
        // discarded; two 15 ms frames add one step on the second frame.
        if (tickAccum > 20)
        {
            tickAccum = 0;
            ++frameCounter;
        }

        splashTimer  += delta;

        //Splash image
        if (splashImage != null)
        {
            needsRedraw = true;
            // While a splash image exists, it is held for 4000 ms and redrawn every frame; after
            // that it is dropped and the timer restarts.
            if (splashTimer < 4000)
            {
                return;
            }
            splashImage = null;
            splashTimer = 0;
        }

		if (firstFrame)
        {
			firstFrame = false;
        }
        
        //Update menu
        switch (state)
        {
            case 1:  				// FALL-THROUGH
            case 2:
            	break;

            // States 1 and 2 skip the 10 ms sleep; any other state sleeps each frame, which slows
            // the loop.
            default:
                //Sleep to give speed over to menu
                Thread.sleep(10);
                break;
		}        
    	}
	    catch(Exception ex)
	    {  
	    }
    }

    public final void render(Graphics g)
    {
            // Clearing the flag before drawing means the screen is painted once per request, not
            // on every tick.
            if (needsRedraw)
            {
                //Clear redraw flag
                needsRedraw = false;

                //Draw titlescreen
                drawSplash(g);
            }
    }

    /**
     * Draws splash screen
     *
     * @param g
     */
    private void drawSplash(Graphics g)
    {		
    	if (titleImage == null) { return; }

        //Offsets that center the canvas area on the screen
        int ox = (getScreenWidth() - CanvasSize.getWidth()) / 2;
        // Both sizes come from the same canvas, so ox and oy are 0 here.
        int oy = (getScreenHeight() - CanvasSize.getHeight()) / 2;
        

        if(splashImage!=null)
        {
            // The splash image is drawn only while the timer is between 1000 and 2999 ms; before
            // and after that window nothing is drawn.
            if(splashTimer >= 3000)
                return;
            else if(splashTimer >= 1000)
            {
                int x = (CanvasSize.getWidth() - splashImage.getWidth()) / 2;
                int y = (CanvasSize.getHeight() - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, ox + x, oy + y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            // For example, a 240x320 screen and a 200x100 image place the image at x = 20 and y =
            // 110.
            int x = ox + ((CanvasSize.getWidth() - titleImage.getWidth()) / 2);
            int y = oy + ((CanvasSize.getHeight() - titleImage.getHeight()) / 2);
            g.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
           
        }

      
    }

    public final void keyPressed(int keyCode, int gameAction)
    {
    }

    public final void pause()
    {
        // After the base pause, splashTimer is pushed past both the 3000 and 4000 ms limits and
        // the images are released, so nothing is drawn until start loads the title image again.
        super.pause();
        
        //Stop splash animation
        splashTimer = 100000;

        //Clear images
        titleImage = null;
        splashImage = null;
    }
}
