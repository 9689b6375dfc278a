/*
 * Writes a tiny archive to target/archive-test, points the emulator's resource loader at that
 * directory alone, loads GameCanvas from target/classes through a MIDletClassLoader, and calls its
 * static readAssetArchive and readAssetRecord by reflection. Each test first reads an archive (or
 * fails to), then checks what readAssetRecord gives for each index, so the tests share
 * GameCanvas's static state but do not rely on each other's order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/** The resource archive reader on an archive this test writes, with no game resources. */
public class ArchiveTest {
    /**
     * The GameCanvas class as loaded by the MIDlet loader, whose resource lookups go through
     * MIDletResourceLoader.
     */
    static Class<?> game;

    @BeforeClass
    public static void writeArchive() throws Exception {
        File dir = new File("target/archive-test");
        dir.mkdirs();
        // count 4, offsets 0, 3, 3, 5: records "abc", "" and "xy"
        byte[] archive = { 4, 0, 0, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 5, 0, 0, 0, 'a', 'b', 'c', 'x', 'y' };
        FileOutputStream out = new FileOutputStream(new File(dir, "t"));
        out.write(archive);
        out.close();
        // A null parent means only the test directory is searched, so "/t" finds this file and no
        // game resource can be found.
        MIDletResourceLoader.classLoader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null);
        MIDletClassLoader loader = new MIDletClassLoader(ArchiveTest.class.getClassLoader());
        loader.disableClassPreporcessing(org.microemu.Injected.class);
        loader.addClassURL("org.microemu.Injected");
        loader.addURL(new File("target/classes").toURI().toURL());
        game = loader.loadClass("GameCanvas");
    }

    /**
     * Picks the first declared method with the given name and argument count; boxed ints and
     * booleans are unboxed by Method.invoke, and a null receiver needs a static method.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) return m.invoke(null, args);
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Record 1 spans offsets 3 to 3, zero bytes, and is expected as null rather than an empty
     * array.
     */
    void checkRecords(boolean copy) throws Exception {
        assertArrayEquals("abc".getBytes(), (byte[]) call("readAssetRecord", 0, copy));
        assertNull("a zero-length record", call("readAssetRecord", 1, copy));
        assertArrayEquals("xy".getBytes(), (byte[]) call("readAssetRecord", 2, copy));
        assertNull("past the last record", call("readAssetRecord", 3, copy));
        assertNull("a negative index", call("readAssetRecord", -1, copy));
    }

    @Test
    public void preloadedArchiveGivesEachRecord() throws Exception {
        assertTrue((Boolean) call("readAssetArchive", "/t", true));
        checkRecords(true);
        checkRecords(false);
    }

    @Test
    public void archiveReadOnDemandGivesTheSameRecords() throws Exception {
        assertTrue((Boolean) call("readAssetArchive", "/t", false));
        checkRecords(false);
    }

    @Test
    public void missingArchiveHasNoRecords() throws Exception {
        // This holds whatever test ran before only if a failed read leaves no records from an
        // earlier archive.
        assertEquals(false, call("readAssetArchive", "/none", true));
        assertNull(call("readAssetRecord", 0, false));
    }
}
