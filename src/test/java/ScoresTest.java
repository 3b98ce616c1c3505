/*
 * Drives high scores, score submission and the global scorecard end to end. A separate JVM runs
 * stubs/ScoreServer.java on a free local port, a daemon thread copies its output into log, and the
 * http.proxy properties send the game's requests through it. Tests run in name order on one game
 * session, so results build up: b relies on the six scores a saved, and f relies on what c and e
 * submitted. Failure cases point http.proxyPort at port 1, then restore the real port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Local high scores, score submission and the global scorecard, against the stand-in score
 * server of stubs/, which the emulator's JVM reaches as its HTTP proxy.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest
{
    private static Process server;
    private static String port;
    /**
     * A Vector, because the reader thread appends lines while the test methods read the size and
     * the last entry.
     */
    private static final List<String> log = new Vector<String>();

    @BeforeClass
    public static void startServerAndGame() throws Exception
    {
        // Binding port 0 lets the OS pick a free port, which is closed at once so the server
        // process can bind it.
        ServerSocket free = new ServerSocket(0);
        port = "" + free.getLocalPort();
        free.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", port).redirectErrorStream(true).start();
        // A read error, or the stream closing when the process ends, just ends this thread.
        Thread reader = new Thread(() -> {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null;)
                    log.add(line);
            }
            catch (Exception e)
            {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The server prints its listening line only after it has started, so the first logged line
        // means requests will be answered.
        Game.waitFor("the score server", 60000, () -> !log.isEmpty());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        Game.startAtMenu();
    }

    @AfterClass
    public static void stopServer()
    {
        server.destroy();
    }

    /**
     * Races on track 0 and finishes with the given score, as the race's last lap does.
     */
    private static void finishRace(int score) throws Exception
    {
        Game.key('5');
        Game.key('5');
        // Polled rather than asserted, since the race screen may not exist yet when the key
        // presses return.
        Game.waitFor("the race", 10000, () -> Game.canvas.screenState == 10 && Game.canvas.raceScreen != null);
        Game.canvas.submitResult("01:10", "4", "" + score);
        assertEquals(14, Game.canvas.screenState);
    }

    /**
     * From the main menu to the submit prompt of a finished race.
     */
    private static void promptWithScore(int score) throws Exception
    {
        finishRace(score);
        Game.key('5');
        Game.key('5');
        assertEquals(27, Game.canvas.screenState);
    }

    private static String text(Form form)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++)
            text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    /**
     * Width of the score drawn right-aligned on a row of the high-score table.
     */
    private static int scoreWidth(Image screen, int row)
    {
        int y = 75 + 13 * row;
        int x = 100;
        // Scans right from x 100 to the first white pixel. Right-aligned text ends at 176 - 2 * 6
        // = 164, so for "40", 2 characters of 6 px each, white starts at 152 and the width is 12.
        while (x < 176 && Game.pixel(screen, x, y) != StartTest.WHITE)
            x++;
        return 176 - 2 * 6 - x;
    }

    @Test
    public void a_highScoresListTheBestFiveSavedAtGameOver() throws Exception
    {
        Game.key('8');
        Game.key('8');
        Game.key('8');
        Game.key('5');
        assertEquals(22, Game.canvas.screenState);
        // Before any save, the table shows EMPTY on the row at y 112: 5 characters of 6 px, 30 px
        // wide.
        assertEquals("EMPTY".length() * 6, Game.widthOf(Game.screen(), 112, StartTest.WHITE));
        Game.key('5');
        assertEquals(3, Game.canvas.screenState);

        // Six races with rising scores. The table then shows the best five, best first: row 0
        // holds 123456 (36 px wide) and row 4 holds 40, while 5 is dropped and the row at y 140
        // stays blank.
        int[] scores = {5, 40, 300, 2000, 10000, 123456};
        for (int i = 0; i < scores.length; i++)
        {
            Game.key('2');
            Game.key('2');
            Game.key('2');
            finishRace(scores[i]);
            Game.key('5');
            assertEquals(15, Game.canvas.screenState);
            Game.key(Game.SOFT_RIGHT);
            assertEquals(0, Game.canvas.screenState);
            Game.key('6');
            Game.key('6');
            Game.key('6');
        }
        Game.key('5');
        assertEquals(22, Game.canvas.screenState);
        Image table = Game.screen();
        for (int row = 0; row < 5; row++)
            assertEquals(("" + scores[5 - row]).length() * 6, scoreWidth(table, row));
        assertEquals(0, Game.widthOf(table, 75 + 13 * 5, StartTest.WHITE));
        Game.key('5');
    }

    @Test
    public void b_withSixSavedOnlyABetterScoreIsKeptAndReplacesTheLowest() throws Exception
    {
        Game.key('2');
        Game.key('2');
        Game.key('2');
        finishRace(1);
        Game.key('5');
        Game.key(Game.SOFT_RIGHT);
        finishRace(50);
        Game.key('5');
        Game.key(Game.SOFT_RIGHT);
        // Scores are stored in ascending order. With 5, 40, 300, 2000, 10000 and 123456 saved, 1
        // beats none of them and is dropped, while 50 beats 5 and replaces it, giving 40, 50, 300,
        // 2000, 10000, 123456.
        String[][] saved = new ScoreStore().loadScores();
        assertEquals(6, saved.length);
        assertEquals("40", saved[0][1]);
        assertEquals("50", saved[1][1]);
        assertEquals("123456", saved[5][1]);
    }

    @Test
    public void c_aScoreIsSubmittedWithTheFormsFilledIn() throws Exception
    {
        promptWithScore(777);
        PlayerInfoForm info = GMIDlet.midlet.playerInfoForm;
        // The left soft key at the prompt opens the player info form with the score already filled
        // in.
        Game.key(Game.SOFT_LEFT);
        assertSame(info, GMIDlet.display.getCurrent());
        assertEquals("777", info.scoreField.getString());

        // OK with the fields still empty shows an Alert instead of moving on, so the form is put
        // back by hand to be filled in.
        Game.command(info, info.okCommand);
        assertTrue(GMIDlet.display.getCurrent() instanceof Alert);
        GMIDlet.display.setCurrent(info);

        info.nameField.setString("Ann B");
        info.emailField.setString("a+b@x.example");
        info.countryField.setString("C\u00f4te d'Ivoire");
        Game.command(info, info.okCommand);
        ScoreSubmitForm submit = GMIDlet.midlet.scoreSubmitForm;
        assertSame(submit, GMIDlet.display.getCurrent());
        assertEquals("Name: Ann B\nEmail: a+b@x.example\nCountry: C\u00f4te d'Ivoire\nScore: 777\n", text(submit));

        Game.command(submit, submit.okCommand);
        Game.waitFor("the menu", 10000, () -> GMIDlet.display.getCurrent() == Game.canvas);
        assertEquals(0, Game.canvas.screenState);
        // The last log line is the server's record of this request. The space in the name arrives
        // as an underscore, and the email and country are percent-encoded as UTF-8, with ô sent as
        // %C3%B4.
        String recorded = log.get(log.size() - 1);
        assertTrue(recorded, recorded.contains("name=Ann_B"));
        assertTrue(recorded, recorded.contains("score=777"));
        assertTrue(recorded, recorded.contains("email=a%2Bb%40x.example&country=C%C3%B4te%20d%27Ivoire"));
    }

    @Test
    public void d_noAndCancelReturnToTheMenu() throws Exception
    {
        promptWithScore(10);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.canvas.screenState);

        promptWithScore(11);
        PlayerInfoForm info = GMIDlet.midlet.playerInfoForm;
        Game.key('5');
        Game.command(info, info.cancelCommand);
        assertSame(Game.canvas, GMIDlet.display.getCurrent());
        assertEquals(0, Game.canvas.screenState);

        promptWithScore(12);
        Game.key('5');
        Game.command(info, info.okCommand);
        ScoreSubmitForm submit = GMIDlet.midlet.scoreSubmitForm;
        Game.command(submit, submit.cancelCommand);
        assertSame(Game.canvas, GMIDlet.display.getCurrent());
        assertEquals(0, Game.canvas.screenState);
    }

    @Test
    public void e_aFailedSendOffersTryAgainWhichSendsOnceTheServerIsBack() throws Exception
    {
        int sent = log.size();
        promptWithScore(888);
        PlayerInfoForm info = GMIDlet.midlet.playerInfoForm;
        ScoreSubmitForm submit = GMIDlet.midlet.scoreSubmitForm;
        Game.key('5');
        info.nameField.setString("Bo");
        Game.command(info, info.okCommand);

        // With port 1 as the proxy the connection fails. The send finishes after the command
        // returns, so the test polls until the form shows only Connection Failed and nothing has
        // been logged.
        System.setProperty("http.proxyPort", "1");
        Game.command(submit, submit.okCommand);
        Game.waitFor("the failure", 10000, () -> text(submit).equals("Connection Failed\n"));
        assertEquals(sent, log.size());

        System.setProperty("http.proxyPort", port);
        // Retry after restoring the port sends the entry and returns to the menu.
        Game.command(submit, submit.retryCommand);
        Game.waitFor("the menu", 10000, () -> GMIDlet.display.getCurrent() == Game.canvas);
        assertTrue(log.get(log.size() - 1).contains("name=Bo"));
    }

    @Test
    public void f_theGlobalScorecardListsTheServersEntriesBestFirst() throws Exception
    {
        Game.key('8');
        Game.key('8');
        Game.key('8');
        Game.key('8');
        Game.key('5');
        // Four '8' presses then '5' reach state 26, and a second '5' shows the global scorecard
        // form.
        assertEquals(26, Game.canvas.screenState);
        Game.key('5');
        GlobalScoreScreen card = GMIDlet.midlet.globalScoreScreen;
        assertSame(card, GMIDlet.display.getCurrent());
        // Entries come back best first, so e's 888 comes before c's 777, with the name as the
        // server recorded it, Ann_B.
        Game.waitFor("the entries", 10000, () -> text(card).startsWith("Bo 888\nAnn_B 777\n"));

        System.setProperty("http.proxyPort", "1");
        // start fetches again, here through the failing port, and the card then shows only
        // Connection Failed.
        card.start();
        Game.waitFor("the failure", 10000, () -> text(card).equals("Connection Failed\n"));
        System.setProperty("http.proxyPort", port);

        Game.command(card, card.backCommand);
        assertSame(Game.canvas, GMIDlet.display.getCurrent());
        assertEquals(0, Game.canvas.screenState);
    }
}
