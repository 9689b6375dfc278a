import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean[] stateFlags;
    public static short[] valueTable;
    public static short menuType;
    public static int frameTick;
    public static int stateParam;
    public static int prevState;
    public static String versionKey = "MIDlet-Version";
    public static BitmapFont[] adSprites = new BitmapFont[3];
    public static BitmapFont adArrowSprite;
    public static int frameCounter;
    public static int timerValue;
    public static String statusText;
    public static int screenState;
    public static int frameLimit;
    public static long currentTime;
    public static long lastTime;
    public static boolean dirty2;
    public static boolean isPaused;
    public static boolean isRunning;
    public static boolean dirty3;
    public static int keyRepeat;
    public static int inputFlags;
    public static int gameMode;
    public static int pendingMode;
    public static long lastInputTime;
    public static String titleText;
    public static String hintText;
    public static int selectedIndex;
    public static int panelHeight;
    public static int scrollOffset;
    public static Object pendingScript;
    public static int menuOffset;
    public static BitmapFont gaugeSprite;
    public static BitmapFont playerTagSprite;
    public static int fadeStage;
    public static short[] courtParams;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMaxX;
    public static int courtHeight;
    public static int hoopOffset;
    public static int cameraMaxY;
    public static Object cameraFocus;
    public static int bufferWidth;
    public static int bufferHeight;
    public static Image backBuffer;
    public static BitmapFont hoopSprite;
    public static BitmapFont playerMediumSprite;
    public static BitmapFont playerShortSprite;
    public static BitmapFont gameBreakerSprite;
    public static BitmapFont ingameMsgSprite;
    public static BitmapFont ballSprite;
    public static BitmapFont sparkSprite;
    public static BitmapFont dizzySprite;
    public static BitmapFont hudBallsSprite;
    public static BitmapFont hudSprite;
    public static BitmapFont ballMeterSprite;
    public static BitmapFont dunkEffectSprite;
    public static BitmapFont fadeEffectSprite;
    public static BitmapFont breakerSparkSprite;
    public static BitmapFont portraitSprite;
    public static BitmapFont portraitBoxSprite;
    public static BitmapFont newArrowSprite;
    public static BitmapFont menuArrowSprite;
    public static BitmapFont arrowMarkerSprite;
    public static BitmapFont smallFont;
    public static BitmapFont scoreFont;
    public static BitmapFont microFont;
    public static BitmapFont menuFont;
    public static BitmapFont titleFont;
    public static Image[] courtImages;
    public static String infoText;
    public static String teamNameText;
    public static byte[] commandQueue;
    public static int commandIndex;
    public static int returnState;
    public static int returnMode;
    public static boolean gcPending;
    public static int loadBase;
    public static int loadStep;
    public static int loadSteps;
    public static short[] playerChoices;
    public static Object[] portraitActors;
    public static int scrollX;
    public static int scrollY;
    public static String labelText;
    public static String selectText;
    public static String helpText;
    public static int matchPhase;
    public static String roundLabel;
    public static int gameState;
    public static Object[] matchObjects;
    public static int objectCount;
    public static int playerCount;
    public static Object[] behaviorTable;
    public static Object[] ballObject;
    public static short[] ballData;
    public static short[] cameraTarget;
    public static boolean[] optionFlags;
    public static short[] options;
    public static Object[] statTables;
    public static byte[] drawOrder;
    public static Object[] actionTable;
    public static Object[] reactionTable;
    public static Object[] eventTable;
    public static byte textIndex;
    public static Object[] replayFrames;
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
     * uses 4. These are the same ids passed to loadCourtTiles in sequences 4, 5 and 25.
     */
    public static int[] courtTileIds = {8, 12, 4};
    public static boolean loadingDone;
    public static BitmapFont logoSprite;
    public static BitmapFont splashLogoSprite;
    public static BitmapFont splashSprite;
    public static BitmapFont girlBackgroundSprite;
    public static BitmapFont menuBackgroundSprite;
    public static BitmapFont menuDecalSprite;
    public static BitmapFont shotClockFont;
    public static BitmapFont flameSprite;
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
                                    loadResourceFile("/d11", true);
                                    microFont = new BitmapFont("fontMicro");
                                    microFont.processAlpha(readResource(1, false), 0);
                                    scoreFont = new BitmapFont("fontScore");
                                    scoreFont.processAlpha(readResource(3, false), 0);
                                    smallFont = new BitmapFont("fontSmall");
                                    smallFont.processAlpha(readResource(0, false), 0);
                                    titleFont = new BitmapFont("fontTitle");
                                    titleFont.processAlpha(readResource(5, false), 0);
                                    clearResources();
                                    System.gc();
                                    break;
                                }
                            case 3:
                                {
                                    loadResourceFile("/d1", true);
                                    splashSprite = new BitmapFont("spriteSplash");
                                    splashSprite.processAlpha(readResource(1, false), 0);
                                    menuBackgroundSprite = new BitmapFont("spriteMenuBackground");
                                    menuBackgroundSprite.processAlpha(readResource(2, false), 0);
                                    clearResources();
                                    System.gc();
                                    // setClip runs on each frame in use before the sprite's
                                    // pixelData is set to null. Every sprite in this method that
                                    // drops its pixel data keeps that order.
                                    menuBackgroundSprite.setClip(0, 0, -1, -1);
                                    menuBackgroundSprite.pixelData = null;
                                    splashSprite.setClip(0, 0, -1, -1);
                                    splashSprite.pixelData = null;
                                    break;
                                }
                            case 4:
                                {
                                    loadResourceFile("/d14", true);
                                    flameSprite = new BitmapFont("spriteFlame");
                                    flameSprite.processAlpha(readResource(3, false), 0);
                                    menuDecalSprite = new BitmapFont("spriteMenuDecal1");
                                    menuDecalSprite.processAlpha(readResource(1, false), 0);
                                    clearResources();
                                    System.gc();
                                    break;
                                }
                            case 5:
                                smallFont.setClip(0, 33, 59, -1);
                                // menuFont must already be set here. In this method it is created
                                // only by stage 1 of the splash sequence (case 17), so that stage
                                // has to run before this step.
                                menuFont.setClip(0, 33, 58, -1);
                                break;
                            case 6:
                                {
                                    loadResourceFile("/d12", true);
                                    ingameMsgSprite = new BitmapFont("spriteIngameMsg");
                                    ingameMsgSprite.processAlpha(readResource(1, false), 0);
                                    clearResources();
                                    break;
                                }
                            case 7:
                                {
                                    loadResourceFile("/d2", true);
                                    // This loads four tables of 102 values from entries 34 to 37.
                                    // statTables must already have at least four slots, and each
                                    // entry must hold at least 102 bytes.
                                    for (int table = 0; table < 4; table++) {
                                        byte[] raw = (byte[]) readResource(34 + table, true);
                                        short[] values = new short[102];
                                        statTables[table] = values;
                                        for (int k = 0; k < 102; k++) {
                                            // Masking with 0xff reads each byte as unsigned, 0 to
                                            // 255, so a stored byte of -1 becomes 255.
                                            values[k] = (short) (raw[k] & 0xff);
                                        }
                                    }
                                    // A negative options[0] skips setFrame.
                                    if (options[0] >= 0) {
                                        setFrame(options[0]);
                                    }
                                    loadAnimations((byte[]) readResource(33, true));
                                    clearResources();
                                    System.gc();
                                    break;
                                }
                            case 8:
                                {
                                    loadResourceFile("/d12", true);
                                    menuArrowSprite = new BitmapFont("menuArrow");
                                    menuArrowSprite.processAlpha(readResource(12, false), 0);
                                    newArrowSprite = new BitmapFont("newArrow");
                                    newArrowSprite.processAlpha(readResource(17, false), 0);
                                    clearResources();
                                    // /d4 stays open after this step. Step 9 follows with
                                    // finishLoading, and the default branch clears resources.
                                    loadResourceFile("/d4", true);
                                    break;
                                }
                            case 9:
                                // holdLoading stops the increment at the end of this method, so
                                // every later loading frame of this sequence returns to this step
                                // and calls finishLoading again.
                                holdLoading = true;
                                finishLoading();
                                break;
                            default:
                                clearResources();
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
                        dirty2 = true;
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
                                        if (girlBackgroundSprite == null) {
                                            loadResourceFile("/d14", true);
                                            girlBackgroundSprite = new BitmapFont("sprite_bg_girl");
                                            girlBackgroundSprite.processAlpha(readResource(0, false), 0);
                                            clearResources();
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
                                courtImages = new Image[3];
                                loadResourceFile("/dts", true);
                                loadCourtTiles(0, 8, isCourtUnlocked(0));
                                loadCourtTiles(1, 12, isCourtUnlocked(1));
                                loadCourtTiles(2, 4, isCourtUnlocked(2));
                                clearResources();
                                loadResourceFile("/d13", true);
                                courtIconSprite = new BitmapFont();
                                courtIconSprite.processAlpha(readResource(4, false), 0);
                                clearResources();
                                courtIconSprite.setClip(0, 0, -1, -1);
                                courtIconSprite.pixelData = null;
                                System.gc();
                                selectedIndex = 0;
                                // Only sequence 5 resets courtIndex and calls restoreState. The
                                // save-slot branch below runs afterwards and overrides courtIndex
                                // in playMode 2.
                                if (frameLimit == 5) {
                                    courtIndex = 0;
                                    restoreState();
                                }
                                if (playMode == 2) {
                                    // The save slot is read as follows: byte 0 is the court index,
                                    // bytes 4 and 5 are options 2 and 3, and bytes 6 and 7 are
                                    // flags where 1 means true. A non-zero byte 8 sets options[1]
                                    // to 1. The slot needs at least 9 bytes, and menuType is left
                                    // unchanged in this mode.
                                    byte[] slot = (byte[]) saveSlots[saveSlotIndex];
                                    options[2] = (short) slot[4];
                                    options[3] = (short) slot[5];
                                    optionFlags[3] = slot[6] == 1;
                                    optionFlags[2] = slot[7] == 1;
                                    if (slot[8] == 0) {
                                        options[1] = 0;
                                    } else {
                                        options[1] = 1;
                                    }
                                    courtIndex = slot[0];
                                } else if (options[1] == 0) {
                                    menuType = 3;
                                } else {
                                    menuType = 11;
                                }
                                titleText = getModuleText(3, 3);
                                hintText = getModuleText(3, 4);
                                // courtIndex must be final before this line. Example: an icon
                                // frame 60 pixels wide gives scrollX = 176 + 30 = 206.
                                scrollX = 176 + (courtIconSprite.getFrameWidth(courtIndex) >> 1);
                                scrollY = 26;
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
                            dirty3 = true;
                            portraitMode = true;
                            // In game mode 7 with no queued command list, the selection screen
                            // opens on the first step without loading portraits.
                            if (gameMode == 7 && commandQueue == null) {
                                ready = 1;
                            } else {
                                switch (loadStep - loadBase) {
                                    case 0:
                                        {
                                            loadResourceFile("/d12", true);
                                            portraitBoxSprite = new BitmapFont("spritePortraitBoxSelected");
                                            portraitBoxSprite.processAlpha(readResource(2, false), 0);
                                            labelsSprite = new BitmapFont("spriteLabels");
                                            labelsSprite.processAlpha(readResource(13, false), 0);
                                            clearResources();
                                            labelsSprite.setClip(0, 0, -1, -1);
                                            labelsSprite.pixelData = null;
                                            break;
                                        }
                                    case 2:
                                        {
                                            loadResourceFile("/d14", true);
                                            portraitSprite = new BitmapFont("spritePortraitImageColor");
                                            portraitSprite.processAlpha(readResource(2, false), 0);
                                            clearResources();
                                            portraitSprite.setClip(0, 0, -1, -1);
                                            // Frames 0 and 1 of the portrait sprite both get
                                            // setClip before its pixel data is dropped.
                                            portraitSprite.setClip(1, 0, -1, -1);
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
                                            loadResourceFile("/d2", true);
                                            for (int k = 0; k < 16; k++) {
                                                portraitActors[k] = SpriteOps.createActor(k, readResource(13 + k, false), 0, true, 0);
                                            }
                                            clearResources();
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
                                if (playMode != 2) {
                                    for (int k = 0; k < playerCount << 1; k++) {
                                        playerChoices[k] = -1;
                                    }
                                }
                                titleText = getModuleText(3, 3);
                                labelText = getModuleText(5, 32);
                                selectText = getModuleText(5, 51);
                                helpText = getModuleText(5, 50);
                                scrollY = 0;
                                scrollX = 0;
                                resetLayout();
                                cameraX = 0;
                                cameraY = 0;
                                resetCounters();
                                screenState = frameLimit;
                            }
                            break;
                        }
                    case 7:
                        if (commandQueue != null) {}
                        advanceAnimation();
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
                                courtImages = null;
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
                                backBuffer = Image.createImage(bufferWidth, bufferHeight);
                                break;
                            case 5:
                                {
                                    loadResourceFile("/d11", true);
                                    shotClockFont = new BitmapFont("fontShotClock");
                                    shotClockFont.processAlpha(readResource(2, false), 0);
                                    shotClockFont.setClip(0, 0, -1, -1);
                                    shotClockFont.pixelData = null;
                                    clearResources();
                                    System.gc();
                                    loadResourceFile("/d0", true);
                                    playerMediumSprite = new BitmapFont("spritePlayerMedium");
                                    playerMediumSprite.processAlpha(readResource(0, false), 0);
                                    for (int k = 0; k < 12; k++) {
                                        playerMediumSprite.loadPalette(k, readResource(1 + k, false));
                                    }
                                    clearResources();
                                    System.gc();
                                    loadResourceFile("/d01", true);
                                    playerShortSprite = new BitmapFont("spritePlayerShort");
                                    playerShortSprite.processAlpha(readResource(0, false), 0);
                                    for (int k = 0; k < 3; k++) {
                                        playerShortSprite.loadPalette(k, readResource(1 + k, false));
                                    }
                                    clearResources();
                                    // Object slots are 0-3 for the game breaker objects, 4 for the
                                    // in-game message, 5 for the ball, 6-7 for the hoops, and 8
                                    // onward for the players. Example: playerCount 3 gives 8 + 6 =
                                    // 14 objects, with players in slots 8 to 13.
                                    objectCount = 8 + (playerCount << 1);
                                    matchObjects = new Object[objectCount];
                                    int homeVariant = randomInt(4);
                                    int awayVariant = 4 + randomInt(4);
                                    loadResourceFile("/d2", true);
                                    for (int slot = 0; slot < playerCount * 2; slot++) {
                                        // The first playerCount slots form team 0 and use
                                        // homeVariant. The rest form team 1 and use awayVariant,
                                        // which is 4 plus its own randomInt(4) draw.
                                        int team = slot / playerCount;
                                        // playerChoices must already exist with 2 * playerCount
                                        // entries, as sequence 6 allocates it. A choice of -1
                                        // loads entry 13, the same entry as choice 0.
                                        if (playerChoices[slot] != -1) {
                                            matchObjects[8 + slot] = SpriteOps.createActor(slot, readResource(13 + playerChoices[slot], false), 8, false,
                                                    team == 0 ? homeVariant : awayVariant);
                                            SpriteOps.setAnimation((Object[]) matchObjects[8 + slot], 34);
                                        } else {
                                            matchObjects[8 + slot] = SpriteOps.createActor(slot, readResource(13, false), 8, false, team == 0 ? homeVariant : awayVariant);
                                            SpriteOps.setAnimation((Object[]) matchObjects[8 + slot], 34);
                                        }
                                    }
                                    clearResources();
                                    break;
                                }
                            case 6:
                                {
                                    loadResourceFile("/dts", true);
                                    // courtIndex must be 0 to 2 to index courtTileIds.
                                    loadLevel(courtTileIds[courtIndex]);
                                    clearResources();
                                    courtHeight = 166;
                                    // Each match load gets a fresh array in which only entries 10
                                    // and 11 are non-zero.
                                    courtParams = new short[13];
                                    courtParams[0] = 0;
                                    courtParams[1] = 0;
                                    courtParams[2] = 0;
                                    courtParams[3] = 0;
                                    courtParams[4] = 0;
                                    courtParams[5] = 0;
                                    courtParams[6] = 0;
                                    courtParams[7] = 0;
                                    courtParams[8] = 0;
                                    courtParams[9] = 0;
                                    courtParams[10] = 264;
                                    courtParams[11] = 12;
                                    courtParams[12] = 0;
                                    resetLayout();
                                    break;
                                }
                            case 7:
                                {
                                    loadResourceFile("/d12", true);
                                    hoopSprite = new BitmapFont("spriteHoop");
                                    hoopSprite.processAlpha(readResource(0, false), 0);
                                    platformSprite = new BitmapFont("spritePlatforms");
                                    platformSprite.processAlpha(readResource(4, false), 0);
                                    clearResources();
                                    platformSprite.setClip(0, 0, -1, -1);
                                    platformSprite.pixelData = null;
                                    hoopSprite.setClip(0, 0, -1, -1);
                                    hoopSprite.pixelData = null;
                                    // Both hoops share hoopSprite. Step 17 positions them, so they
                                    // must be created here first.
                                    matchObjects[6] = SpriteOps.createObject(6, 2, hoopSprite, null, 0);
                                    matchObjects[7] = SpriteOps.createObject(7, 2, hoopSprite, null, 0);
                                    break;
                                }
                            case 8:
                                {
                                    loadResourceFile("/d13", true);
                                    guyCommentatorSprite = new BitmapFont("DATA.SPR_GUYCOMMENTATOR");
                                    guyCommentatorSprite.processAlpha(readResource(0, false), 0);
                                    girlCommentatorSprite = new BitmapFont("DATA.SPR_GIRLCOMMENTATOR");
                                    // Masking with 0x7fffffff clears the sign bit, so the
                                    // remainder is 0 to 2 and the entry is 1 to 3. Without the
                                    // mask, nextInt() = -5 would give -5 % 3 = -2 and entry -1.
                                    girlCommentatorSprite.processAlpha(readResource(1 + (GloftAND1.random.nextInt() & 0x7fffffff) % 3, false), 0);
                                    clearResources();
                                    guyCommentatorSprite.setClip(0, 0, -1, -1);
                                    guyCommentatorSprite.pixelData = null;
                                    girlCommentatorSprite.setClip(0, 0, -1, -1);
                                    girlCommentatorSprite.pixelData = null;
                                    break;
                                }
                            case 9:
                                {
                                    loadResourceFile("/d12", true);
                                    hudSprite = new BitmapFont("spriteHud");
                                    hudSprite.processAlpha(readResource(11, false), 0);
                                    hudSprite.setClip(0, 0, -1, -1);
                                    hudSprite.pixelData = null;
                                    breakerSparkSprite = new BitmapFont("spriteGameBreakerSpark");
                                    breakerSparkSprite.processAlpha(readResource(8, false), 0);
                                    gameBreakerSprite = new BitmapFont("spriteGameBreaker");
                                    gameBreakerSprite.processAlpha(readResource(9, false), 0);
                                    clearResources();
                                    matchObjects[0] = SpriteOps.createObject(0, 4, gameBreakerSprite, null, 1);
                                    matchObjects[1] = SpriteOps.createObject(1, 4, gameBreakerSprite, null, 1);
                                    matchObjects[2] = SpriteOps.createObject(2, 4, gameBreakerSprite, null, 1);
                                    matchObjects[3] = SpriteOps.createObject(3, 4, gameBreakerSprite, null, 1);
                                    // Objects 0 and 1 use anchor 0 and objects 2 and 3 use anchor
                                    // 1. Their x positions are mirrored across 176 (17 + 159 = 10
                                    // + 166 = 176), and only the right-hand objects 1 and 3 get
                                    // processAlpha(..., 2).
                                    SpriteOps.setAnchor((Object[]) matchObjects[0], 0, 0);
                                    SpriteOps.setAnchor((Object[]) matchObjects[1], 0, 0);
                                    SpriteOps.setAnchor((Object[]) matchObjects[2], 1, 0);
                                    SpriteOps.setAnchor((Object[]) matchObjects[3], 1, 0);
                                    SpriteOps.setPosition((Object[]) matchObjects[0], 17, 15, 0, 0);
                                    SpriteOps.setPosition((Object[]) matchObjects[1], 159, 15, 0, 0);
                                    SpriteOps.setPosition((Object[]) matchObjects[2], 10, 18, 0, 0);
                                    SpriteOps.setPosition((Object[]) matchObjects[3], 166, 18, 0, 0);
                                    SpriteOps.processAlpha((Object[]) matchObjects[1], 2);
                                    SpriteOps.processAlpha((Object[]) matchObjects[3], 2);
                                    break;
                                }
                            case 10:
                                {
                                    loadResourceFile("/d12", true);
                                    ballSprite = new BitmapFont("spriteBall");
                                    ballSprite.processAlpha(readResource(10, false), 0);
                                    clearResources();
                                    ballObject = (Object[]) SpriteOps.createObject(5, 1, ballSprite, null, 0);
                                    // ballData is the same short[] as ballObject[1], not a copy,
                                    // so a write through either one is seen by both.
                                    ballData = (short[]) ballObject[1];
                                    matchObjects[5] = ballObject;
                                    break;
                                }
                            case 11:
                                {
                                    loadResourceFile("/d12", true);
                                    hudBallsSprite = new BitmapFont("spriteHudBalls");
                                    hudBallsSprite.processAlpha(readResource(3, false), 0);
                                    ballMeterSprite = new BitmapFont("spriteBallMeter");
                                    ballMeterSprite.processAlpha(readResource(15, false), 0);
                                    dunkEffectSprite = new BitmapFont("spriteDunkEffect");
                                    dunkEffectSprite.processAlpha(readResource(7, false), 0);
                                    fadeEffectSprite = new BitmapFont("spriteFadeEffect");
                                    fadeEffectSprite.processAlpha(readResource(16, false), 0);
                                    clearResources();
                                    break;
                                }
                            case 12:
                                fadeEffectSprite.setClip(0, 0, -1, -1);
                                fadeEffectSprite.pixelData = null;
                                // ingameMsgSprite comes from step 6 of sequence 1 and must be
                                // loaded before this step.
                                matchObjects[4] = SpriteOps.createObject(4, 3, ingameMsgSprite, null, 1);
                                SpriteOps.setAnimation((Object[]) matchObjects[4], 0);
                                SpriteOps.setPosition((Object[]) matchObjects[4], -40, 50, 0, 0);
                                break;
                            case 13:
                                {
                                    loadResourceFile("/d14", true);
                                    dizzySprite = new BitmapFont("spriteDizzy");
                                    dizzySprite.processAlpha(readResource(4, false), 0);
                                    // portraitSprite is reloaded only when challengeData is set;
                                    // otherwise it keeps its current value.
                                    if (challengeData != null) {
                                        portraitSprite = new BitmapFont("spritePortraitImageColor");
                                        portraitSprite.processAlpha(readResource(2, false), 0);
                                    }
                                    clearResources();
                                    dizzySprite.setClip(0, 0, -1, -1);
                                    dizzySprite.pixelData = null;
                                    break;
                                }
                            case 14:
                                {
                                    loadResourceFile("/d12", true);
                                    gaugeSprite = new BitmapFont("GaugeShotBall");
                                    gaugeSprite.processAlpha(readResource(6, false), 0);
                                    sparkSprite = new BitmapFont("spriteSpark");
                                    sparkSprite.processAlpha(readResource(5, false), 0);
                                    arrowMarkerSprite = new BitmapFont("ArrowMarker");
                                    arrowMarkerSprite.processAlpha(readResource(14, false), 0);
                                    playerTagSprite = new BitmapFont("SPR_INGAME_1P_2P");
                                    playerTagSprite.processAlpha(readResource(18, false), 0);
                                    clearResources();
                                    break;
                                }
                            case 15:
                                {
                                    loadResourceFile("/d2", true);
                                    actionTable = (Object[]) unpackTable((byte[]) readResource(29, true));
                                    behaviorTable = (Object[]) unpackTable((byte[]) readResource(30, true));
                                    eventTable = (Object[]) unpackTable((byte[]) readResource(32, true));
                                    reactionTable = (Object[]) unpackTable((byte[]) readResource(31, true));
                                    // This uses the same unsigned widening as the stat tables: 354
                                    // values from entry 38 and 59 from entry 39. courtTables must
                                    // already hold at least two slots.
                                    byte[] raw = (byte[]) readResource(38, true);
                                    short[] values = new short[354];
                                    courtTables[0] = values;
                                    for (int k = 0; k < 354; k++) {
                                        values[k] = (short) (raw[k] & 0xff);
                                    }
                                    byte[] raw2 = (byte[]) readResource(39, true);
                                    short[] values2 = new short[59];
                                    courtTables[1] = values2;
                                    for (int k = 0; k < 59; k++) {
                                        values2[k] = (short) (raw2[k] & 0xff);
                                    }
                                    clearResources();
                                    int found = 0;
                                    for (int entry = 37; entry <= 42; entry++) {
                                        if (playMode == 2) {}
                                    }
                                    break;
                                }
                            case 16:
                                arrowMarkerSprite.setClip(0, 0, -1, -1);
                                arrowMarkerSprite.setClip(1, 0, -1, -1);
                                arrowMarkerSprite.setClip(2, 0, -1, -1);
                                arrowMarkerSprite.pixelData = null;
                                gaugeSprite.setClip(0, 0, -1, -1);
                                gaugeSprite.pixelData = null;
                                playerTagSprite.setClip(0, 0, -1, -1);
                                playerTagSprite.pixelData = null;
                                System.gc();
                                // pendingMode becomes the game state, and state 1 also resets
                                // textIndex to -1.
                                gameState = pendingMode;
                                if (gameState == 1) {
                                    textIndex = -1;
                                }
                                break;
                            case 17:
                                // The draw order starts as the identity, 0 to objectCount - 1. The
                                // byte cast keeps indices exact only while objectCount is 127 or
                                // less, which means playerCount up to 59.
                                drawOrder = new byte[objectCount];
                                for (int k = 0; k < objectCount; k++) {
                                    drawOrder[k] = (byte) k;
                                }
                                initMatch();
                                // Sequence 8 places the camera. Sequence 10 only starts match
                                // phase 1 and leaves the camera alone.
                                if (frameLimit == 8) {
                                    courtParams[12] = 0;
                                    if (cameraTarget == null) {
                                        short[] ball = (short[]) ((Object[]) matchObjects[5])[1];
                                        // With no cameraTarget the camera follows the ball. Ball
                                        // fields 23 and 24 are offset by 88 and 110, half of the
                                        // 176 x 220 area the splash screens fill.
                                        setCamera(ball[23] - 88, ball[24] - 110, 0);
                                        cameraFocus = matchObjects[5];
                                    } else {
                                        setCamera(cameraTarget[23] - 88, cameraTarget[24] - 110, 0);
                                    }
                                } else {
                                    matchPhase = 1;
                                    selectedIndex = 0;
                                }
                                // The hoops sit symmetrically at -(hoopOffset + 5) and
                                // +(hoopOffset + 5), and only hoop 6 gets processAlpha(..., 2).
                                SpriteOps.setPosition((Object[]) matchObjects[6], -(hoopOffset + 5), 0, 70, 0);
                                SpriteOps.setPosition((Object[]) matchObjects[7], hoopOffset + 5, 0, 70, 0);
                                SpriteOps.processAlpha((Object[]) matchObjects[6], 2);
                                break;
                            case 18:
                                // This allocates replay storage of 30 frames, each holding
                                // objectCount - 1 arrays of 8 shorts, with replayInfo sized two
                                // per frame. Example: objectCount 14 gives 30 x 13 = 390 small
                                // arrays. Start and end both begin at -1.
                                replayFrames = new Object[30];
                                replayInfo = new short[60];
                                for (int k = 0; k < 30; k++) {
                                    Object[] frame = new Object[objectCount - 1];
                                    replayFrames[k] = frame;
                                    for (int n = 0; n < objectCount - 1; n++) {
                                        frame[n] = new short[8];
                                    }
                                }
                                replayStart = -1;
                                replayEnd = -1;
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
                                teamLevels = new short[2];
                                Thread.yield();
                                resetCounters();
                                screenState = frameLimit;
                                // Sequence 10 sets its texts and stops here. Only sequence 8 goes
                                // on to the scoreboard texts, player stats and initRound.
                                if (frameLimit == 10) {
                                    SpriteOps.clearSelection(null);
                                    roundLabel = new StringBuffer().append("?/").append(Integer.toString(10)).toString();
                                    hintText = getModuleText(2, 0);
                                    if (playMode == -1) {
                                        titleText = getModuleText(3, 10);
                                    } else {
                                        titleText = getModuleText(3, 9);
                                    }
                                    SpriteOps.setEnabled((Object[]) matchObjects[4], true);
                                    break;
                                }
                                titleText = getModuleText(3, 35);
                                hintText = getModuleText(4, 0);
                                // Each player on both teams gets one 14-byte stats record.
                                playerStats = new Object[playerCount << 1];
                                for (int k = 0; k < playerCount << 1; k++) {
                                    playerStats[k] = new byte[14];
                                }
                                initRound();
                                setMenuState(7);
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
                                    loadResourceFile("/d14", true);
                                    portraitSprite = new BitmapFont("spritePortraitImageColor");
                                    portraitSprite.processAlpha(readResource(2, false), 0);
                                    clearResources();
                                    portraitSprite.setClip(0, 0, -1, -1);
                                    portraitSprite.pixelData = null;
                                    // earlyExit takes precedence over playMode 2, and only the
                                    // last branch shows a title.
                                    if (earlyExit) {
                                        titleText = null;
                                        hintText = getModuleText(3, 4);
                                    } else if (playMode == 2) {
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
                                if (playMode == 2 && progressLevel == 0 && progressStep == 0 && !earlyExit) {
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
                            loadResourceFile("/d13", true);
                            guyCommentatorSprite = new BitmapFont("DATA.SPR_GUYCOMMENTATOR");
                            guyCommentatorSprite.processAlpha(readResource(0, false), 0);
                            girlCommentatorSprite = new BitmapFont("DATA.SPR_GIRLCOMMENTATOR1");
                            girlCommentatorSprite.processAlpha(readResource(1, false), 0);
                            clearResources();
                            titleText = getModuleText(3, 3);
                            hintText = getModuleText(3, 23);
                            scrollX = 0;
                            commentatorY = 114;
                            selectedIndex = 0;
                            if (frameLimit == 12) {
                                titleText = getModuleText(3, 3);
                                setMenuState(5);
                            } else {
                                setMenuState(20);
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
                        optionFlags[0] = false;
                        screenState = frameLimit;
                        break;
                    case 15:
                        selectedIndex = 0;
                        // getAppProperty returns null when the property is absent, and
                        // StringBuffer.append then adds the text "null".
                        infoText = new StringBuffer().append(getModuleText(1, 0)).append(((MIDlet) GloftAND1.midlet).getAppProperty(versionKey))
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
                            dirty3 = true;
                            break;
                        }
                        if (lastInputTime == -1L) {
                            lastInputTime = currentTime;
                        }
                        // Splash sequence: each screen stays three seconds or until the key with flag 0x20 is pressed
                        switch (fadeStage) {
                            case 0:
                                if (dirty3 || dirty2) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    logoSprite.paintFrame(graphics, 0, 88, 110, 0, 0, 0);
                                }
                                // Drawing happens only while a dirty flag is set, but the timing
                                // check runs every frame.
                                if (currentTime - lastInputTime < 3000L && (inputFlags & 0x20) == 0) {
                                    break;
                                }
                                lastInputTime = currentTime;
                                fadeStage = 1;
                                // dirty3 makes the next stage paint on its first frame.
                                dirty3 = true;
                                break;
                            case 1:
                                {
                                    if (dirty3 || dirty2) {
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 0, 176, 220);
                                        splashLogoSprite.paintFrame(graphics, 0, 88, 110, 0, 0, 0);
                                    }
                                    if (currentTime - lastInputTime < 3000L && (inputFlags & 0x20) == 0) {
                                        break;
                                    }
                                    lastInputTime = currentTime;
                                    fadeStage = 2;
                                    // Leaving stage 1 loads menuFont, which stage 2 draws with and
                                    // which step 5 of sequence 1 also needs.
                                    loadResourceFile("/d11", true);
                                    menuFont = new BitmapFont("fontMenu");
                                    menuFont.processAlpha(readResource(4, false), 0);
                                    clearResources();
                                    dirty3 = true;
                                    break;
                                }
                            case 2:
                                if (dirty3 || dirty2) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    menuFont.setPalette(2);
                                    menuFont.drawText(graphics, getModuleText(3, 99), 88, 110, 3);
                                }
                                // Stage 2 ignores the key and moves on to screen 27 only after
                                // 3000 ms.
                                if (currentTime - lastInputTime >= 3000L) {
                                    changeScreen(27, -1, null);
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
                            if (courtSelected != null) {
                                for (int court = 0; court < 3; court++) {
                                    if (courtSelected[court]) {
                                        // Only the first selected court is loaded. The array has
                                        // three slots, but only index court is filled, and the
                                        // icon frame is selected for that court.
                                        courtImages = new Image[3];
                                        loadResourceFile("/dts", true);
                                        loadCourtTiles(court, courtTileIds[court], false);
                                        clearResources();
                                        loadResourceFile("/d13", true);
                                        courtIconSprite = new BitmapFont();
                                        courtIconSprite.processAlpha(readResource(4, false), 0);
                                        clearResources();
                                        courtIconSprite.selectFrame(court);
                                        int loaded = 1;
                                        break;
                                    }
                                }
                            }
                            // If no court is selected, courtIconSprite keeps its previous value,
                            // and the scroll position is set only when it is non-null.
                            if (courtIconSprite != null) {
                                // Example: a frame 50 pixels wide gives scrollX = 176 + 25 = 201.
                                scrollX = 176 + (courtIconSprite.getFrameWidth(0) >> 1);
                                scrollY = 26;
                            }
                            scrollTicks = 0;
                            setMenuState(21);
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
                            courtImages = new Image[3];
                            loadResourceFile("/dts", true);
                            loadCourtTiles(0, 8, isCourtUnlocked(0));
                            loadCourtTiles(1, 12, isCourtUnlocked(1));
                            loadCourtTiles(2, 4, isCourtUnlocked(2));
                            clearResources();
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
                        panelHeight = 0;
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
                                    // clearResources may come between these steps.
                                    loadResourceFile("/ads", false);
                                    adArrowSprite = new BitmapFont("ADSArrows");
                                    adArrowSprite.processAlpha(readResource(0, false), 0);
                                    adArrowSprite.setClip(0, 0, -1, -1);
                                    adArrowSprite.pixelData = null;
                                    break;
                                }
                            case 3:
                                adSprites[0] = new BitmapFont("spriteAds[0]");
                                adSprites[0].processAlpha(readResource(1, false), 0);
                                break;
                            case 4:
                                adSprites[1] = new BitmapFont("spriteAds[1]");
                                adSprites[1].processAlpha(readResource(2, false), 0);
                                break;
                            case 5:
                                adSprites[2] = new BitmapFont("spriteAds[2]");
                                adSprites[2].processAlpha(readResource(3, false), 0);
                                clearResources();
                                break;
                            case 6:
                                {
                                    loadResourceFile("/d1", false);
                                    logoSprite = new BitmapFont("spriteBrightfield");
                                    logoSprite.processAlpha(readResource(0, false), 0);
                                    clearResources();
                                    // The ad sprites loaded in steps 3 to 5 drop their pixel data
                                    // here after setClip.
                                    for (int k = 0; k < 3; k++) {
                                        adSprites[k].setClip(0, 0, -1, -1);
                                        adSprites[k].pixelData = null;
                                    }
                                    break;
                                }
                            case 7:
                                selectedIndex = 0;
                                scrollOffset = 0;
                                frameCounter = 0;
                                gameState = 0;
                                statusText = readProperty(0);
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
                if (!holdLoading) {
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
                    // new loading run, and this frame then leaves dirty3 unset.
                    if (commandQueue != null) {
                        if (commandIndex < commandQueue.length) {
                            // Entries are bytes, so screen numbers above 127 would read as
                            // negative.
                            changeScreen(commandQueue[commandIndex++], -1, null);
                            repaint = 0;
                        } else {
                            // When the queue is used up, the screen and mode saved in returnState
                            // and returnMode are restored. A value of -1 in commandIndex and
                            // returnState marks that no queue is pending.
                            screenState = returnState;
                            pendingMode = returnMode;
                            commandQueue = null;
                            commandIndex = -1;
                            returnState = -1;
                        }
                    }
                    if (repaint != 0) {
                        dirty3 = true;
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
}
