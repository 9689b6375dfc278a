import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  public static int frameStart;
  public static int cachedIndex;
  public static int mode;
  public static int fh;
  public static int iconBIndex;
  public static String versionKey = "MIDlet-Version";
  public static BitmapFont[] adSprites = new BitmapFont[3];
  public static BitmapFont activePanel;
  public static int fo;
  public static int screenState;
  public static long currentTime;
  public static long lastTime;
  public static boolean needsRedraw;
  public static boolean dirty3;
  public static boolean needsRedraw2;
  public static boolean soundOn;
  public static int counter;
  public static int gameMode;
  public static int hitCount;
  public static int selectedIndex;
  public static int scrollOffset;
  public static boolean backgroundReady;
  public static int difficulty2;
  public static int bonusCount;
  public static BitmapFont hudBalls;
  public static BitmapFont hudFrame;
  public static BitmapFont fadeEffectSprite;
  public static BitmapFont clockFont;
  public static BitmapFont scoreFont;
  public static BitmapFont labelFont;
  public static int gameState;
  public static short[] frameIndices;
  public static boolean aborted;
  public static Object[] entities;
  public static int spriteCount;
  public static int activePlayer;
  public static short[] ballData;
  public static Object activeEntity;
  public static Object[] attackerSprite;
  public static short[] laneOwner;
  public static Object cacheObject;
  public static short[] cameraData;
  public static int clipEnabled;
  public static int transitionStyle;
  public static int actionState;
  public static short[] menuValues;
  public static Object[] enemyObjects;
  public static boolean isPaused;
  public static int[] scoreValues;
  public static byte textIndex;
  public static long elapsedMillis;
  public static int durationMillis;
  public static Object[] frameDataTable;
  public static Object[] timers;
  public static short[] pendingCounts;
  public static int shownSeconds;
  public static short[] shownCounts;
  public static int[] shownScores;
  public static Image timerImage;
  public static Image[] barImages;
  public static Image[] barFillImages;
  public static boolean attackTriggered;
  public static int animationCount;
  public static Object[] animationTable;
  public static int animationIndex;
  public static int holdFrames;
  public static int colCount;
  public static short[] animationFrame;
  public static int maxAnimationIndex;
  public static int animationCursor;
  public static int difficulty;
  public static byte attempts;
  public static byte restrictionLevel;
  public static byte secondaryLevel;
  public static boolean exitRequested;
  public static int fadeTimer;
  public static boolean clearRequested;
  public static int baseY;
  public static boolean backgroundDirty;
  public static int backgroundStep;
  public static short[] bandHeights;
  public static short[] bandColors;
  public static int bandFrame;
  public static int drawCount;
  public static Object[] bandData;
  public static int savedGameState;
  public static boolean pauseRequested;
  public static BitmapFont menuBackground;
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
   * The stored copy is narrowed to a byte, so a frame above 127 is saved negative (200 becomes
   * -56). frameIndices is still looked up with the full value.
   */
  public static void setFrame(int frame) {
    menuValues[0] = (short) (byte) frame;
    frameIndices = (short[]) enemyObjects[frame];
  }

  /**
   * Returns null only when no table is loaded. Ids in header[0] start at 8, so an id below 8 gives
   * a negative index.
   */
  public static byte[] getFrameData(Object[] frameData) {
    if (frameDataTable == null) {
      return null;
    }
    short[] header = (short[]) frameData[1];
    return (byte[]) frameDataTable[header[0] - 8];
  }

  /**
   * Draws on a 176x220 screen. Score and label images are re-rendered only when their value
   * differs from the shown copy. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
   */
  public static void paintHud(Graphics graphics) {
    hudFrame.paintFrameAt(graphics, 0, 4, 4, 0, 0, 0);
    hudFrame.paintFrameAt(graphics, 1, 172, 4, 0, 0, 0);

    int[] timer0 = (int[]) timers[0];
    int leftBar;
    if (isTimerActive(0)) {
      leftBar = 0;
      // The fill is right-aligned at x=57. Example: timer0[2]=10 and timer0[3]=20 give 20 px,
      // clipped from x=37. timer0[3] must be nonzero.
      int fillWidth = 40 * timer0[2] / timer0[3];
      graphics.setClip(17 + (40 - fillWidth), 15, fillWidth, 2);
      SpriteOps.drawEntity(graphics, (Object[]) entities[0], true);
      graphics.setClip(0, 0, 176, 220);
      SpriteOps.drawEntity(graphics, (Object[]) entities[2], true);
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
      SpriteOps.drawEntity(graphics, (Object[]) entities[1], true);
      graphics.setClip(0, 0, 176, 220);
      SpriteOps.drawEntity(graphics, (Object[]) entities[3], true);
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
      if (scoreValues[slot] != shownScores[slot]) {
        String scoreText = Integer.toString(scoreValues[slot]);
        Graphics slotGraphics = barFillImages[slot].getGraphics();
        hudFrame.paintFrame(slotGraphics, 0, -(leftScoreX - 23), -3, 0);
        if (slot == 0) {
          scoreFont.drawString(slotGraphics, scoreText, 23, 0, 24);
        } else {
          scoreFont.drawString(slotGraphics, scoreText, 0, 0, 20);
        }
        shownScores[slot] = scoreValues[slot];
      }
      if (pendingCounts[slot] != shownCounts[slot]) {
        String label;
        // The active player's slot shows a fixed text. Other slots show the text for their pending
        // count.
        if (slot == activePlayer) {
          label = getModuleText(4, 8);
        } else {
          label = getModuleText(5, pendingCounts[slot]);
        }
        Graphics labelGraphics = barImages[slot].getGraphics();
        hudFrame.paintFrame(labelGraphics, 0, -13, -2, 0);
        if (slot == 0) {
          labelFont.drawString(labelGraphics, labelFont.wrapText(label, 35), 0, 0, 0);
        } else {
          labelFont.drawString(labelGraphics, labelFont.wrapText(label, 35), 35, 0, 24);
        }
        shownCounts[slot] = pendingCounts[slot];
      }
    }
    graphics.drawImage(barImages[0], 17, 6, 20);
    graphics.drawImage(barImages[1], 159, 6, 24);
    graphics.drawImage(barFillImages[0], leftScoreX, 7, 24);
    graphics.drawImage(barFillImages[1], rightScoreX, 7, 20);

    int leftIcon;
    if (textIndex == 0) {
      leftIcon = 1;
    } else if (isTimerActive(0)) {
      leftIcon = 2;
    } else {
      leftIcon = 0;
    }
    hudBalls.paintFrame(graphics, leftIcon, 6, 9, 0);

    int rightIcon;
    if (textIndex == 1) {
      rightIcon = 1;
    } else if (isTimerActive(1)) {
      rightIcon = 2;
    } else {
      rightIcon = 0;
    }
    hudBalls.paintFrame(graphics, rightIcon, 161, 9, 0);

    // Redraw the seconds counter only when its value changes
    int elapsedSeconds = (int) (elapsedMillis / 1000L);
    if (elapsedSeconds != shownSeconds) {
      Graphics timeGraphics = timerImage.getGraphics();
      timeGraphics.setColor(0);
      timeGraphics.fillRect(0, 0, 16, 11);
      timerFont.setPalette(2);
      timerFont.drawString(timeGraphics, Integer.toString(elapsedSeconds), 8, 5, 3);
      shownSeconds = elapsedSeconds;
    }
    int timerX = 88 - 8;
    graphics.setClip(0, 0, 176, 220);
    // Blink the counter and flash its border red when little time is left
    if (elapsedMillis < 11000L && (elapsedMillis & 0x3ffL) < 333L && elapsedMillis != 0L) {
      graphics.setColor(0);
      graphics.fillRect(timerX + 1, 5, 14, 9);
    } else {
      graphics.drawImage(timerImage, timerX, 4, 20);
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
      clockFont.setPalette(1);
      clockFont.drawString(graphics, new StringBuffer().append(minuteText).append(":").append(secondText).toString(), 88, 17, 17);
    }
  }

  public static void advanceState() {
    // The gameState != 3 and != 5 guard stops a second request from overwriting savedGameState
    // with the pause state itself.
    if (screenState == 8 && gameState != 3 && gameState != 5) {
      setCamera(0, 0);
      savedGameState = gameState;
      scrollOffset = 12;
      gameState = 3;
      dirty3 = true;
      selectedIndex = 0;
      pauseRequested = true;
    } else if (screenState == 29) {
      gameState = 1;
      scrollOffset = 16;
      selectedIndex = 0;
    }
  }

  /**
   * Parses the table only on the first call. The layout is one count byte, then 9 bytes per entry.
   * Bytes 2 and 3 are stored minus 25 (30 becomes 5), and isKeyAllowed compares them with key
   * codes.
   */
  public static void loadAnimations(byte[] data) {
    if (animationTable == null) {
      int pos = 0;
      animationCount = data[pos++];
      animationTable = new Object[animationCount];
      for (int i = 0; i < animationCount; i++) {
        byte[] anim = new byte[9];
        animationTable[i] = anim;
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
    advanceAnimation();
  }

  /**
   * current[1] is the limit for both counters. When holdFrames reaches it, play moves to the next
   * entry. When colCount reaches it, the same entry restarts.
   */
  public static void advanceAnimation() {
    byte[] current = (byte[]) animationTable[animationIndex];
    if (holdFrames == current[1]) {
      holdFrames = 0;
      colCount = 0;
      animationIndex++;
      animationFrame = null;
    } else if (colCount == current[1]) {
      holdFrames = 0;
      colCount = 0;
      animationFrame = null;
    } else if (holdFrames == 0 && colCount == 0) {
      animationFrame = null;
    }
    // The maximum is recorded before the wrap, so it can reach animationCount. It is also kept
    // after the wrap, which keeps every entry it covers unlocked in isKeyAllowed.
    if (animationIndex > maxAnimationIndex) {
      maxAnimationIndex = animationIndex;
    }
    if (animationIndex >= animationCount) {
      animationIndex = 0;
      animationCursor = -1;
    }
  }

  /**
   * Only entities from index 8 on are considered, and only those whose state [18] is 32.
   */
  public static void rollEnemyAttacks(Object[] sprite) {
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
          // of 32 in frameIndices, 54*32>>6=27, so the chance is 27 out of 128.
          int delta = (128 + spriteInfo[18] - otherInfo[21]) >> 1;
          int threshold;
          if (hasTarget != 0) {
            threshold = (delta * frameIndices[31]) >> 6;
          } else {
            threshold = (delta * frameIndices[30]) >> 6;
          }
          // roll & 0x7F is uniform over 0..127, so a threshold of 128 or more always triggers.
          if ((roll & 0x7F) < threshold) {
            attackTriggered = true;
            SpriteOps.setAnimation((Object[]) other, 46);
          } else {
            SpriteOps.setAnimation((Object[]) other, 34);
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
              SpriteOps.setVisible(sprite, true);
            } else {
              SpriteOps.setAnimation(sprite, 4);
            }
          } else {
            // Kind 3 is visible on two of every four steps, which produces a blink.
            if (kind == 3 && (spriteData[27] & 3) >= 2) {
              SpriteOps.setVisible(sprite, true);
            } else {
              SpriteOps.setVisible(sprite, false);
            }
            spriteData[27]++;
          }
          break;
        case 4:
          if (spriteData[27] >= spriteData[26]) {
            SpriteOps.setAnimation(sprite, 0);
            SpriteOps.setVisible(sprite, true);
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
          SpriteOps.setVisible(sprite, true);
          break;
        case 1:
        case 5:
          SpriteOps.setVisible(sprite, false);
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
    if (kind != 0 && (spriteData[1] == 33 || spriteData[1] == 34) && (cameraData[18] == 14 || cameraData[18] == 15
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
          if (transitionStyle == 1) {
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
        if (transitionStyle == 0) {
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
        if (transitionStyle == 0) {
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
        if (transitionStyle == 0) {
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
          fadeEffectSprite.paintFrame(graphics, 4, col << 3, row << 3, 0);
        }
      }
    } else {
      switch (backgroundStep) {
        case 0:
          if (pass == 1) {
            drawMap(graphics);
            bandColors = (short[]) bandData[0];
            bandHeights = (short[]) bandData[1];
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
                fadeEffectSprite.paintFrame(graphics, tileSet, col << 3, row << 3, 0);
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
    // Loads once. The raw data is dropped after the cache is built to free heap, so loadData must
    // not be called again on this instance.
    if (menuBackground == null) {
      loadResourceFile("/d1", true);
      menuBackground = new BitmapFont("spriteMenuBackground");
      menuBackground.loadData(readResource(2, false), 0);
      clearResources();
      menuBackground.buildCache(0, 0, -1, -1);
      menuBackground.rawData = null;
      System.gc();
    }
    menuBackground.paintFrameAt(graphics, 0, 0, 0, 0, 0, 0);
  }

  /**
   * Clears the animation progress, including the unlock level, and the restriction levels, then
   * persists them with saveState.
   */
  public static void resetState2() {
    frameStart = 0;
    cachedIndex = 0;
    animationIndex = 0;
    holdFrames = 0;
    colCount = 0;
    animationFrame = null;
    maxAnimationIndex = 0;
    animationCursor = -1;
    exitRequested = false;
    attempts = 0;
    restrictionLevel = 0;
    secondaryLevel = 0;
    mode = 3;
    saveState();
  }

  public static boolean isActionKey(int key) {
    if (difficulty2 != 4 && (scrollOffset == 2 || scrollOffset == 13) && (key == 7 || key == 8 || key == 9)
        && (screenState == 3 || screenState == 8)) {
      return true;
    }
    if (scrollOffset == 13 && (key == 6 || key == 0) && screenState == 8) {
      return true;
    }
    if (scrollOffset == 12 && difficulty == 2 && key == 1 && screenState == 8) {
      return true;
    }
    if (screenState == 5 && menuValues[1] == 1) {
      return key == 3;
    }
    return false;
  }

  /**
   * Level 1 blocks key 4, and level 2 blocks keys 4 and 5. Otherwise the first entry listing the
   * key decides: the key is allowed only once play has reached that entry. Keys not listed in any
   * entry are refused.
   */
  public static boolean isKeyAllowed(int key) {
    if (restrictionLevel == 1) {
      if (key == 4) {
        return false;
      }
    } else if (restrictionLevel == 2 && (key == 4 || key == 5)) {
      return false;
    }
    for (int i = 0; i < animationCount; i++) {
      byte[] anim = (byte[]) animationTable[i];
      for (int j = 0; j < 2; j++) {
        if (anim[2 + j] == key) {
          return maxAnimationIndex <= i;
        }
      }
    }
    return false;
  }
}
