import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the packaged MIDlet jar in MicroEmulator (headless, in this JVM) and reaches the game's
 * statics through the MIDlet's class loader. Key codes are the emulator's default device's.
 */
final class Phone {
    /**
     * The negative codes are the device's special keys; FIVE and POUND are character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, FIVE = '5', POUND = '#';
    static Class<?> game;
    static MIDlet midlet;

    /**
     * Starts the game; the record store lives in files under a folder of this test run, emptied
     * at the first start in this JVM (each test class runs in a JVM of its own).
     */
    static void boot() throws Exception {
        File home = new File("target/phone-home");
        // midlet is null only before the first boot in this JVM, so the folder is emptied once per
        // JVM.
        if (midlet == null) delete(home);
        // Set before the emulator starts, so that its file record store lands under this folder.
        System.setProperty("user.home", home.getAbsolutePath());
        // The MIDlet current before boot, so the wait below does not take it for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--rms", "file", "target/gloftand1.jar" });
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        // Loaded through the MIDlet's class loader. A class of the same name loaded by another
        // loader would have statics of its own.
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    /** Waits for the start-up sound prompt: screen 14 showing its menu 4. */
    static void waitForPrompt() throws Exception {
        // The three fields are awaited in this order, each with its own 30 s limit.
        waitFor("frameLimit", 14, 30000);
        waitFor("subState", 4, 30000);
        waitFor("screenState", 14, 30000);
    }

    static Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        // Needed for private fields; get(null) works only for static ones.
        f.setAccessible(true);
        return f.get(null);
    }

    static int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int i(String name, int index) throws Exception {
        return ((Number) Array.get(get(name), index)).intValue();
    }

    static boolean flag(int index) throws Exception {
        return ((boolean[]) get("flags"))[index];
    }

    static Object canvas() throws Exception {
        Field f = midlet.getClass().getDeclaredField("game");
        return f.get(null);
    }

    /**
     * Presses and releases a key, waits until a frame has taken it (counter cleared) and
     * finished, then lets one more frame run. Waiting on the frame instead of a fixed time keeps
     * two presses apart also while a frame is slow (with sound on, starting a MIDI track takes a
     * second here).
     */
    static void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        Thread.sleep(50);
        key("keyReleased", keyCode);
        long end = System.currentTimeMillis() + 5000;
        // Gives up after 5 s so a stalled frame cannot hang the test.
        while ((i("counter") != 0 || Boolean.TRUE.equals(get("inPaint"))) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(60);
    }

    /** Moves to item n of the current list (the shorter way round the 8 main items) and confirms. */
    static void select(int n) throws Exception {
        // At most 10 presses, then the check below fails.
        for (int k = 0; k < 10 && i("selectedIndex") != n; k++) {
            int at = i("selectedIndex");
            // Picks the shorter way round. From 7 to 1, (1-7+8)%8 = 2, so DOWN; from 1 to 7 it is
            // 6, which is more than 4, so UP. With nothing selected (-1) it is always DOWN.
            press(at >= 0 && (n - at + 8) % 8 > 4 ? UP : DOWN);
        }
        if (i("selectedIndex") != n) throw new AssertionError("item " + i("selectedIndex") + ", not " + n);
        press(FIRE);
    }

    static void key(String method, int keyCode) throws Exception {
        Method m = game.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas(), keyCode);
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        // Contents go first, because File.delete does not remove a folder that still has files.
        // listFiles returns null for a plain file or a missing path.
        if (in != null) for (File c : in) delete(c);
        f.delete();
    }

    /** Waits until the static int field has the value; fails after the timeout. */
    static void waitFor(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (i(name) != value) {
            if (System.currentTimeMillis() > end) throw new AssertionError(name + " is " + i(name) + ", not " + value);
            Thread.sleep(50);
        }
    }
}
