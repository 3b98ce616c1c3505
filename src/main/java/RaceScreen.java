/*
 * Runs a single pseudo-3D race. Precomputed projection rows turn track depth into screen rows, and
 * a state machine advances speed, steering, rivals, laps and rank on each throttled tick. The
 * whole scene and HUD are drawn into the off-screen roadBuffer, which render copies to the screen.
 * Key callbacks only set eight direction flags that update reads. Calls must come in order:
 * prepareRace loads images, loadRaceData reads layout and builds the tables, resetRace clears the
 * race, then update and render run each frame until isFinished sees state 8; the segmentData ring,
 * distance, curve, speed and lateralOffset are shared between updating and drawing.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen extends GameScreen
{

    private Image treeImage;
    private Image tyreImage;
    private Image redFlagImage;
    private Image yellowFlagImage;
    private Image startLights[];
    private Image smokeImages[];
    private Image shadeImage;
    private Image cloudImages[];
    private Image auditoriaImage;
    /**
     * Copied into trackType when update handles state 1; 0, 1 or any other value choose one of
     * three rival layouts, and 0 also gives the slower score rate of speed / 5 instead of speed /
     * 4.
     */
    public int trackSelection = 0;
    private Image skyImage;
    private Image nightCloudImage;
    private Image panelImage;
    private Image positionImage;
    private Image lapImage;
    private Image speedImage;
    private Image digitsImage;
    private Image fuguImage;
    /**
     * Reset to the current time on every frame while startStage is below 6, so drawTimer counts
     * from the frame the start sequence ends.
     */
    private long raceStartTime = 0L;
    /**
     * HH:MM:SS text drawn by drawTimer; frozen once rankShown is set, and its last five characters
     * are what saveRank submits.
     */
    private String timerText = "00:00:00";
    /**
     * Score as text, refreshed by drawRankDisplay until rankShown is set, then passed unchanged to
     * canvas.submitResult.
     */
    public String rankText = "00";
    /**
     * Set by saveRank; from then on the timer and score text stop changing and the speedometer is
     * no longer drawn.
     */
    private boolean rankShown = false;
    // sprite sizes {width, height} per distance scale
    private byte tyreSizes[][] = {
        {7, 9}, {10, 12}, {12, 15}, {16, 19}, {20, 24}
    };
    private byte treeSizes[][] = {
        {11, 19}, {15, 36}, {21, 52}, {27, 66}, {34, 82}
    };
    private byte flagSizes[][] = {
        {2, 10}, {3, 13}, {4, 19}, {6, 24}, {8, 33}
    };
    private byte fuguSizes[][] = {
        {8, 7}, {13, 11}, {19, 16}, {30, 24}, {51, 41}
    };
    private byte carSizes[][] = {
        {13, 7}, {21, 12}, {26, 14}, {30, 16}, {33, 18}
    };
    /**
     * Indexed by steerFrame, 0 to 6, with 3 as the straight-ahead frame; only the widths differ,
     * and every frame is 18 px high.
     */
    private byte steerFrameSizes[][] = {
        {36, 18}, {35, 18}, {33, 18}, {34, 18}, {34, 18}, {35, 18}, {36, 18}
    };
    // x offsets of each scale inside the sprite sheets
    private byte treeOffsets[] = {
        0, 11, 26, 47, 74
    };
    /**
     * Each offset is the running sum of the smaller widths in the matching size table, e.g.
     * tyreOffsets[3] = 7 + 10 + 12 = 29.
     */
    private byte tyreOffsets[] = {
        0, 7, 17, 29, 45
    };
    private byte flagOffsets[] = {
        0, 3, 7, 13, 21
    };
    private byte fuguOffsets[] = {
        0, 8, 21, 40, 70
    };
    private byte carOffsets[] = {
        0, 13, 34, 60, 90
    };
    /**
     * Same running-sum layout for the player's steering frames: steerFrameOffsets[2] = 36 + 35 =
     * 71.
     */
    private int steerFrameOffsets[] = {
        0, 36, 71, 104, 138, 172, 207
    };
    private Image myCarImage;
    private Image carImage;
    /**
     * 0 before auditoriaImage appears, 1 while drawRoadSides draws it, 2 on the first row after it
     * stops, 3 once the start images have been released.
     */
    private byte lightsState;
    public Image guardRailImage;
    public Image guardRailAltImage;
    /**
     * Starts true and is cleared the first time the side row's right edge reaches x 155 or more;
     * after that guard rails are not drawn and trees only while lastSegment is under 10.
     */
    public boolean nearSideVisible;
    /**
     * redComponent, greenComponent and blueComponent are outputs of decodeColor and are read right
     * after each call.
     */
    public int redComponent;
    public int greenComponent;
    public int blueComponent;
    public Random random;
    public Image roadImages[];
    /**
     * Right shift applied to the road texture size and the edge-line count; 0 keeps the full 500 x
     * 80 texture.
     */
    public int scaleShift;
    /**
     * Number of full passes made through eventTable; each pass adds 500 to every event's segment
     * number.
     */
    public int lapOffset;
    public int toggleFrame;
    /**
     * Base for countdownTimer (plus 120 to 130 depending on track) and the amount added to it at
     * each checkpoint; update sets it per track.
     */
    private int horizonY;
    /**
     * Fixed-point shift: x offsets are shifted left by 8 before dividing by depth z, and
     * horizonScale carries the same factor.
     */
    private static int fixedShift = 8;
    /**
     * Depth range of the projection rows: the nearest row sits at z = trackStart and the farthest
     * stays below trackEnd.
     */
    private int trackStart;
    private int trackEnd;
    /**
     * slopeDivisor, hillDivisor and sideDivisor turn depth into the road band number and the
     * sprite scale index in buildTrack.
     */
    private int slopeDivisor;
    private int hillDivisor;
    private int sideDivisor;
    /**
     * visibleSegments and segmentGroups are replaced by RaceSettings values in loadRaceData; their
     * product is the number of projection rows.
     */
    private int visibleSegments;
    private int segmentGroups;
    private int eventDivisor;
    /**
     * Half the road width in world units; the edges sit at x minus and plus this value before
     * projection.
     */
    private int roadHalfWidth;
    /**
     * Rivals' lateral offset is kept between minus and plus this value.
     */
    private int maxCarOffset;
    /**
     * 500 << 8 = 128000; divided by depth z it gives the row's distance below roadY, e.g. 128 px
     * at z 1000 and 8 px at z 14930.
     */
    private int horizonScale;
    /**
     * Divides depth squared to get each row's curve multiplier, so bends bow out more with
     * distance.
     */
    private int curvatureScale;
    private int frameInterval;
    private int lastTick;
    private int turnTimeout;
    private int lastBumpTime;
    private int gateTimeout;
    private int finishTimeout;
    private int stateStartTime;
    private int stageDelayA;
    private int stageDelayB;
    private int stageDelayC;
    private int stageDelayD;
    private int stageDelayE;
    private int stageDelayF;
    private boolean frameReady;
    private boolean keyUpLeft;
    private boolean keyUp;
    private boolean keyUpRight;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyDownLeft;
    private boolean keyDown;
    private boolean keyDownRight;
    private int trackType;
    private int roadLeft;
    private int roadTop;
    private int viewWidth;
    private int viewHeight;
    private int groundY;
    private int horizonLine;
    private int lapPosition;
    private int speedPosition;
    private int carY;
    private int trackY;
    private int carScreenX;
    private int roadY;
    private int steerFrame;
    /**
     * Race state: 1 places rivals, 0 computes the start rank, 2 runs the start lights, 3 is
     * driving, 5 follows the third lap and 4 shares the handling of 3 and 5, 6 waits before
     * scoring, 7 holds a win, 8 ends the race.
     */
    private int raceState;
    private int cameraOffset;
    /**
     * Player's sideways offset in world units, clamped to plus or minus viewWidth * 8; the camera
     * uses its negation.
     */
    private int lateralOffset;
    /**
     * Steering amount from -6 to 6, stepped by one per frame toward the held side and back toward
     * 0 when no side is held.
     */
    private int steerInput;
    private boolean raceActive;
    private boolean bumpActive;
    private boolean lapArmed;
    /**
     * Index of the current pair in curveTable; always even, and wrapped to 0 when it would reach
     * the last pair.
     */
    private int curveIndex;
    /**
     * Distance travelled since the current curveTable pair began, in the same units as distance;
     * drawRoadSides shifts it right by 2 to compare it with the pair length.
     */
    private int distanceRemainder;
    /**
     * Total distance; grows by speed each accepted tick, and distance >> 2 is the track position
     * used for segments, rank and rivals.
     */
    private int distance;
    /**
     * Kept between 0 and 35; it indexes speedFactorTable, which has 36 entries, so it must not
     * exceed 35.
     */
    private int speed;
    /**
     * Curve strength interpolated from curveTable by drawRoadSides and read by the next update for
     * drift and scrolling.
     */
    private int curve;
    int score;
    /**
     * Accumulates curve * speed / 25 each tick; divided by 120, 50 and 30 it scrolls the clouds
     * and the two backdrop layers at different rates.
     */
    private int scrollX;
    /**
     * 1 while the curve's drift beats the steering, which makes drawCarsAndPlayer draw tyre smoke.
     */
    private int skidState;
    /**
     * 0 to 5 during the start: lights with an index below it use startLights[0], the rest
     * startLights[1]; 6 stops drawing the lights.
     */
    private int startStage;
    /**
     * Segment number last written into segmentData; a change triggers writing the next ring slot.
     */
    private int lastSegment;
    /**
     * Decremented once per driving frame and topped up by horizonY at each checkpoint; once it has
     * dropped below zero it is put back to 0.
     */
    private int countdownTimer;
    /**
     * Climbs from 0 to 8, one step every fourth driving frame, and is the rivals' per-frame
     * advance on straights.
     */
    private int carFrame;
    private int smokeFrame;
    private int speedCounter;
    private int idleCounter;
    private int carFrameCounter;
    /**
     * Laps completed; the third moves the race to state 5.
     */
    private int lapsDone;
    /**
     * Place from 1 to 9: 9 minus the number of rivals at or behind the player's position plus 20.
     */
    private int rank;
    /**
     * Counts the first three accepted ticks; the third records startTime, and only from 3 on do
     * the race logic and render run.
     */
    private int initPhase;
    private int startTime;
    /**
     * Car type codes; carTypeB and carTypeC select sprite rows in drawCarsAndPlayer, any other
     * type the top row.
     */
    private int carTypeA;
    private int carTypeB;
    private int carTypeC;
    /**
     * Indices into backgroundLayers for the slower back layer and the faster front layer.
     */
    private int backLayerIndex;
    private int frontLayerIndex;
    private Random trackRandom;
    // pairs of {track position, curve strength}
    private int curveTable[] = {
        0, 0, 200, 0, 400, 0, 600, 0, 800, 0, 1000, 0, 1200, 60, 1400, -60, 1600, 0, 1800, 0, 
        2000, 70, 2200, 70, 2400, 0, 2600, 0, 2800, 0, 3000, 90, 3200, 90, 3400, 40, 
        3600, 0, 3800, 0, 4000, 110, 4200, 110, 4400, 0, 4600, 0, 4800, 70, 5000, 70, 
        5200, 0, 5400, 0, 5600, -40, 5800, -40, 6000, 0, 6200, 0, 6400, 0, 6600, 0, 
        6800, 0, 7000, 0, 7200, -60, 7400, 60, 7600, 0, 7800, 0, 8000, 0, 8200, 0, 
        8400, 0, 8600, 0, 8800, 0, 9000, 90, 9200, 80, 9400, 70, 9600, 60, 9800, 0, 
        10000, 0
    };
    // four ints per segment: sprite type, sprite offset, flag, curve
    private int segmentData[];
    // triples of {segment, sprite type, sprite offset}
    private int eventTable[] = {
        1, 1, 1500, 1, 2, 2000, 1, 2, -2000, 2, 
        6, -1500, 4, 1, 1500, 4, 2, 2000, 4, 6, 
        -1500, 5, 2, -2000, 10, 2, 2000, 9, 6, -1500, 
        11, 2, -2000, 14, 1, 1500, 15, 2, 2000, 15, 
        2, -2000, 16, 3, -1500, 25, 1, 1500, 26, 2, 
        2000, 26, 4, -1500, 28, 2, -2000, 35, 2, 2000, 
        36, 3, -1500, 38, 2, -2000, 45, 2, 2000, 46, 
        1, 1500, 50, 2, -2000, 51, 2, 2000, 54, 2, 
        -2000, 54, 2, 2000, 60, 3, -1500, 63, 4, -1500, 
        64, 2, 2000, 67, 3, -1500, 70, 2, -2000, 75, 
        2, 2000, 77, 2, -2000, 80, 2, -2000, 80, 2, 
        2000, 84, 2, -2000, 88, 2, 2000, 88, 2, -2000, 
        95, 2, -2000, 95, 2, 2000, 99, 2, -2000, 100, 
        2, 2000, 110, 2, 2000, 110, 3, -1500, 115, 3, 
        -1500, 120, 3, -1500, 125, 3, -1500, 130, 3, -1500, 
        135, 4, -1500, 135, 2, 2000, 136, 2, -2000, 140, 
        2, -2000, 140, 2, 2000, 150, 2, 2000, 152, 2, 
        2000, 155, 3, -1500, 157, 3, -1500, 160, 4, 1500, 
        162, 4, -1500, 165, 2, 2000, 167, 2, -2000, 170, 
        3, -1500, 175, 1, 1500, 178, 2, 2000, 185, 2, 
        -2000, 190, 2, 2000, 193, 4, -1500, 193, 1, 1500, 
        196, 6, -1500, 197, 2, 2000, 200, 2, 2000, 200, 
        2, -2000, 206, 6, -1500, 210, 2, -2000, 210, 2, 
        2000, 215, 2, -2000, 215, 2, 2000, 220, 2, -2000, 
        220, 2, 2000, 225, 3, -1500, 225, 1, 1500, 230, 
        2, -2000, 230, 2, 2000, 236, 3, -1500, 240, 2, 
        -2000, 240, 2, 2000, 245, 2, -2000, 250, 2, 2000, 
        250, 2, -2000, 255, 2, 2000, 255, 2, 2000, 260, 
        2, -2000, 270, 2, -2000, 270, 2, 2000, 275, 2, 
        -2000, 275, 2, 2000, 280, 2, -2000, 285, 2, -2000, 
        285, 2, 2000, 290, 2, -2000, 290, 2, 2000, 295, 
        2, 2000, 295, 2, -2000, 300, 2, -2000, 300, 2, 
        2000, 305, 2, -2000, 305, 2, 2000, 310, 2, -2000, 
        310, 2, 2000, 315, 2, -2000, 315, 2, 2000, 320, 
        3, -1500, 320, 1, 1500, 325, 2, -2000, 325, 2, 
        2000, 330, 4, -1500, 330, 1, 1500, 335, 2, -2000, 
        335, 2, 2000, 340, 3, -1500, 340, 1, 1500, 345, 
        2, -2000, 345, 2, 2000, 350, 3, -1500, 350, 1, 
        1500, 355, 2, -2000, 355, 2, 2000, 360, 4, -1500, 
        360, 1, 1500, 365, 2, -2000, 365, 2, 2000, 380, 
        3, -1500, 380, 1, 1500, 385, 2, -2000, 385, 2, 
        2000, 390, 3, -1500, 390, 1, 1500, 395, 2, -2000, 
        395, 2, 2000, 400, 4, -1500, 400, 1, 1500, 405, 
        2, -2000, 405, 2, 2000, 410, 3, -1500, 410, 1, 
        1500, 415, 6, -1500, 415, 2, 2000, 420, 6, -1500, 
        420, 1, 1500, 425, 6, -1500, 425, 2, 2000, 430, 
        4, -1500, 430, 1, 1500, 435, 4, -1500, 435, 2, 
        2000, 440, 3, -1500, 440, 1, 1500, 445, 4, -1500, 
        445, 2, 2000, 450, 3, -1500, 450, 1, 1500, 455, 
        4, -1500, 455, 2, 2000, 460, 4, -1500, 460, 1, 
        1500, 465, 4, -1500, 465, 2, 2000, 470, 3, -1500, 
        470, 1, 1500, 475, 2, -2000, 475, 2, 2000, 480, 
        2, -2000, 480, 2, 2000, 485, 2, 2000, 485, 2, 
        -2000, 490, 2, -2000, 490, 2, 2000, 495, 2, -2000, 
        495, 2, 2000, 500, 2, -2000, 500, 2, 2000
    };
    /**
     * Index of the next unread triple in eventTable; always a multiple of 3, and reset to 0 after
     * a full pass.
     */
    private int eventIndex;
    /**
     * Steering response per speed: grows to 46 around speed 20 and falls to 24 at speed 35, so the
     * car turns hardest at middle speeds.
     */
    private int speedFactorTable[] = {
        0, 4, 8, 12, 16, 20, 24, 28, 32, 32, 
        34, 36, 38, 38, 40, 40, 42, 42, 44, 44, 
        46, 46, 44, 44, 42, 40, 40, 40, 38, 36, 
        34, 32, 30, 28, 26, 24
    };
    /**
     * Four ints per row, far rows first: depth z, depth squared / curvatureScale, road band number
     * and sprite scale index.
     */
    private int segmentProjection[];
    /**
     * Three ints per row, near rows first: depth z, curve multiplier and sprite scale index,
     * indexed by how far a rival is ahead.
     */
    private int rivalProjection[];
    /**
     * 64 random values in 20..83, stored twice so that index i and i + 64 hold the same value.
     */
    private int noiseTable[];
    /**
     * Rival track positions in the same units as distance >> 2; each rival moves by its step every
     * driving frame, whether visible or not.
     */
    private int rivalPositions[];
    private int rivalLateralSpeeds[];
    private int rivalOffsets[];
    private int rivalCarTypes[];
    /**
     * Static, so the loaded layers are shared by every instance; replaced on each loadImages call.
     */
    public static Image backgroundLayers[];
    /**
     * Off-screen image of viewWidth x viewHeight that drawScene paints and render copies to the
     * screen.
     */
    private Image roadBuffer;
    private Image debugImage;
    private RaceSettings settings;

    /**
     * Sets tuning defaults only; images come from prepareRace and layout values from loadRaceData.
     */
    public RaceScreen()
    {
        nearSideVisible = true;
        random = new Random();
        roadImages = null;
        scaleShift = 0;
        lapOffset = 0;
        toggleFrame = 0;
        horizonY = 230;
        trackStart = 1000;
        trackEnd = 15000;
        slopeDivisor = 600;
        hillDivisor = 2000;
        sideDivisor = 2000;
        visibleSegments = 20;
        segmentGroups = 10;
        eventDivisor = 5;
        roadHalfWidth = 1300;
        maxCarOffset = 900;
        horizonScale = 500 << fixedShift;
        curvatureScale = 10000;
        frameInterval = 40;
        turnTimeout = 2000;
        gateTimeout = 2000;
        finishTimeout = 5000;
        stageDelayA = 500;
        stageDelayB = 1000;
        stageDelayC = 1500;
        stageDelayD = 2000;
        stageDelayE = 2500;
        stageDelayF = 3500;
        // Only the first 128 ints (32 slots of 4) are addressed, since segment numbers are masked
        // with 0x1f.
        segmentData = new int[1000];
        // Eight rivals; rank counting and the rival loops take the count from
        // rivalPositions.length.
        rivalPositions = new int[8];
        rivalLateralSpeeds = new int[8];
        rivalOffsets = new int[8];
        rivalCarTypes = new int[8];
        carTypeA = 7;
        carTypeB = 72;
        carTypeC = 77;
        backLayerIndex = 1;
        frontLayerIndex = 2;
    }

    /**
     * Must run before the first update or render, which use the images and roadBuffer created
     * here; resetRace later clears the keyDown flag set here.
     */
    public final void prepareRace()
    {
        keyDown = true;
        loadImages();
    }

    /**
     * Reads the layout from RaceSettings static getters; obj must be a RaceSettings, or the cast
     * throws ClassCastException. buildTrack runs last because it sizes its tables from the
     * visibleSegments and segmentGroups read here.
     */
    public final void loadRaceData(Object obj)
        throws Exception
    {
        super.loadRecords();
        settings = (RaceSettings)obj;
        roadLeft = RaceSettings.getRoadLeft();
        roadTop = RaceSettings.getRoadTop();
        viewWidth = RaceSettings.getViewWidth();
        viewHeight = RaceSettings.getViewHeight();
        lapPosition = RaceSettings.getLapPosition();
        speedPosition = RaceSettings.getSpeedPosition();
        RaceSettings.computeLayout();
        carScreenX = RaceSettings.getCarScreenX();
        roadY = RaceSettings.getRoadY();
        trackY = RaceSettings.getTrackY();
        horizonLine = RaceSettings.getHorizonLine();
        groundY = RaceSettings.getGroundY();
        carY = RaceSettings.getCarY();
        visibleSegments = RaceSettings.getVisibleSegments();
        segmentGroups = RaceSettings.getSegmentGroups();
        buildTrack();
    }

    /**
     * Fills the two projection tables from depth alone; their contents do not change during the
     * race.
     */
    private void buildTrack()
    {
        trackRandom = new Random();
        noiseTable = new int[128];
        for(int i = 0; i < 64; i++)
        {
            noiseTable[i] = (trackRandom.nextInt() & 0x3f) + 20;
            noiseTable[i + 64] = noiseTable[i];
        }

        int trackLength = trackEnd - trackStart;
        int total = segmentGroups * visibleSegments;
        segmentProjection = new int[total * 4];
        int index = 0;
        System.out.println("=======buildTrack()=========" + total);
        for(int n = 0; n < total; n++)
        {
            // Row n = 0 is the farthest. With the default 14000 span and 200 rows, row 0 gets
            // depth 13930 and z 14930, and row 199 gets depth 0 and z 1000; depth squared stays
            // below 196,000,000 and fits an int.
            int depth = (trackLength * (total - 1 - n)) / total;
            int z = depth + trackStart;
            // The band number changes every 600 depth units, so stripe % 2 alternates road
            // textures in bands; the scale index is 4 below depth 2000 and 0 from depth 8000.
            int slope = depth / slopeDivisor;
            int scale = depth / hillDivisor;
            if(slope < 0)
                slope = 0;
            if(slope > 12)
                slope = 12;
            if(scale < 0)
                scale = 0;
            if(scale > 4)
                scale = 4;
            segmentProjection[index++] = z;
            // For depth 13930 this is 19404; with curve 60 the row's centre moves (19404 * 60) >>
            // 8 = 4547 units sideways.
            segmentProjection[index++] = (depth * depth) / curvatureScale;
            segmentProjection[index++] = 12 - slope;
            segmentProjection[index++] = 4 - scale;
        }

        rivalProjection = new int[total * 3];
        int rivalIndex = 0;
        for(int n = 0; n < total; n++)
        {
            // Here row n = 0 is the nearest, so a rival n units ahead can index row n directly.
            int depth = (trackLength * n) / total;
            int z = depth + trackStart;
            int scale = depth / sideDivisor;
            if(scale < 0)
                scale = 0;
            if(scale > 4)
                scale = 4;
            rivalProjection[rivalIndex++] = z;
            rivalProjection[rivalIndex++] = (depth * depth) / curvatureScale;
            rivalProjection[rivalIndex++] = 4 - scale;
        }

    }

    /**
     * Each test matches either the keypad digit or the game action, with UP checked first, then
     * DOWN, LEFT and RIGHT; the diagonals exist only as keys 1, 3, 7 and 9. A flag stays set until
     * the matching keyReleased.
     */
    public final void keyPressed(int keyCode, int gameAction)
    {
        System.out.println("====keyPressedAction===0==" + keyCode + "==" + gameAction);
        if(keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP)
        {
            if(keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN)
            {
                if(keyCode != Canvas.KEY_NUM4 && gameAction != Canvas.LEFT)
                {
                    if(keyCode != Canvas.KEY_NUM6 && gameAction != Canvas.RIGHT)
                    {
                        if(keyCode == Canvas.KEY_NUM1)
                            keyUpLeft = true;
                        else
                        if(keyCode == Canvas.KEY_NUM3)
                            keyUpRight = true;
                        else
                        if(keyCode == Canvas.KEY_NUM7)
                            keyDownLeft = true;
                        else
                        if(keyCode == Canvas.KEY_NUM9)
                            keyDownRight = true;
                    } else
                    {
                        keyRight = true;
                    }
                } else
                {
                    keyLeft = true;
                }
            } else
            {
                keyDown = true;
            }
        } else
        {
            keyUp = true;
        }
    }

    /**
     * Mirrors keyPressed with the same matching order, so a key clears the same flag it set.
     */
    public final void keyReleased(int keyCode, int gameAction)
    {
        if(keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP)
        {
            if(keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN)
            {
                if(keyCode != Canvas.KEY_NUM4 && gameAction != Canvas.LEFT)
                {
                    if(keyCode != Canvas.KEY_NUM6 && gameAction != Canvas.RIGHT)
                    {
                        if(keyCode == Canvas.KEY_NUM1)
                            keyUpLeft = false;
                        else
                        if(keyCode == Canvas.KEY_NUM3)
                            keyUpRight = false;
                        else
                        if(keyCode == Canvas.KEY_NUM7)
                            keyDownLeft = false;
                        else
                        if(keyCode == Canvas.KEY_NUM9)
                            keyDownRight = false;
                    } else
                    {
                        keyRight = false;
                    }
                } else
                {
                    keyLeft = false;
                }
            } else
            {
                keyDown = false;
            }
        } else
        {
            keyUp = false;
        }
    }

    /**
     * Prepares a new race; raceState 1 makes the next update place the rivals for trackSelection.
     */
    public final void resetRace()
    {
        initPhase = 0;
        skidState = 0;
        distance = 0;
        distanceRemainder = 0;
        curveIndex = 0;
        speed = 0;
        trackType = 0;
        keyUpLeft = false;
        keyUp = false;
        keyUpRight = false;
        keyLeft = false;
        keyRight = false;
        keyDownLeft = false;
        keyDown = false;
        keyDownRight = false;
        carFrame = 0;
        lastSegment = 0;
        carFrameCounter = 0;
        eventIndex = 0;
        smokeFrame = 0;
        idleCounter = 0;
        score = 0;
        // steerFrame 3 is the straight-ahead car frame.
        steerFrame = 3;
        steerInput = 0;
        // Starting lateral offsets and drift speeds for the eight rivals; the signs pick the side
        // and the direction of travel.
        rivalOffsets[0] = -700;
        rivalOffsets[1] = 500;
        rivalOffsets[2] = 300;
        rivalOffsets[3] = -200;
        rivalOffsets[4] = -900;
        rivalOffsets[5] = -700;
        rivalOffsets[6] = 500;
        rivalOffsets[7] = 300;
        rivalLateralSpeeds[0] = -20;
        rivalLateralSpeeds[1] = -24;
        rivalLateralSpeeds[2] = 25;
        rivalLateralSpeeds[3] = -23;
        rivalLateralSpeeds[4] = -26;
        rivalLateralSpeeds[5] = 24;
        rivalLateralSpeeds[6] = -20;
        rivalLateralSpeeds[7] = 25;
        rivalCarTypes[0] = carTypeA;
        rivalCarTypes[1] = carTypeC;
        rivalCarTypes[2] = carTypeB;
        rivalCarTypes[3] = carTypeB;
        rivalCarTypes[4] = carTypeC;
        rivalCarTypes[5] = carTypeB;
        rivalCarTypes[6] = carTypeA;
        rivalCarTypes[7] = carTypeB;
        raceState = 1;
        lastTick = 0;
        stateStartTime = 0;
        lastBumpTime = 0;
        bumpActive = false;
        lapArmed = false;
        lapsDone = 0;
        lateralOffset = 0;
        cameraOffset = 0;
        speedCounter = 0;
        // Clears the event ring so that no roadside sprites from a previous race are drawn.
        for(int i = 0; i < segmentData.length; i++)
            segmentData[i] = 0;

        // Puts type 5 with a RaceSettings offset into ring slot 14 (index 56 / 4).
        segmentData[56] = 5;
        segmentData[57] = RaceSettings.getStartSpriteOffset();
        raceActive = true;
        super.start();
    }

    /**
     * The backdrop set follows canvas.selectedIndex: 0 loads ff0..ff3, 1 a day set with skyImage,
     * and 2 a night set with skyImage and nightCloudImage. If one image in the inner block fails,
     * the images after it stay null and the error is only printed.
     */
    private void loadImages()
    {
        try
        {
            random = new Random();
            roadBuffer = Image.createImage(RaceSettings.getViewWidth(), RaceSettings.getViewHeight());
            startLights = new Image[2];
            startLights[0] = Image.createImage("/fft40.png");
            startLights[1] = Image.createImage("/fft41.png");
            smokeImages = new Image[2];
            smokeImages[0] = Image.createImage("/fft38.png");
            smokeImages[1] = Image.createImage("/fft39.png");
            if(canvas.selectedIndex == 0)
                backgroundLayers = loadImageSeries("/ff", 4);
            else
            if(canvas.selectedIndex == 1)
            {
                backgroundLayers = new Image[4];
                backgroundLayers[0] = Image.createImage("/ff0.png");
                backgroundLayers[1] = Image.createImage("/day_bg1.png");
                backgroundLayers[2] = Image.createImage("/day_bg2.png");
                backgroundLayers[3] = Image.createImage("/ff3.png");
                skyImage = Image.createImage("/day_sky.png");
            } else
            if(canvas.selectedIndex == 2)
            {
                backgroundLayers = new Image[4];
                backgroundLayers[0] = Image.createImage("/ff0.png");
                backgroundLayers[1] = Image.createImage("/night_bldg.png");
                backgroundLayers[2] = Image.createImage("/ff0.png");
                backgroundLayers[3] = Image.createImage("/ff3.png");
                skyImage = Image.createImage("/night_sky.png");
                nightCloudImage = Image.createImage("/night_cloud.png");
            }
            try
            {
                treeImage = Image.createImage("/tree.png");
                tyreImage = Image.createImage("/tyre.png");
                redFlagImage = Image.createImage("/redflag.png");
                yellowFlagImage = Image.createImage("/yellowflag.png");
                fuguImage = Image.createImage("/fugu.png");
                guardRailImage = Image.createImage("/bar_01.png");
                guardRailAltImage = Image.createImage("/bar_02.png");
                // roadImages must exist before buildRoadLight and buildRoadDark write slots 1 and
                // 0.
                roadImages = new Image[2];
                buildRoadLight();
                buildRoadDark();
                shadeImage = Image.createImage("/shade.png");
                cloudImages = new Image[3];
                for(int i = 0; i < 3; i++)
                    cloudImages[i] = Image.createImage("/cloud" + i + ".png");

                auditoriaImage = Image.createImage("/auditoria.png");
                panelImage = Image.createImage("/panel.png");
                System.out.println("IO OutOfMemory 1");
                positionImage = Image.createImage("/pos.png");
                lapImage = Image.createImage("/lap.png");
                speedImage = Image.createImage("/speed.png");
                digitsImage = Image.createImage("/sp.png");
            }
            catch(Exception exception)
            {
                System.out.println("IO Eroor==" + exception);
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads prefix + i + .png for i from 0 upward; on the first failure it returns the array with
     * that entry and all later ones null.
     */
    private static Image[] loadImageSeries(String prefix, int count)
    {
        Image images[] = new Image[count];
        try
        {
            for(int i = 0; i < count; i++)
                images[i] = Image.createImage(prefix + i + ".png");

        }
        catch(Exception exception)
        {
            return images;
        }
        return images;
    }

    public final void pauseRace()
    {
        super.pause();
    }

    public final void resumeRace()
    {
        super.resume();
    }

    /**
     * Advances the race by one tick and redraws roadBuffer; now is compared in milliseconds
     * against frameInterval and the stage delays.
     */
    public final void update(int step, int now)
    {
        frameReady = false;
        // Frames are throttled to at least frameInterval ms (40) apart. A skipped call leaves
        // frameReady false so render draws nothing new.
        if(now - lastTick < frameInterval)
            return;
        lastTick = now;
        // The first three accepted ticks only count up initPhase; the third also records
        // startTime, from which all later elapsed times are measured.
        if(initPhase == 0)
        {
            initPhase = 1;
            return;
        }
        if(initPhase == 1)
        {
            initPhase = 2;
            return;
        }
        if(initPhase == 2)
        {
            startTime = now;
            initPhase = 3;
            return;
        }
        int elapsed = now - startTime;
        if(raceState == 1)
        {
            // State 1 sets rival start positions and horizonY for the chosen track, then falls
            // straight through to state 0 in the same tick.
            trackType = trackSelection;
            raceState = 0;
            if(trackType == 0)
            {
                rivalPositions[0] = 2800;
                rivalPositions[1] = 2300;
                rivalPositions[2] = 2250;
                rivalPositions[3] = 1760;
                rivalPositions[4] = 1650;
                rivalPositions[5] = 850;
                rivalPositions[6] = 750;
                rivalPositions[7] = 0;
                horizonY = 235;
                countdownTimer = horizonY + 130;
            } else
            if(trackType == 1)
            {
                rivalPositions[0] = 2100;
                rivalPositions[1] = 1900;
                rivalPositions[2] = 1550;
                rivalPositions[3] = 1200;
                rivalPositions[4] = 1150;
                rivalPositions[5] = 750;
                rivalPositions[6] = 550;
                rivalPositions[7] = 0;
                horizonY = 233;
                countdownTimer = horizonY + 125;
            } else
            {
                rivalPositions[0] = 1900;
                rivalPositions[1] = 1700;
                rivalPositions[2] = 1350;
                rivalPositions[3] = 900;
                rivalPositions[4] = 750;
                rivalPositions[5] = 550;
                rivalPositions[6] = 350;
                rivalPositions[7] = 0;
                horizonY = 230;
                countdownTimer = horizonY + 120;
            }
            GMIDlet.canvas.gameActive = true;
        }
        if(raceState == 0)
        {
            // Start rank: place starts at 9 and drops by one for each rival at or behind position.
            // Distance 8000 gives position 2020; on track 0 the five rivals at 1760 and below are
            // passed, so rank is 4.
            int place = 9;
            int position = (distance >> 2) + 20;
            int count = rivalPositions.length;
            for(int rival = 0; rival < count; rival++)
                if(position >= rivalPositions[rival])
                    place--;

            rank = place;
            startStage = 0;
            raceState = 2;
            stateStartTime = elapsed;
        }
        if(raceState == 2)
        {
            // Each 500 ms past stateStartTime raises startStage, so 1200 ms gives 2; after 3500 ms
            // the race moves to state 3 with startStage back to 0.
            if(elapsed - stateStartTime > stageDelayF)
            {
                startStage = 0;
                raceState = 3;
                stateStartTime = elapsed;
            } else
            if(elapsed - stateStartTime > stageDelayE)
                startStage = 5;
            else
            if(elapsed - stateStartTime > stageDelayD)
                startStage = 4;
            else
            if(elapsed - stateStartTime > stageDelayC)
                startStage = 3;
            else
            if(elapsed - stateStartTime > stageDelayB)
                startStage = 2;
            else
            if(elapsed - stateStartTime > stageDelayA)
                startStage = 1;
        } else
        if(raceState == 3 || raceState == 4 || raceState == 5)
        {
            // In states 3 to 5 the score grows every tick by a share of speed, faster on tracks
            // other than 0.
            if(trackType == 0)
                score += speed / 5;
            else
                score += speed / 4;
            if(raceState == 3)
            {
                // startStage reaches 6 only 500 ms into state 3, so until then every light is
                // drawn with startLights[1].
                if(elapsed - stateStartTime > stageDelayA)
                    startStage = 6;
                // The test uses the value before the decrement, so a timer at 0 becomes -1 and is
                // set back to 0 on the next frame.
                if(countdownTimer-- < 0)
                    countdownTimer = 0;
                int place = 9;
                int position = (distance >> 2) + 20;
                int count = rivalPositions.length;
                for(int rival = 0; rival < count; rival++)
                    if(position >= rivalPositions[rival])
                        place--;

                rank = place;
                // Speeds over 35 lose one per frame, keeping speed a valid speedFactorTable index.
                if(speed > 35)
                    speed--;
                boolean accelerating = keyUpLeft | keyUp | keyUpRight;
                boolean braking = keyDownLeft | keyDown | keyDownRight;
                // Accelerating adds 1 per frame below 10, then 1 every fourth frame up to 35
                // (speedCounter counts 0 to 3). Braking takes 1 per frame; with no pedal held,
                // speed drops by 1 every eighth frame.
                if(accelerating)
                {
                    if(speed < 10)
                    {
                        speed++;
                    } else
                    {
                        if(speed < 35 && speedCounter++ > 2)
                        {
                            speedCounter = 0;
                            speed++;
                        }
                    }
                } else
                if(braking)
                {
                    if(speed > 0)
                        speed--;
                } else
                if(idleCounter++ > 6)
                {
                    idleCounter = 0;
                    if(speed > 0)
                        speed--;
                }
            } else
            if(speed > 0)
                speed--;
            else
            {
                // Speed has reached 0 in state 4 or 5, so the run-down is over and state 6 starts
                // timing from here.
                stateStartTime = elapsed;
                raceState = 6;
            }
            // Steering is applied in all of states 3 to 5, so the car can still be steered while
            // it slows down after the last lap.
            boolean steeringLeft = keyUpLeft | keyLeft | keyDownLeft;
            boolean steeringRight = keyUpRight | keyRight | keyDownRight;
            if(steeringLeft)
            {
                if(steerInput > -6)
                    steerInput--;
            } else
            if(steeringRight)
            {
                if(steerInput < 6)
                    steerInput++;
            } else
            if(steerInput > 0)
                steerInput--;
            else
            if(steerInput < 0)
                steerInput++;
            // turnTimeout ms after the last checkpoint, the checkpoint and lap flags are cleared.
            if(elapsed - lastBumpTime > turnTimeout)
            {
                bumpActive = false;
                lapArmed = false;
            }
            // Maps steerInput -6..6 to frames 0..6 with truncating division: -6 gives 0, -5 gives
            // 1, 0 gives 3 and 6 gives 6.
            steerFrame = steerInput / 2 + 3;
            // The curve pushes the car outward by curve * speed / 60 while steering pulls by
            // speedFactorTable[speed] * steerInput / 4. At speed 35 on curve 110 with steerInput
            // 6, drift is 64 and steer is 24 * 6 / 4 = 36, so lateralOffset drops by 28; drift is
            // over 40 and steer is below it, so skidState becomes 1.
            int drift = (curve * speed) / 60;
            int steer = (speedFactorTable[speed] * steerInput) / 4;
            lateralOffset += steer - drift;
            if(drift < -40 && steer > drift)
                skidState = 1;
            else
            if(drift > 40 && steer < drift)
                skidState = 1;
            else
                skidState = 0;
            // Leaving the band of viewWidth * 8 clamps the car to its edge and, above speed 5,
            // costs 2 speed.
            int limit = viewWidth << 3;
            if(lateralOffset < -limit)
            {
                if(speed > 5)
                    speed -= 2;
                lateralOffset = -limit;
            } else
            if(lateralOffset > limit)
            {
                if(speed > 5)
                    speed -= 2;
                lateralOffset = limit;
            }
            // The road is drawn shifted opposite to the car, so the car itself stays at
            // carScreenX.
            cameraOffset = -lateralOffset;
        } else
        if(raceState == 6)
        {
            // After gateTimeout ms the finishing bonus (9 - rank) * 100 is added once; a first
            // place is reported through saveRank and held in state 7, and any other place ends the
            // race.
            if(elapsed - stateStartTime > gateTimeout)
            {
                stateStartTime = elapsed;
                Graphics g = roadBuffer.getGraphics();
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0, 0, 0);
                score += (9 - rank) * 100;
                if(rank == 1)
                {
                    saveRank();
                    raceState = 7;
                } else
                {
                    raceState = 8;
                    raceActive = false;
                }
            }
        } else
        if(raceState == 7 && elapsed - stateStartTime > finishTimeout)
        {
            raceState = 8;
            raceActive = false;
        }
        // Movement is applied after the state logic in every accepted tick; in states 2, 6, 7 and
        // 8 speed is 0, so nothing moves.
        distance += speed;
        distanceRemainder += speed;
        scrollX += (curve * speed) / 25;
        // Only states 2 to 6 redraw the buffer; in 7 and 8 render keeps showing the last scene.
        if(raceState > 1 && raceState < 7)
        {
            Graphics g = roadBuffer.getGraphics();
            drawScene(g, elapsed);
        }
        frameReady = true;
    }

    /**
     * Marks the result as shown and submits it: the last five characters of timerText (00:01:23
     * gives 01:23), the rank and the score text. drawScene calls it on every frame drawn in states
     * 5 and 6, and update calls it once more when a win enters state 7.
     */
    private void saveRank()
    {
        rankShown = true;
        String time = timerText;
        String rankStr = "" + rank;
        String shortTime = time.substring(time.length() - 5, time.length());
        canvas.submitResult(shortTime, rankStr, rankText);
        System.out.println("==========draw rank======" + raceState);
    }

    /**
     * The & 0xff keeps the shift between 0 and 255 even when scrollX is negative, and the second
     * copy 256 px further right fills the gap, so the clouds wrap every 256 px; scrollX 30720
     * gives 256, which wraps to 0.
     */
    private void drawClouds(Graphics g)
    {
        int x = -(scrollX / 120 & 0xff);
        g.drawImage(cloudImages[2], x + 10, trackY - cloudImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(cloudImages[0], x + 60, trackY - cloudImages[0].getHeight() - cloudImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(cloudImages[1], x + cloudImages[0].getWidth() + 20, cloudImages[0].getHeight() - 20, Graphics.TOP | Graphics.LEFT);
        x += 256;
        g.drawImage(cloudImages[2], x + 10, trackY - cloudImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(cloudImages[0], x + 60, trackY - cloudImages[0].getHeight() - cloudImages[2].getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(cloudImages[1], x + cloudImages[0].getWidth() + 20, cloudImages[0].getHeight() - 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same 256 px wrap as drawClouds, drawing nightCloudImage twice per copy.
     */
    private void drawNightClouds(Graphics g)
    {
        int x = -(scrollX / 120 & 0xff);
        g.drawImage(nightCloudImage, x + 60, trackY - nightCloudImage.getHeight() - nightCloudImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(nightCloudImage, x + nightCloudImage.getWidth() + 20, nightCloudImage.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
        x += 256;
        g.drawImage(nightCloudImage, x + 60, trackY - nightCloudImage.getHeight() - nightCloudImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(nightCloudImage, x + nightCloudImage.getWidth() + 20, nightCloudImage.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints back to front: sky, parallax layers, road and roadside sprites, rival cars and the
     * player, then the panel and HUD, so later calls overdraw earlier ones. Any exception abandons
     * the rest of the frame after printing it.
     */
    private void drawScene(Graphics g, int time)
    {
        try
        {
            g.setClip(0, 0, viewWidth, viewHeight);
            // The sky images are tiled three times, at canvas-width spacing from skyX.
            int skyX = -(scrollX / 120 & 0xff);
            g.setColor(120, 131, 103);
            g.fillRect(0, 0, getScreenWidth(), roadBuffer.getHeight());
            if(canvas.selectedIndex == 0)
            {
                g.setColor(50, 150, 255);
                g.fillRect(0, 0, getScreenWidth(), roadBuffer.getHeight());
                drawClouds(g);
            } else
            if(canvas.selectedIndex == 1)
            {
                g.drawImage(skyImage, skyX, groundY - skyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(skyImage, skyX + canvas.getWidth(), groundY - skyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(skyImage, skyX + canvas.getWidth() * 2, groundY - skyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                drawClouds(g);
            } else
            if(canvas.selectedIndex == 2)
            {
                g.drawImage(skyImage, skyX, groundY - skyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(skyImage, skyX + canvas.getWidth(), groundY - skyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(skyImage, skyX + canvas.getWidth() * 2, groundY - skyImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                drawNightClouds(g);
            }
            if(canvas.selectedIndex == 0)
            {
                // The back layer scrolls at scrollX / 50 and the front at scrollX / 30, each drawn
                // twice 180 px apart.
                int backX = -(scrollX / 50 & 0xff);
                g.drawImage(backgroundLayers[backLayerIndex], backX, trackY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(backgroundLayers[backLayerIndex], backX + 180, trackY, Graphics.TOP | Graphics.LEFT);
                int frontX = -(scrollX / 30 & 0xff);
                g.drawImage(backgroundLayers[frontLayerIndex], frontX, horizonLine, Graphics.TOP | Graphics.LEFT);
                g.drawImage(backgroundLayers[frontLayerIndex], frontX + 180, horizonLine, Graphics.TOP | Graphics.LEFT);
            } else
            if(canvas.selectedIndex == 1)
            {
                int backX = -(scrollX / 50 & 0xff);
                g.drawImage(backgroundLayers[backLayerIndex], backX, groundY - backgroundLayers[backLayerIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(backgroundLayers[backLayerIndex], backX + 180, groundY - backgroundLayers[backLayerIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
                int frontX = -(scrollX / 30 & 0xff);
                g.drawImage(backgroundLayers[frontLayerIndex], frontX, groundY - backgroundLayers[frontLayerIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(backgroundLayers[frontLayerIndex], frontX + 180, groundY - backgroundLayers[frontLayerIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
            } else
            if(canvas.selectedIndex == 2)
            {
                int backX = -(scrollX / 50 & 0xff);
                g.drawImage(backgroundLayers[backLayerIndex], backX, groundY - backgroundLayers[backLayerIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
                g.drawImage(backgroundLayers[backLayerIndex], backX + 180, groundY - backgroundLayers[backLayerIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            drawRoadSides(g, time);
            drawCarsAndPlayer(g);
            g.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawRankDisplay(g, lapPosition, score);
            drawTimer(g);
            drawLapCounter(g, lapsDone);
            if(raceState == 6)
                saveRank();
            else
            if(raceState == 5)
                saveRank();
            else
            if(bumpActive && lapArmed)
                drawLapCounter(g, lapsDone);
            drawSpeedometer(g);
        }
        catch(Exception exception)
        {
            System.out.println("=============Exception ==========" + exception + "==" + debugImage);
        }
    }

    /**
     * Cuts cells out of lapImage: a 19 px label from source x 0, a 5 px digit for laps from 19 + 5
     * * laps (1 lap reads x 24), then the fixed 5 px cells at 34 and 29.
     */
    private void drawLapCounter(Graphics g, int laps)
    {
        MenuCanvas.drawImageClipped(g, lapImage, 47, 16, 19, lapImage.getHeight(), 0, 0);
        MenuCanvas.drawImageClipped(g, lapImage, 68, 16, 5, lapImage.getHeight(), 19 + 5 * laps, 0);
        MenuCanvas.drawImageClipped(g, lapImage, 73, 16, 5, lapImage.getHeight(), 34, 0);
        MenuCanvas.drawImageClipped(g, lapImage, 78, 16, 5, lapImage.getHeight(), 29, 0);
    }

    /**
     * Formats milliseconds since raceStartTime as two-digit hours, minutes and seconds, so 83500
     * ms gives 00:01:23. New text is kept only until rankShown is set, and the drawn text is
     * centred with a 2 px shift to the right.
     */
    private void drawTimer(Graphics g)
    {
        String s = "";
        int elapsed = (int)(System.currentTimeMillis() - raceStartTime);
        int hours = elapsed / 3600000;
        int rest = elapsed % 3600000;
        if(hours < 10)
            s += "0" + hours;
        else
            s += hours;
        s += ":";
        int minutes = rest / 60000;
        rest %= 60000;
        if(minutes < 10)
            s += "0" + minutes;
        else
            s += minutes;
        s += ":";
        int seconds = rest / 1000;
        if(seconds < 10)
            s += "0" + seconds;
        else
            s += seconds;
        if(!rankShown)
            timerText = s;
        canvas.drawText(1, g, timerText, (canvas.screenWidth - TextRenderer.textWidth(timerText)) / 2 + 2, 4);
    }

    /**
     * Treats positionImage as 10 equal cells and draws three of them side by side, ending at the
     * right edge: the cell for rank, then cell 0, then cell 9. It also stores points as rankText
     * until rankShown is set.
     */
    private void drawRankDisplay(Graphics g, int lapPos, int points)
    {
        int x = canvas.getWidth() - (3 * positionImage.getWidth()) / 10;
        MenuCanvas.drawImageClipped(g, positionImage, x, 3, positionImage.getWidth() / 10, positionImage.getHeight(), (rank * positionImage.getWidth()) / 10, 0);
        MenuCanvas.drawImageClipped(g, positionImage, x + positionImage.getWidth() / 10, 3, positionImage.getWidth() / 10, positionImage.getHeight(), 0, 0);
        MenuCanvas.drawImageClipped(g, positionImage, x + positionImage.getWidth() / 5, 3, positionImage.getWidth() / 10, positionImage.getHeight(), (9 * positionImage.getWidth()) / 10, 0);
        if(!rankShown)
            rankText = "" + points;
    }

    /**
     * Scales speed 0..35 to a reading of 0..310 (speed * 31 / 35, times 10). It draws the bar at 4
     * px per 28 reading units over the right half of speedImage, then three digits 5 px apart from
     * a 10-cell strip. Speed 20 gives 17, a reading of 170, 6 bars (24 px) and the digits 1, 7, 0.
     */
    private void drawSpeedometer(Graphics g)
    {
        int gauge = (speed * 31) / 35;
        // Nothing is drawn once the result has been shown.
        if(rankShown)
            return;
        int display;
        // Caps the reading at 999 so that it fits in three digits.
        if(gauge * 10 < 1000)
            display = gauge * 10;
        else
            display = 999;
        int bars = display / 28;
        MenuCanvas.drawImageClipped(g, speedImage, 0, 2, speedImage.getWidth() / 2, speedImage.getHeight(), speedImage.getWidth() / 2, 0);
        MenuCanvas.drawImageClipped(g, speedImage, 0, 2, bars * 4, speedImage.getHeight(), 0, 0);
        g.setClip(0, 0, canvas.getWidth(), canvas.getScreenHeight());
        int hundreds = display / 100;
        int rest = display % 100;
        MenuCanvas.drawImageClipped(g, digitsImage, 0, 3, digitsImage.getWidth() / 10, digitsImage.getHeight(), (hundreds * digitsImage.getWidth()) / 10, 0);
        int tens = rest / 10;
        MenuCanvas.drawImageClipped(g, digitsImage, 5, 3, digitsImage.getWidth() / 10, digitsImage.getHeight(), (tens * digitsImage.getWidth()) / 10, 0);
        MenuCanvas.drawImageClipped(g, digitsImage, 10, 3, digitsImage.getWidth() / 10, digitsImage.getHeight(), (rest % 10 * digitsImage.getWidth()) / 10, 0);
    }

    /**
     * Draws guardRailAltImage pairs from both inset road edges toward the middle, one image width
     * at a time, 4 widths above railY. It then stacks four guardRailImage tiles upward at each
     * side. It needs guardRailImage, which drawRoadSides sets to null once lightsState reaches 2.
     */
    private void drawGuardRails(Graphics g, int left, int right, int y)
    {
        int railY = y - 30;
        g.setClip(0, 0, canvas.getWidth(), canvas.getScreenHeight());
        int width = guardRailImage.getWidth();
        int innerLeft = left + (guardRailImage.getWidth() + 20);
        int innerRight = right - (guardRailImage.getWidth() + 30);
        int postLeft = innerLeft;
        int postRight = innerRight;
        // The loop stops when the two ends meet, so if the road is narrower than the insets no top
        // rail is drawn.
        for(int topY = railY - width * 4; innerLeft < innerRight; innerRight -= width)
        {
            drawImageSafe(g, guardRailAltImage, innerRight, topY, Graphics.TOP | Graphics.LEFT);
            drawImageSafe(g, guardRailAltImage, innerLeft, topY, Graphics.TOP | Graphics.LEFT);
            innerLeft += width;
        }

        for(int n = 0; n < 4; n++)
        {
            drawImageSafe(g, guardRailImage, postLeft, railY, Graphics.TOP | Graphics.LEFT);
            drawImageSafe(g, guardRailImage, postRight, railY, Graphics.TOP | Graphics.LEFT);
            railY -= width;
        }

    }

    /**
     * Places four trees at fixed scales near the two road edges, with x and y measured from the
     * guard rail image width, so it also needs guardRailImage.
     */
    private void drawTrees(Graphics g, int left, int right, int y)
    {
        int baseY = y - 30;
        g.setClip(0, 0, canvas.getWidth(), canvas.getScreenHeight());
        int treeY = baseY + guardRailImage.getWidth();
        int leftX = left + (guardRailImage.getWidth() + 30);
        int rightX = right - (guardRailImage.getWidth() + 50);
        drawSpriteRegion(g, treeImage, leftX + 10, (treeY - 12) - treeSizes[1][1], treeSizes[1][0], treeSizes[1][1], treeOffsets[1], 0, Graphics.TOP | Graphics.LEFT);
        drawSpriteRegion(g, treeImage, (leftX - treeSizes[3][0] / 2) - 3, treeY - treeSizes[3][1], treeSizes[3][0], treeSizes[3][1], treeOffsets[3], 0, Graphics.TOP | Graphics.LEFT);
        drawSpriteRegion(g, treeImage, rightX - 10, (treeY - 13) - treeSizes[0][1], treeSizes[0][0], treeSizes[0][1], treeOffsets[0], 0, Graphics.TOP | Graphics.LEFT);
        drawSpriteRegion(g, treeImage, rightX + 15, (treeY - 5) - treeSizes[1][1], treeSizes[1][0], treeSizes[1][1], treeOffsets[1], 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Ignores any exception from drawImage, so a missing image just skips that draw.
     */
    private static void drawImageSafe(Graphics g, Image image, int x, int y, int anchor)
    {
        try
        {
            g.drawImage(image, x, y, anchor);
        }
        catch(Exception exception) { }
    }

    /**
     * Builds roadImages[1], used for rows whose band number is odd.
     */
    private void buildRoadLight()
    {
        makeRoadTexture(1, 110, 121, 93, 70, 71, 65, 220, 220, 220, 110, 110, 110);
    }

    /**
     * Builds roadImages[0], used for even band numbers, with edge lines in colour (220, 50, 50).
     */
    private void buildRoadDark()
    {
        makeRoadTexture(0, 136, 134, 93, 88, 89, 83, 220, 50, 50, 190, 190, 190);
    }

    /**
     * Splits a packed 0xRRGGBB value into the three component fields by shifting and subtracting;
     * packRgb(120, 131, 103) decodes back to 120, 131 and 103. Each component must be in 0..255
     * for this to round-trip.
     */
    private void decodeColor(int color)
    {
        redComponent = color >> 8 >> 8;
        color -= redComponent << 8 << 8;
        greenComponent = color >> 8;
        color -= greenComponent << 8;
        blueComponent = color;
    }

    private static int absValue(int value)
    {
        if(value > 0)
            return value;
        else
            return -value;
    }

    /**
     * Scales the absolute value of a random int into 0..bound, using long arithmetic so that bound
     * * value cannot overflow; bound itself comes back only when that absolute value is 0x7fffffff
     * or more.
     */
    private int randomInt(int bound)
    {
        try
        {
            long max = 0x7fffffffL;
            long value = random.nextInt();
            if(value < 0L)
                value = -value;
            return (int)((long)bound * value / max);
        }
        catch(Exception exception)
        {
            System.out.println("~~~~~~~~~Rand(int Bound)~~~~~~~~~" + exception);
        }
        return 0;
    }

    /**
     * Inverse of decodeColor: blue in the low byte, then green, then red.
     */
    private static int packRgb(int red, int green, int blue)
    {
        return blue + (green << 8) + (red << 8 << 8);
    }

    /**
     * Draws a road texture of 500 x 80 (at scaleShift 0) into roadImages[index]: a noisy base
     * colour, a fan of lines narrowing toward the top to give perspective, and two thick edge
     * lines. A failure is printed and leaves the slot partly drawn or null.
     */
    private void makeRoadTexture(int index, int baseR, int baseG, int baseB, int stripeR, int stripeG, int stripeB, 
            int lineR, int lineG, int lineB, int altR, int altG, int altB)
    {
        Graphics g = null;
        try
        {
            roadImages[index] = null;
            roadImages[index] = Image.createImage(500 >> scaleShift, 80 >> scaleShift);
            g = roadImages[index].getGraphics();
            System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~1");
            // Road half-width at the bottom edge: for width 500 this is 125 + 31 + 15 = 171 px.
            int halfRoad = (roadImages[index].getWidth() >> 2) + (roadImages[index].getWidth() >> 4) + (roadImages[index].getWidth() >> 5);
            // The base colour is raised by 10 per component before use.
            int baseColor = packRgb(baseR + 10, baseG + 10, baseB + 10);
            int stripeColor = packRgb(stripeR, stripeG, stripeB);
            int lineColor = packRgb(lineR, lineG, lineB);
            int height = roadImages[index].getHeight();
            int width = roadImages[index].getWidth();
            System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~2");
            g.setColor(baseColor);
            g.fillRect(0, 0, width, height);
            decodeColor(baseColor);
            int red = redComponent;
            int green = greenComponent;
            int blue = blueComponent;
            System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~3");
            // Horizontal noise lines every 2 to 5 rows, each component shifted by -16..16 and
            // clamped to 0..255.
            for(int y = 0; y <= height; y += 2 + randomInt(3))
            {
                int r = red + (randomInt(32) - 16);
                int gr = green + (randomInt(32) - 16);
                int b = blue + (randomInt(32) - 16);
                if(r > 255)
                    r = 255;
                if(gr > 255)
                    gr = 255;
                if(b > 255)
                    b = 255;
                if(r < 0)
                    r = 0;
                if(gr < 0)
                    gr = 0;
                if(b < 0)
                    b = 0;
                g.setColor(r, gr, b);
                g.fillRect(0, y, width, 1);
            }

            int from = -halfRoad;
            int to = halfRoad;
            decodeColor(stripeColor);
            int stripeRed = redComponent;
            int stripeGreen = greenComponent;
            int stripeBlue = blueComponent;
            for(int x = from; x <= to; x++)
            {
                // Lines run from x / 16 off centre at the top to x off centre at the bottom, so
                // the road narrows toward the top. The shade, 50 - |x| / 2, brightens the middle
                // by up to 50 and darkens the sides, reaching -35 at x = 171.
                int shade = 50 - (absValue(x) >> 1);
                int r = stripeRed + (randomInt(16) - 8) + shade;
                int gr = stripeGreen + (randomInt(16) - 8) + shade;
                int b = stripeBlue + (randomInt(16) - 8) + shade;
                if(r > 255)
                    r = 255;
                if(gr > 255)
                    gr = 255;
                if(b > 255)
                    b = 255;
                if(r < 0)
                    r = 0;
                if(gr < 0)
                    gr = 0;
                if(b < 0)
                    b = 0;
                g.setColor(r, gr, b);
                g.drawLine((x >> 4) + (roadImages[index].getWidth() >> 1), 0, x + (roadImages[index].getWidth() >> 1), height);
            }

            g.setColor(lineColor);
            // 9 >> scaleShift lines per side, each reaching one pixel further out at the bottom,
            // form thick edge markings from near the centre at the top to halfRoad at the bottom.
            for(int n = 0; n < 9 >> scaleShift; n++)
            {
                g.drawLine((width >> 1) - (halfRoad >> 4), 0, (width >> 1) - halfRoad - n, height);
                g.drawLine((width >> 1) + (halfRoad >> 4), 0, (width >> 1) + halfRoad + n, height);
            }

        }
        catch(Exception exception)
        {
            System.out.println("start Road exception." + exception + "==" + roadImages[index] + "==" + g);
            return;
        }
        g = null;
    }

    /**
     * Advances the curve along curveTable, handles checkpoints and laps, and writes the next
     * segment's roadside event into the segmentData ring. It then draws the road strip by strip
     * from the farthest row to the nearest, with each row's sprite, plus the start lights and
     * auditoriaImage. s records how far the event step got and is printed with any exception.
     */
    private void drawRoadSides(Graphics g, int time)
    {
        String s = "";
        try
        {
            // Track position distance >> 2 splits into a segment number and a sub-step within
            // segmentGroups rows; the sub-step shifts which projection rows are sampled, so the
            // road scrolls smoothly between segments.
            int subSegment = (distance >> 2) % segmentGroups;
            int segment = (distance >> 2) / segmentGroups;
            int index = curveIndex;
            int startPos = curveTable[index++];
            int startCurve = curveTable[index++];
            int endPos = curveTable[index++];
            int endCurve = curveTable[index];
            int length = endPos - startPos;
            int curveDelta = endCurve - startCurve;
            int progress = distanceRemainder >> 2;
            // Linear interpolation between two curveTable pairs, each 200 units long: 100 units
            // into the pair from 1000 (curve 0) to 1200 (curve 60) gives curve 30.
            curve = startCurve + (curveDelta * progress) / length;
            if(progress >= length)
            {
                // Moves to the next pair and keeps the overshoot in distanceRemainder; the pair at
                // 10000 never becomes current, because the index goes back to 0 first.
                curveIndex += 2;
                distanceRemainder -= length << 2;
                if(curveIndex == curveTable.length - 2)
                    curveIndex = 0;
                int nextPos = curveTable[curveIndex];
                // Every table position divisible by 2000 is a checkpoint. In states 3 and 4 it
                // adds horizonY to countdownTimer, returns state 4 to 3 and, at position 0, counts
                // a lap; the third lap switches to state 5.
                if(nextPos % (10000 / eventDivisor) == 0 && (raceState == 3 || raceState == 4))
                {
                    countdownTimer += horizonY;
                    lastBumpTime = time;
                    bumpActive = true;
                    raceState = 3;
                    if(nextPos == 0)
                    {
                        lapArmed = true;
                        lapsDone++;
                        if(lapsDone == 3)
                        {
                            raceState = 5;
                            countdownTimer = 0;
                        }
                    }
                }
            }
            int prevY = 0;
            int prevLeft = 0;
            int prevRight = 0;
            // With the default 10 groups and divisor 5 this is (segment + 17) % 200, so it matches
            // a drawn row only while that value is below visibleSegments, near the start of each
            // 200-segment cycle.
            int sideSegment = (segment + 17) % (10000 / (segmentGroups * eventDivisor));
            // After three reads and a fourth in place, adding segmentGroups * 4 - 3 lands on the
            // start of the row segmentGroups further on, so each drawn segment uses every
            // segmentGroups-th row.
            int projectionStride = segmentGroups * 4 - 3;
            int projectionIndex = subSegment * 4;
            int current = segment;
            int spriteType = 0;
            int firstSegment = current;
            s = "0";
            // Runs once per new segment and fills the ring slot for segment current + 1 (mod 32).
            // It takes at most one eventTable triple per segment, and only when that triple's
            // segment number plus lapOffset * 500 is below current.
            if(current != lastSegment)
            {
                int marker = 0;
                String stage = "1";
                int side = 0;
                s = "2";
                int slot = ((current + 1) & 0x1f) * 4;
                // After a full pass through eventTable the index wraps, and lapOffset shifts later
                // events by another 500 segments.
                if(eventIndex > 0 && eventIndex % eventTable.length == 0)
                {
                    lapOffset++;
                    eventIndex = 0;
                }
                if(current > eventTable[eventIndex] + lapOffset * 500)
                {
                    s = "3";
                    segmentData[slot + 1] = eventTable[eventIndex + 2];
                    s = "4";
                    spriteType = eventTable[eventIndex + 1];
                    s = "5";
                    eventIndex += 3;
                }
                segmentData[slot] = spriteType;
                // The third field marks curves stronger than 20 either way with 666 and straighter
                // ones with 0.
                if(curve <= 20 && curve >= -20)
                    segmentData[slot + 2] = 0;
                else
                    segmentData[slot + 2] = 666;
                segmentData[slot + 3] = curve;
                lastSegment = current;
            }
            // Both branches draw the same shadeImage pair around x 30, so the shade appears unless
            // eventIndex is between 200 and 250 inclusive.
            if(eventIndex > 100 && eventIndex < 150 || eventIndex > 300 && eventIndex < 380)
            {
                g.drawImage(shadeImage, 30 + shadeImage.getWidth() / 2, roadY + shadeImage.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawImage(shadeImage, 30 - shadeImage.getWidth() / 2, roadY + shadeImage.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
            } else
            if(eventIndex < 200 || eventIndex > 250)
            {
                g.drawImage(shadeImage, 30 + shadeImage.getWidth() / 2, roadY + shadeImage.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawImage(shadeImage, 30 - shadeImage.getWidth() / 2, roadY + shadeImage.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // Row n = 0 is the farthest, and each step uses the next older segment, so a sprite
            // written at the far end moves one row nearer with each new segment.
            for(int n = 0; n < visibleSegments; n++)
            {
                int seg = current;
                current = seg - 1;
                // Ring slot of four ints for seg; masking with 0x1f cycles through 32 slots.
                int data = (seg & 0x1f) << 2;
                int type = segmentData[data++];
                int spriteOffset = segmentData[data++];
                data++;
                int segmentCurve = segmentData[data];
                int z = segmentProjection[projectionIndex++];
                // Row centre: the row's depth-squared multiplier times the curve stored for that
                // segment, shifted right by 8, plus the camera shift.
                int x = (segmentProjection[projectionIndex++] * segmentCurve >> 8) + cameraOffset;
                int stripe = segmentProjection[projectionIndex++];
                int scale = segmentProjection[projectionIndex];
                projectionIndex += projectionStride;
                int screenY = horizonScale / z + roadY;
                // Projects the road edges: world x is shifted left by 8 and divided by z, then
                // centred on carScreenX.
                int left = (x - roadHalfWidth << fixedShift) / z + carScreenX;
                int right = (x + roadHalfWidth << fixedShift) / z + carScreenX;
                // Each strip spans from the previous, farther row down to this one, and rows that
                // do not move down are skipped. drawTiled leaves a narrow clip, so the full clip
                // is restored before the side scenery.
                if(n > 0 && screenY > prevY)
                {
                    g.setColor(50, 50, 50);
                    // The texture top always lands at screen y 102 (prevY minus prevY - 102),
                    // centred between the previous row's edges, so each strip shows the texture
                    // rows behind it and follows the curve.
                    drawTiled(g, roadImages[stripe % 2], prevLeft + (prevRight - prevLeft) / 2, prevY, roadImages[0].getWidth(), screenY - prevY, 0, prevY - 102, Graphics.TOP | Graphics.HCENTER);
                    g.setClip(0, 0, canvas.getWidth(), canvas.getScreenHeight());
                    if(n == sideSegment)
                    {
                        if(nearSideVisible || lastSegment < 10)
                            drawTrees(g, prevLeft, prevRight, prevY);
                        if(nearSideVisible && prevRight < 155)
                            drawGuardRails(g, prevLeft, prevRight, prevY);
                        else
                            nearSideVisible = false;
                    }
                }
                prevY = screenY;
                prevLeft = left;
                prevRight = right;
                // Sprite types 1 to 4 and 6 pick the tyre, tree, red flag, yellow flag and fugu
                // sheets; the scale index chooses the size and source x, and the sprite's base
                // sits on the row.
                if(type == 1)
                {
                    int spriteX = ((x += spriteOffset) << fixedShift) / z + carScreenX;
                    drawSpriteRegion(g, tyreImage, spriteX, prevY, tyreSizes[scale][0], tyreSizes[scale][1], tyreOffsets[scale], 0, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if(type == 2)
                {
                    int spriteX = ((x += spriteOffset) << fixedShift) / z + carScreenX;
                    drawSpriteRegion(g, treeImage, spriteX, prevY, treeSizes[scale][0], treeSizes[scale][1], treeOffsets[scale], 0, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if(type == 3)
                {
                    int spriteX = ((x += spriteOffset) << fixedShift) / z + carScreenX;
                    drawSpriteRegion(g, redFlagImage, spriteX, prevY, flagSizes[scale][0], flagSizes[scale][1], flagOffsets[scale], 0, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if(type == 4)
                {
                    int spriteX = ((x += spriteOffset) << fixedShift) / z + carScreenX;
                    drawSpriteRegion(g, yellowFlagImage, spriteX, prevY, flagSizes[scale][0], flagSizes[scale][1], flagOffsets[scale], 0, Graphics.BOTTOM | Graphics.HCENTER);
                }
                if(type == 6)
                {
                    int spriteX = ((x + spriteOffset) << fixedShift) / z + carScreenX;
                    drawSpriteRegion(g, fuguImage, spriteX, prevY, fuguSizes[scale][0], fuguSizes[scale][1], fuguOffsets[scale], 0, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // While lastSegment is between 2 and 13, auditoriaImage is drawn at a fixed spot
                // that moves 1 px left per segment.
                if(firstSegment == lastSegment && lastSegment < 14 && lastSegment > 1)
                {
                    lightsState = 1;
                    g.drawImage(auditoriaImage, -17 - lastSegment, 130 - auditoriaImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else
                if(lightsState == 1)
                    lightsState = 2;
            }

            // Lights are 11 px apart; those with an index below startStage use startLights[0], the
            // rest startLights[1].
            if(startStage < 6)
            {
                int lightX = viewWidth / 2 - 30;
                int lightY = viewHeight / 2 - 5;
                lightY += 7;
                for(int n = 0; n < 5; n++)
                {
                    if(n >= startStage)
                        g.drawImage(startLights[1], lightX, lightY, Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(startLights[0], lightX, lightY, Graphics.TOP | Graphics.LEFT);
                    lightX += 11;
                }

                raceStartTime = System.currentTimeMillis();
            }
            // start graphics are no longer needed once the stands have scrolled past
            if(lightsState == 2)
            {
                startLights = null;
                guardRailImage = null;
                guardRailAltImage = null;
                auditoriaImage = null;
                lightsState = 3;
                System.gc();
            }
        }
        catch(Exception exception)
        {
            System.out.println(s + "!!!!!makeRoadSide Exception !!!!!!" + exception);
            return;
        }
    }

    /**
     * Copies a width x height cell at srcX, srcY from a sprite sheet, with no transform.
     */
    private static void drawSpriteRegion(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY, int anchor)
    {
        g.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
    }

    /**
     * Clips to the strip from x 0 to the texture width and draws the image shifted up by offsetY,
     * so only the strip's rows show; the clip stays set for the caller to reset.
     */
    private void drawTiled(Graphics g, Image image, int x, int y, int width, int height, int offsetX, int offsetY, 
            int anchor)
    {
        g.setClip(0, y, width, height);
        if(toggleFrame == 0)
            toggleFrame = 1;
        else
            toggleFrame = 0;
        g.drawImage(image, x - offsetX, y - offsetY, anchor);
    }

    /**
     * In states 3 and 4 it moves every rival, handles near contacts and draws the rivals in view;
     * the player's car and any smoke are drawn on every call.
     */
    private void drawCarsAndPlayer(Graphics g)
    {
        int count = rivalPositions.length;
        int position = distance >> 2;
        int range = visibleSegments * segmentGroups;
        int nearRange = 2 * segmentGroups;
        int hitRange = 3 * segmentGroups;
        // The step a rival is held to when the player blocks it, at least 1.
        int blockedStep = speed / 6;
        if(blockedStep == 0)
            blockedStep++;
        if(raceState == 3 || raceState == 4)
        {
            if(carFrameCounter++ > 2)
            {
                carFrameCounter = 0;
                if(carFrame < 8)
                    carFrame++;
            }
            // Rivals move carFrame units per frame on straights. On bends each track sets a fixed
            // step: track 0 uses 7 for |curve| 51..90 and 6 beyond that, track 1 uses 9 and 8, and
            // track 2 uses 10 and 9.
            int rivalStep = carFrame;
            if(trackType == 0)
            {
                if(curve <= 90 && curve >= -90)
                {
                    if(curve > 50 || curve < -50)
                        rivalStep = 7;
                } else
                {
                    rivalStep = 6;
                }
            } else
            if(trackType == 1)
            {
                if(curve <= 90 && curve >= -90)
                {
                    if(curve > 50 || curve < -50)
                        rivalStep = 9;
                } else
                {
                    rivalStep = 8;
                }
            } else
            if(trackType == 2)
                if(curve <= 90 && curve >= -90)
                {
                    if(curve > 50 || curve < -50)
                        rivalStep = 10;
                } else
                {
                    rivalStep = 9;
                }
            for(int rival = 0; rival < count; rival++)
            {
                int ahead = rivalPositions[rival] - position;
                int step = rivalStep;
                // Only rivals 0 to range - 1 units ahead are handled and drawn; the bound also
                // keeps ahead * 3 inside rivalProjection.
                if(ahead >= 0 && ahead < range)
                {
                    int offset = rivalOffsets[rival];
                    int gap = offset - lateralOffset;
                    // Within nearRange, an overlapping rival is held to blockedStep, and one 200
                    // to 400 units to the side is also pushed 70 further away. Between nearRange
                    // and hitRange the player loses 4 speed above 32 or 2 above 24, and if the
                    // rival is 200 to 400 units to the side the player is also pushed 70 away.
                    if(ahead < nearRange)
                    {
                        if(gap > -200 && gap < 200)
                            step = blockedStep;
                        else
                        if(gap > -400 && gap <= -200)
                        {
                            offset -= 70;
                            step = blockedStep;
                        } else
                        if(gap >= 200 && gap < 400)
                        {
                            offset += 70;
                            step = blockedStep;
                        }
                    } else
                    if(ahead >= nearRange && ahead < hitRange)
                        if(gap > -200 && gap < 200)
                        {
                            if(speed > 32)
                                speed -= 4;
                            else
                            if(speed > 24)
                                speed -= 2;
                        } else
                        if(gap > -400 && gap <= -200)
                        {
                            lateralOffset += 70;
                            if(speed > 32)
                                speed -= 4;
                            else
                            if(speed > 24)
                                speed -= 2;
                        } else
                        if(gap >= 200 && gap < 400)
                        {
                            lateralOffset -= 70;
                            if(speed > 32)
                                speed -= 4;
                            else
                            if(speed > 24)
                                speed -= 2;
                        }
                    // At plus or minus maxCarOffset the rival is clamped and its drift turned back
                    // inward, so it weaves across the road.
                    int drift = rivalLateralSpeeds[rival];
                    if(offset < -maxCarOffset)
                    {
                        offset = -maxCarOffset;
                        if(drift < 0)
                            drift = -drift;
                        rivalLateralSpeeds[rival] = drift;
                    }
                    if(offset > maxCarOffset)
                    {
                        offset = maxCarOffset;
                        if(drift > 0)
                            drift = -drift;
                        rivalLateralSpeeds[rival] = drift;
                    }
                    int newOffset = offset + drift;
                    rivalOffsets[rival] = newOffset;
                    // Near rows come first in rivalProjection, so ahead indexes it directly;
                    // rivals use the current curve rather than a per-segment one.
                    int projection = ahead * 3;
                    int z = rivalProjection[projection++];
                    int x = (rivalProjection[projection++] * curve >> 8) + cameraOffset + newOffset;
                    int scale = rivalProjection[projection];
                    int screenY = horizonScale / z + roadY;
                    int screenX = (x << fixedShift) / z + carScreenX;
                    int carType = rivalCarTypes[rival];
                    System.out.println("========inGamePaint===CarThing=====" + carType + "==" + scale);
                    int frameY = 0;
                    // carTypeB and carTypeC pick the second and third rows of the car sheet (24 px
                    // apart). Any other type uses the top row.
                    if(carType == carTypeB)
                        frameY = 24;
                    else
                    if(carType == carTypeC)
                        frameY = 48;
                    // Car images load on first use; if loading fails they stay null and loading is
                    // tried again on the next call.
                    if(carImage == null)
                        loadCarImages();
                    drawSpriteRegion(g, carImage, screenX, screenY, carSizes[scale][0], carSizes[scale][1], carOffsets[scale], frameY, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Rivals advance even when they are out of view, behind the player or far ahead.
                rivalPositions[rival] += step;
            }

        }
        if(myCarImage == null)
            loadCarImages();
        drawSpriteRegion(g, myCarImage, carScreenX, carY, steerFrameSizes[steerFrame][0], steerFrameSizes[steerFrame][1], steerFrameOffsets[steerFrame], 0, Graphics.BOTTOM | Graphics.HCENTER);
        // Smoke switches between two images every two frames, rises 0..7 px in a repeating cycle,
        // and sits 6 px to one side depending on steerFrame.
        if(skidState == 1)
        {
            int frame = smokeFrame >> 1 & 1;
            int rise = smokeFrame++ & 7;
            if(steerFrame == 1)
                g.drawImage(smokeImages[frame], carScreenX - 6, viewHeight - rise, Graphics.HCENTER | Graphics.VCENTER);
            else
                g.drawImage(smokeImages[frame], carScreenX + 6, viewHeight - rise, Graphics.HCENTER | Graphics.VCENTER);
        } else
        if(skidState == 2)
        {
            int frame = smokeFrame >> 1 & 1;
            int smokeY = viewHeight - (smokeFrame++ & 7);
            if(steerFrame == 0)
            {
                g.drawImage(smokeImages[frame], carScreenX, smokeY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(smokeImages[1 - frame], carScreenX - 28, smokeY, Graphics.HCENTER | Graphics.VCENTER);
            } else
            {
                g.drawImage(smokeImages[frame], carScreenX, smokeY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(smokeImages[1 - frame], carScreenX + 28, smokeY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Loads only the images still null and ignores any error.
     */
    private void loadCarImages()
    {
        try
        {
            if(myCarImage == null)
                myCarImage = Image.createImage("/mycar.png");
            if(carImage == null)
                carImage = Image.createImage("/car.png");
        }
        catch(Exception exception) { }
    }

    public final void render(Graphics g)
    {
        // The buffered scene is shown only after initialisation and on frames where update
        // rendered one.
        if(initPhase >= 3 && frameReady)
        {
            g.setColor(50, 150, 255);
            g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
            // Centres the buffer horizontally and aligns it with the bottom of the screen, over a
            // blue fill.
            int x = (getScreenWidth() - roadBuffer.getWidth()) / 2;
            int y = getScreenHeight() - roadBuffer.getHeight();
            g.drawImage(roadBuffer, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // The pause box is drawn whenever canvas.hasSavedGame is set, whatever the race state.
        if(canvas.hasSavedGame)
            drawPauseOverlay(g);
    }

    /**
     * Draws -PAUSE- in the screen centre over a black box with a 10 px margin on each side.
     */
    private void drawPauseOverlay(Graphics g)
    {
        g.setColor(0, 0, 0);
        g.fillRect((canvas.screenWidth - TextRenderer.textWidth("-PAUSE-")) / 2 - 10, (canvas.screenHeight >> 1) - 10, TextRenderer.textWidth("-PAUSE-") + 20, canvas.redFont.lineHeight + 20);
        canvas.drawText(1, g, "-PAUSE-", (canvas.screenWidth - TextRenderer.textWidth("-PAUSE-")) / 2, canvas.screenHeight >> 1);
    }

    /**
     * True once state 8 is reached, either after a non-winning result in state 6 or after a win
     * has been held for finishTimeout ms.
     */
    public final boolean isFinished()
    {
        return raceState == 8;
    }
}
