/**
 * Static access to the canvas size; valid only after startApp has created the canvas.
 */
public final class CanvasSize
{
    /**
     * Returns the screen width
     *
     * @return
     */
    public static int getWidth()
    {
        return GMIDlet.canvas.getScreenWidth();
    }

    /**
     * Returns the screen height
     *
     * @return
     */
    public static int getHeight()
    {
        return GMIDlet.canvas.getScreenHeight();
    }
}
