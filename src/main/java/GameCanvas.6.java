import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  private static long lastTickTime;
  public static boolean[] flags;
  public static int subState;
  public static int mode;
  public static int nextScreen;
  public static int screenParam;
  public static String vMIDletVersionKey = "MIDlet-Version";
  public static GameSprite[] adSprites = new GameSprite[3];
  public static GameSprite logo;
  public static int iCount25;
  public static int icount;
  public static String show_itemName;
  public static int screenState;
  public static long unscaledTimeStamp;
  public static long currentTime;
  public static boolean requireReDraw;
  public static boolean isRunning;
  public static boolean requireReDraw3;
  public static int keysPressed;
  public static int keysHeld;
  public static int inputKeys;
  public static int keysReleased;
  public static String itmTitle;
  public static String itmLeftText;
  public static int menuIndex;
  public static int logoSprite;
  public static int menuScroll;
  public static int menuCount;
  public static int menuOffset;
  public static boolean menuChanged;
  public static short[] ballPosition;
  public static Object cameraTarget;
  public static boolean isLoaded;
  public static int cellN;
  public static GameSprite ariral14b;
  public static GameSprite arial11b;
  public static Image[] images;
  public static String infoText;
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
  public static short[] ballData;
  public static Object controlledPlayer;
  public static Object[] teamObjects;
  public static short[] controlledPlayerData;
  public static Object ballOwner;
  public static short[] timerData;
  public static int enableShutDown;
  public static int autoRushMode;
  public static int scale_auto_rush;
  public static boolean[] options;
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
  public static Object[] elementsPool;
  public static Object[] teamBoosts;
  public static short[] teamPlayerIds;
  public static int mIndexVersus;
  public static String hardModeText;
  public static int difficulty;
  public static byte iCountText25;
  public static int call_auto_rush_time;
  public static int iCountText34;
  public static boolean game_pause;
  public static int m_zoomin;
  public static int soundOn;
  public static boolean[] flagsC;
  public static boolean[] dtsSelected;
  public static GameSprite largeDigits;
  public static boolean isAutoChangeState;
  public static GameSprite publisherLogoSprite;

  public static boolean renderFrame(Graphics g) {
    switch(screenState) {
      case 13: 
        // Screen 13 is the only case that returns false; every other path returns true.
        return false;

      case 14: 
        if(requireReDraw) {
          g.setColor(0);
          g.fillRect(0, 0, 176, 220);
          paintMenuBackground(g);
        }
        drawMenu(g, true);
        break;

      case 15: 
        if(requireReDraw) {
          g.setClip(0, 0, 176, 220);
          g.setColor(0);
          g.fillRect(0, 0, 176, 220);
          paintMenuBackground(g);
          arial11b.drawString(g, getModuleText(3, 15), 6, 5, 20);
          ariral14b.setPalette(2);
          ariral14b.setTextColor(-1);
          ariral14b.setAlignment(0);
          ariral14b.drawString(g, ariral14b.wrapText(new String(infoText), 158, 1), 11, 36, 20);
          ariral14b.restoreDefaults();
          itmTitle = getModuleText(3, 11);
          if(menuIndex == 8) itmLeftText = null;
          else itmLeftText = getModuleText(3, 4);
        }
        boolean chk = false;
        boolean isUpdate = false;
        if((inputKeys & 0x00004010) != 0) {
          // The same key at the first page, or the 0x40000 key on any page, leaves to screen 3.
          if(menuIndex == 0) chk = true;
          else {
            isUpdate = true;
            menuIndex--;
          }
        } else
        if((inputKeys & 0x00030020) != 0 || (inputKeys & 0x00008040) != 0) {
          // Past the last page (8) the key returns immediately, skipping the redraw request below.
          if(menuIndex == 8) return true;
          isUpdate = true;
          menuIndex++;
        } else
        if((inputKeys & 0x00040000) != 0) chk = true;
        if(isUpdate) {
          // Page 0 appends the MIDlet-Version property to its text; pages 1..8 use plain text.
          if(menuIndex == 0) infoText = (new StringBuffer()).append(getModuleText(1, 0)).append(
              ((MIDlet) GloftAND1.instance).getAppProperty(vMIDletVersionKey)).toString();
          else infoText = getModuleText(1, 0 + menuIndex);
          requireReDraw3 = true;
        }
        if(chk) changeScreen(3, -1, null);
        break;

      case 23: 
        if(requireReDraw) {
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
          if(flagsC[i]) numberSelected++;

        boolean isPlayerSelected = false;
        int posSelect = -1;
        for(int i = 0; i < 3; i++)
          if(dtsSelected[i]) {
            isPlayerSelected = true;
            posSelect = i;
            break;
          }

        if(requireReDraw) {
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
            largeDigits.paintFrameTransformed(g, posSelect, obnavigatedPos, startY + 8 - largeDigits.getFrameHeight(posSelect) / 2, 0);
            String label = (new StringBuffer()).append(getModuleText(6, cellN)).append(getModuleText(3, 98)).toString();
            ariral14b.setAlignment(3);
            ariral14b.setTextColor(-1);
            ariral14b.setPalette(1);
            ariral14b.drawPage(g, ariral14b.wrapText(label, 176, 1), 88, startY + 58 - 2, 33);
          } else {
            g.setClip(0, 0, 176, 220);
            paintMenuBackground(g);
          }
          arial11b.setAlignment(0);
          arial11b.drawString(g, getModuleText(3, 94), 5, 5, 20);
          if(numberSelected > 0) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            g.fillRect(0, 60, 176, 38);
            // With two cards they start at y=35 and y=94 (59 apart); a single card starts at y=65.
            int posy = 88;
            if(numberSelected == 2) posy -= 53;
            else posy -= 23;

            for(int j = 0; j < 16; j++)
              if(flagsC[j]) {
                drawTileCard(g, j, posy, 55);
                posy += 59;
              }

          }
          if(difficulty == 2) {
            itmTitle = null;
            itmLeftText = getModuleText(3, 88);
          } else {
            itmTitle = getModuleText(3, 46);
            itmLeftText = getModuleText(3, 10);
          }
        }
        String s2;
        if(difficulty == 2)
          s2 = hardModeText;
        else
        if(iCountText25 == 3)
          s2 = getModuleText(3, 96);
        else
          s2 = getModuleText(3, 95);
        if((iCountText34 & 3) < 2) {
        }
        ariral14b.setAlignment(3);
        ariral14b.setTextColor(-1);
        ariral14b.drawString(g, ariral14b.wrapText(s2, 170, 1), 88, 23, 17);
        if(numberSelected > 0) {
          ariral14b.setAlignment(0);
          ariral14b.drawString(g, new String(getModuleText(3, 97)), 88, 44, 17);
        }
        // slide the selected player's number in from the right
        if(obnavigatedPos > 94) {
          obnavigatedPos -= increaseVel;
          if(increaseVel > 1)
            increaseVel -= 3;
          if(increaseVel < 1)
            increaseVel = 1;
          requireReDraw3 = true;
        }
        if(obnavigatedPos < 94)
          obnavigatedPos = 94;
        iCountText34++;
        // At difficulty 2 the confirm key does nothing, and the other key returns to screen 4 when
        // a versus index is set.
        if((inputKeys & 0x00040000) != 0) {
          if(difficulty != 2)
            startGame(8, gameData2);
        } else
        if((inputKeys & 0x00030020) != 0) {
          if(difficulty == 2) {
            if(mIndexVersus == -1)
              changeScreen(3, -1, null);
            else
              changeScreen(4, -1, null);
          } else
          {
            changeScreen(3, -1, null);
            playMidiTrack(mode);
          }
        }
        break;

      case 29: 
        if(statGameState == 0 || statGameState == 1 || requireReDraw) {
          itmTitle = getModuleText(3, 110);
          itmLeftText = "a";
          ariral14b.setTextColor(-1);
          g.setClip(0, 0, 176, 220);
          // Draws a gradient mirrored at top and bottom. i*255/110 runs 0..255, and as an RGB int
          // this is the blue channel, with both halves meeting on line 110.
          for(int i = 0; i < 111; i++) {
            g.setColor(i * 255 / 110);
            g.drawLine(0, i, 176, i);
            g.drawLine(0, 220 - i, 176, 220 - i);
          }

          // Values 0..2 index adSprites and text 104+iCount25; 3 shows the publisher page instead.
          if(iCount25 != 3) {
            int posy = 25;
            int ynd = 7;
            if(iCount25 == 0)
              ynd = 12;
            g.setColor(0xffffff);
            g.fillRect(10, posy - 2, 156, 161);
            adSprites[iCount25].paintAnimation(g, 0, 88, ynd + 100, 0, 0, 0);
            ariral14b.setPalette(1);
            // (time & 1023) < 500 shows the highlight for about 500 of every 1024 ms.
            if(show_itemName != null && show_itemName.compareTo("") != 0 && (unscaledTimeStamp & 1023L) < 500L) {
              g.setColor(0xff0000);
              g.fillRect(50, 96, 76, 25);
              ariral14b.setPalette(4);
              ariral14b.drawString(g, getModuleText(3, 102), 88, 100, 17);
              ariral14b.setPalette(1);
            }
            ariral14b.drawPage(g, getModuleText(3, 104 + iCount25), 88, 198, 3);
          } else {
            publisherLogoSprite.paintAnimation(g, 0, 88, 50, 0, 0, 0);
            ariral14b.setPalette(2);
            ariral14b.drawPage(g, (new StringBuffer()).append(getModuleText(3, 107)).append(" ").append(getModuleText(3, 108)).append("\n").append(getModuleText(3, 109)).toString(), 88, 110, 3);
            if(show_itemName != null && show_itemName.compareTo("") != 0 && (unscaledTimeStamp & 1023L) < 500L) {
              g.setColor(0xff0000);
              g.fillRect(35, 150, 107, 14);
              ariral14b.drawString(g, getModuleText(3, 103), 88, 157, 3);
            }
          }
          // soundOn counts down the transition. When it hits 0 the page index takes icount, and
          // while idle logoSprite -1 draws the static frames.
          if(soundOn > 0) {
            soundOn--;
            if(soundOn == 0)
              iCount25 = icount;
          } else
            logoSprite = -1;
          switch(logoSprite) {
            case 1:
              logo.paintFrame(g, 1, 154, 110);
              logo.paintAnimationFrame(g, 3, 0, 22, 110, 0, 0, 0);
              break;

            case 2:
              logo.paintFrame(g, 2, 22, 110);
              logo.paintAnimationFrame(g, 0, 0, 154, 110, 0, 0, 0);
              break;

            default:
              logo.paintFrame(g, 0, 154, 110);
              logo.paintFrame(g, 3, 22, 110);
              break;
          }
          requireReDraw3 = true;
        }
        if(statGameState == 0) {
          if((inputKeys & 0x00020000) != 0) {
            advanceState();
          } else
          if((inputKeys & 0x00040000) != 0) {
            changeScreen(3, -1, null);
          } else
          if(soundOn <= 0) {
            menuIndex = iCount25;
            int value = handleNavigation(4, 16400, 32832, true);
            // Bits 1 and 2 of the result pick a direction and bit 4 means confirm; confirm opens
            // the URL only when one is set.
            if((value & 3) != 0) {
              logo.resetAnimation(1);
              logo.resetAnimation(2);
              icount = menuIndex;
              if(value == 1) {
                soundOn = 1;
                logoSprite = 2;
              } else
              if(value == 2) {
                soundOn = 1;
                logoSprite = 1;
              }
              show_itemName = getUrlProperty(icount);
            } else
            if(value == 4 && show_itemName != null && show_itemName.compareTo("") != 0) {
              System.out.println((new StringBuffer()).append("url=").append(show_itemName).toString());
              openUrl(show_itemName);
            }
          }
        } else {
          drawMenu(g, false);
          requireReDraw = true;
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
    if(controlledPlayer != null)
      teamPlayerIds[playerType] = controlledPlayerData[13];
    for(int i = 0; i < numSprites; i++)
      Entity.preUpdate((Object[]) gameObjects[i]);

    if(statGameState == 1) {
      // AI runs only during play (state 1) and only for player objects from index 8.
      for(int i = 8; i < numSprites; i++)
        Entity.updateAI((Object[]) gameObjects[i]);

    }
    if((inputKeys & 0x800) != 0 && controlledPlayer != null && controlledPlayerData[0] != justSwitchCameraIndex && screenState != 10)
      Entity.selectPlayer(Entity.findSwitchTarget(teamObjects));
    for(int i = 0; i < numSprites; i++)
      Entity.update((Object[]) gameObjects[i]);

    updateSprites();
    Entity.updateCamera((Object[]) cameraTarget, 0, false);
    updateSmallBitmaps();
    updateSpriteWithBitmap();
    if(statGameState == 1) {
      // A camera switch to a new index restores the clock from matchSettings[4] and re-arms the
      // one-shot time-up sound.
      if(justSwitchCameraIndex != lastSwitchCameraIndex && justSwitchCameraIndex != -1) {
        lastSwitchCameraIndex = (byte) justSwitchCameraIndex;
        lastGameOverTime = matchSettings[4];
        isAutoChangeState = false;
      } else
      if(!isGoalEventEnhance && !goalSequenceOver && !isClockStopped) {
        // before and after are the smaller of the two clocks, so the warning flag follows
        // whichever runs out first.
        long before = lastGameOverTime < totalTime ? lastGameOverTime : totalTime;
        lastGameOverTime -= unscaledTimeStamp - currentTime;
        if(lastGameOverTime <= 0L) {
          lastGameOverTime = 0L;
          // isAutoChangeState keeps sound 18 to a single start, even though both clocks can reach
          // zero.
          if(!isAutoChangeState) {
            startMidi(18, true, false);
            isAutoChangeState = true;
          }
        }
        if(matchSettings[1] == 1) {
          totalTime = (int)(totalTime - (unscaledTimeStamp - currentTime));
          if(totalTime <= 0) {
            totalTime = 0;
            if(!isAutoChangeState) {
              startMidi(18, true, false);
              isAutoChangeState = true;
            }
          }
        }
        long after = lastGameOverTime < totalTime ? lastGameOverTime : totalTime;
        // Sets the 0x40 bit only on the frame where the clock crosses 4000 or 2000 ms. For
        // example, before 4030 and 50 ms elapsed gives 3980, which fires once.
        if(before > 2000L && after <= 2000L) {
          if(timerData != null)
            timerData[8] |= 0x40;
        } else
        if(before > 4000L && after <= 4000L &&
            timerData != null)
          timerData[8] |= 0x40;
      }
      long remaining = lastGameOverTime < totalTime ? lastGameOverTime : totalTime;
      // Fires only when a frame's remaining time lands strictly inside 7000..7100 or 3200..3300
      // ms.
      if(remaining > 7000L && remaining < 7100L) {
        showScreen(33, 1);
      } else
      if(remaining > 3200L && remaining < 3300L)
        showScreen(34, 1);
    }
    if(statGameState == 1 || statGameState == 4) {
      boolean ballBusy = false;
      // Ball states 1 and 2 always block the time-up check. State 0 blocks while gameObjects[6] or
      // [7] owns the ball, and states 5 and 7 block while ballData[7] is nonzero.
      if(ballData[18] != 1 && ballData[18] != 2) {
        if(ballData[18] == 0)
          ballBusy = ballOwner == gameObjects[6] || ballOwner == gameObjects[7];
        else
        if(ballData[18] == 7 || ballData[18] == 5)
          ballBusy = ballData[7] != 0;
      } else {
        ballBusy = true;
      }
      if(!ballBusy && !isTimeCheckDisabled)
        if(matchSettings[1] == 1 && totalTime <= 0) {
          if(matchScore[playerType] > matchScore[playerType5])
            startRound();
          else
          if(matchScore[playerType5] > matchScore[playerType])
            endRound();
          else {
            totalTime = 60000;
            lastGameOverTime = matchSettings[4];
            statGameState = 9;
            obnavigatedPos = 0;
            resetTransition();
          }
        } else
        if(lastGameOverTime <= 0L && statGameState == 1) {
          if(game_pause)
            m_zoomin = 3;
          showScreen(2, 1);
          statGameState = 8;
          obnavigatedPos = 0;
          resetTransition();
        }
    }
    paintScreen(g, true);
    if(statGameState != 4) {
      // ring buffer of the last 30 frames
      if(undo_buf == -1) {
        undo_buf = 0;
        findex = 0;
      } else {
        findex++;
        if(findex >= 30)
          findex = 0;
        if(findex == undo_buf) {
          undo_buf++;
          if(undo_buf >= 30)
            undo_buf = 0;
        }
      }
      Object[] frame = (Object[]) trail[findex];
      // station holds one x,y pair per slot at findex*2, so it needs 60 entries to match the 30
      // frames in trail.
      station[findex << 1] = ballPosition[0];
      station[(findex << 1) + 1] = ballPosition[1];
      // Snapshots cover the seven objects gameObjects[5..11], one short[8] each in the trail
      // frame.
      for(int i = 0; i < 7; i++) {
        short[] snapshot = (short[]) frame[i];
        short[] source = (short[]) ((Object[]) gameObjects[i + 5])[1];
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
    if(isShowCPU != -1 && statGameState != 9) {
      short[] keeperData = (short[]) ((Object[]) gameObjects[4])[1];
      boolean ready = true;
      if(keeperData[18] == 2)
        ready = keeperData[27] >= keeperData[26] >> 1;
      else
      if(keeperData[18] == 1)
        ready = false;
      short[] poolData = (short[]) elementsPool[1];
      // Fires as soon as pool state is 69, or at the latest when the countdown reaches 0.
      // isShowCPU drops by one each frame until it reaches -1, where this block stops running.
      if(ready && totalTime > 0 && (poolData[18] == 69 || isShowCPU <= 0)) {
        boolean continuePlay = false;
        itmLeftText = null;
        isAutoRushCPU = true;
        // Score mode needs both the target score and the lead. With target 5 and margin 2, a 5-4
        // score keeps playing but 6-4 calls startRound.
        if(matchSettings[1] == 0 && matchScore[playerType] >= matchSettings[2] && matchSettings[3] <= matchScore[playerType] - matchScore[playerType5])
          startRound();
        else
        if(matchSettings[1] == 0 && matchScore[playerType5] >= matchSettings[2] && matchSettings[3] <= matchScore[playerType5] - matchScore[playerType])
          endRound();
        else {
          hasPaused = 1;
          continuePlay = true;
          statGameState = 2;
        }
        if(continuePlay && options[5]) {
          call_auto_rush_time = 0;
          enableShutDown = 1;
          scale_auto_rush = 0;
          autoRushMode = 0;
          if(showAutoRush <= 0) {
            if(((short[]) ((Object[]) elementsPool[3])[0])[0] == playerType)
              startMidi(9, true, false);
            else
              startMidi(8, true, false);
          }
          Entity.setActive((Object[]) gameObjects[4], true);
          Entity.setAnimation((Object[]) gameObjects[4], 0);
        }
        updateScrollPhysics();
      }
      isShowCPU--;
    }
    if(!isClockStopped && statGameState != 4) {
      for(int i = 0; i < 2; i++) {
        int[] boost = (int[]) teamBoosts[i];
        // boost[2] counts down in ms. On expiry the level cycles 0,1,2,0 with strength/duration
        // 20/30000, 35/40000 and 50/50000.
        if(boost[2] > 0) {
          boost[2] = (int)(boost[2] - (unscaledTimeStamp - currentTime));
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
            for(int j = 0; j < numPlayers << 1; j++) {
              Object[] playerInfo = (Object[]) ((Object[]) gameObjects[8 + j])[3];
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
    boolean skipPressed = (inputKeys & 0x00030020) != 0;
    if(isGoalEventEnhance && (goalSequenceOver || skipPressed)) {
      boolean finished = true;
      // Without the skip key, the goal sequence ends only when every player has info[9] == 7 and
      // stands at its target info[2],info[3].
      if(!skipPressed)
        for(int i = 8; i < 8 + (numPlayers << 1); i++) {
          Object[] player = (Object[]) gameObjects[i];
          short[] data = (short[]) player[1];
          short[] info = (short[]) ((Object[]) player[3])[0];
          if(info[9] != 7 || info[2] != data[5] || info[3] != data[6]) {
            finished = false;
            break;
          }
        }
      else {
        older(true);
        Entity.setPosition(ballEntity, 0, 0, 0, 0, false, true);
        for(int i = 9; i < 8 + (numPlayers << 1); i++)
          Entity.setActive((Object[]) gameObjects[i], false);

        justSwitchCameraIndex = -1;
        lastSwitchCameraIndex = -1;
        // Clearing input stops the same press from also reaching advanceState below, since both
        // masks include 0x20000.
        inputKeys = 0;
      }
      if(finished) {
        cameraTarget = ballEntity;
        isGoalEventEnhance = false;
        isPlayMusicVibrate(7);
        for(int i = 6; i <= 7; i++) {
          Object[] player = (Object[]) gameObjects[i];
          short[] data = (short[]) player[1];
          Entity.setAnimation(player, 1);
          Entity.preUpdate(player);
          Entity.resetPosition(player);
          data[28] = -1;
          data[29] = -1;
        }

        resetLevel();
        Entity.selectPlayer((Object[]) goalTraces[playerType]);
        for(int i = 8; i < 8 + (numPlayers << 1); i++) {
          Object[] player = (Object[]) gameObjects[i];
          short[] data = (short[]) player[1];
          short[] info = (short[]) ((Object[]) player[3])[0];
          Entity.setAnimation(player, 58);
          // Team 0 players get role 7 and all others 6.
          if(info[0] == 0)
            info[1] = 7;
          else
            info[1] = 6;
        }

        Entity.setAnimation((Object[]) gameObjects[5], 9);
        Entity.setPosition(ballEntity, 0, 0, 0, 0, false, true);
        // Centres the viewport on the ball, with 88 and 110 being half of the 176x220 screen.
        updateViewport(ballData[23] - 88, ballData[24] - 110, 0);
      }
    }
    if(!isGoalEventEnhance && (inputKeys & 0x00020000) != 0)
      advanceState();

  }

  // shows the pending message popup, if there is one
  public static void startLevel() {
    // Does nothing unless isShowCPU_TimeText is set. Otherwise it starts a 3000 ms display with
    // counters reset and mode 1.
    if(isShowCPU_TimeText != null) {
      showAutoRush = 3000;
      call_auto_rush_time = 0;
      enableShutDown = 1;
      scale_auto_rush = 0;
      autoRushMode = 1;
    }
  }
}
