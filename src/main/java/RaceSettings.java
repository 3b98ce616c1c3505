/**
 * Layout of the race view, worked out from the canvas size; like CanvasSize, valid only after
 * startApp has created the canvas. The view is the road buffer, drawn at the bottom of the screen.
 */
public final class RaceSettings
{
    /**
     * Buffer row where RaceScreen.drawTiled pins the top of the road texture: the horizon.
     */
    private static final int HORIZON = 102;
    /**
     * Height of the road texture that RaceScreen builds; the view ends where it ends.
     */
    private static final int ROAD_TEXTURE_HEIGHT = 80;
    /**
     * Heights of the back and front scenery layers of track 0 (ff1.png, ff2.png), which stand on
     * the horizon.
     */
    private static final int BACK_LAYER_HEIGHT = 30;
    private static final int FRONT_LAYER_HEIGHT = 15;

    private static int carScreenX;
    private static int roadY;
    private static int trackY;
    private static int horizonLine;
    private static int groundY;
    private static int carY;

    public static int getViewWidth()
    {
        return CanvasSize.getWidth();
    }

    public static int getViewHeight()
    {
        // The view is 102 + 80 = 182 px high, whatever the canvas size.
        return HORIZON + ROAD_TEXTURE_HEIGHT;
    }

    public static int getRoadLeft()
    {
        // The view is as wide as the canvas, so this is always 0.
        return (CanvasSize.getWidth() - getViewWidth()) / 2;
    }

    public static int getRoadTop()
    {
        // On a 240 px high canvas the road starts at 240 - 182 = 58. A canvas under 182 px makes
        // this negative.
        return CanvasSize.getHeight() - getViewHeight();
    }

    /**
     * x of the lap counter on the panel
     */
    public static int getLapPosition()
    {
        return 47;
    }

    /**
     * x of the speedometer on the panel
     */
    public static int getSpeedPosition()
    {
        return 0;
    }

    /**
     * Works out the positions inside the view that the getters below return.
     */
    public static void computeLayout()
    {
        // Until this runs, every getter below returns 0. It needs the canvas to exist, because it
        // reads the width.
        carScreenX = getViewWidth() / 2;
        // The farthest road row lies 9 px below roadY, on the horizon.
        roadY = HORIZON - 9;
        // With HORIZON at 102: roadY 93, groundY 102, horizonLine 87, trackY 72, carY 178, and
        // carScreenX 88 on a 176 px wide view.
        groundY = HORIZON;
        horizonLine = HORIZON - FRONT_LAYER_HEIGHT;
        trackY = HORIZON - BACK_LAYER_HEIGHT;
        carY = getViewHeight() - 4;
    }

    public static int getCarScreenX()
    {
        return carScreenX;
    }

    public static int getRoadY()
    {
        return roadY;
    }

    /**
     * Top of the back scenery layer; the clouds end here.
     */
    public static int getTrackY()
    {
        return trackY;
    }

    /**
     * Top of the front scenery layer
     */
    public static int getHorizonLine()
    {
        return horizonLine;
    }

    /**
     * Where the sky and the scenery of tracks 1 and 2 end
     */
    public static int getGroundY()
    {
        return groundY;
    }

    /**
     * Bottom of the player's car
     */
    public static int getCarY()
    {
        return carY;
    }

    public static int getVisibleSegments()
    {
        return 20;
    }

    public static int getSegmentGroups()
    {
        return 10;
    }

    /**
     * Lateral offset of the start sprite, on the middle of the road
     */
    public static int getStartSpriteOffset()
    {
        return 0;
    }
}
