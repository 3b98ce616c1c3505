import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from a strip image that holds one cell per character, side by side.
 */
public final class TextRenderer
{
    /**
     * Cell width shared by every font, for the static width of a string.
     */
    private static int cellWidth;

    public int charWidth;
    public int lineHeight;
    /**
     * Room kept free beside the text for the scroll arrows.
     */
    public int margin;
    private String characters;
    private Image strip;

    /**
     * Creates a font; without a character map the strip holds the printable ASCII characters
     * from '!' to '~' in order, and a space has no cell.
     */
    public TextRenderer(int charWidth, int lineHeight, String characters, Image strip)
    {
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;
        this.characters = characters;
        this.strip = strip;
        // Two cells of room, for example 12 px with 6 px cells.
        margin = charWidth * 2;
        // This is static, so every new font overwrites it. textWidth measures with the cell of the
        // font created last.
        cellWidth = charWidth;
    }

    /**
     * Returns the width of a string in pixels
     */
    public static int textWidth(String s)
    {
        // Every character counts one cell, spaces included: "HI" is 12 px with 6 px cells.
        return s.length() * cellWidth;
    }

    /**
     * Returns the height of the glyphs in the strip
     */
    public final int fontHeight()
    {
        // Glyphs are drawn as tall as the strip, not lineHeight.
        return strip.getHeight();
    }

    /**
     * Draws a string with its top left corner at x, y; characters without a cell leave a gap.
     */
    public final void drawText(Graphics g, String s, int x, int y)
    {
        // Only whole cells count; a strip width that is not a multiple of charWidth leaves its
        // last pixels unused.
        int cells = strip.getWidth() / charWidth;
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            // In the ASCII order a space gives -1 and is skipped. In a map, a character it lacks
            // also gives -1.
            int cell = characters == null ? ch - '!' : characters.indexOf(ch);
            if (cell >= 0 && cell < cells)
            {
                // x advances by position in the string, so a skipped character still leaves its
                // cell's gap.
                g.drawRegion(strip, cell * charWidth, 0, charWidth, fontHeight(), 0, x + i * charWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
