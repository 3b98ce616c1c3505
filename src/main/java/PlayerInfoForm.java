/*
 * Form that collects a player's name, email and country before a score is submitted. The
 * constructor pre-fills name and email from the midlet's "::"-separated savedInfo string. OK
 * checks that the three starred fields are filled, stores them, then shows ScoreSubmitForm and
 * passes it the canvas score. Cancel returns to the canvas.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class PlayerInfoForm extends Form implements CommandListener
{
    public GMIDlet midlet;
    public Command okCommand;
    public Command cancelCommand;
    /**
     * Stays "-" until OK is accepted with every field filled.
     */
    public String playerName = "-";
    public TextField nameField;
    public String email;
    public TextField emailField;
    public String country;
    public TextField countryField;
    public TextField scoreField;
    public String remainingInfo;	
    /**
     * Holds up to four pieces of savedInfo, split on "::".
     */
    private String []savedFields=new String[4];

    public PlayerInfoForm(GMIDlet midlet)
    {
        super("Submit Your Score");

        //Store midlet reference
        this.midlet = midlet;

        //Create commands
        okCommand = new Command("OK", Command.SCREEN, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);

        //Create text fields
        nameField = new TextField("*Your name:", "", 15, TextField.ANY);
        emailField = new TextField("*Email:", "", 30, TextField.ANY);
        countryField = new TextField("*Country:", "", 15, TextField.ANY);
        scoreField = new TextField("Score:", "", 10, TextField.NUMERIC | TextField.UNEDITABLE);
		int fieldIndex = 0;        
		// The != "" check compares references, not contents. The saved string is split on "::",
		// and each piece before a separator goes into savedFields.
		if(midlet.savedInfo!=null && midlet.savedInfo!=""){
        	remainingInfo = midlet.savedInfo;
            
			// Each pass moves the text before the next "::" into savedFields. For example,
			// "Ann::a@b::" gives savedFields[0]="Ann" and savedFields[1]="a@b", and remainingInfo
			// ends as "". Text after the last separator stays in remainingInfo and is not stored.
			while(remainingInfo.indexOf("::") != -1){
                savedFields[fieldIndex] = remainingInfo.substring(0,remainingInfo.indexOf("::"));
                remainingInfo = remainingInfo.substring(remainingInfo.indexOf("::") + 2);
                fieldIndex++;
            }            
            // Only the first two pieces are used, so the country field always starts empty.
            nameField.setString(savedFields[0]);
            emailField.setString(savedFields[1]);
        	}

        //Add commands and text fields
        addCommand(okCommand);
        addCommand(cancelCommand);
        append(nameField);
        append(emailField);
        append(countryField);
        append(scoreField);

        //Set commandlistener
        setCommandListener(this);
    }

    /**
     * Handles commands
     *
     * @param c
     * @param d
     */
    public final void commandAction(Command c, Displayable d)
    {
        //Check ok command
        if (c == okCommand)
        {
            //Check filled in fields
            if (nameField.getString().length() == 0 || emailField.getString().length() == 0 || countryField.getString().length() == 0)
            {
                // The alert has a FOREVER timeout, so it stays until dismissed; showing an Alert
                // through setCurrent returns the display to this form afterwards, so the player
                // can correct the fields.
                Alert a = new Alert("");
                a.setString("Please fill the fields marked with '*'");
                a.setType(AlertType.INFO);
                a.setTimeout(Alert.FOREVER);
                midlet.display.setCurrent(a);
            }
            else
            {
                //Get fields
                playerName = nameField.getString();
                email = emailField.getString();
                country = countryField.getString();

                //Submit score
                midlet.display.setCurrent(midlet.scoreSubmitForm);
                // The submit form is made current first, then showResult appends the summary using
                // the email and country just stored, and adds its OK command.
                midlet.scoreSubmitForm.showResult(GMIDlet.canvas.score, midlet.playerInfoForm.playerName);
            }
        }
        else if (c == cancelCommand)
        {
            // Sets screenState back to 0, the same value ScoreSubmitForm sets when it returns to
            // the canvas.
            GMIDlet.canvas.screenState = 0;
            midlet.display.setCurrent(GMIDlet.canvas);
        }
    }
}
