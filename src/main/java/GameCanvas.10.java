import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static long pauseTime;
    public static boolean[] stateFlags;
    public static short[] layoutValues;
    public static short currentId;
    public static int gameMode;
    public static int subState;
    public static int stateTimer;
    public static String statusText;
    public static int gameState;
    public static int previousState;
    public static long currentTime;
    public static long lastTime;
    public static boolean paused;
    public static boolean needsRepaint;
    public static int keysPressed;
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
    public static BitmapFont gaugeSprite;
    public static BitmapFont iconSprite;
    public static short[] sparkPositions;
    public static byte[] sparkLife;
    public static boolean sparksReset;
    public static short[] camera;
    public static int horizonY;
    public static int depthFactor;
    public static int focalLength;
    public static Object nextMenu;
    public static boolean battleStarted;
    public static BitmapFont alertSprite;
    public static BitmapFont sparkleSprite;
    public static BitmapFont emberSprite;
    public static BitmapFont arrowSprite;
    public static int selection;
    public static int battlePhase;
    public static boolean unitsPlaced;
    public static boolean selectionActive;
    public static Object[] actors;
    public static int actorCount;
    public static int teamSize;
    public static int playerTeam;
    public static Object[] duelMenu;
    public static short[] focusStats;
    public static Object selectedActor;
    public static short[] selectedInfo;
    public static Object activeActor;
    public static short[] activeStats;
    public static short[] activeInfo;
    public static Object targetActor;
    public static int hudMode;
    public static int hudTimer;
    public static int cursorIndex;
    public static byte[] drawOrder;
    public static Object[] spawnAreas;
    public static Object[] duelAreas;
    public static boolean duelReady;
    public static Object[] duelists;
    public static byte effectTimerId;
    public static int currentSide;
    public static String messageText;
    public static boolean onPlayerSide;
    public static int scrollOffset;
    public static Object[] pointerActor;
    public static int selectMode;
    public static int duelStage;
    public static boolean customBackground;
    public static byte backgroundType;
    public static boolean showPointer;
    public static int flashTimer;
    public static int shakeTimer;
    public static Object[] messageTexts;

    public static void arrangeUnits(int team) {
        int unitStartIndex;
        if (team == playerTeam) {
            unitStartIndex = 8;
        } else {
            unitStartIndex = 10;
        }

        Object[] currUnitObj = (Object[]) actors[unitStartIndex];
        short[] currUnitObjStats = (short[]) ((Object[]) currUnitObj[3])[0];

        Object[] nextUnitObj = (Object[]) actors[unitStartIndex + 1];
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
        unitStartIndex = leftTeamLeaderStats[0] == playerTeam ? 8 : 10;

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

        short[] leaderArea = (short[]) spawnAreas[1];
        short[] scatterArea = (short[]) spawnAreas[2];

        short[] firstSpawnBox, secondSpawnBox;
        // Chooses at random which box receives the first unit of the other block; all its later
        // units share the other box.
        if ((GloftAND1.random.nextInt() & 1) == 0) {
            firstSpawnBox = (short[]) spawnAreas[3];
            secondSpawnBox = (short[]) spawnAreas[4];
        } else {
            secondSpawnBox = (short[]) spawnAreas[3];
            firstSpawnBox = (short[]) spawnAreas[4];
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

        for (int index = unitStartIndex; index < unitStartIndex + teamSize; ++index) {
            if (actors[index] == leftTeamLeader) continue;

            // Masking with 65535 keeps the random value non-negative, so the remainder lies in
            // 0..size-1; an area of size 0 divides by zero.
            int randomXOffset = toSet * (scatterArea[0] - (GloftAND1.random.nextInt() & 65535) % scatterArea[2]);
            int randomYOffset = scatterArea[1] + (GloftAND1.random.nextInt() & 65535) % scatterArea[3];

            SpriteOps.setState((Object[]) actors[index], 34);
            SpriteOps.setPosition((Object[]) actors[index], randomXOffset, randomYOffset, 0, 0, false, true);
            SpriteOps.setFacing((Object[]) actors[index], mode);
        }

        for (int index = marshalPlayer; index < marshalPlayer + teamSize; ++index) {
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

            SpriteOps.setState((Object[]) actors[index], 34);
            SpriteOps.setPosition((Object[]) actors[index], randomXOffset, randomYOffset, 0, 0, false, true);
            SpriteOps.setFacing((Object[]) actors[index], mode);

            // Only the first unit of the other block gets field 29 set to 3.
            if (index == marshalPlayer) ((short[]) ((Object[]) actors[index])[1])[29] = 3;
        }

        SpriteOps.setAnimation((Object[]) actors[5], 0);

        int index = 6;
        while (index <= 7) {
            Object[] toChange = (Object[]) actors[index];

            SpriteOps.setHidden(toChange, true);
            SpriteOps.setAnimation(toChange, 0);
            SpriteOps.stopMotion(toChange);
            ++index;
        }

        // Sets bit 64 of stats[8] on every unit slot from 8 on, the same flag positionDuelists
        // sets when it stores targets instead of moving units.
        for (int unit = 8; unit < actorCount; ++unit) {
            ((short[]) ((Object[]) ((Object[]) actors[unit])[3])[0])[8] |= 64;
        }

        unitsPlaced = true;
        sparksReset = true;

        hudMode = 0;
        hudTimer = 0;

        battleStarted = true;

        customBackground = false;
    }

    public static void positionDuelists(boolean speedUpPositioning) {
        Object[] leftSideUnit = null;
        short leftSideLevel = -1;
        byte leftSideExp = -1;

        Object[] rightSideUnit = null;
        short rightSideLevel = -1;
        byte rightSideExp = -1;

        // Pick the strongest unit of each team.
        for (int t = 0; t < (teamSize << 1); ++t) {
            Object[] activeUnit = (Object[]) actors[8 + t];
            short[] activeUnitObjStats = (short[]) ((Object[]) activeUnit[3])[0];
            byte[] activeUnitObjBytes = (byte[]) ((Object[]) activeUnit[3])[2];

            if (activeUnitObjStats[0] == 0) {
                // Left side: higher stats[16] wins, and on equal stats[16] the higher byte 10
                // wins.
                if (activeUnitObjStats[16] > leftSideLevel ||
                        (activeUnitObjStats[16] == leftSideLevel && activeUnitObjBytes[10] > leftSideExp)) {
                    leftSideLevel = activeUnitObjStats[16];
                    leftSideExp = activeUnitObjBytes[10];
                    leftSideUnit = activeUnit;
                }
            } else {
                if (activeUnitObjStats[16] >= rightSideLevel ||
                        (activeUnitObjStats[16] == rightSideLevel && activeUnitObjBytes[10] > rightSideExp)) {

                    rightSideLevel = activeUnitObjStats[16];
                    rightSideExp = activeUnitObjBytes[10];
                    rightSideUnit = activeUnit;
                }
            }
        }

        short[] leftSideStats = (short[]) ((Object[]) leftSideUnit[3])[0];
        short[] rightSideStats = (short[]) ((Object[]) rightSideUnit[3])[0];

        SpriteOps.setAnimation((Object[]) actors[5], 12);

        short[] duel = (short[]) duelAreas[1];
        short[] goalArea = (short[]) duelAreas[2];

        short oppX, oppY, appX, appY;

        // The left duelist stands at the mirror image of the centre of the duel rectangle, the
        // right one at the centre. For {10, 20, 40, 30} the centre is (30, 35) and the left spot
        // (-30, -35).
        oppX = (short) -(duel[0] + (duel[2] >> 1));
        oppY = (short) -(duel[1] + (duel[3] >> 1));

        appX = (short) (duel[0] + (duel[2] >> 1));
        appY = (short) (duel[1] + (duel[3] >> 1));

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

        int oppIndex = 8 + teamSize;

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

        duelists[0] = leftSideUnit;
        duelists[1] = rightSideUnit;

        duelReady = true;
        duelStage = 3;

        // Only the fast path opens the duel menu at once.
        if (speedUpPositioning) nextMenu = duelMenu;
    }

    public static void updateSide() {
        if (!selectionActive) return;

        int sideAtStartOfUpdate = currentSide;

        // stats[1] equal to 7 puts the cursor on side 1; anything else is side 2.
        if (((short[]) ((Object[]) ((Object[]) actors[cursorIndex])[3])[0])[1] == 7) {
            currentSide = 1;
        } else {
            currentSide = 2;
        }

        // Team 0 owns side 1; the other team owns side 2.
        if (playerTeam == 0) {
            onPlayerSide = (currentSide == 1);
        } else {
            onPlayerSide = (currentSide == 2);
        }

        if (selectMode == 2) {
            // Unit slots start at 8, so cursor 8 reads messageTexts[3].
            messageText = (String) messageTexts[3 + cursorIndex - 8];
            showMessage();
        } else {
            showScreen(((short[]) ((Object[]) ((Object[]) actors[cursorIndex])[3])[0])[34], 5);

            // Selection and scroll survive as long as the cursor stays on the same side.
            if (sideAtStartOfUpdate != currentSide) {
                selection = scrollOffset = 0;
            }
        }
    }

    public static void paintScene(Graphics g, boolean rotate) {
        // Resets to the full 176 x 220 screen before drawing.
        g.setClip(0, 0, 176, 220);

        if (customBackground) {
            // The map goes under the custom background only in phases 8 and 9 with background
            // types 0 or 3.
            if ((battlePhase == 9 || battlePhase == 8) && (backgroundType == 0 || backgroundType == 3)) drawMap(g);

            paintBackground(g, backgroundType);
        } else {
            drawMap(g);
        }

        g.setClip(0, 0, 176, 220);

        for (int index = 8; index < actorCount; index++) {
            Object[] actor = (Object[]) actors[index];
            short[] stats = (short[]) actor[1];

            // Markers for every unit go down before any actor, so they lie underneath.
            SpriteOps.drawMarker(g, actor, 2);

            if (SpriteOps.isHighlighted(actor)) {
                // The highlight is cleared once drawn, so the alert shows only on frames where it
                // was set again. Math.abs matters because the int cast can be negative, which
                // would make the remainder -1; the icon toggles every 256 time units.
                SpriteOps.setHighlight(actor, 2, false);

                // Blinking alert icon above the unit.
                alertSprite.drawAnimFrame(g, 0, Math.abs(((int) currentTime >> 8) % 2),
                        stats[14] - camera[0],
                        stats[15] - camera[1] - 16,
                        0, 0, 0);
            }
        }

        if (selectedActor != null && battlePhase != 2) {
            if (selectedActor == activeActor) SpriteOps.drawMarker(g, (Object[]) selectedActor, 0);
            else SpriteOps.drawMarker(g, (Object[]) selectedActor, 1);
        }

        // drawOrder starts from slot order every frame before sorting. Slots 0 to 3 are never
        // painted here, and slot 4 is skipped in state 36.
        for (int index = 0; index < actorCount; index++) {
            drawOrder[index] = (byte) index;
        }
        sortByStat();

        for (int index = 0; index < actorCount; index++) {
            if (drawOrder[index] == 5) {
                SpriteOps.paintObject(g, (Object[]) actors[5], rotate);
            } else if (drawOrder[index] >= 8) {
                Object[] actor = (Object[]) actors[drawOrder[index]];
                short[] stats = (short[]) actor[1];

                short cameraX = 0;
                short cameraY = 0;
                // The camera offset applies only when stats[16] is 0 or 2; other actors keep
                // screen coordinates.
                if (camera != null && (stats[16] == 0 || stats[16] == 2)) {
                    cameraX = camera[0];
                    cameraY = camera[1];
                }

                short unitX = stats[23];
                short unitY = stats[24];

                // Uses a 15-pixel half width against the 176-pixel view. Such units are not
                // painted; an edge arrow stands in for them.
                if ((stats[21] & 16) == 0 && stats[16] == 0
                        && (unitX + 15 <= cameraX || cameraX + 176 <= unitX - 15)
                        && stats[0] < 8 + teamSize) {
                    // Unit is off screen: draw an edge arrow pointing at it.
                    if (battlePhase != 2 && !selectionActive) {
                        int iconFrame = 0;
                        int arrowPalette = 0;
                        if (targetActor == actor) {
                            // Measures the larger of dx and dy to the nearest unit of block 8 +
                            // teamSize; beyond 30 the arrow uses palette 1. With teamSize 0,
                            // nearest stays -1 and the palette stays 0.
                            int nearest = -1;
                            for (int enemy = 0; enemy < teamSize; enemy++) {
                                short[] enemyStats = (short[]) ((Object[]) actors[8 + teamSize + enemy])[1];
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
                        } else if (actor != selectedActor) {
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

                        arrowSprite.setPalette(arrowPalette);

                        if (onRight) {
                            arrowSprite.drawFrame(g, 0, arrowX, arrowY, 0, 0, 0);
                            iconSprite.drawFrame(g, iconFrame, arrowX - 10, arrowY - 1, 0, 0, 0);
                        } else {
                            arrowSprite.drawFrame(g, 1, arrowX, arrowY, 0, 0, 0);
                            iconSprite.drawFrame(g, iconFrame, arrowX + 10, arrowY - 1, 0, 0, 0);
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
                    SpriteOps.paintActor(g, actor, rotate);
                } else {
                    // Draw the stored lower animation first, then the current one raised by a perspective-scaled height.
                    short animation = stats[1];
                    short frame = stats[3];

                    long[] times = (long[]) actor[2];
                    long savedTime = times[0];

                    SpriteOps.setAnimationFrame(actor, stats[38], stats[39]);
                    SpriteOps.setPaused(actor, true);
                    SpriteOps.paintActor(g, actor, rotate);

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
                    SpriteOps.paintActor(g, actor, rotate);
                    SpriteOps.setPosition(actor, 0, 0, lift, 1, false, true);
                }
            } else if (drawOrder[index] > 3
                    && (drawOrder[index] != 4 || SpriteOps.getState((Object[]) actors[drawOrder[index]]) != 36)) {
                SpriteOps.paintActor(g, (Object[]) actors[drawOrder[index]], rotate);
            }
        }

        // gaugeMax 0 disables the gauge. Drawing happens only on even gaugeDelay, so it blinks
        // during the countdown after a key press.
        if (gaugeMode != 0 && gaugeMax > 0) {
            if ((gaugeDelay & 1) == 0) {
                if (gaugeMode == 1) {
                    int distance = gaugeTarget - gaugeValue;
                    if (distance < 0) {
                        distance = -distance;
                    }
                    // gaugeTarget must be nonzero. Target 40 and value 30 give 10 * 4 / 40 = 1,
                    // drawn as frame 2; an exact hit draws frame 3.
                    int frame = distance * 4 / gaugeTarget;
                    if (frame >= 4) {
                        frame = 3;
                    }
                    gaugeSprite.drawFrameAnchored(g, 3 - frame, focusStats[23] - camera[0], focusStats[24] - camera[1] - 8, 20);
                } else if (gaugeMode == 2) {
                    Object[] marker = (Object[]) actors[4];

                    // Setting gaugeValue to gaugeMax, here and when the conditions below fail,
                    // makes the step at the end clamp it and finish the gauge in the same frame if
                    // gaugeDelay is 0.
                    if (((short[]) marker[1])[18] != 0) {
                        gaugeValue = gaugeMax;
                    } else {
                        Object[] gaugeOwner = (Object[]) gaugeActor;
                        short[] ownerInfo = (short[]) ((Object[]) gaugeOwner[3])[0];
                        short[] ownerStats = (short[]) gaugeOwner[1];

                        if (activeStats[17] == 0 && activeInfo[0] == ownerInfo[0] && activeStats[7] <= 0) {
                            int barX = ownerStats[23] - 15 - camera[0];
                            int barY = ownerStats[24] - 65 - 0 - camera[1];

                            // Reads as (selected unit on the owner's team) or gameState 10.
                            if (selectedActor != null && ownerInfo[0] == selectedInfo[0] || gameState == 10) {
                                // Maps gaugeValue 0..gaugeMax-1 onto needle 0..30. gaugeMax must
                                // be at least 2, since gaugeMax 1 divides by zero here.
                                int needle = 30 * gaugeValue / (gaugeMax - 1);
                                // gaugeTarget works as a fraction of 128 of the 30-pixel bar; 128
                                // would make the whole bar the window.
                                int zone = gaugeTarget * 30 >> 7;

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

                                sparkleSprite.drawFrame(g, gaugeSparkFrame, barX + needle, barY, 0, 0, 0);
                            }

                            g.setClip(0, 0, 176, 220);

                            SpriteOps.setScreenPosition(marker, barX + 15, barY - 3, 0, 0);
                            SpriteOps.paintActor(g, marker, false);

                            if (gaugeDelay <= 0) {
                                // A key in mask 0x10020 sets gaugeDelay to 7; counting down, it
                                // reaches 2 on an even, drawn frame, where the branch below ends
                                // the gauge.
                                if ((keysPressed & 0x10020) != 0) {
                                    gaugeDelay = 7;
                                }
                            } else if (gaugeDelay == 2) {
                                resetTransition();
                                SpriteOps.setHidden((Object[]) actors[4], true);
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
                        SpriteOps.setHidden((Object[]) actors[4], true);
                        resetTransition();
                    }
                }
            }
        }

        // Sparks show only in state 8 with the effect timer set and active in phase 1; any other
        // frame marks them for reset so all five respawn when shown again.
        if (gameState == 8 && effectTimerId != -1 && isTimerActive(effectTimerId) && battlePhase == 1) {
            if (sparksReset) {
                for (int spark = 0; spark < 5; spark++) {
                    sparkLife[spark] = 0;
                }
                sparksReset = false;
            }

            int originX = focusStats[23] - camera[0] + 4;
            int originY = focusStats[24] - camera[1] + 4;

            for (int spark = 0; spark < 5; spark++) {
                int bits = GloftAND1.random.nextInt() & 0x7fffffff;
                if (sparkLife[spark] <= 0) {
                    // Respawn the spark at a random offset around the origin.
                    sparkLife[spark] = 5;
                    // Per axis, the low 8 bits give a distance of 0..5 (128 gives 2) and the next
                    // bit its sign (0 means negative); 9 bits are used per axis. A respawn frame
                    // draws nothing.
                    int offsetBits = bits >> 8;
                    for (int axis = 0; axis < 2; axis++) {
                        int slot = (spark << 1) + axis;
                        sparkPositions[slot] = (short) ((offsetBits & 0xff) * 5 / 255);
                        int signBits = offsetBits >> 8;
                        if ((signBits & 1) == 0) {
                            sparkPositions[slot] = (short) -sparkPositions[slot];
                        }
                        offsetBits = signBits >> 1;
                        if (axis == 0) {
                            sparkPositions[slot] += originX;
                        } else {
                            sparkPositions[slot] += originY;
                        }
                    }
                } else {
                    // Always true here given the outer test. Each of three random bits that is 0
                    // costs one life, so 0 to 3 per frame.
                    if (battlePhase == 1) {
                        for (int step = 0; step < 3; step++) {
                            if ((bits & 1) == 0) {
                                sparkLife[spark]--;
                            }
                            bits >>= 1;
                        }
                    }

                    short sparkX = sparkPositions[spark << 1];
                    short sparkY = sparkPositions[(spark << 1) + 1];

                    // Life 1 and 2 draw ember frames; any other value, including one just pushed
                    // to 0 or below, draws a single orange pixel and respawns next frame.
                    switch (sparkLife[spark]) {
                        case 1:
                            emberSprite.drawFrame(g, 0, sparkX, sparkY, 0, 0, 0);
                            break;
                        case 2:
                            emberSprite.drawFrame(g, 1, sparkX, sparkY, 0, 0, 0);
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
            sparksReset = true;
        }

        paintTransition(g);

        if (hudMode == 2) drawHud(g);

        if (showPointer) {
            short[] pointerInfo = (short[]) ((Object[]) pointerActor[3])[0];
            // pointerInfo[1] is a slot index into actors; the position is refreshed before its
            // screen coordinates are read.
            Object[] target = (Object[]) actors[pointerInfo[1]];

            SpriteOps.refreshPosition(target, 0, (short) 0, (short) 0, true);

            short[] targetStats = (short[]) target[1];
            drawPointer(g, targetStats[14] - camera[0], targetStats[15] - camera[1]);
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
}
