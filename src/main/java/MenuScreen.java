/**
 * The main menu: shows the canvas at its menu state.
 */
public final class MenuScreen
{
    private GMIDlet midlet;

    public MenuScreen(GMIDlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Shows the main menu
     */
    public final void open()
    {
        // The state is set before the canvas is shown, so its first paint is the main menu with
        // row 0 selected.
        GMIDlet.canvas.screenState = 0;
        midlet.display.setCurrent(GMIDlet.canvas);
    }
}
