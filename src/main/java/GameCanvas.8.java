import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static short[] frameCoords;
   public static short cursorShort;
   public static int frameCounter;
   public static int cachedIndex;
   public static int mode;
   public static int frameTick;
   public static int gameSpeed;
   public static int screenState;
   public static int frameLimit;
   public static long currentTime;
   public static long lastTime;
   public static boolean needsRedraw;
   public static boolean backgroundDirty;
   public static int animPhase;
   public static Object cachedBuffer;
   public static int effectType;
   public static int effectTimer;
   public static int drawOffset;
   public static Object cachedData;
   public static int itemWidth;
   public static int hitCounter;
   public static int effectDelay;
   public static byte[] byteScratch;
   public static int bounceOffset;
   public static int colorScaleV;
   public static int scrollX;
   public static int scrollY;
   public static int mapWidth;
   public static int mapHeight;
   public static int cellWidth;
   public static int cellHeight;
   public static Image logoImage;
   public static byte[] dataBlockA;
   public static byte[] dataBlockB;
   public static byte[] dataBlockC;
   public static byte[] dataBlockD;
   public static Image[] fieldTileImages;
   public static Image[] tileImages;
   public static int topTilesetW;
   public static int topTilesetH;
   public static int fieldTilesetW;
   public static int fieldTilesetH;
   public static BitmapFont fontLarge;
   public static BitmapFont portraitBoxSprite;
   public static BitmapFont clockFont;
   public static BitmapFont labelFont;
   public static BitmapFont fontHeader;
   public static Image[] images;
   public static String infoText;
   public static byte[] pendingScript;
   public static int pendingKind;
   /**
    * Each value 0 to 15 appears exactly once, so this maps each card index to a distinct portrait
    * module.
    */
   public static byte[] keyPermutation = {7, 15, 3, 5, 2, 9, 14, 12, 13, 6, 10, 0, 1, 8, 11, 4};
   public static int selectionState;
   public static Object[] entities;
   public static int spriteCount;
   public static short[] ballData;
   public static int clipEnabled;
   public static int clipMode;
   public static int actionState;
   public static boolean[] flags;
   public static short[] menuValues;
   public static byte[] drawOrder;
   public static byte textIndex;
   public static Object[] animationTable;
   public static int animationIndex;
   public static int holdFrames;
   public static int colCount;
   public static short[] animationFrame;
   public static int savedByte11;
   public static int savedByte12;
   public static int difficulty;
   public static byte attempts;
   public static byte savedByte17;
   public static byte savedByte18;
   public static boolean exitRequested;
   public static int loadingTipIndex;
   public static boolean loadingDirty;
   public static boolean animating;
   public static BitmapFont helpOverlay;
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
         helpOverlay.drawFrame(g, 0, 102, 84, 0, 0, 0);
      }

      fontHeader.setPalette(0);
      fontHeader.drawString(g, getModuleText(3, 33), 88, 192, 17);
      g.setColor(8684676);
      g.drawRect(42, 201, 91, 5);
      if (frameLimit != 11 && frameLimit != 25) {
         if (helpOverlay == null) {
            if (difficulty == 0 && frameLimit == 8) {
               int lineHeight = 9;
               clockFont.setPalette(1);
               clockFont.setSpacing(-1);
               clockFont.drawString(g, getModuleText(6, 5), 15, 56 - lineHeight - 1, 20);
               paintMenuItems(g, 56, lineHeight);
            } else {
               // pick one of eight loading tips once
               if (loadingTipIndex == -1) {
                  // Masking off the sign bit keeps the remainder in 0..7, so the tip is text 2 to
                  // 9. An index of -1 means no tip has been picked yet.
                  loadingTipIndex = (GloftAND1.frameStart.nextInt() & 2147483647) % 8 + 0;
               }

               String tip = getModuleText(8, 2 + loadingTipIndex);
               clockFont.setSpacing(-1);
               clockFont.setLineGap(2);
               clockFont.setPalette(0);
               clockFont.drawWrappedText(g, clockFont.wrapText(tip, 152, 1), 12, 17, 0);
               clockFont.resetSpacing();
            }
         }
      } else {
         g.setColor(0);
         g.fillRect(0, 50, 176, 121);
         drawLabel(g, true, false, 0, 171, 36);
         if (frameLimit == 11) {
            clockFont.setPalette(0);
            clockFont.setSpacing(-1);
            clockFont.setLineGap(1);
            clockFont.drawWrappedText(g, clockFont.wrapText(infoText, 99, 1), 66, 110, 6);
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
      data[6] = (byte)animationIndex;
      data[7] = (byte)holdFrames;
      data[8] = (byte)colCount;
      if (animationFrame == null) {
         data[9] = -1;
         data[10] = -1;
      } else {
         data[9] = (byte)animationFrame[0];
         data[10] = (byte)animationFrame[1];
      }

      data[11] = (byte)savedByte11;
      data[12] = (byte)savedByte12;
      data[13] = (byte)menuValues[0];
      data[14] = (byte)(flags[5] ? 1 : 0);
      data[15] = (byte)(exitRequested ? 1 : 0);
      data[16] = attempts;
      data[17] = savedByte17;
      data[18] = savedByte18;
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
      animationIndex = data[6];
      holdFrames = data[7];
      colCount = data[8];
      byte frameFirst = data[9];
      byte frameSecond = data[10];
      // A missing frame pair is saved as -1, -1. When either byte is -1, the current
      // animationFrame is left unchanged rather than set to null.
      if (frameFirst != -1 && frameSecond != -1) {
         animationFrame = new short[2];
         animationFrame[0] = (short)frameFirst;
         animationFrame[1] = (short)frameSecond;
      }

      savedByte11 = data[11];
      savedByte12 = data[12];
      menuValues[0] = (short)data[13];
      flags[5] = data[14] == 1;
      exitRequested = data[15] == 1;
      attempts = data[16];
      savedByte17 = data[17];
      savedByte18 = data[18];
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
         bytes = new byte[end - start + 1];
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
         fontLarge.setPalette(0);
      } else {
         fontLarge.setPalette(1);
      }

      fontLarge.drawModule(g, portrait, x, y, 0);
      // Only a card sitting exactly at the peak gets the sprite frame. All other cards get a plain
      // outline.
      if (distance == 0) {
         g.setClip(x - 3, y - 3, 53, 53);
         portraitBoxSprite.drawFrame(g, 0, x - 3, y - 3, 0, 0, 0);
      } else {
         g.setClip(x - 1, y - 1, 48, 48);
         g.setColor(3092784);
         g.drawRect(x - 1, y - 1, 47, 47);
      }

      g.setClip(0, 0, 176, 220);
      if (marked) {
         cornerIcons.drawFrame(g, 0, x + 23, y, 0, 0, 0);
      } else if (slot == 2) {
         if (selectionState == 0 && markState == 0) {
            cornerIcons.drawFrame(g, 0, x + 23, y, 0, 0, 0);
         } else if (selectionState == 0 && !marked) {
            cornerIcons.drawFrame(g, 1, x + 23, y, 0, 0, 0);
         }
      }

      String caption = null;
      int id = character;
      byte[] entry = (byte[])animationTable[animationIndex];
      // The difficulty-2 caption takes precedence over the allowed-key caption.
      if (difficulty == 2 && (entry[2] == id || entry[3] == id)) {
         caption = getModuleText(3, 84);
      } else if (isKeyAllowed(id)) {
         caption = getModuleText(3, 83);
      }

      if (caption != null) {
         clockFont.drawString(g, caption, x + 23, y + 23, 3);
      }
   }

   public static void drawSlotCard(Graphics g, int slot, int x, int y, int index, boolean above) {
      g.setClip(0, 0, 176, 220);
      fontLarge.setPalette(0);
      // Unlike drawCharacterCard, the index is used as given, so it must be in 0 to 15.
      fontLarge.drawModule(g, keyPermutation[index], x, y, 0);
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

      labelFont.drawWrappedText(g, labelFont.wrapText(getLabel(index), 47, 1), x + 23, y, anchor);
   }

   public static void drawTileCard(Graphics g, int index, int x, int y) {
      byte portrait = keyPermutation[index];
      g.setClip(0, 0, 176, 220);
      fontLarge.setPalette(0);
      fontLarge.drawModule(g, portrait, x, y, 0);
      g.setColor(0);
      g.drawRect(x - 1, y - 1, 48, 48);
      String label = getLabel(index);
      labelFont.setSpacing(1);
      labelFont.setLineGap(1);
      // The label starts 2 pixels below the 48-pixel card.
      labelFont.drawWrappedText(g, labelFont.wrapText(label, 57, 1), x + 23, y + 50, 17);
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
      if (effectType == 1) {
         return;
      }

      cachedData = data;
      effectType = type;
      effectTimer = 0;
      drawOffset = duration;
      switch(type) {
      case 1:
         SpriteOps.updateSprite((Object[])entities[5], true);
         // For example, a duration of 30 gives itemWidth 15.
         itemWidth = duration >> 1;
         break;
      case 2:
         itemWidth = 64;
         hitCounter = 0;
         effectDelay = 0;
         short[] state = (short[])((Object[])entities[4])[1];
         SpriteOps.setSpriteState((Object[])entities[4], 0);
         SpriteOps.setSpriteValue((Object[])entities[4], 36, 0);
         SpriteOps.updateSprite((Object[])entities[4], false);
         break;
      default:
         break;
      }
   }

   public static void resetTransition() {
      cachedData = null;
      effectType = 0;
      effectTimer = 0;
      drawOffset = 0;
      itemWidth = 0;
      hitCounter = 0;
      effectDelay = 0;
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
      byte[] tiles = readResource(resource + 1, true);
      byte[] tileFlags = readResource(resource + 2, true);
      byte[] layout = readResource(resource + 3, true);
      short[] modules = parseShortTable(layout);
      BitmapFont tileset = new BitmapFont("topTileset_thumbnail");
      tileset.load(readResource(resource + 0, false), 0);
      int layoutWidth = layout[0] & 255;
      int layoutHeight = layout[1] & 255;
      // Drawing starts at layout row 5. The 23 by 8 cells of 8 pixels make 184 by 64, which is
      // clipped to the 176 by 58 image.
      int start = 5 * layoutWidth + 0;
      Graphics g = images[slot].getGraphics();
      tileset.setPalette(altPalette ? 1 : 0);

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

            tileset.drawModule(g, modules[tiles[cell] & 255], col * 8, row * 8, flip);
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
      dataBlockC = readResource(base + 1, true);
      dataBlockD = readResource(base + 2, true);
      byte[] layout = readResource(base + 3, false);
      short[] modules = parseShortTable(layout);
      BitmapFont tileset = new BitmapFont("topTileset");
      tileset.load(readResource(base + 0, false), 0);
      tileImages = new Image[modules.length];

      for(int k = 0; k < modules.length; ++k) {
         // Negative module numbers leave that slot's image null.
         if (modules[k] >= 0) {
            tileImages[k] = tileset.createModuleImage(modules[k]);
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
      dataBlockA = readResource(1, true);
      dataBlockB = readResource(2, true);
      byte[] fieldLayout = readResource(3, false);
      short[] fieldModules = parseShortTable(fieldLayout);
      BitmapFont fieldTileset = new BitmapFont("fieldTileset");
      fieldTileset.load(readResource(0, false), 0);
      // Bases other than 4, 8 and 12 keep the tileset's own palette.
      switch(base) {
      case 4:
         fieldTileset.setPalette(1);
         break;
      case 8:
         fieldTileset.setPalette(0);
         break;
      case 12:
         fieldTileset.setPalette(2);
         break;
      default:
         break;
      }

      fieldTileImages = new Image[fieldModules.length];

      for(int k = 0; k < fieldModules.length; ++k) {
         if (fieldModules[k] >= 0) {
            fieldTileImages[k] = fieldTileset.createModuleImage(fieldModules[k]);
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
      scrollX = -cellWidth;
      scrollY = -cellHeight;
      needsRedraw = true;
      backgroundDirty = true;
   }
}
