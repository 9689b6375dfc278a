import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static short[] dataTable;
   public static short cursorShort;
   public static int cachedIndex;
   public static int iconAIndex;
   public static int iconBIndex;
   public static BitmapFont activePanel;
   public static int gameSpeed;
   public static int screenState;
   public static long currentTime;
   public static long cachedTime;
   public static boolean needsRedraw;
   public static boolean dirty2;
   public static boolean dirty3;
   public static int inputFlags;
   public static Object cachedBuffer;
   public static long lastInputTime;
   public static String hintText;
   public static int selectedIndex;
   public static int scrollOffset;
   public static boolean stateFlag;
   public static int menuLayout;
   public static int bonusCount;
   public static BitmapFont iconLayer;
   public static BitmapFont clockFont;
   public static BitmapFont fontHeader;
   public static BitmapFont bodyFont;
   public static Image[] images;
   public static short[] ballStates;
   public static Object[] menuItems;
   public static int scrollX;
   public static int scrollSpeed;
   public static String labelText1;
   public static String hintText3;
   public static String helpText;
   public static short[] animationFrame;
   public static Object[] entities;
   public static int playerCount;
   public static boolean[] flags;
   public static short[] menuValues;
   public static Object[] enemyObjects;
   public static byte textIndex;
   public static int animationCount;
   public static Object[] animationTable;
   public static int animationIndex;
   public static short[] frameIndices;
   public static int frameSetIndex;
   public static String subtitleText;
   public static String footerText;
   public static String messageText;
   public static int difficulty;
   public static int animTick;
   public static BitmapFont bigIcon;
   public static int choiceIndex;
   public static BitmapFont splashSprite;
   public static BitmapFont menuDecalSprite;
   public static BitmapFont flameSprite;

   /**
    * Screen 2 is the splash with the ticker bar, 3 the main menu, and 4 and 5 the choice screens.
    * Only screen 5 takes choice and settings input. scrollOffset is the phase of the current
    * screen.
    */
   public static boolean paintScreen(Graphics g) {
      switch(screenState) {
      case 2: {
         splashSprite.drawFrame(g, 0, 0, 0, 0, 0, 0);
         // Blinks: drawn for the first 500 of every 1024 time units.
         if((currentTime & 1023L) < 500L) {
            clockFont.setColor(-1);
            clockFont.setAlignment(0);
            clockFont.drawText(g, getModuleText(3, 36), 88, 110, 3);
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
               iconBText = getModuleText(3, iconAIndex);
            } else {
               iconBText = getModuleText(3, iconBIndex);
            }

            clockFont.setColor(-1);
            clockFont.setStyle(4);
            clockFont.setAlignment(0);
            int moduleWidth = clockFont.measureText(iconBText);
            // scrolling ticker text
            clockFont.drawText(g, iconBText, 176 - scrollX, 187, 6);
            // The text scrolls 3 px per frame until all of it has left the left edge, then the bar
            // closes.
            scrollX += 3;
            if(scrollX > moduleWidth + 176) {
               scrollX = 0;
               scrollOffset = 3;
            }
         }

         if((inputFlags & 32) != 0) {
            changeScreen(3, -1, null);
         }
         break;
      }
      case 3:
         g.setColor(0);
         g.fillRect(0, 0, 176, 220);
         paintMenuBackground(g);
         if(menuDecalSprite == null) {
            // The decal is loaded once and kept. clearResources runs only after readResource has
            // taken the sprite data, so this order must stay.
            loadResourceFile("/d14", true);
            menuDecalSprite = new BitmapFont("spriteMenuDecal1");
            menuDecalSprite.setData(readResource(1, false), 0);
            clearResources();
            menuDecalSprite.setBounds(0, 0, -1, -1);
            menuDecalSprite.pixelData = null;
            System.gc();
         }

         menuDecalSprite.drawFrame(g, 0, 145, 109, 0, 0, 0);
         drawMenu(g, false);
         needsRedraw = true;
         break;
      case 4:
      case 5: {
         if(needsRedraw) {
            menuLayout = 6;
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
         bigIcon.drawImageFrame(g, choiceIndex, scrollX, 14, 0);
         // slide the image in and slow it down
         if(scrollX > 94) {
            scrollX -= scrollSpeed;
            if(scrollSpeed > 1) {
               scrollSpeed -= 3;
            }

            if(scrollSpeed < 1) {
               scrollSpeed = 1;
            }

            dirty3 = true;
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

         fontHeader.setOffset(-1, -1);
         int headerWidth = fontHeader.measureText(getModuleText(6, headerIndex));
         fontHeader.setAlignment(0);
         fontHeader.drawText(g, getModuleText(6, headerIndex), 88, 110, 3);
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
            clockFont.drawText(g, hintStatus, 88, 86, 3);
         }

         int y = 135;
         int itemH = 10;
         bodyFont.drawText(g, getModuleText(6, 5), 6, 5, 20);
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

            iconLayer.drawFrame(g, 2, leftX, arrowY, 0, 0, 0);
            iconLayer.drawFrame(g, 3, rightX, arrowY, 0, 0, 0);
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
                  dirty3 = true;
               }

               if((inputFlags & 262144) != 0) {
                  changeScreen(3, -1, null);
               } else if((inputFlags & 196640) != 0 && !isTierUnlocked(choiceIndex)) {
                  scrollOffset = 1;
                  selectedIndex = 0;
                  dirty3 = true;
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

                  dirty3 = true;
               }

               // Leaving the settings puts the cursor back on the current choice.
               if((inputFlags & 262144) != 0) {
                  scrollOffset = 0;
                  dirty3 = true;
                  selectedIndex = choiceIndex;
               } else if((inputFlags & 196640) != 0 && !isTierUnlocked(choiceIndex)) {
                  startMatch = true;
               }
            }
         } else if((inputFlags & 262144) != 0) {
            changeScreen(3, -1, null);
         } else if((inputFlags & 196640) != 0 && !isTierUnlocked(choiceIndex)) {
            startMatch = true;
         }

         if(startMatch) {
            if(difficulty != 2) {
               setFrame(menuValues[0]);
            }

            // In difficulty 2 the rows are reset and the break skips changeScreen, so the screen
            // stays where it is.
            if(difficulty == 2) {
               resetRows();
               break;
            }

            changeScreen(6, -1, null);
         }
         break;
      }
      default:
         break;
      }

      return true;
   }

   /**
    * Picks characters into ballStates (-1 marks a free slot) from a 16-card carousel centred on
    * selectedIndex.
    */
   public static boolean paintSlotSelect(Graphics g) {
      int countJ;
      // countJ counts the filled slots, which sit at the front of ballStates and end at the first
      // -1.
      for(countJ = 0; countJ < playerCount && ballStates[countJ] != -1; ++countJ) {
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

      byte[] opponentPair = (byte[])animationTable[animationIndex];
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
               if(ballStates[moveSpeed] == selectedIndex) {
                  // deselect: shift the following slots down
                  for(int i2 = moveSpeed + 1; i2 < playerCount; ++i2) {
                     ballStates[i2 - 1] = ballStates[i2];
                  }

                  selectedUsed = true;
                  countJ = 0;
                  break;
               }
            }

            if(!selectedUsed) {
               for(moveSpeed = 0; moveSpeed < playerCount; ++moveSpeed) {
                  if(ballStates[moveSpeed] == -1) {
                     ballStates[moveSpeed] = (short)selectedIndex;
                     break;
                  }
               }

               // countJ was counted before this pick was stored, so countJ == playerCount - 1
               // means this pick filled the last free slot.
               if(countJ == playerCount - 1) {
                  if(difficulty == 2) {
                     changeScreen(7, -1, null);
                  } else {
                     startGame(8, ballStates);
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
               if(ballStates[moveSpeed] == selectedIndex) {
                  selectedUsed = true;
                  break;
               }
            }

            ++selectedIndex;
            if(selectedIndex >= 16) {
               selectedIndex = 0;
            }

            for(moveSpeed = 0; moveSpeed < playerCount; ++moveSpeed) {
               if(ballStates[moveSpeed] == selectedIndex) {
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
               if(ballStates[moveSpeed] == selectedIndex) {
                  selectedUsed = true;
                  break;
               }
            }

            --selectedIndex;
            if(selectedIndex < 0) {
               selectedIndex = 15;
            }

            for(moveSpeed = 0; moveSpeed < playerCount; ++moveSpeed) {
               if(ballStates[moveSpeed] == selectedIndex) {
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
      short[] playerLocal = (short[])((Object[])((Object[])menuItems[selectedIndex])[3])[0];
      needsRedraw = true;
      if(changeValue) {
         // height in feet and inches
         int feet = playerLocal[16] / 12;
         int inches = playerLocal[16] % 12;
         hintText3 = new StringBuffer().append(getModuleText(5, 51)).append(Integer.toString(feet)).append("'").append(Integer.toString(inches)).append("\"").toString();
         helpText = new StringBuffer().append(getModuleText(5, 50)).append(Integer.toString(playerLocal[17])).toString();
      }

      int i2 = 136;
      moveSpeed = getLineHeight(g, 2);
      clockFont.setAlignment(1);
      clockFont.setColor(-1);
      clockFont.drawText(g, getModuleText(5, playerLocal[13]), 14, i2, 20);
      clockFont.setAlignment(0);
      i2 += moveSpeed + 1;
      clockFont.drawText(g, getModuleText(5, playerLocal[14]), 14, i2, 20);
      i2 += moveSpeed;
      clockFont.drawText(g, new StringBuffer().append(labelText1).append(getModuleText(5, playerLocal[15])).toString(), 14, i2, 20);
      i2 += moveSpeed;
      clockFont.drawText(g, new StringBuffer().append(hintText3).append(", ").append(helpText).toString(), 14, i2, 20);
      i2 += moveSpeed;
      clockFont.drawText(g, new StringBuffer().append(getModuleText(5, 52)).append(getModuleText(5, playerLocal[31])).toString(), 14, i2, 20);
      clockFont.drawText(g, new StringBuffer().append(getModuleText(5, 53)).append(getModuleText(5, playerLocal[32])).toString(), 14, i2 + moveSpeed, 20);
      g.setClip(0, 0, 176, 220);
      hintText = null;

      int countI;
      for(countI = 0; countI < playerCount; ++countI) {
         if(ballStates[countI] == selectedIndex) {
            hintText = getModuleText(3, 1);
         }
      }

      if(hintText == null && !isSpecialSelected) {
         hintText = getModuleText(3, 0);
      }

      if(scrollSpeed != 0) {
         g.setClip(0, 0, 176, 220);
         flameSprite.drawAt(g, 0, 63, 119);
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
               if(ballStates[count] == index) {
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
         flameSprite.drawAt(g, 0, 63, 119);
         int bounce;
         // Gives offsets 0,1,2,3,4,3,2,1 over each 8-frame cycle.
         if((animTick & 7) < 4) {
            bounce = animTick & 3;
         } else {
            bounce = 4 - (animTick & 3);
         }

         iconLayer.drawFrame(g, 3, 117 + bounce, 110, 0, 0, 0);
         iconLayer.drawFrame(g, 2, 62 - bounce - 5, 110, 0, 0, 0);
         ++animTick;
      }

      boolean activeSelected = false;
      for(countI = 0; countI < playerCount; ++countI) {
         if(ballStates[countI] == selectedIndex) {
            activeSelected = true;
         }
      }

      drawCharacterCard(g, selectedIndex, 2, scrollX, activeSelected, countJ);
      bodyFont.drawText(g, getModuleText(3, 82), 6, 5, 20);
      // Backing out throws away every pick and returns to screen 4 in difficulty 2, otherwise to
      // screen 5.
      if((inputFlags & 262144) != 0) {
         ballStates = null;
         if(difficulty == 2) {
            changeScreen(4, -1, null);
         } else {
            changeScreen(5, -1, null);
         }
      }

      return true;
   }

   /**
    * Intro before a match, run in phases by selectedIndex with scrollX as the frame counter.
    * Phases 0-2 last 4 frames each and phase 3 waits for input.
    */
   public static boolean paintPreview(Graphics g) {
      byte[] indices = (byte[])animationTable[animationIndex];
      needsRedraw = true;
      g.setClip(0, 0, 176, 220);
      paintMenuBackground(g);
      bodyFont.drawText(g, getModuleText(3, 44), 6, 5, 20);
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

      drawTileCard(g, ballStates[0], panelLeftY, 72);
      drawTileCard(g, ballStates[1], panelLeftY, 138);
      clockFont.drawText(g, getModuleText(3, 81), panelLeftY + 23, 62, 17);
      int panelRightY = 114;
      if(selectedIndex == 1) {
         // The right panel slides in at 176, 160, 145, 130, then rests at 114, which mirrors the
         // left panel's 15.
         panelRightY = 176 - (scrollX * 62 / 4 - 47) - 47;
      }

      if(selectedIndex != 0) {
         drawTileCard(g, indices[2], panelRightY, 72);
         drawTileCard(g, indices[3], panelRightY, 138);
         clockFont.drawText(g, getModuleText(3, 84), panelRightY + 23, 62, 17);
      }

      int y = 28;
      clockFont.setAlignment(1);
      clockFont.drawText(g, new String(messageText), 88, y, 17);
      y += 11;
      clockFont.setAlignment(0);
      clockFont.drawText(g, new String(subtitleText), 88, y, 17);
      y += 11;
      clockFont.drawText(g, new String(footerText), 88, y, 17);
      g.setClip(0, 0, 176, 220);
      SpriteOps.drawAll(g, (Object[])entities[4], false);
      if(selectedIndex == 3 && (currentTime & 1023L) < 500L) {
         bodyFont.drawText(g, getModuleText(3, 26), 88, 157 - getLineHeight(g, 0) - 1, 17);
         bodyFont.drawText(g, getModuleText(3, 25), 88, 157, 17);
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
         if(frameIndices != null) {
            changeScreen(4, -1, null);
         } else {
            ballStates[1] = -1;
            changeScreen(6, 7, null);
         }
      } else if(inputFlags != 0) {
         // The opponents go right after the player picks, so ballStates must hold at least
         // playerCount + 2 entries.
         ballStates[playerCount + 0] = (short)indices[2];
         ballStates[playerCount + 1] = (short)indices[3];
         frameIndices = null;
         frameIndices = new short[playerCount];

         for(int p = 0; p < playerCount; ++p) {
            frameIndices[p] = ballStates[p];
         }

         menuValues[0] = (short)(byte)frameSetIndex;
         short[] startFrame = (short[])enemyObjects[frameSetIndex];
         short[] endFrame = (short[])enemyObjects[frameSetIndex + 1];
         animationFrame = new short[102];

         // interpolate between the two frame sets
         for(int k = 0; k < 102; ++k) {
            int rangeF = endFrame[k] - startFrame[k];
            // Linear step between two 102-entry sets; e.g. start 10, end 30, index 1 of 4 gives
            // 15. Integer division truncates toward zero. animationCount must not be 0, and
            // enemyObjects must hold frameSetIndex + 1.
            int frameF = rangeF * animationIndex / animationCount;
            animationFrame[k] = (short)(startFrame[k] + frameF);
         }

         startGame(8, ballStates);
      }

      return true;
   }
}
