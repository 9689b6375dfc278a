import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
    public static boolean backgroundPainted;
    public static boolean redrawRequested;
    public static boolean showFrameRate;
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
    public static int scrollOffset2;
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
    /**
     * A permutation of 0 to 15: each value appears exactly once.
     */
    public static byte[] shuffleOrder = {7, 15, 3, 5, 2, 9, 14, 12, 13, 6, 10, 0, 1, 8, 11, 4};
    public static boolean pendingFlag;
    public static Object[] slotRecords;
    public static int slotCount;
    public static int slotIndex;
    public static String labelText1;
    public static String heightText;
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
    public static Object[] jumpers;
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
    public static int stageCount;
    public static Object[] stageTable;
    public static int stageIndex;
    public static int stageWins;
    public static int stageLosses;
    public static short[] keptLineup;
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
     * Sets start-up values for the shared static state, then calls loadState and resetCounters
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
        scrollOffset2 = 16;
        animSpeed = 197;
        fadeLevel = 48;
        fadeMax = 57;
        // Addition binds tighter than the shift: (48 + 57) >> 1 = 52.
        fadeBase = fadeLevel + fadeMax >> 1;
        // Court scale (buildTileSets, hoop positions): half length and the depth scale of the boxes.
        bounceOffset = animSpeed;
        colorScaleV = fadeBase;
        clipEnabled = 0;
        scoreValues = new int[2];
        aiTables = new Object[4];
        courtTables = new Object[2];
        jumpers = new Object[2];
        particleCoords = new short[10];
        byteScratch = new byte[5];
        soundOn = false;
        showFrameRate = false;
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
        stageCount = 0;
        stageTable = null;
        stageIndex = 0;
        stageWins = 0;
        stageLosses = 0;
        keptLineup = null;
        maxStageIndex = 0;
        stagePlayed = -1;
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
        backgroundType = 0;
        showPointer = false;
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
        challengeData = null;
        clickState = 0;
        clickTime = 0L;
        clickCount = 0;
        lastClickTime = 0L;
        selectionChanged = false;
        busyFlag = false;
        inputLocked = false;
        pendingFlag = false;
        loadState();
        resetCounters();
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

        redrawRequested = true;
        // The whole teardown runs only when no script is queued. Cases that break to this label
        // skip the shared release below. A plain break only leaves the switch.
        release:
        if (pendingScript == null) {
            switch (screenState) {
                case 2:
                    firstLogoSprite = null;
                    secondLogoSprite = null;
                    splashSprite = null;
                    break release;

                case 3:
                    // Vib(mode) is skipped only when heading to 23 or 15.
                    if (nextState != 23 && nextState != 15)
                        onMidiFinished(mode);
                    break release;

                case 4:
                case 5:
                    unloadImages();
                    cameraPos = null;
                    images = null;
                    courtIconSprite = null;
                    System.gc();
                    break release;

                case 6:
                case 7:
                    // Screens 6 and 7 share these resources, so moving between them keeps them.
                    if (nextState != 6 && nextState != 7) {
                        savedView = 0;
                        labelText1 = null;
                        heightText = null;
                        helpText = null;
                        portraitBoxSprite = null;
                        unloadImages();
                        logoImage = null;
                        portraitActors = null;
                        portraitSprite = null;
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
                        courtIconSprite = null;
                    }

                    if (screenState == 11) {
                        backLayer = null;
                        bottomPanel = null;
                        onMidiFinished(6);
                        onMidiFinished(10);

                        for (int i = 0; i < spriteCount; ++i)
                            entities[i] = null;

                        playerStats = null;
                        // Ball states are dropped only on the way to 3, the same rule as in the
                        // shared release.
                        if (nextState == 3) {
                            playerChoices = null;
                        }

                        // Going from 11 to 24 keeps fonts, texts and images for the next screen.
                        if (nextState != 24) {
                            portraitSprite = null;
                            footerText = null;
                            subtitleText = null;
                            messageText = null;
                            cameraPos = null;
                            unloadImages();
                            unlockedCards = null;
                            dtsSelected = null;
                            courtIconSprite = null;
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

                    logo = null;
                    logoSprite = null;
                    break release;

                default:
                    break release;
            }

            // screens 8 and 10 release everything below
            teamNameText = null;
            hintText2 = null;
            sparkSprite = null;
            drawOrder = null;
            hudBallsSprite = null;
            hudSprite = null;
            ballMeterSprite = null;
            dunkEffectSprite = null;
            breakerSparkSprite = null;
            playerMediumSprite = null;
            playerShortSprite = null;
            fadeEffectSprite = null;
            playerTagSprite = null;
            gaugeSprite = null;
            // Match records survive into 10, 25 and 18.
            if (nextState != 10 && nextState != 25 && nextState != 18)
                playerStats = null;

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
            behaviorTable = null;
            actionTable = null;
            courtAreas = null;
            eventTable = null;
            replayFrames = null;
            replayInfo = null;
            backLayer = null;
            cameraPos = null;
            SpriteOps.select(null);
            SpriteOps.setSecondary(null);
            focusObject = null;
            activeActor = null;
            jumpers[0] = null;
            jumpers[1] = null;
            elementsPool = null;
            cachedData = null;
            ballObject = null;
            ballData = null;
            drawOrder = null;
            arrowMarkerSprite = null;
            if (nextState == 3) {
                playerChoices = null;
            }

            teamScores = null;
            teamTimes = null;
            scoreImage = null;
            energyBarImages = null;
            nameBarImages = null;
            pendingCounts = null;
            if (nextState != 25) {
                System.gc();
            }
        }

        loadSteps = 0;
        loadStep = 0;
        loadBase = 0;
        switch (nextState) {
            // This writes into the script already queued, so pendingScript must be non-null with
            // at least four bytes, the size case 27 allocates. Otherwise the indexing throws.
            case 1: {
                data = null;
                loadSteps = 11;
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
                // loadSteps stays 0, when coming from 23, 2 or 15.
                if (screenState != 2) {
                    stopMidi();
                }

                if (screenState != 23 && screenState != 2 && screenState != 15) {
                    data = null;
                    loadSteps = 3;
                }
                break;

            case 4:
            case 5:
                loadSteps = 3;
                data = null;
                break;

            case 6:
                // Coming from 4, or from 3 with arg 7, this becomes an entry to 7 with a one-byte
                // script holding 6. Coming back from 7 with no script keeps data and leaves
                // loadSteps at 0.
                if (screenState != 4 && (screenState != 3 || arg != 7)) {
                    if (screenState == 7 && pendingScript == null) {
                        break;
                    }
                    loadSteps = 5;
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
                SpriteOps.resetState();
                if (pendingScript != null) {
                    data = null;
                    break;
                }
                if (screenState != 6) {
                    data = null;
                    nextState = 6;
                    loadSteps = 5;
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
                    if (selected != -1) {
                        setLevel(selected);
                        saveState();
                    }
                }

                data = null;
                loadSteps = 4;
                fadeIn = true;
                backgroundPainted = false;
                break;

            case 12:
            case 18:
                data = null;
                break;

            case 14:
                loadSteps = 1;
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
                loadSteps = 1;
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
     * renderFrame, while 10 to 12 and 18 go to handleScreen.
     */
    public static boolean paintFrame(Graphics graphics) {
        // What counter gathered since the previous paint becomes this frame's inputFlags. Clearing
        // it means each frame sees only what arrived after the last one.
        inputFlags = counter;
        counter = 0;
        // redrawRequested is one-shot: a redraw request raised by onEnter is seen by exactly one frame.
        needsRedraw = redrawRequested;
        redrawRequested = false;
        boolean result;
        if (screenState <= 5) {
            result = paintScreen(graphics);
        } else if (screenState <= 6) {
            result = paintSlotSelect(graphics);
        } else if (screenState <= 7) {
            result = paintPreview(graphics);
        } else if (screenState <= 8) {
            result = paintState(graphics);
        } else if (screenState <= 9) {
            result = updateAndPaint(graphics);
        } else if (screenState > 12 && screenState != 18) {
            result = renderFrame(graphics);
        } else {
            result = handleScreen(graphics);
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
            // On screen 8, outside gameState 3, 5 and 6 and when not aborted, the iconLayer frame
            // is drawn instead of the bottom texts, except in gameState 2 and 7.
            if (screenState == 8 && gameState != 3 && gameState != 5 && gameState != 6 && !aborted) {
                if (screenState == 8 && gameState != 2 && gameState != 7) {
                    graphics.setClip(0, 0, 176, 220);
                    iconLayer.drawSpriteFrame(graphics, 1, 1, 214, 0, 0, 0);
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
                            iconLayer.drawSpriteFrame(graphics, 1, 1, 214, 0, 0, 0);
                        } else {
                            fontHeader.setPaletteIndex(2);
                            // Anchor 36 equals Graphics.BOTTOM | Graphics.LEFT, and 40 below
                            // equals BOTTOM | RIGHT. So the hint starts at x 2 and the title ends
                            // at x 174, both at y 218.
                            fontHeader.drawString(graphics, new String(hintText), 2, 218, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }

                    if (hasTitle) {
                        fontHeader.setPaletteIndex(2);
                        fontHeader.drawString(graphics, new String(titleText), 174, 218, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            }
        }

        // frame counter, sampled every ten seconds
        if (showFrameRate) {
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

        frameCount = keysHeld;
        return result;
    }
   public static short[] dataTable;
   public static short cursorShort;
   public static int cachedIndex;
   public static int iconAIndex;
   public static int iconBIndex;
   public static int gameSpeed;
   public static long currentTime;
   public static long cachedTime;
   public static int selectedIndex;
   public static int scrollOffset;
   public static boolean stateFlag;
   public static int menuLayout;
   public static int bonusCount;
   public static Object[] menuItems;
   public static int scrollSpeed;
   public static Object[] aiTables;
   public static byte textIndex;
   public static short[] aiTable;
   public static int frameSetIndex;
   public static int animTick;
   public static int choiceIndex;
   public static BitmapFont splashSprite;

   /**
    * Screen 2 is the splash with the ticker bar, 3 the main menu, and 4 and 5 the choice screens.
    * Only screen 5 takes choice and settings input. scrollOffset is the phase of the current
    * screen.
    */
   public static boolean paintScreen(Graphics g) {
      switch(screenState) {
      case 2: {
         splashSprite.drawSpriteFrame(g, 0, 0, 0, 0, 0, 0);
         // Blinks: drawn for the first 500 of every 1024 time units.
         if((currentTime & 1023L) < 500L) {
            clockFont.setSpacing(-1);
            clockFont.setLineGap(0);
            clockFont.drawString(g, getModuleText(3, 36), 88, 110, Graphics.VCENTER | Graphics.HCENTER);
         }

         int barHeight = 16;
         if(scrollOffset == 0) {
            // white bar opening
            int y2 = (barHeight - 1) * scrollX / 3 + 1;
            g.setColor(16777215);
            // The bar is centred on y 187.
            g.fillRect(0, 187 - (y2 >> 1), 176, y2);
            ++scrollX;
            if(scrollX == 3) {
               scrollOffset = 1;
               scrollX = 0;
            }
         } else if(scrollOffset == 3) {
            // white bar closing
            int y2 = (1 - barHeight) * scrollX / 3 + barHeight;
            g.setColor(16777215);
            g.fillRect(0, 187 - (y2 >> 1), 176, y2);
            ++scrollX;
            if(scrollX == 3) {
               scrollOffset = 4;
               scrollX = 0;
            }
         } else if(scrollOffset == 1) {
            g.setColor(16777215);
            g.fillRect(0, 187 - (barHeight >> 1), 176, barHeight);
            String iconBText;
            if(flags[0]) {
               iconBText = getModuleText(3, primaryResource);
            } else {
               iconBText = getModuleText(3, secondaryResource);
            }

            clockFont.setSpacing(-1);
            clockFont.setPaletteIndex(4);
            clockFont.setLineGap(0);
            int moduleWidth = clockFont.measureWidth(iconBText);
            // scrolling ticker text
            clockFont.drawString(g, iconBText, 176 - scrollX, 187, Graphics.VCENTER | Graphics.LEFT);
            // The text scrolls 3 px per frame until all of it has left the left edge, then the bar
            // closes.
            scrollX += 3;
            if(scrollX > moduleWidth + 176) {
               scrollX = 0;
               scrollOffset = 3;
            }
         }

         if((inputFlags & 32) != 0) {
            onEnter(3, -1, null);
         }
         break;
      }
      case 3:
         g.setColor(0);
         g.fillRect(0, 0, 176, 220);
         paintMenuBackground(g);
         if(menuDecalSprite == null) {
            // The decal is loaded once and kept. releaseAssetArchive runs only after readAssetRecord
            // has taken the sprite data, so this order must stay.
            readAssetArchive("/d14", true);
            menuDecalSprite = new BitmapFont("spriteMenuDecal1");
            menuDecalSprite.load(readAssetRecord(1, false), 0);
            releaseAssetArchive();
            menuDecalSprite.buildImages(0, 0, -1, -1);
            menuDecalSprite.pixelData = null;
            System.gc();
         }

         menuDecalSprite.drawSpriteFrame(g, 0, 145, 109, 0, 0, 0);
         drawMenu(g, false);
         needsRedraw = true;
         break;
      case 4:
      case 5: {
         if(needsRedraw) {
            difficulty2 = 6;
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 15, 176, 65);
            g.drawImage(images[choiceIndex], 0, 42, 0);
            g.setClip(0, 0, 176, 42);
            paintMenuBackground(g);
            g.setClip(0, 42, 0, 58);
            paintMenuBackground(g);
            int rightEdge = 176;
            g.setClip(rightEdge, 42, 176 - rightEdge, 58);
            paintMenuBackground(g);
            int bottomTop = 100;
            g.setClip(0, bottomTop, 176, 220 - bottomTop - 11);
            paintMenuBackground(g);
         }

         g.setColor(0);
         g.setClip(0, 0, 176, 220);
         g.fillRect(0, 34, 176, 8);
         g.fillRect(0, 100, 176, 20);
         courtIconSprite.drawGlyph(g, choiceIndex, scrollX, 14, 0);
         // slide the image in and slow it down
         if(scrollX > 94) {
            scrollX -= scrollSpeed;
            if(scrollSpeed > 1) {
               scrollSpeed -= 3;
            }

            if(scrollSpeed < 1) {
               scrollSpeed = 1;
            }

            redrawRequested = true;
         }

         if(scrollX < 94) {
            scrollX = 94;
         }

         int headerIndex = -1;
         switch(choiceIndex) {
         case 0:
            headerIndex = 1;
            break;
         case 1:
            headerIndex = 2;
            break;
         case 2:
            headerIndex = 3;
            break;
         default:
            break;
         }

         fontHeader.setClip(-1, -1);
         int headerWidth = fontHeader.measureWidth(getModuleText(6, headerIndex));
         fontHeader.setLineGap(0);
         fontHeader.drawString(g, getModuleText(6, headerIndex), 88, 110, Graphics.VCENTER | Graphics.HCENTER);
         String hintStatus = null;
         // While isTierUnlocked is true for the choice, confirming cannot start a match; this
         // status line is shown instead of the hint.
         if(isTierUnlocked(choiceIndex) && screenState == 5) {
            hintStatus = getModuleText(3, 83);
            hintText = null;
         } else {
            hintText = getModuleText(3, 0);
         }

         if(hintStatus != null) {
            clockFont.drawString(g, hintStatus, 88, 86, Graphics.VCENTER | Graphics.HCENTER);
         }

         int y = 135;
         int itemH = 10;
         bodyFont.drawString(g, getModuleText(6, 5), 6, 5, Graphics.TOP | Graphics.LEFT);
         int itemTotalW = paintMenuItems(g, 135, itemH);
         int menuCenterX = 140;
         if(screenState == 5) {
            g.setClip(0, 0, 176, 220);
            int arrowY;
            int leftX;
            int rightX;
            if(scrollOffset == 0) {
               // bouncing arrows around the header
               arrowY = 107;
               int baseLeft = 84 - (headerWidth >> 1);
               int baseRight = 92 + (headerWidth >> 1);
               // This equals animTick % 4. Together with the branch below the arrows swing out by
               // 0,1,2,3,4,3,2,1 px over 8 frames.
               int bounce = animTick % 4 * 4 / 4;
               if(animTick % 8 >= 4) {
                  leftX = baseLeft - (4 - bounce);
                  rightX = baseRight + (4 - bounce);
               } else {
                  leftX = baseLeft - bounce;
                  rightX = baseRight + bounce;
               }

               ++animTick;
            } else {
               // arrows around the selected menu item
               arrowY = y + selectedIndex * itemH;
               // Rounds the width up to even so both arrows sit the same distance from centre;
               // e.g. width 37 gives 38, left x 118, right x 163.
               int evenWidth = itemTotalW + itemTotalW % 2;
               leftX = menuCenterX - (evenWidth >> 1) - 4 + 1;
               rightX = menuCenterX + (evenWidth >> 1) + 4;
            }

            iconLayer.drawSpriteFrame(g, 2, leftX, arrowY, 0, 0, 0);
            iconLayer.drawSpriteFrame(g, 3, rightX, arrowY, 0, 0, 0);
         }

         boolean startMatch = false;
         if(screenState == 5) {
            if(scrollOffset == 0) {
               // The choice list has 3 entries and choiceIndex follows the cursor. Moving it
               // restarts the slide-in from the right edge.
               int nav = handleNavigation(3, 16400, 32832, true);
               choiceIndex = selectedIndex;
               if(nav == 1 || nav == 2) {
                  scrollX = 176;
                  scrollSpeed = 26;
                  redrawRequested = true;
               }

               if((inputFlags & 262144) != 0) {
                  onEnter(3, -1, null);
               } else if((inputFlags & 196640) != 0 && !isTierUnlocked(choiceIndex)) {
                  scrollOffset = 1;
                  selectedIndex = 0;
                  redrawRequested = true;
               }
            } else {
               handleNavigation(6, 4100, 8448, true);
               // 49232 is 16400 | 32832, so any left or right press edits the value of the
               // selected row.
               if((inputFlags & 49232) != 0) {
                  if(selectedIndex == 1) {
                     int oppRight = -1;
                     if((inputFlags & 49232) != 0) {
                        // Switching the mode in menuValues[1] between 0 and 1 swaps menuValues[2]
                        // with cursorShort, so each mode keeps its own last value.
                        switch(menuValues[1]) {
                        case 0:
                        case 1: {
                           short swap = cursorShort;
                           cursorShort = menuValues[2];
                           menuValues[2] = swap;
                           if(menuValues[1] == 0) {
                              oppRight = 1;
                              break;
                           }

                           oppRight = 0;
                           break;
                        }
                        default:
                           break;
                        }

                        menuValues[1] = (short)oppRight;
                     }
                  } else if(selectedIndex == 2) {
                     int oppRight = -1;
                     // Left steps back through 11, 15, 21 in mode 0 or 3, 5, 7 in mode 1. A value
                     // outside the cycle resets to 11 or 3.
                     if((inputFlags & 16400) != 0) {
                        if(menuValues[1] == 0) {
                           switch(menuValues[2]) {
                           case 11:
                              oppRight = 21;
                              break;
                           case 15:
                              oppRight = 11;
                              break;
                           case 21:
                              oppRight = 15;
                              break;
                           default:
                              oppRight = 11;
                              break;
                           }
                        } else {
                           switch(menuValues[2]) {
                           case 3:
                              oppRight = 7;
                              break;
                           case 5:
                              oppRight = 3;
                              break;
                           case 7:
                              oppRight = 5;
                              break;
                           default:
                              oppRight = 3;
                              break;
                           }
                        }
                     } else if((inputFlags & 32832) != 0) {
                        if(menuValues[1] == 0) {
                           switch(menuValues[2]) {
                           case 11:
                              oppRight = 15;
                              break;
                           case 15:
                              oppRight = 21;
                              break;
                           case 21:
                              oppRight = 11;
                              break;
                           default:
                              oppRight = 11;
                              break;
                           }
                        } else {
                           switch(menuValues[2]) {
                           case 3:
                              oppRight = 5;
                              break;
                           case 5:
                              oppRight = 7;
                              break;
                           case 7:
                              oppRight = 3;
                              break;
                           default:
                              oppRight = 3;
                              break;
                           }
                        }
                     }

                     menuValues[2] = (short)oppRight;
                  } else {
                     boolean oppLeft = false;
                     int oppRight = -1;
                     int oppL = -1;
                     int toggleCase = -1;
                     // Rows 0 and 3 edit menuValues[0] in 0..2 and menuValues[3] in 1..2. Rows 4
                     // and 5 toggle flags[2] and flags[3]. toggleCase is the lower bound and oppL
                     // the upper.
                     switch(selectedIndex) {
                     case 0:
                        oppRight = 0;
                        oppL = 2;
                        toggleCase = 0;
                        break;
                     case 3:
                        oppRight = 3;
                        oppL = 2;
                        toggleCase = 1;
                        break;
                     case 4:
                        oppLeft = true;
                        oppRight = 2;
                        break;
                     case 5:
                        oppLeft = true;
                        oppRight = 3;
                        break;
                     default:
                        break;
                     }

                     if(oppLeft) {
                        flags[oppRight] = !flags[oppRight];
                     } else if((inputFlags & 16400) != 0) {
                        // Values wrap at both ends; e.g. row 0 at 0 with left becomes 2.
                        --menuValues[oppRight];
                        if(menuValues[oppRight] < toggleCase) {
                           menuValues[oppRight] = (short)oppL;
                        }
                     } else {
                        ++menuValues[oppRight];
                        if(menuValues[oppRight] > oppL) {
                           menuValues[oppRight] = (short)toggleCase;
                        }
                     }
                  }

                  redrawRequested = true;
               }

               // Leaving the settings puts the cursor back on the current choice.
               if((inputFlags & 262144) != 0) {
                  scrollOffset = 0;
                  redrawRequested = true;
                  selectedIndex = choiceIndex;
               } else if((inputFlags & 196640) != 0 && !isTierUnlocked(choiceIndex)) {
                  startMatch = true;
               }
            }
         } else if((inputFlags & 262144) != 0) {
            onEnter(3, -1, null);
         } else if((inputFlags & 196640) != 0 && !isTierUnlocked(choiceIndex)) {
            startMatch = true;
         }

         if(startMatch) {
            if(difficulty != 2) {
               setAiLevel(menuValues[0]);
            }

            // In difficulty 2 the rows are reset and the break skips onEnter, so the screen
            // stays where it is.
            if(difficulty == 2) {
               resetRows();
               break;
            }

            onEnter(6, -1, null);
         }
         break;
      }
      default:
         break;
      }

      return true;
   }

   /**
    * Picks characters into playerChoices (-1 marks a free slot) from a 16-card carousel centred on
    * selectedIndex.
    */
   public static boolean paintSlotSelect(Graphics g) {
      int countJ;
      // countJ counts the filled slots, which sit at the front of playerChoices and end at the first
      // -1.
      for(countJ = 0; countJ < playerCount && playerChoices[countJ] != -1; ++countJ) {
      }

      int i = handleNavigation(16, 16400, 32832, false);
      boolean changeValue = false;
      // The first frame after lastInputTime is zero forces i to at least 3, so it is neither 1, 2
      // nor 4. No scroll or pick can start on that frame, and changeValue makes the stat texts get
      // built once.
      if(lastInputTime == 0L) {
         lastInputTime = currentTime;
         i |= 3;
         changeValue = true;
      }

      byte[] opponentPair = (byte[])stageTable[stageIndex];
      int current = selectedIndex;
      // Cards that cannot be picked: in difficulty 2 the two opponents named in opponentPair[2]
      // and [3], or any index for which isKeyAllowed is true.
      boolean isSpecialSelected = difficulty == 2 && (opponentPair[2] == current || opponentPair[3] == current) || isKeyAllowed(current);

      boolean selectedUsed;
      int moveSpeed;
      if(scrollSpeed == 0) {
         // Navigation result 1 starts a rightward scroll that ends on the previous card, and 2 a
         // leftward one that ends on the next. Result 4 picks or unpicks the centred card.
         if((i & 3) != 0) {
            if(i == 1) {
               scrollSpeed = 20;
            } else if(i == 2) {
               scrollSpeed = -20;
            }
         } else if(i == 4 && !isSpecialSelected) {
            needsRedraw = true;
            selectedUsed = false;

            for(moveSpeed = 0; moveSpeed < playerCount; ++moveSpeed) {
               // An already picked card is unpicked by shifting the later slots one place toward
               // the front.
               if(playerChoices[moveSpeed] == selectedIndex) {
                  // deselect: shift the following slots down
                  for(int i2 = moveSpeed + 1; i2 < playerCount; ++i2) {
                     playerChoices[i2 - 1] = playerChoices[i2];
                  }

                  selectedUsed = true;
                  countJ = 0;
                  break;
               }
            }

            if(!selectedUsed) {
               for(moveSpeed = 0; moveSpeed < playerCount; ++moveSpeed) {
                  if(playerChoices[moveSpeed] == -1) {
                     playerChoices[moveSpeed] = (short)selectedIndex;
                     break;
                  }
               }

               // countJ was counted before this pick was stored, so countJ == playerCount - 1
               // means this pick filled the last free slot.
               if(countJ == playerCount - 1) {
                  if(difficulty == 2) {
                     onEnter(7, -1, null);
                  } else {
                     startGame(8, playerChoices);
                  }

                  return true;
               }

               // After a pick that leaves slots free, the carousel moves on to the next card by
               // itself.
               scrollSpeed = -20;
            }
         }
      } else {
         // At 20 px per frame the carousel needs 5 frames to reach +/-100. Only then does
         // selectedIndex step, wrapping within 0..15.
         scrollX += scrollSpeed;
         if(scrollX <= -100) {
            scrollX = 0;
            scrollSpeed = 0;
            selectedUsed = false;

            for(moveSpeed = 0; moveSpeed < playerCount; ++moveSpeed) {
               if(playerChoices[moveSpeed] == selectedIndex) {
                  selectedUsed = true;
                  break;
               }
            }

            ++selectedIndex;
            if(selectedIndex >= 16) {
               selectedIndex = 0;
            }

            for(moveSpeed = 0; moveSpeed < playerCount; ++moveSpeed) {
               if(playerChoices[moveSpeed] == selectedIndex) {
                  selectedUsed = true;
                  break;
               }
            }

            changeValue = true;
         } else if(scrollX >= 100) {
            scrollX = 0;
            scrollSpeed = 0;
            selectedUsed = false;

            for(moveSpeed = 0; moveSpeed < playerCount; ++moveSpeed) {
               if(playerChoices[moveSpeed] == selectedIndex) {
                  selectedUsed = true;
                  break;
               }
            }

            --selectedIndex;
            if(selectedIndex < 0) {
               selectedIndex = 15;
            }

            for(moveSpeed = 0; moveSpeed < playerCount; ++moveSpeed) {
               if(playerChoices[moveSpeed] == selectedIndex) {
                  selectedUsed = true;
                  break;
               }
            }

            changeValue = true;
         }
      }

      g.setClip(0, 0, 176, 220);
      paintMenuBackground(g);
      // Stats of the centred card. Indices 13-17, 31 and 32 are read below.
      short[] playerLocal = (short[])((Object[])((Object[])portraitActors[selectedIndex])[3])[0];
      needsRedraw = true;
      if(changeValue) {
         // height in feet and inches
         int feet = playerLocal[16] / 12;
         int inches = playerLocal[16] % 12;
         heightText = new StringBuffer().append(getModuleText(5, 51)).append(Integer.toString(feet)).append("'").append(Integer.toString(inches)).append("\"").toString();
         helpText = new StringBuffer().append(getModuleText(5, 50)).append(Integer.toString(playerLocal[17])).toString();
      }

      int i2 = 136;
      moveSpeed = getLineHeight(g, 2);
      clockFont.setLineGap(1);
      clockFont.setSpacing(-1);
      clockFont.drawString(g, getModuleText(5, playerLocal[13]), 14, i2, Graphics.TOP | Graphics.LEFT);
      clockFont.setLineGap(0);
      i2 += moveSpeed + 1;
      clockFont.drawString(g, getModuleText(5, playerLocal[14]), 14, i2, Graphics.TOP | Graphics.LEFT);
      i2 += moveSpeed;
      clockFont.drawString(g, new StringBuffer().append(labelText1).append(getModuleText(5, playerLocal[15])).toString(), 14, i2, Graphics.TOP | Graphics.LEFT);
      i2 += moveSpeed;
      clockFont.drawString(g, new StringBuffer().append(heightText).append(", ").append(helpText).toString(), 14, i2, Graphics.TOP | Graphics.LEFT);
      i2 += moveSpeed;
      clockFont.drawString(g, new StringBuffer().append(getModuleText(5, 52)).append(getModuleText(5, playerLocal[31])).toString(), 14, i2, Graphics.TOP | Graphics.LEFT);
      clockFont.drawString(g, new StringBuffer().append(getModuleText(5, 53)).append(getModuleText(5, playerLocal[32])).toString(), 14, i2 + moveSpeed, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 176, 220);
      hintText = null;

      int countI;
      for(countI = 0; countI < playerCount; ++countI) {
         if(playerChoices[countI] == selectedIndex) {
            hintText = getModuleText(3, 1);
         }
      }

      if(hintText == null && !isSpecialSelected) {
         hintText = getModuleText(3, 0);
      }

      if(scrollSpeed != 0) {
         g.setClip(0, 0, 176, 220);
         flameSprite.drawAnimated(g, 0, 63, 119);
         int speed;
         if(scrollX < 0) {
            speed = 5;
         } else {
            speed = -1;
         }

         // Picks the card entering from off screen: slot 5 (selectedIndex + 3) when moving left,
         // slot -1 (selectedIndex - 3) when moving right. Java's % can be negative, hence the +16;
         // e.g. selectedIndex 0 moving right gives -3 % 16 = -3, then 13.
         int incoming = (selectedIndex - 2 + speed) % 16;
         if(incoming < 0) {
            incoming += 16;
         }

         drawCharacterCard(g, incoming, speed, scrollX, false, countJ);
      }

      // outer cards: slots 0,4 then 1,3
      for(countI = 0; countI < 2; ++countI) {
         int pass = 0;
         int slot = countI;
         while(pass < 2) {
            int index = selectedIndex - 2 + slot;
            if(index < 0) {
               index += 16;
            }

            index %= 16;
            boolean p2Selected = false;

            for(int count = 0; count < playerCount; ++count) {
               if(playerChoices[count] == index) {
                  p2Selected = true;
               }
            }

            drawCharacterCard(g, index, slot, scrollX, p2Selected, countJ);
            ++pass;
            // For countI 0 this gives 4, for countI 1 it gives 3.
            slot = 5 - countI - 1;
         }
      }

      if(scrollSpeed == 0) {
         g.setClip(0, 0, 176, 220);
         flameSprite.drawAnimated(g, 0, 63, 119);
         int bounce;
         // Gives offsets 0,1,2,3,4,3,2,1 over each 8-frame cycle.
         if((animTick & 7) < 4) {
            bounce = animTick & 3;
         } else {
            bounce = 4 - (animTick & 3);
         }

         iconLayer.drawSpriteFrame(g, 3, 117 + bounce, 110, 0, 0, 0);
         iconLayer.drawSpriteFrame(g, 2, 62 - bounce - 5, 110, 0, 0, 0);
         ++animTick;
      }

      boolean activeSelected = false;
      for(countI = 0; countI < playerCount; ++countI) {
         if(playerChoices[countI] == selectedIndex) {
            activeSelected = true;
         }
      }

      drawCharacterCard(g, selectedIndex, 2, scrollX, activeSelected, countJ);
      bodyFont.drawString(g, getModuleText(3, 82), 6, 5, Graphics.TOP | Graphics.LEFT);
      // Backing out throws away every pick and returns to screen 4 in difficulty 2, otherwise to
      // screen 5.
      if((inputFlags & 262144) != 0) {
         playerChoices = null;
         if(difficulty == 2) {
            onEnter(4, -1, null);
         } else {
            onEnter(5, -1, null);
         }
      }

      return true;
   }

   /**
    * Intro before a match, run in phases by selectedIndex with scrollX as the frame counter.
    * Phases 0-2 last 4 frames each and phase 3 waits for input.
    */
   public static boolean paintPreview(Graphics g) {
      byte[] indices = (byte[])stageTable[stageIndex];
      needsRedraw = true;
      g.setClip(0, 0, 176, 220);
      paintMenuBackground(g);
      bodyFont.drawString(g, getModuleText(3, 44), 6, 5, Graphics.TOP | Graphics.LEFT);
      int pan1y = 95;
      if(selectedIndex == 0) {
         // The black band grows 0, 23, 47, 71 px over phase 0, centred on y 126, then stays at 95.
         pan1y = scrollX * 95 / 4 + 0;
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.fillRect(0, 126 - (pan1y >> 1), 176, pan1y);
      int panelLeftY = 15;
      if(selectedIndex == 0) {
         // The left panel slides in at x -47, -32, -16, -1, then rests at 15.
         panelLeftY = scrollX * 62 / 4 - 47;
      }

      drawTileCard(g, playerChoices[0], panelLeftY, 72);
      drawTileCard(g, playerChoices[1], panelLeftY, 138);
      clockFont.drawString(g, getModuleText(3, 81), panelLeftY + 23, 62, Graphics.TOP | Graphics.HCENTER);
      int panelRightY = 114;
      if(selectedIndex == 1) {
         // The right panel slides in at 176, 160, 145, 130, then rests at 114, which mirrors the
         // left panel's 15.
         panelRightY = 176 - (scrollX * 62 / 4 - 47) - 47;
      }

      if(selectedIndex != 0) {
         drawTileCard(g, indices[2], panelRightY, 72);
         drawTileCard(g, indices[3], panelRightY, 138);
         clockFont.drawString(g, getModuleText(3, 84), panelRightY + 23, 62, Graphics.TOP | Graphics.HCENTER);
      }

      int y = 28;
      clockFont.setLineGap(1);
      clockFont.drawString(g, new String(messageText), 88, y, Graphics.TOP | Graphics.HCENTER);
      y += 11;
      clockFont.setLineGap(0);
      clockFont.drawString(g, new String(subtitleText), 88, y, Graphics.TOP | Graphics.HCENTER);
      y += 11;
      clockFont.drawString(g, new String(footerText), 88, y, Graphics.TOP | Graphics.HCENTER);
      g.setClip(0, 0, 176, 220);
      SpriteOps.paint(g, (Object[])entities[4], false);
      if(selectedIndex == 3 && (currentTime & 1023L) < 500L) {
         bodyFont.drawString(g, getModuleText(3, 26), 88, 157 - getLineHeight(g, 0) - 1, Graphics.TOP | Graphics.HCENTER);
         bodyFont.drawString(g, getModuleText(3, 25), 88, 157, Graphics.TOP | Graphics.HCENTER);
      }

      // flash on every other frame
      if(selectedIndex == 2 && (scrollX & 1) == 0) {
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 220);
      }

      ++scrollX;
      switch(selectedIndex) {
      case 0:
         if(scrollX >= 4) {
            scrollX = 0;
            selectedIndex = 1;
         }
         break;
      case 1:
         if(scrollX >= 4) {
            scrollX = 0;
            selectedIndex = 2;
         }
         break;
      case 2:
         if(scrollX >= 4) {
            scrollX = 0;
            selectedIndex = 3;
         }
         break;
      default:
         break;
      }

      // Back returns to screen 4 if a lineup was kept from before. Otherwise the second pick is
      // cleared and the game goes to screen 6.
      if((inputFlags & 262144) != 0) {
         if(keptLineup != null) {
            onEnter(4, -1, null);
         } else {
            playerChoices[1] = -1;
            onEnter(6, 7, null);
         }
      } else if(inputFlags != 0) {
         // The opponents go right after the player picks, so playerChoices must hold at least
         // playerCount + 2 entries.
         playerChoices[playerCount + 0] = (short)indices[2];
         playerChoices[playerCount + 1] = (short)indices[3];
         keptLineup = null;
         keptLineup = new short[playerCount];

         for(int p = 0; p < playerCount; ++p) {
            keptLineup[p] = playerChoices[p];
         }

         menuValues[0] = (short)(byte)maxStageIndex;
         short[] startTable = (short[])aiTables[maxStageIndex];
         short[] endTable = (short[])aiTables[maxStageIndex + 1];
         aiTable = new short[102];

         // interpolate between the two AI tables
         for(int k = 0; k < 102; ++k) {
            int range = endTable[k] - startTable[k];
            // Linear step between two 102-entry sets; e.g. start 10, end 30, index 1 of 4 gives
            // 15. Integer division truncates toward zero. stageCount must not be 0, and
            // aiTables must hold maxStageIndex + 1.
            int offset = range * stageIndex / stageCount;
            aiTable[k] = (short)(startTable[k] + offset);
         }

         startGame(8, playerChoices);
      }

      return true;
   }
    public static short[] tableData;
    public static int posX;
    public static int posY;
    public static int areaWidth;
    public static int areaHeight;
    public static int step;
    public static long startTime;
    public static long lastTime;
    public static boolean clearScreen;
    public static boolean stateChanged;
    public static int pressedKey;
    public static int releasedKey;
    public static String leftSoftKey;
    public static String rightSoftKey;
    public static int selection;
    public static int subState;
    public static short[] camera;
    public static BitmapFont introFont;
    public static BitmapFont textFont;
    public static BitmapFont hudFont;
    public static String introText;
    public static String introScript;
    public static int introPhase;
    public static boolean suspended;
    public static int entityCount;
    public static int teamSize;
    public static int teamA;
    public static int teamB;
    public static Object[] ball;
    public static short[] fieldData;
    public static int replayMode;
    public static int replayDelay;
    public static boolean humanInPlay;
    public static boolean altCelebration;
    public static boolean[] settings;
    public static short[] matchRules;
    public static Object[] teams;
    public static int matchPhase;
    public static int[] scores;
    public static byte kickoffTeam;
    public static int pauseTimer;
    public static Object[] replayFrames;
    public static short[] replayCamera;
    public static int replayIndex;
    public static int replayHead;
    public static int nextGameState;
    public static boolean recordFrame;
    public static int bannerType;
    public static String bannerText;
    public static boolean bannerBlinks;
    public static Object[] elementsPool;
    public static short commentVoice;
    public static boolean celebrating;
    public static int matchStage;
    public static int challengeIndex;
    public static boolean playerWon;
    public static int replayTicks;
    public static boolean cameraLocked;
    public static int cameraTicks;
    public static byte cameraMode;
    public static short[] introData;
    public static Object[] messages;
    public static int introLine;
    public static boolean forceRedraw;
    public static boolean resetPending;
    private static int savedView;

    // Runs and draws one frame of the current game state.
    public static boolean paintState(Graphics graphics) {
        // A pending reset is applied before the state dispatch, so the state code below always
        // sees the reset values.
        if (loadingDone) {
            resetState();
            loadingDone = false;
        }
        // Only states 1 and 4 leave the switch with break and reach updateGame at the end. Every
        // other state draws for itself and returns early.
        switch (gameState) {
            case 1:
                break;
            case 2:
                // The live camera is saved and then swapped for the recorded one. It is put back
                // after paintScene, so replay drawing never moves the live view.
                if (flags[5]) {
                    short cameraX = cameraPos[0];
                    short cameraY = cameraPos[1];
                    // replayCamera holds one x,y pair per frame. Frame 3, for example, uses
                    // entries 6 and 7.
                    cameraPos[0] = replayInfo[replayIndex << 1];
                    cameraPos[1] = replayInfo[(replayIndex << 1) + 1];
                    if (replayMode == 1) {
                        // Players sit at entities 8 to 8 + 2*teamSize - 1. With teamSize 2 that is
                        // 8 to 11.
                        for (int index = 8; index < 8 + (playerCount << 1); index++) {
                            SpriteOps.refresh((Object[]) entities[index], true);
                        }
                        SpriteOps.refresh((Object[]) entities[5], true);
                    } else {
                        Object[] frame = (Object[]) replayFrames[replayIndex];
                        // Each replay frame holds 7 records, one for each of entities 5 to 11.
                        for (int index = 0; index < 7; index++) {
                            short[] saved = (short[]) frame[index];
                            Object[] actor = (Object[]) entities[index + 5];
                            short[] data = (short[]) actor[1];
                            short savedX = saved[0];
                            short savedY = saved[1];
                            short savedZ = saved[2];
                            short savedFrame = saved[3];
                            short savedAnim = saved[4];
                            short savedDir = saved[5];
                            short savedSpeed = saved[6];
                            short savedFlags = saved[7];
                            // The live state must be copied into the slot after replayHead before
                            // setPosition and the writes below replace it with replay data. Otherwise
                            // the live positions would be lost. The record layout written here
                            // matches the layout read back when the replay ends.
                            if (recordFrame) {
                                // The replay buffer is a ring of 30 slots, so slot 29 wraps to 0.
                                int nextSlot = replayHead + 1;
                                if (nextSlot >= 30) {
                                    nextSlot = 0;
                                }
                                short[] record = (short[]) ((Object[]) replayFrames[nextSlot])[index];
                                record[0] = data[5];
                                record[1] = data[6];
                                record[2] = data[7];
                                record[3] = data[3];
                                record[4] = data[1];
                                record[5] = data[39];
                                record[6] = data[38];
                                record[7] = data[21];
                            }
                            SpriteOps.setPosition(actor, savedX, savedY, savedZ, 0, false, true);
                            data[3] = savedFrame;
                            data[1] = savedAnim;
                            data[39] = savedDir;
                            data[38] = savedSpeed;
                            data[21] = savedFlags;
                        }
                        // Cleared only after all 7 records are written, so one request stores
                        // exactly one snapshot.
                        recordFrame = false;
                        // Only mode 2 steps through the frames. Mode 1 just refreshes, and the
                        // other modes redraw the same frame.
                        if (replayMode == 2) {
                            replayIndex++;
                            if (replayIndex >= 30) {
                                replayIndex = 0;
                            }
                        }
                    }
                    paintScene(graphics, false);
                    cameraPos[0] = cameraX;
                    cameraPos[1] = cameraY;
                    if (replayMode == 2) {
                        String label = getModuleText(4, 142);
                        fontHeader.setPaletteIndex(2);
                        fontHeader.drawString(graphics, label, 10, 10, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Replay keeps running while it has not caught up with replayHead, no key is down
                // and replay is enabled. In that case none of the end-of-replay handling below
                // runs.
                if (replayIndex != replayHead && inputFlags == 0 && flags[5]) {
                    return true;
                }
                // Mode 3 holds the last frame for replayDelay frames, then the replay ends.
                if (replayMode == 3 && inputFlags == 0 && flags[5] && --replayDelay > 0) {
                    return true;
                }
                if (replayMode == 3) {
                    replayMode = 0;
                }
                // Any key aborts the replay and restores the saved view. A mode 2 replay that ran
                // out moves to mode 3 with a delay of 40.
                if (inputFlags != 0) {
                    replayMode = 0;
                    replayDelay = 0;
                    replayTicks = 0;
                    restoreView(savedView);
                } else if (replayMode == 2) {
                    replayMode = 3;
                    replayDelay = 40;
                    replayTicks = 0;
                }
                // When the replay ends, live positions are restored from the snapshot in the slot
                // after replayHead.
                if (replayMode == 0) {
                    labelText = null;
                    SpriteOps.refresh((Object[]) entities[4], true);
                    int nextSlot = replayHead + 1;
                    if (nextSlot >= 30) {
                        nextSlot = 0;
                    }
                    Object[] frame = (Object[]) replayFrames[nextSlot];
                    for (int index = 0; index < 7; index++) {
                        Object[] actor = (Object[]) entities[index + 5];
                        short[] data = (short[]) actor[1];
                        short[] saved = (short[]) frame[index];
                        SpriteOps.setPosition(actor, saved[0], saved[1], saved[2], 0);
                        data[39] = saved[5];
                        data[38] = saved[6];
                        data[3] = saved[3];
                        data[1] = saved[4];
                        data[21] = saved[7];
                        // Bit 0x10 of data[21] is cleared only for the players at 8 and up, not
                        // for entities 5 to 7.
                        if (index + 5 >= 8) {
                            data[21] &= ~0x10;
                        }
                    }
                    // -1 on both indices marks the replay buffer as empty.
                    replayIndex = -1;
                    replayHead = -1;
                    gameState = hasPaused;
                    if (gameState == 9) {
                        stateTimer = 0;
                    }
                    // The kickoff goes to the team that does not own the active entity.
                    if (((short[]) ((Object[]) elementsPool[3])[0])[0] == altSlot) {
                        arrangeUnits(activePlayer);
                    } else {
                        arrangeUnits(altSlot);
                    }
                    // States 10 and 11 end the match and get music and end-screen soft keys. All
                    // other states get score commentary.
                    if (gameState != 10 && gameState != 11) {
                        // Event 5 is recorded when either side has at least matchRules[2] - 1
                        // points and leads by at least matchRules[3] - 1. With 11 and 2, a side on
                        // 10 leading 10-9 qualifies.
                        if (menuValues[1] == 0) {
                            if (scoreValues[altSlot] >= menuValues[2] - 1 && menuValues[3] - 1 <= scoreValues[altSlot] - scoreValues[activePlayer]) {
                                pickRandomMessage(5, 1);
                                startLevel();
                            } else if (scoreValues[activePlayer] >= menuValues[2] - 1 && menuValues[3] - 1 <= scoreValues[activePlayer] - scoreValues[altSlot]) {
                                pickRandomMessage(5, 1);
                                startLevel();
                            }
                        }
                        hintText = getModuleText(4, 0);
                        short[] owner = (short[]) ((Object[]) elementsPool[3])[0];
                        int ownScore;
                        int otherScore;
                        // owner[0] is treated as team 0 or 1 when picking the own and opposing
                        // scores.
                        if (owner[0] == 0) {
                            ownScore = scoreValues[0];
                            otherScore = scoreValues[1];
                        } else {
                            ownScore = scoreValues[1];
                            otherScore = scoreValues[0];
                        }
                        // Comment 18 fires on a lead of exactly 5 and comment 19 on a deficit of
                        // exactly 2. Only otherwise are the closeness checks below run.
                        if (ownScore - otherScore == 5) {
                            pickRandomMessage(18, commentVoice);
                            startLevel();
                        } else if (otherScore - ownScore == 2) {
                            pickRandomMessage(19, commentVoice);
                            startLevel();
                        } else {
                            // The previous score is taken as the owner's team score minus one,
                            // with the other team's score unchanged.
                            int previousA = scoreValues[altSlot];
                            int previousB = scoreValues[activePlayer];
                            if (owner[0] == altSlot) {
                                previousA--;
                            } else {
                                previousB--;
                            }
                            int gap = otherScore - ownScore;
                            if (gap < 0) {
                                gap = -gap;
                            }
                            int previousGap = previousA - previousB;
                            if (previousGap < 0) {
                                previousGap = -previousGap;
                            }
                            // Points remaining are the target minus the leader's score. Once fewer
                            // than matchRules[3] remain, the margin still needed (matchRules[3] -
                            // gap) is used instead. Example: target 11, margin 2, score 10-9 gives
                            // remaining 1, then 2 - 1 = 1.
                            int remaining;
                            if (scoreValues[0] > scoreValues[1]) {
                                remaining = menuValues[2] - scoreValues[0];
                            } else {
                                remaining = menuValues[2] - scoreValues[1];
                            }
                            if (remaining < menuValues[3]) {
                                remaining = menuValues[3] - gap;
                            }
                            int previousRemaining;
                            if (previousA > previousB) {
                                previousRemaining = menuValues[2] - previousA;
                            } else {
                                previousRemaining = menuValues[2] - previousB;
                            }
                            if (previousRemaining < menuValues[3]) {
                                previousRemaining = menuValues[3] - previousGap;
                            }
                            // Comment 20 fires only when this point closed the gap from more than
                            // 1 to at most 1, or brought remaining from more than 2 to 2 or less.
                            if (previousGap > 1 && gap <= 1 || previousRemaining > 2 && remaining <= 2) {
                                pickRandomMessage(20, commentVoice);
                                startLevel();
                            }
                        }
                    } else {
                        if (gameState == 10) {
                            playMidiTrack(10);
                        } else {
                            playMidiTrack(6);
                        }
                        selection = 0;
                        if (difficulty == 2) {
                            titleText = null;
                            hintText = getModuleText(3, 4);
                        } else {
                            titleText = getModuleText(4, 6);
                            hintText = getModuleText(3, 10);
                        }
                    }
                    // -1 is the sentinel that case 4 replaces with 60 on its first pass.
                    pauseTimer = -1;
                    needsRedraw = true;
                }
                return true;
            case 3:
                // The scene is drawn behind the menu only when a redraw is forced or for menu type
                // 4.
                if (forceRedraw || subState == 4) {
                    paintScreen(graphics, false);
                }
                drawMenu(graphics, true);
                return true;
            case 4:
                if (!aborted && !isPaused) {
                    short[] state = (short[]) elementsPool[1];
                    short[] owner = (short[]) ((Object[]) elementsPool[3])[0];
                    // When there is no celebration to show, players go to their idle animations.
                    // The break then hands drawing to updateGame.
                    if (!aborting && matchPhase != 2 && (!isHumanTeam(owner[0]) || !humanInPlay) && !altCelebration) {
                        if (pauseTimer == -1) {
                            pauseTimer = 60;
                        }
                        for (int index = 8; index < 8 + (playerCount << 1); index++) {
                            Object[] player = (Object[]) entities[index];
                            short[] data = (short[]) player[1];
                            // Animations 69 and 6 are left alone, 34 moves to 69, and the rest
                            // move to 6 only when data[7] is 0. Here 28 and 29 are also left
                            // alone, unlike in the loop below.
                            if (data[18] != 69 && data[18] != 6) {
                                if (data[18] == 34) {
                                    SpriteOps.setAnimation(player, 69);
                                } else if (data[7] == 0 && data[18] != 29 && data[18] != 28) {
                                    SpriteOps.setAnimation(player, 6);
                                }
                            }
                        }
                        break;
                    }
                    for (int index = 8; index < 8 + (playerCount << 1); index++) {
                        Object[] player = (Object[]) entities[index];
                        short[] data = (short[]) player[1];
                        // The active entity is skipped so it can run its own celebration below.
                        if (player != elementsPool && data[18] != 69 && data[18] != 6) {
                            if (data[18] == 34) {
                                SpriteOps.setAnimation(player, 69);
                            } else if (data[7] == 0) {
                                SpriteOps.setAnimation(player, 6);
                            }
                        }
                    }
                    // The celebration animation starts once state[7] is 0 or less. Bit 2 of
                    // state[21] is set only when owner[1] is 7 and cleared otherwise.
                    if (state[18] != 68 && state[18] != 73) {
                        if (state[7] <= 0) {
                            if (altCelebration) {
                                SpriteOps.setAnimation(elementsPool, 73);
                            } else {
                                SpriteOps.setAnimation(elementsPool, 68);
                            }
                            if (owner[1] == 7) {
                                state[21] |= 2;
                                break;
                            }
                            state[21] &= ~2;
                        }
                        break;
                    }
                    // The celebration ends when state[3] reaches state[2] - 1. This stops the
                    // pause and clears both celebration flags.
                    if (state[3] >= state[2] - 1) {
                        pauseTimer = 0;
                        aborting = false;
                        altCelebration = false;
                    }
                    break;
                }
                // A suspended or aborted game drops back to state 1 and is still drawn by
                // updateGame.
                gameState = 1;
                break;
            case 5:
                if (clearScreen) {
                    // 176 by 220 is the full drawing area used throughout this method.
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                }
                paintMenu(graphics);
                return true;
            case 6:
                {
                    int phaseDone = 0;
                    int introFinished = 0;
                    if (introPhase == 0 || introPhase == 2) {
                        clearScreen = true;
                        paintScreen(graphics, false);
                    }
                    titleText = null;
                    hintText = getModuleText(3, 23);
                    graphics.setClip(0, 0, 176, 220);
                    // Stays 121 except during the first three ticks. Opening bars grow as 50, 73,
                    // 97, 121 and closing bars shrink as 121, 81, 41, 0, always centred on y 110.
                    int barHeight = 121;
                    if (stateTimer <= 3) {
                        if (introPhase == 0) {
                            barHeight = stateTimer * 71 / 3 + 50;
                        } else if (introPhase == 2) {
                            barHeight = 121 - stateTimer * 121 / 3;
                        }
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 110 - (barHeight >> 1), 176, barHeight);
                    if (introPhase == 0 || introPhase == 1) {
                        int portraitX = 11;
                        if (stateTimer < 3) {
                            // Portraits slide in as -47, -28, -9, then rest at 11. The second
                            // portrait mirrors this from the right edge.
                            portraitX = stateTimer * 58 / 3 - 47;
                        }
                        drawSlotCard(graphics, 0, portraitX, 45, challengeData[1], false);
                        drawSlotCard(graphics, 1, 176 - portraitX - 47, 115, challengeData[2], true);
                    }
                    if (stateTimer >= 7) {
                        // From tick 7 a new script line appears every 60 ticks or on keys 0x10020.
                        // Resetting the timer to 7 restarts the 60-tick wait.
                        if ((stateTimer - 7) % 60 == 0 || (inputFlags & 0x10020) != 0) {
                            stateTimer = 7;
                            introLine++;
                            introText = null;
                            // Script lines are separated by byte 124, the '|' character.
                            String line = getDelimitedField(teamNameText, (byte) 124, introLine);
                            if (line != null) {
                                introText = line;
                            }
                        }
                        if (introText != null) {
                            int textX;
                            int textY;
                            // Even and odd lines alternate between two text positions.
                            if ((introLine & 1) == 0) {
                                textX = 66;
                                textY = 55;
                            } else {
                                textX = 11;
                                textY = 116;
                            }
                            clockFont.drawMultiline(graphics, clockFont.wrapText(introText, 99, 1), textX, textY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // When the script runs out of lines, the closing phase starts at tick
                            // 0.
                            stateTimer = 0;
                            introPhase = 2;
                            phaseDone = 1;
                        }
                    }
                    // Tick 3 ends the opening (phase 0 to 1) or finishes the intro (phase 2).
                    // phaseDone keeps the timer from advancing on the frame of a change.
                    if (stateTimer == 3) {
                        if (introPhase == 0) {
                            introPhase = 1;
                            phaseDone = 1;
                        } else if (introPhase == 2) {
                            phaseDone = 1;
                            introFinished = 1;
                        }
                    }
                    // Key 0x20000 skips the whole intro.
                    if ((inputFlags & 0x20000) != 0) {
                        phaseDone = 1;
                        introFinished = 1;
                    }
                    if (phaseDone == 0) {
                        stateTimer++;
                    }
                    // The intro's resources are dropped once it ends, and the first message is
                    // shown as a blinking banner.
                    if (introFinished != 0) {
                        gameState = 1;
                        challengeData = null;
                        introFont = null;
                        teamNameText = null;
                        labelText = (String) introTexts[0];
                        altLabel = true;
                        labelSide = 1;
                        startLevel();
                    }
                    return true;
                }
            case 7:
                {
                    short[] focusState = (short[]) ((Object[]) entities[4])[1];
                    int winner;
                    int loser;
                    // The winning and losing pairs are entities 8-9 and 10-11, chosen by
                    // playerWon.
                    if (playerWon) {
                        winner = 8;
                        loser = 10;
                    } else {
                        winner = 10;
                        loser = 8;
                    }
                    int loserPartner = loser + 1;
                    int winnerPartner = winner + 1;
                    // The end sequence waits until no player has data[7] above 0. Until then all
                    // 12 entities keep animating.
                    if (stateTimer == 0) {
                        int busy = 0;
                        for (int index = 8; index < (playerCount << 1) + 8; index++) {
                            if (((short[]) ((Object[]) entities[index])[1])[7] > 0) {
                                busy = 1;
                            }
                        }
                        if (busy == 0) {
                            if (playerWon) {
                                showScreen(15, 1);
                            } else {
                                showScreen(37, 1);
                            }
                            SpriteOps.setAnimationFrame((Object[]) entities[winner], 123, 0);
                            SpriteOps.setAnimationFrame((Object[]) entities[winnerPartner], 143, 0);
                            SpriteOps.setAnimationFrame((Object[]) entities[loser], 97, 0);
                            SpriteOps.setAnimationFrame((Object[]) entities[loserPartner], 75, 0);
                            SpriteOps.setActive((Object[]) entities[winner], true);
                            SpriteOps.setActive((Object[]) entities[winnerPartner], true);
                            SpriteOps.setActive((Object[]) entities[loser], true);
                            SpriteOps.setActive((Object[]) entities[loserPartner], false);
                            if (SpriteOps.getPosition((Object[]) entities[winnerPartner], 0) - SpriteOps.getPosition((Object[]) entities[loser], 0) > 0) {
                                SpriteOps.setFacing((Object[]) entities[winnerPartner], 2);
                            } else {
                                SpriteOps.setFacing((Object[]) entities[winnerPartner], 0);
                            }
                            if (humanInPlay && menuValues[1] == 0) {
                                short[] owner = (short[]) ((Object[]) elementsPool[3])[0];
                                SpriteOps.setAnimation((Object[]) entities[owner[1]], 9);
                            }
                            SpriteOps.setAnimation(ballObject, 7);
                            stateTimer = 1;
                        } else {
                            for (int index = 0; index < 12; index++) {
                                SpriteOps.preUpdate((Object[]) entities[index]);
                                SpriteOps.update((Object[]) entities[index]);
                            }
                        }
                    } else if (stateTimer == 1) {
                        if (focusState[18] == 0) {
                            if (playerWon) {
                                // Text 15 is used for a win by more than 5 outside mode 2 when
                                // matchRules[0] is below 2. Otherwise the stored win message is
                                // shown.
                                if (scoreValues[altSlot] - scoreValues[activePlayer] > 5 && difficulty != 2 && menuValues[0] < 2) {
                                    labelText = getModuleText(4, 15);
                                } else {
                                    labelText = (String) introTexts[1];
                                }
                            } else {
                                labelText = (String) introTexts[2];
                            }
                            altLabel = false;
                            labelSide = 2;
                            startLevel();
                            stateTimer = 2;
                        }
                    } else if (replayMode == 0) {
                        stateTimer = -1;
                        recordResult();
                        // Only a winning first-stage mode 2 game with no challenge goes to screen
                        // 18. Everything else goes to screen 25. Case 10/11 repeats this choice.
                        if (difficulty == 2 && stageIndex == 0 && stagePlayed == -1 && playerWon) {
                            onEnter(18, -1, null);
                            return true;
                        }
                        onEnter(25, -1, null);
                        return true;
                    }
                    short[] partnerState = (short[]) ((Object[]) entities[loserPartner])[1];
                    // Once it reaches 21, the losing partner's data[3] is pulled back by one each
                    // frame.
                    if (partnerState[3] >= 21) {
                        partnerState[3]--;
                    }
                    // Only entities 0 to 7 are advanced here after setup.
                    for (int index = 0; index < 8; index++) {
                        SpriteOps.preUpdate((Object[]) entities[index]);
                        SpriteOps.update((Object[]) entities[index]);
                    }
                    paintScreen(graphics, true);
                    if ((inputFlags & 0x20000) != 0) {
                        skipScene();
                    }
                    return true;
                }
            case 8:
            case 9:
                // State 9 is a timed sequence. Tick 0 sets the camera, tick 4 resets the field
                // behind one black frame, and tick 8 returns to play.
                if (gameState == 9) {
                    if (stateTimer >= 8) {
                        gameState = 1;
                        pauseTimer = -1;
                        stateTimer++;
                    } else if (stateTimer == 4) {
                        positionJumpers(true);
                        SpriteOps.setAnimation((Object[]) entities[6], 1);
                        SpriteOps.setAnimation((Object[]) entities[7], 1);
                        SpriteOps.select((Object[]) jumpers[altSlot]);
                        for (int index = 8; index < 8 + (playerCount << 1); index++) {
                            Object[] player = (Object[]) entities[index];
                            short[] data = (short[]) player[1];
                            short[] owner = (short[]) ((Object[]) player[3])[0];
                            SpriteOps.setAnimation(player, 58);
                            if (owner[0] == 0) {
                                // owner[1] is set by team, 7 for team 0 and 6 for the other.
                                owner[1] = 7;
                            } else {
                                owner[1] = 6;
                            }
                        }
                        SpriteOps.setAnimation((Object[]) entities[5], 9);
                        SpriteOps.stopMotion((Object[]) entities[5]);
                        SpriteOps.setPosition(ballObject, 0, 0, 0, 0, false, true);
                        // Subtracting 88 and 110 (half the 176 by 220 screen) centres the view on
                        // fieldData[23], fieldData[24].
                        moveViewport(ballData[23] - 88, ballData[24] - 110, 0);
                        backgroundType = 3;
                        backgroundStep = 0;
                        backgroundDirty = true;
                        for (int index = 0; index < spriteCount; index++) {
                            SpriteOps.preUpdate((Object[]) entities[index]);
                            SpriteOps.update((Object[]) entities[index]);
                        }
                    } else if (stateTimer == 0) {
                        backgroundType = 0;
                        backgroundStep = 0;
                        backgroundDirty = true;
                    }
                    SpriteOps.preUpdate((Object[]) entities[4]);
                    SpriteOps.update((Object[]) entities[4]);
                    if (stateTimer > 4) {
                        paintScreen(graphics, true);
                    } else if (stateTimer == 4) {
                        paintScreen(graphics, false);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    } else {
                        paintScreen(graphics, false);
                    }
                    stateTimer++;
                    return true;
                }
                // State 8 hands the kickoff to the team other than kickoffTeam and resumes play at
                // once.
                if (textIndex == altSlot) {
                    arrangeUnits(activePlayer);
                } else {
                    arrangeUnits(altSlot);
                }
                gameState = 1;
                return true;
            case 10:
            case 11:
                stateTimer = -1;
                recordResult();
                if (difficulty == 2 && stageIndex == 0 && stagePlayed == -1 && playerWon) {
                    onEnter(18, -1, null);
                    return true;
                }
                onEnter(25, -1, null);
                return true;
            default:
                return true;
        }
        // Reached only by states 1 and 4.
        updateGame(graphics);
        return true;
    }
    public static boolean[] stateFlags;
    public static short[] valueTable;
    public static int frameTick;
    public static int stateParam;
    public static int prevState;
    public static BitmapFont adArrowSprite;
    public static int frameCounter;
    public static boolean isPaused;
    public static boolean isRunning;
    public static int keyRepeat;
    public static int pendingMode;
    public static int menuOffset;
    public static BitmapFont gaugeSprite;
    public static BitmapFont playerTagSprite;
    public static int fadeStage;
    public static short[] courtParams;
    public static int cameraMaxX;
    public static int hoopOffset;
    public static int cameraMaxY;
    public static Object cameraFocus;
    public static int bufferWidth;
    public static int bufferHeight;
    public static Image backBuffer;
    public static BitmapFont gameBreakerSprite;
    public static BitmapFont dizzySprite;
    public static BitmapFont hudSprite;
    public static BitmapFont portraitSprite;
    public static BitmapFont newArrowSprite;
    public static BitmapFont smallFont;
    public static BitmapFont microFont;
    public static BitmapFont menuFont;
    public static BitmapFont titleFont;
    public static Image[] courtImages;
    public static String teamNameText;
    public static byte[] commandQueue;
    public static int commandIndex;
    public static int returnState;
    public static int returnMode;
    public static int loadBase;
    public static int loadStep;
    public static int loadSteps;
    public static short[] playerChoices;
    public static Object[] portraitActors;
    public static String labelText;
    public static String selectText;
    public static String roundLabel;
    public static Object[] matchObjects;
    public static int objectCount;
    public static Object[] behaviorTable;
    public static short[] cameraData;
    public static boolean[] optionFlags;
    public static Object[] statTables;
    public static Object[] actionTable;
    public static Object[] reactionTable;
    public static Object[] eventTable;
    public static short[] replayInfo;
    public static int replayStart;
    public static int replayEnd;
    public static BitmapFont guyCommentatorSprite;
    public static BitmapFont girlCommentatorSprite;
    public static Object[] playerStats;
    public static String scoreLabel;
    public static short[] teamLevels;
    public static short[] teamScores;
    public static int[] teamTimes;
    public static Image scoreImage;
    public static Image[] energyBarImages;
    public static Image[] nameBarImages;
    public static Object[] saveSlots;
    public static int saveSlotIndex;
    public static int progressLevel;
    public static int progressStep;
    public static int playMode;
    public static boolean basicTips;
    public static boolean earlyExit;
    public static int commentatorY;
    public static int scrollTicks;
    public static Object[] courtTables;
    public static short[] challengeData;
    public static boolean[] courtSelected;
    public static boolean progressComplete;
    public static BitmapFont courtIconSprite;
    public static int courtIndex;
    public static boolean portraitMode;
    /**
     * This is indexed by courtIndex, 0 to 2, so court 0 uses id 8, court 1 uses 12 and court 2
     * uses 4. These are the same ids passed to buildThumbnail in sequences 4, 5 and 25.
     */
    public static int[] courtTileIds = {8, 12, 4};
    public static boolean loadingDone;
    public static BitmapFont splashLogoSprite;
    public static BitmapFont girlBackgroundSprite;
    public static BitmapFont menuBackgroundSprite;
    public static BitmapFont shotClockFont;
    public static BitmapFont platformSprite;
    public static BitmapFont labelsSprite;
    /**
     * In this method, only step 9 of sequence 1 sets this to true, and while it is true loadStep
     * does not advance.
     */
    public static boolean holdLoading = false;

    // Runs one step of the loading screen: each frame loads the resources of the current step.
    public static boolean updateAndPaint(Graphics graphics) {
        // Only loading state 9 does any work; every other state returns at once. The method
        // returns true in every case.
        switch (screenState) {
            case 9:
                // Collect garbage every other frame; a frame that collects does no loading step.
                if (gcPending) {
                    // With gcPending set, this frame collects only when free memory is under 75000
                    // bytes or the sequence is 4, 5, 6 or 11. Otherwise it falls through and loads
                    // while gcPending stays set, so with enough memory the other sequences load on
                    // every frame.
                    if (Runtime.getRuntime().freeMemory() < 75000L || frameLimit == 5 || frameLimit == 4 || frameLimit == 6 || frameLimit == 11) {
                        System.gc();
                        gcPending = false;
                        // Leaving here skips the step increment, the progress bar and
                        // resetCounters, so the same step runs again on the next frame.
                        break;
                    }
                } else {
                    gcPending = true;
                }
                switch (frameLimit) {
                    case 1:
                        switch (loadStep - loadBase) {
                            case 0:
                            case 1:
                                break;
                            case 2:
                                {
                                    readAssetArchive("/d11", true);
                                    labelFont = new BitmapFont("fontMicro");
                                    labelFont.load(readAssetRecord(1, false), 0);
                                    scoreFont = new BitmapFont("fontScore");
                                    scoreFont.load(readAssetRecord(3, false), 0);
                                    clockFont = new BitmapFont("fontSmall");
                                    clockFont.load(readAssetRecord(0, false), 0);
                                    bodyFont = new BitmapFont("fontTitle");
                                    bodyFont.load(readAssetRecord(5, false), 0);
                                    releaseAssetArchive();
                                    System.gc();
                                    break;
                                }
                            case 3:
                                {
                                    readAssetArchive("/d1", true);
                                    splashSprite = new BitmapFont("spriteSplash");
                                    splashSprite.load(readAssetRecord(1, false), 0);
                                    menuBackgroundSprite = new BitmapFont("spriteMenuBackground");
                                    menuBackgroundSprite.load(readAssetRecord(2, false), 0);
                                    releaseAssetArchive();
                                    System.gc();
                                    // setClip runs on each frame in use before the sprite's
                                    // pixelData is set to null. Every sprite in this method that
                                    // drops its pixel data keeps that order.
                                    menuBackgroundSprite.buildImages(0, 0, -1, -1);
                                    menuBackgroundSprite.pixelData = null;
                                    splashSprite.buildImages(0, 0, -1, -1);
                                    splashSprite.pixelData = null;
                                    break;
                                }
                            case 4:
                                {
                                    readAssetArchive("/d14", true);
                                    flameSprite = new BitmapFont("spriteFlame");
                                    flameSprite.load(readAssetRecord(3, false), 0);
                                    menuDecalSprite = new BitmapFont("spriteMenuDecal1");
                                    menuDecalSprite.load(readAssetRecord(1, false), 0);
                                    releaseAssetArchive();
                                    System.gc();
                                    break;
                                }
                            case 5:
                                clockFont.buildImages(0, 33, 59, -1);
                                // menuFont must already be set here. In this method it is created
                                // only by stage 1 of the splash sequence (case 17), so that stage
                                // has to run before this step.
                                fontHeader.buildImages(0, 33, 58, -1);
                                break;
                            case 6:
                                {
                                    readAssetArchive("/d12", true);
                                    ingameMsgSprite = new BitmapFont("spriteIngameMsg");
                                    ingameMsgSprite.load(readAssetRecord(1, false), 0);
                                    releaseAssetArchive();
                                    break;
                                }
                            case 7:
                                {
                                    readAssetArchive("/d2", true);
                                    // This loads four tables of 102 values from entries 34 to 37.
                                    // statTables must already have at least four slots, and each
                                    // entry must hold at least 102 bytes.
                                    for (int table = 0; table < 4; table++) {
                                        byte[] raw = readAssetRecord(34 + table, true);
                                        short[] values = new short[102];
                                        aiTables[table] = values;
                                        for (int k = 0; k < 102; k++) {
                                            // Masking with 0xff reads each byte as unsigned, 0 to
                                            // 255, so a stored byte of -1 becomes 255.
                                            values[k] = (short) (raw[k] & 0xff);
                                        }
                                    }
                                    // A negative options[0] skips setAiLevel.
                                    if (menuValues[0] >= 0) {
                                        setAiLevel(menuValues[0]);
                                    }
                                    loadStages(readAssetRecord(33, true));
                                    releaseAssetArchive();
                                    System.gc();
                                    break;
                                }
                            case 8:
                                {
                                    readAssetArchive("/d12", true);
                                    iconLayer = new BitmapFont("menuArrow");
                                    iconLayer.load(readAssetRecord(12, false), 0);
                                    newArrowSprite = new BitmapFont("newArrow");
                                    newArrowSprite.load(readAssetRecord(17, false), 0);
                                    releaseAssetArchive();
                                    // /d4 stays open after this step. Step 9 follows with
                                    // loadMidiStreams, and the default branch clears resources.
                                    readAssetArchive("/d4", true);
                                    break;
                                }
                            case 9:
                                // holdLoading stops the increment at the end of this method, so
                                // every later loading frame of this sequence returns to this step
                                // and calls loadMidiStreams again.
                                loadingMidi = true;
                                loadMidiStreams();
                                break;
                            default:
                                releaseAssetArchive();
                                // This runs only on the last step of the sequence. The next
                                // sequence becomes 3 and the screen leaves loading for state 14.
                                if (loadStep == loadBase + loadSteps - 1) {
                                    resetCounters();
                                    frameLimit = 3;
                                    screenState = 14;
                                }
                                break;
                        }
                        break;
                    case 2:
                        scrollOffset = 0;
                        scrollX = 0;
                        // Sequence 2 loads nothing and switches on its first loading frame.
                        screenState = frameLimit;
                        backgroundPainted = true;
                        break;
                    case 3:
                        {
                            int ready;
                            // Game modes 23, 2 and 15 skip loading and finish on the first step;
                            // the other modes finish on step 3.
                            if (gameMode != 23 && gameMode != 2 && gameMode != 15) {
                                ready = 0;
                                switch (loadStep - loadBase) {
                                    case 0:
                                        // The background is loaded only once and is kept for later
                                        // runs of this sequence.
                                        if (helpOverlay == null) {
                                            readAssetArchive("/d14", true);
                                            helpOverlay = new BitmapFont("sprite_bg_girl");
                                            helpOverlay.load(readAssetRecord(0, false), 0);
                                            releaseAssetArchive();
                                        }
                                        break;
                                    case 3:
                                        ready = 1;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                ready = 1;
                            }
                            if (ready != 0) {
                                // Mode 23 goes to setState(2, 3) and mode 15 to setState(1, 6).
                                // Mode 2 and every other mode go to setState(1, 0).
                                if (gameMode == 23) {
                                    setState(2, 3);
                                } else if (gameMode == 15) {
                                    setState(1, 6);
                                } else {
                                    setState(1, 0);
                                }
                                screenState = frameLimit;
                                resetCounters();
                            }
                            break;
                        }
                    case 4:
                    case 5:
                        {
                            int step = loadStep - loadBase;
                            // Sequences 4 and 5 do nothing on earlier steps and load everything on
                            // the last one, loadBase + loadSteps - 1.
                            if (loadStep >= loadBase + loadSteps - 1) {
                                images = new Image[3];
                                readAssetArchive("/dts", true);
                                buildThumbnail(0, 8, isTierUnlocked(0));
                                buildThumbnail(1, 12, isTierUnlocked(1));
                                buildThumbnail(2, 4, isTierUnlocked(2));
                                releaseAssetArchive();
                                readAssetArchive("/d13", true);
                                courtIconSprite = new BitmapFont();
                                courtIconSprite.load(readAssetRecord(4, false), 0);
                                releaseAssetArchive();
                                courtIconSprite.buildImages(0, 0, -1, -1);
                                courtIconSprite.pixelData = null;
                                System.gc();
                                selectedIndex = 0;
                                // Only sequence 5 resets courtIndex and calls restoreState. The
                                // save-slot branch below runs afterwards and overrides courtIndex
                                // in playMode 2.
                                if (frameLimit == 5) {
                                    choiceIndex = 0;
                                    restoreState();
                                }
                                if (difficulty == 2) {
                                    // The save slot is read as follows: byte 0 is the court index,
                                    // bytes 4 and 5 are options 2 and 3, and bytes 6 and 7 are
                                    // flags where 1 means true. A non-zero byte 8 sets options[1]
                                    // to 1. The slot needs at least 9 bytes, and cursorShort is left
                                    // unchanged in this mode.
                                    byte[] slot = (byte[]) stageTable[stageIndex];
                                    menuValues[2] = (short) slot[4];
                                    menuValues[3] = (short) slot[5];
                                    flags[3] = slot[6] == 1;
                                    flags[2] = slot[7] == 1;
                                    if (slot[8] == 0) {
                                        menuValues[1] = 0;
                                    } else {
                                        menuValues[1] = 1;
                                    }
                                    choiceIndex = slot[0];
                                } else if (menuValues[1] == 0) {
                                    cursorShort = 3;
                                } else {
                                    cursorShort = 11;
                                }
                                titleText = getModuleText(3, 3);
                                hintText = getModuleText(3, 4);
                                // courtIndex must be final before this line. Example: an icon
                                // frame 60 pixels wide gives scrollX = 176 + 30 = 206.
                                scrollX = 176 + (courtIconSprite.getGlyphWidth(choiceIndex) >> 1);
                                scrollSpeed = 26;
                                scrollTicks = 0;
                                scrollOffset = 0;
                                resetCounters();
                                screenState = frameLimit;
                            }
                            break;
                        }
                    case 6:
                        {
                            int ready = 0;
                            redrawRequested = true;
                            portraitMode = true;
                            // In game mode 7 with no queued command list, the selection screen
                            // opens on the first step without loading portraits.
                            if (gameMode == 7 && pendingScript == null) {
                                ready = 1;
                            } else {
                                switch (loadStep - loadBase) {
                                    case 0:
                                        {
                                            readAssetArchive("/d12", true);
                                            portraitBoxSprite = new BitmapFont("spritePortraitBoxSelected");
                                            portraitBoxSprite.load(readAssetRecord(2, false), 0);
                                            labelsSprite = new BitmapFont("spriteLabels");
                                            labelsSprite.load(readAssetRecord(13, false), 0);
                                            releaseAssetArchive();
                                            labelsSprite.buildImages(0, 0, -1, -1);
                                            labelsSprite.pixelData = null;
                                            break;
                                        }
                                    case 2:
                                        {
                                            readAssetArchive("/d14", true);
                                            portraitSprite = new BitmapFont("spritePortraitImageColor");
                                            portraitSprite.load(readAssetRecord(2, false), 0);
                                            releaseAssetArchive();
                                            portraitSprite.buildImages(0, 0, -1, -1);
                                            // Frames 0 and 1 of the portrait sprite both get
                                            // setClip before its pixel data is dropped.
                                            portraitSprite.buildImages(1, 0, -1, -1);
                                            portraitSprite.pixelData = null;
                                            break;
                                        }
                                    case 3:
                                        {
                                            // This creates sixteen actors, one for each of entries
                                            // 13 to 28 of /d2. The match step reads the same
                                            // entries as 13 + choice, so a choice ranges from 0 to
                                            // 15.
                                            portraitActors = new Object[16];
                                            readAssetArchive("/d2", true);
                                            for (int k = 0; k < 16; k++) {
                                                portraitActors[k] = SpriteOps.createActor(k, readAssetRecord(13 + k, false), 0, true, 0);
                                            }
                                            releaseAssetArchive();
                                            break;
                                        }
                                    case 4:
                                        ready = 1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (ready != 0) {
                                selectedIndex = 0;
                                // The array is allocated only the first time, with two entries per
                                // player. Its length stays as it was if playerCount changes later.
                                if (playerChoices == null) {
                                    playerChoices = new short[playerCount << 1];
                                }
                                // In playMode 2 earlier choices are kept. Otherwise every entry is
                                // reset to -1, meaning none chosen.
                                if (difficulty != 2) {
                                    for (int k = 0; k < playerCount << 1; k++) {
                                        playerChoices[k] = -1;
                                    }
                                }
                                titleText = getModuleText(3, 3);
                                labelText1 = getModuleText(5, 32);
                                heightText = getModuleText(5, 51);
                                helpText = getModuleText(5, 50);
                                scrollSpeed = 0;
                                scrollX = 0;
                                resetScroll();
                                cameraX = 0;
                                cameraY = 0;
                                resetCounters();
                                screenState = frameLimit;
                            }
                            break;
                        }
                    case 7:
                        if (pendingScript != null) {}
                        advanceStage();
                        updateRoundTexts();
                        titleText = getModuleText(3, 3);
                        hintText = getModuleText(3, 2);
                        scrollX = 0;
                        selectedIndex = 0;
                        screenState = frameLimit;
                        break;
                    case 8:
                    case 10:
                        // This is called on every frame of these sequences, not only on the first
                        // step.
                        stopMidi();
                        switch (loadStep - loadBase) {
                            case 2:
                                // The menu's court images and icon are dropped before the match
                                // buffers are allocated.
                                images = null;
                                courtIconSprite = null;
                                break;
                            case 3:
                                if (challengeData != null) {
                                    teamNameText = getModuleText(11, challengeData[3]);
                                }
                                break;
                            case 4:
                                // A collection runs just before the back buffer of bufferWidth x
                                // bufferHeight is created, so that allocation starts from a
                                // collected heap.
                                System.gc();
                                logoImage = Image.createImage(panelWidth, panelHeight);
                                break;
                            case 5:
                                {
                                    readAssetArchive("/d11", true);
                                    shotClockFont = new BitmapFont("fontShotClock");
                                    shotClockFont.load(readAssetRecord(2, false), 0);
                                    shotClockFont.buildImages(0, 0, -1, -1);
                                    shotClockFont.pixelData = null;
                                    releaseAssetArchive();
                                    System.gc();
                                    readAssetArchive("/d0", true);
                                    playerMediumSprite = new BitmapFont("spritePlayerMedium");
                                    playerMediumSprite.load(readAssetRecord(0, false), 0);
                                    for (int k = 0; k < 12; k++) {
                                        playerMediumSprite.loadIndexMap(k, readAssetRecord(1 + k, false));
                                    }
                                    releaseAssetArchive();
                                    System.gc();
                                    readAssetArchive("/d01", true);
                                    playerShortSprite = new BitmapFont("spritePlayerShort");
                                    playerShortSprite.load(readAssetRecord(0, false), 0);
                                    for (int k = 0; k < 3; k++) {
                                        playerShortSprite.loadIndexMap(k, readAssetRecord(1 + k, false));
                                    }
                                    releaseAssetArchive();
                                    // Object slots are 0-3 for the game breaker objects, 4 for the
                                    // in-game message, 5 for the ball, 6-7 for the hoops, and 8
                                    // onward for the players. Example: playerCount 3 gives 8 + 6 =
                                    // 14 objects, with players in slots 8 to 13.
                                    spriteCount = 8 + (playerCount << 1);
                                    entities = new Object[spriteCount];
                                    int homeVariant = randomInt(4);
                                    int awayVariant = 4 + randomInt(4);
                                    readAssetArchive("/d2", true);
                                    for (int slot = 0; slot < playerCount * 2; slot++) {
                                        // The first playerCount slots form team 0 and use
                                        // homeVariant. The rest form team 1 and use awayVariant,
                                        // which is 4 plus its own randomInt(4) draw.
                                        int team = slot / playerCount;
                                        // playerChoices must already exist with 2 * playerCount
                                        // entries, as sequence 6 allocates it. A choice of -1
                                        // loads entry 13, the same entry as choice 0.
                                        if (playerChoices[slot] != -1) {
                                            entities[8 + slot] = SpriteOps.createActor(slot, readAssetRecord(13 + playerChoices[slot], false), 8, false,
                                                    team == 0 ? homeVariant : awayVariant);
                                            SpriteOps.setAnimation((Object[]) entities[8 + slot], 34);
                                        } else {
                                            entities[8 + slot] = SpriteOps.createActor(slot, readAssetRecord(13, false), 8, false, team == 0 ? homeVariant : awayVariant);
                                            SpriteOps.setAnimation((Object[]) entities[8 + slot], 34);
                                        }
                                    }
                                    releaseAssetArchive();
                                    break;
                                }
                            case 6:
                                {
                                    readAssetArchive("/dts", true);
                                    // courtIndex must be 0 to 2 to index courtTileIds.
                                    loadLevel(courtTileIds[choiceIndex]);
                                    releaseAssetArchive();
                                    courtHeight = 166;
                                    // Each match load gets a fresh array in which only entries 10
                                    // and 11 are non-zero.
                                    cameraPos = new short[13];
                                    cameraPos[0] = 0;
                                    cameraPos[1] = 0;
                                    cameraPos[2] = 0;
                                    cameraPos[3] = 0;
                                    cameraPos[4] = 0;
                                    cameraPos[5] = 0;
                                    cameraPos[6] = 0;
                                    cameraPos[7] = 0;
                                    cameraPos[8] = 0;
                                    cameraPos[9] = 0;
                                    cameraPos[10] = 264;
                                    cameraPos[11] = 12;
                                    cameraPos[12] = 0;
                                    resetScroll();
                                    break;
                                }
                            case 7:
                                {
                                    readAssetArchive("/d12", true);
                                    hoopSprite = new BitmapFont("spriteHoop");
                                    hoopSprite.load(readAssetRecord(0, false), 0);
                                    platformSprite = new BitmapFont("spritePlatforms");
                                    platformSprite.load(readAssetRecord(4, false), 0);
                                    releaseAssetArchive();
                                    platformSprite.buildImages(0, 0, -1, -1);
                                    platformSprite.pixelData = null;
                                    hoopSprite.buildImages(0, 0, -1, -1);
                                    hoopSprite.pixelData = null;
                                    // Both hoops share hoopSprite. Step 17 positions them, so they
                                    // must be created here first.
                                    entities[6] = SpriteOps.createObject(6, 2, hoopSprite, null, 0);
                                    entities[7] = SpriteOps.createObject(7, 2, hoopSprite, null, 0);
                                    break;
                                }
                            case 8:
                                {
                                    readAssetArchive("/d13", true);
                                    backLayer = new BitmapFont("DATA.SPR_GUYCOMMENTATOR");
                                    backLayer.load(readAssetRecord(0, false), 0);
                                    bottomPanel = new BitmapFont("DATA.SPR_GIRLCOMMENTATOR");
                                    // Masking with 0x7fffffff clears the sign bit, so the
                                    // remainder is 0 to 2 and the entry is 1 to 3. Without the
                                    // mask, nextInt() = -5 would give -5 % 3 = -2 and entry -1.
                                    bottomPanel.load(readAssetRecord(1 + (GloftAND1.random.nextInt() & 0x7fffffff) % 3, false), 0);
                                    releaseAssetArchive();
                                    backLayer.buildImages(0, 0, -1, -1);
                                    backLayer.pixelData = null;
                                    bottomPanel.buildImages(0, 0, -1, -1);
                                    bottomPanel.pixelData = null;
                                    break;
                                }
                            case 9:
                                {
                                    readAssetArchive("/d12", true);
                                    hudSprite = new BitmapFont("spriteHud");
                                    hudSprite.load(readAssetRecord(11, false), 0);
                                    hudSprite.buildImages(0, 0, -1, -1);
                                    hudSprite.pixelData = null;
                                    breakerSparkSprite = new BitmapFont("spriteGameBreakerSpark");
                                    breakerSparkSprite.load(readAssetRecord(8, false), 0);
                                    gameBreakerSprite = new BitmapFont("spriteGameBreaker");
                                    gameBreakerSprite.load(readAssetRecord(9, false), 0);
                                    releaseAssetArchive();
                                    entities[0] = SpriteOps.createObject(0, 4, gameBreakerSprite, null, 1);
                                    entities[1] = SpriteOps.createObject(1, 4, gameBreakerSprite, null, 1);
                                    entities[2] = SpriteOps.createObject(2, 4, gameBreakerSprite, null, 1);
                                    entities[3] = SpriteOps.createObject(3, 4, gameBreakerSprite, null, 1);
                                    // Objects 0 and 1 use anchor 0 and objects 2 and 3 use anchor
                                    // 1. Their x positions are mirrored across 176 (17 + 159 = 10
                                    // + 166 = 176), and only the right-hand objects 1 and 3 get
                                    // setFacing(..., 2).
                                    SpriteOps.setAnimationFrame((Object[]) entities[0], 0, 0);
                                    SpriteOps.setAnimationFrame((Object[]) entities[1], 0, 0);
                                    SpriteOps.setAnimationFrame((Object[]) entities[2], 1, 0);
                                    SpriteOps.setAnimationFrame((Object[]) entities[3], 1, 0);
                                    SpriteOps.setPosition((Object[]) entities[0], 17, 15, 0, 0);
                                    SpriteOps.setPosition((Object[]) entities[1], 159, 15, 0, 0);
                                    SpriteOps.setPosition((Object[]) entities[2], 10, 18, 0, 0);
                                    SpriteOps.setPosition((Object[]) entities[3], 166, 18, 0, 0);
                                    SpriteOps.setFacing((Object[]) entities[1], 2);
                                    SpriteOps.setFacing((Object[]) entities[3], 2);
                                    break;
                                }
                            case 10:
                                {
                                    readAssetArchive("/d12", true);
                                    ballSprite = new BitmapFont("spriteBall");
                                    ballSprite.load(readAssetRecord(10, false), 0);
                                    releaseAssetArchive();
                                    ballObject = SpriteOps.createObject(5, 1, ballSprite, null, 0);
                                    // ballData is the same short[] as ballObject[1], not a copy,
                                    // so a write through either one is seen by both.
                                    ballData = (short[]) ballObject[1];
                                    entities[5] = ballObject;
                                    break;
                                }
                            case 11:
                                {
                                    readAssetArchive("/d12", true);
                                    hudBallsSprite = new BitmapFont("spriteHudBalls");
                                    hudBallsSprite.load(readAssetRecord(3, false), 0);
                                    ballMeterSprite = new BitmapFont("spriteBallMeter");
                                    ballMeterSprite.load(readAssetRecord(15, false), 0);
                                    dunkEffectSprite = new BitmapFont("spriteDunkEffect");
                                    dunkEffectSprite.load(readAssetRecord(7, false), 0);
                                    fadeEffectSprite = new BitmapFont("spriteFadeEffect");
                                    fadeEffectSprite.load(readAssetRecord(16, false), 0);
                                    releaseAssetArchive();
                                    break;
                                }
                            case 12:
                                fadeEffectSprite.buildImages(0, 0, -1, -1);
                                fadeEffectSprite.pixelData = null;
                                // ingameMsgSprite comes from step 6 of sequence 1 and must be
                                // loaded before this step.
                                entities[4] = SpriteOps.createObject(4, 3, ingameMsgSprite, null, 1);
                                SpriteOps.setAnimation((Object[]) entities[4], 0);
                                SpriteOps.setPosition((Object[]) entities[4], -40, 50, 0, 0);
                                break;
                            case 13:
                                {
                                    readAssetArchive("/d14", true);
                                    dizzySprite = new BitmapFont("spriteDizzy");
                                    dizzySprite.load(readAssetRecord(4, false), 0);
                                    // portraitSprite is reloaded only when challengeData is set;
                                    // otherwise it keeps its current value.
                                    if (challengeData != null) {
                                        portraitSprite = new BitmapFont("spritePortraitImageColor");
                                        portraitSprite.load(readAssetRecord(2, false), 0);
                                    }
                                    releaseAssetArchive();
                                    dizzySprite.buildImages(0, 0, -1, -1);
                                    dizzySprite.pixelData = null;
                                    break;
                                }
                            case 14:
                                {
                                    readAssetArchive("/d12", true);
                                    gaugeSprite = new BitmapFont("GaugeShotBall");
                                    gaugeSprite.load(readAssetRecord(6, false), 0);
                                    sparkSprite = new BitmapFont("spriteSpark");
                                    sparkSprite.load(readAssetRecord(5, false), 0);
                                    arrowMarkerSprite = new BitmapFont("ArrowMarker");
                                    arrowMarkerSprite.load(readAssetRecord(14, false), 0);
                                    playerTagSprite = new BitmapFont("SPR_INGAME_1P_2P");
                                    playerTagSprite.load(readAssetRecord(18, false), 0);
                                    releaseAssetArchive();
                                    break;
                                }
                            case 15:
                                {
                                    readAssetArchive("/d2", true);
                                    actionTable = (Object[]) buildTileSets(readAssetRecord(29, true));
                                    behaviorTable = (Object[]) buildTileSets(readAssetRecord(30, true));
                                    eventTable = (Object[]) buildTileSets(readAssetRecord(32, true));
                                    courtAreas = (Object[]) buildTileSets(readAssetRecord(31, true));
                                    // This uses the same unsigned widening as the stat tables: 354
                                    // values from entry 38 and 59 from entry 39. courtTables must
                                    // already hold at least two slots.
                                    byte[] raw = readAssetRecord(38, true);
                                    short[] values = new short[354];
                                    courtTables[0] = values;
                                    for (int k = 0; k < 354; k++) {
                                        values[k] = (short) (raw[k] & 0xff);
                                    }
                                    byte[] raw2 = readAssetRecord(39, true);
                                    short[] values2 = new short[59];
                                    courtTables[1] = values2;
                                    for (int k = 0; k < 59; k++) {
                                        values2[k] = (short) (raw2[k] & 0xff);
                                    }
                                    releaseAssetArchive();
                                    int found = 0;
                                    for (int entry = 37; entry <= 42; entry++) {
                                        if (difficulty == 2) {}
                                    }
                                    break;
                                }
                            case 16:
                                arrowMarkerSprite.buildImages(0, 0, -1, -1);
                                arrowMarkerSprite.buildImages(1, 0, -1, -1);
                                arrowMarkerSprite.buildImages(2, 0, -1, -1);
                                arrowMarkerSprite.pixelData = null;
                                gaugeSprite.buildImages(0, 0, -1, -1);
                                gaugeSprite.pixelData = null;
                                playerTagSprite.buildImages(0, 0, -1, -1);
                                playerTagSprite.pixelData = null;
                                System.gc();
                                // pendingMode becomes the game state, and state 1 also resets
                                // textIndex to -1.
                                gameState = hitCount;
                                if (gameState == 1) {
                                    textIndex = -1;
                                }
                                break;
                            case 17:
                                // The draw order starts as the identity, 0 to objectCount - 1. The
                                // byte cast keeps indices exact only while objectCount is 127 or
                                // less, which means playerCount up to 59.
                                drawOrder = new byte[spriteCount];
                                for (int k = 0; k < spriteCount; k++) {
                                    drawOrder[k] = (byte) k;
                                }
                                initMatch();
                                // Sequence 8 places the camera. Sequence 10 only starts match
                                // phase 1 and leaves the camera alone.
                                if (frameLimit == 8) {
                                    cameraPos[12] = 0;
                                    if (cameraData == null) {
                                        short[] ball = (short[]) ((Object[]) entities[5])[1];
                                        // With no cameraData the camera follows the ball. Ball
                                        // fields 23 and 24 are offset by 88 and 110, half of the
                                        // 176 x 220 area the splash screens fill.
                                        moveViewport(ball[23] - 88, ball[24] - 110, 0);
                                        cameraFocus = entities[5];
                                    } else {
                                        moveViewport(cameraData[23] - 88, cameraData[24] - 110, 0);
                                    }
                                } else {
                                    scrollSpeed = 1;
                                    selectedIndex = 0;
                                }
                                // The hoops sit symmetrically at -(hoopOffset + 5) and
                                // +(hoopOffset + 5), and only hoop 6 gets setFacing(..., 2).
                                SpriteOps.setPosition((Object[]) entities[6], -(bounceOffset + 5), 0, 70, 0);
                                SpriteOps.setPosition((Object[]) entities[7], bounceOffset + 5, 0, 70, 0);
                                SpriteOps.setFacing((Object[]) entities[6], 2);
                                break;
                            case 18:
                                // This allocates replay storage of 30 frames, each holding
                                // objectCount - 1 arrays of 8 shorts, with replayInfo sized two
                                // per frame. Example: objectCount 14 gives 30 x 13 = 390 small
                                // arrays. Start and end both begin at -1.
                                replayFrames = new Object[30];
                                replayInfo = new short[60];
                                for (int k = 0; k < 30; k++) {
                                    Object[] frame = new Object[spriteCount - 1];
                                    replayFrames[k] = frame;
                                    for (int n = 0; n < spriteCount - 1; n++) {
                                        frame[n] = new short[8];
                                    }
                                }
                                replayIndex = -1;
                                replayHead = -1;
                                System.gc();
                                System.gc();
                                Thread.yield();
                                break;
                            case 19:
                                System.gc();
                                SpriteOps.init();
                                System.gc();
                                Thread.yield();
                                break;
                            case 20:
                                scoreLabel = getModuleText(4, 1);
                                scoreImage = Image.createImage(16, 11);
                                energyBarImages = new Image[2];
                                nameBarImages = new Image[2];
                                for (int k = 0; k < 2; k++) {
                                    energyBarImages[k] = Image.createImage(35, 5);
                                    nameBarImages[k] = Image.createImage(23, 6);
                                }
                                teamScores = new short[2];
                                teamTimes = new int[2];
                                pendingCounts = new short[2];
                                Thread.yield();
                                resetCounters();
                                screenState = frameLimit;
                                // Sequence 10 sets its texts and stops here. Only sequence 8 goes
                                // on to the scoreboard texts, player stats and resetGame.
                                if (frameLimit == 10) {
                                    SpriteOps.select(null);
                                    roundLabel = new StringBuffer().append("?/").append(Integer.toString(10)).toString();
                                    hintText = getModuleText(2, 0);
                                    if (difficulty == -1) {
                                        titleText = getModuleText(3, 10);
                                    } else {
                                        titleText = getModuleText(3, 9);
                                    }
                                    SpriteOps.setActive((Object[]) entities[4], true);
                                    break;
                                }
                                titleText = getModuleText(3, 35);
                                hintText = getModuleText(4, 0);
                                // Each player on both teams gets one 14-byte stats record.
                                playerStats = new Object[playerCount << 1];
                                for (int k = 0; k < playerCount << 1; k++) {
                                    playerStats[k] = new byte[14];
                                }
                                resetGame();
                                playMidiTrack(7);
                                // Step 20 already leaves the loader (screenState above), so step
                                // 21 never runs; its one-shot flag for the first match frame is
                                // raised here.
                                loadingDone = true;
                                break;
                            case 21:
                                {
                                    // This blocks the call for at least 2000 ms. Nothing repaints
                                    // during the wait, and loadingDone is set only afterwards.
                                    long currentTimeMillis = System.currentTimeMillis();
                                    while (System.currentTimeMillis() - currentTimeMillis < 2000L) {
                                        Thread.yield();
                                        resetCounters();
                                    }
                                    loadingDone = true;
                                    break;
                                }
                            default:
                                break;
                        }
                        // A collection follows every step of sequences 8 and 10, in addition to
                        // the ones inside steps.
                        System.gc();
                        break;
                    case 11:
                        portraitMode = true;
                        switch (loadStep - loadBase) {
                            case 1:
                                {
                                    readAssetArchive("/d14", true);
                                    portraitSprite = new BitmapFont("spritePortraitImageColor");
                                    portraitSprite.load(readAssetRecord(2, false), 0);
                                    releaseAssetArchive();
                                    portraitSprite.buildImages(0, 0, -1, -1);
                                    portraitSprite.pixelData = null;
                                    // earlyExit takes precedence over playMode 2, and only the
                                    // last branch shows a title.
                                    if (earlyExit) {
                                        titleText = null;
                                        hintText = getModuleText(3, 4);
                                    } else if (difficulty == 2) {
                                        titleText = null;
                                        hintText = getModuleText(3, 88);
                                    } else {
                                        titleText = getModuleText(3, 46);
                                        hintText = getModuleText(3, 10);
                                    }
                                    lastInputTime = currentTime;
                                    break;
                                }
                            case 2:
                                sleepMillis(2500);
                                selectedIndex = 0;
                                // progressComplete is set only in playMode 2 at level 0, step 0,
                                // and without earlyExit.
                                if (difficulty == 2 && stageWins == 0 && stageLosses == 0 && !earlyExit) {
                                    progressComplete = true;
                                }
                                // Step 1 set lastInputTime to currentTime; step 2 sets it back to
                                // -1.
                                lastInputTime = -1L;
                                break;
                            case 3:
                                sleepMillis(2500);
                                screenState = frameLimit;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 12:
                    case 18:
                        {
                            readAssetArchive("/d13", true);
                            backLayer = new BitmapFont("DATA.SPR_GUYCOMMENTATOR");
                            backLayer.load(readAssetRecord(0, false), 0);
                            bottomPanel = new BitmapFont("DATA.SPR_GIRLCOMMENTATOR1");
                            bottomPanel.load(readAssetRecord(1, false), 0);
                            releaseAssetArchive();
                            titleText = getModuleText(3, 3);
                            hintText = getModuleText(3, 23);
                            scrollX = 0;
                            commentatorY = 114;
                            selectedIndex = 0;
                            if (frameLimit == 12) {
                                titleText = getModuleText(3, 3);
                                playMidiTrack(5);
                            } else {
                                playMidiTrack(20);
                            }
                            // loadSteps is set to -1 rather than 0. The whole sequence runs in one
                            // frame, and the progress-bar check below treats any non-zero
                            // loadSteps as having steps; sequence 12 is excluded there anyway.
                            loadSteps = -1;
                            screenState = frameLimit;
                            break;
                        }
                    case 13:
                    case 27:
                        screenState = frameLimit;
                        break;
                    case 14:
                        setState(4, 0);
                        flags[0] = false;
                        screenState = frameLimit;
                        break;
                    case 15:
                        selectedIndex = 0;
                        // getAppProperty returns null when the property is absent, and
                        // StringBuffer.append then adds the text "null".
                        infoText = new StringBuffer().append(getModuleText(1, 0)).append(((MIDlet) GloftAND1.app).getAppProperty(versionKey))
                                .toString();
                        titleText = getModuleText(3, 11);
                        hintText = getModuleText(3, 4);
                        screenState = frameLimit;
                        break;
                    case 17:
                        // A lastInputTime of 0 marks the first splash frame. That frame only
                        // switches it to -1 and requests a redraw, and the next frame starts the
                        // three-second timer from currentTime.
                        if (lastInputTime == 0L) {
                            lastInputTime = -1L;
                            redrawRequested = true;
                            break;
                        }
                        if (lastInputTime == -1L) {
                            lastInputTime = currentTime;
                        }
                        // Splash sequence: each screen stays three seconds or until the key with flag 0x20 is pressed
                        switch (fadeStage) {
                            case 0:
                                if (redrawRequested || backgroundPainted) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    firstLogoSprite.drawSpriteFrame(graphics, 0, 88, 110, 0, 0, 0);
                                }
                                // Drawing happens only while a dirty flag is set, but the timing
                                // check runs every frame.
                                if (currentTime - lastInputTime < 3000L && (inputFlags & 0x20) == 0) {
                                    break;
                                }
                                lastInputTime = currentTime;
                                fadeStage = 1;
                                // redrawRequested makes the next stage paint on its first frame.
                                redrawRequested = true;
                                break;
                            case 1:
                                {
                                    if (redrawRequested || backgroundPainted) {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 176, 220);
                                        secondLogoSprite.drawSpriteFrame(graphics, 0, 88, 110, 0, 0, 0);
                                    }
                                    if (currentTime - lastInputTime < 3000L && (inputFlags & 0x20) == 0) {
                                        break;
                                    }
                                    lastInputTime = currentTime;
                                    fadeStage = 2;
                                    // Leaving stage 1 loads menuFont, which stage 2 draws with and
                                    // which step 5 of sequence 1 also needs.
                                    readAssetArchive("/d11", true);
                                    fontHeader = new BitmapFont("fontMenu");
                                    fontHeader.load(readAssetRecord(4, false), 0);
                                    releaseAssetArchive();
                                    redrawRequested = true;
                                    break;
                                }
                            case 2:
                                if (redrawRequested || backgroundPainted) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    fontHeader.setPaletteIndex(2);
                                    fontHeader.drawString(graphics, getModuleText(3, 99), 88, 110, Graphics.VCENTER | Graphics.HCENTER);
                                }
                                // Stage 2 ignores the key and moves on to screen 27 only after
                                // 3000 ms.
                                if (currentTime - lastInputTime >= 3000L) {
                                    onEnter(27, -1, null);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                        selectedIndex = 0;
                        screenState = frameLimit;
                        break;
                    case 24:
                        {
                            int found = 0;
                            if (dtsSelected != null) {
                                for (int court = 0; court < 3; court++) {
                                    if (dtsSelected[court]) {
                                        // Only the first selected court is loaded. The array has
                                        // three slots, but only index court is filled, and the
                                        // icon frame is selected for that court.
                                        images = new Image[3];
                                        readAssetArchive("/dts", true);
                                        buildThumbnail(court, courtTileIds[court], false);
                                        releaseAssetArchive();
                                        readAssetArchive("/d13", true);
                                        courtIconSprite = new BitmapFont();
                                        courtIconSprite.load(readAssetRecord(4, false), 0);
                                        releaseAssetArchive();
                                        courtIconSprite.buildImages(0, court, court, -1);
                                        int loaded = 1;
                                        break;
                                    }
                                }
                            }
                            // If no court is selected, courtIconSprite keeps its previous value,
                            // and the scroll position is set only when it is non-null.
                            if (courtIconSprite != null) {
                                // Example: a frame 50 pixels wide gives scrollX = 176 + 25 = 201.
                                scrollX = 176 + (courtIconSprite.getGlyphWidth(0) >> 1);
                                scrollSpeed = 26;
                            }
                            scrollTicks = 0;
                            playMidiTrack(21);
                            screenState = frameLimit;
                            break;
                        }
                    case 25:
                        {
                            System.gc();
                            // The same sign-bit mask keeps roll non-negative. Basic tips therefore
                            // pick texts 0 to 18, and the others pick texts 19 to 38.
                            int roll = GloftAND1.random.nextInt() & 0x7fffffff;
                            if (basicTips) {
                                infoText = getModuleText(10, 0 + roll % 19);
                            } else {
                                infoText = getModuleText(10, 19 + roll % 20);
                            }
                            images = new Image[3];
                            readAssetArchive("/dts", true);
                            buildThumbnail(0, 8, isTierUnlocked(0));
                            buildThumbnail(1, 12, isTierUnlocked(1));
                            buildThumbnail(2, 4, isTierUnlocked(2));
                            releaseAssetArchive();
                            resetCounters();
                            screenState = frameLimit;
                            scrollX = 0;
                            break;
                        }
                    case 28:
                        System.gc();
                        screenState = frameLimit;
                        break;
                    case 29:
                        menuScroll = 0;
                        // A loadSteps of 0 means it is not set yet; the ad sequence then uses 7
                        // steps and ends on step 7.
                        if (loadSteps == 0) {
                            loadSteps = 7;
                        }
                        // This sequence switches on loadStep itself, not on loadStep - loadBase,
                        // so its steps line up only when loadBase is 0.
                        switch (loadStep) {
                            case 2:
                                {
                                    // The /ads pack opened here stays open across frames. Steps 3
                                    // to 5 read entries 1 to 3 from it and step 5 clears it, so no
                                    // releaseAssetArchive may come between these steps.
                                    readAssetArchive("/ads", false);
                                    logo = new BitmapFont("ADSArrows");
                                    logo.load(readAssetRecord(0, false), 0);
                                    logo.buildImages(0, 0, -1, -1);
                                    logo.pixelData = null;
                                    break;
                                }
                            case 3:
                                adSprites[0] = new BitmapFont("spriteAds[0]");
                                adSprites[0].load(readAssetRecord(1, false), 0);
                                break;
                            case 4:
                                adSprites[1] = new BitmapFont("spriteAds[1]");
                                adSprites[1].load(readAssetRecord(2, false), 0);
                                break;
                            case 5:
                                adSprites[2] = new BitmapFont("spriteAds[2]");
                                adSprites[2].load(readAssetRecord(3, false), 0);
                                releaseAssetArchive();
                                break;
                            case 6:
                                {
                                    readAssetArchive("/d1", false);
                                    logoSprite = new BitmapFont("spriteBrightfield");
                                    logoSprite.load(readAssetRecord(0, false), 0);
                                    releaseAssetArchive();
                                    // The ad sprites loaded in steps 3 to 5 drop their pixel data
                                    // here after setClip.
                                    for (int k = 0; k < 3; k++) {
                                        adSprites[k].buildImages(0, 0, -1, -1);
                                        adSprites[k].pixelData = null;
                                    }
                                    break;
                                }
                            case 7:
                                selectedIndex = 0;
                                scrollOffset = 0;
                                adPage = 0;
                                gameState = 0;
                                statusText = getUrlProperty(0);
                                screenState = frameLimit;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // The step counter advances once per loading frame that did not collect garbage,
                // unless holdLoading is set.
                if (!loadingMidi) {
                    loadStep++;
                }
                // No progress bar is drawn for sequences 3, 4, 5, 6 and 12, or when loadSteps is
                // 0. Otherwise the bar shows loadStep, after the increment, against loadBase +
                // loadSteps.
                if (loadSteps != 0 && frameLimit != 6 && frameLimit != 5 && frameLimit != 4 && frameLimit != 3 && frameLimit != 12) {
                    drawProgressBar(graphics, loadStep, loadBase + loadSteps, false, false);
                }
                if (screenState != 9) {
                    // Loading finished: run the next queued command, or return to the saved state when the queue is done
                    int repaint = 1;
                    // commandQueue lists screens to load one after another. Each entry starts a
                    // new loading run, and this frame then leaves redrawRequested unset.
                    if (pendingScript != null) {
                        if (pendingKind < pendingScript.length) {
                            // Entries are bytes, so screen numbers above 127 would read as
                            // negative.
                            onEnter(pendingScript[pendingKind++], -1, null);
                            repaint = 0;
                        } else {
                            // When the queue is used up, the screen and mode saved in returnState
                            // and returnMode are restored. A value of -1 in commandIndex and
                            // returnState marks that no queue is pending.
                            screenState = pendingCode;
                            hitCount = pendingArg2;
                            pendingScript = null;
                            pendingKind = -1;
                            pendingCode = -1;
                        }
                    }
                    if (repaint != 0) {
                        redrawRequested = true;
                    }
                }
                // This runs on every loading frame except a collecting one.
                resetCounters();
                break;
            default:
                break;
        }
        return true;
    }
    /**
     * All of this class's state is static, so every screen handled below reads and writes the same
     * fields. A value left over from one screen is still there when another screen starts.
     */

    public static int frameCounter2;
    public static int itemWidth;
    public static boolean backgroundReady;
    public static int flagValue;
    public static int altSlot;
    public static int activePlayer;
    public static Object activeEntity;
    public static short[] listShorts;
    public static short[] laneOwner;
    public static int entryIndex;
    public static boolean anyChanged;
    public static int baseY;

    /**
     * Updates and paints one frame of the screen picked by screenState. It handles 10, 11, 12 and
     * 18; any other value draws nothing. It returns true on every path.
     */
    public static boolean handleScreen(Graphics graphics) {
        switch (screenState) {
            case 10: {
                // A negative gameState is only written below when the selection is
                // confirmed. From then on this case just repaints and does no updates or input.
                if (gameState < 0) {
                    paintScene(graphics, false);
                    drawMenu(graphics, true);
                    redrawRequested = true;
                    break;
                }
                Object[] lead = (Object[]) entities[8];
                // selectedIndex 0 means the setup for scrollSpeed has not run yet. The setup sets it
                // to scrollSpeed, so the setup runs once per selection, not every frame.
                if (selectedIndex == 0) {
                    resetCounters();
                    // Cases 1, 2, 5, 6 and 7 leave with "break setup" and skip the shared code
                    // after the switch. Cases 3, 4 and 8 to 10 only break the switch, so they fall
                    // into it. Any other scrollSpeed skips both, and nameText keeps its previous
                    // value.
                    setup: {
                        switch (scrollSpeed) {
                            case 1:
                                SpriteOps.placeEntity((Object[]) entities[8], 3, -3, true, true, false, 0);
                                // Entities 8 up to 8 + 2*playerCount - 1 are the player slots.
                                // Starting at 1 hides all but slot 8; with playerCount 2 that
                                // hides 9, 10 and 11.
                                for (int i = 1; i < playerCount << 1; i++) {
                                    SpriteOps.hideEntity((Object[]) entities[8 + i]);
                                }
                                nameText = getModuleText(2, 3);
                                break setup;
                            case 2:
                                SpriteOps.setPosition(lead, -60, 0, 0, 0);
                                SpriteOps.setPosition((Object[]) entities[9], 60, 0, 0, 0);
                                SpriteOps.setFacing((Object[]) entities[9], 2);
                                SpriteOps.setFacing((Object[]) entities[8], 0);
                                SpriteOps.resetEntity(lead);
                                SpriteOps.setAnimation(lead, 33);
                                SpriteOps.setAnimation((Object[]) entities[9], 34);
                                SpriteOps.setAnimation((Object[]) entities[5], 0);
                                // Starting at 2 keeps slots 8 and 9 visible for this two-entity
                                // setup.
                                for (int i = 2; i < playerCount << 1; i++) {
                                    SpriteOps.hideEntity((Object[]) entities[8 + i]);
                                }
                                nameText = getModuleText(2, 4);
                                break setup;
                            case 3:
                            case 4:
                                break;
                            case 5:
                                SpriteOps.placeEntity((Object[]) entities[9], 3, -3, true, true, false, 0);
                                SpriteOps.placeEntity(lead, 1, -3, true, false, false, 0);
                                SpriteOps.hideEntity((Object[]) entities[10]);
                                SpriteOps.hideEntity((Object[]) entities[11]);
                                nameText = getModuleText(2, 7);
                                break setup;
                            case 6:
                                SpriteOps.placeEntity((Object[]) entities[9], 1, -3, true, false, false, 0);
                                SpriteOps.placeEntity(lead, 2, -3, true, true, false, 0);
                                SpriteOps.hideEntity((Object[]) entities[10]);
                                SpriteOps.hideEntity((Object[]) entities[11]);
                                nameText = getModuleText(2, 8);
                                break setup;
                            case 7:
                                SpriteOps.setPosition(lead, -30, 0, 0, 0);
                                SpriteOps.setPosition((Object[]) entities[10], 30, 0, 0, 0);
                                SpriteOps.setFacing((Object[]) entities[10], 2);
                                SpriteOps.setFacing((Object[]) entities[8], 0);
                                SpriteOps.resetEntity(lead);
                                SpriteOps.setAnimation(lead, 33);
                                SpriteOps.setAnimation((Object[]) entities[10], 34);
                                SpriteOps.setAnimation((Object[]) entities[5], 0);
                                SpriteOps.hideEntity((Object[]) entities[9]);
                                SpriteOps.hideEntity((Object[]) entities[11]);
                                nameText = getModuleText(2, 9);
                                break setup;
                            case 8:
                            case 9:
                            case 10:
                                // scrollSpeed 8 gives 32, 10 gives 1024, and 9 gives 1.
                                switch (scrollSpeed) {
                                    case 8:
                                        flagValue = 32;
                                        break;
                                    case 10:
                                        flagValue = 1024;
                                        break;
                                    default:
                                        flagValue = 1;
                                        break;
                                }
                                break;
                            default:
                                break setup;
                        }
                        // shared setup for the cases 3, 4 and 8 to 10
                        SpriteOps.placeEntity((Object[]) entities[10], 3, -3, true, true, false, 0);
                        SpriteOps.placeEntity(lead, 1, -3, false, false, false, 0);
                        SpriteOps.hideEntity((Object[]) entities[9]);
                        SpriteOps.hideEntity((Object[]) entities[11]);
                        int unit;
                        // This maps each case that reaches the shared setup to its text entry: 4
                        // gives 6, 8 gives 11, 9 gives 12, 10 gives 13, and 3 takes the default 5.
                        switch (scrollSpeed) {
                            case 4:
                                unit = 6;
                                break;
                            case 8:
                                unit = 11;
                                break;
                            case 9:
                                unit = 12;
                                break;
                            case 10:
                                unit = 13;
                                break;
                            default:
                                unit = 5;
                                break;
                        }
                        nameText = getModuleText(2, unit);
                    }

                    cameraPos[12] = 0;
                    if (cameraData == null) {
                        short[] objs = (short[]) ((Object[]) entities[5])[1];
                        // Subtracting 88 and 110, half of the 176 x 220 screen, places the
                        // entity's point at index 23/24 in the middle of the view.
                        moveViewport(objs[23] - 88, objs[24] - 110, 0);
                        cameraFocus = entities[5];
                    } else {
                        moveViewport(cameraData[23] - 88, cameraData[24] - 110, 0);
                        // The camera then follows the ball owner, as it follows the ball above.
                        cameraFocus = cacheObject;
                    }
                    selectedIndex = scrollSpeed;
                    // With selectedIndex 3 this gives "3/10".
                    counterText = new StringBuffer()
                            .append(Integer.toString(selectedIndex)).append("/").append(
                            Integer.toString(10)).toString();
                }

                // This only applies when the active entity is cacheObject and listShorts[18] is
                // 33. In that state, selection 5 switches it to animation 11 and selection 4 to
                // animation 12. With no active entity (lesson stopped) it does not apply.
                if (selectedIndex == 5 && activeEntity != null && activeEntity == cacheObject &&
                        listShorts[18] == 33) {
                    SpriteOps.setAnimation((Object[]) activeEntity, 11);
                } else if (selectedIndex == 4 && activeEntity != null && activeEntity == cacheObject &&
                        listShorts[18] == 33) {
                    SpriteOps.setAnimation((Object[]) activeEntity, 12);
                }
                // All entities are updated first, then the player slots are stepped, then all
                // entities are finished. Player slots with bit 0x10 set at index 21 are not
                // stepped.
                for (int i = 0; i < spriteCount; i++) {
                    SpriteOps.preUpdate((Object[]) entities[i]);
                }
                for (int i = 0; i < (playerCount << 1); i++) {
                    Object[] tmp = (Object[]) entities[8 + i];
                    if ((((short[]) tmp[1])[21] & 0x10) == 0) {
                        SpriteOps.updateAI(tmp);
                    }
                }
                for (int i = 0; i < spriteCount; i++) {
                    SpriteOps.update((Object[]) entities[i]);
                }

                updateSprites();

                updateScreenState();
                updateScrollPhysics();
                paintScene(graphics, true);

                // Mode 3 is used only for this one text block and is reset straight after, so
                // later text on the same font draws normally.
                clockFont.setLineGap(3);
                clockFont.drawMultiline(graphics,
                        clockFont.wrapText(new String(nameText), 174, 1), 88, 10,
                        Graphics.TOP | Graphics.HCENTER);
                clockFont.computeLineGap();

                if (activeEntity == null) {
                    int n = clockFont.measureWidth(counterText);
                    clockFont.drawString(graphics, counterText, 88, 200,
                            Graphics.VCENTER | Graphics.HCENTER);
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0x000000);
                    // The arrows are black only when animTick is a multiple of 5 and orange-red
                    // otherwise, which makes them blink.
                    if (animTick % 5 != 0) {
                        graphics.setColor(0xff4800);
                    }

                    // Half the counter width plus 3 px puts the arrows just beside the centred
                    // "n/10" text.
                    drawArrows(graphics, 20, (n >> 1) + 3, 10, 10);
                    animTick++;
                }
                redrawRequested = true;
                // after 15 seconds without a choice, raise flag 0x8000
                if (activeEntity == null && System.currentTimeMillis() - deadline >= 15000L && deadline > 0L) {
                    deadline = System.currentTimeMillis();
                    inputFlags |= 0x8000;
                } else if (deadline <= 0L) {
                    deadline = System.currentTimeMillis();
                }
                if ((inputFlags & 0x20000) != 0) {
                    if (activeEntity == null) {
                        SpriteOps.select((Object[]) entities[8]);
                        titleText = getModuleText(3, 3);
                        hintText = getModuleText(3, 4);
                    } else {
                        // Advancing wraps 10 back to 1. Setting selectedIndex to 0 afterwards
                        // triggers the setup on the next frame.
                        ++selectedIndex;
                        if (selectedIndex > 10) {
                            selectedIndex = 1;
                        }
                        scrollSpeed = selectedIndex;
                        selectedIndex = 0;
                    }
                    redrawRequested = true;
                } else if ((inputFlags & 0x40000) != 0) {
                    if (activeEntity == null) {
                        // This stores the selection as a negative number so that the check at the
                        // top of this case can tell it apart. For example, selectedIndex 3 gives
                        // -4. Any selectedIndex of 0 or more gives a value below zero.
                        gameState = -selectedIndex - 1;
                        if (difficulty == -1) {
                            setState(8, 1);
                        } else {
                            setState(15, 0);
                        }
                    } else {
                        deadline = System.currentTimeMillis();
                        laneOwner[8] |= 0x40;
                        SpriteOps.select(null);
                        hintText = getModuleText(2, 0);
                        if (difficulty == -1) {
                            titleText = getModuleText(3, 10);
                        } else {
                            titleText = getModuleText(3, 9);
                        }
                    }
                } else {
                    // The navigation helper works on a 0-based index, while selectedIndex holds 1
                    // to 10 here. It is lowered for the call and raised back when nothing moved.
                    // When a move happens, scrollSpeed takes the new 1-based value and selectedIndex
                    // goes to 0, so the next frame reruns the setup block for it.
                    selectedIndex--;
                    if (activeEntity == null && (handleNavigation(10, 16400, 32832, true) & 3) != 0) {
                        deadline = System.currentTimeMillis();
                        scrollSpeed = selectedIndex + 1;
                        selectedIndex = 0;
                    } else {
                        selectedIndex++;
                    }
                }
                break;
            }
            case 11: {
                needsRedraw = true;
                if (needsRedraw) {
                    graphics.setClip(0, 0, 176, 220);
                    if (fadeIn) {
                        // After the first full repaint, backgroundPainted limits later repaints to the strip
                        // from y 17 to 87. Clearing backgroundPainted forces one full repaint again.
                        if (backgroundPainted) {
                            graphics.setClip(0, 17, 176, 70);
                            paintMenuBackground(graphics);
                            graphics.setClip(0, 0, 176, 220);
                        } else {
                            paintMenuBackground(graphics);
                        }
                        backgroundPainted = true;
                    }
                    int titleY = 11;
                    bodyFont.drawString(graphics, getModuleText(3, 91), 5, titleY,
                            Graphics.BOTTOM | Graphics.LEFT);
                    int spacing = 8;
                    // Selection 0 shows slots 8 and 9 with scoreValues[altSlot]. Otherwise it
                    // shows the two slots starting at 8 + playerCount, with
                    // scoreValues[activePlayer].
                    int showFirst = selectedIndex == 0 ? 1 : 0;
                    String heading = getModuleText(3, showFirst != 0 ? 89 : 90);
                    fontHeader.setPaletteIndex(0);
                    fontHeader.setLineGap(3);
                    fontHeader.drawMultiline(graphics,
                            new String(heading), 88, 25,
                            Graphics.TOP | Graphics.HCENTER);
                    fontHeader.drawMultiline(graphics, new StringBuffer()
                            .append(getModuleText(3, 86)).append("\n")
                            .append(Integer.toString(
                                    showFirst != 0 ? scoreValues[altSlot]
                                    : scoreValues[activePlayer])).
                            toString(), 88, 48,
                            Graphics.TOP | Graphics.HCENTER);
                    clockFont.setPaletteIndex(1);
                    clockFont.drawString(graphics,
                            getModuleText(3, 87), 88, 82 - spacing,
                            Graphics.TOP | Graphics.HCENTER);
                    int top = 82;
                    int centerX = 88;
                    int headerBottom = titleY + spacing;
                    int maxItemWidth = 0;
                    int highlight = -1;
                    int y = top;
                    int align = Graphics.TOP | Graphics.LEFT;
                    clockFont.setPaletteIndex(1);
                    // The 13 label rows start at y 82 and are 9 px apart, so the last row sits at
                    // 82 + 12*9 = 190.
                    for (int i = 0; i < 13; ++i) {
                        String label = getModuleText(0, 0 + i);
                        int width = clockFont.measureWidth(label);
                        clockFont.drawString(graphics, label, 88, y,
                                Graphics.TOP | Graphics.HCENTER);
                        if (width > maxItemWidth) {
                            maxItemWidth = width;
                        }
                        y += spacing + 1;
                    }
                    int x = 18;
                    clockFont.setPaletteIndex(0);

                    // Two value columns sit on either side of the centred labels. The first is
                    // left-aligned at x 18, and the second is right-aligned at x 158.
                    for (int i = 0; i < 2; ++i) {
                        int tempy = top;
                        Object[] oa;
                        if (showFirst != 0) {
                            oa = (Object[]) entities[8 + i];
                        } else {
                            oa = (Object[]) entities[8 + playerCount + i];
                        }

                        short[] sa = (short[]) ((Object[]) oa[3])[0];
                        byte[] bytes = getFrameData(oa);

                        for (int j = 0; j < 13; j++) {
                            int value = 0;
                            boolean isPercent = false;
                            boolean notSet = false;
                            switch (j) {
                                case 0:
                                    value = bytes[0];
                                    break;
                                case 1:
                                    value = bytes[1];
                                    break;
                                case 2:
                                    value = bytes[2];
                                    break;
                                case 3:
                                    // A zero attempt count would divide by zero, so text entry (4,
                                    // 14) is shown instead. Otherwise integer division truncates:
                                    // 3 of 4 gives 75.
                                    if (bytes[2] == 0) {
                                        notSet = true;
                                        break;
                                    }
                                    value = bytes[1] * 100 / bytes[2];
                                    isPercent = true;
                                    break;
                                case 4:
                                    value = bytes[3];
                                    break;
                                case 5:
                                    value = bytes[4];
                                    break;
                                case 6:
                                    if (bytes[4] == 0) {
                                        notSet = true;
                                        break;
                                    }
                                    value = bytes[3] * 100 / bytes[4];
                                    isPercent = true;
                                    break;
                                case 7:
                                    value = bytes[5];
                                    break;
                                case 8:
                                    value = bytes[7];
                                    break;
                                case 9:
                                    value = bytes[8];
                                    break;
                                case 10:
                                    value = bytes[9];
                                    break;
                                case 11:
                                    value = bytes[10];
                                    break;
                                case 12:
                                    value = bytes[12];
                                    break;
                                default:
                                    break;
                            }

                            int width;
                            if (notSet) {
                                width = clockFont.measureWidth(
                                        getModuleText(4, 14));
                                clockFont.drawString(graphics,
                                        getModuleText(4, 14), x,
                                        tempy, align);
                            } else {
                                String tmp2 = Integer.toString(value);
                                if (isPercent) {
                                    width = clockFont.measureWidth(tmp2);
                                    clockFont.drawString(graphics,
                                            new StringBuffer().append(tmp2).append(getModuleText(4,
                                                                    13)).toString(), x,
                                            tempy, align);
                                } else {
                                    width = clockFont.measureWidth(tmp2);
                                    clockFont.drawString(graphics, tmp2, x, tempy, align);
                                }
                            }

                            if (width > maxItemWidth) {
                                maxItemWidth = width;
                            }
                            tempy += spacing + 1;
                        }

                        x = 158;
                        align = Graphics.TOP | Graphics.RIGHT;
                        maxItemWidth = 0;
                    }
                }

                // The sign flips before each card, so the left card starts 60 px further left and
                // the right card 60 px further right at scrollX 0. Both reach x 10 and x 120 once
                // scrollX is 6.
                int df = (6 - scrollX) * 10;
                for (int i = 0; i < 2; i++) {
                    df = -df;
                    drawTileCard(graphics,
                            selectedIndex == 0 ? (int) playerChoices[i]
                                    : (int) playerChoices[playerCount + i], 10 + i * 110 + df, 18);
                }
                int offset = 0;
                int h;
                // h follows 0,1,2,3,4,3,2,1 over every 8 ticks, so the two arrows bob up to 4 px
                // apart and back.
                if ((animTick & 7) < 4) {
                    h = animTick & 3;
                } else {
                    h = 4 - (animTick & 3);
                }
                // Each arrow's small clip is refilled with background first so that the previous
                // frame's arrow is erased.
                graphics.setClip(60, 28, 9, 8);
                paintMenuBackground(graphics);
                iconLayer.drawSpriteFrame(graphics, 2, 68 - h + 1, 28, 0, 0, 0);
                graphics.setClip(108, 28, 9, 8);
                paintMenuBackground(graphics);
                iconLayer.drawSpriteFrame(graphics, 3, 108 + h, 28, 0, 0, 0);
                graphics.setClip(0, 0, 176, 220);
                if (shapeVisible) {
                    // The black band grows from 30 px at scrollX 0 to 80 px at scrollX 6, centred
                    // on y 110. Meanwhile the text slides from x 0 to x 88.
                    int hv = scrollX * 50 / 6 + 30;
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 110 - (hv >> 1), 176, hv);
                    int textX = scrollX * 88 / 6;
                    int textHeight = getLineHeight(graphics, 0);
                    clockFont.drawString(graphics,
                            new String(messageText), textX,
                            110 - textHeight - 1,
                            Graphics.TOP | Graphics.HCENTER);
                    if (scrollX >= 6) {
                        clockFont.drawString(graphics,
                                getModuleText(3, 24), 88, 111,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }
                animTick++;
                // scrollX stops at 6, and fadeIn is cleared only once it is there.
                if (scrollX < 6) {
                    ++scrollX;
                } else {
                    fadeIn = false;
                }

                // While the message is up, input is accepted only after it has fully opened.
                // Breaking here stops the same input from also moving the selection.
                if (shapeVisible) {
                    if (inputFlags != 0 && scrollX >= 6) {
                        shapeVisible = false;
                        fadeIn = true;
                        backgroundPainted = false;
                    }
                    break;
                }
                handleNavigation(2, 16400, 32832, true);
                // These are the same two masks given to the navigation helper. A move restarts the
                // card slide and forces a full background repaint.
                if ((inputFlags & 0x4010) != 0 || (inputFlags & 0x8040) != 0) {
                    scrollX = 0;
                    fadeIn = true;
                    backgroundPainted = false;
                }
                if ((inputFlags & 0x40000) != 0) {
                    // Confirming does nothing when difficulty is 2 or anyChanged is set.
                    if (difficulty != 2 && !anyChanged) {
                        startGame(8, playerChoices);
                    }
                    break;
                }
                // anyChanged takes precedence over everything else here. The music track is
                // started only on the last exit path.
                if ((inputFlags & 0x30020) != 0) {
                    if (anyChanged) {
                        onEnter(24, -1, null);
                        break;
                    }
                    if (difficulty == 2) {
                        if (stagePlayed == -1) {
                            onEnter(3, -1, null);
                            break;
                        }
                        onEnter(4, -1, null);
                        break;
                    }
                    onEnter(3, -1, null);
                    playMidiTrack(mode);
                }
                break;
            }

            case 12:
            case 18: {
                if (needsRedraw) {
                    clockFont.setSpacing(-1);
                    clockFont.setLineGap(1);
                    graphics.setClip(0, 0, 176, 28);
                    paintMenuBackground(graphics);
                    bodyFont.drawString(graphics, getModuleText(3, 44), 6, 5,
                            Graphics.TOP | Graphics.LEFT);
                }

                graphics.setClip(0, 28, 176, 86);
                paintMenuBackground(graphics);
                int prevClipHeight = 0;
                // The text is drawn only after the bottom panel has slid in, which takes scrollX
                // steps 0 to 4. clipTop/clipHeight are set to the text area, y 28 to 114, only
                // while it is drawn.
                if (scrollX > 4) {
                    clipTop = 28;
                    clipHeight = 86;
                    Object spare = null;
                    String string;
                    if (selectedIndex == 0) {
                        if (screenState == 12) {
                            string = getModuleText(7, 0);
                        } else {
                            string = getModuleText(7, 2);
                        }
                    } else if (screenState == 12) {
                        string = getModuleText(7, 1);
                    } else {
                        string = getModuleText(7, 3);
                    }
                    clockFont.setSpacing(-1);
                    clockFont.setPaletteIndex(0);
                    clockFont.drawMultiline(graphics,
                            clockFont.wrapText(string, 156, 1), 15,
                            baseY, 0);
                    // This must be read straight after drawMultiline, because it holds the height of
                    // the text just wrapped.
                    prevClipHeight = BitmapFont.textHeight;
                    clipTop = -1;
                    clipHeight = -1;
                }
                if (scrollX > 4 && !needsRedraw) {
                    int scrollTarget = prevClipHeight;
                    if (selectedIndex == 0) {
                        // The first page scrolls up 2 px per frame until its bottom passes y 28.
                        // Then page 1 starts at baseY 114, the bottom of the text area, and
                        // scrollX 0 replays the slide-in.
                        if (baseY + scrollTarget < 28) {
                            selectedIndex = 1;
                            baseY = 114;
                            scrollX = 0;
                        } else {
                            baseY -= 2;
                        }
                    } else {
                        // Page 1 stops once its bottom edge is within 53 px of the area top. The
                        // hint is set only on the frame where x lands in -1 or 0, so it is not
                        // reset every frame.
                        int x = baseY + scrollTarget - 20 - 28 - 5;
                        if (x > 0) {
                            baseY -= 2;
                        } else if (x + 2 > 0) {
                            hintText = getModuleText(3, 4);
                            redrawRequested = true;
                        }
                    }
                } else {
                    // This runs while scrollX is 4 or less, or whenever needsRedraw is set. Each
                    // pass advances the slide by one step.
                    graphics.setClip(0, 114, 176, 95);
                    paintMenuBackground(graphics);
                    int scrollTarget2 = scrollX;
                    // The slide is clamped at 4 steps, so the panel offset goes from minus its
                    // width up to 0 and stays there.
                    if (scrollTarget2 > 4) {
                        scrollTarget2 = 4;
                    }
                    if (selectedIndex == 0) {
                        int y = (bottomPanel.getGlyphWidth(0) * scrollTarget2 / 4) - bottomPanel.getGlyphWidth(0);
                        bottomPanel.drawGlyph(graphics, 0, y,
                                209 - bottomPanel.getGlyphHeight(0), 0);
                    } else {
                        int y = (bottomPanel.getGlyphWidth(0) * scrollTarget2 / 4) - bottomPanel.getGlyphWidth(0);
                        int x = 76 * scrollTarget2 / 4;
                        bottomPanel.drawGlyph(graphics, 0, bottomPanel.getGlyphWidth(0) - y, 209,
                                0);
                        backLayer.drawGlyph(graphics, 0, 176 - x, 209 - backLayer.getGlyphHeight(0), 0);
                    }
                    ++scrollX;
                }

                // Back leads to screen 4 from screen 12 and to screen 25 from screen 18. Confirm
                // leads to screen 3 from both.
                if ((inputFlags & 0x30020) != 0) {
                    if (screenState == 12) {
                        onEnter(4, -1, null);
                    } else {
                        onEnter(25, -1, null);
                    }
                } else if ((inputFlags & 0x40000) != 0) {
                    onEnter(3, -1, null);
                }
                break;
            }
            default:
                break;
        }

        return true;
    }
  private static long lastTickTime;
  public static int nextScreen;
  public static int screenParam;
  public static String vMIDletVersionKey = "MIDlet-Version";
  public static BitmapFont logo;
  public static int adPage;
  public static int icount;
  public static String show_itemName;
  public static long unscaledTimeStamp;
  public static boolean requireReDraw;
  public static boolean requireReDraw3;
  public static int keysPressed;
  public static int keysHeld;
  public static int inputKeys;
  public static int keysReleased;
  public static String itmTitle;
  public static String itmLeftText;
  public static int menuIndex;
  public static int menuScroll;
  public static int menuCount;
  public static boolean menuChanged;
  public static short[] ballPosition;
  public static boolean isLoaded;
  public static int cellN;
  public static BitmapFont ariral14b;
  public static BitmapFont arial11b;
  public static short[] gameData2;
  public static int obnavigatedPos;
  public static int increaseVel;
  public static int statGameState;
  public static boolean isClockStopped;
  public static boolean isGoalEventEnhance;
  public static Object[] gameObjects;
  public static int numSprites;
  public static int numPlayers;
  public static int playerType;
  public static int playerType5;
  public static int justSwitchCameraIndex;
  public static Object[] ballEntity;
  public static Object controlledPlayer;
  public static Object[] teamObjects;
  public static short[] controlledPlayerData;
  public static short[] timerData;
  public static int enableShutDown;
  public static int autoRushMode;
  public static int scale_auto_rush;
  public static short[] matchSettings;
  public static boolean goalSequenceOver;
  public static Object[] goalTraces;
  public static int[] matchScore;
  public static byte lastSwitchCameraIndex;
  public static long lastGameOverTime;
  public static int totalTime;
  public static boolean isTimeCheckDisabled;
  public static int isShowCPU;
  public static Object[] trail;
  public static short[] station;
  public static int undo_buf;
  public static int findex;
  public static int hasPaused;
  public static boolean isAutoRushCPU;
  public static int showAutoRush;
  public static String isShowCPU_TimeText;
  public static Object[] teamBoosts;
  public static short[] teamPlayerIds;
  public static int mIndexVersus;
  public static String hardModeText;
  public static byte iCountText25;
  public static int call_auto_rush_time;
  public static int blinkCounter;
  public static boolean game_pause;
  public static int m_zoomin;
  public static int adPageTimer;
  public static boolean[] unlockedCards;
  public static BitmapFont largeDigits;
  public static boolean isAutoChangeState;
  public static BitmapFont publisherLogoSprite;

  public static boolean renderFrame(Graphics g) {
    switch(screenState) {
      case 13: 
        // Screen 13 is the only case that returns false; every other path returns true.
        return false;

      case 14: 
        if(needsRedraw) {
          g.setColor(0);
          g.fillRect(0, 0, 176, 220);
          paintMenuBackground(g);
        }
        drawMenu(g, true);
        break;

      case 15: 
        if(needsRedraw) {
          g.setClip(0, 0, 176, 220);
          g.setColor(0);
          g.fillRect(0, 0, 176, 220);
          paintMenuBackground(g);
          bodyFont.drawString(g, getModuleText(3, 15), 6, 5, Graphics.TOP | Graphics.LEFT);
          fontHeader.setPaletteIndex(2);
          fontHeader.setSpacing(-1);
          fontHeader.setLineGap(0);
          fontHeader.drawString(g, fontHeader.wrapText(new String(infoText), 158, 1), 11, 36, Graphics.TOP | Graphics.LEFT);
          fontHeader.computeLineGap();
          titleText = getModuleText(3, 11);
          if(selectedIndex == 8) hintText = null;
          else hintText = getModuleText(3, 4);
        }
        boolean chk = false;
        boolean isUpdate = false;
        if((inputFlags & 0x00004010) != 0) {
          // The same key at the first page, or the 0x40000 key on any page, leaves to screen 3.
          if(selectedIndex == 0) chk = true;
          else {
            isUpdate = true;
            selectedIndex--;
          }
        } else
        if((inputFlags & 0x00030020) != 0 || (inputFlags & 0x00008040) != 0) {
          // Past the last page (8) the key returns immediately, skipping the redraw request below.
          if(selectedIndex == 8) return true;
          isUpdate = true;
          selectedIndex++;
        } else
        if((inputFlags & 0x00040000) != 0) chk = true;
        if(isUpdate) {
          // Page 0 appends the MIDlet-Version property to its text; pages 1..8 use plain text.
          if(selectedIndex == 0) infoText = (new StringBuffer()).append(getModuleText(1, 0)).append(
              ((MIDlet) GloftAND1.app).getAppProperty(vMIDletVersionKey)).toString();
          else infoText = getModuleText(1, 0 + selectedIndex);
          redrawRequested = true;
        }
        if(chk) onEnter(3, -1, null);
        break;

      case 23: 
        if(needsRedraw) {
          g.setClip(0, 0, 176, 220);
          g.setColor(0);
          g.fillRect(0, 0, 176, 220);
          paintMenuBackground(g);
        }
        paintMenu(g);
        break;

      case 24: 
        int numberSelected = 0;
        for(int i = 0; i < 16; i++)
          if(unlockedCards[i]) numberSelected++;

        boolean isPlayerSelected = false;
        int posSelect = -1;
        for(int i = 0; i < 3; i++)
          if(dtsSelected[i]) {
            isPlayerSelected = true;
            posSelect = i;
            break;
          }

        if(needsRedraw) {
          if(isPlayerSelected) {
            int startY;
            // Any selected card pushes the player image down to y=135; otherwise it sits at y=55
            // below the header.
            if(numberSelected > 0)
              startY = 135;
            else
              startY = 55;
            g.setClip(0, 0, 176, 220);
            g.drawImage(images[posSelect], 0, startY, 0);
            g.setClip(0, 0, 176, startY);
            paintMenuBackground(g);
            g.setClip(0, startY, 0, 58);
            paintMenuBackground(g);
            g.setClip(176, startY, 176 - 176, 58);
            paintMenuBackground(g);
            g.setClip(0, startY + 58, 176, 220 - (startY + 58) - 11);
            paintMenuBackground(g);
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.drawRect(-1, startY - 1, 177, 59);
            g.fillRect(2, startY + 58, 176, 2);
            g.fillRect(176, startY + 2, 2, 58);
            courtIconSprite.drawGlyph(g, posSelect, scrollX, startY + 8 - courtIconSprite.getGlyphHeight(posSelect) / 2, 0);
            String label = (new StringBuffer()).append(getModuleText(6, cellN)).append(getModuleText(3, 98)).toString();
            fontHeader.setLineGap(3);
            fontHeader.setSpacing(-1);
            fontHeader.setPaletteIndex(1);
            fontHeader.drawMultiline(g, fontHeader.wrapText(label, 176, 1), 88, startY + 58 - 2, Graphics.BOTTOM | Graphics.HCENTER);
          } else {
            g.setClip(0, 0, 176, 220);
            paintMenuBackground(g);
          }
          bodyFont.setLineGap(0);
          bodyFont.drawString(g, getModuleText(3, 94), 5, 5, Graphics.TOP | Graphics.LEFT);
          if(numberSelected > 0) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, 60, 176, 38);
            // With two cards they start at y=35 and y=94 (59 apart); a single card starts at y=65.
            int posy = 88;
            if(numberSelected == 2) posy -= 53;
            else posy -= 23;

            for(int j = 0; j < 16; j++)
              if(unlockedCards[j]) {
                drawTileCard(g, j, posy, 55);
                posy += 59;
              }

          }
          if(difficulty == 2) {
            titleText = null;
            hintText = getModuleText(3, 88);
          } else {
            titleText = getModuleText(3, 46);
            hintText = getModuleText(3, 10);
          }
        }
        String s2;
        if(difficulty == 2)
          s2 = messageText;
        else
        if(attempts == 3)
          s2 = getModuleText(3, 96);
        else
          s2 = getModuleText(3, 95);
        fontHeader.setLineGap(3);
        fontHeader.setSpacing(-1);
        fontHeader.drawString(g, fontHeader.wrapText(s2, 170, 1), 88, 23, Graphics.TOP | Graphics.HCENTER);
        if(numberSelected > 0) {
          fontHeader.setLineGap(0);
          fontHeader.drawString(g, new String(getModuleText(3, 97)), 88, 44, Graphics.TOP | Graphics.HCENTER);
        }
        // slide the selected player's number in from the right
        if(scrollX > 94) {
          scrollX -= scrollSpeed;
          if(scrollSpeed > 1)
            scrollSpeed -= 3;
          if(scrollSpeed < 1)
            scrollSpeed = 1;
          redrawRequested = true;
        }
        if(scrollX < 94)
          scrollX = 94;
        blinkCounter++;
        // At difficulty 2 the confirm key does nothing, and the other key returns to screen 4 when
        // a versus index is set.
        if((inputFlags & 0x00040000) != 0) {
          if(difficulty != 2)
            startGame(8, playerChoices);
        } else
        if((inputFlags & 0x00030020) != 0) {
          if(difficulty == 2) {
            if(stagePlayed == -1)
              onEnter(3, -1, null);
            else
              onEnter(4, -1, null);
          } else
          {
            onEnter(3, -1, null);
            playMidiTrack(mode);
          }
        }
        break;

      case 29: 
        if(gameState == 0 || gameState == 1 || needsRedraw) {
          titleText = getModuleText(3, 110);
          hintText = "a";
          fontHeader.setSpacing(-1);
          g.setClip(0, 0, 176, 220);
          // Draws a gradient mirrored at top and bottom. i*255/110 runs 0..255, and as an RGB int
          // this is the blue channel, with both halves meeting on line 110.
          for(int i = 0; i < 111; i++) {
            g.setColor(i * 255 / 110);
            g.drawLine(0, i, 176, i);
            g.drawLine(0, 220 - i, 176, 220 - i);
          }

          // Values 0..2 index adSprites and text 104+adPage; 3 shows the publisher page instead.
          if(adPage != 3) {
            int posy = 25;
            int ynd = 7;
            if(adPage == 0)
              ynd = 12;
            g.setColor(0xffffff);
            g.fillRect(10, posy - 2, 156, 161);
            adSprites[adPage].drawSpriteFrame(g, 0, 88, ynd + 100, 0, 0, 0);
            fontHeader.setPaletteIndex(1);
            // (time & 1023) < 500 shows the highlight for about 500 of every 1024 ms.
            if(statusText != null && statusText.compareTo("") != 0 && (currentTime & 1023L) < 500L) {
              g.setColor(0xff0000);
              g.fillRect(50, 96, 76, 25);
              fontHeader.setPaletteIndex(4);
              fontHeader.drawString(g, getModuleText(3, 102), 88, 100, Graphics.TOP | Graphics.HCENTER);
              fontHeader.setPaletteIndex(1);
            }
            fontHeader.drawMultiline(g, getModuleText(3, 104 + adPage), 88, 198, Graphics.VCENTER | Graphics.HCENTER);
          } else {
            logoSprite.drawSpriteFrame(g, 0, 88, 50, 0, 0, 0);
            fontHeader.setPaletteIndex(2);
            fontHeader.drawMultiline(g, (new StringBuffer()).append(getModuleText(3, 107)).append(" ").append(getModuleText(3, 108)).append("\n").append(getModuleText(3, 109)).toString(), 88, 110, Graphics.VCENTER | Graphics.HCENTER);
            if(statusText != null && statusText.compareTo("") != 0 && (currentTime & 1023L) < 500L) {
              g.setColor(0xff0000);
              g.fillRect(35, 150, 107, 14);
              fontHeader.drawString(g, getModuleText(3, 103), 88, 157, Graphics.VCENTER | Graphics.HCENTER);
            }
          }
          // soundOn counts down the transition. When it hits 0 the page index takes icount, and
          // while idle menuScroll -1 draws the static frames.
          if(adPageTimer > 0) {
            adPageTimer--;
            if(adPageTimer == 0)
              adPage = icount;
          } else
            menuScroll = -1;
          switch(menuScroll) {
            case 1:
              logo.drawAnimated(g, 1, 154, 110);
              logo.drawAnimFrame(g, 3, 0, 22, 110, 0, 0, 0);
              break;

            case 2:
              logo.drawAnimated(g, 2, 22, 110);
              logo.drawAnimFrame(g, 0, 0, 154, 110, 0, 0, 0);
              break;

            default:
              logo.drawAnimated(g, 0, 154, 110);
              logo.drawAnimated(g, 3, 22, 110);
              break;
          }
          redrawRequested = true;
        }
        if(gameState == 0) {
          if((inputFlags & 0x00020000) != 0) {
            advanceState();
          } else
          if((inputFlags & 0x00040000) != 0) {
            onEnter(3, -1, null);
          } else
          if(adPageTimer <= 0) {
            selectedIndex = adPage;
            int value = handleNavigation(4, 16400, 32832, true);
            // Bits 1 and 2 of the result pick a direction and bit 4 means confirm; confirm opens
            // the URL only when one is set.
            if((value & 3) != 0) {
              logo.resetAnimation(1);
              logo.resetAnimation(2);
              icount = selectedIndex;
              if(value == 1) {
                adPageTimer = 1;
                menuScroll = 2;
              } else
              if(value == 2) {
                adPageTimer = 1;
                menuScroll = 1;
              }
              statusText = getUrlProperty(icount);
            } else
            if(value == 4 && statusText != null && statusText.compareTo("") != 0) {
              System.out.println((new StringBuffer()).append("url=").append(statusText).toString());
              openUrl(statusText);
            }
          }
        } else {
          drawMenu(g, false);
          needsRedraw = true;
        }
        break;

      default:
        break;
    }
    return true;
  }

  public static void updateGame(Graphics g) {
    // Copies the controlled player's id before any entity updates, so this frame's logic sees the
    // current selection.
    if(activeEntity != null)
      pendingCounts[altSlot] = laneOwner[13];
    for(int i = 0; i < spriteCount; i++)
      SpriteOps.preUpdate((Object[]) entities[i]);

    if(gameState == 1) {
      // AI runs only during play (state 1) and only for player objects from index 8.
      for(int i = 8; i < spriteCount; i++)
        SpriteOps.updateAI((Object[]) entities[i]);

    }
    if((inputFlags & 0x800) != 0 && activeEntity != null && laneOwner[0] != justSwitchCameraIndex && screenState != 10)
      SpriteOps.select(SpriteOps.findSwitchTarget(attackerSprite));
    for(int i = 0; i < spriteCount; i++)
      SpriteOps.update((Object[]) entities[i]);

    updateSprites();
    SpriteOps.refreshPosition((Object[]) cameraFocus, 0, false);
    updateScreenState();
    updateScrollPhysics();
    if(gameState == 1) {
      // A camera switch to a new index restores the clock from menuValues[4] and re-arms the
      // one-shot time-up sound.
      if(justSwitchCameraIndex != textIndex && justSwitchCameraIndex != -1) {
        textIndex = (byte) justSwitchCameraIndex;
        elapsedMillis = menuValues[4];
        isAutoChangeState = false;
      } else
      if(!aborted && !goalSequenceOver && !isClockStopped) {
        // before and after are the smaller of the two clocks, so the warning flag follows
        // whichever runs out first.
        long before = elapsedMillis < durationMillis ? elapsedMillis : durationMillis;
        elapsedMillis -= currentTime - lastTime;
        if(elapsedMillis <= 0L) {
          elapsedMillis = 0L;
          // isAutoChangeState keeps sound 18 to a single start, even though both clocks can reach
          // zero.
          if(!isAutoChangeState) {
            startMidi(18, true, false);
            isAutoChangeState = true;
          }
        }
        if(menuValues[1] == 1) {
          durationMillis = (int)(durationMillis - (currentTime - lastTime));
          if(durationMillis <= 0) {
            durationMillis = 0;
            if(!isAutoChangeState) {
              startMidi(18, true, false);
              isAutoChangeState = true;
            }
          }
        }
        long after = elapsedMillis < durationMillis ? elapsedMillis : durationMillis;
        // Sets the 0x40 bit only on the frame where the clock crosses 4000 or 2000 ms. For
        // example, before 4030 and 50 ms elapsed gives 3980, which fires once.
        if(before > 2000L && after <= 2000L) {
          if(activeInfo != null)
            activeInfo[8] |= 0x40;
        } else
        if(before > 4000L && after <= 4000L &&
            activeInfo != null)
          activeInfo[8] |= 0x40;
      }
      long remaining = elapsedMillis < durationMillis ? elapsedMillis : durationMillis;
      // Fires only when a frame's remaining time lands strictly inside 7000..7100 or 3200..3300
      // ms.
      if(remaining > 7000L && remaining < 7100L) {
        showScreen(33, 1);
      } else
      if(remaining > 3200L && remaining < 3300L)
        showScreen(34, 1);
    }
    if(gameState == 1 || gameState == 4) {
      boolean ballBusy = false;
      // Ball states 1 and 2 always block the time-up check. State 0 blocks while gameObjects[6] or
      // [7] owns the ball, and states 5 and 7 block while ballData[7] is nonzero.
      if(ballData[18] != 1 && ballData[18] != 2) {
        if(ballData[18] == 0)
          ballBusy = cacheObject == entities[6] || cacheObject == entities[7];
        else
        if(ballData[18] == 7 || ballData[18] == 5)
          ballBusy = ballData[7] != 0;
      } else {
        ballBusy = true;
      }
      if(!ballBusy && !ballInPlay)
        if(menuValues[1] == 1 && durationMillis <= 0) {
          if(scoreValues[altSlot] > scoreValues[activePlayer])
            startRound();
          else
          if(scoreValues[activePlayer] > scoreValues[altSlot])
            endRound();
          else {
            durationMillis = 60000;
            elapsedMillis = menuValues[4];
            gameState = 9;
            scrollX = 0;
            resetTransition();
          }
        } else
        if(elapsedMillis <= 0L && gameState == 1) {
          if(backgroundDirty)
            backgroundStep = 3;
          showScreen(2, 1);
          gameState = 8;
          scrollX = 0;
          resetTransition();
        }
    }
    paintScreen(g, true);
    if(gameState != 4) {
      // ring buffer of the last 30 frames
      if(replayIndex == -1) {
        replayIndex = 0;
        replayHead = 0;
      } else {
        replayHead++;
        if(replayHead >= 30)
          replayHead = 0;
        if(replayHead == replayIndex) {
          replayIndex++;
          if(replayIndex >= 30)
            replayIndex = 0;
        }
      }
      Object[] frame = (Object[]) replayFrames[replayHead];
      // station holds one x,y pair per slot at findex*2, so it needs 60 entries to match the 30
      // frames in trail.
      replayInfo[replayHead << 1] = cameraPos[0];
      replayInfo[(replayHead << 1) + 1] = cameraPos[1];
      // Snapshots cover the seven objects gameObjects[5..11], one short[8] each in the trail
      // frame.
      for(int i = 0; i < 7; i++) {
        short[] snapshot = (short[]) frame[i];
        short[] source = (short[]) ((Object[]) entities[i + 5])[1];
        snapshot[0] = source[5];
        snapshot[1] = source[6];
        snapshot[2] = source[7];
        snapshot[3] = source[3];
        snapshot[4] = source[1];
        snapshot[5] = source[39];
        snapshot[6] = source[38];
        snapshot[7] = source[21];
      }

    }
    if(cooldown != -1 && gameState != 9) {
      short[] keeperData = (short[]) ((Object[]) entities[4])[1];
      boolean ready = true;
      if(keeperData[18] == 2)
        ready = keeperData[27] >= keeperData[26] >> 1;
      else
      if(keeperData[18] == 1)
        ready = false;
      short[] poolData = (short[]) elementsPool[1];
      // Fires as soon as pool state is 69, or at the latest when the countdown reaches 0.
      // cooldown drops by one each frame until it reaches -1, where this block stops running.
      if(ready && durationMillis > 0 && (poolData[18] == 69 || cooldown <= 0)) {
        boolean continuePlay = false;
        hintText = null;
        recordFrame = true;
        // Score mode needs both the target score and the lead. With target 5 and margin 2, a 5-4
        // score keeps playing but 6-4 calls startRound.
        if(menuValues[1] == 0 && scoreValues[altSlot] >= menuValues[2] && menuValues[3] <= scoreValues[altSlot] - scoreValues[activePlayer])
          startRound();
        else
        if(menuValues[1] == 0 && scoreValues[activePlayer] >= menuValues[2] && menuValues[3] <= scoreValues[activePlayer] - scoreValues[altSlot])
          endRound();
        else {
          hasPaused = 1;
          continuePlay = true;
          gameState = 2;
        }
        if(continuePlay && flags[5]) {
          replayMode = 2;
          fadeTimer = 0;
          clipEnabled = 1;
          actionState = 0;
          clipMode = 0;
          if(labelTimer <= 0) {
            if(((short[]) ((Object[]) elementsPool[3])[0])[0] == altSlot)
              startMidi(9, true, false);
            else
              startMidi(8, true, false);
          }
          SpriteOps.setActive((Object[]) entities[4], true);
          SpriteOps.setAnimation((Object[]) entities[4], 0);
        }
        updateScrollPhysics();
      }
      cooldown--;
    }
    if(!isClockStopped && gameState != 4) {
      for(int i = 0; i < 2; i++) {
        int[] boost = (int[]) timers[i];
        // boost[2] counts down in ms. On expiry the level cycles 0,1,2,0 with strength/duration
        // 20/30000, 35/40000 and 50/50000.
        if(boost[2] > 0) {
          boost[2] = (int)(boost[2] - (currentTime - lastTime));
          if(boost[2] <= 0) {
            boost[0] = 0;
            boost[1]++;
            if(boost[1] >= 3)
              boost[1] = 0;
            switch(boost[1]) {
              case 0:
                boost[4] = 20;
                boost[3] = 30000;
                break;

              case 1:
                boost[4] = 35;
                boost[3] = 40000;
                break;

              case 2:
                boost[4] = 50;
                boost[3] = 50000;
                break;

              default:
                break;
            }
            // restore the saved stats of players whose boost ran out
            for(int j = 0; j < playerCount << 1; j++) {
              Object[] playerInfo = (Object[]) ((Object[]) entities[8 + j])[3];
              short[] stats = (short[]) playerInfo[0];
              if(stats[0] == i && (stats[8] & 0x400) != 0) {
                byte[] savedStats = (byte[]) playerInfo[2];
                stats[18] = (short) savedStats[0];
                stats[19] = (short) savedStats[1];
                stats[20] = (short) savedStats[2];
                stats[21] = (short) savedStats[3];
                stats[22] = (short) savedStats[4];
                stats[23] = (short) savedStats[5];
                stats[8] &= ~0x400;
              }
            }
          }
        }
      }
    }
    boolean skipPressed = (inputFlags & 0x00030020) != 0;
    if(aborted && (goalSequenceOver || skipPressed)) {
      boolean finished = true;
      // Without the skip key, the goal sequence ends only when every player has info[9] == 7 and
      // stands at its target info[2],info[3].
      if(!skipPressed)
        for(int i = 8; i < 8 + (playerCount << 1); i++) {
          Object[] player = (Object[]) entities[i];
          short[] data = (short[]) player[1];
          short[] info = (short[]) ((Object[]) player[3])[0];
          if(info[9] != 7 || info[2] != data[5] || info[3] != data[6]) {
            finished = false;
            break;
          }
        }
      else {
        positionJumpers(true);
        SpriteOps.setPosition(ballObject, 0, 0, 0, 0, false, true);
        for(int i = 9; i < 8 + (playerCount << 1); i++)
          SpriteOps.setActive((Object[]) entities[i], false);

        justSwitchCameraIndex = -1;
        textIndex = -1;
        // Clearing input stops the same press from also reaching advanceState below, since both
        // masks include 0x20000.
        inputFlags = 0;
      }
      if(finished) {
        cameraFocus = ballObject;
        aborted = false;
        playMidiTrack(7);
        for(int i = 6; i <= 7; i++) {
          Object[] player = (Object[]) entities[i];
          short[] data = (short[]) player[1];
          SpriteOps.setAnimation(player, 1);
          SpriteOps.preUpdate(player);
          SpriteOps.refreshBounds(player);
          data[28] = -1;
          data[29] = -1;
        }

        resetLevel();
        SpriteOps.select((Object[]) jumpers[altSlot]);
        for(int i = 8; i < 8 + (playerCount << 1); i++) {
          Object[] player = (Object[]) entities[i];
          short[] data = (short[]) player[1];
          short[] info = (short[]) ((Object[]) player[3])[0];
          SpriteOps.setAnimation(player, 58);
          // Team 0 players get role 7 and all others 6.
          if(info[0] == 0)
            info[1] = 7;
          else
            info[1] = 6;
        }

        SpriteOps.setAnimation((Object[]) entities[5], 9);
        SpriteOps.setPosition(ballObject, 0, 0, 0, 0, false, true);
        // Centres the viewport on the ball, with 88 and 110 being half of the 176x220 screen.
        moveViewport(ballData[23] - 88, ballData[24] - 110, 0);
      }
    }
    if(!aborted && (inputFlags & 0x00020000) != 0)
      advanceState();

  }

  // shows the pending message popup, if there is one
  public static void startLevel() {
    // Does nothing unless labelText is set. Otherwise it starts a 3000 ms display with
    // counters reset and mode 1.
    if(labelText != null) {
      labelTimer = 3000;
      fadeTimer = 0;
      clipEnabled = 1;
      actionState = 0;
      clipMode = 1;
    }
  }

    public static int iconIndex;
    public static int pauseAnimTimer;
    public static int keyCount;
    public static boolean dirty;
    public static int bounceOffset;
    public static boolean snapView;
    public static boolean bonusActive;
    public static boolean battleReady;
    public static int turnCounter;
    public static int pendingSource;
    public static int pendingTarget;
    public static int actionState;
    public static int activeIndex;
    public static long elapsedMillis;
    public static int durationMillis;
    public static boolean ballInPlay;
    public static int cooldown;
    public static int labelTimer;
    public static int labelSide;
    public static boolean altLabel;
    public static int animPhase;
    public static boolean timersRunning;
    public static Object[] pendingActions;
    public static boolean aborting;
    public static int pendingIndex;
    public static int duelStage;
    public static boolean specialActive;
    public static int bonusIndex;
    public static Object[] introTexts;
    public static boolean roundFinished;
    public static BitmapFont helpOverlay;

    /**
     * Bits 8 and 1 select right and horizontal-center alignment, with right taking precedence.
     * Bits 32 and 2 select bottom and vertical-center alignment, with bottom taking precedence.
     * With no bits set, (x, y) is the top-left corner. Only frame 0 is drawn.
     */
    public static void drawLabel(Graphics g, boolean alt, boolean mirrorRight, int x, int y, int anchor) {
        int customAttr = 0;
        if (mirrorRight) customAttr = 1;
        BitmapFont font = alt ? bottomPanel : backLayer;
        int w = font.getGlyphWidth(0);
        int h = font.getGlyphHeight(0);
        int drawX = x;
        int drawY = y;
        if ((anchor & 8) != 0) drawX = x - w;
        else if ((anchor & 1) != 0) drawX = x - (w >> 1);
        if ((anchor & 32) != 0) drawY = y - h;
        else if ((anchor & 2) != 0) drawY = y - (h >> 1);
        font.drawGlyph(g, 0, drawX, drawY, customAttr);
    }

    public static void drawHud(Graphics g) {
        if ((flags[1] || gameState == 7) && labelText != null) {
            int align = 0;
            int baseX;
            if (altLabel) {
                align = 1;
                // baseX is the wrap width for the label text: the 176-pixel screen minus the panel
                // frame and a 5-pixel margin.
                baseX = 176 - bottomPanel.getGlyphWidth(0) - 5;
            } else {
                align = 2;
                baseX = 176 - backLayer.getGlyphWidth(0) - 5;
            }
            boolean mirrored = labelSide != align;
            g.setClip(0, 0, 176, 220);
            // When labelSide is 1, the panel is drawn at the left edge, so the text starts just
            // past it. Otherwise the text starts at x = 5.
            int iconX = labelSide == 1 ? (altLabel ? bottomPanel.getGlyphWidth(0) + 5 : backLayer.getGlyphWidth(0) + 5) : 5;
            // While aborted is set, both the text and the panel are raised by 11 pixels.
            int iconY = aborted ? 185 - 11 : 185;
            int textY = aborted ? 220 - 11 : 220;
            if (labelSide == 1) drawLabel(g, altLabel, mirrored, 0, textY, 36);
            else drawLabel(g, altLabel, mirrored, 176, textY, 40);
            clockFont.setSpacing(-1);
            clockFont.drawString(g, clockFont.wrapText(new String(labelText), baseX, 1), iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }
        if ((gameState == 1 || gameState == 7) && (labelTimer > 0)) {
            // The countdown runs after drawing, so the label still appears on the frame where it
            // expires. A value of -1, as set by resetLevel, keeps it stopped.
            labelTimer = (int) (labelTimer - (currentTime - lastTime));
            if (labelTimer <= 0) {
                labelText = null;
                redrawRequested = true;
                clipEnabled = 3;
                actionState = 40;
                fadeTimer = 0;
            }
        }
    }

    public static void startGame(int mode, short[] param) {
        // onMidiFinished receives the static field GameCanvas.mode, not the mode parameter, which
        // shadows that field for the rest of this method.
        helpOverlay = null; menuDecalSprite = null; menuBackground = null; onMidiFinished(GameCanvas.mode);
        if (mode == 10) choiceIndex = 3;
        if (choiceIndex == 3) {
            // Masking with 2147483647 clears the sign bit, so the modulo yields a value in 0..2
            // and never a negative index.
            int tier = (GloftAND1.random.nextInt() & 2147483647) % (3 - 0) + 0;
            // Starting from a random tier in 0..2, this steps forward with wraparound to the first
            // tier for which isTierUnlocked is false. At least one of the three tiers must return
            // false, or this loop never ends.
            while (isTierUnlocked(tier)) { if (++tier >= 3) tier = 0; }
            choiceIndex = tier;
        }
        setLevel(choiceIndex);
        int total = playerCount << 1;
        short[] heroIds = new short[total];
        for (int i = 0; i < total; i++) heroIds[i] = -1;
        int[] pool = new int[16];
        for (int i = 0; i < 16; i++) {
            int id = i;
            // In pool, the index equals the id, and -1 marks an id that is excluded or already
            // taken. The later code relies on this when it clears pool[idx] to stay in step with
            // list1 and list2.
            if (!isKeyAllowed(id) && (mode != 10 || (id != 1 && id != 36 && id != 6))) pool[i] = id;
            else pool[i] = -1;
        }
        if (mode == 10) {
            for (int slot = 0; slot < (playerCount << 1) - 1; slot++) {
                int idx = (GloftAND1.random.nextInt() & 2147483647) % (16 - 0) + 0;
                while (pool[idx] == -1) idx = (idx + 1) % 16;
                heroIds[slot] = (short) idx;
                pool[idx] = -1;
            }
            // Slot 3 is always left empty in this mode, so playerCount must be at least 2 for this
            // index to exist.
            heroIds[3] = -1;
        } else {
            // Preset ids in param are copied in and removed from the pool so that random picks
            // cannot duplicate them. param must have at least playerCount * 2 entries.
            if (param != null) {
                for (int i = 0; i < total; i++) {
                    if (param[i] != -1) {
                        heroIds[i] = param[i];
                        for (int j = 0; j < 16; j++) {
                            if (heroIds[i] == pool[j]) { pool[j] = -1; break; }
                        }
                    }
                }
            }
            int[] list1 = new int[16];
            int[] list2 = new int[16];
            int type1 = 0, type2 = 0;
            for (int i = 0; i < 16; i++) { list1[i] = -1; list2[i] = -1; }
            for (int i = 0; i < 16; i++) {
                if (pool[i] != -1) {
                    switch (pool[i]) {
                        case 0: case 1: case 6: case 8: case 10: case 14:
                            list1[i] = pool[i]; type1++; break;
                        default:
                            list2[i] = pool[i]; type2++; break;
                    }
                }
            }
            int offset = 0;
            for (int group = 0; group < 2; group++) {
                // A team is filled only when its first slot is still -1. With both lists
                // non-empty, the first slot gets an id from the 0/1/6/8/10/14 group and the second
                // slot gets one from the rest. Otherwise playerCount ids are drawn from the whole
                // pool.
                if (heroIds[offset] == -1) {
                    if (type2 > 0 && type1 > 0) {
                        int idx = (GloftAND1.random.nextInt() & 2147483647) % (16 - 0) + 0;
                        while (list1[idx] == -1) idx = (idx + 1) % 16;
                        heroIds[offset] = (short) list1[idx];
                        list1[idx] = -1; pool[idx] = -1; type1--;
                        idx = (GloftAND1.random.nextInt() & 2147483647) % (16 - 0) + 0;
                        while (list2[idx] == -1) idx = (idx + 1) % 16;
                        heroIds[offset + 1] = (short) list2[idx];
                        list2[idx] = -1; pool[idx] = -1; type2--;
                    } else {
                        for (int slot = 0; slot < playerCount; slot++) {
                            int idx = (GloftAND1.random.nextInt() & 2147483647) % (16 - 0) + 0;
                            while (pool[idx] == -1) idx = (idx + 1) % 16;
                            heroIds[offset + slot] = (short) pool[idx];
                            pool[idx] = -1;
                        }
                    }
                }
                offset += playerCount;
            }
            list1 = null; list2 = null; pool = null;
        }
        if (mode == 8) {
            // An existing playerChoices array is reused rather than resized, so it must already hold
            // at least playerCount * 2 entries.
            if (playerChoices == null) playerChoices = new short[playerCount << 1];
            for (int i = 0; i < (playerCount << 1); i++) playerChoices[i] = heroIds[i];
        } else if (mode == 10) {
            if (playerChoices == null) playerChoices = new short[playerCount << 1];
            for (int i = 0; i < (playerCount << 1); i++) playerChoices[i] = heroIds[i];
        }
        introTexts = new Object[7];
        int idx1 = randomInt(5), idx2 = randomInt(5), idx3 = randomInt(5);
        if (mode == 10 || difficulty != 2) {
            // Text blocks are spaced five apart, so idx2 and idx3 each choose a variant inside one
            // block.
            introTexts[1] = getModuleText(9, 0 + idx2);
            introTexts[2] = getModuleText(9, 10 + idx3);
        } else {
            Object[] itemList = new Object[32];
            int size = 0;
            int[] list1 = new int[playerCount], list2 = new int[playerCount];
            int[] list3 = new int[playerCount], list4 = new int[playerCount];
            int count1 = 0, count2 = 0, count3 = 0, count4 = 0;
            itemList[size++] = createItem(2, heroIds[0], heroIds[playerCount]);
            for (int slot = 0; slot < (playerCount << 1); slot++) {
                // partner is picked from the other team
                int offset = slot < playerCount ? playerCount : 0;
                // The partner is one of the other team's first two slots, chosen at random. With
                // playerCount 1, offset + 1 would go past heroIds.
                short partner = heroIds[offset + (GloftAND1.random.nextInt() & 1)];
                int side = 0;
                switch (heroIds[slot]) {
                    case 0: itemList[size++] = createItem(5, heroIds[slot], partner); break;
                    case 1: side = 1; break;
                    case 3: itemList[size++] = createItem(0, heroIds[slot], partner); side = 1; break;
                    case 4: side = 1; break;
                    case 6: side = 1; break;
                    case 7: itemList[size++] = createItem(10, heroIds[slot], partner); itemList[size++] = createItem(0, heroIds[slot], partner); side = 1; break;
                    case 9: itemList[size++] = createItem(0, heroIds[slot], partner); break;
                    case 10: itemList[size++] = createItem(7, heroIds[slot], partner); break;
                    case 11: itemList[size++] = createItem(8, heroIds[slot], partner); itemList[size++] = createItem(0, heroIds[slot], partner); break;
                    case 12: itemList[size++] = createItem(0, heroIds[slot], partner); break;
                    case 13: itemList[size++] = createItem(6, heroIds[slot], partner); itemList[size++] = createItem(0, heroIds[slot], partner); break;
                    case 14: itemList[size++] = createItem(3, heroIds[slot], partner); break;
                    case 15: itemList[size++] = createItem(4, heroIds[slot], partner); itemList[size++] = createItem(0, heroIds[slot], partner); break;
                }
                if (slot < playerCount) {
                    if (side == 1) list1[count1++] = heroIds[slot]; else list2[count2++] = heroIds[slot];
                } else {
                    if (side == 1) list3[count3++] = heroIds[slot]; else list4[count4++] = heroIds[slot];
                }
                // One hero adds at most two items, so stopping at 31 keeps size at or below 32,
                // the length of itemList.
                if (size >= 31) break;
            }
            // Each of these pairs the first side-1 hero of one team with the first other hero of
            // the opposing team. The size checks keep the writes inside itemList.
            if (count1 > 0 && count4 > 0 && size < 32) itemList[size++] = createItem(1, list1[0], list4[0]);
            if (count3 > 0 && count2 > 0 && size < 32) itemList[size++] = createItem(1, list3[0], list2[0]);
            if (size < 32) {
                for (int slot = 0; slot < (playerCount << 1); slot++) {
                    if (heroIds[slot] == 1) {
                        if (slot < playerCount) { if (count4 > 0) itemList[size++] = createItem(9, list4[0], heroIds[slot]); }
                        else { if (count2 > 0) itemList[size++] = createItem(9, list2[0], heroIds[slot]); }
                        break;
                    }
                }
            }
            // size is at least 1 here because the type-2 item at index 0 is always added.
            challengeData = (short[]) itemList[randomInt(size)];
            itemList = null; list1 = null; list2 = null; list3 = null; list4 = null;
            byte[] posBytes = (byte[]) stageTable[stageIndex];
            introTexts[0] = getModuleText(9, 40 + idx1);
            // The text block depends on how stageWins compares with posBytes[1]. Two below picks
            // block 35, one below picks block 20, and anything else picks block 5. stageLosses is
            // handled the same way below with blocks 30, 25 and 15.
            if (stageWins + 2 == posBytes[1]) introTexts[1] = getModuleText(9, 35 + idx2);
            else if (stageWins + 1 == posBytes[1]) introTexts[1] = getModuleText(9, 20 + idx2);
            else introTexts[1] = getModuleText(9, 5 + idx2);
            if (stageLosses + 2 == posBytes[1]) introTexts[2] = getModuleText(9, 30 + idx3);
            else if (stageLosses + 1 == posBytes[1]) introTexts[2] = getModuleText(9, 25 + idx3);
            else introTexts[2] = getModuleText(9, 15 + idx3);
            if (difficulty == 2) {
                for (int slot = 0; slot < (playerCount << 1); slot++) {
                    int baseType = 0, range = 0;
                    // Hero ids 0..15 map to cases 26..41. Each case gives the first module-9 text
                    // id and the number of variants. For example, hero 0 uses text 73 plus
                    // randomInt(6).
                    switch (26 + heroIds[slot]) {
                        case 26: baseType = 73; range = 6; break;
                        case 27: baseType = 93; range = 3; break;
                        case 28: baseType = 107; range = 4; break;
                        case 29: baseType = 85; range = 5; break;
                        case 30: baseType = 96; range = 3; break;
                        case 31: baseType = 103; range = 4; break;
                        case 32: baseType = 99; range = 4; break;
                        case 33: baseType = 90; range = 3; break;
                        case 34: baseType = 111; range = 3; break;
                        case 35: baseType = 69; range = 4; break;
                        case 36: baseType = 79; range = 6; break;
                        case 37: baseType = 64; range = 5; break;
                        case 38: baseType = 54; range = 6; break;
                        case 39: baseType = 50; range = 4; break;
                        case 40: baseType = 45; range = 5; break;
                        case 41: baseType = 60; range = 4; break;
                    }
                    int choice = baseType + randomInt(range);
                    // introTexts has 7 entries, so these per-slot texts at indices 3..6 only fit
                    // when playerCount is at most 2.
                    introTexts[3 + slot] = getModuleText(9, choice);
                }
            }
        }
        altSlot = 0;
        if (mode == 8) altSlot = (GloftAND1.random.nextInt() & 2147483647) % (2 - 0) + 0;
        // activePlayer is always the slot opposite altSlot. altSlot can only be 1 in mode 8.
        activePlayer = altSlot == 1 ? 0 : 1;
        if (mode == 8) onEnter(8, 1, null);
        else { onEnter(mode, 1, null); exitRequested = true; saveState(); }
        loadSteps = 21;
    }

    public static void resetGame() {
        ((short[]) ((Object[]) entities[6])[1])[21] = 2;
        ((short[]) ((Object[]) entities[7])[1])[21] = 0;
        // The two side entities are placed symmetrically at -(bounceOffset + 5) and +(bounceOffset
        // + 5).
        SpriteOps.setPosition((Object[]) entities[6], -(bounceOffset + 5), 0, 70, 0);
        SpriteOps.setPosition((Object[]) entities[7], (bounceOffset + 5), 0, 70, 0);
        for (int t = 6; t <= 7; t++) {
            Object[] side = (Object[]) entities[t];
            short[] data = (short[]) side[1];
            SpriteOps.setAnimation(side, 1); SpriteOps.stopMotion(side); SpriteOps.refreshBounds(side); SpriteOps.setActive(side, false);
            data[28] = -1; data[29] = -1;
        }
        for (int k = 0; k < (playerCount << 1); k++) {
            Object[] sprContainer = (Object[]) entities[8 + k];
            Object[] sprData = (Object[]) sprContainer[3];
            short[] baseAttr = (short[]) sprData[0];
            byte[] bounds = (byte[]) sprData[2];
            // Attributes 18..23 are restored from the six bounds bytes stored with each player's
            // sprite data.
            baseAttr[8] = 0; baseAttr[18] = (short) bounds[0]; baseAttr[19] = (short) bounds[1];
            baseAttr[20] = (short) bounds[2]; baseAttr[21] = (short) bounds[3];
            baseAttr[22] = (short) bounds[4]; baseAttr[23] = (short) bounds[5];
            baseAttr[9] = -1;
            SpriteOps.setAnimation(sprContainer, 34);
            if (screenState == 8) {
                SpriteOps.setPosition(sprContainer, 50, 0, 0, 0, false, true);
                // On screen 8, only the first player keeps flag bit 2, and all other players are
                // deactivated.
                if (k == 0) ((short[]) sprContainer[1])[21] |= 2;
                else SpriteOps.setActive(sprContainer, false);
            } else ((short[]) sprContainer[1])[21] &= ~16;
        }
        isClockStopped = false;
        if (screenState == 8) {
            isPaused = false; labelSide = 0; scoreValues[0] = 0; scoreValues[1] = 0;
            elapsedMillis = menuValues[4]; cooldown = -1; dirty = true; cachedIndex++; aborted = true; cursorIndex = 8; titleText = null;
            hintText = getModuleText(3, 23);
            SpriteOps.setPosition((Object[]) entities[5], -4, -4, 0, 0); SpriteOps.setAnimation((Object[]) entities[5], 7);
            for (int k = 0; k < (playerCount << 1); k++) {
                short[] battleData = (short[]) ((Object[]) ((Object[]) entities[8 + k])[3])[0];
                if (battleData[0] == 0) battleData[1] = 6; else battleData[1] = 7;
            }
            SpriteOps.select(null); gameState = 1;
        } else { elapsedMillis = 24000L; nameText = null; aborted = false; }
        // A timed match lasts menuValues[2] minutes; for example, 3 gives 180000 ms. Without a
        // time limit, Integer.MAX_VALUE is used.
        if (menuValues[1] == 1) durationMillis = 1000 * 60 * menuValues[2]; else durationMillis = 2147483647;
        ballData[30] = ballData[5]; ballData[31] = ballData[6]; ballData[32] = ballData[7];
        pendingTarget = -1; pendingSource = -1; resetTransition();
        for (int k = 0; k < (playerCount << 1); k++) { short[] sideData = (short[]) ((Object[]) ((Object[]) entities[8 + k])[3])[0]; sideData[8] |= 64; sideData[26] = 0; sideData[29] = 0; }
        duelStage = 3; roundFinished = false; pendingIndex = -1;
        for (int k = 0; k < 2; k++) { teamScores[k] = -1; teamTimes[k] = -1; }
        showPointer = false; bonusIndex = 0; flashTimer = 0; bonusActive = false; resetLevel();
    }

    public static void resetLevel() {
        for (int k = 0; k < 2; k++) {
            int[] tData = (int[]) timers[k];
            tData[0] = 0; tData[1] = 0; tData[2] = 0;
            // Each timer entry holds at least six ints. Index 3 starts at 30000 and index 4 starts
            // at 20.
            tData[4] = 20; tData[3] = 30000;
            tData[5] = 0;
        }
        aborting = false; timersRunning = false; turnCounter = 0;
        ballData[30] = ballData[5]; ballData[31] = ballData[6]; ballData[32] = ballData[7];
        ballData[8] = 0; ballData[9] = 0; ballData[10] = 0;
        // Setting labelTimer to -1 stops the label countdown in drawHud.
        SpriteOps.resetEntity(ballObject); redrawRequested = true; ballInPlay = false; snapView = true; labelTimer = -1; labelText = null;
        animPhase = 3; backgroundStep = -1; backgroundDirty = false; clipEnabled = 0; actionState = 0; fadeTimer = 0;
        for (int k = 0; k < (playerCount << 1); k++) {
            Object[] p = (Object[]) entities[8 + k];
            Object[] pData = (Object[]) p[3];
            short[] pd = (short[]) pData[0];
            pd[27] = 0; pd[28] = 0;
        }
        cameraX = 0; cameraY = 0; SpriteOps.setAnimation((Object[]) entities[4], 0);
        if (screenState == 8) {
            for (int k = 0; k < (playerCount << 1); k++) {
                // Each playerStats entry must hold at least 14 bytes.
                byte[] tArr = (byte[]) playerStats[k];
                for (int j = 0; j < 14; j++) tArr[j] = 0;
            }
        }
        elementsPool = null;
    }

    public static void resetCounters() {
        keysHeld = 0; keyCount = 0; inputFlags = 0; counter = 0; frameCount = 0;
    }

   public static int effectType;
   public static int effectTimer;
   public static int drawOffset;
   public static int hitCounter;
   public static int effectDelay;
   public static int colorScaleV;
   public static int mapWidth;
   public static int mapHeight;
   public static int topTilesetW;
   public static int topTilesetH;
   public static int fieldTilesetW;
   public static int fieldTilesetH;
   /**
    * Each value 0 to 15 appears exactly once, so this maps each card index to a distinct portrait
    * module.
    */
   public static byte[] keyPermutation = {7, 15, 3, 5, 2, 9, 14, 12, 13, 6, 10, 0, 1, 8, 11, 4};
   public static int selectionState;
   public static int clipMode;
   public static int savedByte11;
   public static int savedByte12;
   public static byte attempts;
   public static byte savedByte17;
   public static byte savedByte18;
   public static int loadingTipIndex;
   public static boolean loadingDirty;
   public static boolean animating;
   public static BitmapFont cornerIcons;

   public static void drawProgressBar(Graphics g, int progress, int total, boolean firstFlag, boolean secondFlag) {
      if (progress > total) {
         progress = total;
      }

      if (pendingScript != null) {
         // While a script is pending, the bar covers every part, with this one counted as part
         // pendingKind. For example, progress 4 of total 10 with a 2-entry script and kind 1
         // becomes 14 of 30.
         progress += pendingKind * total;
         total *= pendingScript.length + 1;
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(15884551);
      g.fillRect(0, 0, 176, 220);
      g.setColor(0);
      g.fillRect(0, 187, 176, 24);
      if (helpOverlay != null) {
         helpOverlay.drawSpriteFrame(g, 0, 102, 84, 0, 0, 0);
      }

      fontHeader.setPaletteIndex(0);
      fontHeader.drawString(g, getModuleText(3, 33), 88, 192, Graphics.TOP | Graphics.HCENTER);
      g.setColor(8684676);
      g.drawRect(42, 201, 91, 5);
      if (frameLimit != 11 && frameLimit != 25) {
         if (helpOverlay == null) {
            if (difficulty == 0 && frameLimit == 8) {
               int lineHeight = 9;
               clockFont.setPaletteIndex(1);
               clockFont.setSpacing(-1);
               clockFont.drawString(g, getModuleText(6, 5), 15, 56 - lineHeight - 1, Graphics.TOP | Graphics.LEFT);
               paintMenuItems(g, 56, lineHeight);
            } else {
               // pick one of eight loading tips once
               if (loadingTipIndex == -1) {
                  // Masking off the sign bit keeps the remainder in 0..7, so the tip is text 2 to
                  // 9. An index of -1 means no tip has been picked yet.
                  loadingTipIndex = (GloftAND1.random.nextInt() & 2147483647) % 8 + 0;
               }

               String tip = getModuleText(8, 2 + loadingTipIndex);
               clockFont.setSpacing(-1);
               clockFont.setLineGap(2);
               clockFont.setPaletteIndex(0);
               clockFont.drawMultiline(g, clockFont.wrapText(tip, 152, 1), 12, 17, 0);
               clockFont.computeLineGap();
            }
         }
      } else {
         g.setColor(0);
         g.fillRect(0, 50, 176, 121);
         drawLabel(g, true, false, 0, 171, 36);
         if (frameLimit == 11) {
            clockFont.setPaletteIndex(0);
            clockFont.setSpacing(-1);
            clockFont.setLineGap(1);
            clockFont.drawMultiline(g, clockFont.wrapText(infoText, 99, 1), 66, 110, Graphics.VCENTER | Graphics.LEFT);
         }
      }

      // The full screen is reset as the clip so the bar is not cut off by clips set while drawing
      // tips or labels.
      loadingDirty = false;
      g.setClip(0, 0, 176, 220);
      // total must not be 0. The bar grows from the centre at x 88. A full bar of 88 spans x 44 to
      // 131, inside the outline drawn at x 42 to 133.
      int barWidth = progress * 88 / total;
      g.setColor(16754771);
      g.drawLine(88 - (barWidth >> 1), 203, 88 + (barWidth >> 1) - 1, 203);
      g.setColor(16730112);
      g.drawLine(88 - (barWidth >> 1), 204, 88 + (barWidth >> 1) - 1, 204);
   }

   // writes the 22-byte save record
   public static void saveState() {
      byte[] data = new byte[22];
      data[0] = (byte)(flags[0] ? 1 : 0);
      data[1] = (byte)(frameCounter >> 8 & 255);
      data[2] = (byte)(frameCounter & 255);
      data[3] = (byte)(cachedIndex >> 8 & 255);
      data[4] = (byte)(cachedIndex & 255);
      data[5] = (byte)(flags[4] ? 1 : 0);
      data[6] = (byte)stageIndex;
      data[7] = (byte)stageWins;
      data[8] = (byte)stageLosses;
      if (keptLineup == null) {
         data[9] = -1;
         data[10] = -1;
      } else {
         data[9] = (byte)keptLineup[0];
         data[10] = (byte)keptLineup[1];
      }

      data[11] = (byte)maxStageIndex;
      data[12] = (byte)stagePlayed;
      data[13] = (byte)menuValues[0];
      data[14] = (byte)(flags[5] ? 1 : 0);
      data[15] = (byte)(exitRequested ? 1 : 0);
      data[16] = attempts;
      data[17] = restrictionLevel;
      data[18] = secondaryLevel;
      data[19] = (byte)(flags[6] ? 1 : 0);
      data[20] = (byte)(animating ? 1 : 0);
      data[21] = (byte)mode;
      saveRecord(data, 22);
      data = null;
   }

   // reads the save record, falling back to the defaults when none exists
   public static void loadState() {
      byte[] data = loadRecord(22);
      if (data == null) {
         data = defaultSaveData();
      }

      flags[0] = data[0] == 1;
      // The 16-bit values are stored high byte first, so only their low 16 bits survive a round
      // trip. For example, 300 is saved as 1, 44.
      frameCounter = (data[1] & 255) << 8 | data[2] & 255;
      cachedIndex = (data[3] & 255) << 8 | data[4] & 255;
      flags[4] = data[5] == 1;
      // Single-byte fields are read back sign-extended, so stored values of 128 to 255 come back
      // as -128 to -1.
      stageIndex = data[6];
      stageWins = data[7];
      stageLosses = data[8];
      byte lineupFirst = data[9];
      byte lineupSecond = data[10];
      // A missing lineup is saved as -1, -1. When either byte is -1, the current
      // keptLineup is left unchanged rather than set to null.
      if (lineupFirst != -1 && lineupSecond != -1) {
         keptLineup = new short[2];
         keptLineup[0] = (short)lineupFirst;
         keptLineup[1] = (short)lineupSecond;
      }

      maxStageIndex = data[11];
      stagePlayed = data[12];
      menuValues[0] = (short)data[13];
      flags[5] = data[14] == 1;
      exitRequested = data[15] == 1;
      attempts = data[16];
      restrictionLevel = data[17];
      secondaryLevel = data[18];
      flags[6] = data[19] == 1;
      animating = data[20] == 1;
      mode = data[21];
      data = null;
   }

   public static byte[] defaultSaveData() {
      byte[] data = new byte[22];
      data[0] = 1;
      data[5] = 1;
      data[6] = 0;
      data[7] = 0;
      data[8] = 0;
      data[9] = -1;
      data[10] = -1;
      data[11] = 0;
      data[12] = -1;
      data[13] = 0;
      data[14] = 1;
      data[15] = 0;
      data[16] = 0;
      data[17] = 0;
      data[18] = 0;
      data[19] = 1;
      data[20] = 1;
      data[21] = 3;
      return data;
   }

   // element 0 holds a header of (id, box count) pairs, each further element the scaled boxes of one set
   public static Object buildTileSets(byte[] data) {
      int pos = 0;
      int count = data[pos++] & 255;
      Object[] sets = new Object[count + 1];
      byte[] header = new byte[(count << 1) + 1];
      sets[0] = header;
      header[0] = (byte)count;

      for(int set = 0; set < count; ++set) {
         int id = data[pos++] & 255;
         int boxCount = data[pos++] & 255;
         header[(set << 1) + 1] = (byte)id;
         header[(set << 1) + 2] = (byte)boxCount;
         short[] boxes = new short[boxCount << 2];
         sets[set + 1] = boxes;

         for(int k = 0; k < boxCount << 2; k += 4) {
            int left = data[pos++] & 255;
            byte top = data[pos++];
            // Left is scaled by bounceOffset/255 and top by colorScaleV/127. Slot 2 becomes the
            // scaled left minus the scaled width, and slot 3 becomes the scaled height. For
            // example, with bounceOffset 100, left 255 and a third byte of 55, slot 0 is 100 and
            // slot 2 is 100 - 78 = 22.
            boxes[k + 0] = (short)(left * bounceOffset / 255);
            boxes[k + 1] = (short)(top * colorScaleV / 127);
            int width = left - (data[pos++] & 255);
            int bottom = top + (data[pos++] & 255);
            boxes[k + 2] = (short)(boxes[k + 0] - width * bounceOffset / 255);
            boxes[k + 3] = (short)(bottom * colorScaleV / 127);
            boxes[k + 3] -= boxes[k + 1];
         }
      }

      return sets;
   }

   // index of the closest of five boxes; when not on the same side it is rotated by two
   public static int findNearestPoint(boolean sameSide, short[] points, int x, int y) {
      // Negative x is mirrored, so both sides are measured against the same boxes.
      if (x < 0) {
         x = -x;
      }

      int nearest = 0;
      int best = maxAbs(points[0] - (points[2] >> 1) - x, points[1] + (points[3] >> 1) - y);

      // points needs at least 20 shorts. Because the comparison is strict, ties keep the lower
      // index. Each box is measured at its x minus half width and y plus half height.
      for(int k = 0; k < 20; k += 4) {
         int distance = maxAbs(points[k + 0] - (points[k + 2] >> 1) - x, points[k + 1] + (points[k + 3] >> 1) - y);
         if (distance < best) {
            nearest = k >> 2;
            best = distance;
         }
      }

      if (!sameSide) {
         // The rotation wraps within five boxes. For example, 3 becomes 0 and 4 becomes 1.
         nearest += 2;
         if (nearest >= 5) {
            nearest -= 5;
         }
      }

      return nearest;
   }

   public static int getLineHeight(Graphics g, int index) {
      return 9;
   }

   public static String getDelimitedField(String text, byte delimiter, int fieldIndex) {
      int found = 0;
      int start = -1;
      int end = -1;
      int length = text.length();
      if (fieldIndex == 0) {
         start = 0;
      }

      // Field 0 starts at position 0. Field n starts after the n-th delimiter and ends at the next
      // delimiter or at the end of the text. For example, "a|bc|d" split on '|' gives "bc" for
      // field 1. When there are too few delimiters, the result is null.
      for(int k = 0; k < length; ++k) {
         if (text.charAt(k) == delimiter) {
            if (start != -1) {
               end = k;
               break;
            }

            if (++found == fieldIndex) {
               start = k + 1;
            }
         }
      }

      if (start != -1 && end == -1) {
         end = length;
      }

      byte[] bytes = null;
      if (start != -1) {
         bytes = new byte[end - start];
         int n = 0;

         for(int k = start; k < end; ++k) {
            // Each char is cut to its low 8 bits.
            bytes[n++] = (byte)text.charAt(k);
         }

         return new String(bytes);
      }

      return null;
   }

   public static short getStatusIcon(Object[] entity, boolean highlighted) {
      short[] state = (short[])entity[1];
      if (highlighted) {
         // The highlighted icon for each pair is one above the plain one.
         switch(ballData[18]) {
         case 135:
            return 136;
         case 137:
            return 138;
         case 139:
            return 140;
         default:
            break;
         }
      }

      // Only states 2 and 4 get a directional icon.
      if (state[18] != 2 && state[18] != 4) {
         return 49;
      }

      boolean facing = (state[21] & 2) != 0;
      if (state[1] == 74 || state[1] == 73 || state[1] == 108 || state[1] == 109) {
         facing = !facing;
      }

      // When ballData[8] is 0, neither branch applies, so the choice falls to ballData[9].
      if (ballData[8] > 0 && facing || ballData[8] < 0 && !facing) {
         if (highlighted) {
            return 140;
         }

         return 139;
      }

      if (ballData[9] < 0) {
         if (highlighted) {
            return 136;
         }

         return 135;
      }

      if (highlighted) {
         return 138;
      }

      return 137;
   }

   public static void applyClip(Graphics g) {
      if (clipEnabled != 0) {
         int top = 0;
         int height = 220;
         // Mode 0 cuts actionState rows from both the top and the bottom. Other modes cut only the
         // bottom. For example, with 20, mode 0 clips y 20 to 199, and other modes clip y 0 to
         // 199.
         if (clipMode == 0) {
            top = actionState;
            height -= actionState;
         }

         g.setClip(0, top, 176, height - actionState);
      }
   }

   public static void drawCharacterCard(Graphics g, int character, int slot, int scroll, boolean marked, int markState) {
      // The modulo keeps negative-free character numbers inside the 16-entry table.
      byte portrait = keyPermutation[character % 16];
      // Position slot*100+scroll lies on an arc peaking at 200. For example, slot 1 with scroll 0
      // gives x 25 and y 72 - 19 = 53, while slot 2 gives x 63 and y 72.
      int x = (slot * 100 + scroll) * 38 / 100;
      x -= 13;
      int baseY = 72;
      int distance = (200 - (slot * 100 + scroll)) * 19 / 100;
      int y;
      if (distance < 0) {
         y = baseY + distance;
      } else {
         y = baseY - distance;
      }

      g.setClip(0, 0, 176, 220);
      if (slot == 2) {
         portraitSprite.setPaletteIndex(0);
      } else {
         portraitSprite.setPaletteIndex(1);
      }

      portraitSprite.drawGlyph(g, portrait, x, y, 0);
      // Only a card sitting exactly at the peak gets the sprite frame. All other cards get a plain
      // outline.
      if (distance == 0) {
         g.setClip(x - 3, y - 3, 53, 53);
         portraitBoxSprite.drawSpriteFrame(g, 0, x - 3, y - 3, 0, 0, 0);
      } else {
         g.setClip(x - 1, y - 1, 48, 48);
         g.setColor(3092784);
         g.drawRect(x - 1, y - 1, 47, 47);
      }

      g.setClip(0, 0, 176, 220);
      if (marked) {
         labelsSprite.drawSpriteFrame(g, 0, x + 23, y, 0, 0, 0);
      } else if (slot == 2) {
         if (scrollSpeed == 0 && markState == 0) {
            labelsSprite.drawSpriteFrame(g, 0, x + 23, y, 0, 0, 0);
         } else if (scrollSpeed == 0 && !marked) {
            labelsSprite.drawSpriteFrame(g, 1, x + 23, y, 0, 0, 0);
         }
      }

      String caption = null;
      int id = character;
      byte[] entry = (byte[])stageTable[stageIndex];
      // The difficulty-2 caption takes precedence over the allowed-key caption.
      if (difficulty == 2 && (entry[2] == id || entry[3] == id)) {
         caption = getModuleText(3, 84);
      } else if (isKeyAllowed(id)) {
         caption = getModuleText(3, 83);
      }

      if (caption != null) {
         clockFont.drawString(g, caption, x + 23, y + 23, Graphics.VCENTER | Graphics.HCENTER);
      }
   }

   public static void drawSlotCard(Graphics g, int slot, int x, int y, int index, boolean above) {
      g.setClip(0, 0, 176, 220);
      portraitSprite.setPaletteIndex(0);
      // Unlike drawCharacterCard, the index is used as given, so it must be in 0 to 15.
      portraitSprite.drawGlyph(g, keyPermutation[index], x, y, 0);
      g.setColor(0);
      g.drawRect(x - 1, y - 1, 48, 48);
      int margin = 0;
      int anchor;
      if (above) {
         --y;
         anchor = 33;
      } else {
         y += 48;
         anchor = 17;
      }

      labelFont.drawMultiline(g, labelFont.wrapText(getLabel(index), 47, 1), x + 23, y, anchor);
   }

   public static void drawTileCard(Graphics g, int index, int x, int y) {
      byte portrait = keyPermutation[index];
      g.setClip(0, 0, 176, 220);
      portraitSprite.setPaletteIndex(0);
      portraitSprite.drawGlyph(g, portrait, x, y, 0);
      g.setColor(0);
      g.drawRect(x - 1, y - 1, 48, 48);
      String label = getLabel(index);
      labelFont.setSpacing(1);
      labelFont.setLineGap(1);
      // The label starts 2 pixels below the 48-pixel card.
      labelFont.drawMultiline(g, labelFont.wrapText(label, 57, 1), x + 23, y + 50, Graphics.TOP | Graphics.HCENTER);
   }

   public static void drawArrows(Graphics g, int bottom, int halfGap, int length, int height) {
      int y = 220 - bottom;
      int left = 88 - halfGap;
      int right = 88 + halfGap;
      int half = height >> 1;
      // Both triangles point outward from the screen centre at 88. Their tips lie length beyond
      // the inner edges at 88 ± halfGap.
      fillTriangle(g, left - length, y, left, y + half, left, y - half);
      fillTriangle(g, right + length, y, right, y + half, right, y - half);
   }

   public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      g.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   public static void startTransition(Object[] data, int type, int duration) {
      // A running type-1 effect cannot be replaced. It blocks new transitions until
      // resetTransition clears effectType.
      if (gaugeMode == 1) {
         return;
      }

      cachedData = data;
      gaugeMode = type;
      gaugeValue = 0;
      gaugeMax = duration;
      switch(type) {
      case 1:
         SpriteOps.setHidden((Object[])entities[5], true);
         // For example, a duration of 30 gives itemWidth 15.
         itemWidth = duration >> 1;
         break;
      case 2:
         itemWidth = 64;
         gaugeSparkFrame = 0;
         gaugeDelay = 0;
         short[] state = (short[])((Object[])entities[4])[1];
         SpriteOps.setAnimation((Object[])entities[4], 0);
         SpriteOps.setAnimationFrame((Object[])entities[4], 36, 0);
         SpriteOps.setHidden((Object[])entities[4], false);
         break;
      default:
         break;
      }
   }

   public static void resetTransition() {
      cachedData = null;
      gaugeMode = 0;
      gaugeValue = 0;
      gaugeMax = 0;
      itemWidth = 0;
      gaugeSparkFrame = 0;
      gaugeDelay = 0;
   }

   // orders drawOrder by each entity's value at index 6 and stores the rank at index 25
   public static void sortByStat() {
      for(int current = 0; current < spriteCount; ++current) {
         short[] state = (short[])((Object[])entities[drawOrder[current]])[1];

         for(int other = current + 1; other < spriteCount; ++other) {
            // Whenever a swap happens, state is switched to the entity now at the current
            // position. Later comparisons therefore test against the smallest value found so far,
            // sorting ascending. Equal values are not kept in their original order.
            if (((short[])((Object[])entities[drawOrder[other]])[1])[6] < state[6]) {
               byte swap = drawOrder[other];
               drawOrder[other] = drawOrder[current];
               drawOrder[current] = swap;
               state = (short[])((Object[])entities[swap])[1];
            }
         }

         // Index 25 receives the entity's final position in drawOrder.
         state[25] = (short)current;
      }
   }

   // little-endian shorts starting at byte 3, count at byte 2
   private static short[] parseShortTable(byte[] data) {
      if (data == null) {
         return null;
      }

      // Bytes 0 and 1 hold the layout's width and height, which the callers read themselves. For
      // example, the entry bytes 0x34, 0x12 give 0x1234.
      int count = data[2] & 255;
      short[] table = new short[count];
      int pos = 3;

      for(int k = 0; k < count; ++k) {
         table[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
      }

      return table;
   }

   private static void buildThumbnail(int slot, int resource, boolean altPalette) {
      images[slot] = Image.createImage(176, 58);
      byte[] tiles = readAssetRecord(resource + 1, true);
      byte[] tileFlags = readAssetRecord(resource + 2, true);
      byte[] layout = readAssetRecord(resource + 3, true);
      short[] modules = parseShortTable(layout);
      BitmapFont tileset = new BitmapFont("topTileset_thumbnail");
      tileset.load(readAssetRecord(resource + 0, false), 0);
      int layoutWidth = layout[0] & 255;
      int layoutHeight = layout[1] & 255;
      // Drawing starts at layout row 5. The 23 by 8 cells of 8 pixels make 184 by 64, which is
      // clipped to the 176 by 58 image.
      int start = 5 * layoutWidth + 0;
      Graphics g = images[slot].getGraphics();
      tileset.setPaletteIndex(altPalette ? 1 : 0);

      for(int col = 0; col < 23; ++col) {
         for(int row = 0; row < 8; ++row) {
            int cell = start + row * layoutWidth + col;
            int flip = 0;
            // Only flag values 32, 64 and 96 select a flip. Any other value draws the tile
            // unflipped.
            if ((tileFlags[cell] & 255) == 32) {
               flip = 1;
            } else if ((tileFlags[cell] & 255) == 64) {
               flip = 2;
            } else if ((tileFlags[cell] & 255) == 96) {
               flip = 3;
            }

            tileset.drawGlyph(g, modules[tiles[cell] & 255], col * 8, row * 8, flip);
         }
      }

      // The references are dropped before gc so their memory can be reclaimed before the next
      // load.
      tiles = null;
      tileFlags = null;
      layout = null;
      modules = null;
      tileset = null;
      System.gc();
   }

   private static void unloadImages() {
      dataBlockC = null;
      dataBlockD = null;
      tileImages = null;
      dataBlockA = null;
      dataBlockB = null;
      fieldTileImages = null;
      // A size of -1 marks that no tileset is loaded.
      topTilesetW = -1;
      topTilesetH = -1;
      fieldTilesetW = -1;
      fieldTilesetH = -1;
   }

   public static void loadLevel(int base) {
      // The top layer comes from resources base to base+3, while the field layer always comes from
      // resources 0 to 3.
      dataBlockC = readAssetRecord(base + 1, true);
      dataBlockD = readAssetRecord(base + 2, true);
      byte[] layout = readAssetRecord(base + 3, false);
      short[] modules = parseShortTable(layout);
      BitmapFont tileset = new BitmapFont("topTileset");
      tileset.load(readAssetRecord(base + 0, false), 0);
      tileImages = new Image[modules.length];

      for(int k = 0; k < modules.length; ++k) {
         // Negative module numbers leave that slot's image null.
         if (modules[k] >= 0) {
            tileImages[k] = tileset.createGlyph(modules[k]);
         }
      }

      topTilesetW = layout[0] & 255;
      topTilesetH = layout[1] & 255;
      layout = null;
      modules = null;
      tileset = null;
      // Collecting here, between the two tileset loads, keeps both sets of working buffers from
      // being alive at once.
      System.gc();
      dataBlockA = readAssetRecord(1, true);
      dataBlockB = readAssetRecord(2, true);
      byte[] fieldLayout = readAssetRecord(3, false);
      short[] fieldModules = parseShortTable(fieldLayout);
      BitmapFont fieldTileset = new BitmapFont("fieldTileset");
      fieldTileset.load(readAssetRecord(0, false), 0);
      // Bases other than 4, 8 and 12 keep the tileset's own palette.
      switch(base) {
      case 4:
         fieldTileset.setPaletteIndex(1);
         break;
      case 8:
         fieldTileset.setPaletteIndex(0);
         break;
      case 12:
         fieldTileset.setPaletteIndex(2);
         break;
      default:
         break;
      }

      fieldTileImages = new Image[fieldModules.length];

      for(int k = 0; k < fieldModules.length; ++k) {
         if (fieldModules[k] >= 0) {
            fieldTileImages[k] = fieldTileset.createGlyph(fieldModules[k]);
         }
      }

      fieldTilesetW = fieldLayout[0] & 255;
      fieldTilesetH = fieldLayout[1] & 255;
      fieldLayout = null;
      fieldModules = null;
      fieldTileset = null;
      System.gc();
      mapWidth = fieldTilesetW;
      // The map stacks the top layer above the field, so the two heights add, while the width
      // follows the field alone.
      mapHeight = fieldTilesetH + topTilesetH;
   }

   public static void resetScroll() {
      // Scrolling starts one cell before the origin, and both flags force a full repaint.
      lastTileX = -cellWidth;
      lastTileY = -cellHeight;
      needsRedraw = true;
      backgroundDirty = true;
   }
	public static int spacing;
	public static int difficulty2;
	public static int lastTileX;
	public static int lastTileY;
	public static int lookAhead;
	public static int mapColumns;
	public static int mapRows;
	public static int upperColumns;
	public static int upperRows;
	public static Object activeEntity2;
	public static short[] enemyPositions;
	public static boolean useAltFont;


	/**
	 * Modes 0 and 1 move the view at once, modes 2 and 3 only store a target offset for
	 * updateScrollPhysics, and modes 1 and 3 take x and y relative to the current view plus any
	 * pending offset. While snapView is set, one call turns 3 into 1 and 2 into 0 and clears
	 * the flag, so that call snaps instead of scrolling.
	 */
	public static void moveViewport(int x, int y, int mode)
	{
		if (snapView)
		{
			if (mode == 3)
			{
				mode = 1;
			}
			else if (mode == 2)
			{
				mode = 0;
			}
			snapView = false;
		}
		if (mode == 1 || mode == 3)
		{
			x += cameraPos[0] + cameraPos[2];
			y += cameraPos[1] + cameraPos[3];
		}
		// Clamp to the bounds kept in cameraPos[8..11]: minimum x, minimum y, maximum x, maximum
		// y.
		if (x < cameraPos[8])
		{
			x = cameraPos[8];
		}
		if (x > cameraPos[10])
		{
			x = cameraPos[10];
		}
		if (y < cameraPos[9])
		{
			y = cameraPos[9];
		}
		if (y > cameraPos[11])
		{
			y = cameraPos[11];
		}
		if (mode != 0)
		{
			if (mode != 1)
			{
				// The stored offset is the distance from the current position, so
				// updateScrollPhysics can ease toward it.
				cameraPos[2] = (short) (x - cameraPos[0]);
				cameraPos[3] = (short) (y - cameraPos[1]);
				return;
			}
		}
		cameraPos[0] = (short) x;
		cameraPos[1] = (short) y;
	}

	public static void setCamera(int x, int y)
	{
		cameraX = x;
		cameraY = y;
	}

	public static void updateScreenState()
	{
		Object[] spriteData = (Object[]) cameraFocus;
		short[] state = (short[]) spriteData[1];
		switch (cameraPos[12])
		{
			case 0:
			{
				short px = state[23];
				int py = state[24];
				// range >> 2 is 11, so the look-ahead reaches its full 44 pixels after four
				// frames.
				int range = 44;
				int dir = 0;
				if (state[17] == 0)
				{
					Object[] os = (Object[]) spriteData[3];
					short[] ss1 = (short[]) os[0];
					byte[] bs1 = (byte[]) os[2];
					// The vertical anchor is raised by an amount that depends on state[18].
					if (state[18] != 24 && state[18] != 25 && state[18] != 26 && state[18] != 27 &&
							state[18] != 28 && state[18] != 29 && state[18] != 30 && state[18] != 31)
					{
						if (state[18] != 14 && state[18] != 15 && state[18] != 20 && state[18] != 21)
						{
							py -= bs1[9];
						}
						else
						{
							py -= 35;
						}
					}
					else
					{
						py -= 70;
					}
					if (screenState != 10 && !aborted && (ss1[8] & 2) != 0)
					{
						if (ss1[0] == 0)
						{
							dir = 1;
						}
						else
						{
							dir = -1;
						}
					}
					else if (activeEntity != null && ss1[0] == laneOwner[0] && cacheObject != null)
					{
						dir = cameraData[5] - state[5];
					}
				}
				// shift the view ahead of the tracked sprite in its direction
				if (!aborted && !isPaused)
				{
					if (dir > 0)
					{
						lookAhead += range >> 2;
						// While the selected player's team (laneOwner[0]) is 1 the look-ahead
						// may not go past 0 to the right; team 0, or no selection (training
						// before a lesson), does the same to the left.
						if (laneOwner != null && laneOwner[0] == 1)
						{
							if (lookAhead > 0)
							{
								lookAhead = 0;
							}
						}
						else if (lookAhead > range)
						{
							lookAhead = range;
						}
					}
					else
					{
						lookAhead -= range >> 2;
						if (laneOwner == null || laneOwner[0] == 0)
						{
							if (lookAhead < 0)
							{
								lookAhead = 0;
							}
						}
						else if (lookAhead < -range)
						{
							lookAhead = -range;
						}
					}
				}
				else if (dir > 0)
				{
					lookAhead += range >> 2;
					if (lookAhead > range)
					{
						lookAhead = range;
					}
				}
				else
				{
					lookAhead -= range >> 2;
					if (lookAhead < 0)
					{
						lookAhead = 0;
					}
				}
				// 88 and 110 are half of the 176 x 220 screen, so the point lands in the centre.
				moveViewport(px + lookAhead - 88, py - 110, 2);
				break;
			}
			case 1:
			{
				SpriteOps.refreshPosition(spriteData, 0, false);
				short px = state[14];
				short py = state[15];
				if (px >= 0 && py >= 0)
				{
					moveViewport(px - 88, py - 110, 2);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Each axis n (0 is x, 1 is y) uses [2+n] as the distance still to go, [4+n] as the speed and
	 * [6+n] as the acceleration. Acceleration grows by 2 a frame and flips sign within 10 pixels
	 * of the target. Speed keeps the target's sign, is capped at 25 on x and never passes the
	 * remaining distance.
	 */
	public static void updateScrollPhysics()
	{
		int a1 = 2;
		int a2 = 4;
		int a3 = 6;
		for (int n = 0; n <= 1; n++)
		{
			if (cameraPos[n + a1] == 0)
			{
				cameraPos[n + a2] = 0;
				cameraPos[n + a3] = 0;
			}
			else
			{
				int step;
				if (n == 0)
				{
					step = 2;
				}
				else
				{
					step = 2;
				}
				if (cameraPos[n + a1] < 0)
				{
					if (cameraPos[n + a2] > 0)
					{
						cameraPos[n + a2] = 0;
						cameraPos[n + a3] = 0;
					}
					if (cameraPos[n + a1] >= -10)
					{
						if (cameraPos[n + a3] < 0)
						{
							cameraPos[n + a3] = 0;
						}
						cameraPos[n + a3] += step;
						// When the tracked object is the ball in ballData state 8, the speed locks
						// to the ball's own speed once it is reached.
						if (cameraFocus == ballObject && ballData[18] == 8 && ballData[8 + n] <= cameraPos[n + a2] + cameraPos[n + a3])
						{
							cameraPos[n + a2] = ballData[8 + n];
							cameraPos[n + a3] = 0;
						}
					}
					else
					{
						if (cameraPos[n + a3] > 0)
						{
							cameraPos[n + a3] = 0;
						}
						cameraPos[n + a3] -= step;
					}
					short delta = cameraPos[n + a3];
					if (delta == 0 && cameraPos[n + a3] != 0)
					{
						delta = -1;
					}
					cameraPos[n + a2] += delta;
					if (cameraPos[n + a2] >= 0)
					{
						cameraPos[n + a2] = -1;
					}
					if (n == 0 && cameraPos[n + a2] < -25)
					{
						cameraPos[n + a2] = -25;
					}
					if (cameraPos[n + a2] < cameraPos[n + a1])
					{
						cameraPos[n + a2] = cameraPos[n + a1];
					}
				}
				else
				{
					if (cameraPos[n + a2] < 0)
					{
						cameraPos[n + a2] = 0;
						cameraPos[n + a3] = 0;
					}
					if (cameraPos[n + a1] <= 10)
					{
						if (cameraPos[n + a3] > 0)
						{
							cameraPos[n + a3] = 0;
						}
						cameraPos[n + a3] -= step;
					}
					else
					{
						if (cameraPos[n + a3] < 0)
						{
							cameraPos[n + a3] = 0;
						}
						cameraPos[n + a3] += step;
					}
					short delta = cameraPos[n + a3];
					if (delta == 0 && cameraPos[n + a3] != 0)
					{
						delta = 1;
					}
					cameraPos[n + a2] += delta;
					if (cameraPos[n + a2] <= 0)
					{
						cameraPos[n + a2] = 1;
					}
					if (n == 0 && cameraPos[n + a2] > 25)
					{
						cameraPos[n + a2] = 25;
					}
					if (cameraPos[n + a2] > cameraPos[n + a1])
					{
						cameraPos[n + a2] = cameraPos[n + a1];
					}
				}
				cameraPos[n] += cameraPos[n + a2];
				cameraPos[n + a1] -= cameraPos[n + a2];
			}
		}
	}

	/**
	 * logoImage is a wrapping buffer of panelWidth x panelHeight pixels holding 8-pixel tiles, and
	 * only rows and columns new since lastTileX and lastTileY are drawn into it.
	 */
	public static void drawMap(Graphics graphics)
	{
		int tileX;
		int tileY;
		if (cameraPos == null)
		{
			tileX = 0;
			tileY = 0;
		}
		else
		{
			tileX = cameraPos[0] / 8;
			tileY = cameraPos[1] / 8;
			if (tileY < 0)
			{
				tileY = 0;
			}
		}
		int dx = tileX - lastTileX;
		int dy = tileY - lastTileY;
		Graphics buffer = logoImage.getGraphics();
		int top = tileY;
		int bottom = tileY + cellHeight - 1;
		if (screenState == 10)
		{
			bottom--;
		}
		if (bottom >= mapHeight)
		{
			bottom = mapHeight - 1;
		}
		int left = tileX;
		int rowStart = top;
		int right = tileX + cellWidth - 1;
		int rightEnd = bottom;
		if (right >= mapWidth)
		{
			right = mapWidth - 1;
		}
		if (rightEnd >= mapHeight)
		{
			rightEnd = mapHeight - 1;
		}
		int index = rowStart * mapWidth + tileX;
		// redraw only the rows and columns that scrolled into the wrapped buffer
		if (dy != 0)
		{
			if (dy < cellHeight && dy > -cellHeight)
			{
				if (dy > 0)
				{
					rowStart = rightEnd - dy;
					index = rowStart * mapWidth + tileX;
				}
				else
				{
					rightEnd = rowStart - dy;
				}
			}
			else
			{
				// A jump of a whole view height redraws every row, which already covers every
				// column.
				dx = 0;
			}
			drawTileRegion(buffer, left, right, rowStart, rightEnd, index);
			if (dx != 0)
			{
				// The column pass leaves out the rows the row pass has just drawn.
				if (dy > 0)
				{
					rightEnd = rowStart - 1;
					rowStart = top;
				}
				else
				{
					rowStart = rightEnd + 1;
					rightEnd = bottom;
				}
				index = rowStart * mapWidth + tileX;
			}
		}
		if (dx != 0)
		{
			if (dx < cellWidth && dx > -cellWidth)
			{
				if (dx > 0)
				{
					int oldLeft = left;
					left = right - dx;
					index += left - oldLeft;
				}
				else
				{
					right = left - dx;
				}
			}
			drawTileRegion(buffer, left, right, rowStart, rightEnd, index);
		}
		// The view is drawn as up to four blits: the main piece, the piece wrapped on the right,
		// the one wrapped at the bottom and the corner. With a 192-pixel panel and x = 100, wrapX
		// is (100 + 175) % 192 = 83, which is below 100, so the right piece is needed.
		int offX = cameraPos == null ? 0 : cameraPos[0] % panelWidth;
		int offY = cameraPos == null ? 0 : cameraPos[1] % panelHeight;
		int wrapX = (offX + 176 - 1) % panelWidth;
		int wrapY = (offY + 220 - 1) % panelHeight;
		int needX = 0;
		int needY = 0;
		int pieceW = panelWidth - offX;
		int pieceH = panelHeight - offY;
		int clipY = cameraY;
		int clipH = pieceH;
		// Drawing is kept between actionState and 220 - actionState; the top limit applies only in
		// clipMode 0.
		if (clipMode == 0 && clipY < actionState)
		{
			clipY = actionState;
		}
		if (clipY + clipH > 220 - actionState)
		{
			clipH = 220 - actionState - clipY;
		}
		if (clipH < 0)
		{
			clipH = 0;
		}
		graphics.setClip(cameraX, clipY, pieceW, clipH);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(logoImage, -offX + cameraX, -offY + cameraY, Graphics.TOP | Graphics.LEFT);
		if (wrapX < offX)
		{
			needX = 1;
			int cy = cameraY;
			int ch = pieceH;
			if (clipMode == 0 && cy < actionState)
			{
				cy = actionState;
			}
			if (cy + ch > 220 - actionState)
			{
				ch = 220 - actionState - cy;
			}
			if (ch < 0)
			{
				ch = 0;
			}
			graphics.setClip(pieceW + cameraX, cy, wrapX + 1, ch);
			graphics.drawImage(logoImage, pieceW + cameraX, -offY + cameraY, Graphics.TOP | Graphics.LEFT);
		}
		if (wrapY < offY)
		{
			needY = 1;
			int cy = pieceH + cameraY;
			int ch = wrapY + 1;
			if (clipMode == 0 && cy < actionState)
			{
				cy = actionState;
			}
			if (cy + ch > 220 - actionState)
			{
				ch = 220 - actionState - cy;
			}
			if (ch < 0)
			{
				ch = 0;
			}
			graphics.setClip(cameraX, cy, pieceW, ch);
			graphics.drawImage(logoImage, -offX + cameraX, pieceH + cameraY, Graphics.TOP | Graphics.LEFT);
		}
		if (needX != 0 && needY != 0)
		{
			int cy = pieceH + cameraY;
			int ch = wrapY + 1;
			if (clipMode == 0 && cy < actionState)
			{
				cy = actionState;
			}
			if (cy + ch > 220 - actionState)
			{
				ch = 220 - actionState - cy;
			}
			if (ch < 0)
			{
				ch = 0;
			}
			graphics.setClip(pieceW + cameraX, cy, wrapX + 1, ch);
			graphics.drawImage(logoImage, pieceW + cameraX, pieceH + cameraY, Graphics.TOP | Graphics.LEFT);
		}
		lastTileX = tileX;
		lastTileY = tileY;
	}

	/**
	 * start is the map index of (x1, y1). Rows below upperRows read dataBlockC and dataBlockD; the
	 * others read dataBlockA and dataBlockB from index start - planeSize.
	 */
	public static void drawTileRegion(Graphics graphics, int x1, int x2, int y1, int y2, int start)
	{
		int rows = y2 - y1 + 1;
		int cols = x2 - x1 + 1;
		int py = y1 * 8 % panelHeight;
		int planeSize = topTilesetW * topTilesetH;
		for (int row = 0; row < rows; row++)
		{
			int rowIndex = start;
			int px = x1 * 8 % panelWidth;
			for (int col = 0; col < cols; col++)
			{
				if (start / mapWidth < topTilesetH)
				{
					int flip = 0;
					// Attribute 32 draws mirrored, 64 draws flipped vertically and 96 draws
					// rotated by 180, using the Sprite transform numbers 2, 1 and 3.
					if ((dataBlockD[start] & 0xFF) == 32)
					{
						flip = 2;
					}
					else if ((dataBlockD[start] & 0xFF) == 64)
					{
						flip = 1;
					}
					else if ((dataBlockD[start] & 0xFF) == 96)
					{
						flip = 3;
					}
					graphics.drawRegion(tileImages[dataBlockC[start] & 0xFF], 0, 0, 8, 8, flip, px, py, 0);
				}
				else
				{
					int localIndex = start - planeSize;
					int flip = 0;
					if ((dataBlockB[localIndex] & 0xFF) == 32)
					{
						flip = 2;
					}
					else if ((dataBlockB[localIndex] & 0xFF) == 64)
					{
						flip = 1;
					}
					else if ((dataBlockB[localIndex] & 0xFF) == 96)
					{
						flip = 3;
					}
					graphics.drawRegion(fieldTileImages[dataBlockA[localIndex] & 0xFF], 0, 0, 8, 8, flip, px, py, 0);
				}
				start++;
				px += 8;
				// The wrap assumes panelWidth and panelHeight are multiples of 8.
				if (px + 8 > panelWidth)
				{
					px = 0;
				}
			}
			start = rowIndex + mapWidth;
			py += 8;
			if (py + 8 > panelHeight)
			{
				py = 0;
			}
		}
	}


	public static void paintScreen(Graphics graphics, boolean needsFullPaint)
	{
		// In state 3 the scene is painted only while needsRedraw is set.
		if (gameState != 3)
		{
			paintScene(graphics, needsFullPaint);
		}
		else if (needsRedraw)
		{
			paintScene(graphics, needsFullPaint);
		}
		if (!aborted && gameState != 6 && (gameState != 3 || difficulty2 == 4))
		{
			paintHud(graphics);
		}
		if ((gameState == 3 || gameState == 6) && needsRedraw)
		{
			paintBackground(graphics, (byte) 2);
		}
		// scrollX counts frames: phase 0 becomes 1 and phase 2 becomes 3 after four frames, and
		// phase 3 stops the label being drawn.
		if (aborted && animPhase != 3)
		{
			BitmapFont font;
			if (altLabel)
			{
				font = bottomPanel;
			}
			else
			{
				font = backLayer;
			}
			font.setLineGap(0);
			int base = 0;
			if (animPhase == 0)
			{
				int offset = scrollX * base / 4;
			}
			else if (animPhase == 2)
			{
				int offset = base - scrollX * base / 4;
			}
			int labelX;
			int labelWidth = 40;
			if (labelSide == 1)
			{
				labelX = 0;
				labelWidth = 36;
			}
			else
			{
				labelX = 176;
			}
			boolean active;
			if (altSlot == 1)
			{
				active = true;
			}
			else
			{
				active = false;
			}
			drawLabel(graphics, altLabel, active, labelX, 209, labelWidth);
			scrollX++;
			if (animPhase == 0)
			{
				if (scrollX >= 4)
				{
					animPhase = 1;
				}
			}
			else if (animPhase == 2 && scrollX >= 4)
			{
				animPhase = 3;
			}
		}
	}


    private static long pauseTime;
    public static short[] layoutValues;
    public static short currentId;
    public static int previousState;
    public static boolean paused;
    public static boolean needsRepaint;
    public static int viewX;
    public static int viewY;
    public static int viewStep;
    public static int gaugeMode;
    public static int gaugeValue;
    public static int gaugeMax;
    public static Object gaugeActor;
    public static int gaugeTarget;
    public static int gaugeSparkFrame;
    public static int gaugeDelay;
    public static BitmapFont iconSprite;
    public static short[] sparkPositions;
    public static byte[] sparkLife;
    public static boolean sparksReset;
    public static int horizonY;
    public static int depthFactor;
    public static int focalLength;
    public static Object nextMenu;
    public static boolean battleStarted;
    public static BitmapFont alertSprite;
    public static BitmapFont sparkleSprite;
    public static BitmapFont emberSprite;
    public static BitmapFont arrowSprite;
    public static int battlePhase;
    public static boolean unitsPlaced;
    public static boolean selectionActive;
    public static Object[] actors;
    public static int actorCount;
    public static int playerTeam;
    public static Object[] duelMenu;
    public static short[] focusStats;
    public static Object selectedActor;
    public static short[] selectedInfo;
    public static short[] activeStats;
    public static short[] activeInfo;
    public static Object targetActor;
    public static int hudMode;
    public static int hudTimer;
    public static int cursorIndex;
    public static Object[] spawnAreas;
    public static Object[] courtAreas;
    public static boolean duelReady;
    public static Object[] duelists;
    public static byte effectTimerId;
    public static int currentSide;
    public static boolean onPlayerSide;
    public static Object[] pointerActor;
    public static int selectMode;
    public static boolean customBackground;
    public static byte backgroundType;
    public static boolean showPointer;
    public static int shakeTimer;
    public static Object[] messageTexts;

    public static void arrangeUnits(int team) {
        int unitStartIndex;
        if (team == altSlot) {
            unitStartIndex = 8;
        } else {
            unitStartIndex = 10;
        }

        Object[] currUnitObj = (Object[]) entities[unitStartIndex];
        short[] currUnitObjStats = (short[]) ((Object[]) currUnitObj[3])[0];

        Object[] nextUnitObj = (Object[]) entities[unitStartIndex + 1];
        short[] nextUnitObjStats = (short[]) ((Object[]) nextUnitObj[3])[0];

        Object[] leftTeamLeader;
        short[] leftTeamLeaderStats;
        // The leader is whichever of the block's first two units has the lower stats[18]; on a tie
        // the second one wins. Later units are not compared.
        if (currUnitObjStats[18] < nextUnitObjStats[18]) {
            leftTeamLeader = currUnitObj;
            leftTeamLeaderStats = currUnitObjStats;
        } else {
            leftTeamLeader = nextUnitObj;
            leftTeamLeaderStats = nextUnitObjStats;
        }

        // The block to scatter is taken again from the leader's own stats[0]; the other block is
        // placed by the second loop.
        unitStartIndex = leftTeamLeaderStats[0] == altSlot ? 8 : 10;

        int marshalPlayer = 10;
        if (unitStartIndex == 10) marshalPlayer = 8;

        int toSet;
        int mode;
        // A leader with stats[0] 0 mirrors every x below (toSet -1) and turns its teammates to
        // facing 2; otherwise x stays as is and they face 0.
        if (leftTeamLeaderStats[0] == 0) {
            toSet = -1;
            mode = 2;
        } else {
            toSet = 1;
            mode = 0;
        }

        short[] leaderArea = (short[]) actionTable[1];
        short[] scatterArea = (short[]) actionTable[2];

        short[] firstSpawnBox, secondSpawnBox;
        // Chooses at random which box receives the first unit of the other block; all its later
        // units share the other box.
        if ((GloftAND1.random.nextInt() & 1) == 0) {
            firstSpawnBox = (short[]) actionTable[3];
            secondSpawnBox = (short[]) actionTable[4];
        } else {
            secondSpawnBox = (short[]) actionTable[3];
            firstSpawnBox = (short[]) actionTable[4];
        }

        int toSelXPos = toSet * (leaderArea[0] + leaderArea[2] + 12);
        int toSelYPos = leaderArea[1] - 32;

        SpriteOps.setAnimation(leftTeamLeader, 70);
        SpriteOps.stopMotion(leftTeamLeader);
        SpriteOps.clearOrders(leftTeamLeader);
        SpriteOps.resetStatus(leftTeamLeader);
        SpriteOps.setPosition(leftTeamLeader, toSelXPos, toSelYPos, 0, 0, false, true);
        // The leader always gets the facing opposite to its teammates.
        SpriteOps.setFacing(leftTeamLeader, mode == 2 ? 0 : 2);

        for (int index = unitStartIndex; index < unitStartIndex + playerCount; ++index) {
            if (entities[index] == leftTeamLeader) continue;

            // Masking with 65535 keeps the random value non-negative, so the remainder lies in
            // 0..size-1; an area of size 0 divides by zero.
            int randomXOffset = toSet * (scatterArea[0] - (GloftAND1.random.nextInt() & 65535) % scatterArea[2]);
            int randomYOffset = scatterArea[1] + (GloftAND1.random.nextInt() & 65535) % scatterArea[3];

            SpriteOps.setAnimation((Object[]) entities[index], 34);
            SpriteOps.setPosition((Object[]) entities[index], randomXOffset, randomYOffset, 0, 0, false, true);
            SpriteOps.setFacing((Object[]) entities[index], mode);
        }

        for (int index = marshalPlayer; index < marshalPlayer + playerCount; ++index) {
            short[] currSpawnBox;
            if (index == marshalPlayer) {
                currSpawnBox = firstSpawnBox;
            } else {
                currSpawnBox = secondSpawnBox;
            }

            int randomYOffset = currSpawnBox[1] + (GloftAND1.random.nextInt() & 65535) % currSpawnBox[3];

            // Units further back are pushed out less, scaled by perspective depth.
            int baseY = 156;
            // depthFactor * focalLength must be nonzero. With a product of 100, y 0 gives
            // depthScale 1024 and the full (156 - horizonY) offset; y 100 gives 2048 and half of
            // it.
            int depthScale = 1024 + (randomYOffset << 10) / (depthFactor * focalLength);
            // The shift applies to (baseY - horizonY). The leading minus, flipped again by toSet
            // below, puts this team on the side opposite to where toSet points.
            int randomXOffset = -((baseY - horizonY << 10) / depthScale) - ((GloftAND1.random.nextInt() & 65535) % currSpawnBox[2]);

            randomXOffset *= toSet;

            SpriteOps.setAnimation((Object[]) entities[index], 34);
            SpriteOps.setPosition((Object[]) entities[index], randomXOffset, randomYOffset, 0, 0, false, true);
            SpriteOps.setFacing((Object[]) entities[index], mode);

            // Only the first unit of the other block gets field 29 set to 3.
            if (index == marshalPlayer) ((short[]) ((Object[]) entities[index])[1])[29] = 3;
        }

        SpriteOps.setAnimation((Object[]) entities[5], 0);

        int index = 6;
        while (index <= 7) {
            Object[] toChange = (Object[]) entities[index];

            SpriteOps.setHidden(toChange, true);
            SpriteOps.setAnimation(toChange, 0);
            SpriteOps.stopMotion(toChange);
            ++index;
        }

        // Sets bit 64 of stats[8] on every unit slot from 8 on, the same flag positionJumpers
        // sets when it stores targets instead of moving units.
        for (int unit = 8; unit < spriteCount; ++unit) {
            ((short[]) ((Object[]) ((Object[]) entities[unit])[3])[0])[8] |= 64;
        }

        isClockStopped = true;
        dirty = true;

        clipEnabled = 0;
        actionState = 0;

        battleStarted = true;

        backgroundDirty = false;
    }

    public static void positionJumpers(boolean speedUpPositioning) {
        Object[] leftSideUnit = null;
        short leftSideHeight = -1;
        byte leftSideExp = -1;

        Object[] rightSideUnit = null;
        short rightSideHeight = -1;
        byte rightSideExp = -1;

        // Pick the tallest unit of each team.
        for (int t = 0; t < (playerCount << 1); ++t) {
            Object[] activeUnit = (Object[]) entities[8 + t];
            short[] activeUnitObjStats = (short[]) ((Object[]) activeUnit[3])[0];
            byte[] activeUnitObjBytes = (byte[]) ((Object[]) activeUnit[3])[2];

            if (activeUnitObjStats[0] == 0) {
                // Left side: higher stats[16] wins, and on equal stats[16] the higher byte 10
                // wins.
                if (activeUnitObjStats[16] > leftSideHeight ||
                        (activeUnitObjStats[16] == leftSideHeight && activeUnitObjBytes[10] > leftSideExp)) {
                    leftSideHeight = activeUnitObjStats[16];
                    leftSideExp = activeUnitObjBytes[10];
                    leftSideUnit = activeUnit;
                }
            } else {
                if (activeUnitObjStats[16] > rightSideHeight ||
                        (activeUnitObjStats[16] == rightSideHeight && activeUnitObjBytes[10] > rightSideExp)) {

                    rightSideHeight = activeUnitObjStats[16];
                    rightSideExp = activeUnitObjBytes[10];
                    rightSideUnit = activeUnit;
                }
            }
        }

        short[] leftSideStats = (short[]) ((Object[]) leftSideUnit[3])[0];
        short[] rightSideStats = (short[]) ((Object[]) rightSideUnit[3])[0];

        SpriteOps.setAnimation((Object[]) entities[5], 12);

        short[] jumpArea = (short[]) courtAreas[1];
        short[] goalArea = (short[]) courtAreas[2];

        short oppX, oppY, appX, appY;

        // The left jumper stands at the mirror image of the centre of the jump area, the
        // right one at the centre. For {10, 20, 40, 30} the centre is (30, 35) and the left spot
        // (-30, -35).
        oppX = (short) -(jumpArea[0] + (jumpArea[2] >> 1));
        oppY = (short) -(jumpArea[1] + (jumpArea[3] >> 1));

        appX = (short) (jumpArea[0] + (jumpArea[2] >> 1));
        appY = (short) (jumpArea[1] + (jumpArea[3] >> 1));

        // The fast path moves actors now; otherwise the spot goes into stats[2] and stats[3] and
        // bit 64 of stats[8] is set, leaving the move to whatever reads them.
        if (speedUpPositioning) {
            SpriteOps.setPosition(leftSideUnit, oppX, oppY, 0, 0, false, true);
            SpriteOps.setPosition(rightSideUnit, appX, appY, 0, 0, false, true);
        } else {
            leftSideStats[2] = oppX;
            leftSideStats[3] = oppY;

            rightSideStats[2] = appX;
            rightSideStats[3] = appY;

            leftSideStats[8] |= 64;
            rightSideStats[8] |= 64;
        }

        // Picks one of four rectangles of four shorts each in goalArea (offset 0, 4, 8 or 12), so
        // goalArea needs 16 entries.
        int goalOffset = (GloftAND1.random.nextInt() & 3) << 2;

        int oppIndex = 8 + playerCount;

        int margin = goalArea[goalOffset + 0] + (goalArea[goalOffset + 2] >> 1);
        int margin2 = goalArea[goalOffset + 1] + (goalArea[goalOffset + 3] >> 1);

        Object[] leftPartner = SpriteOps.getPartner(leftSideUnit);
        short[] leftPartnerStats = (short[]) ((Object[]) leftPartner[3])[0];

        Object[] rightPartner = SpriteOps.getPartner(rightSideUnit);
        short[] rightPartnerStats = (short[]) ((Object[]) rightPartner[3])[0];

        if (speedUpPositioning) {
            SpriteOps.setPosition(leftPartner, -margin, -margin2, 0, 0, false, true);
            SpriteOps.setPosition(rightPartner, margin, margin2, 0, 0, false, true);
        } else {
            leftPartnerStats[2] = (short) -margin;
            leftPartnerStats[3] = (short) -margin2;
            leftPartnerStats[8] |= 64;

            rightPartnerStats[2] = (short) (margin);
            rightPartnerStats[3] = (short) (margin2);
            rightPartnerStats[8] |= 64;
        }

        jumpers[0] = leftSideUnit;
        jumpers[1] = rightSideUnit;

        goalSequenceOver = true;
        duelStage = 3;

        // Only the fast path puts the camera on the ball at once.
        if (speedUpPositioning) cameraFocus = ballObject;
    }

    public static void updateSide() {
        if (!aborted) return;

        int sideAtStartOfUpdate = currentSide;

        // stats[1] equal to 7 puts the cursor on side 1; anything else is side 2.
        if (((short[]) ((Object[]) ((Object[]) entities[cursorIndex])[3])[0])[1] == 7) {
            currentSide = 1;
        } else {
            currentSide = 2;
        }

        // Team 0 owns side 1; the other team owns side 2.
        if (altSlot == 0) {
            onPlayerSide = (currentSide == 1);
        } else {
            onPlayerSide = (currentSide == 2);
        }

        if (difficulty == 2) {
            // Unit slots start at 8, so cursor 8 reads introTexts[3].
            labelText = (String) introTexts[3 + cursorIndex - 8];
            startLevel();
        } else {
            showScreen(((short[]) ((Object[]) ((Object[]) entities[cursorIndex])[3])[0])[34], 5);

            // Selection and scroll survive as long as the cursor stays on the same side.
            if (sideAtStartOfUpdate != currentSide) {
                selection = scrollOffset = 0;
            }
        }
    }

    public static void paintScene(Graphics g, boolean rotate) {
        // Resets to the full 176 x 220 screen before drawing.
        g.setClip(0, 0, 176, 220);

        if (backgroundDirty) {
            // The map goes under the custom background only in phases 8 and 9 with background
            // types 0 or 3.
            if ((gameState == 9 || gameState == 8) && (backgroundType == 0 || backgroundType == 3)) drawMap(g);

            paintBackground(g, backgroundType);
        } else {
            drawMap(g);
        }

        g.setClip(0, 0, 176, 220);

        for (int index = 8; index < spriteCount; index++) {
            Object[] actor = (Object[]) entities[index];
            short[] stats = (short[]) actor[1];

            // Markers for every unit go down before any actor, so they lie underneath.
            SpriteOps.drawMarker(g, actor, 2);

            if (SpriteOps.isHighlighted(actor)) {
                // The highlight is cleared once drawn, so the alert shows only on frames where it
                // was set again. Math.abs matters because the int cast can be negative, which
                // would make the remainder -1; the icon toggles every 256 time units.
                SpriteOps.setHighlight(actor, 2, false);

                // Blinking alert icon above the unit.
                dizzySprite.drawAnimFrame(g, 0, Math.abs(((int) currentTime >> 8) % 2),
                        stats[14] - cameraPos[0],
                        stats[15] - cameraPos[1] - 16,
                        0, 0, 0);
            }
        }

        if (activeEntity != null && gameState != 2) {
            if (activeEntity == cacheObject) SpriteOps.drawMarker(g, (Object[]) activeEntity, 0);
            else SpriteOps.drawMarker(g, (Object[]) activeEntity, 1);
        }

        // drawOrder starts from slot order every frame before sorting. Slots 0 to 3 are never
        // painted here, and slot 4 is skipped in state 36.
        for (int index = 0; index < spriteCount; index++) {
            drawOrder[index] = (byte) index;
        }
        sortByStat();

        for (int index = 0; index < spriteCount; index++) {
            if (drawOrder[index] == 5) {
                SpriteOps.paint(g, (Object[]) entities[5], rotate);
            } else if (drawOrder[index] >= 8) {
                Object[] actor = (Object[]) entities[drawOrder[index]];
                short[] stats = (short[]) actor[1];

                short cameraX = 0;
                short cameraY = 0;
                // The camera offset applies only when stats[16] is 0 or 2; other actors keep
                // screen coordinates.
                if (cameraPos != null && (stats[16] == 0 || stats[16] == 2)) {
                    cameraX = cameraPos[0];
                    cameraY = cameraPos[1];
                }

                short unitX = stats[23];
                short unitY = stats[24];

                // Uses a 15-pixel half width against the 176-pixel view. Such units are not
                // painted; an edge arrow stands in for them.
                if ((stats[21] & 16) == 0 && stats[16] == 0
                        && (unitX + 15 <= cameraX || cameraX + 176 <= unitX - 15)
                        && stats[0] < 8 + playerCount) {
                    // Unit is off screen: draw an edge arrow pointing at it.
                    if (gameState != 2 && !aborted) {
                        int iconFrame = 0;
                        int arrowPalette = 0;
                        if (targetActor == actor) {
                            // Measures the larger of dx and dy to the nearest unit of block 8 +
                            // teamSize; beyond 30 the arrow uses palette 1. With teamSize 0,
                            // nearest stays -1 and the palette stays 0.
                            int nearest = -1;
                            for (int enemy = 0; enemy < playerCount; enemy++) {
                                short[] enemyStats = (short[]) ((Object[]) entities[8 + playerCount + enemy])[1];
                                int dx = stats[5] - enemyStats[5];
                                int dy = stats[6] - enemyStats[6];
                                if (dx < 0) {
                                    dx = -dx;
                                }
                                if (dy < 0) {
                                    dy = -dy;
                                }
                                int distance = dx > dy ? dx : dy;
                                if (distance < nearest || nearest == -1) {
                                    nearest = distance;
                                }
                            }
                            if (nearest > 30) {
                                arrowPalette = 1;
                            }
                            iconFrame = 1;
                        } else if (actor != activeEntity) {
                            arrowPalette = 2;
                            iconFrame = 1;
                        }

                        // The arrow follows the unit's y and sits 2 pixels inside the edge the
                        // unit lies beyond, with the icon 10 pixels further in.
                        int relX = unitX - cameraX;
                        int arrowY = unitY - cameraY;
                        boolean onRight = relX > 0;
                        int arrowX;
                        if (onRight) {
                            arrowX = 174;
                        } else {
                            arrowX = 2;
                        }

                        arrowMarkerSprite.setPaletteIndex(arrowPalette);

                        if (onRight) {
                            arrowMarkerSprite.drawSpriteFrame(g, 0, arrowX, arrowY, 0, 0, 0);
                            playerTagSprite.drawSpriteFrame(g, iconFrame, arrowX - 10, arrowY - 1, 0, 0, 0);
                        } else {
                            arrowMarkerSprite.drawSpriteFrame(g, 1, arrowX, arrowY, 0, 0, 0);
                            playerTagSprite.drawSpriteFrame(g, iconFrame, arrowX + 10, arrowY - 1, 0, 0, 0);
                        }
                    }

                    // Off-screen units are still updated, so their animation keeps going while
                    // unseen.
                    if (rotate) {
                        SpriteOps.updateActor(actor);
                    }
                } else if (stats[1] != 136 && stats[1] != 138
                        && stats[1] != 140 && stats[1] != 135
                        && stats[1] != 137 && stats[1] != 139) {
                    SpriteOps.paint(g, actor, rotate);
                } else {
                    // Draw the stored lower animation first, then the current one raised by a perspective-scaled height.
                    short animation = stats[1];
                    short frame = stats[3];

                    long[] times = (long[]) actor[2];
                    long savedTime = times[0];

                    SpriteOps.setAnimationFrame(actor, stats[38], stats[39]);
                    SpriteOps.setPaused(actor, true);
                    SpriteOps.paint(g, actor, rotate);

                    // stats[3] now holds the lower layer's frame after its paint; keeping it in
                    // stats[39] carries the lower layer's progress into the next frame and selects
                    // the height below.
                    stats[39] = stats[3];

                    // Puts back the timestamp saved before the lower paint, so the upper
                    // animation's timing continues from where it stood.
                    times[0] = savedTime;

                    int height;

                    switch (stats[39]) {
                        case 1:
                            height = 24;
                            break;
                        case 2:
                            height = 27;
                            break;
                        case 3:
                            height = 25;
                            break;
                        case 4:
                            height = 24;
                            break;
                        case 5:
                            height = 25;
                            break;
                        case 6:
                            height = 26;
                            break;
                        case 7:
                            height = 24;
                            break;
                        default:
                            height = 23;
                            break;
                    }

                    // Height is chosen by the lower layer's frame; field 33 of the info array
                    // equal to 1 lowers it by 2.
                    if (((short[]) ((Object[]) actor[3])[0])[33] == 1) height -= 2;

                    // The lift shrinks with depth stats[6]. With height 24 and focalLength 100,
                    // stats[6] 0 gives -24 and stats[6] 200 gives -24 * 100000 / 200000 = -12.
                    int lift = -height * 1000 * focalLength / (1000 * focalLength + stats[6] * 500);

                    // The raise here and the lowering after painting must use the same lift, or
                    // the actor drifts by the difference every frame.
                    SpriteOps.setPosition(actor, 0, 0, -lift, 1, false, true);
                    SpriteOps.setAnimationFrame(actor, animation, frame);
                    SpriteOps.setPaused(actor, false);
                    SpriteOps.paint(g, actor, rotate);
                    SpriteOps.setPosition(actor, 0, 0, lift, 1, false, true);
                }
            } else if (drawOrder[index] > 3
                    && (drawOrder[index] != 4 || SpriteOps.getState((Object[]) entities[drawOrder[index]]) != 36)) {
                SpriteOps.paint(g, (Object[]) entities[drawOrder[index]], rotate);
            }
        }

        // gaugeMax 0 disables the gauge. Drawing happens only on even gaugeDelay, so it blinks
        // during the countdown after a key press.
        if (gaugeMode != 0 && gaugeMax > 0) {
            if ((gaugeDelay & 1) == 0) {
                if (gaugeMode == 1) {
                    int distance = itemWidth - gaugeValue;
                    if (distance < 0) {
                        distance = -distance;
                    }
                    // gaugeTarget must be nonzero. Target 40 and value 30 give 10 * 4 / 40 = 1,
                    // drawn as frame 2; an exact hit draws frame 3.
                    int frame = distance * 4 / itemWidth;
                    if (frame >= 4) {
                        frame = 3;
                    }
                    gaugeSprite.drawGlyph(g, 3 - frame, ballData[23] - cameraPos[0], ballData[24] - cameraPos[1] - 8, 20);
                } else if (gaugeMode == 2) {
                    Object[] marker = (Object[]) entities[4];

                    // Setting gaugeValue to gaugeMax, here and when the conditions below fail,
                    // makes the step at the end clamp it and finish the gauge in the same frame if
                    // gaugeDelay is 0.
                    if (((short[]) marker[1])[18] != 0) {
                        gaugeValue = gaugeMax;
                    } else {
                        Object[] gaugeOwner = (Object[]) cachedData;
                        short[] ownerInfo = (short[]) ((Object[]) gaugeOwner[3])[0];
                        short[] ownerStats = (short[]) gaugeOwner[1];

                        if (cameraData[17] == 0 && activeInfo[0] == ownerInfo[0] && cameraData[7] <= 0) {
                            int barX = ownerStats[23] - 15 - cameraPos[0];
                            int barY = ownerStats[24] - 65 - 0 - cameraPos[1];

                            // Reads as (selected unit on the owner's team) or gameState 10.
                            if (activeEntity != null && ownerInfo[0] == laneOwner[0] || screenState == 10) {
                                // Maps gaugeValue 0..gaugeMax-1 onto needle 0..30. gaugeMax must
                                // be at least 2, since gaugeMax 1 divides by zero here.
                                int needle = 30 * gaugeValue / (gaugeMax - 1);
                                // gaugeTarget works as a fraction of 128 of the 30-pixel bar; 128
                                // would make the whole bar the window.
                                int zone = itemWidth * 30 >> 7;

                                // Shift binds looser than minus, so this tests needle > (30 -
                                // zone) >> 1 and needle < (30 + zone) >> 1: a window of width zone
                                // centred on 15. With gaugeTarget 64, zone is 15 and the sparkle
                                // animates for needle 8 to 21.
                                if (needle > 30 - zone >> 1 && needle < 30 + zone >> 1) {
                                    gaugeSparkFrame++;
                                    if (gaugeSparkFrame >= 6) {
                                        gaugeSparkFrame = 0;
                                    }
                                } else {
                                    gaugeSparkFrame = 0;
                                }

                                g.setClip(0, 0, 176, 220);

                                // Red-to-green gradient, drawn inward from both ends of the bar.
                                int red = 255;
                                int green = 0;
                                int blue = 0;
                                // Each step is 255 / 15 = 17, so the 15 columns from each end go
                                // from pure red at the ends to mostly green in the middle.
                                int redStep = (0 - red) / 15;
                                int greenStep = (255 - green) / 15;
                                int blueStep = (0 - blue) / 15;
                                for (int column = 0; column < 15; column++) {
                                    g.setColor(red << 16 | green << 8 | blue);
                                    // Both ends equal barY, so each column is one pixel tall.
                                    g.drawLine(barX + column, barY, barX + column, barY + 1 - 1);
                                    g.drawLine(barX + 30 - column - 1, barY, barX + 30 - column - 1, barY + 1 - 1);
                                    red += redStep;
                                    green += greenStep;
                                    blue += blueStep;
                                }

                                g.setColor(0);
                                g.drawRect(barX - 1, barY - 1, 31, 2);

                                sparkSprite.drawSpriteFrame(g, gaugeSparkFrame, barX + needle, barY, 0, 0, 0);
                            }

                            g.setClip(0, 0, 176, 220);

                            SpriteOps.setPosition(marker, barX + 15, barY - 3, 0, 0);
                            SpriteOps.paint(g, marker, false);

                            if (gaugeDelay <= 0) {
                                // A key in mask 0x10020 sets gaugeDelay to 7; counting down, it
                                // reaches 2 on an even, drawn frame, where the branch below ends
                                // the gauge.
                                if ((inputFlags & 0x10020) != 0) {
                                    gaugeDelay = 7;
                                }
                            } else if (gaugeDelay == 2) {
                                resetTransition();
                                SpriteOps.setHidden((Object[]) entities[4], true);
                            }
                        } else {
                            gaugeValue = gaugeMax;
                        }
                    }
                }
            }

            if (gaugeDelay > 0) {
                --gaugeDelay;
            } else {
                // The value advances only while gaugeDelay is 0; at gaugeMax it stays at gaugeMax
                // - 1, and mode 2 then hides the marker and ends the transition.
                ++gaugeValue;
                if (gaugeValue >= gaugeMax) {
                    gaugeValue = gaugeMax - 1;
                    if (gaugeMode == 2) {
                        SpriteOps.setHidden((Object[]) entities[4], true);
                        resetTransition();
                    }
                }
            }
        }

        // Sparks show only in state 8 with the effect timer set and active in phase 1; any other
        // frame marks them for reset so all five respawn when shown again.
        if (screenState == 8 && textIndex != -1 && isTimerActive(textIndex) && gameState == 1) {
            if (dirty) {
                for (int spark = 0; spark < 5; spark++) {
                    byteScratch[spark] = 0;
                }
                dirty = false;
            }

            int originX = ballData[23] - cameraPos[0] + 4;
            int originY = ballData[24] - cameraPos[1] + 4;

            for (int spark = 0; spark < 5; spark++) {
                int bits = GloftAND1.random.nextInt() & 0x7fffffff;
                if (byteScratch[spark] <= 0) {
                    // Respawn the spark at a random offset around the origin.
                    byteScratch[spark] = 5;
                    // Per axis, the low 8 bits give a distance of 0..5 (128 gives 2) and the next
                    // bit its sign (0 means negative); 9 bits are used per axis. A respawn frame
                    // draws nothing.
                    int offsetBits = bits >> 8;
                    for (int axis = 0; axis < 2; axis++) {
                        int slot = (spark << 1) + axis;
                        particleCoords[slot] = (short) ((offsetBits & 0xff) * 5 / 255);
                        int signBits = offsetBits >> 8;
                        if ((signBits & 1) == 0) {
                            particleCoords[slot] = (short) -particleCoords[slot];
                        }
                        offsetBits = signBits >> 1;
                        if (axis == 0) {
                            particleCoords[slot] += originX;
                        } else {
                            particleCoords[slot] += originY;
                        }
                    }
                } else {
                    // Always true here given the outer test. Each of three random bits that is 0
                    // costs one life, so 0 to 3 per frame.
                    if (gameState == 1) {
                        for (int step = 0; step < 3; step++) {
                            if ((bits & 1) == 0) {
                                byteScratch[spark]--;
                            }
                            bits >>= 1;
                        }
                    }

                    short sparkX = particleCoords[spark << 1];
                    short sparkY = particleCoords[(spark << 1) + 1];

                    // Life 1 and 2 draw ember frames; any other value, including one just pushed
                    // to 0 or below, draws a single orange pixel and respawns next frame.
                    switch (byteScratch[spark]) {
                        case 1:
                            breakerSparkSprite.drawSpriteFrame(g, 0, sparkX, sparkY, 0, 0, 0);
                            break;
                        case 2:
                            breakerSparkSprite.drawSpriteFrame(g, 1, sparkX, sparkY, 0, 0, 0);
                            break;
                        default:
                            g.setClip(0, 0, 176, 220);
                            g.setColor(16749056);
                            g.drawLine(sparkX, sparkY, sparkX, sparkY);
                            break;
                    }
                }
            }
        } else {
            dirty = true;
        }

        paintTransition(g);

        if (clipEnabled == 2) drawHud(g);

        if (showPointer) {
            short[] pointerInfo = (short[]) ((Object[]) pointerActor[3])[0];
            // pointerInfo[1] is a slot index into actors; the position is refreshed before its
            // screen coordinates are read.
            Object[] target = (Object[]) entities[pointerInfo[1]];

            SpriteOps.refreshPosition(target, 0, (short) 0, (short) 0, true);

            short[] targetStats = (short[]) target[1];
            drawPointer(g, targetStats[14] - cameraPos[0], targetStats[15] - cameraPos[1]);
        }

        // Counts down by elapsed time and may end below zero; counting stops once the value is 0
        // or less.
        if (flashTimer > 0) {
            flashTimer = (int) (flashTimer - (currentTime - lastTime));
        }
        if (shakeTimer > 0) {
            shakeTimer = (int) (shakeTimer - (currentTime - lastTime));
        }
    }
    /**
     * Canvas whose static fields hold the shared game state. It draws the menus and turns key events
     * into bit masks that the menu code reads.
     */
    /**
     * Added to the press timestamp in keyPressed. A larger value widens the window for counting
     * repeated presses.
     */
    public static long keyRepeatDelay = 0L;
    public static int iconClock;
    public static int nextScreenState;
    public static BitmapFont cursorSprite2;
    public static BitmapFont bg;
    public static boolean messageAlert;
    public static int chosenOption;
    public static long lastKeyTime;
    public static int previousSubState;
    public static int lastKeyCode;
    /**
     * Bit 2 set makes keyPressed ignore every key.
     */
    public static int runFlags = 0;

    /**
     * Picks a random line from text module 4 for the given mode and chooses the side it shows on.
     * It does nothing while labelTimer is above zero or aborted is set. A mode not listed below
     * also leaves labelText untouched.
     */
    public static void pickRandomMessage(int mode, int yPos) {
        if (labelTimer <= 0 && !aborted) {
            // Masked to 0..255. The low bit decides whether a message is shown, and the other
            // seven bits (0..127) pick the message.
            int rand = GloftAND1.random.nextInt() & 255;
            // roughly every other call shows no message
            if ((rand & 1) != 0) {
                return;
            }
            // Each case below maps to its own id range. For example, mode 2 gives 26 + 0..20, so
            // ids 26..46.
            rand >>= 1;
            int nextMsg = -1;

            switch (mode) {
                case 4: {
                    nextMsg = 47 + rand % 3;
                    break;
                }
                case 1: {
                    nextMsg = 20 + rand % 4;
                    break;
                }
                case 9: {
                    nextMsg = 101 + rand % 13;
                    break;
                }
                case 2: {
                    nextMsg = 26 + rand % 21;
                    break;
                }
                case 3: {
                    nextMsg = 50 + rand % 27;
                    break;
                }
                case 6: {
                    // nextInt() can be negative, so % 2 yields -1, 0 or 1. Only even values pass,
                    // about half the time, which adds a second chance to show nothing for these
                    // two modes.
                    if (GloftAND1.random.nextInt() % 2 == 0) {
                        nextMsg = 84 + rand % 3;
                    }
                    break;
                }
                case 7: {
                    if (GloftAND1.random.nextInt() % 2 == 0) {
                        nextMsg = 87 + rand % 4;
                    }
                    break;
                }
                case 15: {
                    nextMsg = 114 + rand % 7;
                    break;
                }
                case 8: {
                    nextMsg = 91 + rand % 10;
                    break;
                }
                case 5: {
                    nextMsg = 77 + rand % 7;
                    break;
                }
                case 17: {
                    nextMsg = 121 + rand % 4;
                    break;
                }
                case 18: {
                    nextMsg = 125 + rand % 11;
                    break;
                }
                case 19: {
                    // Only two messages here, so one bit is enough.
                    nextMsg = 136 + (rand & 1);
                    break;
                }
                case 20: {
                    nextMsg = 138 + rand % 3;
                    break;
                }
            }
            if (nextMsg != -1) {
                // These three ids always raise the alert. Each lies in the range of mode 2 or mode
                // 3.
                if (nextMsg == 44 || nextMsg == 60 || nextMsg == 69) {
                    altLabel = true;
                } else {
                    // A value of 0..255 has a last digit of 7..9 for 75 of its 256 values, so the
                    // alert shows about 29% of the time.
                    altLabel = (GloftAND1.random.nextInt() & 255) % 10 >= 7;
                }
                labelText = getModuleText(4, nextMsg);

                // A y of exactly 88 still goes to side 2.
                if (yPos > 88) {
                    labelSide = 1;
                } else {
                    labelSide = 2;
                }
            }
        }
    }

    /**
     * Draws the menu selected by subState, then handles navigation, confirm and back for it. It
     * runs once per frame, so any state it sets takes effect on the next call.
     */
    public static void drawMenu(Graphics g, boolean renew) {
        // Up and down bit masks passed to handleNavigation and tested against inputFlags.
        int allowedKeys = 4100;
        int keepKeys = 8448;
        int menuSize = 0;
        int menuHeight = 0;
        String menuName = null;
        boolean clearLabel = true, stopAnim = false, vTabs = false, drawFromList = false;
        int spriteBound = 0;
        
        if (subState == 12) {
            menuSize = 5;
            drawFromList = true;
        } else if (subState == 1) {
            menuSize = 8;
            menuName = getModuleText(3, 10);
        } else if (subState == 4) {
            menuSize = 2;
            menuName = getModuleText(3, 47);
            stopAnim = true;
            drawFromList = true;
        } else if (subState == 5 || subState == 7 || subState == 8 || subState == 9 || subState == 10) {
            menuSize = 2;
            menuName = getModuleText(3, 51);
            stopAnim = true;
            drawFromList = true;
        } else if (subState == 15) {
            menuSize = 2;
            menuName = getModuleText(2, 14);
            stopAnim = true;
            drawFromList = true;
        } else if (subState == 16) {
            menuSize = 2;
            menuName = getModuleText(2, 14);
            stopAnim = true;
            drawFromList = true;

            titleText = getModuleText(3, 3);
            hintText = getModuleText(3, 0);
        } else if (subState == 6) {
            menuSize = 2;
            menuName = getModuleText(3, 50);
            stopAnim = true;
            drawFromList = true;

            titleText = getModuleText(3, 3);
            hintText = getModuleText(3, 0);
        } else if (subState == 11 || subState == 14) {
            menuSize = 3;
            menuName = getModuleText(3, 48);
            stopAnim = true;
            drawFromList = true;

            titleText = getModuleText(3, 3);
            hintText = getModuleText(3, 0);
        } else if (subState == 2) {
            menuSize = 10;
            menuName = getModuleText(3, 12);
        } else if (subState == 13) {
            menuSize = 10;
            drawFromList = true;
        }
        int menuLength, bgX, menuY, anchor, rectX, rectWidth;
        
        // Centred dialog around y 110, the middle of the 220-pixel screen. For two entries the
        // height is 2 * 11 + 10 = 32, so the top is at 94. No bouncing arrows are drawn here.
        if (stopAnim) {
            menuLength = menuSize;
            bgX = 88;
            menuHeight = menuSize * 11 + 10;
            menuY = 110 - (menuHeight >> 1);
            anchor = 1;
            rectX = 0;
            rectWidth = 176;
            clearLabel = false;
        } else if (screenState == 8 || screenState == 29) {
            if (screenState == 8) {
                menuLength = 3;
            } else {
                menuLength = menuSize;
            }
            bgX = 88;
            vTabs = false;
            // The last row uses the real font line height instead of the 11-pixel row pitch.
            menuHeight = (menuLength - 1) * 11 + getLineHeight(g, 1);
            menuY = 110 - (menuHeight >> 1);
            menuName = null;
            anchor = 1;
            rectX = 0;
            rectWidth = 176;
        } else {
            // Side list with up to 5 rows, aligned to x 117. Anchor 8 and 1 have the same values
            // as Graphics.RIGHT and Graphics.HCENTER.
            menuLength = 5;
            bgX = 117;
            rectWidth = 123;
            menuY = 47;
            anchor = 8;
            rectX = 0;
            vTabs = true;
        }
        // Entries for which isActionKey is true are hidden and never selectable. allowedOpts lists
        // the remaining indices in order.
        int optCount = 0;
        for (int i = 0; i < menuSize; ++i) {
            if (!isActionKey(i)) continue;
            ++optCount;
        }
        int optLength = menuSize - optCount;
        int[] allowedOpts = new int[optLength];
        
        int j = 0;
        int menuStart = 0;
        // The window must not be longer than the visible list, or the row loop would read past
        // allowedOpts.
        if (menuLength > optLength) {
            menuLength = optLength;
        }
        for (int i = 0; i < menuSize; ++i) {
            if (isActionKey(i)) continue;
            allowedOpts[j++] = i;
        }
        // If selectedIndex is not a visible entry, menuStart stays 0 and the window starts at the
        // top.
        for (int i = 0; i < optLength; ++i) {
            if (allowedOpts[i] != selectedIndex) continue;
            menuStart = i;
            break;
        }
        // Clears a black band 20 pixels above and below the menu so the dialog covers what is
        // behind it.
        if (drawFromList) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, menuY - 20, 176, menuHeight + 40);
        }
        if (menuName != null) {
            if (stopAnim) {
                fontHeader.setPaletteIndex(2);
                // The header sits 2 pixels above the first row. The rows then move 13 pixels down
                // to make room for it.
                fontHeader.drawString(g, menuName, bgX, 4 + menuY + -6, anchor | 0x10);
                menuY += 13;
            } else {
                bodyFont.setPaletteIndex(0);
                bodyFont.drawString(g, menuName, 6, 5, 0x10 | 4);
            }
        }
        
        // keep the selected entry inside the visible window of entries
        int xPos;
        // With 8 entries and a window of 5, the half window is 2. A start of 6 or more shows rows
        // 3..7, a start of 0..2 shows rows 0..4, and otherwise the window starts at start - 2.
        // Because menuLength is at most optLength, xPos never goes below 0.
        if (menuStart >= optLength - (menuLength >> 1)) {
            xPos = optLength - menuLength;
        } else if (menuStart <= menuLength >> 1) {
            xPos = 0;
        } else {
            xPos = menuStart - (menuLength >> 1);
        }
        // Index of the last visible row, inclusive. With no visible entries it is -1 and no rows
        // are drawn.
        int scrollPos = xPos + menuLength - 1;
        
        String menuEntry = null;
        
        boolean setSize = false;
        int listTop = menuY;
        
        if(!(subState == 1 || subState == 4)) {
            if(subState == 12 || subState == 16) {
                titleText = getModuleText(3, 111);
                hintText = getModuleText(3, 0);
            } else if(subState == 2 || subState == 13) {
                titleText = getModuleText(3, 11);
                hintText = getModuleText(3, 0);
            } else {
                titleText = getModuleText(3, 3);
                hintText = getModuleText(3, 0);
            }
        } else {
            titleText = null;
            hintText = getModuleText(3, 0);
        }
        
        for (int k = xPos; k <= scrollPos; ++k) {
            int keepId = -1;
            j = allowedOpts[k];
            
            if (screenState == 3 && subState == 1) {
                switch (j) {
                    case 0: {
                        keepId = 41;
                        break;
                    }
                    case 1: {
                        keepId = 42;
                        break;
                    }
                    case 2: {
                        keepId = 44;
                        break;
                    }
                    case 3: {
                        keepId = 34;
                        break;
                    }
                    case 4: {
                        keepId = 12;
                        break;
                    }
                    case 5: {
                        keepId = 100;
                        break;
                    }
                    case 6: {
                        keepId = 15;
                        break;
                    }
                    case 7: {
                        keepId = 9;
                        break;
                    }
                }

                menuEntry = getModuleText(3, keepId);
            } else if (screenState == 8 && subState == 12) {
                if (j == 3) {
                    menuEntry = getModuleText(4, 11);
                } else {
                    switch (j) {
                        case 0: {
                            keepId = 28;
                            break;
                        }
                        case 1: {
                            keepId = 46;
                            break;
                        }
                        case 2: {
                            keepId = 12;
                            break;
                        }
                        case 4: {
                            keepId = 9;
                            break;
                        }
                    }
                    menuEntry = getModuleText(3, keepId);
                }
            } else if (subState == 4 || subState == 5 || subState == 6 || subState == 7 || subState == 8 || subState == 9 || subState == 10) {
                switch (j) {
                    case 0: {
                        keepId = 5;
                        break;
                    }
                    case 1: {
                        keepId = 6;
                        break;
                    }
                }
                menuEntry = getModuleText(3, keepId);
            } else if (subState == 15) {
                int keepId2;
                switch (j) {
                    // Every entry except 1 shows the name of the current difficulty.
                    default: {
                        switch (difficulty) {
                            case 1: {
                                keepId2 = 42;
                                break;
                            }
                            case 2: {
                                keepId2 = 44;
                                break;
                            }
                            default: {
                                keepId2 = 41;
                            }
                        }
                        break;
                    }
                    case 1: {
                        keepId2 = 10;
                    }
                }
                menuEntry = getModuleText(3, keepId2);
            } else if (subState == 11 || subState == 14) {
                switch (j) {
                    case 0: {
                        keepId = 54;
                        break;
                    }
                    case 1: {
                        keepId = 53;
                        break;
                    }
                    case 2: {
                        keepId = 52;
                        break;
                    }
                }
                menuEntry = getModuleText(3, keepId);
            } else if (subState == 16) {
                if (j == 0) {
                    menuEntry = getModuleText(3, 111);
                } else {
                    menuEntry = getModuleText(3, 110);
                }
            } else {
                switch (j) {
                    case 0: {
                        menuEntry = getModuleText(3, 22);
                        break;
                    }
                    case 1:
                    case 2:
                    case 4:
                    case 5: {
                        int flagIndex;
                        int labelId;

                        // Entries 2, 4 and 5 read flags 4, 5 and 6, and entry 1 reads flags[0].
                        // This matches the toggles in the confirm handler and, for entry 1, the
                        // toggle in handleNavigation.
                        if (j == 2) {
                            labelId = 14;
                            flagIndex = 4;
                        } else if (j == 4) {
                            labelId = 21;
                            flagIndex = 5;
                        } else if (j == 5) {
                            labelId = 27;
                            flagIndex = 6;
                        } else {
                            labelId = 13;
                            flagIndex = 0;
                        }

                        // Composed on/off labels are built again each frame, so the string is
                        // dropped once it has been drawn.
                        setSize = true;
                        if (flags[flagIndex]) {
                            menuEntry = new StringBuffer().append(getModuleText(3, labelId)).append(" ").append(getModuleText(3, 7)).toString();
                        } else {
                            menuEntry = new StringBuffer().append(getModuleText(3, labelId)).append(" ").append(getModuleText(3, 8)).toString();
                        }
                        break;
                    }
                    case 3: {
                        menuEntry = getModuleText(3, 35);
                        break;
                    }
                    case 6: {
                        menuEntry = getModuleText(3, 20);
                        break;
                    }
                    case 8: {
                        setSize = true;
                        if (showFrameRate) {
                            menuEntry = new StringBuffer().append(getModuleText(3, 31)).append(": ").append(getModuleText(3, 7)).toString();
                        } else {
                            menuEntry = new StringBuffer().append(getModuleText(3, 31)).append(": ").append(getModuleText(3, 8)).toString();
                        }
                    }
                }
            }
            boolean bl = screenState == 3 && subState == 1 && j == 5;

            // currentTime & 0x3FF runs from 0 to 1023 ms. The marker shows for the first 500 ms of
            // each cycle while animating is set, and choosing that entry clears the flag.
            if (bl && animating && ((currentTime & 0x3FFL) < 500L)) {
                newArrowSprite.drawSpriteFrame(g, 0, bgX + 7, menuY, 0, 0, 6);
            }
            int c;
            // The selected row gets an 11-pixel bar starting 4 pixels above the text. The bar is
            // orange in list dialogs and white elsewhere.
            if (j == selectedIndex) {
                g.setClip(0, 0, 176, 220);
                if (drawFromList) {
                    g.setColor(0xFF8515);
                } else {
                    g.setColor(255 << 16 | 255 << 8 | 255);
                }
                fontHeader.setPaletteIndex(1);
                if (subState == 1 && k == 5) {
                }
                c = 11;
                g.fillRect(rectX, menuY - 4, rectWidth, c);
                fontHeader.drawString(g, new String(menuEntry), bgX, menuY, 16 | anchor);
            } else {
                if (bl) {
                    fontHeader.setPaletteIndex(3);
                } else {
                    fontHeader.setPaletteIndex(0);
                }
                if (subState == 1 && k == 5) {
                }
                c = 11;
                fontHeader.drawString(g, new String(menuEntry), bgX, menuY, 16 | anchor);
            }
            if (setSize) {
                menuEntry = null;
            }
            menuY += c;
        }
        if (clearLabel) {
            g.setClip(0, 0, 176, 220);
            int b;
            
            // animTick & 7 gives an offset b of 0,1,2,3,4,3,2,1 over 8 frames. It moves the two
            // arrows apart and back together.
            if ((animTick & 7) < 4) {
                b = animTick & 3;
            } else {
                b = 4 - (animTick & 3);
            }
            int b5 = 6;

            // b5 is the arrow width, so the arrows are drawn 3 pixels left of the text anchor. The
            // bottom arrow sits one row pitch per visible row below listTop.
            iconLayer.drawSpriteFrame(g, 0, bgX - (b5 >> 1), listTop - 6 - b, vTabs ? 1 : 0, 0, 0);
            iconLayer.drawSpriteFrame(g, 1, bgX - (b5 >> 1), listTop + (spriteBound != 0 ? 11 : 0) + 11 * menuLength + 0 + b, vTabs ? 1 : 0, 0, 0);
        }
        ++animTick;
        int event = handleNavigation(menuSize, allowedKeys, keepKeys, true);
        // Event 4 is confirm on the current selectedIndex.
        if (event == 4) {
            if (screenState == 3 && subState == 1) {
                switch (selectedIndex) {
                    case 7: {
                        setState(10, 1);
                        break;
                    }
                    case 4: {
                        setState(2, 0);
                        break;
                    }
                    case 5: {
                        if (animating) {
                            animating = false;
                            saveState();
                        }
                        onEnter(29, -1, null);
                        break;
                    }
                    case 6: {
                        onEnter(15, -1, (Object)null);
                        break;
                    }
                    case 3: {
                        difficulty = -1;
                        choiceIndex = 3;
                        deadline = -1L;
                        startGame(10, null);
                        break;
                    }
                    case 2: {
                        menuValues[1] = 0;
                        menuValues[2] = 11;
                        difficulty = 2;
                        advanceStage();
                        if (exitRequested) {
                            navigateMode();
                            break;
                        } else {
                            setState(6, 0);
                        }
                        break;
                    }
                    case 1: {
                        menuValues[1] = 0;
                        menuValues[2] = 11;
                        difficulty = 1;
                        if (exitRequested) {
                            navigateMode();
                            break;
                        } else {
                            setState(6, 0);
                        }
                        break;
                    }
                    case 0: {
                        // Bit 0 picks menuValues[1], and menuValues[2] follows it (11 for 0, 3 for
                        // 1). The next two bits set flags[2] unless both are zero, a 3 in 4
                        // chance.
                        int next = GloftAND1.random.nextInt() & 255;
                        flags[3] = true;
                        menuValues[1] = (short) (((next & 1) == 0 ? 0 : 1));
                        next >>= 1;
                        if(menuValues[1] == 0) {
                            menuValues[2] = 11;
                        } else {
                            menuValues[2] = 3;
                        }
                        menuValues[3] = 1;
                        flags[2] = (next & 3) != 0;
                        next >>= 2;
                        choiceIndex = 3;
                        difficulty = 0;
                        if (exitRequested) {
                            navigateMode();
                            break;
                        }
                        setState(6, 0);
                    }
                }
            } else if (screenState == 8 && subState == 12) {
                switch (selectedIndex) {
                    case 0: {
                        gameState = savedGameState;
                        if (aborted) {
                            titleText = null;
                            hintText = getModuleText(3, 23);
                        }
                        break;
                    }
                    case 1: {
                        setState(9, 1);
                        break;
                    }
                    case 2: {
                        setState(13, 1);
                        break;
                    }
                    case 3: {
                        setState(8, 1);
                        break;
                    }
                    case 4: {
                        setState(7, 1);
                        break;
                    }
                }
            } else if (subState == 4) {
                flags[0] = selectedIndex == 0;
                playMidiTrack(currentTrack);
                onEnter(2, -1, null);
            } else if (subState == 5) {
                if (selectedIndex == 0) {
                    resetProgress();
                }
                setState(2, -1);
            } else if (subState == 6) {
                if(selectedIndex == 0) {
                    deadline = -1L;
                    startGame(10, null);
                } else {
                    exitRequested = true;
                    saveState();
                    navigateMode();
                }
            } else if (subState == 7) {
                if (selectedIndex == 0) {
                    onEnter(13, -1, null);
                } else {
                    setState(12, -1);
                }
            } else if (subState == 10) {
                if(selectedIndex == 0) {
                    onEnter(13, -1, null);
                } else {
                    setState(1, -1);
                }
            } else if (subState == 8) {
                if (selectedIndex == 0) {
                    onEnter(3, -1, null);
                } else if (screenState == 10) {
                    // Stores the current gameState as a negative index. For example, gameState 2
                    // becomes -3.
                    selectedIndex = -gameState - 1;
                    gameState = 0;
                    hintText = getModuleText(2, 0);
                    titleText = getModuleText(3, 10);
                } else {
                    setState(12, -1);
                }
            } else if (subState == 15) {
                switch (selectedIndex) {
                    case 1: {
                        onEnter(3, -1, null);
                        break;
                    }
                    default: {
                        navigateMode();
                    }
                }
            } else if (subState == 9) {
                if (selectedIndex == 0) {
                    resetGame();
                } else {
                    setState(12, -1);
                }
            } else if (subState == 11) {
                chosenOption = selectedIndex;
                onEnter(12, -1, null);
            } else if (subState == 14) {
                menuValues[0] = (short)selectedIndex;
                setState(2, -1);
            } else if (subState == 16) {
                if(selectedIndex == 0) {
                    gameState = 0;
                } else {
                    onEnter(3, -1, null);
                }
            } else {
                switch (selectedIndex) {
                    case 0: {
                        setState(14, menuValues[0]);
                        break;
                    }
                    case 6: {
                        setState(5, 1);
                        break;
                    }
                    case 2:
                    case 4:
                    case 5: {
                        int flagIndex;
                        
                        if(selectedIndex == 2) {
                            flagIndex = 4;
                        } else if(selectedIndex == 4) {
                            flagIndex = 5;
                        } else {
                            flagIndex = 6;
                        }
                        flags[flagIndex] = !flags[flagIndex];
                        break;
                    }
                    case 3: {
                        if(screenState == 8) {
                            gameState = 5;
                            selectedIndex = 0;
                        } else {
                            onEnter(23, -1, null);
                        }
                        break;
                    }
                    case 8: {
                        showFrameRate = !showFrameRate;
                        break;
                    }
                }
            }
            // Runs after every confirm, whatever state it led to.
            resetCounters();
        }
        // Any movement or confirm forces a repaint.
        if (event != 0) {
            redrawRequested = true;
        }
        // back key
        if ((inputFlags & 0x40000) != 0) {
            if (subState == 6 || subState == 11 || subState == 10) {
                if (screenState == 10) {
                    setState(15, 0);
                } else {
                    setState(1, -1);
                }
            } else if (subState == 14 || subState == 5) {
                setState(2, -1);
            } else if (subState == 2) {
                saveState();
                setState(1, 4);
            } else if (subState == 13) {
                saveState();
                setState(12, -1);
            } else if (subState == 7 || subState == 8 || subState == 9 || subState == 15) {
                if (screenState == 10) {
                    // Same negative encoding of gameState as in the confirm branch.
                    selectedIndex = -gameState - 1;
                    gameState = 0;
                    hintText = getModuleText(2, 0);
                    if (subState == 15) {
                        titleText = getModuleText(3, 9);
                    } else {
                        titleText = getModuleText(3, 10);
                    }
                } else {
                    setState(12, -1);
                }
            } else if (subState == 12) {
                gameState = savedGameState;
                if (aborted) {
                    titleText = null;
                    hintText = getModuleText(3, 23);
                }
            } else if (subState == 16) {
                gameState = 0;
            }
            redrawRequested = true;
        }
    }

    /**
     * Moves selectedIndex with wrap-around, skipping entries for which isActionKey is true, and
     * returns 0 for none, 1 for up, 2 for down or 4 for confirm. Up wins over down, and down wins
     * over confirm. When isMainMenu is false the event is reported but the selection does not
     * move.
     */
    public static int handleNavigation(int menuSize, int upKey, int downKey, boolean isMainMenu) {
        int event = 0;
        // No input at all is handled while getNoKeys() returns 11.
        if (getNoKeys() == 11) {
            return 0;
        }
        if ((inputFlags & upKey) != 0) {
            event = 1;
            if (isMainMenu) {
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = menuSize - 1;
                }
                // At least one entry must be selectable, or this loop never ends.
                while (isActionKey(selectedIndex)) {
                    --selectedIndex;
                    if (selectedIndex >= 0) continue;
                    selectedIndex = menuSize - 1;
                }
                redrawRequested = true;
            }
        } else if ((inputFlags & downKey) != 0) {
            event = 2;
            if (isMainMenu) {
                ++selectedIndex;
                if (selectedIndex >= menuSize) {
                    selectedIndex = 0;
                }
                while (isActionKey(selectedIndex)) {
                    ++selectedIndex;
                    if (selectedIndex < menuSize) continue;
                    selectedIndex = 0;
                }
                redrawRequested = true;
            }
        } else if ((inputFlags & 196640) != 0) {
            event = 4;
        }
        // All menu sounds are muted while nextScreenState is 14.
        if (nextScreenState != 14) {
            if ((event & 3) != 0) {
                playMidiTrack(11);
            } else if (event == 4) {
                // Entry 1 of these menus has no case in drawMenu's confirm switch. Its toggle of
                // flags[0] happens only here, and the music is stopped first.
                if ((subState == 2 || subState == 13) && selectedIndex == 1) {
                    stopMidi();
                    flags[0] = !flags[0];
                }
                // Confirm is silent in screen 10 and in state 8.
                if (screenState != 10 && subState != 8) {
                    playMidiTrack(19);
                }
            }
        }
        return event;
    }
    
    public void keyPressed(int keyCode) {
        // Recorded even when the key is then ignored.
        lastKeyCode = keyCode;
        if ((runFlags & 2) != 0 || busyFlag || screenState == 9) {
            return;
        }

        int key = mapKeyCode(keyCode);
        // While aborted is set, key bit 1 is dropped completely.
        if (aborted && key == 1) {
            return;
        }
        // keysHeld and counter gain the bit. keyCount loses it until the key is released.
        keysHeld |= key;
        counter |= key;

        keyCount &= ~key;

        // Counts quick repeated presses of key bit 1 on screens 8 and 10. A gap over 500 ms starts
        // the count again at 1.
        if (key == 1 && (screenState == 8 || screenState == 10)) {
            if (currentTime - lastKeyTime > 500L) {
                clickCount = 1;
            } else {
                ++clickCount;
            }
            // This uses the wall clock plus the delay, while the test above uses the frame time in
            // currentTime.
            lastKeyTime = System.currentTimeMillis() + keyRepeatDelay;
        }
    }

    public void keyReleased(int keyCode) {
        // Releases are also ignored in screen 9, so a key held when entering it stays set in
        // keysHeld.
        if (screenState == 9) {
            return;
        }
        int key = mapKeyCode(keyCode);
        keyCount |= key;
        keysHeld &= ~key;
    }

    /**
     * Hands possession over on a steal. stats[8] counts the stealer's steals and the loser's
     * state[13] is cleared. It assumes two sides, 0 and 1: the given side gets mode 2 and the other
     * gets mode 0.
     */
    public static void switchPossession(byte[] stats, byte[] state, int player) {
        stats[8]++;
        state[13] = 0;
        setPlayerMode(player, 2);
        setPlayerMode((player + 1) % 2, 0);
        // Clears the altSlot timer when player is the active one, and the activePlayer timer
        // otherwise.
        resetTimer(player == activePlayer);
    }

    /**
     * Each timers entry must be an int[] of at least 6 elements. Element 5 is zeroed.
     */
    public static void resetTimer(boolean useAltSlot) {
        int slot = useAltSlot ? altSlot : activePlayer;
        ((int[]) timers[slot])[5] = 0;
    }

  public static int frameStart;
  public static int fh;
  public static int fo;
  public static BitmapFont hudBalls;
  public static Object[] attackerSprite;
  public static int transitionStyle;
  public static Object[] frameDataTable;
  public static int shownSeconds;
  public static short[] shownCounts;
  public static int[] shownScores;
  public static Image timerImage;
  public static boolean attackTriggered;
  public static int maxStageIndex;
  public static int stagePlayed;
  public static byte restrictionLevel;
  public static byte secondaryLevel;
  public static short[] bandHeights;
  public static short[] bandColors;
  public static int bandFrame;
  public static int drawCount;
  public static Object[] bandData;
  public static int savedGameState;
  public static BitmapFont timerFont;

  /**
   * Returns the larger magnitude, e.g. maxAbs(-5, 3) is 5. Integer.MIN_VALUE stays negative
   * because its negation overflows.
   */
  public static int maxAbs(int first, int second) {
    if (first < 0) {
      first = -first;
    }
    if (second < 0) {
      second = -second;
    }
    return first < second ? second : first;
  }

  /**
   * The stored copy is narrowed to a byte, so a level above 127 is saved negative (200 becomes
   * -56). aiTable is still looked up with the full value.
   */
  public static void setAiLevel(int level) {
    menuValues[0] = (short) (byte) level;
    aiTable = (short[]) aiTables[level];
  }

  /**
   * Returns null only when no table is loaded. Ids in header[0] start at 8, so an id below 8 gives
   * a negative index.
   */
  public static byte[] getFrameData(Object[] frameData) {
    if (playerStats == null) {
      return null;
    }
    short[] header = (short[]) frameData[1];
    return (byte[]) playerStats[header[0] - 8];
  }

  /**
   * Draws on a 176x220 screen. Score and label images are re-rendered only when their value
   * differs from the shown copy. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
   */
  public static void paintHud(Graphics graphics) {
    hudSprite.drawSpriteFrame(graphics, 0, 4, 4, 0, 0, 0);
    hudSprite.drawSpriteFrame(graphics, 1, 172, 4, 0, 0, 0);

    int[] timer0 = (int[]) timers[0];
    int leftBar;
    if (isTimerActive(0)) {
      leftBar = 0;
      // The fill is right-aligned at x=57. Example: timer0[2]=10 and timer0[3]=20 give 20 px,
      // clipped from x=37. timer0[3] must be nonzero.
      int fillWidth = 40 * timer0[2] / timer0[3];
      graphics.setClip(17 + (40 - fillWidth), 15, fillWidth, 2);
      SpriteOps.paint(graphics, (Object[]) entities[0], true);
      graphics.setClip(0, 0, 176, 220);
      SpriteOps.paint(graphics, (Object[]) entities[2], true);
    } else {
      // Example: timer0[0]=5 and timer0[4]=10 give 20, so the line runs from x=37 to 56. A zero
      // timer0[4] throws.
      leftBar = (40 * timer0[0]) / timer0[4];
    }
    if (leftBar != 0) {
      int barStart = 57 - leftBar;
      int barEnd = 56;
      graphics.setColor(0xFF6F00);
      graphics.drawLine(barStart, 15, barEnd, 15);
      graphics.setColor(0xFB4300);
      graphics.drawLine(barStart, 16, barEnd, 16);
    }

    int[] timer1 = (int[]) timers[1];
    int rightBar;
    if (isTimerActive(1)) {
      rightBar = 0;
      // The right bar is clipped from x=119 and grows rightward, mirroring the left one.
      graphics.setClip(119, 15, 40 * timer1[2] / timer1[3], 2);
      SpriteOps.paint(graphics, (Object[]) entities[1], true);
      graphics.setClip(0, 0, 176, 220);
      SpriteOps.paint(graphics, (Object[]) entities[3], true);
    } else {
      rightBar = (40 * timer1[0]) / timer1[4];
    }
    if (rightBar != 0) {
      int barStart = 57 - rightBar;
      int barEnd = 56;
      // Mirrors across the 176-px width: x maps to 175-x, so 37..56 becomes 138..119.
      int mirrorStart = 176 - barStart - 1;
      int mirrorEnd = 176 - barEnd - 1;
      graphics.setColor(0xFF6F00);
      graphics.drawLine(mirrorStart, 15, mirrorEnd, 15);
      graphics.setColor(0xFB4300);
      graphics.drawLine(mirrorStart, 16, mirrorEnd, 16);
    }

    int leftScoreX = 72;
    // 175-72 gives 103, which places the right score symmetrically to the left one.
    int rightScoreX = 175 - leftScoreX;
    for (int slot = 0; slot < 2; slot++) {
      if (scoreValues[slot] != teamTimes[slot]) {
        String scoreText = Integer.toString(scoreValues[slot]);
        Graphics slotGraphics = nameBarImages[slot].getGraphics();
        hudSprite.drawGlyph(slotGraphics, 0, -(leftScoreX - 23), -3, 0);
        if (slot == 0) {
          scoreFont.drawString(slotGraphics, scoreText, 23, 0, Graphics.TOP | Graphics.RIGHT);
        } else {
          scoreFont.drawString(slotGraphics, scoreText, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        teamTimes[slot] = scoreValues[slot];
      }
      if (pendingCounts[slot] != teamScores[slot]) {
        String label;
        // The active player's slot shows a fixed text. Other slots show the text for their pending
        // count.
        if (slot == activePlayer) {
          label = getModuleText(4, 8);
        } else {
          label = getModuleText(5, pendingCounts[slot]);
        }
        Graphics labelGraphics = energyBarImages[slot].getGraphics();
        hudSprite.drawGlyph(labelGraphics, 0, -13, -2, 0);
        if (slot == 0) {
          labelFont.drawString(labelGraphics, labelFont.fitPrefix(label, 35), 0, 0, 0);
        } else {
          labelFont.drawString(labelGraphics, labelFont.fitPrefix(label, 35), 35, 0, Graphics.TOP | Graphics.RIGHT);
        }
        teamScores[slot] = pendingCounts[slot];
      }
    }
    graphics.drawImage(energyBarImages[0], 17, 6, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(energyBarImages[1], 159, 6, Graphics.TOP | Graphics.RIGHT);
    graphics.drawImage(nameBarImages[0], leftScoreX, 7, Graphics.TOP | Graphics.RIGHT);
    graphics.drawImage(nameBarImages[1], rightScoreX, 7, Graphics.TOP | Graphics.LEFT);

    int leftIcon;
    if (textIndex == 0) {
      leftIcon = 1;
    } else if (isTimerActive(0)) {
      leftIcon = 2;
    } else {
      leftIcon = 0;
    }
    hudBallsSprite.drawGlyph(graphics, leftIcon, 6, 9, 0);

    int rightIcon;
    if (textIndex == 1) {
      rightIcon = 1;
    } else if (isTimerActive(1)) {
      rightIcon = 2;
    } else {
      rightIcon = 0;
    }
    hudBallsSprite.drawGlyph(graphics, rightIcon, 161, 9, 0);

    // Redraw the seconds counter only when its value changes
    int elapsedSeconds = (int) (elapsedMillis / 1000L);
    if (elapsedSeconds != shownSeconds) {
      Graphics timeGraphics = scoreImage.getGraphics();
      timeGraphics.setColor(0);
      timeGraphics.fillRect(0, 0, 16, 11);
      shotClockFont.setPaletteIndex(2);
      shotClockFont.drawString(timeGraphics, Integer.toString(elapsedSeconds), 8, 5, Graphics.VCENTER | Graphics.HCENTER);
      shownSeconds = elapsedSeconds;
    }
    int timerX = 88 - 8;
    graphics.setClip(0, 0, 176, 220);
    // Blink the counter and flash its border red when little time is left
    if (elapsedMillis < 11000L && (elapsedMillis & 0x3ffL) < 333L && elapsedMillis != 0L) {
      graphics.setColor(0);
      graphics.fillRect(timerX + 1, 5, 14, 9);
    } else {
      graphics.drawImage(scoreImage, timerX, 4, Graphics.TOP | Graphics.LEFT);
    }
    // Under 10 s, the border turns red for the rest of each window, so it alternates with the
    // blanked digits.
    if (elapsedMillis < 10000L && (elapsedMillis & 0x3ffL) >= 333L) {
      graphics.setColor(0xFF0000);
    } else {
      graphics.setColor(0xB8B8B8);
    }
    graphics.drawLine(timerX, 4, timerX + 16 - 1, 4);
    graphics.drawLine(timerX, 5, timerX, 14);
    if (elapsedMillis < 10000L && (elapsedMillis & 0x3ffL) >= 333L) {
      graphics.setColor(0xFF0000);
    } else {
      graphics.setColor(0x9C9C9C);
    }
    graphics.drawLine(timerX, 14, timerX + 16 - 1, 14);
    graphics.drawLine(timerX + 16 - 1, 5, timerX + 16 - 1, 14);

    if (menuValues[1] == 1) {
      // Example: 125000 ms is 125 s, giving minutes 2 and seconds 5, shown as "2:05".
      int totalSeconds = durationMillis / 1000;
      int minutes = totalSeconds / 60;
      int secs = totalSeconds % 60;
      int spare2 = 0;
      String minuteText = Integer.toString(minutes);
      String secondText = Integer.toString(secs);
      if (secs < 10) {
        secondText = new StringBuffer().append("0").append(secondText).toString();
      }
      clockFont.setPaletteIndex(1);
      clockFont.drawString(graphics, new StringBuffer().append(minuteText).append(":").append(secondText).toString(), 88, 17, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public static void advanceState() {
    // The gameState != 3 and != 5 guard stops a second request from overwriting savedGameState
    // with the pause state itself.
    if (screenState == 8 && gameState != 3 && gameState != 5) {
      setCamera(0, 0);
      savedGameState = gameState;
      subState = 12;
      gameState = 3;
      redrawRequested = true;
      selectedIndex = 0;
      pauseRequested = true;
    } else if (screenState == 29) {
      gameState = 1;
      subState = 16;
      selectedIndex = 0;
    }
  }

  /**
   * Parses the table only on the first call. The layout is one count byte, then 9 bytes per entry.
   * Bytes 2 and 3 are stored minus 25 (30 becomes 5), and isKeyAllowed compares them with key
   * codes.
   */
  public static void loadStages(byte[] data) {
    if (stageTable == null) {
      int pos = 0;
      stageCount = data[pos++];
      stageTable = new Object[stageCount];
      for (int i = 0; i < stageCount; i++) {
        byte[] anim = new byte[9];
        stageTable[i] = anim;
        anim[0] = data[pos++];
        anim[1] = data[pos++];
        anim[2] = (byte) (data[pos++] - 26 + 1);
        anim[3] = (byte) (data[pos++] - 26 + 1);
        anim[4] = data[pos++];
        anim[5] = data[pos++];
        anim[6] = data[pos++];
        anim[7] = data[pos++];
        anim[8] = data[pos++];
      }
    }
    advanceStage();
  }

  /**
   * Tournament result, once per match on the way to 25/18 (nothing else records it): a win or a
   * loss counts for the stage (stageWins/stageLosses), advanceStage moves on or restarts it,
   * and what the new progress opens is listed for screen 24: players that isKeyAllowed no longer
   * locks (unlockedCards, 16 cards) and the next stage's court if still locked (dtsSelected; onEnter(11)
   * opens it with setLevel). anyChanged sends screen 11's OK to 24. stagePlayed is the stage
   * played (-1 only once the ladder wraps: the 18/25 choice and screen 11 read it).
   */
  public static void recordResult() {
    unlockedCards = new boolean[16];
    dtsSelected = new boolean[3];
    anyChanged = false;
    if (difficulty != 2) {
      return;
    }
    boolean[] locked = new boolean[16];
    for (int i = 0; i < 16; i++) locked[i] = isKeyAllowed(i);
    if (playerWon) stageWins++; else stageLosses++;
    stagePlayed = stageIndex;
    advanceStage();
    for (int i = 0; i < 16; i++) {
      if (locked[i] && !isKeyAllowed(i)) unlockedCards[i] = anyChanged = true;
    }
    int court = ((byte[]) stageTable[stageIndex])[0];
    if (court >= 0 && court < 3 && isTierUnlocked(court)) dtsSelected[court] = anyChanged = true;
    saveState();
  }

  /**
   * current[1] is the limit for both counters. When stageWins reaches it, play moves to the next
   * entry. When stageLosses reaches it, the same entry restarts.
   */
  public static void advanceStage() {
    byte[] current = (byte[]) stageTable[stageIndex];
    if (stageWins == current[1]) {
      stageWins = 0;
      stageLosses = 0;
      stageIndex++;
      keptLineup = null;
    } else if (stageLosses == current[1]) {
      stageWins = 0;
      stageLosses = 0;
      keptLineup = null;
    } else if (stageWins == 0 && stageLosses == 0) {
      keptLineup = null;
    }
    // The maximum is recorded before the wrap, so it can reach stageCount. It is also kept
    // after the wrap, which keeps every entry it covers unlocked in isKeyAllowed.
    if (stageIndex > maxStageIndex) {
      maxStageIndex = stageIndex;
    }
    if (stageIndex >= stageCount) {
      stageIndex = 0;
      stagePlayed = -1;
    }
  }

  /**
   * Only entities from index 8 on are considered, and only those whose state [18] is 32.
   */
  public static void rollSteals(Object[] sprite) {
    short[] spriteData = (short[]) sprite[1];
    short[] spriteInfo = (short[]) ((Object[]) sprite[3])[0];

    for (int i = 8; i < spriteCount; i++) {
      if (entities[i] != sprite) {
        Object[] other = (Object[]) entities[i];
        short[] otherData = (short[]) other[1];
        short[] otherInfo = (short[]) ((Object[]) other[3])[0];
        if (otherData[18] == 32) {
          int roll = GloftAND1.random.nextInt() & 0xFF;
          int hasTarget = activeEntity != null && (attackerSprite == sprite || laneOwner[0] == spriteInfo[0]) ? 1 : 0;
          // Example: spriteInfo[18]=20 and otherInfo[21]=40 give (128+20-40)>>1=54. With a factor
          // of 32 in aiTable, 54*32>>6=27, so the chance is 27 out of 128.
          int delta = (128 + spriteInfo[18] - otherInfo[21]) >> 1;
          int threshold;
          if (hasTarget != 0) {
            threshold = (delta * aiTable[31]) >> 6;
          } else {
            threshold = (delta * aiTable[30]) >> 6;
          }
          // roll & 0x7F is uniform over 0..127, so a threshold of 128 or more always triggers.
          if ((roll & 0x7F) < threshold) {
            attackTriggered = true;
            SpriteOps.setAnimation(other, 46);
          } else {
            SpriteOps.setAnimation(other, 34);
          }
        }
      }
    }
  }

  /**
   * [27] is a step counter and [26] the step total. While both slots are negative the sprite
   * animates; otherwise the counters reset, and for kinds 1-5 that reset also sets a nonzero
   * total, which the divisions rely on.
   */
  public static void updateSpriteState(Object[] sprite) {
    short[] spriteData = (short[]) sprite[1];
    short kind = spriteData[18];
    short slotA = spriteData[20];
    short slotB = spriteData[19];

    if (slotA < 0 && slotB < 0) {
      switch (kind) {
        case 1:
        case 5:
          if (spriteData[27] >= spriteData[26]) {
            SpriteOps.setPosition(sprite, 88, 50, 0, 0);
            if (kind == 5) {
              SpriteOps.setAnimation(sprite, 2);
            } else {
              SpriteOps.setAnimation(sprite, 3);
            }
          } else {
            // With a total of 4, x goes 0, 22, 44, 66, then snaps to 88.
            SpriteOps.setPosition(sprite, spriteData[27] * 88 / spriteData[26], 50, 0, 0);
            spriteData[27]++;
          }
          break;
        case 2:
        case 3:
          if (spriteData[27] >= spriteData[26]) {
            if (kind == 3) {
              SpriteOps.setAnimation(sprite, 0);
              SpriteOps.setHidden(sprite, true);
            } else {
              SpriteOps.setAnimation(sprite, 4);
            }
          } else {
            // Kind 3 is visible on two of every four steps, which produces a blink.
            if (kind == 3 && (spriteData[27] & 3) >= 2) {
              SpriteOps.setHidden(sprite, true);
            } else {
              SpriteOps.setHidden(sprite, false);
            }
            spriteData[27]++;
          }
          break;
        case 4:
          if (spriteData[27] >= spriteData[26]) {
            SpriteOps.setAnimation(sprite, 0);
            SpriteOps.setHidden(sprite, true);
          } else {
            // Slides from x=88 toward 176 in the same number of steps.
            SpriteOps.setPosition(sprite, 88 + spriteData[27] * 88 / spriteData[26], 50, 0, 0);
            spriteData[27]++;
          }
          break;
        default:
          break;
      }
    } else {
      switch (kind) {
        case 0:
          SpriteOps.setHidden(sprite, true);
          break;
        case 1:
        case 5:
          SpriteOps.setHidden(sprite, false);
          SpriteOps.setPosition(sprite, 0, baseY, 0, 0);
          spriteData[27] = 0;
          spriteData[26] = 4;
          break;
        case 2:
        case 3:
          SpriteOps.setPosition(sprite, 88, 50, 0, 0);
          spriteData[27] = 0;
          spriteData[26] = 20;
          break;
        case 4:
          spriteData[27] = 0;
          spriteData[26] = 4;
          break;
        default:
          break;
      }
    }

    // Forces animation 0 once past 7100 ms of the clamped time, or in any of the listed camera,
    // ball or game states.
    long clampedTime = elapsedMillis < durationMillis ? elapsedMillis : durationMillis;
    if (kind != 0 && (spriteData[1] == 33 || spriteData[1] == 34) && (cameraData == null || cameraData[18] == 14 || cameraData[18] == 15
        || cameraData[18] == 16 || cameraData[18] == 25 || cameraData[18] == 26 || cameraData[18] == 20 || cameraData[18] == 21
        || cameraData[18] == 22 || cameraData[18] == 31 || cameraData[18] == 26 || clampedTime > (long) (7200 - 100) || ballData[18] == 1
        || ballData[18] == 2 || ballData[18] == 0 && (cacheObject == entities[6] || cacheObject == entities[7]) || gameState == 4)) {
      SpriteOps.setAnimation(sprite, 0);
    }
  }

  /**
   * clipEnabled runs 1 (bars close), then 2 (hold), then 3 (bars open), then 0 (off). Style 0
   * draws both bars; any other style draws only the bottom one.
   */
  public static void paintTransition(Graphics graphics) {
    switch (clipEnabled) {
      case 1:
        if (fadeTimer < 3) {
          // Starting from 0, this gives 17, 34 and 51 over three ticks, then the value is pinned
          // at 51.
          actionState += 17;
          fadeTimer++;
        } else {
          actionState = 51;
          clipEnabled = 2;
          fadeTimer = 0;
          if (clipMode == 1) {
            playMidiTrack(2);
          }
        }
        break;
      case 2:
        // Holding ends once play resumes un-paused and not aborted. The bar height is set to 40
        // before opening.
        if (gameState == 1 && !isPaused && !aborted) {
          clipEnabled = 3;
          actionState = 40;
          fadeTimer = 0;
          break;
        }
        if (gameState == 1 && aborted) {
          actionState = 51;
        } else {
          actionState = 40;
        }
        // fadeTimer is frozen in state 3, so the rule blink pauses with it.
        if (gameState != 3) {
          fadeTimer++;
        }
        break;
      case 3:
        if (fadeTimer < 3) {
          // From 40, this gives 27, 14 and 1, then 0 ends the transition and requests a full
          // redraw.
          actionState -= 13;
          fadeTimer++;
        } else {
          actionState = 0;
          clipEnabled = 0;
          fadeTimer = 0;
          needsRedraw = true;
        }
        break;
      default:
        break;
    }
    if (clipEnabled != 0) {
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(0);
      // While holding, the solid bars are repainted only on the first tick or when a redraw is
      // requested. Later ticks touch only the rules.
      if (fadeTimer == 0 || clipEnabled != 2 || clearRequested || needsRedraw) {
        if (clipMode == 0) {
          graphics.fillRect(0, 0, 176, actionState);
        }
        graphics.fillRect(0, 220 - actionState, 176, actionState);
      }
      // On even ticks the rule lines are drawn, and on odd ticks the thicker bars. This
      // alternation is the flicker.
      if (clipEnabled == 2 && (fadeTimer & 1) == 0) {
        int top = actionState;
        int topBand = top + 3;
        int bottom = 220 - actionState - 1;
        int bottomBand = bottom - 3;
        if (clipMode == 0) {
          graphics.drawLine(0, top, 176, top);
          graphics.drawLine(0, topBand, 176, topBand);
        }
        graphics.drawLine(0, bottom, 176, bottom);
        graphics.drawLine(0, bottomBand, 176, bottomBand);
      } else {
        int topBar = actionState + 1;
        int topRule = topBar + 4;
        int bottomBar = 220 - actionState - 3;
        int bottomRule = bottomBar - 3;
        if (clipMode == 0) {
          graphics.fillRect(0, topBar, 176, 2);
          graphics.drawLine(0, topRule, 176, topRule);
        }
        graphics.fillRect(0, bottomBar, 176, 2);
        graphics.drawLine(0, bottomRule, 176, bottomRule);
      }
      clearRequested = false;
    }
  }

  public static void paintBackground(Graphics graphics, byte pass) {
    applyClip(graphics);
    // Pass 2 tiles the screen with 22 by 27 tiles of 8 px using tile frame 4. backgroundStep 3
    // paints white and sets the step to -1, after which nothing is drawn.
    if (pass == 2) {
      graphics.setClip(0, 0, 176, 220);
      int cols = 22;
      int rows = 27;
      for (int col = 0; col < cols; col++) {
        for (int row = 0; row < rows; row++) {
          fadeEffectSprite.drawGlyph(graphics, 4, col << 3, row << 3, 0);
        }
      }
    } else {
      switch (backgroundStep) {
        case 0:
          if (pass == 1) {
            drawMap(graphics);
            bandColors = (short[]) courtTables[0];
            bandHeights = (short[]) courtTables[1];
          }
          bandFrame = 0;
          drawCount = 0;
          backgroundStep = 1;
          break;
        case 1:
          if (pass == 0 || pass == 3) {
            graphics.setClip(0, 0, 176, 220);
            int cols = 22;
            int rows = 27;
            int tileSet;
            if (pass == 0) {
              tileSet = bandFrame;
            } else {
              // Pass 3 plays the tile frames in reverse (2, 1, 0). bandFrame stops at 2.
              tileSet = 3 - bandFrame - 1;
            }
            for (int col = 0; col < cols; col++) {
              for (int row = 0; row < rows; row++) {
                fadeEffectSprite.drawGlyph(graphics, tileSet, col << 3, row << 3, 0);
              }
            }
            if (bandFrame < 2) {
              bandFrame++;
            }
            break;
          } else if (pass == 1) {
            // Fill the screen with horizontal colour bands, cycling through the band frames
            int srcIndex = 0;
            int y = 0;
            while (y < 220) {
              int color;
              // Each band frame holds 59 entries, and frames 0 to 5 are used, so bandColors needs
              // 354 entries. An unknown code draws black.
              switch (bandColors[srcIndex + bandFrame * 59]) {
                case 0:
                  color = 0x5DEEFF;
                  break;
                case 1:
                  color = 0xC0F8FF;
                  break;
                case 2:
                  color = 0x68EFFF;
                  break;
                case 3:
                  color = 0x2AD5E9;
                  break;
                case 4:
                  color = 0xCBF9FF;
                  break;
                case 5:
                  color = 0x94F4FF;
                  break;
                case 6:
                  color = 0xEDFDFF;
                  break;
                case 7:
                  color = 0x3AE5F9;
                  break;
                case 8:
                  color = 0x1AC5D9;
                  break;
                case 9:
                  color = 0x32DDF1;
                  break;
                case 10:
                  color = 0x73F0FF;
                  break;
                case 11:
                  color = 0xD6FBFF;
                  break;
                case 12:
                  color = 0x52EDFF;
                  break;
                case 13:
                  color = 0x22CDE1;
                  break;
                case 14:
                  color = 0xAAF6FF;
                  break;
                case 15:
                  color = 0x7EF1FF;
                  break;
                case 16:
                  color = 0x89F3FF;
                  break;
                case 17:
                  color = 0xE2FCFF;
                  break;
                case 18:
                  color = 0x36E1F5;
                  break;
                case 19:
                  color = 0x3EE9FD;
                  break;
                case 20:
                  color = 0x26D1E5;
                  break;
                case 21:
                  color = 0xB5F7FF;
                  break;
                case 22:
                  color = 0x2ED9ED;
                  break;
                case 23:
                  color = 0x47ECFF;
                  break;
                case 24:
                  color = 0x9FF5FF;
                  break;
                case 25:
                  color = 0x1EC9DD;
                  break;
                default:
                  color = 0;
                  break;
              }
              // Heights must be positive and must sum to at least 220, or the loop does not end.
              y += bandHeights[srcIndex++];
              graphics.setColor(color);
              graphics.fillRect(0, y - bandHeights[srcIndex - 1], 176, y);
            }
            // The bands stop cycling in game state 3.
            if (gameState != 3) {
              if (bandFrame < 5) {
                bandFrame++;
              } else {
                bandFrame = 0;
              }
              drawCount++;
            }
          }
          break;
        case 3:
          graphics.setColor(0xFFFFFF);
          graphics.fillRect(0, 0, 176, 220);
          backgroundStep = -1;
          backgroundDirty = false;
          break;
        default:
          break;
      }
    }
  }

  public static void paintMenuBackground(Graphics graphics) {
    // Loads once. The raw data is dropped after the cache is built to free heap, so load must
    // not be called again on this instance.
    if (menuBackground == null) {
      readAssetArchive("/d1", true);
      menuBackground = new BitmapFont("spriteMenuBackground");
      menuBackground.load(readAssetRecord(2, false), 0);
      releaseAssetArchive();
      menuBackground.buildImages(0, 0, -1, -1);
      menuBackground.pixelData = null;
      System.gc();
    }
    menuBackground.drawSpriteFrame(graphics, 0, 0, 0, 0, 0, 0);
  }

  /**
   * Clears the tournament progress, including the unlock level, and the restriction levels, then
   * persists them with saveState.
   */
  public static void resetProgress() {
    frameCounter = 0;
    cachedIndex = 0;
    stageIndex = 0;
    stageWins = 0;
    stageLosses = 0;
    keptLineup = null;
    maxStageIndex = 0;
    stagePlayed = -1;
    exitRequested = false;
    attempts = 0;
    restrictionLevel = 0;
    secondaryLevel = 0;
    mode = 3;
    saveState();
  }

  public static boolean isActionKey(int key) {
    if (difficulty2 != 4 && (subState == 2 || subState == 13) && (key == 7 || key == 8 || key == 9)
        && (screenState == 3 || screenState == 8)) {
      return true;
    }
    if (subState == 13 && (key == 6 || key == 0) && screenState == 8) {
      return true;
    }
    if (subState == 12 && difficulty == 2 && key == 1 && screenState == 8) {
      return true;
    }
    if (screenState == 5 && menuValues[1] == 1) {
      return key == 3;
    }
    return false;
  }

  /**
   * True when player key is locked (despite the name). Level 1 opens key 4, and level 2 keys 4
   * and 5. Otherwise the first entry listing the key decides: the key stays locked until play has
   * passed that entry. Keys not listed in any entry are open.
   */
  public static boolean isKeyAllowed(int key) {
    if (restrictionLevel == 1) {
      if (key == 4) {
        return false;
      }
    } else if (restrictionLevel == 2 && (key == 4 || key == 5)) {
      return false;
    }
    for (int i = 0; i < stageCount; i++) {
      byte[] anim = (byte[]) stageTable[i];
      for (int j = 0; j < 2; j++) {
        if (anim[2 + j] == key) {
          return maxStageIndex <= i;
        }
      }
    }
    return false;
  }
	public void loadStartupAssets()
	{
		readAssetArchive("/d1", true);
		firstLogoSprite = new BitmapFont("spriteStudio");
		firstLogoSprite.load(readAssetRecord(0, false), 0);
		secondLogoSprite = new BitmapFont("spritePublisher");
		secondLogoSprite.load(readAssetRecord(3, false), 0);

		// Only one archive is held at a time, so each one is released before the next is read.
		releaseAssetArchive();

		System.gc();
		readAssetArchive("/d14", true);

		helpOverlay = new BitmapFont("sprite_bg_girl");
		helpOverlay.load(readAssetRecord(0, false), 0);

		releaseAssetArchive();

		System.gc();
		readAssetArchive("/d11", true);

		byte[] buffer = readAssetRecord(6, false);

		BitmapFont.charMap = new char[buffer.length];
		for(int a = 0; a < buffer.length; a++)
		{
			BitmapFont.charMap[a] = (char)buffer[a];
		}
		buffer = null;

		releaseAssetArchive();

		loadEncodedTables();

		onEnter(17, -1, null);
	}

	public void run()
	{
		loadStartupAssets();

		setFullScreenMode(true);

		// bit 1 of runFlags: game running
		while((runFlags & 1) != 0)
		{
			if(screenState != 8 && screenState != 10)
			{
				Thread.yield();
			}

			// bit 2 of runFlags: game paused
			if((runFlags & 2) != 0) {
				resetCounters();
				continue;
			}

			try {
				repaint();
			} catch (NullPointerException e) {
				// MicroEmulator's repaint can lose a race with its own event thread (its scheduled
				// paint event is cleared under it); a phone does not throw here, and the next frame
				// repaints.
			}
			serviceRepaints();

			lastTime = currentTime;

			if(screenState != 9)
			{
				try {
					// Paces frames to at least 110 ms apart on the game clock, measured from the last
					// frame time. State 9 runs unthrottled.
					while (System.currentTimeMillis() + pauseTimeOffset - currentTime < 110)
					{
						Thread.sleep(1L);
					}
				} catch (Exception ex) { }
			}
			// The game clock adds pauseTimeOffset so that time spent paused does not count.
			currentTime = System.currentTimeMillis() + pauseTimeOffset;

			if((runFlags & 2) != 0) {}
		}

		GloftAND1.app.destroyApp(true);
	}

	public void pauseGame()
	{
		runFlags |= 2;
		resetCounters();
		stopMidi();
		advanceState();
	}

	public void resumeGame()
	{
		if((runFlags & 2) != 0)
		{
			long delta = currentTime - pauseTimeOffset - System.currentTimeMillis(); //minus the time paused
			restManagerEndTime -= delta;
			if(delta > 0L)
			{
			delta = 0L;
			}
			pauseTimeOffset += delta;
			runFlags &= ~2;

			// In these sub-states a selection of 0 is moved to 1 on resume.
			if((subState == 5 || subState == 7 || subState == 8 ||
				subState == 9 || subState == 10) && selectedIndex == 0)
			{
				selectedIndex = 1;
			}
			resetCounters();
		}

		needsRedraw = true;
		resetCounters();
		resumed = true;

		inPaint = false;

		stopMidi();
	}

	public void releaseDisplay()
	{
		Display.getDisplay(GloftAND1.app).setCurrent(null);
	}

	public void paint(Graphics graphics)
	{
		if(inPaint)
		{
			return;
		}

		inPaint = true;

		// stays marked as painting until the game is resumed
		if((runFlags & 2) != 0)
		{
			resetCounters();
			return;
		}

		currentGraphics = graphics;

		System.currentTimeMillis();
		try
		{
			if(!paintFrame(currentGraphics))
			{
				// A false result from paintFrame clears the running bit, which ends the loop in
				// run and destroys the MIDlet.
				runFlags &= ~1;
				resetCounters();
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}

		// The black fill is drawn after the frame and covers the fixed 176x220 area.
		if(clearScreenPending)
		{
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
			clearScreenPending = false;
			needsRedraw = true;
			screenCleared = true;
		}

		inPaint = false;
	}

	public static synchronized void saveRecord(byte[] data, int records)
	{
		try
		{
			RecordStore record = RecordStore.openRecordStore("RockTheRim", true);
			// The store only ever holds record id 1. The first save adds it and later saves
			// overwrite it.
			if(record.getNumRecords() == 0)
				record.addRecord(data, 0, data.length);
			else 
				record.setRecord(1, data, 0, data.length);

			record.closeRecordStore();
		}
		catch (Exception ex){}
	}

	// Discards the stored record when its size differs from the expected one
	public static synchronized byte[] loadRecord(int i)
	{
		byte[] data = null;
		try
		{
			RecordStore record = RecordStore.openRecordStore("RockTheRim", true);
			if (record.getNumRecords() != 0)
				data = record.getRecord(1);

			record.closeRecordStore();
			// A size mismatch deletes the whole store, so the caller sees no saved data.
			if(data != null && data.length != i)
			{
				RecordStore.deleteRecordStore("RockTheRim");
				data = null;
			}
		}
		catch(Exception ex) { }
		return data;
	}

	public void showNotify()
	{
		resumeGame();
	}

	public void hideNotify()
	{
		pauseGame();
	}

	public void keyRepeated(int i)
	{
	}

	public static int mapKeyCode(int i)
	{
		int j = i;
		switch(i)
		{
			case -8:
				return 524288;

			case -7:
				return 262144;

			case -6:
				return 131072;

			case Canvas.KEY_POUND:
				return 2048;

			case Canvas.KEY_STAR:
				return 1024;
		}

		// Requires the current displayable to be a Canvas, or the cast throws.
		j = ((Canvas)Display.getDisplay(GloftAND1.app).getCurrent()).getGameAction(j);

		// Digit keys 1, 3, 5, 7 and 9 skip game-action mapping so they always report as digits,
		// even where the device binds them to directions or fire.
		if(j == 0 || i == Canvas.KEY_NUM5 || i == Canvas.KEY_NUM7 || i == Canvas.KEY_NUM9 || i == Canvas.KEY_NUM1 || i == Canvas.KEY_NUM3)
		{
			if(i < 0)
			{
				j = -i;
			} else
			{
				j = i;
			}
		}

		// Result is one bit per key: digits 0-9 are bits 0-9, '*' 1024, '#' 2048, UP 4096, DOWN
		// 8192, LEFT 16384, RIGHT 32768, FIRE 65536. Unmapped keys return 0.
		switch(j)
		{
			default:
				return 0;

			case Canvas.UP:
				return 4096;

			case Canvas.LEFT:
				return 16384;

			case Canvas.RIGHT:
				return 32768;

			case Canvas.DOWN:
				return 8192;

			case 20:
			case Canvas.FIRE:
				return 65536;

			case Canvas.KEY_NUM0:
				return 1;

			case Canvas.KEY_NUM1:
				return 2;

			case Canvas.KEY_NUM2:
				return 4;

			case Canvas.KEY_NUM3:
				return 8;

			case Canvas.KEY_NUM4:
				return 16;

			case Canvas.KEY_NUM5:
				return 32;

			case Canvas.KEY_NUM6:
				return 64;

			case Canvas.KEY_NUM7:
				return 128;

			case Canvas.KEY_NUM8:
				return 256;

			case Canvas.KEY_NUM9:
				return 512;

			case Canvas.KEY_STAR:
				return 1024;

			case Canvas.KEY_POUND:
				return 2048;
		}
	}

	public static int getNoKeys()
	{
		return 0;
	}

	// Prepares one more MIDI stream on each call
	private static void loadMidiStreams()
	{
		byte[][] records = new byte[22][];
		for(int i = 0; i < 22; i++)
		{
			records[i] = readAssetRecord(i, false);
		}

		// Each call fills one slot, and loadingMidi turns false once all 22 are done.
		if(midiTrackIndex == 0)
		{
			midiStreams = new ByteArrayInputStream[22];
		}
		int index = midiTrackIndex;

		try
		{
			if(records[index] == null)
			{
				midiStreams[index] = null;
			} else
			{
				midiStreams[index] = new ByteArrayInputStream(records[index]);
			}
		}
		catch (Exception ex) { }
				

		midiTrackIndex++;

		if(midiTrackIndex == 22)
		{
			loadingMidi = false;
		}
	}

	private static boolean isMidiPlaying()
	{
		if(!flags[0])
			return false;

		if(midiTrackIndex < 0)
			return false;

		Player player = midiPlayer;
		if(player == null)
			return false;

		try
		{
			// 400 is Player.STARTED.
			if(player.getState() != 400)
				return false;
		}
		catch (Exception ex) 
		{
			return false;
		}
		return true;
	}

	public static void playMidiTrack(int index)
	{
		startMidi(index, true, true);
	}

	public static void startMidi(int index, boolean flagA, boolean flagB)
	{
		if(!flags[0])
			return;

		if(index < 0)
			return;
		if(isMidiPlaying() && midiTrackIndex == index && index != 5)
		{
			return;
		}
		stopMidi();
		try
		{
			// The stream is rewound so each play starts from the beginning of the track.
			midiStreams[index].reset();
			midiPlayer = Manager.createPlayer(midiStreams[index], "audio/midi");
			midiTrackIndex = index;
			midiPlayer.realize();
			midiPlayer.prefetch();
			midiPlayer.start();
		}
		catch(Exception ex)
		{
			stopMidi();
			// -1 marks that no track is active, so isMidiPlaying and stopMidi return early.
			midiTrackIndex = -1;
		}
	}

	public static void onMidiFinished(int i)
	{
		stopMidi();
	}

	public static void stopMidi()
	{
		// Does nothing while sound is off or no track is marked active.
		if(!flags[0])
			return;

		if(midiTrackIndex < 0)
			return;

		Player player = midiPlayer;
		try
		{
			if(player != null)
			{
				midiPlayer.close();
				midiPlayer = null;
			}
		}
		catch(Exception ex) { }
		midiTrackIndex = -1;
	}

	public static void onVibrateDone(int i) { }

	public static String getModuleText(int index, int idx2)
	{
		try
		{
			return new String(byteCube[index][idx2]);
		}
		catch(Exception ex)
		{
			System.out.println("ERROR 500: " + ex + " - moduleID: " + index + "/" + idx2
					+ "/" + byteCube[index].length);
			ex.printStackTrace();
			return null;
		}
	}

	public static void vibrate(int duration)
	{
		if (flags[4]) {
			Display.getDisplay(GloftAND1.app).vibrate(duration);
			// The end time is kept on the game clock, including pauseTimeOffset.
			vibrateEndTime = System.currentTimeMillis() + pauseTimeOffset + duration;
		}
	}

	public static boolean readAssetArchive(String name, boolean flag)
	{
		releaseAssetArchive();
		System.gc();
		assetArchiveName = name;
		
		try 
		{
			System.gc();
			InputStream stream = "a".getClass().getResourceAsStream(name);

			System.gc();

			// Archive header: a 2-byte little-endian record count, then that many 4-byte
			// little-endian offsets, then the record data. With a count of 3, data starts at byte
			// 2 + 4*3 = 14.
			archiveRecordCount = stream.read() & 0xff;
			archiveRecordCount += (stream.read() & 0xff) << 8;

			archiveOffsets = new int[archiveRecordCount];

			for (int a = 0; a < archiveRecordCount; a++)
			{
				archiveOffsets[a] = (stream.read() & 0xff);
				archiveOffsets[a] += (stream.read() & 0xff) << 8;
				archiveOffsets[a] += (stream.read() & 0xff) << 16;
				archiveOffsets[a] += (stream.read() & 0xff) << 24;
			}

			if (flag == true) 
			{
				archiveRecords = new byte[archiveRecordCount][];
				DataInputStream records = new DataInputStream(stream);
				// Record a spans offsets[a] to offsets[a+1], so a count of N holds only N-1
				// records. Offsets {0,10,25} give records of 10 and 15 bytes.
				for (int a = 0; a < archiveRecordCount - 1; a++) 
				{
					int o = (archiveOffsets[a + 1] - archiveOffsets[a]);
					if (o > 0) 
					{
						archiveRecords[a] = new byte[o];
						records.readFully(archiveRecords[a]);
					}
				}
			}
			stream.close();
			stream = null;
			System.gc();

			return true;
		} catch (Exception e)
		{
		}
		return false;
	}

	public static void releaseAssetArchive()
	{
		assetArchiveName = null;
		archiveOffsets = null;
		archiveRecords = (byte[][])null;
		archiveRecordCount = 0;
		System.gc();
	}

	public static byte[] readAssetRecord(int index, boolean copy)
	{

		// Valid indexes are 0 to archiveRecordCount-2. A zero-length record also returns null.
		if (index < 0 || index >= archiveRecordCount - 1)
		{
			return null;
		}

		int off = archiveOffsets[index + 1] - archiveOffsets[index];

		if (off == 0)
		{
			return null;
		}

		if (archiveRecords != null)
		{
			if (copy) 
			{
				byte[] temp = new byte[off];
				System.arraycopy(archiveRecords[index], 0, temp, 0, off);
				return temp;
			} else
			{
				// Without copy the caller gets the cached array itself, so writes to it change
				// what later reads return.
				return archiveRecords[index];
			}
		} else
		{
			// Archives opened without preloading are re-read from the resource on every call,
			// skipping the header and the earlier records.
			byte[] obj = null;

			try
			{
				InputStream stream = "a".getClass().getResourceAsStream(assetArchiveName);

				stream.skip(2 + 4 * archiveRecordCount + (archiveOffsets[index]));
				obj = new byte[off];
				new DataInputStream(stream).readFully(obj);
				stream.close();
				stream = null;
			} catch(Exception e)
			{
			}

			System.gc();
			return obj;
		}

	}

	public static void loadEncodedTables()
	{
		readAssetArchive("/d2", true);
		byteCube = new byte[12][][];
		for (int a = 0; a < 12; a++)
		{
			byte[] temp = readAssetRecord(a, true);
			int count = 0;
			// Splits each record at zero bytes. "ab\0\0c\0" yields "ab", an empty entry and "c".
			// Bytes after the last zero are dropped.
			for (int b = 0; b < temp.length; b++)
			{
				if (temp[b] == 0)
				{
					count++;
				}
			}

			byteCube[a] = new byte[count][];

			// split the record into zero-terminated strings
			int idx =  0, startIdx = 0;
			for (int b = 0; b < temp.length; b++)
			{
				if (temp[b] == 0) 
				{
					byteCube[a][idx] = new byte[b - startIdx];

					System.arraycopy(temp, startIdx, byteCube[a][idx], 0, b - startIdx);
					idx++;
					startIdx = b + 1;
				}
			}
		}
		releaseAssetArchive();
	}

	public static void sleepMillis(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception ex) { }
	}

	public static void openUrl(String url)
	{
		try
		{
			GloftAND1.app.platformRequest(url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String getUrlProperty(int index)
	{
		switch(index)
		{
		case 0:
			return GloftAND1.app.getAppProperty("URL-ASP2");
		case 1:
			return GloftAND1.app.getAppProperty("URL-RF06");
		case 2:
			return GloftAND1.app.getAppProperty("URL-PPTT");
		case 3:
			return GloftAND1.app.getAppProperty("URL-OPERATOR");
		}
		return null;
	}

	public static final int randomInt(int i)
	{
		// Throws ArithmeticException when i is 0.
		return Math.abs(GloftAND1.random.nextInt()) % i;
	}

	public static long pauseTimeOffset = 0L;
	private static long vibrateEndTime;

	public static int frameCounter3;
	public static long lastFrameTime;

	public static int rankIndex;
	public static int battleScale;
	public static int badgeIndex;


	// index 0: sound enabled, index 4: vibration enabled


	public static long restManagerEndTime;
	public static boolean clearScreenPending;

	public static boolean screenCleared;
	public static boolean resumed;


	private static volatile boolean inPaint;

	public static BitmapFont firstLogoSprite, secondLogoSprite;

	public static int midiTrackIndex = -1;
	public static ByteArrayInputStream[] midiStreams;
	public static Player midiPlayer;
	public static boolean loadingMidi = false;

	public static String assetArchiveName;
	public static int archiveRecordCount;
	public static int[] archiveOffsets;
	public static byte[][] archiveRecords;
	public static byte[][][] byteCube;

    /**
     * Opens drawMenu's menu id (kept in subState) with sel as the selected row. A sel of -1
     * highlights nothing until the first UP/DOWN. This is the form advanceState writes inline
     * for the pause menu.
     */
    public static void setState(int menu, int sel) {
        subState = menu;
        selectedIndex = sel;
        redrawRequested = true;
    }

    /**
     * Enters the mode picked in the main menu, once the tutorial question is answered (also
     * "continue" in menu 15 after a lesson). Difficulty 2, the tournament, asks menu 11 first,
     * whose confirm stores chosenOption and goes to the story screen 12 and from there to
     * screen 4. Difficulty 1 goes to the court and rules screen 5. Difficulty 0, quick play, has
     * its rules and court already drawn at random (drawMenu main entry 0) and starts the match,
     * whose loading screen lists those rules (drawProgressBar, difficulty 0 and sequence 8).
     */
    public static void navigateMode() {
        if (difficulty == 2) {
            setState(11, chosenOption);
        } else if (difficulty == 1) {
            onEnter(5, -1, null);
        } else {
            startGame(8, null);
        }
    }

    /**
     * Draws the six match-setting rows that screen 5 edits, one row every h pixels from y, with
     * each value centred on x 140 where screen 5 puts its arrows. Returns the pixel width of the
     * selected row's value (0 when that row draws nothing). Only values whose text is known are
     * drawn: row 0 the AI level name (the names of menu 14), rows 2 and 3 the numbers, rows 4
     * and 5 on/off as in the options menu. The row labels and the name of row 1 (points or time)
     * stay empty. Row 3, the lead, is left blank in a timed game, as
     * isActionKey hides it there.
     */
    public static int paintMenuItems(Graphics g, int y, int h) {
        int width = 0;
        g.setClip(0, 0, 176, 220);
        for (int row = 0; row < 6; row++) {
            String value = null;
            switch (row) {
                case 0:
                    value = getModuleText(3, 54 - menuValues[0]);
                    break;
                case 2:
                    value = Integer.toString(menuValues[2]);
                    break;
                case 3:
                    if (menuValues[1] != 1) {
                        value = Integer.toString(menuValues[3]);
                    }
                    break;
                case 4:
                case 5:
                    value = getModuleText(3, flags[row - 2] ? 7 : 8);
                    break;
            }
            if (value != null) {
                clockFont.drawString(g, value, 140, y + row * h, Graphics.TOP | Graphics.HCENTER);
                if (row == selectedIndex) {
                    width = clockFont.measureWidth(value);
                }
            }
        }
        return width;
    }

    /**
     * The page of options entry 3 (text (3,35)): screen 23 when opened from the main options,
     * match sub-state 5 when opened from the pause options. It shows its title and the back
     * label. Back returns to entry 3 of the options menu it
     * came from (screen 3 loads menu 2 at entry 3 when the previous screen was 23).
     */
    public static void paintMenu(Graphics g) {
        g.setClip(0, 0, 176, 220);
        bodyFont.drawString(g, getModuleText(3, 35), 6, 5, Graphics.TOP | Graphics.LEFT);
        hintText = null;
        titleText = getModuleText(3, 3);
        if ((inputFlags & 0x40000) != 0) {
            if (screenState == 23) {
                onEnter(3, -1, null);
            } else {
                gameState = 3;
                setState(13, 3);
            }
        }
    }

    /**
     * Tournament preview texts for stageTable[stageIndex], drawn by paintPreview and
     * shown again on the results and unlock screens. They stay empty (paintPreview copies them
     * with new String, so they must not be null).
     */
    public static void updateRoundTexts() {
        messageText = "";
        subtitleText = "";
        footerText = "";
    }

    /**
     * Screen 4 in the tournament: clears the picks of both teams (-1 = free slot) and goes to the
     * pick screen (onEnter passes through the preview load first). The pick loader keeps earlier
     * picks in the tournament, so they are cleared here.
     */
    public static void resetRows() {
        if (playerChoices == null) {
            playerChoices = new short[playerCount << 1];
        }
        for (int k = 0; k < playerChoices.length; k++) {
            playerChoices[k] = -1;
        }
        onEnter(6, -1, null);
    }

    /** Restores the court and rules choices when the court/rules loader (sequence 5) starts at court 0. */
    public static void restoreState() {
    }

    /**
     * True when court i is locked (despite the name): a locked court shows text (3,83), cannot be
     * confirmed, is skipped by startGame's random pick and gets the alternate thumbnail palette.
     * Courts open in order: court i is open once the saved court level secondaryLevel (record
     * byte 18, cleared with the progress, the twin of the player level restrictionLevel that
     * isKeyAllowed reads) has reached i. Court 0 is always open, as startGame needs one.
     */
    public static boolean isTierUnlocked(int i) {
        return i > 0 && i > secondaryLevel;
    }

    /**
     * Opens court i (0..2): raises the saved court level to i. Called with the court a match is
     * played on (startGame) and with a newly unlocked court on the way to the results (onEnter
     * 11). Match loading reads the court itself from choiceIndex.
     */
    public static void setLevel(int i) {
        if (i > secondaryLevel) {
            secondaryLevel = (byte) i;
        }
    }

    /**
     * Name of hero 0..15 for its card: text module 5 at the hero's info[13] (the id the HUD also
     * shows for the controlled player). The hero's actor is the card actor while the pick screens
     * are loaded, otherwise the match player that picked it. Empty when neither exists.
     */
    public static String getLabel(int hero) {
        Object[] actor = null;
        if (portraitActors != null) {
            actor = (Object[]) portraitActors[hero];
        } else if (playerChoices != null && entities != null) {
            for (int slot = 0; slot < playerChoices.length && 8 + slot < entities.length; slot++) {
                if (playerChoices[slot] == hero) {
                    actor = (Object[]) entities[8 + slot];
                    break;
                }
            }
        }
        if (actor == null) {
            return "";
        }
        return getModuleText(5, ((short[]) ((Object[]) actor[3])[0])[13]);
    }

    /**
     * One tournament pre-match challenge: its type (0..10) and the two heroes (a, b) it is
     * about. startGame picks one of these as currentShape. Element 3 is read by match loading as
     * the module-11 text of the challenge (getModuleText(11, challengeData[3])); with one text
     * per type it is the type again.
     */
    public static short[] createItem(int type, int a, int b) {
        return new short[] { (short) type, (short) a, (short) b, (short) type };
    }

    /** Per-match setup at match load (sequences 8 and 10, step 17), before the camera and the hoops are placed. */
    public static void initMatch() {
    }

    /** True while team i's Game-Breaker boost runs: timers[i][2] counts it down in ms. */
    public static boolean isTimerActive(int i) {
        return ((int[]) timers[i])[2] > 0;
    }

    /** True when team is the human team, altSlot (the CPU team is activePlayer). */
    public static boolean isHumanTeam(short team) {
        return team == altSlot;
    }

    /**
     * Match won by the human team: the end sequence (sub-state 7) starts at its first step and
     * plays the winners' side. The gauge is cleared as on the other end-of-play switches.
     */
    public static void startRound() {
        playerWon = true;
        gameState = 7;
        stateTimer = 0;
        resetTransition();
    }

    /** Match lost by the human team: as startRound, with the CPU team celebrating. */
    public static void endRound() {
        playerWon = false;
        gameState = 7;
        stateTimer = 0;
        resetTransition();
    }

    /**
     * Shows the in-game message entity 4 with message graphic id (animation id) and kind (the
     * state that updateSpriteState plays: 1-5 slide or blink it in). Its state returns to 0 when
     * the message is done, which the end sequence waits for.
     */
    public static void showScreen(int id, int kind) {
        Object[] msg = (Object[]) entities[4];
        SpriteOps.setActive(msg, true);
        SpriteOps.setAnimationFrame(msg, id, 0);
        SpriteOps.setAnimation(msg, kind);
    }

    /**
     * Left soft key during the end sequence: skips to its last step, which leaves for screen 18
     * or 25 on the next frame.
     */
    public static void skipScene() {
        stateTimer = 2;
    }

    /** Match logic that runs after the entity updates, in the training and match loops. */
    public static void updateSprites() {
    }

    /** Puts the saved view back after a key aborts a replay. */
    public static void restoreView(int view) {
    }

    /**
     * One-shot work on the first frame after a match is loaded: drops keys gathered meanwhile.
     * A tournament match (challengeData set by startGame, its script teamNameText and the
     * portraits loaded by match loading) opens with the intro, sub-state 6, from its start:
     * opening phase, timer 0, no line shown yet (the first step shows line 0). Sub-state 6 is
     * entered nowhere else, and the intro drops challengeData when it ends. Without its script
     * (no text at module 11, challengeData[3]) the match starts in play.
     */
    public static void resetState() {
        resetCounters();
        if (challengeData != null && teamNameText != null) {
            gameState = 6;
            introPhase = 0;
            stateTimer = 0;
            introLine = -1;
            introText = null;
        }
    }

    /** Pointer over the hoop target; only reachable while showPointer is set, which never happens. */
    public static void drawPointer(Graphics g, int x, int y) {
    }

    /** Loads primaryResource and secondaryResource for onEnter(1), with the other mode active. */
    public static void loadResources() {
    }

    /** Sets a side's mode when switchPossession hands possession over on a steal: 2 the stealing side, 0 the other. */
    public static void setPlayerMode(int player, int mode) {
    }
}
