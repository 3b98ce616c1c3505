/*
 * Entry point of the game: the platform calls startApp, which builds the full-screen menu canvas
 * once and makes it the visible screen. The constructor creates the menu, player-info,
 * score-submit and global-score screens, and each receives this midlet. Other classes reach the
 * display, the midlet and the canvas through the static fields here, so those fields are only
 * usable once startApp has run. Background music uses one shared static player: playMusic builds
 * it and starts it looping, and stopMusic releases it so the next playMusic starts over.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet implements PlayerListener {

   /**
    * ScoreSubmitForm puts userId, gameName and series into its request as the game, series and UID
    * query values.
    */
   public String userId="0",gameName="AdrenalineRacing",series="N40";
      public static Display display;   
   public static GMIDlet midlet;   
   public static Graphics graphics;
   public MenuScreen menuScreen;
   public static MenuCanvas	canvas;
   public PlayerInfoForm playerInfoForm;
   public ScoreSubmitForm scoreSubmitForm;
   public GlobalScoreScreen globalScoreScreen;
   public String savedInfo ;

    public GMIDlet() {
        menuScreen = new MenuScreen(this);
        playerInfoForm = new PlayerInfoForm(this);
        scoreSubmitForm = new ScoreSubmitForm(this);
        globalScoreScreen = new GlobalScoreScreen(this);
        // Six colons make three "::" separators with nothing between them, so when PlayerInfoForm
        // splits this string its name and email boxes start empty.
        savedInfo = "::::::";
    }
      
   public final void startApp() {
	try {
       midlet = this;  
		
        // startApp can be called again after a pause, so this guard builds the canvas and sets it
        // current only the first time.
        if (display == null) {
            display = Display.getDisplay(this);   
            
            canvas = new MenuCanvas(this);
            
            // Set full screen mode
            canvas.setFullScreenMode(true);
                       canvas.loadLayout();
            canvas.run();   
            display.setCurrent(canvas);         
        }
		
    } catch (Exception ex) {
    	System.out.println("start up exception."+ex);
    }
     
}

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
    
    
    private static Player player;
    public final void playerUpdate(Player p, String event, Object eventData) {
        //observer method
    }
    
    
    static  public void playMusic() {
			
       
        String strSoundFilePath = "/bgsound.mid";
       
        try {

            // The player is rebuilt only when none exists or it is not playing, so calling this
            // while the music plays leaves it alone; stopMusic first releases any stopped player.
            if (player == null || player.getState() != Player.STARTED) {
                stopMusic();
                InputStream is = midlet.getClass().getResourceAsStream(strSoundFilePath);
                player = Manager.createPlayer(is, "audio/midi");
                player.realize();
                player.prefetch();
                player.addPlayerListener(midlet);
                // A loop count of -1 repeats the MIDI track with no end until stopMusic stops it.
                player.setLoopCount(-1);
                VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                if(vc != null)
                    vc.setLevel(100);
                player.start();
            }
        } catch (Exception e) {
            try {
      
                player.close();
            } catch (Exception e1) {}
   
        }
    }

     /**
      * Each release step has its own try, so a failure in stop or deallocate still lets close run;
      * clearing the field makes the next playMusic build a new player.
      */
     public static void stopMusic() {
        if (player != null) {
            try {player.stop();}catch (Exception e) {}
            try {player.deallocate();}catch (Exception e) {}
            try {player.close();}catch (Exception e) {}
      
            player = null;
        }
    }
	
}
