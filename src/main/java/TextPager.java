/*
 * Word-wraps a string into lines that fit the canvas width and shows a window of them with scroll
 * arrows. The constructor sizes the page from the canvas height and font line height, then calls
 * wrap. The window runs from firstLine to just before windowEnd. paint draws that window, and
 * scrollDown and scrollUp move both ends by one line so the page size stays the same. getLines
 * returns trimmed lines from the start of the text through the end of the window.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager
{
    private MenuCanvas canvas;
    private String text;
    private TextRenderer font;
    private String[] lines;
    private int lineCount = 0;
    private int linesPerPage = 0;
    private int windowEnd = 0;
    /**
     * The visible lines are firstLine up to windowEnd - 1, and at most linesPerPage of them show
     * at once.
     */
    private int firstLine = 0;
    private int lastLine = -1;
    private int textLength;
    private int arrowPadding;
    private int lineHeight;
    private int downArrowY;
    private int upArrowY;
    private String buffer;

    public TextPager(MenuCanvas parent, TextRenderer font, String text)
    {
        canvas = parent;
        this.text = text;
        this.font = font;
        lineHeight = font.lineHeight;
        // Uses half the canvas height minus two lines: for a height of 320 and a line height of
        // 16, this gives (320 - 160) / 16 - 2 = 8 lines per page.
        linesPerPage = (parent.getHeight() - (parent.getHeight() / 2)) / lineHeight - 2;
        arrowPadding = font.margin;
        wrap();
    }
    
    /**
     * Returns lines array
     */
    public final String[] getLines()
    {
        // Returns every line from 0 up to the window's end.
        String[] trimmedLines = new String[windowEnd];
        for(int n = 0; n < windowEnd; ++n)
        {
            trimmedLines[n] = lines[n].trim();
        }
        return trimmedLines;
    }

    /**
     * Wraps text
     */
    private void wrap()
    {
        int lastBreak = 0;
        int currentBreak = -1;

        //Limited to 500 lines
        lines = new String[500];

        //Add space to text
        text += " ";
        // The appended space ends the last word with a break character, so the loop also handles
        // the final word.
        textLength = text.length();

        lastLine = -1;
        //Loop through characters
        buffer = "";
        lastLine++;
        lines[lastLine] = "";
        // currentBreak starts at -1 and rises once per character, so it always equals i; each
        // piece runs from lastBreak through the break character, for example "Hi, you " gives
        // "Hi,", " " and "you ".
        for (int i = 0; i < textLength; i++)
        {
            //NextChar
            currentBreak++;

            //Check for space, comma, dot, newline and question mark
            if (text.charAt(i) == ' ' || text.charAt(i) == ',' || text.charAt(i) == '.'||text.charAt(i) == '\n'||text.charAt(i) == '?')
            {
                //Start a new line when this word does not fit
                if ((buffer + text.substring(lastBreak, currentBreak + 1)).length() * 7 > canvas.screenWidth-arrowPadding)
                {
                    // Width is estimated as 7 pixels per character. With screenWidth 176 and
                    // arrowPadding 8, the limit is 168, so 24 characters fit and a piece that
                    // would make 25 starts a new line.
                    lines[lastLine] = buffer;
                    buffer = text.substring(lastBreak, currentBreak + 1);
                    lastLine++;
                    // A newline at its end closes that line too.
                    if (text.charAt(i) == '\n')
                    {
                        // A newline that forces a wrap also closes the new line at once, so the
                        // next text starts on a fresh line.
                        lines[lastLine] = buffer;
                        buffer = "";
                        lastLine++;
                    }
                }
                else
                {	
	                // A newline that fits ends the current line with the newline piece included.
	                if (text.charAt(i) == '\n')	
	                {	
	                	lines[lastLine] = buffer + text.substring(lastBreak, currentBreak + 1);	
	                    buffer = "";	
	                    lastLine++;	
	                }
	                else
	                    buffer += text.substring(lastBreak, currentBreak + 1);
                }
                
                // The next piece begins just after this break character.
                lastBreak = currentBreak + 1;
            }
        }
        // Text left in the buffer after the loop becomes the final line, even when it is empty.
        lines[lastLine] = buffer;
        lineCount = lastLine + 1;
        // The first window covers all the lines when they fit on one page, and linesPerPage lines
        // otherwise.
        if (lineCount <= linesPerPage)
        {
            windowEnd = lineCount;
        }
        else
        {
            windowEnd = linesPerPage;
        }
    }

    /**
     * Returns the x offset that centers a line; negative when the line is wider than the canvas
     *
     * @param s
     * @return
     */
    private int centeredX(String s)
    {
        // For example, a canvas width of 176 and a text width of 100 give an x of 38.
        return (canvas.getWidth() - TextRenderer.textWidth(s)) / 2;
    }


    /**
     * Paints the text and arrows
     *
     * @param g
     */
    public final void paint(Graphics g)
    {
        // Lines start at y = 60 and are spaced lineHeight + 2 apart; the up arrow sits 8 pixels
        // above the first line, and the down arrow 4 pixels above where the next line would start.
        int y = 60;
        upArrowY = 60 - 8;
        for (int i = firstLine; i < windowEnd; i++)
        {
            font.drawText(g, lines[i], centeredX(lines[i].trim()) + 2, y);

            y += font.lineHeight + 2;
        }
        downArrowY = y - 4;
        if (lineCount > linesPerPage)
        {
            // Arrows appear only when the text is longer than a page: at the top only the lower
            // arrow is drawn, at the bottom only the upper one, and in between both.
            if (windowEnd == linesPerPage)
            {
                MenuCanvas.drawImageClipped(g, canvas.pointerImage, canvas.getWidth() - canvas.pointerImage.getWidth() - 2, downArrowY, 7, 8, 0, 0);
            }
            else if (windowEnd == lineCount)
            {
                MenuCanvas.drawImageClipped(g, canvas.pointerImage, canvas.getWidth() - canvas.pointerImage.getWidth() - 2, upArrowY, 7, 8, 7, 0);
				
            }
            else
            {
            	
                MenuCanvas.drawImageClipped(g, canvas.pointerImage, canvas.getWidth() - canvas.pointerImage.getWidth() - 2, upArrowY, 7, 8, 7, 0);
                MenuCanvas.drawImageClipped(g, canvas.pointerImage, canvas.getWidth() - canvas.pointerImage.getWidth() - 2, downArrowY, 7, 8, 0, 0);
				
				 
            }
        }
    }

    /**
     * Scrolls one line down
     */
    public final void scrollDown()
    {
        // Stops when windowEnd reaches lineCount, so the last line is never scrolled past the
        // bottom of the window.
        if (lineCount > linesPerPage && windowEnd != lineCount)
        {
            firstLine++;
            windowEnd++;

            canvas.repaint();
        }
    }

    /**
     * Scrolls one line up
     */
    public final void scrollUp()
    {
        if (lineCount > linesPerPage)
        {
            // Stops at firstLine 0; the repaint still happens when nothing moved.
            if (firstLine > 0)
            {
                firstLine--;
                windowEnd--;
            }

            canvas.repaint();
        }
    }
}
