import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All of this class's state is static, so every screen handled below reads and writes the same
 * fields. A value left over from one screen is still there when another screen starts.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static long startTime;
    public static short[] frameCoords;
    public static int cachedIndex;
    public static int mode;
    public static int frameCounter2;
    public static int iconBIndex;
    public static BitmapFont[] adSprites = new BitmapFont[3];
    public static int gameSpeed;
    public static int screenState;
    public static int frameLimit;
    public static long currentTime;
    public static long lastTime;
    public static boolean needsRedraw;
    public static boolean fadeIn;
    public static boolean dirty2;
    public static boolean dirty3;
    public static int animPhase2;
    public static int frameCount;
    public static int inputFlags;
    public static String titleText;
    public static String hintText;
    public static int selectedIndex;
    public static int itemWidth;
    public static boolean backgroundReady;
    public static short[] cameraPos;
    public static Object cachedArray;
    public static BitmapFont iconLayer;
    public static BitmapFont clockFont;
    public static BitmapFont fontHeader;
    public static BitmapFont bodyFont;
    public static short[] ballStates;
    public static int scrollX;
    public static int ballOwner;
    public static int flagValue;
    public static String nameText;
    public static String counterText;
    public static int gameState;
    public static Object[] entities;
    public static int spriteCount;
    public static int playerCount;
    public static int altSlot;
    public static int activePlayer;
    public static Object activeEntity;
    public static short[] listShorts;
    public static short[] laneOwner;
    public static Object cacheObject;
    public static short[] cameraData;
    public static int[] scoreValues;
    public static byte textIndex;
    public static BitmapFont backLayer;
    public static BitmapFont bottomPanel;
    public static int entryIndex;
    public static String messageText;
    public static int difficulty;
    public static boolean anyChanged;
    public static long deadline;
    public static int baseY;
    public static int animTick;
    public static int clipTop;
    public static int clipHeight;
    public static boolean messageVisible;

    /**
     * Updates and paints one frame of the screen picked by screenState. It handles 10, 11, 12 and
     * 18; any other value draws nothing. It returns true on every path.
     */
    public static boolean handleScreen(Graphics graphics) {
        switch (screenState) {
            case 10: {
                // A negative gameState is only written at line 261 when the selection is
                // confirmed. From then on this case just repaints and does no updates or input.
                if (gameState < 0) {
                    paintScene(graphics, false);
                    drawMenu(graphics, true);
                    dirty3 = true;
                    break;
                }
                Object[] lead = (Object[]) entities[8];
                // selectedIndex 0 means the setup for ballOwner has not run yet. Line 186 sets it
                // to ballOwner, so the setup runs once per selection, not every frame.
                if (selectedIndex == 0) {
                    resetCounters();
                    // Cases 1, 2, 5, 6 and 7 leave with "break setup" and skip the shared code
                    // after the switch. Cases 3, 4 and 8 to 10 only break the switch, so they fall
                    // into it. Any other ballOwner skips both, and nameText keeps its previous
                    // value.
                    setup: {
                        switch (ballOwner) {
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
                                SpriteOps.shiftEntity(lead, -60, 0, 0, 0);
                                SpriteOps.shiftEntity((Object[]) entities[9], 60, 0, 0, 0);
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
                                SpriteOps.shiftEntity(lead, -30, 0, 0, 0);
                                SpriteOps.shiftEntity((Object[]) entities[10], 30, 0, 0, 0);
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
                                // ballOwner 8 gives 32, 10 gives 1024, and 9 gives 1.
                                switch (ballOwner) {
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
                        switch (ballOwner) {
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
                        cachedArray = entities[5];
                    } else {
                        moveViewport(cameraData[23] - 88, cameraData[24] - 110, 0);
                    }
                    selectedIndex = ballOwner;
                    // With selectedIndex 3 this gives "3/10".
                    counterText = new StringBuffer()
                            .append(Integer.toString(selectedIndex)).append("/").append(
                            Integer.toString(10)).toString();
                }

                // This only applies when the active entity is cacheObject and listShorts[18] is
                // 33. In that state, selection 5 switches it to animation 11 and selection 4 to
                // animation 12.
                if (selectedIndex == 5 && activeEntity == cacheObject &&
                        listShorts[18] == 33) {
                    SpriteOps.setAnimation((Object[]) activeEntity, 11);
                } else if (selectedIndex == 4 && activeEntity == cacheObject &&
                        listShorts[18] == 33) {
                    SpriteOps.setAnimation((Object[]) activeEntity, 12);
                }
                // All entities are updated first, then the player slots are stepped, then all
                // entities are finished. Player slots with bit 0x10 set at index 21 are not
                // stepped.
                for (int i = 0; i < spriteCount; i++) {
                    SpriteOps.updateEntity((Object[]) entities[i]);
                }
                for (int i = 0; i < (playerCount << 1); i++) {
                    Object[] tmp = (Object[]) entities[8 + i];
                    if ((((short[]) tmp[1])[21] & 0x10) == 0) {
                        SpriteOps.stepEntity(tmp);
                    }
                }
                for (int i = 0; i < spriteCount; i++) {
                    SpriteOps.finishEntity((Object[]) entities[i]);
                }

                updateHero();

                updateScreenState();
                updateScrollPhysics();
                paintScene(graphics, true);

                // Mode 3 is used only for this one text block and is reset straight after, so
                // later text on the same font draws normally.
                clockFont.setMode(3);
                clockFont.drawWrapped(graphics,
                        clockFont.wrapText(new String(nameText), 174, 1), 88, 10,
                        Graphics.TOP | Graphics.HCENTER);
                clockFont.resetMode();

                if (activeEntity == null) {
                    int n = clockFont.stringWidth(counterText);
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
                dirty3 = true;
                // after 15 seconds without a choice, raise flag 0x8000
                if (activeEntity == null && System.currentTimeMillis() - deadline >= 15000L && deadline > 0L) {
                    deadline = System.currentTimeMillis();
                    inputFlags |= 0x8000;
                } else if (deadline <= 0L) {
                    deadline = System.currentTimeMillis();
                }
                if ((inputFlags & 0x20000) != 0) {
                    if (activeEntity == null) {
                        SpriteOps.selectEntity((Object[]) entities[8]);
                        titleText = getModuleText(3, 3);
                        hintText = getModuleText(3, 4);
                    } else {
                        // Advancing wraps 10 back to 1. Setting selectedIndex to 0 afterwards
                        // triggers the setup on the next frame.
                        ++selectedIndex;
                        if (selectedIndex > 10) {
                            selectedIndex = 1;
                        }
                        ballOwner = selectedIndex;
                        selectedIndex = 0;
                    }
                    dirty3 = true;
                } else if ((inputFlags & 0x40000) != 0) {
                    if (activeEntity == null) {
                        // This stores the selection as a negative number so that line 72 can tell
                        // it apart. For example, selectedIndex 3 gives -4. Any selectedIndex of 0
                        // or more gives a value below zero.
                        gameState = -selectedIndex - 1;
                        if (difficulty == -1) {
                            setState(8, 1);
                        } else {
                            setState(15, 0);
                        }
                    } else {
                        deadline = System.currentTimeMillis();
                        laneOwner[8] |= 0x40;
                        SpriteOps.selectEntity(null);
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
                    // When a move happens, ballOwner takes the new 1-based value and selectedIndex
                    // goes to 0, so the next frame reruns the setup block for it.
                    selectedIndex--;
                    if (activeEntity == null && (handleNavigation(10, 16400, 32832, true) & 3) != 0) {
                        deadline = System.currentTimeMillis();
                        ballOwner = selectedIndex + 1;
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
                        // After the first full repaint, dirty2 limits later repaints to the strip
                        // from y 17 to 87. Clearing dirty2 (lines 499 and 507) forces one full
                        // repaint again.
                        if (dirty2) {
                            graphics.setClip(0, 17, 176, 70);
                            paintMenuBackground(graphics);
                            graphics.setClip(0, 0, 176, 220);
                        } else {
                            paintMenuBackground(graphics);
                        }
                        dirty2 = true;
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
                    fontHeader.setPalette(0);
                    fontHeader.setMode(3);
                    fontHeader.drawWrapped(graphics,
                            new String(heading), 88, 25,
                            Graphics.TOP | Graphics.HCENTER);
                    fontHeader.drawWrapped(graphics, new StringBuffer()
                            .append(getModuleText(3, 86)).append("\n")
                            .append(Integer.toString(
                                    showFirst != 0 ? scoreValues[altSlot]
                                    : scoreValues[activePlayer])).
                            toString(), 88, 48,
                            Graphics.TOP | Graphics.HCENTER);
                    clockFont.setPalette(1);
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
                    clockFont.setPalette(1);
                    // The 13 label rows start at y 82 and are 9 px apart, so the last row sits at
                    // 82 + 12*9 = 190.
                    for (int i = 0; i < 13; ++i) {
                        String label = getModuleText(0, 0 + i);
                        int width = clockFont.stringWidth(label);
                        clockFont.drawString(graphics, label, 88, y,
                                Graphics.TOP | Graphics.HCENTER);
                        if (width > maxItemWidth) {
                            maxItemWidth = width;
                        }
                        y += spacing + 1;
                    }
                    int x = 18;
                    clockFont.setPalette(0);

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
                                width = clockFont.stringWidth(
                                        getModuleText(4, 14));
                                clockFont.drawString(graphics,
                                        getModuleText(4, 14), x,
                                        tempy, align);
                            } else {
                                String tmp2 = Integer.toString(value);
                                if (isPercent) {
                                    width = clockFont.stringWidth(tmp2);
                                    clockFont.drawString(graphics,
                                            new StringBuffer().append(tmp2).append(getModuleText(4,
                                                                    13)).toString(), x,
                                            tempy, align);
                                } else {
                                    width = clockFont.stringWidth(tmp2);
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
                            selectedIndex == 0 ? (int) ballStates[i]
                                    : (int) ballStates[playerCount + i], 10 + i * 110 + df, 18);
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
                iconLayer.drawFrame(graphics, 2, 68 - h + 1, 28, 0, 0, 0);
                graphics.setClip(108, 28, 9, 8);
                paintMenuBackground(graphics);
                iconLayer.drawFrame(graphics, 3, 108 + h, 28, 0, 0, 0);
                graphics.setClip(0, 0, 176, 220);
                if (messageVisible) {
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
                if (messageVisible) {
                    if (inputFlags != 0 && scrollX >= 6) {
                        messageVisible = false;
                        fadeIn = true;
                        dirty2 = false;
                    }
                    break;
                }
                handleNavigation(2, 16400, 32832, true);
                // These are the same two masks given to the navigation helper. A move restarts the
                // card slide and forces a full background repaint.
                if ((inputFlags & 0x4010) != 0 || (inputFlags & 0x8040) != 0) {
                    scrollX = 0;
                    fadeIn = true;
                    dirty2 = false;
                }
                if ((inputFlags & 0x40000) != 0) {
                    // Confirming does nothing when difficulty is 2 or anyChanged is set.
                    if (difficulty != 2 && !anyChanged) {
                        startGame(8, ballStates);
                    }
                    break;
                }
                // anyChanged takes precedence over everything else here. The music track is
                // started only on the last exit path.
                if ((inputFlags & 0x30020) != 0) {
                    if (anyChanged) {
                        changeScreen(24, -1, null);
                        break;
                    }
                    if (difficulty == 2) {
                        if (entryIndex == -1) {
                            changeScreen(3, -1, null);
                            break;
                        }
                        changeScreen(4, -1, null);
                        break;
                    }
                    changeScreen(3, -1, null);
                    playMidiTrack(mode);
                }
                break;
            }

            case 12:
            case 18: {
                if (needsRedraw) {
                    clockFont.setLimit(-1);
                    clockFont.setMode(1);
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
                    clockFont.setLimit(-1);
                    clockFont.setPalette(0);
                    clockFont.drawWrapped(graphics,
                            clockFont.wrapText(string, 156, 1), 15,
                            baseY, 0);
                    // This must be read straight after drawWrapped, because it holds the height of
                    // the text just wrapped.
                    prevClipHeight = BitmapFont.lastHeight;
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
                            dirty3 = true;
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
                        int y = (bottomPanel.frameWidth(0) * scrollTarget2 / 4) - bottomPanel.frameWidth(0);
                        bottomPanel.drawImage(graphics, 0, y,
                                209 - bottomPanel.frameHeight(0), 0);
                    } else {
                        int y = (bottomPanel.frameWidth(0) * scrollTarget2 / 4) - bottomPanel.frameWidth(0);
                        int x = 76 * scrollTarget2 / 4;
                        bottomPanel.drawImage(graphics, 0, bottomPanel.frameWidth(0) - y, 209,
                                0);
                        backLayer.drawImage(graphics, 0, 176 - x, 209 - backLayer.frameHeight(0), 0);
                    }
                    ++scrollX;
                }

                // Back leads to screen 4 from screen 12 and to screen 25 from screen 18. Confirm
                // leads to screen 3 from both.
                if ((inputFlags & 0x30020) != 0) {
                    if (screenState == 12) {
                        changeScreen(4, -1, null);
                    } else {
                        changeScreen(25, -1, null);
                    }
                } else if ((inputFlags & 0x40000) != 0) {
                    changeScreen(3, -1, null);
                }
                break;
            }
            default:
                break;
        }

        return true;
    }
}
