import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose static fields hold the shared game state. It draws the menus and turns key events
 * into bit masks that the menu code reads.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Added to the press timestamp in keyPressed. A larger value widens the window for counting
     * repeated presses.
     */
    public static long keyRepeatDelay = 0L;
    public static int frameCounter;
    public static int cachedIndex;
    public static int currentTrack;
    public static int iconClock;
    public static BitmapFont activePanel;
    public static int gameMode;
    public static int screenState;
    public static long currentTime;
    public static boolean dirty3;
    public static boolean needsRedraw2;
    public static int keysHeld;
    public static int keyCount;
    public static int inputFlags;
    public static int counter;
    public static int hitCount;
    public static int nextScreenState;
    public static String titleText;
    public static String hintText;
    public static int selectedIndex;
    public static int gameState;
    public static int scrollOffset;
    public static int drawOffset;
    public static Image[] fieldTileImages;
    public static BitmapFont cursorSprite2;
    public static BitmapFont bg;
    public static BitmapFont fontHeader;
    public static BitmapFont bodyFont;
    public static Object[] menuItems;
    public static int subState;
    public static boolean aborted;
    public static int altSlot;
    public static int activePlayer;
    public static boolean[] flags;
    public static short[] menuValues;
    public static byte textIndex;
    public static int cooldown2;
    public static int battleSide;
    public static String labelText;
    public static boolean messageAlert;
    public static Object[] timers;
    public static int chosenOption;
    public static int difficulty;
    public static boolean exitRequested;
    public static long deadline;
    public static int animTick;
    public static int clickCount;
    public static long lastKeyTime;
    public static int previousSubState;
    public static int choiceIndex;
    public static boolean busyFlag;
    public static boolean animating;
    public static int lastKeyCode;
    /**
     * Bit 2 set makes keyPressed ignore every key.
     */
    public static int flags2 = 0;

    /**
     * Picks a random line from text module 4 for the given mode and chooses the side it shows on.
     * It does nothing while cooldown2 is above zero or aborted is set. A mode not listed below
     * also leaves labelText untouched.
     */
    public static void pickRandomMessage(int mode, int yPos) {
        if (cooldown2 <= 0 && !aborted) {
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
                    messageAlert = true;
                } else {
                    // A value of 0..255 has a last digit of 7..9 for 75 of its 256 values, so the
                    // alert shows about 29% of the time.
                    messageAlert = (GloftAND1.random.nextInt() & 255) % 10 >= 7;
                }
                labelText = getModuleText(4, nextMsg);

                // A y of exactly 88 still goes to side 2.
                if (yPos > 88) {
                    battleSide = 1;
                } else {
                    battleSide = 2;
                }
            }
        }
    }

    /**
     * Draws the menu selected by gameState, then handles navigation, confirm and back for it. It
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
        
        if (gameState == 12) {
            menuSize = 5;
            drawFromList = true;
        } else if (gameState == 1) {
            menuSize = 8;
            menuName = getModuleText(3, 10);
        } else if (gameState == 4) {
            menuSize = 2;
            menuName = getModuleText(3, 47);
            stopAnim = true;
            drawFromList = true;
        } else if (gameState == 5 || gameState == 7 || gameState == 8 || gameState == 9 || gameState == 10) {
            menuSize = 2;
            menuName = getModuleText(3, 51);
            stopAnim = true;
            drawFromList = true;
        } else if (gameState == 15) {
            menuSize = 2;
            menuName = getModuleText(2, 14);
            stopAnim = true;
            drawFromList = true;
        } else if (gameState == 16) {
            menuSize = 2;
            menuName = getModuleText(2, 14);
            stopAnim = true;
            drawFromList = true;

            titleText = getModuleText(3, 3);
            hintText = getModuleText(3, 0);
        } else if (gameState == 6) {
            menuSize = 2;
            menuName = getModuleText(3, 50);
            stopAnim = true;
            drawFromList = true;

            titleText = getModuleText(3, 3);
            hintText = getModuleText(3, 0);
        } else if (gameState == 11 || gameState == 14) {
            menuSize = 3;
            menuName = getModuleText(3, 48);
            stopAnim = true;
            drawFromList = true;

            titleText = getModuleText(3, 3);
            hintText = getModuleText(3, 0);
        } else if (gameState == 2) {
            menuSize = 10;
            menuName = getModuleText(3, 12);
        } else if (gameState == 13) {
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
                fontHeader.setPalette(2);
                // The header sits 2 pixels above the first row. The rows then move 13 pixels down
                // to make room for it.
                fontHeader.drawString(g, menuName, bgX, 4 + menuY + -6, anchor | 0x10);
                menuY += 13;
            } else {
                bodyFont.setPalette(0);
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
        
        if(!(gameState == 1 || gameState == 4)) {
            if(gameState == 12 || gameState == 16) {
                titleText = getModuleText(3, 111);
                hintText = getModuleText(3, 0);
            } else if(gameState == 2 || gameState == 13) {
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
            
            if (screenState == 3 && gameState == 1) {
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
            } else if (screenState == 8 && gameState == 12) {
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
            } else if (gameState == 4 || gameState == 5 || gameState == 6 || gameState == 7 || gameState == 8 || gameState == 9 || gameState == 10) {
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
            } else if (gameState == 15) {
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
            } else if (gameState == 11 || gameState == 14) {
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
            } else if (gameState == 16) {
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
                        int keepId3;
                        int j8;

                        // Entries 2, 4 and 5 read flags 4, 5 and 6, and entry 1 reads flags[0].
                        // This matches the toggles in the confirm handler and, for entry 1, the
                        // toggle in handleNavigation.
                        if (j == 2) {
                            j8 = 14;
                            keepId3 = 4;
                        } else if (j == 4) {
                            j8 = 21;
                            keepId3 = 5;
                        } else if (j == 5) {
                            j8 = 27;
                            keepId3 = 6;
                        } else {
                            j8 = 13;
                            keepId3 = 0;
                        }

                        // Composed on/off labels are built again each frame, so the string is
                        // dropped once it has been drawn.
                        setSize = true;
                        if (flags[keepId3]) {
                            StringBuffer stringbuffer = new StringBuffer().append(getModuleText(3, j8)).append(" ");
                            menuEntry = stringbuffer.append(getModuleText(3, 7)).toString();
                        } else {
                            StringBuffer stringbuffer = new StringBuffer().append(getModuleText(3, j8)).append(" ");
                            menuEntry = stringbuffer.append(getModuleText(3, 8)).toString();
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
                        if (needsRedraw2) {
                            StringBuffer stringbuffer = new StringBuffer().append(getModuleText(3, 31)).append(": ");
                            menuEntry = stringbuffer.append(getModuleText(3, 7)).toString();
                        } else {
                            StringBuffer stringbuffer = new StringBuffer().append(getModuleText(3, 31)).append(": ");
                            menuEntry = stringbuffer.append(getModuleText(3, 8)).toString();
                        }
                    }
                }
            }
            boolean bl = screenState == 3 && gameState == 1 && j == 5;

            // currentTime & 0x3FF runs from 0 to 1023 ms. The marker shows for the first 500 ms of
            // each cycle while animating is set, and choosing that entry clears the flag.
            if (bl && animating && ((currentTime & 0x3FFL) < 500L)) {
                cursorSprite2.paintFrame(g, 0, bgX + 7, menuY, 0, 0, 6);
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
                fontHeader.setPalette(1);
                if (gameState == 1 && k == 5) {
                }
                c = 11;
                g.fillRect(rectX, menuY - 4, rectWidth, c);
                fontHeader.drawString(g, new String(menuEntry), bgX, menuY, 16 | anchor);
            } else {
                if (bl) {
                    fontHeader.setPalette(3);
                } else {
                    fontHeader.setPalette(0);
                }
                if (gameState == 1 && k == 5) {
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
            bg.paintFrame(g, 0, bgX - (b5 >> 1), listTop - 6 - b, vTabs ? 1 : 0, 0, 0);
            bg.paintFrame(g, 1, bgX - (b5 >> 1), listTop + (spriteBound != 0 ? 11 : 0) + 11 * menuLength + 0 + b, vTabs ? 1 : 0, 0, 0);
        }
        ++animTick;
        int event = handleNavigation(menuSize, allowedKeys, keepKeys, true);
        // Event 4 is confirm on the current selectedIndex.
        if (event == 4) {
            if (screenState == 3 && gameState == 1) {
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
                        changeScreen(29, -1, null);
                        break;
                    }
                    case 6: {
                        changeScreen(15, -1, (Object)null);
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
                        advanceAnimation();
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
            } else if (screenState == 8 && gameState == 12) {
                switch (selectedIndex) {
                    case 0: {
                        subState = previousSubState;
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
            } else if (gameState == 4) {
                flags[0] = selectedIndex == 0;
                playSound(currentTrack);
                changeScreen(2, -1, null);
            } else if (gameState == 5) {
                if (selectedIndex == 0) {
                    resetProgress();
                }
                setState(2, -1);
            } else if (gameState == 6) {
                if(selectedIndex == 0) {
                    deadline = -1L;
                    startGame(10, null);
                } else {
                    exitRequested = true;
                    saveState();
                    navigateMode();
                }
            } else if (gameState == 7) {
                if (selectedIndex == 0) {
                    changeScreen(13, -1, null);
                } else {
                    setState(12, -1);
                }
            } else if (gameState == 10) {
                if(selectedIndex == 0) {
                    changeScreen(13, -1, null);
                } else {
                    setState(1, -1);
                }
            } else if (gameState == 8) {
                if (selectedIndex == 0) {
                    changeScreen(3, -1, null);
                } else if (screenState == 10) {
                    // Stores the current subState as a negative index. For example, subState 2
                    // becomes -3.
                    selectedIndex = -subState - 1;
                    subState = 0;
                    hintText = getModuleText(2, 0);
                    titleText = getModuleText(3, 10);
                } else {
                    setState(12, -1);
                }
            } else if (gameState == 15) {
                switch (selectedIndex) {
                    case 1: {
                        changeScreen(3, -1, null);
                        break;
                    }
                    default: {
                        navigateMode();
                    }
                }
            } else if (gameState == 9) {
                if (selectedIndex == 0) {
                    restartLevel();
                } else {
                    setState(12, -1);
                }
            } else if (gameState == 11) {
                chosenOption = selectedIndex;
                changeScreen(12, -1, null);
            } else if (gameState == 14) {
                menuValues[0] = (short)selectedIndex;
                setState(2, -1);
            } else if (gameState == 16) {
                if(selectedIndex == 0) {
                    subState = 0;
                } else {
                    changeScreen(3, -1, null);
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
                        int j11;
                        
                        if(selectedIndex == 2) {
                            j11 = 4;
                        } else if(selectedIndex == 4) {
                            j11 = 5;
                        } else {
                            j11 = 6;
                        }
                        flags[j11] = !flags[j11];
                        break;
                    }
                    case 3: {
                        if(screenState == 8) {
                            subState = 5;
                            selectedIndex = 0;
                        } else {
                            changeScreen(23, -1, null);
                        }
                        break;
                    }
                    case 8: {
                        needsRedraw2 = !needsRedraw2;
                        break;
                    }
                }
            }
            // Runs after every confirm, whatever state it led to.
            resetCounters();
        }
        // Any movement or confirm forces a repaint.
        if (event != 0) {
            dirty3 = true;
        }
        // back key
        if ((inputFlags & 0x40000) != 0) {
            if (gameState == 6 || gameState == 11 || gameState == 10) {
                if (screenState == 10) {
                    setState(15, 0);
                } else {
                    setState(1, -1);
                }
            } else if (gameState == 14 || gameState == 5) {
                setState(2, -1);
            } else if (gameState == 2) {
                saveState();
                setState(1, 4);
            } else if (gameState == 13) {
                saveState();
                setState(12, -1);
            } else if (gameState == 7 || gameState == 8 || gameState == 9 || gameState == 15) {
                if (screenState == 10) {
                    // Same negative encoding of subState as in the confirm branch.
                    selectedIndex = -subState - 1;
                    subState = 0;
                    hintText = getModuleText(2, 0);
                    if (gameState == 15) {
                        titleText = getModuleText(3, 9);
                    } else {
                        titleText = getModuleText(3, 10);
                    }
                } else {
                    setState(12, -1);
                }
            } else if (gameState == 12) {
                subState = previousSubState;
                if (aborted) {
                    titleText = null;
                    hintText = getModuleText(3, 23);
                }
            } else if (gameState == 16) {
                subState = 0;
            }
            dirty3 = true;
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
                dirty3 = true;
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
                dirty3 = true;
            }
        } else if ((inputFlags & 196640) != 0) {
            event = 4;
        }
        // All menu sounds are muted while nextScreenState is 14.
        if (nextScreenState != 14) {
            if ((event & 3) != 0) {
                playSound(11);
            } else if (event == 4) {
                // Entry 1 of these menus has no case in drawMenu's confirm switch. Its toggle of
                // flags[0] happens only here, and the music is stopped first.
                if ((gameState == 2 || gameState == 13) && selectedIndex == 1) {
                    stopMidi();
                    flags[0] = !flags[0];
                }
                // Confirm is silent in screen 10 and in state 8.
                if (screenState != 10 && gameState != 8) {
                    playSound(19);
                }
            }
        }
        return event;
    }
    
    public void keyPressed(int keyCode) {
        // Recorded even when the key is then ignored.
        lastKeyCode = keyCode;
        if ((flags2 & 2) != 0 || busyFlag || screenState == 9) {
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
     * Hands the turn over. stats[8] counts turns and state[13] is cleared. It assumes two players,
     * 0 and 1: the given player gets mode 2 and the other gets mode 0.
     */
    public static void switchTurn(byte[] stats, byte[] state, int player) {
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
}
