import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static int cachedIndex;
    public static int mode;
    public static int gameSpeed;
    public static int itemWidth;
    public static int iconIndex;
    public static int pauseAnimTimer;
    public static String statusText;
    public static int screenState;
    public static long currentTime;
    public static long lastTime;
    public static boolean backgroundReady;
    public static boolean needsRedraw;
    public static boolean dirty3;
    public static int animPhase2;
    public static int keyCount;
    public static int frameCount;
    public static int inputFlags;
    public static int counter;
    public static long startTime;
    public static String titleText;
    public static String hintText;
    public static Object cachedData;
    public static int frameCounter;
    public static boolean dirty;
    public static int cameraX;
    public static int cameraY;
    public static int bounceOffset;
    public static boolean needsRedraw3;
    public static BitmapFont clockFont;
    public static int menuDuration;
    public static short[] ballStates;
    public static boolean bonusActive;
    public static String nameText;
    public static int gameState;
    public static boolean battleReady;
    public static boolean aborted;
    public static Object[] entities;
    public static int playerCount;
    public static int altSlot;
    public static int activePlayer;
    public static Object[] ballObject;
    public static short[] ballData;
    public static int turnCounter;
    public static int pendingSource;
    public static int pendingTarget;
    public static int clipEnabled;
    public static int actionState;
    public static int activeIndex;
    public static boolean[] flags;
    public static short[] menuValues;
    public static boolean isPaused;
    public static int[] scoreValues;
    public static byte textIndex;
    public static long elapsedMillis;
    public static int durationMillis;
    public static boolean ballInPlay;
    public static int cooldown;
    public static int cooldown2;
    public static int battleSide;
    public static String labelText;
    public static BitmapFont backLayer;
    public static BitmapFont bottomPanel;
    public static boolean altLabel;
    public static int animPhase;
    public static Object[] playerStats;
    public static boolean timersRunning;
    public static Object[] pendingActions;
    public static Object[] timers;
    public static boolean aborting;
    public static int pendingIndex;
    public static short[] highlightCells;
    public static int[] highlightCounts;
    public static Object[] animationTable;
    public static int animationIndex;
    public static int holdFrames;
    public static int colCount;
    public static int difficulty;
    public static int duelStage;
    public static boolean exitRequested;
    public static int fadeTimer;
    public static boolean backgroundDirty;
    public static int backgroundStep;
    public static boolean specialActive;
    public static int bonusIndex;
    public static int flashTimer;
    public static short[] currentShape;
    public static Object[] introTexts;
    public static boolean roundFinished;
    public static int choiceIndex;
    public static BitmapFont helpOverlay;
    public static BitmapFont menuBackground;
    public static BitmapFont menuDecalSprite;

    /**
     * Bits 8 and 1 select right and horizontal-center alignment, with right taking precedence.
     * Bits 32 and 2 select bottom and vertical-center alignment, with bottom taking precedence.
     * With no bits set, (x, y) is the top-left corner. Only frame 0 is drawn.
     */
    public static void drawLabel(Graphics g, boolean alt, boolean mirrorRight, int x, int y, int anchor) {
        int customAttr = 0;
        if (mirrorRight) customAttr = 1;
        BitmapFont font = alt ? bottomPanel : backLayer;
        int w = font.getFrameWidth(0);
        int h = font.getFrameHeight(0);
        int drawX = x;
        int drawY = y;
        if ((anchor & 8) != 0) drawX = x - w;
        else if ((anchor & 1) != 0) drawX = x - (w >> 1);
        if ((anchor & 32) != 0) drawY = y - h;
        else if ((anchor & 2) != 0) drawY = y - (h >> 1);
        font.paintFrame(g, 0, drawX, drawY, customAttr);
    }

    public static void drawHud(Graphics g) {
        if ((flags[1] || gameState == 7) && labelText != null) {
            int align = 0;
            int baseX;
            if (altLabel) {
                align = 1;
                // baseX is the wrap width for the label text: the 176-pixel screen minus the panel
                // frame and a 5-pixel margin.
                baseX = 176 - bottomPanel.getFrameWidth(0) - 5;
            } else {
                align = 2;
                baseX = 176 - backLayer.getFrameWidth(0) - 5;
            }
            boolean mirrored = battleSide != align;
            g.setClip(0, 0, 176, 220);
            // When battleSide is 1, the panel is drawn at the left edge, so the text starts just
            // past it. Otherwise the text starts at x = 5.
            int iconX = battleSide == 1 ? (altLabel ? bottomPanel.getFrameWidth(0) + 5 : backLayer.getFrameWidth(0) + 5) : 5;
            // While aborted is set, both the text and the panel are raised by 11 pixels.
            int iconY = aborted ? 185 - 11 : 185;
            int textY = aborted ? 220 - 11 : 220;
            if (battleSide == 1) drawLabel(g, altLabel, mirrored, 0, textY, 36);
            else drawLabel(g, altLabel, mirrored, 176, textY, 40);
            clockFont.setPalette(-1);
            clockFont.drawText(g, clockFont.wrapText(new String(labelText), baseX, 1), iconX, iconY, 20);
        }
        if ((gameState == 1 || gameState == 7) && (cooldown2 > 0)) {
            // The countdown runs after drawing, so the label still appears on the frame where it
            // expires. A value of -1, as set by resetLevel, keeps it stopped.
            cooldown2 = (int) (cooldown2 - (currentTime - lastTime));
            if (cooldown2 <= 0) {
                labelText = null;
                dirty3 = true;
                clipEnabled = 3;
                actionState = 40;
                fadeTimer = 0;
            }
        }
    }

    public static void startGame(int mode, short[] param) {
        // loadState receives the static field GameCanvas.mode, not the mode parameter, which
        // shadows that field for the rest of this method.
        helpOverlay = null; menuDecalSprite = null; menuBackground = null; loadState(GameCanvas.mode);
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
            // An existing ballStates array is reused rather than resized, so it must already hold
            // at least playerCount * 2 entries.
            if (ballStates == null) ballStates = new short[playerCount << 1];
            for (int i = 0; i < (playerCount << 1); i++) ballStates[i] = heroIds[i];
        } else if (mode == 10) {
            if (ballStates == null) ballStates = new short[playerCount << 1];
            for (int i = 0; i < (playerCount << 1); i++) ballStates[i] = heroIds[i];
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
            currentShape = (short[]) itemList[randomInt(size)];
            itemList = null; list1 = null; list2 = null; list3 = null; list4 = null;
            byte[] posBytes = (byte[]) animationTable[animationIndex];
            introTexts[0] = getModuleText(9, 40 + idx1);
            // The text block depends on how holdFrames compares with posBytes[1]. Two below picks
            // block 35, one below picks block 20, and anything else picks block 5. colCount is
            // handled the same way below with blocks 30, 25 and 15.
            if (holdFrames + 2 == posBytes[1]) introTexts[1] = getModuleText(9, 35 + idx2);
            else if (holdFrames + 1 == posBytes[1]) introTexts[1] = getModuleText(9, 20 + idx2);
            else introTexts[1] = getModuleText(9, 5 + idx2);
            if (colCount + 2 == posBytes[1]) introTexts[2] = getModuleText(9, 30 + idx3);
            else if (colCount + 1 == posBytes[1]) introTexts[2] = getModuleText(9, 25 + idx3);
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
        if (mode == 8) changeScreen(8, 1, null);
        else { changeScreen(mode, 1, null); exitRequested = true; saveState(); }
        menuDuration = 21;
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
                SpriteOps.startMove(sprContainer, 50, 0, 0, 0, false, true);
                // On screen 8, only the first player keeps flag bit 2, and all other players are
                // deactivated.
                if (k == 0) ((short[]) sprContainer[1])[21] |= 2;
                else SpriteOps.deactivate(sprContainer);
            } else ((short[]) sprContainer[1])[21] &= ~16;
        }
        battleReady = false;
        if (screenState == 8) {
            isPaused = false; battleSide = 0; scoreValues[0] = 0; scoreValues[1] = 0;
            elapsedMillis = menuValues[4]; cooldown = -1; dirty = true; cachedIndex++; aborted = true; activeIndex = 8; titleText = null;
            hintText = getModuleText(3, 23);
            SpriteOps.setPosition((Object[]) entities[5], -4, -4, 0, 0); SpriteOps.setAnimation((Object[]) entities[5], 7);
            for (int k = 0; k < (playerCount << 1); k++) {
                short[] battleData = (short[]) ((Object[]) ((Object[]) entities[8 + k])[3])[0];
                if (battleData[0] == 0) battleData[1] = 6; else battleData[1] = 7;
            }
            SpriteOps.setSelected(null); gameState = 1;
        } else { elapsedMillis = 24000L; nameText = null; aborted = false; }
        // A timed match lasts menuValues[2] minutes; for example, 3 gives 180000 ms. Without a
        // time limit, Integer.MAX_VALUE is used.
        if (menuValues[1] == 1) durationMillis = 1000 * 60 * menuValues[2]; else durationMillis = 2147483647;
        ballData[30] = ballData[5]; ballData[31] = ballData[6]; ballData[32] = ballData[7];
        pendingTarget = -1; pendingSource = -1; resetTransition();
        for (int k = 0; k < (playerCount << 1); k++) { short[] sideData = (short[]) ((Object[]) ((Object[]) entities[8 + k])[3])[0]; sideData[8] |= 64; sideData[26] = 0; sideData[29] = 0; }
        duelStage = 3; roundFinished = false; pendingIndex = -1;
        for (int k = 0; k < 2; k++) { highlightCells[k] = -1; highlightCounts[k] = -1; }
        specialActive = false; bonusIndex = 0; flashTimer = 0; bonusActive = false; resetLevel();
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
        // Setting cooldown2 to -1 stops the label countdown in drawHud.
        SpriteOps.resetEntity(ballObject); dirty3 = true; ballInPlay = false; needsRedraw3 = true; cooldown2 = -1; labelText = null;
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
        pendingActions = null;
    }

    public static void resetCounters() {
        animPhase2 = 0; keyCount = 0; inputFlags = 0; counter = 0; frameCount = 0;
    }

}
