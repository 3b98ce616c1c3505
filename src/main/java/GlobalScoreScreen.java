/*
 * The form's text goes through three stages. start first replaces it with a waiting message, then
 * hands the request to run on a new thread so the caller is not held up. run then replaces that
 * message with the fetched lines, with "EMPTY" when none were shown, or with a failure message,
 * and it closes the connection on every path. Back hands the display to the menu through the
 * MIDlet's menuScreen.
 */
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Fetches the global scorecard over HTTP on a thread of its own and lists its entries, one
 * "name score" line each, best first, at most screenMode of them.
 */
public final class GlobalScoreScreen extends Form implements CommandListener,Runnable
{
    public GMIDlet midlet;
    public int screenMode;
    public Command backCommand;

    public GlobalScoreScreen(GMIDlet midlet)
    {
        super("Global Scorecard");

        //Store midlet reference
        this.midlet = midlet;

        backCommand = new Command("Back", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /**
     * Starts fetching the scorecard
     */
    public final void start()
    {
        deleteAll();
        append("Retrieving scores please wait...");
        new Thread(this).start();
    }

    public void run()
    {
        HttpConnection con = null;
        try
        {
            // The query carries the MIDlet's gameName and series as they stand.
            con = (HttpConnection) Connector.open("http://scores.example/backend/scorecard.asp?game=" + midlet.gameName + "&series=" + midlet.series);
            // Any status other than 200 becomes an exception, so the catch below shows the failure
            // message.
            if (con.getResponseCode() != HttpConnection.HTTP_OK)
                throw new Exception("HTTP " + con.getResponseCode());
            InputStreamReader in = new InputStreamReader(con.openInputStream(), "UTF-8");
            StringBuffer answer = new StringBuffer();
            int ch;
            // The body is decoded as UTF-8 and read one character at a time until end of stream.
            while ((ch = in.read()) != -1)
                answer.append((char) ch);
            in.close();

            // The waiting message is removed only after the whole body has arrived.
            deleteAll();
            String text = answer.toString();
            int shown = 0;
            // The loop stops once screenMode lines have been appended or the text is used up.
            while (text.length() > 0 && shown < screenMode)
            {
                int end = text.indexOf('\n');
                // The last line may have no '\n', so it runs to the end of the text, and Math.min
                // keeps the next substring start within bounds.
                if (end == -1)
                    end = text.length();
                String line = text.substring(0, end).trim();
                text = text.substring(Math.min(end + 1, text.length()));
                // Lines that are blank after trim are skipped and do not count, so "a 10\n\nb 5"
                // shows two lines.
                if (line.length() > 0)
                {
                    append(line + "\n");
                    shown++;
                }
            }
            if (shown == 0)
                append("EMPTY");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // This clears the waiting message or any lines already appended before the failure.
            deleteAll();
            append("Connection Failed\n");
        }
        finally
        {
            // Errors from close are ignored so they cannot replace what the form already shows.
            try
            {
                if (con != null)
                    con.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Back returns to the main menu
     */
    public final void commandAction(Command c, Displayable d)
    {
        // Every command other than Back is ignored.
        if (c == backCommand)
            midlet.menuScreen.open();
    }
}
