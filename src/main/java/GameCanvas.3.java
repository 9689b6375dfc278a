import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean[] flags;
    public static short[] tableData;
    public static int counter;
    public static int posX;
    public static int posY;
    public static int areaWidth;
    public static int areaHeight;
    public static int step;
    public static long startTime;
    public static long lastTime;
    public static boolean clearScreen;
    public static boolean stateChanged;
    public static int frameCount;
    public static int pressedKey;
    public static int keyState;
    public static int releasedKey;
    public static String leftSoftKey;
    public static String rightSoftKey;
    public static int selection;
    public static int menuType;
    public static short[] camera;
    public static boolean soundEnabled;
    public static BitmapFont introFont;
    public static BitmapFont textFont;
    public static BitmapFont hudFont;
    public static String introText;
    public static String introScript;
    public static int stateTimer;
    public static int introPhase;
    public static int gameState;
    public static boolean suspended;
    public static Object[] entities;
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
    public static boolean aborted;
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
    public static Object[] activeEntity;
    public static short commentVoice;
    public static boolean celebrating;
    public static int matchStage;
    public static int challengeIndex;
    public static int gameMode;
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
        if (resetPending) {
            resetState();
            resetPending = false;
        }
        // Only states 1 and 4 leave the switch with break and reach drawGame at the end. Every
        // other state draws for itself and returns early.
        switch (gameState) {
            case 1:
                break;
            case 2:
                // The live camera is saved and then swapped for the recorded one. It is put back
                // after renderWorld, so replay drawing never moves the live view.
                if (settings[5]) {
                    short cameraX = camera[0];
                    short cameraY = camera[1];
                    // replayCamera holds one x,y pair per frame. Frame 3, for example, uses
                    // entries 6 and 7.
                    camera[0] = replayCamera[replayIndex << 1];
                    camera[1] = replayCamera[(replayIndex << 1) + 1];
                    if (replayMode == 1) {
                        // Players sit at entities 8 to 8 + 2*teamSize - 1. With teamSize 2 that is
                        // 8 to 11.
                        for (int index = 8; index < 8 + (teamSize << 1); index++) {
                            Actor.refresh((Object[]) entities[index], true);
                        }
                        Actor.refresh((Object[]) entities[5], true);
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
                            // placeAt and the writes below replace it with replay data. Otherwise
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
                            Actor.placeAt(actor, savedX, savedY, savedZ, 0, false, true);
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
                    renderWorld(graphics, false);
                    camera[0] = cameraX;
                    camera[1] = cameraY;
                    if (replayMode == 2) {
                        String label = getText(4, 142);
                        hudFont.setStyle(2);
                        hudFont.drawString(graphics, label, 10, 10, 20);
                    }
                }
                // Replay keeps running while it has not caught up with replayHead, no key is down
                // and replay is enabled. In that case none of the end-of-replay handling below
                // runs.
                if (replayIndex != replayHead && keyState == 0 && settings[5]) {
                    return true;
                }
                // Any key aborts the replay and restores the saved view. A mode 2 replay that ran
                // out moves to mode 3 with a delay of 40.
                if (keyState != 0) {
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
                    bannerText = null;
                    Actor.refresh((Object[]) entities[4], true);
                    int nextSlot = replayHead + 1;
                    if (nextSlot >= 30) {
                        nextSlot = 0;
                    }
                    Object[] frame = (Object[]) replayFrames[nextSlot];
                    for (int index = 0; index < 7; index++) {
                        Object[] actor = (Object[]) entities[index + 5];
                        short[] data = (short[]) actor[1];
                        short[] saved = (short[]) frame[index];
                        Actor.moveTo(actor, saved[0], saved[1], saved[2], 0);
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
                    gameState = nextGameState;
                    if (gameState == 9) {
                        stateTimer = 0;
                    }
                    // The kickoff goes to the team that does not own the active entity.
                    if (((short[]) ((Object[]) activeEntity[3])[0])[0] == teamA) {
                        setupKickoff(teamB);
                    } else {
                        setupKickoff(teamA);
                    }
                    // States 10 and 11 end the match and get music and end-screen soft keys. All
                    // other states get score commentary.
                    if (gameState != 10 && gameState != 11) {
                        // Event 5 is recorded when either side has at least matchRules[2] - 1
                        // points and leads by at least matchRules[3] - 1. With 11 and 2, a side on
                        // 10 leading 10-9 qualifies.
                        if (matchRules[1] == 0) {
                            if (scores[teamA] >= matchRules[2] - 1 && matchRules[3] - 1 <= scores[teamA] - scores[teamB]) {
                                recordEvent(5, 1);
                            } else if (scores[teamB] >= matchRules[2] - 1 && matchRules[3] - 1 <= scores[teamB] - scores[teamA]) {
                                recordEvent(5, 1);
                            }
                        }
                        rightSoftKey = getText(4, 0);
                        short[] owner = (short[]) ((Object[]) activeEntity[3])[0];
                        int ownScore;
                        int otherScore;
                        // owner[0] is treated as team 0 or 1 when picking the own and opposing
                        // scores.
                        if (owner[0] == 0) {
                            ownScore = scores[0];
                            otherScore = scores[1];
                        } else {
                            ownScore = scores[1];
                            otherScore = scores[0];
                        }
                        // Comment 18 fires on a lead of exactly 5 and comment 19 on a deficit of
                        // exactly 2. Only otherwise are the closeness checks below run.
                        if (ownScore - otherScore == 5) {
                            showComment(18, commentVoice);
                        } else if (otherScore - ownScore == 2) {
                            showComment(19, commentVoice);
                        } else {
                            // The previous score is taken as the owner's team score minus one,
                            // with the other team's score unchanged.
                            int previousA = scores[teamA];
                            int previousB = scores[teamB];
                            if (owner[0] == teamA) {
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
                            if (scores[0] > scores[1]) {
                                remaining = matchRules[2] - scores[0];
                            } else {
                                remaining = matchRules[2] - scores[1];
                            }
                            if (remaining < matchRules[3]) {
                                remaining = matchRules[3] - gap;
                            }
                            int previousRemaining;
                            if (previousA > previousB) {
                                previousRemaining = matchRules[2] - previousA;
                            } else {
                                previousRemaining = matchRules[2] - previousB;
                            }
                            if (previousRemaining < matchRules[3]) {
                                previousRemaining = matchRules[3] - previousGap;
                            }
                            // Comment 20 fires only when this point closed the gap from more than
                            // 1 to at most 1, or brought remaining from more than 2 to 2 or less.
                            if (previousGap > 1 && gap <= 1 || previousRemaining > 2 && remaining <= 2) {
                                showComment(20, commentVoice);
                            }
                        }
                    } else {
                        if (gameState == 10) {
                            playMusic(10);
                        } else {
                            playMusic(6);
                        }
                        selection = 0;
                        if (gameMode == 2) {
                            leftSoftKey = null;
                            rightSoftKey = getText(3, 4);
                        } else {
                            leftSoftKey = getText(4, 6);
                            rightSoftKey = getText(3, 10);
                        }
                    }
                    // -1 is the sentinel that case 4 replaces with 60 on its first pass.
                    pauseTimer = -1;
                    stateChanged = true;
                }
                return true;
            case 3:
                // The scene is drawn behind the menu only when a redraw is forced or for menu type
                // 4.
                if (forceRedraw || menuType == 4) {
                    drawScene(graphics, false);
                }
                drawMenu(graphics, true);
                return true;
            case 4:
                if (!suspended && !aborted) {
                    short[] state = (short[]) activeEntity[1];
                    short[] owner = (short[]) ((Object[]) activeEntity[3])[0];
                    // When there is no celebration to show, players go to their idle animations.
                    // The break then hands drawing to drawGame.
                    if (!celebrating && matchPhase != 2 && (!isHumanTeam(owner[0]) || !humanInPlay) && !altCelebration) {
                        if (pauseTimer == -1) {
                            pauseTimer = 60;
                        }
                        for (int index = 8; index < 8 + (teamSize << 1); index++) {
                            Object[] player = (Object[]) entities[index];
                            short[] data = (short[]) player[1];
                            // Animations 69 and 6 are left alone, 34 moves to 69, and the rest
                            // move to 6 only when data[7] is 0. Here 28 and 29 are also left
                            // alone, unlike in the loop below.
                            if (data[18] != 69 && data[18] != 6) {
                                if (data[18] == 34) {
                                    Actor.setAnimation(player, 69);
                                } else if (data[7] == 0 && data[18] != 29 && data[18] != 28) {
                                    Actor.setAnimation(player, 6);
                                }
                            }
                        }
                        break;
                    }
                    for (int index = 8; index < 8 + (teamSize << 1); index++) {
                        Object[] player = (Object[]) entities[index];
                        short[] data = (short[]) player[1];
                        // The active entity is skipped so it can run its own celebration below.
                        if (player != activeEntity && data[18] != 69 && data[18] != 6) {
                            if (data[18] == 34) {
                                Actor.setAnimation(player, 69);
                            } else if (data[7] == 0) {
                                Actor.setAnimation(player, 6);
                            }
                        }
                    }
                    // The celebration animation starts once state[7] is 0 or less. Bit 2 of
                    // state[21] is set only when owner[1] is 7 and cleared otherwise.
                    if (state[18] != 68 && state[18] != 73) {
                        if (state[7] <= 0) {
                            if (altCelebration) {
                                Actor.setAnimation(activeEntity, 73);
                            } else {
                                Actor.setAnimation(activeEntity, 68);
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
                        celebrating = false;
                        altCelebration = false;
                    }
                    break;
                }
                // A suspended or aborted game drops back to state 1 and is still drawn by
                // drawGame.
                gameState = 1;
                break;
            case 5:
                if (clearScreen) {
                    // 176 by 220 is the full drawing area used throughout this method.
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                }
                drawOverlay(graphics);
                return true;
            case 6:
                {
                    int phaseDone = 0;
                    int introFinished = 0;
                    if (introPhase == 0 || introPhase == 2) {
                        clearScreen = true;
                        drawScene(graphics, false);
                    }
                    leftSoftKey = null;
                    rightSoftKey = getText(3, 23);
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
                        drawPortrait(graphics, 0, portraitX, 45, introData[1], false);
                        drawPortrait(graphics, 1, 176 - portraitX - 47, 115, introData[2], true);
                    }
                    if (stateTimer >= 7) {
                        // From tick 7 a new script line appears every 60 ticks or on keys 0x10020.
                        // Resetting the timer to 7 restarts the 60-tick wait.
                        if ((stateTimer - 7) % 60 == 0 || (keyState & 0x10020) != 0) {
                            stateTimer = 7;
                            introLine++;
                            introText = null;
                            // Script lines are separated by byte 124, the '|' character.
                            String line = getToken(introScript, (byte) 124, introLine);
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
                            textFont.drawWrapped(graphics, textFont.wrapText(introText, 99, 1), textX, textY, 20);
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
                    if ((keyState & 0x20000) != 0) {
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
                        introData = null;
                        introFont = null;
                        introScript = null;
                        bannerText = (String) messages[0];
                        bannerBlinks = true;
                        bannerType = 1;
                        showBanner();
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
                        for (int index = 8; index < (teamSize << 1) + 8; index++) {
                            if (((short[]) ((Object[]) entities[index])[1])[7] > 0) {
                                busy = 1;
                            }
                        }
                        if (busy == 0) {
                            if (playerWon) {
                                playEffect(15, 1, true);
                            } else {
                                playEffect(37, 1, true);
                            }
                            Actor.setTarget((Object[]) entities[winner], 123, 0);
                            Actor.setTarget((Object[]) entities[winnerPartner], 143, 0);
                            Actor.setTarget((Object[]) entities[loser], 97, 0);
                            Actor.setTarget((Object[]) entities[loserPartner], 75, 0);
                            Actor.setActive((Object[]) entities[winner], true);
                            Actor.setActive((Object[]) entities[winnerPartner], true);
                            Actor.setActive((Object[]) entities[loser], true);
                            Actor.setActive((Object[]) entities[loserPartner], false);
                            if (Actor.getPosition((Object[]) entities[winnerPartner], 0) - Actor.getPosition((Object[]) entities[loser], 0) > 0) {
                                Actor.setFacing((Object[]) entities[winnerPartner], 2);
                            } else {
                                Actor.setFacing((Object[]) entities[winnerPartner], 0);
                            }
                            if (humanInPlay && matchRules[1] == 0) {
                                short[] owner = (short[]) ((Object[]) activeEntity[3])[0];
                                Actor.setAnimation((Object[]) entities[owner[1]], 9);
                            }
                            Actor.setAnimation(ball, 7);
                            stateTimer = 1;
                        } else {
                            for (int index = 0; index < 12; index++) {
                                Actor.animate((Object[]) entities[index]);
                                Actor.updatePosition((Object[]) entities[index]);
                            }
                        }
                    } else if (stateTimer == 1) {
                        if (focusState[18] == 0) {
                            if (playerWon) {
                                // Text 15 is used for a win by more than 5 outside mode 2 when
                                // matchRules[0] is below 2. Otherwise the stored win message is
                                // shown.
                                if (scores[teamA] - scores[teamB] > 5 && gameMode != 2 && matchRules[0] < 2) {
                                    bannerText = getText(4, 15);
                                } else {
                                    bannerText = (String) messages[1];
                                }
                            } else {
                                bannerText = (String) messages[2];
                            }
                            bannerBlinks = false;
                            bannerType = 2;
                            showBanner();
                            stateTimer = 2;
                        }
                    } else if (replayMode == 0) {
                        stateTimer = -1;
                        // Only a winning first-stage mode 2 game with no challenge goes to screen
                        // 18. Everything else goes to screen 25. Case 10/11 repeats this choice.
                        if (gameMode == 2 && matchStage == 0 && challengeIndex == -1 && playerWon) {
                            changeScreen(18, -1, null);
                            return true;
                        }
                        changeScreen(25, -1, null);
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
                        Actor.animate((Object[]) entities[index]);
                        Actor.updatePosition((Object[]) entities[index]);
                    }
                    drawScene(graphics, true);
                    if ((keyState & 0x20000) != 0) {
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
                        resetPositions(true);
                        Actor.setAnimation((Object[]) entities[6], 1);
                        Actor.setAnimation((Object[]) entities[7], 1);
                        Actor.reset((Object[]) teams[teamA]);
                        for (int index = 8; index < 8 + (teamSize << 1); index++) {
                            Object[] player = (Object[]) entities[index];
                            short[] data = (short[]) player[1];
                            short[] owner = (short[]) ((Object[]) player[3])[0];
                            Actor.setAnimation(player, 58);
                            if (owner[0] == 0) {
                                // owner[1] is set by team, 7 for team 0 and 6 for the other.
                                owner[1] = 7;
                            } else {
                                owner[1] = 6;
                            }
                        }
                        Actor.setAnimation((Object[]) entities[5], 9);
                        Actor.stop((Object[]) entities[5]);
                        Actor.placeAt(ball, 0, 0, 0, 0, false, true);
                        // Subtracting 88 and 110 (half the 176 by 220 screen) centres the view on
                        // fieldData[23], fieldData[24].
                        scrollCamera(fieldData[23] - 88, fieldData[24] - 110, 0);
                        cameraMode = 3;
                        cameraTicks = 0;
                        cameraLocked = true;
                        for (int index = 0; index < entityCount; index++) {
                            Actor.animate((Object[]) entities[index]);
                            Actor.updatePosition((Object[]) entities[index]);
                        }
                    } else if (stateTimer == 0) {
                        cameraMode = 0;
                        cameraTicks = 0;
                        cameraLocked = true;
                    }
                    Actor.animate((Object[]) entities[4]);
                    Actor.updatePosition((Object[]) entities[4]);
                    if (stateTimer > 4) {
                        drawScene(graphics, true);
                    } else if (stateTimer == 4) {
                        drawScene(graphics, false);
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    } else {
                        drawScene(graphics, false);
                    }
                    stateTimer++;
                    return true;
                }
                // State 8 hands the kickoff to the team other than kickoffTeam and resumes play at
                // once.
                if (kickoffTeam == teamA) {
                    setupKickoff(teamB);
                } else {
                    setupKickoff(teamA);
                }
                gameState = 1;
                return true;
            case 10:
            case 11:
                stateTimer = -1;
                if (gameMode == 2 && matchStage == 0 && challengeIndex == -1 && playerWon) {
                    changeScreen(18, -1, null);
                    return true;
                }
                changeScreen(25, -1, null);
                return true;
            default:
                return true;
        }
        // Reached only by states 1 and 4.
        drawGame(graphics);
        return true;
    }
}
