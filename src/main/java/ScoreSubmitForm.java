/*
 * Form that confirms and sends a score to an online leaderboard over HTTP. showResult stores the
 * score and name, lists the details and adds OK. OK or Try Again starts a background thread that
 * runs sendScore. sendScore issues a GET request and waits for the response. On success it clears
 * the form and returns to the canvas; on an exception it swaps OK for Try Again and shows
 * "Connection Failed". submitState counts presses, so only the first press starts a thread;
 * showResult, a failure and Cancel each reset it to 0.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ScoreSubmitForm extends Form implements CommandListener,Runnable
{
    public GMIDlet midlet;
    /**
     * Counts OK and Try Again presses since the last reset, and a submission starts only when it
     * reaches 1.
     */
    public int submitState;
    public Command okCommand;
    public Command retryCommand;
    public Command cancelCommand;
    public int score;
    public String playerName;
    public HttpConnection con;
    
    /**
     * Creates new score submit form
     *
     * @param midlet
     */
    public ScoreSubmitForm(GMIDlet midlet)
    {
        super("Submit Points");

        //Store midlet reference
        this.midlet = midlet;

        //Create commands
        okCommand = new Command("OK", Command.SCREEN, 1);
        retryCommand = new Command("Try Again", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);

        //Add cancel command
        addCommand(cancelCommand);

        //Set command listener
        setCommandListener(this);
    }

    //Submits the score on a new thread
    private void submitAsync(){
	    // The request runs on its own thread, so the thread that delivers commandAction is not
	    // blocked while the connection opens.
	    new Thread(this).start();
	}
    
    public void run(){
    sendScore();
	}

    //Percent-encodes a query parameter value
    private static String encode(String value)
    {
        // String.valueOf turns null into the text "null"; the bytes are UTF-8 when available, and
        // otherwise use the platform default encoding.
        String text = String.valueOf(value);
        byte[] bytes;
        try
        {
            bytes = text.getBytes("UTF-8");
        }
        catch (Exception e)
        {
            bytes = text.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int n = 0; n < bytes.length; n++)
        {
            // Masking turns the signed byte into 0-255; letters, digits and - _ . * pass through,
            // and every other byte becomes %XX in uppercase hex.
            int ch = bytes[n] & 0xff;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.' || ch == '*')
            {
                sb.append((char) ch);
            }
            else
            {
                sb.append('%');
                // Pads single hex digits: a newline byte 10 becomes "%0A" and a space becomes
                // "%20".
                if (ch < 16)
                    sb.append('0');
                sb.append(Integer.toHexString(ch).toUpperCase());
            }
        }
        return sb.toString();
    }

    private void sendScore()
    {
        // The query inserts gameName, series and userId without encoding and the score as a
        // decimal int; spaces in the name become underscores before encoding, and email and
        // country come from playerInfoForm.
        try
	    {
            //Open http connection
	    	String url="http://scores.example/backend/scoresubmission.asp?game="+midlet.gameName+"&name="+encode(playerName.replace(' ','_'))+"&score="+score+"&series="+midlet.series+"&email="+encode(midlet.playerInfoForm.email)+"&country="+encode(midlet.playerInfoForm.country)+"&UID="+midlet.userId;
	    	System.out.println("subPoints="+url);
	    	con = (HttpConnection) Connector.open(url);
	    	// getResponseCode makes the request go out and waits for the reply; the code itself is
	    	// not checked, so any reply counts as success.
	    	con.getResponseCode();
	    	con.close();
            //Clean up form
            while(size() > 0)
            {
                // Items are deleted from the end until the form is empty, so the summary is not
                // shown the next time the form opens.
                delete(size() - 1);
            }
            //Clean up
            removeCommand(okCommand);
            removeCommand(retryCommand);
            
            //Close form and return
            GMIDlet.canvas.screenState = 0;
            midlet.display.setCurrent(GMIDlet.canvas);
        }
        catch(Exception e)
        {e.printStackTrace();
            //Show submission failed
            removeCommand(okCommand);
            // On failure, Try Again replaces OK and the form shows only the failure message.
            addCommand(retryCommand);
            
            //Clean up
            while(size()>=1)
                delete(size() - 1);
            // Resetting to 0 lets the next Try Again press pass the submitState == 1 check.
            submitState=0;
            append("Connection Failed\n");
        }

    }
    /**
     * Handles commands
     *
     * @param c
     * @param d
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c == cancelCommand)
        {
            //Clean up
            while(size()>0)
            {
                delete(size() - 1);
            }
            removeCommand(okCommand);
            removeCommand(retryCommand);
            
            GMIDlet.canvas.screenState = 0;
            midlet.display.setCurrent(GMIDlet.canvas);
            submitState=0;
        }
        else if(c==okCommand)
        {
		
            // The pre-increment lets only the press that moves the count from 0 to 1 start a
            // thread; later presses just raise the count.
            if(++submitState==1)
            {
			
                append("Submitting your score please wait...");
                
                submitAsync();

            }
           
        }
        else if(c==retryCommand)
        {
            if(++submitState==1)
            {
                // Keeps the first item, the "Connection Failed" text left by the failed attempt,
                // and adds the wait message after it.
                while(size()>1)
                    delete(size() - 1);
                append("Submitting your score please wait...");

				submitAsync();
            }
        }
    }

    /**
     * Shows the game result
     */
    public final void showResult(int score, String playerName)
    {
        //Store details
        this.score = score;
        // Resetting here lets the first OK press on a new result start a submission.
        this.submitState = 0;
        this.playerName = playerName;
        // Email and country are read from playerInfoForm, so its OK handler must have stored them
        // before this call.
        append("Name: " + playerName + "\n" + "Email: " + midlet.playerInfoForm.email + "\nCountry: " + midlet.playerInfoForm.country + "\nScore: " + this.score + "\n");

        //Add ok command
        addCommand(okCommand);
    }

}
