import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state lives in static fields, shared by every instance and thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static long baseTime = 0L;
    private static long savedTime;
    public static boolean[] flagTable;
    public static short[] frameCoords;
    public static short selectedValue;
    public static int loopCounter;
    public static int tickCount;
    public static int mode;
    public static int primaryResource;
    public static int secondaryResource;
    /**
     * Name of the standard MIDlet attribute that holds the application version.
     */
    public static String versionKey = "MIDlet-Version";
    /**
     * Three slots, all cleared when leaving screen 29.
     */
    public static BitmapFont[] adSprites = new BitmapFont[3];
    public static BitmapFont activePanel;
    public static int stateTimer;
    public static int stateCounter;
    public static String statusText;
    public static int screenState;
    public static int frameLimit;
    public static long pauseStart;
    public static long pauseDuration;
    public static boolean needsRedraw;
    public static boolean fadeIn;
    public static boolean dirty2;
    public static boolean dirty3;
    public static boolean needsRedraw2;
    public static boolean soundOn;
    public static int animPhase2;
    public static int keyState;
    public static int frameCount;
    public static int inputFlags;
    public static int counter;
    public static int gameMode;
    public static int hitCount;
    public static Object cachedBuffer;
    public static long lastInputTime;
    public static String titleText;
    public static String hintText;
    public static int listTop;
    public static int listBottom;
    public static int listCursor;
    public static int listSize;
    public static int scrollX;
    public static int scrollY;
    public static Object cachedData;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewLayer;
    public static BitmapFont backPanel;
    public static BitmapFont cursorSprite;
    public static short[] particleCoords;
    public static byte[] byteScratch;
    public static boolean pauseRequested;
    public static int zoomLevel;
    public static int alphaLevel;
    public static short[] cameraPos;
    public static int cameraX;
    public static int cameraY;
    public static int timerMax;
    public static int timerValue;
    public static int scrollOffset;
    public static int animSpeed;
    public static int fadeLevel;
    public static int fadeMax;
    public static int fadeBase;
    public static int fadeStep;
    public static int fadeTarget;
    public static Object cacheObject;
    public static int messageTimer;
    public static boolean messageVisible;
    public static int noticeIndex;
    public static int originX;
    public static int originY;
    public static int panelWidth;
    public static int panelHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static Image logoImage;
    public static byte[] dataBlockA;
    public static byte[] dataBlockB;
    public static byte[] dataBlockC;
    public static byte[] dataBlockD;
    public static Image[] fieldTileImages;
    public static Image[] tileImages;
    public static int tileColumns;
    public static int tileRows;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static BitmapFont menuBackground;
    public static BitmapFont playerMediumSprite;
    public static BitmapFont playerShortSprite;
    public static BitmapFont hoopSprite;
    public static BitmapFont ballSprite;
    public static BitmapFont flameSprite;
    public static BitmapFont hintText2;
    public static BitmapFont sparkSprite;
    public static BitmapFont hudBallsSprite;
    public static BitmapFont hudFrame;
    public static BitmapFont ballMeterSprite;
    public static BitmapFont dunkEffectSprite;
    public static BitmapFont fadeEffectSprite;
    public static BitmapFont breakerSparkSprite;
    public static BitmapFont fontLarge;
    public static BitmapFont panelSprite;
    public static BitmapFont portraitBoxSprite;
    public static BitmapFont ingameMsgSprite;
    public static BitmapFont iconLayer;
    public static BitmapFont arrowMarkerSprite;
    public static BitmapFont clockFont;
    public static BitmapFont scoreFont;
    public static BitmapFont labelFont;
    public static BitmapFont fontHeader;
    public static BitmapFont bodyFont;
    public static Image[] images;
    public static String infoText;
    public static String captionText;
    public static byte[] pendingScript;
    public static int pendingKind;
    public static int pendingCode;
    public static int pendingArg2;
    public static boolean gcPending;
    public static int resetA;
    public static int resetB;
    public static int menuDuration;
    public static short[] ballStates;
    /**
     * A permutation of 0 to 15: each value appears exactly once.
     */
    public static byte[] shuffleOrder = {7, 15, 3, 5, 2, 9, 14, 12, 13, 6, 10, 0, 1, 8, 11, 4};
    public static boolean pendingFlag;
    public static Object[] slotRecords;
    public static int slotCount;
    public static int slotIndex;
    public static String labelText1;
    public static String hintText3;
    public static String helpText;
    public static int helpIndex;
    public static int helpPageCount;
    public static String nameText;
    public static String counterText;
    public static int gameState;
    public static short[] hintCells;
    public static boolean pauseSelection;
    public static boolean aborted;
    public static Object[] entities;
    public static int spriteCount;
    public static int playerCount;
    public static int scrollIndex;
    public static int scrollMax;
    public static int scrollDelta;
    public static Object[] bufferA;
    public static Object[] ballObject;
    public static short[] ballData;
    public static int listMax;
    public static int selectedSlot;
    public static Object groupDataA;
    public static Object[] groupRecordsA;
    public static short[] groupValuesA;
    public static Object[] groupExtrasA;
    public static short[] groupOffsetsA;
    public static byte[] groupBytesA;
    public static Object groupDataB;
    public static Object[] groupRecordsB;
    public static short[] groupValuesB;
    public static Object[] groupExtrasB;
    public static short[] groupOffsetsB;
    public static byte[] groupBytesB;
    public static Object groupDataC;
    public static Object[] groupRecordsC;
    public static short[] groupValuesC;
    public static Object[] groupExtrasC;
    public static short[] groupOffsetsC;
    public static byte[] groupBytesC;
    public static int rowIndex;
    public static int clipEnabled;
    public static int columnIndex;
    public static int pageIndex;
    public static Object[] animFrames;
    public static int animFrameIndex;
    public static byte[] animSteps;
    public static boolean stepPending;
    public static boolean stepDone;
    public static boolean stepLocked;
    public static int stepCount;
    public static boolean[] flags;
    public static short[] menuValues;
    public static Object[] enemies;
    public static byte[] drawOrder;
    public static boolean firstRun;
    public static Object pendingObject;
    public static int markerX;
    public static int markerY;
    public static int markerState;
    public static Object[] overlayItems;
    public static Object[] overlayShapes;
    public static Object[] overlayFrames;
    public static boolean overlayVisible;
    public static Object[] duelPair;
    public static Object focusObject;
    public static Object activeActor;
    public static short lastX;
    public static short lastY;
    public static short lastZ;
    public static int targetX;
    public static int targetY;
    public static int targetWidth;
    public static int targetHeight;
    public static int targetSpeed;
    public static int targetTimer;
    public static short[] pathPoints;
    public static int[] scoreValues;
    public static byte roundIndex;
    public static long roundStartTime;
    public static int roundDuration;
    public static boolean roundOver;
    public static int roundCount;
    public static Object[] courtObjects;
    public static short[] courtData;
    public static int courtWidth;
    public static int courtHeight;
    public static int courtOffset;
    public static boolean courtReady;
    public static int shotPower;
    public static int shotAngle;
    public static String resultText;
    public static BitmapFont backLayer;
    public static BitmapFont bottomPanel;
    public static boolean showResults;
    public static int resultIndex;
    public static Object[] matchRecords;
    public static boolean recordsDirty;
    public static Object[] eventRecords;
    public static short eventCount;
    public static String teamLabel;
    public static Object[] timers;
    public static boolean timersActive;
    public static short[] pendingCounts;
    public static int highlightIndex;
    public static short[] highlightCells;
    public static int[] highlightCounts;
    public static Image barImage;
    public static Image[] barImages;
    public static Image[] barFillImages;
    public static int barLevel;
    public static boolean barVisible;
    public static int animationCount;
    public static Object[] animationTable;
    public static int animationIndex;
    public static int holdFrames;
    public static int colCount;
    public static short[] animationFrame;
    public static int animationTick;
    public static int animationTarget;
    public static String subtitleText;
    public static String footerText;
    public static String messageText;
    public static int messageIndex;
    public static int difficulty;
    public static boolean difficultyLocked;
    public static int difficultyStep;
    public static byte hintPhase;
    public static byte loadCounter;
    public static byte loadPhase;
    public static boolean loadDone;
    public static boolean exitRequested;
    public static long deadline;
    public static int fadeTimer;
    public static boolean clearRequested;
    public static int clearColor;
    public static int clearDelay;
    public static boolean backgroundDirty;
    public static int backgroundStep;
    public static short[] trailX;
    public static short[] trailY;
    public static int trailLength;
    public static int trailHead;
    public static Object[] effectPair;
    public static byte effectPhase;
    public static boolean effectActive;
    public static boolean timeoutActive;
    public static long timeoutStart;
    public static int transitionStep;
    public static int flashCount;
    public static int flashTimer;
    public static int clipLeft;
    public static int clipTop;
    public static int clipWidth;
    public static int clipHeight;
    public static int shapeIndex;
    public static boolean shapeVisible;
    public static int shapeStep;
    public static short[] currentShape;
    public static int clickState;
    public static long clickTime;
    public static int clickCount;
    public static long lastClickTime;
    public static boolean[] unlockedItems;
    public static boolean[] dtsSelected;
    public static boolean selectionChanged;
    public static BitmapFont bigIcon;
    public static int framesPerPeriod;
    public static int frameTally;
    public static long periodStart;
    public static int keyRepeatCount;
    public static int keyDelay;
    public static boolean longPress;
    public static int pressCount;
    public static boolean busyFlag;
    public static boolean inputLocked;
    public static int[] stepSizes = {8, 12, 4};
    public static boolean repaintPending;
    private static int selectedPage;
    public static boolean pausePending;
    public static int pauseSelect;
    private static int[] trackOrder = {16, 11, 10, 13, 14, 9, 8, 12, 1, 6, 4, 5, 3, 2, 17, 0};
    public static InputStream inputStream = null;
    private static Object[] trackData;
    public static Player[] playerArray;
    private static boolean[] trackLoaded;
    private static int currentTrackSlot;
    public static Graphics currentGraphics = null;
    public static Image bufferImage = null;
    public static int bufferCount = 0;
    /**
     * Volatile, so a write by one thread is seen by the others without locking.
     */
    private static volatile boolean running;
    public static BitmapFont logoSprite;
    public static BitmapFont fadeSprite;
    public static BitmapFont backgroundSprite;
    public static BitmapFont menuBgSprite;
    public static BitmapFont menuDecalSprite;
    public static BitmapFont cursorOverlay;
    public static BitmapFont menuFrameSprite;
    public static BitmapFont menuArrowSprite;
    public static BitmapFont menuTitleSprite;
    public static BitmapFont menuIconSprite;
    public static boolean soundEnabled = true;
    /**
     * -1 means no track is chosen yet; entering screen 1 sets it to 0.
     */
    public static int currentTrack = -1;
    public static ByteArrayInputStream[] trackStreams;
    public static Player currentPlayer;
    public static boolean musicPlaying = false;
    public static boolean musicPaused = false;
    public static boolean musicPending = false;
    public static String versionText;
    public static int versionNumber;
    public static int[] rowOffsets;
    public static byte[][] byteRows;
    public static byte[][][] byteTable;

    /**
     * Sets start-up values for the shared static state, then calls resetSession and resetTimers
     * last.
     */
    public static void onCreate() {
        gameState = 0;
        playerCount = 2;
        animFrames = new Object[4];

        int i, j;
        for (i = 0; i < 4; i++)
            animFrames[i] = new byte[8];

        byte[] row0 = (byte[]) animFrames[0];
        row0[0] = 90;
        row0[1] = 5;
        row0[2] = 5;
        row0[3] = 0;
        row0[4] = 0;
        row0[5] = 0;
        row0[6] = 0;
        row0[7] = 0;
        byte[] row1 = (byte[]) animFrames[1];
        row1[0] = 50;
        row1[1] = 5;
        row1[2] = 5;
        row1[3] = 10;
        row1[4] = 10;
        row1[5] = 20;
        row1[6] = 0;
        row1[7] = 0;
        byte[] row2 = (byte[]) animFrames[2];
        row2[0] = 20;
        row2[1] = 5;
        row2[2] = 5;
        row2[3] = 15;
        row2[4] = 15;
        row2[5] = 15;
        row2[6] = 25;
        row2[7] = 0;
        byte[] row3 = (byte[]) animFrames[3];
        row3[0] = 5;
        row3[1] = 5;
        row3[2] = 5;
        row3[3] = 10;
        row3[4] = 10;
        row3[5] = 20;
        row3[6] = 20;
        row3[7] = 25;

        // turn each row into running totals, stopping at the first zero
        for (i = 0; i < 4; ++i) {
            byte[] dst = (byte[]) animFrames[i];

            // Row 1 becomes 50, 55, 60, 70, 80, 100, 0, 0. Every row ends at 100, inside the
            // signed byte range. Zero entries are never added to, so trailing zeros stay zero.
            for (j = 1; j < 8; ++j) {
                if (dst[j] != 0)
                    dst[j] += dst[j - 1];
            }
        }

        animSteps = new byte[]{0, 38, 76, 115};
        entities = new Object[12];
        spriteCount = 12;
        selectedSlot = -1;
        timerMax = 220;
        scrollOffset = 16;
        animSpeed = 197;
        fadeLevel = 48;
        fadeMax = 57;
        // Addition binds tighter than the shift: (48 + 57) >> 1 = 52.
        fadeBase = fadeLevel + fadeMax >> 1;
        clipEnabled = 0;
        scoreValues = new int[2];
        enemies = new Object[4];
        effectPair = new Object[2];
        duelPair = new Object[2];
        particleCoords = new short[10];
        byteScratch = new byte[5];
        soundOn = false;
        needsRedraw2 = false;
        pendingObject = null;
        firstRun = true;
        markerX = 0;
        markerY = 0;
        panelWidth = 184;
        panelHeight = 232;
        // Integer division gives 184 / 8 = 23 and 232 / 8 = 29.
        cellWidth = panelWidth / 8;
        cellHeight = panelHeight / 8;
        pathPoints = new short[40];
        flags = new boolean[7];
        menuValues = new short[6];
        flagTable = new boolean[7];
        frameCoords = new short[6];
        // flags[0] and flags[6] stay false.
        flags[1] = true;
        flags[2] = true;
        flags[3] = true;
        flags[4] = true;
        flags[5] = true;
        menuValues[5] = 0;
        menuValues[0] = 0;
        // 24000 fits the signed short range, whose maximum is 32767.
        menuValues[4] = 24000;
        menuValues[2] = 11;
        menuValues[3] = 1;
        animationCount = 0;
        animationTable = null;
        animationIndex = 0;
        holdFrames = 0;
        colCount = 0;
        animationFrame = null;
        animationTick = 0;
        animationTarget = -1;
        messageIndex = 0;
        difficulty = -1;
        difficultyLocked = false;
        arrowMarkerSprite = null;
        fadeTimer = 0;
        clearRequested = false;
        backgroundDirty = false;
        backgroundStep = -1;
        trailX = null;
        trailY = null;
        trailLength = 0;
        effectPhase = 0;
        effectActive = false;
        exitRequested = false;
        deadline = 0L;
        timeoutActive = false;
        timeoutStart = 0L;
        transitionStep = -1;
        timers = new Object[2];

        for (i = 0; i < 2; ++i)
            timers[i] = new int[6];

        flashCount = 0;
        flashTimer = 0;
        clipLeft = -1;
        clipTop = -1;
        clipWidth = -1;
        clipHeight = -1;
        shapeIndex = 0;
        shapeVisible = false;
        shapeStep = 0;
        currentShape = null;
        clickState = 0;
        clickTime = 0L;
        clickCount = 0;
        lastClickTime = 0L;
        selectionChanged = false;
        busyFlag = false;
        inputLocked = false;
        pendingFlag = false;
        resetSession();
        resetTimers();
    }

    /**
     * Moves to nextState. When no script is queued, it first releases what the current screen
     * holds. Then it prepares the target, and finally parks the canvas in screen 9 with the target
     * in frameLimit, the argument in hitCount and the data in cachedBuffer.
     */
    public static void onEnter(int nextState, int arg, Object data) {
        titleText = null;
        hintText = null;
        // infoText is kept only when the next state is 11.
        if (nextState != 11)
            infoText = null;

        dirty3 = true;
        // The whole teardown runs only when no script is queued. Cases that break to this label
        // skip the shared release below. A plain break only leaves the switch.
        release:
        if (pendingScript == null) {
            switch (screenState) {
                case 2:
                    logoSprite = null;
                    fadeSprite = null;
                    backgroundSprite = null;
                    break release;

                case 3:
                    // Vib(mode) is skipped only when heading to 23 or 15.
                    if (nextState != 23 && nextState != 15)
                        Vib(mode);
                    break release;

                case 4:
                case 5:
                    unloadImages();
                    cameraPos = null;
                    images = null;
                    bigIcon = null;
                    System.gc();
                    break release;

                case 6:
                case 7:
                    // Screens 6 and 7 share these resources, so moving between them keeps them.
                    if (nextState != 6 && nextState != 7) {
                        selectedPage = 0;
                        labelText1 = null;
                        hintText3 = null;
                        helpText = null;
                        portraitBoxSprite = null;
                        unloadImages();
                        logoImage = null;
                        slotRecords = null;
                        fontLarge = null;
                        panelSprite = null;
                        entities[4] = null;
                    }
                    break release;

                case 8:
                    break;

                case 10:
                    nameText = null;
                    counterText = null;
                    break;

                case 11:
                case 24:
                    if (screenState == 24) {
                        images = null;
                        bigIcon = null;
                    }

                    if (screenState == 11) {
                        backLayer = null;
                        bottomPanel = null;
                        Vib(6);
                        Vib(10);

                        for (int i = 0; i < spriteCount; ++i)
                            entities[i] = null;

                        matchRecords = null;
                        // Ball states are dropped only on the way to 3, the same rule as in the
                        // shared release.
                        if (nextState == 3) {
                            ballStates = null;
                        }

                        // Going from 11 to 24 keeps fonts, texts and images for the next screen.
                        if (nextState != 24) {
                            fontLarge = null;
                            footerText = null;
                            subtitleText = null;
                            messageText = null;
                            cameraPos = null;
                            unloadImages();
                            unlockedItems = null;
                            dtsSelected = null;
                            bigIcon = null;
                        }

                        System.gc();
                    }
                    break release;

                case 12:
                    backLayer = null;
                    bottomPanel = null;
                    break release;

                case 29:
                    for (int i = 0; i < 3; ++i)
                        adSprites[i] = null;

                    activePanel = null;
                    logoSprite = null;
                    break release;

                default:
                    break release;
            }

            // screens 8 and 10 release everything below
            captionText = null;
            hintText2 = null;
            sparkSprite = null;
            drawOrder = null;
            hudBallsSprite = null;
            hudFrame = null;
            ballMeterSprite = null;
            dunkEffectSprite = null;
            breakerSparkSprite = null;
            playerMediumSprite = null;
            playerShortSprite = null;
            fadeEffectSprite = null;
            cursorSprite = null;
            backPanel = null;
            // Match records survive into 10, 25 and 18.
            if (nextState != 10 && nextState != 25 && nextState != 18)
                matchRecords = null;

            teamLabel = null;
            setCamera(0, 0);

            // Going into 25 or 18, only slots 0 to 7 are cleared, so slots 8 up to spriteCount (12
            // after onCreate) carry over. Any other target clears them all.
            for (int i = 0; i < spriteCount; ++i) {
                if (nextState != 25 && nextState != 18)
                    entities[i] = null;
                else if (i < 8)
                    entities[i] = null;
            }

            logoImage = null;
            unloadImages();
            bufferA = null;
            overlayItems = null;
            overlayShapes = null;
            overlayFrames = null;
            courtObjects = null;
            courtData = null;
            backLayer = null;
            cameraPos = null;
            GameLogic.setPrimary(null);
            GameLogic.setSecondary(null);
            focusObject = null;
            activeActor = null;
            duelPair[0] = null;
            duelPair[1] = null;
            eventRecords = null;
            cachedData = null;
            ballObject = null;
            ballData = null;
            drawOrder = null;
            arrowMarkerSprite = null;
            if (nextState == 3) {
                ballStates = null;
            }

            highlightCells = null;
            highlightCounts = null;
            barImage = null;
            barImages = null;
            barFillImages = null;
            pendingCounts = null;
            if (nextState != 25) {
                System.gc();
            }
        }

        menuDuration = 0;
        resetB = 0;
        resetA = 0;
        switch (nextState) {
            // This writes into the script already queued, so pendingScript must be non-null with
            // at least four bytes, the size case 27 allocates. Otherwise the indexing throws.
            case 1: {
                data = null;
                menuDuration = 11;
                currentTrack = 0;
                pendingScript[2] = 3;
                pendingScript[3] = 14;
                pendingCode = 14;
                primaryResource = mode == 4 ? 37 : 39;
                secondaryResource = mode == 4 ? 38 : 40;
                // load with the other mode active, then restore it
                int savedMode = mode;
                // Mode 4 loads as 3 and every other mode loads as 4. The two resource ids above
                // follow the caller's mode, which is put back right after.
                mode = mode == 4 ? 3 : 4;
                loadResources();
                mode = savedMode;
                break;
            }

            case 3:
                // The music keeps playing only when coming from screen 2. Data is kept, and
                // menuDuration stays 0, when coming from 23, 2 or 15.
                if (screenState != 2) {
                    stopMidi();
                }

                if (screenState != 23 && screenState != 2 && screenState != 15) {
                    data = null;
                    menuDuration = 3;
                }
                break;

            case 4:
            case 5:
                menuDuration = 3;
                data = null;
                break;

            case 6:
                // Coming from 4, or from 3 with arg 7, this becomes an entry to 7 with a one-byte
                // script holding 6. Coming back from 7 with no script keeps data and leaves
                // menuDuration at 0.
                if (screenState != 4 && (screenState != 3 || arg != 7)) {
                    if (screenState == 7 && pendingScript == null) {
                        break;
                    }
                    menuDuration = 5;
                    data = null;
                    break;
                }
                data = null;
                nextState = 7;
                pendingScript = new byte[1];
                pendingScript[0] = 6;
                pendingKind = 0;
                pendingCode = 6;
                pendingArg2 = arg;
                break;

            // Unless a script is already queued, entering 7 from any screen but 6 becomes an entry
            // to 6. A one-byte script holding 7 is queued, and the original arg goes to
            // pendingArg2.
            case 7:
                GameLogic.resetState();
                if (pendingScript != null) {
                    data = null;
                    break;
                }
                if (screenState != 6) {
                    data = null;
                    nextState = 6;
                    menuDuration = 5;
                    pendingScript = new byte[1];
                    pendingScript[0] = 7;
                    pendingKind = 0;
                    pendingCode = 7;
                    pendingArg2 = arg;
                }
                break;

            case 11:
                if (dtsSelected != null) {
                    int selected = -1;

                    for (int i = 0; i < 3; ++i)
                        if (dtsSelected[i]) {
                            selected = i;
                            break;
                        }

                    // Only the first of the three selected entries sets the level. With none
                    // selected, the level is left as it was. dtsSelected needs at least three
                    // entries.
                    if (selected != -1)
                        setLevel(selected);
                }

                data = null;
                menuDuration = 4;
                fadeIn = true;
                dirty2 = false;
                break;

            case 12:
            case 18:
                data = null;
                break;

            case 14:
                menuDuration = 1;
                break;

            case 25:
                data = null;
                pendingScript = new byte[1];
                pendingScript[0] = 11;
                pendingKind = 0;
                pendingCode = 11;
                break;

            // pendingCode is not set here, so it keeps its earlier value.
            case 27:
                pendingScript = new byte[4];
                pendingKind = 0;
                pendingScript[0] = 28;
                pendingScript[1] = 1;
                menuDuration = 1;
                break;

            default:
                break;
        }

        System.gc();
        // The previous screen goes to gameMode. While screenState is 9, paintFrame routes to
        // updateAndPaint.
        gameMode = screenState;
        screenState = 9;
        frameLimit = nextState;
        hitCount = arg;
        cachedBuffer = data;
        lastInputTime = 0L;
        gcPending = false;
        // transitionStep is reset only when no script is queued or the script code equals the
        // state actually entered. The redirects in cases 6 and 7 set a code that differs from the
        // new target, so they keep it.
        if (pendingScript == null || pendingCode == nextState) {
            transitionStep = -1;
        }
    }

    /**
     * Dispatches on screenState ranges. Values up to 5 (negatives included) go to paintScreen, and
     * 6, 7, 8 and 9 each have their own painter. Screens 13 and above, except 18, go to
     * drawScreen, while 10 to 12 and 18 go to renderFrame.
     */
    public static boolean paintFrame(Graphics graphics) {
        // What counter gathered since the previous paint becomes this frame's inputFlags. Clearing
        // it means each frame sees only what arrived after the last one.
        inputFlags = counter;
        counter = 0;
        // dirty3 is one-shot: a redraw request raised by onEnter is seen by exactly one frame.
        needsRedraw = dirty3;
        dirty3 = false;
        boolean result;
        if (screenState <= 5) {
            result = paintScreen(graphics);
        } else if (screenState <= 6) {
            result = paintSlotSelect(graphics);
        } else if (screenState <= 7) {
            result = paintPreview(graphics);
        } else if (screenState <= 8) {
            result = paintFrame2(graphics);
        } else if (screenState <= 9) {
            result = updateAndPaint(graphics);
        } else if (screenState > 12 && screenState != 18) {
            result = drawScreen(graphics);
        } else {
            result = renderFrame(graphics);
        }

        // On screen 8, a nonzero camera offset leaves a strip of the 176 by 220 screen uncovered,
        // which is filled black. The offset is then negated so the next frame uses the opposite
        // side. With cameraX = 3, this frame fills x 0 to 2 and the next fills x 173 to 175.
        if (screenState == 8 && (cameraX != 0 || cameraY != 0)) {
            graphics.setColor(0);
            if (cameraX > 0) {
                graphics.fillRect(0, 0, cameraX, 220);
            } else if (cameraX < 0) {
                graphics.fillRect(176 + cameraX, 0, -cameraX, 220);
            }

            if (cameraY > 0) {
                graphics.fillRect(0, 0, 176, cameraY);
            } else if (cameraY < 0) {
                graphics.fillRect(0, 220 + cameraY, 176, -cameraY);
            }

            cameraX = -cameraX;
            cameraY = -cameraY;
        }

        if (screenState != 9) {
            // On screen 8, outside gameStates 3, 5 and 6 and when not aborted, the iconLayer frame
            // is drawn instead of the bottom texts, except in gameStates 2 and 7.
            if (screenState == 8 && gameState != 3 && gameState != 5 && gameState != 6 && !aborted) {
                if (screenState == 8 && gameState != 2 && gameState != 7) {
                    graphics.setClip(0, 0, 176, 220);
                    iconLayer.drawFrame(graphics, 1, 1, 214, 0, 0, 0);
                }
            } else {
                boolean hasHint = hintText != null;
                boolean hasTitle = titleText != null;
                // The bottom texts are repainted only on a redraw request, in gameState 3, or
                // while aborted.
                if ((needsRedraw || gameState == 3 || aborted) && (hasHint || hasTitle)) {
                    // The 11-pixel strip at y 209 is cleared except on screens 7 and 29. When
                    // aborted, it is also left alone while clipEnabled is 2.
                    if (screenState != 29 && screenState != 7 && aborted && clipEnabled != 2
                            || !aborted && screenState != 7 && screenState != 29) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.fillRect(0, 209, 176, 11);
                    }

                    if (hasHint) {
                        // identity check against the literal, as set by the menu code
                        if (screenState == 29 && hintText == "a") {
                            graphics.setClip(0, 0, 176, 220);
                            iconLayer.drawFrame(graphics, 1, 1, 214, 0, 0, 0);
                        } else {
                            fontHeader.setStyle(2);
                            // Anchor 36 equals Graphics.BOTTOM | Graphics.LEFT, and 40 below
                            // equals BOTTOM | RIGHT. So the hint starts at x 2 and the title ends
                            // at x 174, both at y 218.
                            fontHeader.drawString(graphics, new String(hintText), 2, 218, 36);
                        }
                    }

                    if (hasTitle) {
                        fontHeader.setStyle(2);
                        fontHeader.drawString(graphics, new String(titleText), 174, 218, 40);
                    }
                }
            }
        }

        // frame counter, sampled every ten seconds
        if (needsRedraw2) {
            long now = System.currentTimeMillis();
            // framesPerPeriod counts frames over a ten-second window, so 150 means 15 frames per
            // second. periodStart starts at 0, so the first sampled frame closes a window at once.
            if (now - periodStart >= 10000L) {
                periodStart = now;
                framesPerPeriod = frameTally;
                frameTally = 0;
            }

            ++frameTally;
        }

        frameCount = animPhase2;
        return result;
    }
}
