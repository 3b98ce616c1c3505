/**
 * Labels of the menus that MenuCanvas draws; each row names what handleSelect does on it.
 */
public final class GAMEMenuText
{
    /**
     * Each row index is the main menu state that selects it: row 0 is state 0, and EXIT, row 6, is
     * state 6.
     */
    public static final String[] mainMenu = {"START", "INSTRUCTIONS", "MUSIC ON", "HIGH SCORES", "GLOBAL SCORECARD", "ABOUT", "EXIT"};
    /**
     * Labels shown while a paused race exists (rows 0, 1 and 5) or music is off (row 2).
     */
    public static final String[] mainMenuAlt = {"RESUME", "INSTRUCTIONS", "MUSIC OFF", "HIGH SCORES", "GLOBAL SCORECARD", "QUIT GAME", "SUBMIT SCORE"};
    /**
     * The options menu of a paused race, state 116.
     */
    public static final String[] optionsMenu = {"RESUME", "RESTART", "MAIN MENU", "EXIT"};
    /**
     * This is the same array as mainMenu, not a copy, so a change to an element shows through both
     * names.
     */
    public static final String[] menuItems = mainMenu;
}
