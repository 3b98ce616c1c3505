import javax.microedition.lcdui.Graphics;

/**
 * Word-wraps a text into lines and shows a scrolling window of them with up and down arrows.
 */
public final class TextPager
{
    private MenuCanvas canvas;
    private String text;
    private TextRenderer chars;
    private String[] lines;
    private int pageCount = 0;
    private int linesPerPage = 0;
    private int pageLines = 0;
    private int firstLine = 0;
    private int lastLine = -1;
    private int textLength;
    private int arrowPadding;
    private int arrowHeight;
    private int textY;
    private int arrowY;
    private String buffer;

    public TextPager(MenuCanvas parent, TextRenderer font, String text)
    {
        canvas = parent;
        this.text = text;
        arrowHeight = font.lineHeight;
        chars = font;
        // Only half the screen height is used for text; two lines are kept back for the arrows.
        // Example: height 320, lineHeight 16 gives 160/16 - 2 = 8 lines.
        linesPerPage = (parent.getHeight() - (parent.getHeight() / 2)) / arrowHeight - 2;
        arrowPadding = font.margin;
        wrap();
    }
    
    /**
     * Returns lines array
     */
    public final String[] getLines()
    {
        // pageLines is the end index of the visible window, not its size, so this returns every
        // line from 0 up to the window's end.
        String[] trimmedLines = new String[pageLines];
        for(int n = 0; n < pageLines; ++n)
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
        // At most 500 wrapped lines fit; longer text overflows the array.
        int lastBreak = 0;
        int currentBreak = -1;

        //Limited to 500 lines
        lines = new String[500];

        //Add space to text
        text += " ";
        textLength = text.length();

        lastLine = -1;
        buffer = text;

        //Loop through characters
        textLength = buffer.length();
        buffer = "";
        lastLine++;
        lines[lastLine] = "";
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
                    lines[lastLine] = buffer;
                    buffer = text.substring(lastBreak, currentBreak + 1);
                    // The word that did not fit starts the next line; a word wider than the screen
                    // still takes a line of its own.
                    lastLine++;
                    // A newline at its end closes that line too.
                    if (text.charAt(i) == '\n')
                    {
                        lines[lastLine] = buffer;
                        buffer = "";
                        lastLine++;
                    }
                }
                else
                {	
	                // A newline closes the line at once, keeping the newline at its end.
	                if (text.charAt(i) == '\n')	
	                {	
	                	lines[lastLine] = buffer + text.substring(lastBreak, currentBreak + 1);	
	                    buffer = "";	
	                    lastLine++;	
	                }
	                else
	                    buffer += text.substring(lastBreak, currentBreak + 1);
                }
                
                lastBreak = currentBreak + 1;
            }
        }
        lines[lastLine] = buffer;
        // pageCount holds the total number of wrapped lines, not pages.
        pageCount = lastLine + 1;
        if (pageCount <= linesPerPage)
        {
            pageLines = pageCount;
        }
        else
        {
            pageLines = linesPerPage;
        }
    }

    /**
     * Returns the x offset that centers a line
     *
     * @param s
     * @return
     */
    private int textWidth(String s)
    {
        int width = TextRenderer.textWidth(s);
        // Returns the left x that centers the string, not its width; negative when the line is
        // wider than the canvas.
        int padding = (canvas.getWidth() - width) / 2;
        return padding;
    }


    /**
     * Paints the text and arrows
     *
     * @param g
     */
    public final void paint(Graphics g)
    {
        int y = 60;
        arrowY = 60 - 8;
        for (int i = firstLine; i < pageLines; i++)
        {
            chars.drawText(g, lines[i], textWidth(lines[i].trim()) + 2, y);

            y += chars.lineHeight + 2;
        }
        textY = y - 4;
        // Arrows appear only when the text has more lines than one window; the down arrow uses
        // pointer image column 0, the up arrow column 7.
        if (pageCount > linesPerPage)
        {
            if (pageLines == linesPerPage)
            {
                MenuCanvas.drawImageClipped(g, canvas.pointerImage, canvas.getWidth() - canvas.pointerImage.getWidth() - 2, textY, 7, 8, 0, 0);
            }
            else if (pageLines == pageCount)
            {
                MenuCanvas.drawImageClipped(g, canvas.pointerImage, canvas.getWidth() - canvas.pointerImage.getWidth() - 2, arrowY, 7, 8, 7, 0);
				
            }
            else
            {
            	
                MenuCanvas.drawImageClipped(g, canvas.pointerImage, canvas.getWidth() - canvas.pointerImage.getWidth() - 2, arrowY, 7, 8, 7, 0);
                MenuCanvas.drawImageClipped(g, canvas.pointerImage, canvas.getWidth() - canvas.pointerImage.getWidth() - 2, textY, 7, 8, 0, 0);
				
				 
            }
        }
    }

    /**
     * Scrolls one line down
     */
    public final void scrollDown()
    {
        // Moving both bounds together keeps the window size fixed; scrolling stops once the last
        // line is visible.
        if (pageCount > linesPerPage && pageLines != pageCount)
        {
            firstLine++;
            pageLines++;

            canvas.repaint();
        }
    }

    /**
     * Scrolls one line up
     */
    public final void scrollUp()
    {
        if (pageCount > linesPerPage)
        {
            if (firstLine > 0)
            {
                firstLine--;
                pageLines--;
            }

            canvas.repaint();
        }
    }
}
