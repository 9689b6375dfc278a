import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	public void loadStartupAssets()
	{
		readAssetArchive("/d1", true);
		firstLogoSprite = new BitmapFont("spriteStudio");
		firstLogoSprite.load(readAssetRecord(0, false), 0);
		secondLogoSprite = new BitmapFont("spritePublisher");
		secondLogoSprite.load(readAssetRecord(3, false), 0);

		// Only one archive is held at a time, so each one is released before the next is read.
		releaseAssetArchive();

		System.gc();
		readAssetArchive("/d14", true);

		helpOverlay = new BitmapFont("sprite_bg_girl");
		helpOverlay.load(readAssetRecord(0, false), 0);

		releaseAssetArchive();

		System.gc();
		readAssetArchive("/d11", true);

		byte[] buffer = readAssetRecord(6, false);

		BitmapFont.charBuffer = new char[buffer.length];
		for(int a = 0; a < buffer.length; a++)
		{
			BitmapFont.charBuffer[a] = (char)buffer[a];
		}
		buffer = null;

		releaseAssetArchive();

		loadEncodedTables();

		changeScreen(17, -1, null);
	}

	public void run()
	{
		loadStartupAssets();

		setFullScreenMode(true);

		// bit 1 of flags2: game running
		while((flags2 & 1) != 0)
		{
			if(screenState != 8 && screenState != 10)
			{
				Thread.yield();
			}

			// bit 2 of flags2: game paused
			if((flags2 & 2) != 0) {
				resetCounters();
				continue;
			}

			repaint();
			serviceRepaints();

			lastFrameTime = currentTime;

			if(screenState != 9)
			{
				try {
					// Paces frames to at least 110 ms apart, measured from the last frame time.
					// State 9 runs unthrottled.
					while (System.currentTimeMillis() - currentTime < 110)
					{
						Thread.sleep(1L);
					}
				} catch (Exception ex) { }
			}
			// The game clock adds pauseTimeOffset so that time spent paused does not count.
			currentTime = System.currentTimeMillis() + pauseTimeOffset;

			if((flags2 & 2) != 0) {}
		}

		GloftAND1.midlet.destroyApp(true);
	}

	public void pauseGame()
	{
		flags2 |= 2;
		resetCounters();
		stopMidi();
		advanceState();
	}

	public void resumeGame()
	{
		if((flags2 & 2) != 0)
		{
			long delta = currentTime - System.currentTimeMillis(); //get delta-time
			restManagerEndTime -= delta;
			if(delta < 0L)
			{
			delta = 0L;
			}
			pauseTimeOffset += delta;
			flags2 &= ~2;

			// In these sub-states a selection of 0 is moved to 1 on resume.
			if((subState == 5 || subState == 7 || subState == 8 ||
				subState == 9 || subState == 10) && selectedIndex == 0)
			{
				selectedIndex = 1;
			}
			resetCounters();
		}

		needsRedraw = true;
		resetCounters();
		resumed = true;

		inPaint = false;

		stopMidi();
	}

	public void releaseDisplay()
	{
		Display.getDisplay(GloftAND1.midlet).setCurrent(null);
	}

	public static Graphics currentGraphics = null;
	public void paint(Graphics graphics)
	{
		if(inPaint)
		{
			return;
		}

		inPaint = true;

		// stays marked as painting until the game is resumed
		if((flags2 & 2) != 0)
		{
			resetCounters();
			return;
		}

		currentGraphics = graphics;

		System.currentTimeMillis();
		try
		{
			if(!paintFrame(currentGraphics))
			{
				// A false result from paintFrame clears the running bit, which ends the loop in
				// run and destroys the MIDlet.
				flags2 &= ~1;
				resetCounters();
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}

		// The black fill is drawn after the frame and covers the fixed 176x220 area.
		if(clearScreenPending)
		{
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
			clearScreenPending = false;
			needsRedraw = true;
			screenCleared = true;
		}

		inPaint = false;
	}

	public static synchronized void saveRecord(byte[] data, int records)
	{
		try
		{
			RecordStore record = RecordStore.openRecordStore("RockTheRim", true);
			// The store only ever holds record id 1. The first save adds it and later saves
			// overwrite it.
			if(record.getNumRecords() == 0)
				record.addRecord(data, 0, data.length);
			else 
				record.setRecord(1, data, 0, data.length);

			record.closeRecordStore();
		}
		catch (Exception ex){}
	}

	// Discards the stored record when its size differs from the expected one
	public static synchronized byte[] loadRecord(int i)
	{
		byte[] data = null;
		try
		{
			RecordStore record = RecordStore.openRecordStore("RockTheRim", true);
			if (record.getNumRecords() != 0)
				data = record.getRecord(1);

			record.closeRecordStore();
			// A size mismatch deletes the whole store, so the caller sees no saved data.
			if(data != null && data.length != i)
			{
				RecordStore.deleteRecordStore("RockTheRim");
				data = null;
			}
		}
		catch(Exception ex) { }
		return data;
	}

	public void showNotify()
	{
		resumeGame();
	}

	public void hideNotify()
	{
		pauseGame();
	}

	public void keyRepeated(int i)
	{
	}

	public static int mapKeyCode(int i)
	{
		int j = i;
		switch(i)
		{
			case -8:
				return 524288;

			case -7:
				return 262144;

			case -6:
				return 131072;

			case 35: // '#'
				return 2048;

			case 42:
				return 1024;
		}

		// Requires the current displayable to be a Canvas, or the cast throws.
		j = ((Canvas)Display.getDisplay(GloftAND1.midlet).getCurrent()).getGameAction(j);

		// Digit keys 1, 3, 5, 7 and 9 skip game-action mapping so they always report as digits,
		// even where the device binds them to directions or fire.
		if(j == 0 || i == 53 || i == 55 || i == 57 || i == 49 || i == 51)
		{
			if(i < 0)
			{
				j = -i;
			} else
			{
				j = i;
			}
		}

		// Result is one bit per key: digits 0-9 are bits 0-9, '*' 1024, '#' 2048, UP 4096, DOWN
		// 8192, LEFT 16384, RIGHT 32768, FIRE 65536. Unmapped keys return 0.
		switch(j)
		{
			default:
				return 0;

			case 1:
				return 4096;

			case 2:
				return 16384;

			case 5:
				return 32768;

			case 6:
				return 8192;

			case 20:
			case 8:
				return 65536;

			case 48:
				return 1;

			case 49:
				return 2;

			case 50:
				return 4;

			case 51:
				return 8;

			case 52:
				return 16;

			case 53:
				return 32;

			case 54:
				return 64;

			case 55:
				return 128;

			case 56:
				return 256;

			case 57:
				return 512;

			case 42:
				return 1024;

			case 35:
				return 2048;
		}
	}

	public static int getNoKeys()
	{
		return 0;
	}

	// Prepares one more MIDI stream on each call
	private static void loadMidiStreams()
	{
		byte[][] records = new byte[22][];
		for(int i = 0; i < 22; i++)
		{
			records[i] = readAssetRecord(i, false);
		}

		// Each call fills one slot, and loadingMidi turns false once all 22 are done.
		if(midiTrackIndex == 0)
		{
			midiStreams = new ByteArrayInputStream[22];
		}
		int index = midiTrackIndex;

		try
		{
			if(records[index] == null)
			{
				midiStreams[index] = null;
			} else
			{
				midiStreams[index] = new ByteArrayInputStream(records[index]);
			}
		}
		catch (Exception ex) { }
				

		midiTrackIndex++;

		if(midiTrackIndex == 22)
		{
			loadingMidi = false;
		}
	}

	private static boolean isMidiPlaying()
	{
		if(!flags[0])
			return false;

		if(midiTrackIndex < 0)
			return false;

		Player player = midiPlayer;
		if(player == null)
			return false;

		try
		{
			// 400 is Player.STARTED.
			if(player.getState() != 400)
				return false;
		}
		catch (Exception ex) 
		{
			return false;
		}
		return true;
	}

	public static void playMidiTrack(int index)
	{
		startMidi(index, true, true);
	}

	public static void startMidi(int index, boolean flagA, boolean flagB)
	{
		if(!flags[0])
			return;

		if(index < 0)
			return;
		if(isMidiPlaying() && midiTrackIndex == mode && index != 5)
		{
			return;
		}
		stopMidi();
		try
		{
			// The stream is rewound so each play starts from the beginning of the track.
			midiStreams[index].reset();
			midiPlayer = Manager.createPlayer(midiStreams[index], "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
			midiPlayer.start();
			midiTrackIndex = index;
		}
		catch(Exception ex)
		{
			stopMidi();
			// -1 marks that no track is active, so isMidiPlaying and stopMidi return early.
			midiTrackIndex = -1;
		}
	}

	public static void onMidiFinished(int i)
	{
		stopMidi();
	}

	public static void stopMidi()
	{
		// Does nothing while sound is off or no track is marked active.
		if(!flags[0])
			return;

		if(midiTrackIndex < 0)
			return;

		Player player = midiPlayer;
		try
		{
			if(player != null)
			{
				midiPlayer.close();
				midiPlayer = null;
			}
		}
		catch(Exception ex) { }
		midiTrackIndex = -1;
	}

	public static void onVibrateDone(int i) { }

	public static String getModuleText(int index, int idx2)
	{
		try
		{
			return new String(byteCube[index][idx2]);
		}
		catch(Exception ex)
		{
			System.out.println("ERROR 500: " + ex + " - moduleID: " + index + "/" + idx2
					+ "/" + byteCube[index].length);
			ex.printStackTrace();
			return null;
		}
	}

	public static void vibrate2(int duration)
	{
		if (flags[4]) {
			Display.getDisplay(GloftAND1.midlet).vibrate(duration);
			// The end time is kept on the game clock, including pauseTimeOffset.
			vibrateEndTime = System.currentTimeMillis() + pauseTimeOffset + duration;
		}
	}

	public static boolean readAssetArchive(String name, boolean flag)
	{
		releaseAssetArchive();
		System.gc();
		assetArchiveName = name;
		
		try 
		{
			System.gc();
			InputStream stream = "a".getClass().getResourceAsStream(name);

			System.gc();

			// Archive header: a 2-byte little-endian record count, then that many 4-byte
			// little-endian offsets, then the record data. With a count of 3, data starts at byte
			// 2 + 4*3 = 14.
			archiveRecordCount = stream.read() & 0xff;
			archiveRecordCount += (stream.read() & 0xff) << 8;

			archiveOffsets = new int[archiveRecordCount];

			for (int a = 0; a < archiveRecordCount; a++)
			{
				archiveOffsets[a] = (stream.read() & 0xff);
				archiveOffsets[a] += (stream.read() & 0xff) << 8;
				archiveOffsets[a] += (stream.read() & 0xff) << 16;
				archiveOffsets[a] += (stream.read() & 0xff) << 24;
			}

			if (flag == true) 
			{
				archiveRecords = new byte[archiveRecordCount][];
				// Record a spans offsets[a] to offsets[a+1], so a count of N holds only N-1
				// records. Offsets {0,10,25} give records of 10 and 15 bytes.
				for (int a = 0; a < archiveRecordCount - 1; a++) 
				{
					int o = (archiveOffsets[a + 1] - archiveOffsets[a]);
					if (o > 0) 
					{
						archiveRecords[a] = new byte[o];
						stream.read(archiveRecords[a]);
					}
				}
			}
			stream.close();
			stream = null;
			System.gc();

			return true;
		} catch (Exception e)
		{
		}
		return false;
	}

	public static void releaseAssetArchive()
	{
		assetArchiveName = null;
		archiveOffsets = null;
		archiveRecords = (byte[][])null;
		archiveRecordCount = 0;
		System.gc();
	}

	public static byte[] readAssetRecord(int index, boolean copy)
	{

		// Valid indexes are 0 to archiveRecordCount-2. A zero-length record also returns null.
		if (index < 0 || index >= archiveRecordCount - 1)
		{
			return null;
		}

		int off = archiveOffsets[index + 1] - archiveOffsets[index];

		if (off == 0)
		{
			return null;
		}

		if (archiveRecords != null)
		{
			if (copy) 
			{
				byte[] temp = new byte[off];
				System.arraycopy(archiveRecords[index], 0, temp, 0, off);
				return temp;
			} else
			{
				// Without copy the caller gets the cached array itself, so writes to it change
				// what later reads return.
				return archiveRecords[index];
			}
		} else
		{
			// Archives opened without preloading are re-read from the resource on every call,
			// skipping the header and the earlier records.
			byte[] obj = null;

			try
			{
				InputStream stream = "a".getClass().getResourceAsStream(assetArchiveName);

				stream.skip(2 + 4 * archiveRecordCount + (archiveOffsets[index]));
				obj = new byte[off];
				stream.read(obj);
				stream.close();
				stream = null;
			} catch(Exception e)
			{
			}

			System.gc();
			return obj;
		}

	}

	public static void loadEncodedTables()
	{
		readAssetArchive("/d2", true);
		byteCube = new byte[12][][];
		for (int a = 0; a < 12; a++)
		{
			byte[] temp = readAssetRecord(a, true);
			int count = 0;
			// Splits each record at zero bytes. "ab\0\0c\0" yields "ab", an empty entry and "c".
			// Bytes after the last zero are dropped.
			for (int b = 0; b < temp.length; b++)
			{
				if (temp[b] == 0)
				{
					count++;
				}
			}

			byteCube[a] = new byte[count][];

			// split the record into zero-terminated strings
			int idx =  0, startIdx = 0;
			for (int b = 0; b < temp.length; b++)
			{
				if (temp[b] == 0) 
				{
					byteCube[a][idx] = new byte[b - startIdx];

					System.arraycopy(temp, startIdx, byteCube[a][idx], 0, b - startIdx);
					idx++;
					startIdx = b + 1;
				}
			}
		}
		releaseAssetArchive();
	}

	public static void sleepMillis(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception ex) { }
	}

	public static void openUrl(String url)
	{
		try
		{
			GloftAND1.midlet.platformRequest(url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String getUrlProperty(int index)
	{
		switch(index)
		{
		case 0:
			return GloftAND1.midlet.getAppProperty("URL-ASP2");
		case 1:
			return GloftAND1.midlet.getAppProperty("URL-RF06");
		case 2:
			return GloftAND1.midlet.getAppProperty("URL-PPTT");
		case 3:
			return GloftAND1.midlet.getAppProperty("URL-OPERATOR");
		}
		return null;
	}

	public static final int randomInt(int i)
	{
		// Throws ArithmeticException when i is 0.
		return Math.abs(GloftAND1.random.nextInt()) % i;
	}

	public static long pauseTimeOffset = 0L;
	private static long vibrateEndTime;

	public static int cachedIndex;
	public static int mode;
	public static int iconBIndex;
	public static int frameCounter3;
	public static int gameSpeed;
	public static int screenState;
	public static int frameLimit;
	public static long currentTime;
	public static long lastFrameTime;
	public static boolean fadeIn;
	public static boolean needsRedraw;
	public static int counter;
	public static int selectedIndex;

	public static int subState;
	public static Object cachedData;
	public static int difficulty2;
	public static int fadeStage;
	public static int cameraX;
	public static int rankIndex;
	public static int battleScale;
	public static int bonusCount;
	public static int badgeIndex;
	public static int highlightIndex;

	public static Image logoImage;
	public static Image[] fieldTileImages;
	public static Object[] menuItems;

	// index 0: sound enabled, index 4: vibration enabled
	public static boolean[] flags;
	public static int[] scoreValues;

	public static byte textIndex;

	public static long restManagerEndTime;
	public static boolean clearScreenPending;

	public static boolean screenCleared;
	public static boolean resumed;

	public static int flags2 = 0;

	private static volatile boolean inPaint;

	public static BitmapFont firstLogoSprite, secondLogoSprite, helpOverlay;

	public static int midiTrackIndex = -1;
	public static ByteArrayInputStream[] midiStreams;
	public static Player midiPlayer;
	public static boolean loadingMidi = false;

	public static String assetArchiveName;
	public static int archiveRecordCount;
	public static int[] archiveOffsets;
	public static byte[][] archiveRecords;
	public static byte[][][] byteCube;
}
