/*
 * Drives every non-race screen of the game on one full-screen canvas. screenState picks what paint
 * draws and what keyPressed, handleSelect and handleBack do, and each handler sets the next state
 * and then calls repaint. Startup runs 111 (loading bar), 112 (logo) and 99 (splash) in turn;
 * one-shot Timer tasks switch between them and finally unblock input, and any key then opens the
 * main menu, states 0 to 6. Choosing a lane (21) leads through a loading bar (20) into the race
 * (10), where RaceScreen2 draws the frames and gets the keys while gameActive is set. Pausing,
 * hiding, results (14, 15) and the submit prompt (27) bring control back here, and hasSavedGame
 * marks a paused race that can be resumed.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable
{
	
	/**
	 * Read only when Back is pressed on the quit prompt (12), where both of its branches lead to
	 * the main menu.
	 */
	private boolean confirmQuit = false;
	/**
	 * Set by the constructor; paint and loadLayout read sizes through it, so they go through the
	 * overridden getWidth and getHeight.
	 */
	public static MenuCanvas instance = null;
	
	public GMIDlet midlet;
	public boolean musicEnabled;
	public int screenHeight;
	public int screenWidth;
	/**
	 * Screen code: 0 to 6 is the main menu, with the code itself as the highlighted row. 10 is the
	 * race, 12 and 25 quit prompts, 14 game over, 15 result card, 16 new-game prompt, 20 race
	 * loading, 21 lane choice, 22 local scores, 23 instructions, 24 about, 26 global score notice,
	 * 27 submit prompt, 99 splash, 111 loading, 112 logo and 116 the pause menu.
	 */
	public int screenState = 10;
	/**
	 * Frame counter for animated states: 111 counts to 20 and 20 counts to 11 to fill their bars,
	 * and 99 loads the splash and arms input only while it is 0.
	 */
	public int stateCounter = 0;
	/**
	 * While true and a race screen exists, keys go to the race and state 10 paints its frames.
	 */
	public boolean gameActive = false; 
	/**
	 * Built during loading state 20 or by startRace; resetRace and clearRace release it and set it
	 * to null.
	 */
	public RaceScreen2 raceScreen = null;
	public Image backgroundImage;
	private Image gameOverImage;
	private Image splashImage;
	/**
	 * Font code 1 in drawText; codes 2 to 5 all use whiteFont.
	 */
	public TextRenderer redFont;
	public TextRenderer whiteFont; 
	/**
	 * Paged text for the instructions, about, global notice and submit screens; it is replaced
	 * each time one of them is entered, and up and down scroll it there.
	 */
	private TextPager textBox;
	private String[] textLines = null;
	private Image redTextImage;
	private Image whiteTextImage;
	public  Image pointerImage = null;
	private Image arrowImage;
	private Image[] laneImages;
	private int centerX;
	private int centerY;
	private int buttonY;
	private int bottomY;
	private int menuSpacing;
	private int rowSpacing;
	private int margin;
	/**
	 * Lane picked on screen 21; left and right keep it in 0 to 2 because it indexes laneImages.
	 */
	public int selectedIndex;
	private int menuCount;
	private int visibleCount;
	/**
	 * scrollOffset and scrollEnd bound a window of visibleCount entries out of menuCount; the
	 * scroll methods move both by one, so their gap stays visibleCount.
	 */
	private int scrollEnd;
	private int buttonMargin;
	private int scrollOffset;
	/**
	 * Highlighted pause-menu row, 0 to 3: resume, new race, main menu, exit.
	 */
	public int menuIndex;
	private boolean soundOn;
	/**
	 * Reset to 50 on every paint, so 60 holds only before the first frame.
	 */
	private static int lineY = 60;
	/**
	 * Set when the canvas is hidden during a race; showNotify consumes it.
	 */
	private boolean pausedByHide;
	public String scoreText;
	public int score;
	private int[] tallies = null;
	/**
	 * True while a paused race can be resumed; it also switches main-menu rows 0, 1 and 5 to their
	 * alternate labels.
	 */
	public boolean hasSavedGame;
	public String raceTime;
	public String raceRank;
	public String raceScore;
	/**
	 * Starts true, so keys are ignored through loading, logo and the start of the splash; only the
	 * code 3 timer task clears it.
	 */
	private boolean inputBlocked = true;
	/**
	 * Sets layout defaults and sample result strings, then starts in loading state 111; fonts and
	 * images stay null until run and loadLayout load them.
	 */
	public MenuCanvas(GMIDlet midlet)
	{
		menuSpacing = 20;
		rowSpacing = 13;
		bottomY = 130;
		buttonY = 136;
		margin = 15;
		selectedIndex = 0;
		whiteTextImage = null;
		redTextImage = null;
		soundOn = false;
		scoreText = null;
		laneImages = null;
		arrowImage = null;
		menuIndex = 0;
		menuCount = GAMEMenuText.menuItems.length;
		visibleCount = 4;
		scrollEnd = 4;
		scrollOffset = 0;
		musicEnabled = true;
		hasSavedGame = false;
		buttonMargin = 3;
		pausedByHide = false;
		raceTime = "12.2";
		raceRank = "32";
		raceScore = "323";
		setFullScreenMode(true);
        this.midlet = midlet;
		Display.getDisplay(midlet);
		screenState = 111;
		MenuCanvas.instance = this;
		// Thirteen counters, all cleared to zero.
		tallies = new int[13];
		for(int ix=0; ix < 13;ix++)
		{
		  tallies[ix] = 0;	
		}        
	}
	
	  /**
	   * Loads the menu background, then reads sizes through instance. Because getWidth and
	   * getHeight report the image's size once it is loaded, centerX and centerY follow the
	   * background, and they fall back to the canvas size if loading failed.
	   */
	  public final void loadLayout()
	  {		
		  try {
		backgroundImage = Image.createImage("/menu.png"); 
		  } catch(Exception m)
		  {
			  
		  }
		    screenHeight = instance.getHeight();
			screenWidth = instance.getWidth();
			centerY = (screenHeight / 2);
			centerX = (screenWidth / 2);	
	  }
	  
		/**
		 * Loads both bitmap fonts and the menu images, then sets margin to the red font's line
		 * height. If any createImage throws IOException, the message is printed and the fields
		 * after it keep their previous values.
		 */
		public final void run()
		{
			Vector v = new Vector();
			try
			{
				whiteTextImage = Image.createImage("/txt_white.png");
				redTextImage = Image.createImage("/txt_red.png");
				redFont = new TextRenderer(6, 8, null, redTextImage);
				whiteFont = new TextRenderer(6, 8, null, whiteTextImage);
				pointerImage = Image.createImage("/pointer.png");
				laneImages = new Image[3];
				for(int i=0;i < 3;i++){
					laneImages[i]=Image.createImage("/l"+(i+1)+".png");
				}
				arrowImage=Image.createImage("/arr.png");
				Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				font.getHeight();
				margin = redFont.lineHeight ;
			}
			catch(IOException ioerror)
			{
				System.out.println("Unable to locate or read the png file" + ioerror);
			}
			
		}
		
	    public final void paint(final Graphics graphics)
		{
		    // Sizes are read again on every frame through the overridden getters, so the layout
		    // follows the background image once it is loaded.
		    screenHeight = instance.getHeight();
			screenWidth = instance.getWidth();
			centerY = (screenHeight / 2);
			centerX = (screenWidth / 2);	
			lineY = 50;
			buttonY = (screenHeight - margin * 2 - menuSpacing / 2);
			bottomY = buttonY - menuSpacing / 5;
			GMIDlet.graphics = graphics;
			// Moves the origin back to the canvas corner and resets the clip, which
			// drawImageClipped and some states narrow, so each state draws in canvas coordinates
			// over the full area.
			GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
			GMIDlet.graphics.setClip(0, 0, getWidth(), getHeight());
			switch(screenState)	{
			case 111:
			{
				try {
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					splashImage=null;
					splashImage = Image.createImage("/loading.png");
					graphics.drawImage(splashImage, centerX, (centerY - 15), Graphics.HCENTER | Graphics.VCENTER);
				}
				catch (Exception e) {
					}				
				// Only the first loading frame arms the timer; 2.5 seconds later the code 1 task
				// switches to the logo state.
				if(stateCounter == 0)
				scheduleTransition(1, 1);
				// With a 176-pixel-wide screen the bar is 88 wide, so at stateCounter 10 the red
				// fill is (88 - 8) * 10 / 20 = 40 pixels; the counter stops at 20, where the fill
				// is the full 80.
				int loadingBarWidth = screenWidth /  2;
				int loadingBoxHeight = (screenHeight - margin) * 2 / 3;
				int loadingBoxTopLeftX = (screenWidth - loadingBarWidth) / 2;
				int loadingBoxTopLeftY = (screenHeight - margin) * 2 / 3;
				graphics.setColor( 0 , 0, 0);
				graphics.drawRect(loadingBoxTopLeftX + 3, loadingBoxTopLeftY + loadingBoxHeight / 3,loadingBarWidth - 6, 8 );
				graphics.setColor(255,0,0);
				graphics.fillRect(loadingBoxTopLeftX + 4, loadingBoxTopLeftY + loadingBoxHeight / 3 + 2, (loadingBarWidth - 8) *  stateCounter / 20, 6 );
				if(stateCounter < 20)
				{
					stateCounter++;
				}
				// Keeps redrawing the bar until the timer task changes the state.
				repaint();
				break;
			}
			case 112:
				Image logoImage = null;
				try 
				{
					graphics.setColor(255, 255, 255);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					logoImage = Image.createImage("/logo.png");
					graphics.drawImage(logoImage, instance.getWidth() >> 1, instance.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				catch(Exception e) 
				{
				}
				// Arms the code 2 task, which moves to the splash and starts music if it is
				// enabled.
				scheduleTransition(1, 2);
				break;
			case 99:
				// stateCounter is 0 on entry because the code 1 task reset it and the logo state
				// does not count.
				if (stateCounter == 0)
				{
					fillBackground(graphics);
					try 
					{
						splashImage = null;
						splashImage = Image.createImage("/splash.png");
					} 
					catch (Exception e)
					{ }
				}
				// The clip covers only the splash image's height, from the top of the screen.
				graphics.setClip(0, 0, screenWidth, splashImage.getHeight());
				graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (stateCounter == 0)
				{
					// The code 3 task unblocks keys 2.5 seconds after the first splash frame;
					// after that any key leaves for the main menu.
					scheduleTransition(1, 3);
				}
				// Sleeping 70 ms and then repainting redraws the splash at a steady pace until a
				// key is pressed.
				stateCounter++;
				try {
					Thread.sleep(70);
				}
				catch (Exception e)	{
				}				
				repaint();
				break;
			
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
					fillBackground(graphics);
					graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
					// Row i is drawn in red (font 1) when i equals screenState and in white
					// otherwise. Rows sit at y = 43 + (lineHeight + 3) * i and are centred on the
					// background-sized width; with a line height of 8 that gives 43, 54, 65 and so
					// on.
					for(int i=0; i < GAMEMenuText.mainMenu.length; i++)
					{			
						int itemY = 3 + (redFont.lineHeight + 3) * i;
						int currentFont = (i == screenState ? 1 : 2);
						switch(i)
						{
						// Rows 0, 1 and 5 use the alternate labels while a paused race exists, and
						// row 2 uses its alternate label while music is off.
						case 0:
							if(hasSavedGame)
							drawText(currentFont, graphics, GAMEMenuText.mainMenuAlt[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenuAlt[i])) / 2, 40 + itemY);
							else
							drawText(currentFont, graphics, GAMEMenuText.mainMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenu[i])) / 2, 40 + itemY);
							break;
						case 1:
							if(hasSavedGame)
							drawText(currentFont, graphics, GAMEMenuText.mainMenuAlt[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenuAlt[i])) / 2, 40 + itemY);
							else
							drawText(currentFont, graphics, GAMEMenuText.mainMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenu[i])) / 2, 40 + itemY);
							break;
						case 2:
							if(!musicEnabled)
							drawText(currentFont, graphics, GAMEMenuText.mainMenuAlt[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenuAlt[i])) / 2, 40 + itemY);
							else
							drawText(currentFont, graphics, GAMEMenuText.mainMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenu[i])) / 2, 40 + itemY);
							break;
						case 3:
							drawText(currentFont, graphics, GAMEMenuText.mainMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenu[i])) / 2, 40 + itemY);
							break;
						case 4:
							drawText(currentFont, graphics, GAMEMenuText.mainMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenu[i])) / 2, 40 + itemY);
							break;
						case 5:
							if(hasSavedGame)
								drawText(currentFont, graphics, GAMEMenuText.mainMenuAlt[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenuAlt[i])) / 2, 40 + itemY);
								else
								drawText(currentFont, graphics, GAMEMenuText.mainMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenu[i])) / 2, 40 + itemY);
							break;
						case 6:
							drawText(currentFont, graphics, GAMEMenuText.mainMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.mainMenu[i])) / 2, 40 + itemY);
							break;
						}
					}
				break;
			case 116:
				fillBackground(graphics);
				graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				// Same layout as the main menu, 4 pixels lower, with menuIndex choosing the red
				// row.
				for(int i=0; i < GAMEMenuText.optionsMenu.length; i++)
				{		
					int itemY = 3 + (redFont.lineHeight + 3) * i;
					int currentFont = (i == menuIndex ? 1 : 2);
					switch(i)
					{
					case 0:
							drawText(currentFont, graphics, GAMEMenuText.optionsMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.optionsMenu[i])) / 2, 47 + itemY);
							break;
					case 1:
							drawText(currentFont, graphics, GAMEMenuText.optionsMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.optionsMenu[i])) / 2, 47 + itemY);
							break;
					case 2:
							drawText(currentFont, graphics, GAMEMenuText.optionsMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.optionsMenu[i])) / 2, 47 + itemY);
							break;
					case 3:
							drawText(currentFont, graphics, GAMEMenuText.optionsMenu[i], (screenWidth - TextRenderer.textWidth(GAMEMenuText.optionsMenu[i])) / 2, 47 + itemY);
							break;
					}
				}
			break;
		
			case 21:
				fillBackground(graphics);
				graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				// The prompt is wrapped by TextPager, and each line is centred by its character
				// count times the fixed character width.
				textLines = new TextPager(this, whiteFont, "Where do you want to race?").getLines();
				for(int i = 0; i < textLines.length; i++) 
				drawText(4, graphics, textLines[i], (screenWidth - (textLines[i].length() * whiteFont.charWidth)) / 2, lineY - 10 + (whiteFont.lineHeight + 2) * i);
				
				// The chosen lane's preview is centred at y 85, with the left half of the arrow
				// image just left of it and the right half just right of it.
				graphics.drawImage(laneImages[selectedIndex],centerX, 85, Graphics.HCENTER | Graphics.VCENTER);
				// Example: with centerX 88, a lane 100 wide and an arrow 20 wide, the left half is
				// drawn at x = 88 - 50 - 10 - 5 = 23 and ends at 33, 5 pixels before the lane
				// starts at 38; the right half starts at 176 - 38 + 5 = 143, 5 pixels after the
				// lane ends.
				drawImageClipped(graphics, arrowImage, ((centerX - (laneImages[selectedIndex].getWidth() / 2)) - (arrowImage.getWidth() / 2) - 5), 85 - (arrowImage.getHeight() / 2), arrowImage.getWidth() / 2,arrowImage.getHeight(), 0,0);
				drawImageClipped(graphics, arrowImage, (screenWidth - (centerX - (laneImages[selectedIndex].getWidth() / 2)))  +5, 85 - (arrowImage.getHeight() / 2), arrowImage.getWidth() / 2,arrowImage.getHeight(), arrowImage.getWidth() / 2,0);
					break;
		
			case 22:
				fillBackground(graphics);
				graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				drawText(2, graphics, "SCORE", (screenWidth - TextRenderer.textWidth("SCORE")) / 2, lineY - 4);
				// Scores are read from storage on every frame of this screen, and EMPTY is shown
				// when there are none.
				ScoreStore store = new ScoreStore();
				String[][] scores;
				if((scores = store.loadScores()) == null || scores.length == 0)
				{
					drawText(4, graphics, "EMPTY",(screenWidth - TextRenderer.textWidth("EMPTY")) / 2, screenHeight >> 1);
				}
				else
				{
					drawText(4, graphics, "Name", (screenWidth - TextRenderer.textWidth("Name")) / 2, 50 - 1 + whiteFont.lineHeight * 1);
					drawText(4, graphics, "Score", (screenWidth - whiteFont.charWidth * 2 - TextRenderer.textWidth("Score")), 50 - 1 + whiteFont.lineHeight * 1);
					drawText(4, graphics, "NO", whiteFont.charWidth * 3 - 5, 50 - 1 + whiteFont.lineHeight * 1);
					graphics.setClip(0, 0, getWidth(), getHeight());
					graphics.setColor(255, 255, 255);
					graphics.fillRect(whiteFont.charWidth * 1, 50 + whiteFont.lineHeight * 2 + 2 - 1, screenWidth - whiteFont.charWidth * 2 , 2);
					// At most five rows; row i shows scores[length - i], so the last stored entry
					// comes first.
					int rows = scores.length > 5 ? 5 : scores.length;
					for(int i = 1; i <= rows; i++)
					{
						// Name is centred, score is right-aligned two character widths from the
						// edge, and the row number sits at the left.
						drawText(4, graphics, scores[scores.length - i][0], (screenWidth - TextRenderer.textWidth(scores[scores.length - i][0])) / 2, 50 - 1 + whiteFont.lineHeight *3 + (whiteFont.lineHeight + 5) * (i-1));
						drawText(4, graphics, scores[scores.length - i][1], (screenWidth - whiteFont.charWidth*2 - TextRenderer.textWidth(scores[scores.length - i][1])), 50 - 1 + whiteFont.lineHeight *3 + (whiteFont.lineHeight + 5) * (i-1));
						drawText(4, graphics, " " + i, whiteFont.charWidth * 3, 50 - 1 + whiteFont.lineHeight *3 + (whiteFont.lineHeight + 5) * (i-1));
						graphics.setClip(0, 0, getWidth(), getHeight());
						graphics.setColor(255, 255, 255);
						// Separator lines are drawn only between rows, not after the last one.
						if(i < rows)
							graphics.fillRect(whiteFont.charWidth * 1, 50 - 1 + whiteFont.lineHeight * 3 + (whiteFont.lineHeight+5) * i - 5, screenWidth - whiteFont.charWidth * 2, 1);
					}
				}
				break;		
			case 24:
				fillBackground(graphics);
				graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				drawText(2, graphics, "ABOUT",(screenWidth - TextRenderer.textWidth("ABOUT")) / 2, lineY - 2);
				textBox.paint(graphics);
				break;
			case 23:
				fillBackground(graphics);
				graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				drawText(2, graphics, "INSTRUCTIONS",(screenWidth - TextRenderer.textWidth("INSTRUCTIONS")) / 2, lineY - 2);
				textBox.paint(graphics);
				break;
			case 26:
				fillBackground(graphics);
				graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				drawText(2, graphics, "GLOBAL SCORECARD",(screenWidth - TextRenderer.textWidth("GLOBAL SCORECARD")) / 2, lineY - 2);
				textBox.paint(graphics);
				drawBottomBar(graphics);
				// CONTINUE sits at the left and BACK at the right of the bottom bar, matching keys
				// -6 (select) and -7 (back); getScreenHeight is the real canvas height, so the
				// labels sit on the bar.
				drawText(4, graphics, "CONTINUE",buttonMargin, getScreenHeight() - whiteFont.fontHeight());
				drawText(4, graphics, "BACK",screenWidth - TextRenderer.textWidth("BACK") - buttonMargin,getScreenHeight() - whiteFont.fontHeight());
				break;
				
			case 27:
				fillBackground(graphics);
				graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				drawText(2, graphics, "SCORE: "+score,(screenWidth - TextRenderer.textWidth("SCORE: "+score)) / 2, lineY - 2);
				textBox.paint(graphics);
				drawBottomBar(graphics);
					drawText(4, graphics, "YES",buttonMargin, getScreenHeight() - whiteFont.fontHeight());
					drawText(4, graphics, "NO",screenWidth - TextRenderer.textWidth("NO") - buttonMargin,getScreenHeight() - whiteFont.fontHeight());
				break;
				
			case 25:
				fillBackground(graphics);
				graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				// Quit prompt text, wrapped and centred from mid-screen down.
				textLines = new TextPager(this, whiteFont, "WANNA TO QUIT?").getLines();
				for(int i = 0; i < textLines.length; i++) 
				drawText(4, graphics, textLines[i], (screenWidth - TextRenderer.textWidth(textLines[i])) / 2, screenHeight / 2 +  (whiteFont.lineHeight+2)* i);
			
				drawBottomBar(graphics);
					drawText(4, graphics, "YES",buttonMargin, getScreenHeight() - whiteFont.fontHeight());
					drawText(4, graphics, "NO",screenWidth - TextRenderer.textWidth("NO") - buttonMargin,getScreenHeight() - whiteFont.fontHeight());
				break;
					
			case 12:
				fillBackground(graphics);
				graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				textLines = new TextPager(this, whiteFont, "DO YOU WANT TO QUIT THE GAME?").getLines();
				for(int i = 0; i < textLines.length; i++) 
				drawText(4, graphics, textLines[i], (screenWidth - TextRenderer.textWidth(textLines[i])) / 2, screenHeight / 2 +  (whiteFont.lineHeight+2)* i);
			
				drawBottomBar(graphics);
					drawText(4, graphics, "YES",buttonMargin, getScreenHeight() - whiteFont.fontHeight());
					drawText(4, graphics, "NO",screenWidth - TextRenderer.textWidth("NO") - buttonMargin,getScreenHeight() - whiteFont.fontHeight());
				break;
					
			case 14:
				fillBackground(graphics);
				// The image is loaded once and kept until select on this screen clears it.
				if(gameOverImage == null)
				{
					try
					{
						gameOverImage = Image.createImage("/gameover.png");
					}
					catch (Exception e)
					{ }
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(backgroundImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				graphics.drawImage(gameOverImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
				break;
				
			case 15:
				fillBackground(graphics);
				graphics.drawImage(backgroundImage,( screenWidth>>1) , (screenHeight>>1), Graphics.HCENTER | Graphics.VCENTER);
				drawText(2, graphics, "SCORECARD:", (screenWidth - TextRenderer.textWidth("SCORECARD:")) / 2, 45);
				// Three grey bands 18 high with 3-pixel gaps, at y 60, 81 and 102. Labels end 2
				// pixels left of the centre and values start 2 pixels right of it, and text is
				// centred in each band by (18 - lineHeight) / 2.
				int imageHeight = 18;
				graphics.setColor(72,72,72);
				graphics.fillRect(0 + 3, (60) , getWidth()-6, imageHeight );
				drawText(1, graphics, "RACE TIME:", (screenWidth)/2 - TextRenderer.textWidth("RACE TIME:") - 2, (60)+(imageHeight-redFont.lineHeight) / 2);
				drawText(2, graphics, raceTime, (screenWidth)/2 + 2, (60)+(imageHeight-redFont.lineHeight) / 2);
				graphics.fillRect(0 + 3, (60+imageHeight+3) , getWidth()-6, imageHeight );
				drawText(1, graphics, "YOUR RANK:", (screenWidth)/2 - TextRenderer.textWidth("YOUR RANK:") - 2, (60+imageHeight+3)+(imageHeight-redFont.lineHeight) / 2);
				drawText(2, graphics, raceRank, (screenWidth)/2 + 2, (60+imageHeight+3)+(imageHeight-redFont.lineHeight) / 2);
				graphics.fillRect(0 + 3, (60+(imageHeight+3)*2) , getWidth()-6, imageHeight);
				drawText(1, graphics, "SCORE:", (screenWidth)/2 - TextRenderer.textWidth("SCORE:") - 2, (60+(imageHeight+3)*2)+(imageHeight-redFont.lineHeight) / 2);
				drawText(2, graphics, raceScore, (screenWidth)/2 + 2, (60+(imageHeight+3)*2)+(imageHeight-redFont.lineHeight) / 2);
				break;
			
			case 16:
				// The current race frame is drawn under the prompt, so raceScreen must exist in
				// this state.
				raceScreen.render(graphics);
				textLines = new TextPager(this, whiteFont, "DO YOU WANT TO CREATE NEW GAME?").getLines();
				for(int i = 0; i < textLines.length; i++) 
				drawText(4, graphics, textLines[i], (screenWidth - textLines[i].length() * whiteFont.charWidth) / 2, screenHeight * 2 / 3 +  (whiteFont.lineHeight+2)* i);
						drawText(5, graphics, "YES", 1, screenHeight - whiteFont.lineHeight  - whiteFont.fontHeight());
						drawText(5, graphics, "NO", screenWidth - TextRenderer.textWidth("NO") - 1, screenHeight - whiteFont.lineHeight - whiteFont.fontHeight());
			
				break;
			
			case 13:
			// States 13 and 113 draw nothing here.
			case 113:
				break;
			
			case 20:
				// Frames 0 to 10 fill (width - 8) * stateCounter / 10 of the bar, and frame 6
				// builds the race screen if none exists. At frame 11 the bar is drawn full, the
				// race starts and the state moves to 10 with the counter cleared.
				if(stateCounter < 11) 
				{
					int loadingBoxWidth = screenWidth /  2;
					int loadingBoxHeight = (screenHeight - margin) * 2 / 3 - 20;
					int loadingBoxTopLeftX = (screenWidth - loadingBoxWidth) / 2;
					int loadingBoxTopLeftY = (screenHeight - margin) * 2 / 3;
					loadingBoxTopLeftY +=6;
					graphics.setColor(255, 255, 200);
					graphics.drawRect(loadingBoxTopLeftX + 3, loadingBoxTopLeftY + loadingBoxHeight / 2,loadingBoxWidth - 6, 6 );
					graphics.setColor(255,0,0);
					graphics.fillRect(loadingBoxTopLeftX + 4, loadingBoxTopLeftY + loadingBoxHeight / 2 + 2, (loadingBoxWidth - 8) *  stateCounter / 10, 4 );
					if(stateCounter == 6 && raceScreen == null)
						raceScreen = new RaceScreen2(midlet, this);
					stateCounter++;
					repaint();
				}
				else
				{
					int loadingBoxWidth = screenWidth /  2;
					int loadingBoxHeight = (screenHeight - margin) * 2 / 3 - 20;
					int loadingBoxTopLeftX = (screenWidth - loadingBoxWidth) / 2;
					int loadingBoxTopLeftY = (screenHeight - margin) * 2 / 3;
					loadingBoxTopLeftY +=6;
					graphics.setColor(255,0,0);
					graphics.fillRect(loadingBoxTopLeftX + 4, loadingBoxTopLeftY + loadingBoxHeight / 2 + 2, (loadingBoxWidth - 8), 4 );
					startRace();
					screenState = 10;
					stateCounter = 0;
					repaint();
				}
				break;
		
			case 10:
				// Draws only while gameActive, so a paused race is drawn by no state.
				if((raceScreen != null) && gameActive)
					raceScreen.render(graphics);
				break;	
		}
	}

	/**
	 * Ignores every key until input is unblocked. A key on the splash opens the main menu, and
	 * keys during a race are forwarded. Otherwise the key is mapped to up, left, right, down,
	 * select (5, FIRE or -6) or back (-7) for the current state.
	 */
	public final void keyPressed(int keyCode)
	{
		if(inputBlocked)
			return;
		if(screenState == 99)
		{
			splashImage = null;
			stateCounter = 0;
						screenState = 0;			
			// Runs after the splash image is dropped, so its memory can be reclaimed before the
			// menu draws.
			System.gc();
			repaint();
			return;
		}
		if((gameActive) && (raceScreen != null))
		{
			 raceScreen.keyPressed(keyCode);
		    return;
		}

		if(keyCode == Canvas.KEY_NUM2 || (getGameAction(keyCode) == UP))
		{
			if(!gameActive)
			{
				// On the text screens 23, 24, 26 and 27, up and down scroll the pager instead of
				// moving a selection.
				if(screenState != 23 && screenState != 24 && screenState != 27 && screenState != 26)
				{
					if(screenState >= 0 && screenState <= 6)
					{
						// Wraps: up from row 0 gives -1, which becomes row 6.
						if(menuIndex!=-1)
							screenState--;
						if(screenState == -1)
							screenState=6;
					}
					else if(screenState == 15)
					{
						decreaseScroll(); 
						repaint();
					}
					else if(screenState == 113)
					{
						if(soundOn)
							soundOn = false;
						else
							soundOn = true;
					}
					else if(screenState == 116)
					{
						// Wraps the same way: up from row 0 goes to row 3.
						if(menuIndex>=0 && menuIndex <= 3)
						{
							if(menuIndex!=-1)
							menuIndex--;
							if(menuIndex == -1)
							menuIndex=3;
						}
					}
				}
				else
				{
					textBox.scrollUp();
					repaint();
				}
			}
			 repaint();
		}
		else if(keyCode == KEY_NUM4 || (getGameAction(keyCode) == LEFT))
		{
			if(!gameActive)
			{
				if(screenState >= 0 && screenState <= 6)
				{
					if(screenState != -1)
						screenState--;
					if(screenState == -1)
						screenState=6;
				}
				else if(screenState == 21)
				{
					// Left from lane 0 wraps to 2; right from 2 reaches 3 and wraps to 0, so the
					// lane always stays in 0 to 2.
					if(selectedIndex!=-1)
						selectedIndex--;
					if(selectedIndex==-1)
						selectedIndex=2;
				}
			}
			repaint();
		}
		else if(keyCode == KEY_NUM6 || (getGameAction(keyCode) == RIGHT))
		{
			if(!gameActive)
			{
				if(screenState >= 0 && screenState <= 6)
				{
					// Right or down from row 6 gives 7, which wraps to row 0.
					if(screenState != 7)
						screenState++;
					if(screenState == 7)
						screenState=0;
				}
				else if(screenState == 21){
					if(selectedIndex!=3)   
						selectedIndex++;  
					if(selectedIndex==3)   
						selectedIndex=0; 
				}
			}
			repaint();
		}
		else if(keyCode == Canvas.KEY_NUM8 || (getGameAction(keyCode) == DOWN))
		{
			if(!gameActive)
			{
				if(screenState != 23 && screenState != 24 && screenState != 27 && screenState != 26)
				{
					if(screenState >= 0 && screenState <= 6)
					{
						if(screenState != 7)
							screenState++;
						if(screenState == 7)
							screenState=0;
					}
					else if(screenState == 15)
					{
						increaseScroll();
						repaint();
					}
					else if(screenState == 113)
					{
						if(soundOn)
							soundOn = false;
						else
							soundOn = true;
					}
					else if(screenState == 116)
					{
						if(menuIndex >= 0 && menuIndex <= 3)
						{
							// Down from row 3 gives 4, which wraps to 0.
							if(menuIndex != -4)
								menuIndex++;
							if(menuIndex == 4)
								menuIndex = 0;
						}
					}
				}
				else
				{
					textBox.scrollDown();
				}
			}
			repaint();
		}
		else if(keyCode == Canvas.KEY_NUM5 || (getGameAction(keyCode) == FIRE))
		{
			handleSelect();
		}
		else if(keyCode == -6)
		{
			// Key code -6 acts like select.
			handleSelect();
		}
		else if(keyCode == -7)
		{
			// Key code -7 acts as back.
			handleBack();
		}
	}

	/**
	 * Releases are handled only during a race, where they go straight to the race screen.
	 */
	public final void keyReleased(int keyCode)
	{
		if(gameActive && (raceScreen != null))
		{
			raceScreen.keyReleased(keyCode);
			return;
		}
	}

	/**
	 * Repeats are forwarded only during a race, as releases are.
	 */
	public final void keyRepeated(int keyCode)
	{
		if(gameActive && (raceScreen != null))
		{
			raceScreen.keyRepeated(keyCode);
			return;
		}
	}
	/**
	 * Acts on the current state and returns after the first matching branch; most branches set the
	 * next state and repaint.
	 */
	private void handleSelect()
	{
		if(screenState == 0)
		{
			// With a paused race, row 0 resumes it; otherwise it opens lane choice.
			if (hasSavedGame){ 

				if(musicEnabled)
			    	GMIDlet.playMusic();
                hasSavedGame = false;
				gameActive=true;
				screenState = 10;
			}
			else{
				screenState = 21;
			}
			repaint();
			return; 
		}
		else if (screenState == 1){
			
			screenState = 23;
			textBox = new TextPager(this, whiteFont, "Press 4 & 6 on your mobile keypad to control your race car and keep 2 pressed to accelerate. If you are an expert driver, press 1 & 3 to auto accelerate while turning. You have 3 laps to set the best time and grab a place on the podium. Good luck and keep the adrenaline pumping");
			repaint();
			return; 
		
		}else if (screenState == 2){
			
			// Row 2 toggles music and starts or stops playback right away.
			if(musicEnabled){
				musicEnabled=false;
				GMIDlet.stopMusic();
			}
			else{
				musicEnabled = true;
				GMIDlet.playMusic();
			}
			repaint();
			return;
		}
		else if (screenState == 3){ 
			screenState = 22;
			repaint();
			return; 
		}
		else if (screenState == 4){ 
			screenState = 26;
			textBox = new TextPager(this, whiteFont, "Retrieval of Global Scorecard will depend on carrier networks and handset compatibility.");
			repaint();
			return; 
		}
		else if(screenState == 26)
		{
			// hand over to the global scorecard screen
			midlet.globalScoreScreen.screenMode = 10;
			// Shows the global score screen in mode 10 and starts it, leaving this canvas.
			GMIDlet.display.setCurrent(midlet.globalScoreScreen);
			midlet.globalScoreScreen.start();
			repaint();
			return;
		}
		else if(screenState == 27)
		{
			// Fills the form's score field before showing the form.
			midlet.playerInfoForm.scoreField.setString("" + score);
			GMIDlet.display.setCurrent(midlet.playerInfoForm);
			repaint();
			return;
		}
		else if (screenState == 5){ 
			// With a paused race, row 5 opens the quit prompt; otherwise it builds the about text
			// and shows it.
			if(hasSavedGame)
				screenState = 12;
			else
			{
				textBox = new TextPager(this, whiteFont, "Did you know that Northwind is a fatal delicacy? Now experience the same heart pounding yet deliciously prepared menu of games at www.northwindplay.example. What r u waiting for? Get hooked! \n-------------------\n\nDeveloped by Redpine Studio, Springfield. All Rigths Reserved. Jul, 2008.\nCredits:\nDevelopment House: Redpine Studio\nPorting House: Redpine Studio \nDesigned & Published by - Northwind Play Co.\nVisit: www.redpinestudio.example");
				screenState = 24;
			}
			repaint();
			return; 

		}
		else if (screenState == 6){
			if(hasSavedGame)
			{
				// With a paused race, row 6 takes the race's score to the submit prompt instead of
				// exiting.
				score = raceScreen.getScore();
				textBox = new TextPager(this, whiteFont, "Submit your score to compete with gamers from all around the globe. (This feature will depend on carrier networks and handset compatibility.)");
				screenState = 27;
				gameActive = false;
				repaint();
				return;
			}
			midlet.notifyDestroyed();
			return;
		} 
		else if(screenState == 14) 
		{
			// Drops the game-over image and stores the score before showing the result card.
			gameOverImage = null;
			saveScore();
			screenState = 15;
			repaint();
			return; 
		}
		else if(screenState == 10)
		{
			return; 
		}
		else if(screenState == 25)
		{
			midlet.notifyDestroyed();
			return;
		}
		else if(screenState == 21)
		{
			screenState = 20;
			repaint();
			return; 
		}
		else if(screenState == 12)
		{
			// Confirms quitting a paused race: keeps its score, releases the race and goes to the
			// submit prompt.
			score = raceScreen.getScore();
			clearRace();
			textBox = new TextPager(this, whiteFont, "Submit your score to compete with gamers from all around the globe. (This feature will depend on carrier networks and handset compatibility.)");
			screenState = 27;
			gameActive = false;
			repaint();
			return;
		}
		else if(screenState == 22)
		{ 
			// Selecting on the scores, instructions or about screen returns to the menu row that
			// opened it.
			screenState = 3;
			repaint();
			return; 
		}
		else if(screenState == 23)
		{
			screenState = 1;
			repaint();
			return; 
		}
		else if(screenState == 24)
		{
			screenState = 5;
			repaint();
			return; 
		}
		else if(screenState == 16)
		{
			// Yes on the new-game prompt goes through the loading state again.
			gameActive = true;
			screenState = 20;
			repaint();
			return;
		}
		else if(screenState == 15)
		{
			// Goes to the submit prompt, whose text submitResult prepared.
			screenState = 27;
			gameActive = false;
			repaint();
			return;
		}
		else  if(screenState == 116)
		{
			// Resume leaves the old race in place; the other three rows release it first.
			if(menuIndex == 0){
				// Resuming drops the menu images before returning to the race; pauseRace reloads
				// them when the race is paused again.
				releaseImages();
				if(musicEnabled)
			    	GMIDlet.playMusic();
			    hasSavedGame = false;
				gameActive=true;
				screenState = 10;
			}
			else if(menuIndex == 1){
				resetRace();
				if(musicEnabled)
				GMIDlet.playMusic();
				screenState = 21;
			}
			else if(menuIndex == 2){
				resetRace();
				if(musicEnabled)
				GMIDlet.playMusic();
				screenState = 0;
			}
			else if(menuIndex == 3){
				resetRace();
				midlet.notifyDestroyed();
			}
			// The next pause starts with resume highlighted.
			menuIndex=0;
			repaint();
		}
	}
	/**
	 * Back during a race pauses it. From the prompts and score screens it goes to the main menu,
	 * from the global notice to row 4, and from the new-game prompt back into the race.
	 */
	private void handleBack()
	{
		if(screenState == 10)
		{
			pauseRace();
		}
		else if(screenState == 12){
			if(confirmQuit){
				confirmQuit = false;
				screenState = 0;
			}
			else{
				screenState = 0;
			}
			repaint();
			return;
		}
		else  if(screenState == 21)
		{
			screenState = 0;
			repaint();
		}
		else if(screenState == 25)
		{
			screenState = 0;
			repaint();
		}
		else if(screenState == 26)
		{
			screenState = 4;
			repaint();
		}
		else if(screenState == 27)
		{
			screenState = 0;
			repaint();
		}
		else if(screenState == 16)
		{
			screenState = 10;
			gameActive = true;
			repaint();
		}
		else if(screenState == 113)
		{
			screenState = 0;
			repaint();
		}
		else if(screenState == 15)
		{
			screenState = 0;
			repaint();
		}
	}
	/**
	 * Music stops whenever the canvas is hidden; only hiding during the race is remembered for
	 * showNotify.
	 */
	public final void hideNotify()
	{
		if(musicEnabled)
			GMIDlet.stopMusic();
		if(screenState == 10)
		{
			pausedByHide = true;
			return;
		}
	}
	/**
	 * Coming back never resumes directly: the player lands on the main menu with the resume label
	 * shown, its images loaded again as pauseRace loads them.
	 */
	public final void showNotify()
	{
		if(pausedByHide == true)
		{
			loadImages();
			hasSavedGame = true;
			pausedByHide = false;
			gameActive = false;
			screenState = 0;
		}
		repaint();
	}
	/**
	 * Drops the paused flag and the active flag, releases the race screen if any, and resets the
	 * lane; raceScreen is set to null whatever its value.
	 */
	private void clearRace()
	{
		try 
		{
			hasSavedGame = false;
			gameActive = false;
			if(raceScreen != null)
				raceScreen.release();
				raceScreen = null;	
				selectedIndex=0;
		}
		catch(Exception ioe)
		{
		}
	}
	
	/**
	 * Builds the race screen if the loading state did not, starts it, then applies the music
	 * setting.
	 */
	private void startRace() 
	{

		if(raceScreen == null)
			raceScreen = new RaceScreen2(midlet, this);
		raceScreen.begin();
		if(!musicEnabled)
		{
			GMIDlet.stopMusic();
		}
		else
		{
			GMIDlet.playMusic();
		}
	}
	
	/**
	 * Code 1 draws with redFont and codes 2 to 5 with whiteFont; 0 or any other code draws
	 * nothing.
	 */
	public final void drawText(int font, Graphics graphics, String text, int x, int y)
	{
		switch(font)
		{
		case 0:
			break;

		case 1:
			redFont.drawText(graphics, text, x , y); 
			break;
				
		case 2:
			whiteFont.drawText(graphics, text, x , y); 
			break;
			
		case 3:
			whiteFont.drawText(graphics, text, x , y);
			break;
		
		case 4:
			whiteFont.drawText(graphics, text, x , y);
			break;
		
		case 5:
			whiteFont.drawText(graphics, text, x, y);
			break;
		}
	}
	
	/**
	 * Arms a one-shot transition 2.5 seconds from now; every caller passes 1 as the count, which
	 * the task's single run brings to 0.
	 */
	private void scheduleTransition(int second, int code)
    {
    	long time = (System.currentTimeMillis() + 2500);
        scheduleAt(time, second, code);
    }
	/**
	 * Each call makes its own Timer, whose background thread runs the task once at the given time.
	 * The task changes screenState and inputBlocked from that thread and cancels its timer when it
	 * acts.
	 */
	private void scheduleAt(long time, final int seconds, final int transitionCode) 
	{
		/* Create a Calendar instance */
		Calendar calendar = Calendar.getInstance();
		
		/* Get calendar's time field, and set alarm's time.*/
		Date date = calendar.getTime();
		// The Calendar only supplies a Date object, whose value is replaced with the target time.
		date.setTime(time);
		
		/* Create a timer which runs in background*/
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			// Per-task countdown, started from the count argument.
			public int second = seconds;
			public void run() 
			{
				System.out.println("------SPLASH_HOME-11--"+transitionCode);
				// code 1: loading finished, show the logo
				if(transitionCode == 1)
				{
					second--;
					if(second == 0)
					{
						repaint();
						timer.cancel();
						screenState = 112;
						stateCounter = 0;
						return;
					}
				}
				// code 2: logo finished, show the splash screen
				else if(transitionCode == 2)
				{
					second--;
					if(second == 0)
					{
					  repaint();
					  timer.cancel();
					  screenState = 99;
					  if(musicEnabled)
					  GMIDlet.playMusic();
					  repaint();
					  
					  return;
					}
				}
				// code 3: splash shown, accept key input
				else if(transitionCode == 3)
				{
					second--;
					System.out.println("------SPLASH_HOME---");
					if(second == 0)
					{
					  timer.cancel();
					  inputBlocked = false;
					}
				}
			}
		}, date);
	}
	private void fillBackground(Graphics graphics)
	{
		// Uses the real canvas size, since the overridden getters may report the smaller
		// background image.
		int w = super.getWidth();
		int h = super.getHeight();
		graphics.setClip(0, 0, w, h);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, w, h);
	}
	
	private void drawBottomBar(Graphics graphics)
	{
		// A black strip one white-font height tall across the bottom of the real canvas, which the
		// YES, NO, CONTINUE and BACK labels are drawn over.
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, super.getHeight() - whiteFont.fontHeight(), super.getWidth(), whiteFont.fontHeight());
	}
	
	/**
	 * Draws the clipWidth by clipHeight part of image that starts at (imageX, imageY) at (screenX,
	 * screenY): it clips to the target and shifts the image back. Passing half the width as imageX
	 * draws the right half. The clip stays narrowed until paint resets it.
	 */
	public static void drawImageClipped(Graphics graphics, Image image, int screenX, int screenY, int clipWidth, int clipHeight, int imageX, int imageY)
	{
		graphics.setClip(screenX, screenY, clipWidth,clipHeight);
		graphics.drawImage(image, screenX - imageX, screenY - imageY, 0);
	}

	/**
	 * Reloads the menu images that resume dropped, stops music, opens pause menu 116 and marks the
	 * race as resumable.
	 */
	public final void pauseRace()
	{
		loadImages();
		if(musicEnabled)
		GMIDlet.stopMusic();
		screenState = 116;
		gameActive=false;
		hasSavedGame=true;
		repaint();
	}
	public final void submitResult(String time,String rank,String score) { 
		// Must come before resetRace, which releases the race screen and sets it to null.
		this.raceScreen.finished = true;
		raceTime = time;
		raceRank = rank;
		raceScore = score;
		try{
			// A non-numeric score leaves the previous value in score.
			this.score = Integer.parseInt(raceScore);
		}
		catch(Exception e){
			
		}
		resetRace();
		// This text is shown later, when the result card leads to submit prompt 27.
		textBox = new TextPager(this, whiteFont, "Submit your score to compete with gamers from all around the globe. (This feature will depend on carrier networks and handset compatibility.)");
		loadImages();
		screenState = 14;	
		stateCounter =0;
		gameActive=false;
		repaint();
		}
	/**
	 * Same effect as clearRace; a failure while releasing is swallowed.
	 */
	private void resetRace() 
	{
		try{
		hasSavedGame = false;
		gameActive = false;
		if (raceScreen != null) 
		{
			raceScreen.release();
		}
				raceScreen = null;
				selectedIndex = 0;
		 } 
		catch (Exception ioe) 
		{
		}
	}
	/**
	 * Reports the background image's size while it is loaded, so the menu layout is sized to that
	 * image; the canvas size is used otherwise, including after releaseImages.
	 */
	public final int getWidth() 
	{
		if (backgroundImage != null)
			return backgroundImage.getWidth();
		return super.getWidth();
	}

	public final int getHeight()
	{
		if (backgroundImage != null)
			return backgroundImage.getHeight();
		return super.getHeight();
	}
	
	public final int getScreenWidth() 
	{
		return getWidth();
	}

	/**
	 * Always the real canvas height, unlike getScreenWidth, which follows the background image.
	 */
	public final int getScreenHeight() 
	{
		return super.getHeight();
	}
	/**
	 * Example: with 6 entries and 4 visible, repeated calls move the window from 0 to 4 up to 2 to
	 * 6 and then stop; nothing scrolls when every entry fits.
	 */
	private void increaseScroll() 
	{
		if (menuCount <= visibleCount) 
			return;
		if (scrollEnd == menuCount)
			return;
		scrollOffset++;
		scrollEnd++;
		
	}

	private void decreaseScroll() 
	{
		if (menuCount <= visibleCount) 
			return;
		// Stops at the top, so scrollOffset never goes below 0.
		if (scrollOffset <= 0)
			return;
		scrollOffset--;
		scrollEnd--;
	}
	
	/**
	 * Saves with no second argument while fewer than five scores are stored. Otherwise it saves
	 * only if the score beats the first stored entry, passing that entry's score string as the
	 * second argument. A parse or storage error is printed and nothing is saved.
	 */
	private void saveScore()
	{
		String[][] scores = new ScoreStore().loadScores();
		try {
		if(scores == null || scores.length == 0)
		{
			new ScoreStore().saveScore("" + score, null, midlet.playerInfoForm.playerName);
		}
		else if(scores.length < 5)
		{
			new ScoreStore().saveScore("" + score, null, midlet.playerInfoForm.playerName);
		}
		else if(score > Integer.parseInt(scores[0][1])){
			new ScoreStore().saveScore("" + score, scores[0][1], midlet.playerInfoForm.playerName);
		}
		
	
	} catch(Exception e)
	{
		e.printStackTrace();
		
	}
	}
	
	
	/**
	 * Drops the menu images while racing; getWidth and getHeight fall back to the canvas size
	 * while backgroundImage is null.
	 */
	private void releaseImages() 
	{
		arrowImage = null;
		laneImages = null;
		pointerImage=null;
		backgroundImage =null;
		System.gc();
		repaint();
	}

	/**
	 * Reloads the pointer, lane, arrow and background images. A failure is printed and the images
	 * after it stay unloaded, yet the method still returns true.
	 */
	private boolean loadImages() 
	{
		try
		{
			pointerImage = Image.createImage("/pointer.png");
			laneImages=new Image[3];
			for(int i=0;i < 3;i++){
				laneImages[i]=Image.createImage("/l"+(i+1)+".png");
			}
			arrowImage=Image.createImage("/arr.png");
			backgroundImage = Image.createImage("/menu.png");
		}
		catch (Exception ex)
		{
		System.out.println("--------createBGImage()-------" + ex);
		}
		return true;
	}
}
