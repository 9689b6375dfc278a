import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static long startTime;
	public static int cachedIndex;
	public static int spacing;
	public static boolean needsRedraw;
	public static boolean dirty3;
	public static boolean needsRedraw2;
	public static int frameCount;
	public static int difficulty2;
	public static short[] cameraPos;
	public static int cameraX;
	public static int cameraY;
	public static int lastTileX;
	public static int lastTileY;
	public static int lookAhead;
	public static Object cachedArray;
	public static int mapColumns;
	public static int mapRows;
	public static boolean needsRedraw3;
	public static int panelWidth;
	public static int panelHeight;
	public static int cellWidth;
	public static int cellHeight;
	public static Image logoImage;
	public static byte[] dataBlockA;
	public static byte[] dataBlockB;
	public static byte[] dataBlockC;
	public static byte[] dataBlockD;
	public static Image[] fieldTileImages;
	public static Image[] tileImages;
	public static int upperColumns;
	public static int upperRows;
	public static int scrollX;
	public static int gameState;
	public static boolean aborted;
	public static int altSlot;
	public static Object[] ballObject;
	public static short[] ballData;
	public static Object activeEntity;
	public static short[] laneOwner;
	public static short[] facing;
	public static Object activeEntity2;
	public static short[] enemyPositions;
	public static int clipMode;
	public static int actionState;
	public static boolean isPaused;
	public static int battleSide;
	public static BitmapFont backLayer;
	public static BitmapFont bottomPanel;
	public static boolean useAltFont;
	public static int animPhase;


	/**
	 * Modes 0 and 1 move the view at once, modes 2 and 3 only store a target offset for
	 * updateScrollPhysics, and modes 1 and 3 take x and y relative to the current view plus any
	 * pending offset. While needsRedraw3 is set, one call turns 3 into 1 and 2 into 0 and clears
	 * the flag, so that call snaps instead of scrolling.
	 */
	public static void moveViewport(int x, int y, int mode)
	{
		if (needsRedraw3)
		{
			if (mode == 3)
			{
				mode = 1;
			}
			else if (mode == 2)
			{
				mode = 0;
			}
			needsRedraw3 = false;
		}
		if (mode == 1 || mode == 3)
		{
			x += cameraPos[0] + cameraPos[2];
			y += cameraPos[1] + cameraPos[3];
		}
		// Clamp to the bounds kept in cameraPos[8..11]: minimum x, minimum y, maximum x, maximum
		// y.
		if (x < cameraPos[8])
		{
			x = cameraPos[8];
		}
		if (x > cameraPos[10])
		{
			x = cameraPos[10];
		}
		if (y < cameraPos[9])
		{
			y = cameraPos[9];
		}
		if (y > cameraPos[11])
		{
			y = cameraPos[11];
		}
		if (mode != 0)
		{
			if (mode != 1)
			{
				// The stored offset is the distance from the current position, so
				// updateScrollPhysics can ease toward it.
				cameraPos[2] = (short) (x - cameraPos[0]);
				cameraPos[3] = (short) (y - cameraPos[1]);
				return;
			}
		}
		cameraPos[0] = (short) x;
		cameraPos[1] = (short) y;
	}

	public static void setCamera(int x, int y)
	{
		cameraX = x;
		cameraY = y;
	}

	public static void updateScreenState()
	{
		Object[] spriteData = (Object[]) cachedArray;
		short[] state = (short[]) spriteData[1];
		switch (cameraPos[12])
		{
			case 0:
			{
				short px = state[23];
				int py = state[24];
				// range >> 2 is 11, so the look-ahead reaches its full 44 pixels after four
				// frames.
				int range = 44;
				int dir = 0;
				if (state[17] == 0)
				{
					Object[] os = (Object[]) spriteData[3];
					short[] ss1 = (short[]) os[0];
					byte[] bs1 = (byte[]) os[2];
					// The vertical anchor is raised by an amount that depends on state[18].
					if (state[18] != 24 && state[18] != 25 && state[18] != 26 && state[18] != 26 &&
							state[18] != 28 && state[18] != 18 && state[18] != 30 && state[18] != 31)
					{
						if (state[18] != 14 && state[18] != 15 && state[18] != 20 && state[18] != 21)
						{
							py -= bs1[9];
						}
						else
						{
							py -= 35;
						}
					}
					else
					{
						py -= 70;
					}
					if (spacing != 10 && !aborted && (ss1[8] & 2) != 0)
					{
						if (ss1[0] == 0)
						{
							dir = 1;
						}
						else
						{
							dir = -1;
						}
					}
					else if (activeEntity != null && ss1[0] == laneOwner[0] && activeEntity2 != null)
					{
						dir = enemyPositions[5] - state[5];
					}
				}
				// shift the view ahead of the tracked sprite in its direction
				if (!aborted && !isPaused)
				{
					if (dir > 0)
					{
						lookAhead += range >> 2;
						// While facing[0] is 1 the look-ahead may not go past 0 to the right;
						// facing[0] of 0 does the same to the left.
						if (facing[0] == 1)
						{
							if (lookAhead > 0)
							{
								lookAhead = 0;
							}
						}
						else if (lookAhead > range)
						{
							lookAhead = range;
						}
					}
					else
					{
						lookAhead -= range >> 2;
						if (facing[0] == 0)
						{
							if (lookAhead < 0)
							{
								lookAhead = 0;
							}
						}
						else if (lookAhead < -range)
						{
							lookAhead = -range;
						}
					}
				}
				else if (dir > 0)
				{
					lookAhead += range >> 2;
					if (lookAhead > range)
					{
						lookAhead = range;
					}
				}
				else
				{
					lookAhead -= range >> 2;
					if (lookAhead < 0)
					{
						lookAhead = 0;
					}
				}
				// 88 and 110 are half of the 176 x 220 screen, so the point lands in the centre.
				moveViewport((int) (px + lookAhead - 88), py - 110, 2);
				break;
			}
			case 1:
			{
				SpriteLogic.update(spriteData, 0, false);
				short px = state[14];
				short py = state[15];
				if (px >= 0 && py >= 0)
				{
					moveViewport((int) (px - 88), py - 110, 2);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Each axis n (0 is x, 1 is y) uses [2+n] as the distance still to go, [4+n] as the speed and
	 * [6+n] as the acceleration. Acceleration grows by 2 a frame and flips sign within 10 pixels
	 * of the target. Speed keeps the target's sign, is capped at 25 on x and never passes the
	 * remaining distance.
	 */
	public static void updateScrollPhysics()
	{
		int a1 = 2;
		int a2 = 4;
		int a3 = 6;
		for (int n = 0; n <= 1; n++)
		{
			if (cameraPos[n + a1] == 0)
			{
				cameraPos[n + a2] = 0;
				cameraPos[n + a3] = 0;
			}
			else
			{
				int step;
				if (n == 0)
				{
					step = 2;
				}
				else
				{
					step = 2;
				}
				if (cameraPos[n + a1] < 0)
				{
					if (cameraPos[n + a2] > 0)
					{
						cameraPos[n + a2] = 0;
						cameraPos[n + a3] = 0;
					}
					if (cameraPos[n + a1] >= -10)
					{
						if (cameraPos[n + a3] < 0)
						{
							cameraPos[n + a3] = 0;
						}
						cameraPos[n + a3] += step;
						// When the tracked object is the ball in ballData state 8, the speed locks
						// to the ball's own speed once it is reached.
						if (cachedArray == ballObject && ballData[18] == 8 && ballData[8 + n] <= cameraPos[n + a2] + cameraPos[n + a3])
						{
							cameraPos[n + a2] = ballData[8 + n];
							cameraPos[n + a3] = 0;
						}
					}
					else
					{
						if (cameraPos[n + a3] > 0)
						{
							cameraPos[n + a3] = 0;
						}
						cameraPos[n + a3] -= step;
					}
					short delta = cameraPos[n + a3];
					if (delta == 0 && cameraPos[n + a3] != 0)
					{
						delta = -1;
					}
					cameraPos[n + a2] += delta;
					if (cameraPos[n + a2] >= 0)
					{
						cameraPos[n + a2] = -1;
					}
					if (n == 0 && cameraPos[n + a2] < -25)
					{
						cameraPos[n + a2] = -25;
					}
					if (cameraPos[n + a2] < cameraPos[n + a1])
					{
						cameraPos[n + a2] = cameraPos[n + a1];
					}
				}
				else
				{
					if (cameraPos[n + a2] < 0)
					{
						cameraPos[n + a2] = 0;
						cameraPos[n + a3] = 0;
					}
					if (cameraPos[n + a1] <= 10)
					{
						if (cameraPos[n + a3] > 0)
						{
							cameraPos[n + a3] = 0;
						}
						cameraPos[n + a3] -= step;
					}
					else
					{
						if (cameraPos[n + a3] < 0)
						{
							cameraPos[n + a3] = 0;
						}
						cameraPos[n + a3] += step;
					}
					short delta = cameraPos[n + a3];
					if (delta == 0 && cameraPos[n + a3] != 0)
					{
						delta = 1;
					}
					cameraPos[n + a2] += delta;
					if (cameraPos[n + a2] <= 0)
					{
						cameraPos[n + a2] = 1;
					}
					if (n == 0 && cameraPos[n + a2] > 25)
					{
						cameraPos[n + a2] = 25;
					}
					if (cameraPos[n + a2] > cameraPos[n + a1])
					{
						cameraPos[n + a2] = cameraPos[n + a1];
					}
				}
				cameraPos[n] += cameraPos[n + a2];
			}
		}
	}

	/**
	 * logoImage is a wrapping buffer of panelWidth x panelHeight pixels holding 8-pixel tiles, and
	 * only rows and columns new since lastTileX and lastTileY are drawn into it.
	 */
	public static void drawMap(Graphics graphics)
	{
		int tileX;
		int tileY;
		if (cameraPos == null)
		{
			tileX = 0;
			tileY = 0;
		}
		else
		{
			tileX = cameraPos[0] / 8;
			tileY = cameraPos[1] / 8;
			if (tileY < 0)
			{
				tileY = 0;
			}
		}
		int dx = tileX - lastTileX;
		int dy = tileY - lastTileY;
		Graphics buffer = logoImage.getGraphics();
		int top = tileY;
		int bottom = tileY + cellHeight - 1;
		if (spacing == 10)
		{
			bottom--;
		}
		if (bottom >= mapRows)
		{
			bottom = mapRows - 1;
		}
		int left = tileX;
		int rowStart = top;
		int right = tileX + cellWidth - 1;
		int rightEnd = bottom;
		if (right >= mapColumns)
		{
			right = mapColumns - 1;
		}
		if (rightEnd >= mapRows)
		{
			rightEnd = mapRows - 1;
		}
		int index = rowStart * mapColumns + tileX;
		// redraw only the rows and columns that scrolled into the wrapped buffer
		if (dy != 0)
		{
			if (dy < cellHeight && dy > -cellHeight)
			{
				if (dy > 0)
				{
					rowStart = rightEnd - dy;
					index = rowStart * mapColumns + tileX;
				}
				else
				{
					rightEnd = rowStart - dy;
				}
			}
			else
			{
				// A jump of a whole view height redraws every row, which already covers every
				// column.
				dx = 0;
			}
			drawTileRegion(buffer, left, right, rowStart, rightEnd, index);
			if (dx != 0)
			{
				// The column pass leaves out the rows the row pass has just drawn.
				if (dy > 0)
				{
					rightEnd = rowStart - 1;
					rowStart = top;
				}
				else
				{
					rowStart = rightEnd + 1;
					rightEnd = bottom;
				}
				index = rowStart * mapColumns + tileX;
			}
		}
		if (dx != 0)
		{
			if (dx < cellWidth && dx > -cellWidth)
			{
				if (dx > 0)
				{
					int oldLeft = left;
					left = right - dx;
					index += left - oldLeft;
				}
				else
				{
					right = left - dx;
				}
			}
			drawTileRegion(buffer, left, right, rowStart, rightEnd, index);
		}
		// The view is drawn as up to four blits: the main piece, the piece wrapped on the right,
		// the one wrapped at the bottom and the corner. With a 192-pixel panel and x = 100, wrapX
		// is (100 + 175) % 192 = 83, which is below 100, so the right piece is needed.
		int offX = cameraPos[0] % panelWidth;
		int offY = cameraPos[1] % panelHeight;
		int wrapX = (offX + 176 - 1) % panelWidth;
		int wrapY = (offY + 220 - 1) % panelHeight;
		int needX = 0;
		int needY = 0;
		int pieceW = panelWidth - offX;
		int pieceH = panelHeight - offY;
		int clipY = cameraY;
		int clipH = pieceH;
		// Drawing is kept between actionState and 220 - actionState; the top limit applies only in
		// clipMode 0.
		if (clipMode == 0 && clipY < actionState)
		{
			clipY = actionState;
		}
		if (clipY + clipH > 220 - actionState)
		{
			clipH = 220 - actionState - clipY;
		}
		if (clipH < 0)
		{
			clipH = 0;
		}
		graphics.setClip(cameraX, clipY, pieceW, clipH);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(logoImage, -offX + cameraX, -offY + cameraY, 20);
		if (wrapX < offX)
		{
			needX = 1;
			int cy = cameraY;
			int ch = pieceH;
			if (clipMode == 0 && cy < actionState)
			{
				cy = actionState;
			}
			if (cy + ch > 220 - actionState)
			{
				ch = 220 - actionState - cy;
			}
			if (ch < 0)
			{
				ch = 0;
			}
			graphics.setClip(pieceW + cameraX, cy, wrapX + 1, ch);
			graphics.drawImage(logoImage, pieceW + cameraX, -offY + cameraY, 20);
		}
		if (wrapY < offY)
		{
			needY = 1;
			int cy = pieceH + cameraY;
			int ch = wrapY + 1;
			if (clipMode == 0 && cy < actionState)
			{
				cy = actionState;
			}
			if (cy + ch > 220 - actionState)
			{
				ch = 220 - actionState - cy;
			}
			if (ch < 0)
			{
				ch = 0;
			}
			graphics.setClip(cameraX, cy, pieceW, ch);
			graphics.drawImage(logoImage, -offX + cameraX, pieceH + cameraY, 20);
		}
		if (needX != 0 && needY != 0)
		{
			int cy = pieceH + cameraY;
			int ch = wrapY + 1;
			if (clipMode == 0 && cy < actionState)
			{
				cy = actionState;
			}
			if (cy + ch > 220 - actionState)
			{
				ch = 220 - actionState - cy;
			}
			if (ch < 0)
			{
				ch = 0;
			}
			graphics.setClip(pieceW + cameraX, cy, wrapX + 1, ch);
			graphics.drawImage(logoImage, pieceW + cameraX, pieceH + cameraY, 20);
		}
		lastTileX = tileX;
		lastTileY = tileY;
	}

	/**
	 * start is the map index of (x1, y1). Rows below upperRows read dataBlockC and dataBlockD; the
	 * others read dataBlockA and dataBlockB from index start - planeSize.
	 */
	public static void drawTileRegion(Graphics graphics, int x1, int x2, int y1, int y2, int start)
	{
		int rows = y2 - y1 + 1;
		int cols = x2 - x1 + 1;
		int py = y1 * 8 % panelHeight;
		int planeSize = upperColumns * upperRows;
		for (int row = 0; row < rows; row++)
		{
			int rowIndex = start;
			int px = x1 * 8 % panelWidth;
			for (int col = 0; col < cols; col++)
			{
				if (start / mapColumns < upperRows)
				{
					int flip = 0;
					// Attribute 32 draws mirrored, 64 draws flipped vertically and 96 draws
					// rotated by 180, using the Sprite transform numbers 2, 1 and 3.
					if ((dataBlockD[start] & 0xFF) == 32)
					{
						flip = 2;
					}
					else if ((dataBlockD[start] & 0xFF) == 64)
					{
						flip = 1;
					}
					else if ((dataBlockD[start] & 0xFF) == 96)
					{
						flip = 3;
					}
					graphics.drawRegion(tileImages[dataBlockC[start] & 0xFF], 0, 0, 8, 8, flip, px, py, 0);
				}
				else
				{
					int localIndex = start - planeSize;
					int flip = 0;
					if ((dataBlockB[localIndex] & 0xFF) == 32)
					{
						flip = 2;
					}
					else if ((dataBlockB[localIndex] & 0xFF) == 64)
					{
						flip = 1;
					}
					else if ((dataBlockB[localIndex] & 0xFF) == 96)
					{
						flip = 3;
					}
					graphics.drawRegion(fieldTileImages[dataBlockA[localIndex] & 0xFF], 0, 0, 8, 8, flip, px, py, 0);
				}
				start++;
				px += 8;
				// The wrap assumes panelWidth and panelHeight are multiples of 8.
				if (px + 8 > panelWidth)
				{
					px = 0;
				}
			}
			start = rowIndex + mapColumns;
			py += 8;
			if (py + 8 > panelHeight)
			{
				py = 0;
			}
		}
	}


	public static void paintScreen(Graphics graphics, boolean needsFullPaint)
	{
		// In state 3 the scene is painted only while needsRedraw is set.
		if (gameState != 3)
		{
			paintScene(graphics, needsFullPaint);
		}
		else if (needsRedraw)
		{
			paintScene(graphics, needsFullPaint);
		}
		if (!aborted && gameState != 6 && (gameState != 3 || difficulty2 == 4))
		{
			paintHud(graphics);
		}
		if ((gameState == 3 || gameState == 6) && needsRedraw)
		{
			paintBackground(graphics, (byte) 2);
		}
		// scrollX counts frames: phase 0 becomes 1 and phase 2 becomes 3 after four frames, and
		// phase 3 stops the label being drawn.
		if (aborted && animPhase != 3)
		{
			BitmapFont font;
			if (useAltFont)
			{
				font = bottomPanel;
			}
			else
			{
				font = backLayer;
			}
			font.setMode(0);
			int base = 0;
			if (animPhase == 0)
			{
				int offset = scrollX * base / 4;
			}
			else if (animPhase == 2)
			{
				int offset = base - scrollX * base / 4;
			}
			int labelX;
			int labelWidth = 40;
			if (battleSide == 1)
			{
				labelX = 0;
				labelWidth = 36;
			}
			else
			{
				labelX = 176;
			}
			boolean active;
			if (altSlot == 1)
			{
				active = true;
			}
			else
			{
				active = false;
			}
			drawLabel(graphics, useAltFont, active, labelX, 209, labelWidth);
			scrollX++;
			if (animPhase == 0)
			{
				if (scrollX >= 4)
				{
					animPhase = 1;
				}
			}
			else if (animPhase == 2 && scrollX >= 4)
			{
				animPhase = 3;
			}
		}
	}


}
