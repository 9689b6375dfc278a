/*
 * Checks how a running match pauses, resumes, restarts, opens options, quits to the main menu and
 * exits, and how it stops and starts again when the host hides the canvas or pauses the MIDlet.
 * JUnit runs the tests in name order on one booted game, so each test starts from the state the
 * test before it left. For example, t2 expects the pause menu that t1 opened. The helpers drive
 * the game only through key presses and read its state back from static fields through Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue 10: pause, resume, restart, options, quit and exit from a match; suspend and resume of the
 * program by its host. One boot; MatchTest's way to an exhibition match (sound off).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void toMatch() throws Exception {
        // Runs once for the whole class and leaves an exhibition match on screen for t1.
        MatchTest.toMatch();
    }

    static String positions() throws Exception {
        StringBuffer b = new StringBuffer();
        // Joins fields 5 and 6 of data entries 5 through 11 into one string, so two snapshots
        // compare with a single equals.
        for (int i = 5; i < 12; i++) b.append(MatchTest.data(i)[5]).append('/').append(MatchTest.data(i)[6]).append(' ');
        return b.toString();
    }

    static void pause() throws Exception {
        // Presses LSK up to ten times until gameState is 3, in case a press is missed; the asserts
        // then fail the test if the pause menu never opened.
        for (int k = 0; k < 10 && Phone.i("gameState") != 3; k++) Phone.press(Phone.LSK);
        assertEquals(12, Phone.i("subState"));
        assertEquals(3, Phone.i("gameState"));
    }

    /** Moves the pause menu to item n (it may open with nothing selected) and confirms. */
    static void item(int n) throws Exception {
        // Checks the index before pressing, so no key is pressed when the menu is already on n; at
        // most eight DOWN presses are tried.
        for (int k = 0; k < 8 && Phone.i("selectedIndex") != n; k++) Phone.press(Phone.DOWN);
        assertEquals(n, Phone.i("selectedIndex"));
        Phone.press(Phone.FIRE);
    }

    static void invoke(Object o, String name) throws Exception {
        Method m = o.getClass().getMethod(name);
        m.invoke(o);
        // Gives the game's own thread time to react before the caller reads its fields.
        Thread.sleep(300);
    }

    @Test
    public void t1_leftSoftKeyPausesTheMatch() throws Exception {
        MatchTest.play();
        Phone.press(Phone.LSK);
        assertEquals(3, Phone.i("gameState"));
        assertEquals(12, Phone.i("subState"));
        assertEquals(0, Phone.i("selectedIndex"));
        // Records the state that resume returns to; t2 shows it is 1, the state of play.
        assertEquals(1, Phone.i("savedGameState"));
        long clock = ((Long) Phone.get("elapsedMillis")).longValue();
        String where = positions();
        // Waits long enough for many frames, so an unchanged clock and unchanged positions show
        // the pause really froze the match.
        Thread.sleep(1200);
        assertEquals(clock, ((Long) Phone.get("elapsedMillis")).longValue());
        assertEquals(where, positions());
    }

    @Test
    public void t2_resumeGoesOnWithoutCountingThePause() throws Exception {
        long clock = ((Long) Phone.get("elapsedMillis")).longValue();
        Phone.press(Phone.FIRE); // item 0
        assertEquals(1, Phone.i("gameState"));
        long now = ((Long) Phone.get("elapsedMillis")).longValue();
        // The resumed clock may sit up to 600 ms below the paused value, or read exactly 24000.
        // With a pause at 10000, a reading of 9700 passes and 9300 fails.
        assertTrue("clock " + clock + " -> " + now, now <= clock && clock - now < 600 || now == 24000);
        pause();
        Phone.press(Phone.RSK); // BACK resumes too
        assertEquals(1, Phone.i("gameState"));
    }

    @Test
    public void t3_restartStartsTheMatchOver() throws Exception {
        // Writes into the array the game itself holds, so a restart shows up as both scores going
        // back to 0.
        int[] score = (int[]) Phone.get("scoreValues");
        score[0] = 3;
        score[1] = 2;
        pause();
        item(1);
        assertEquals(9, Phone.i("subState"));
        Phone.press(Phone.FIRE); // opens on "no": back to the pause menu
        assertEquals(12, Phone.i("subState"));
        assertEquals(3, Phone.i("scoreValues", 0));
        item(1);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // yes
        assertEquals(0, Phone.i("scoreValues", 0));
        assertEquals(0, Phone.i("scoreValues", 1));
        assertEquals(1, Phone.i("gameState"));
        // After the restart the match goes back into play, so the later tests start from a running
        // match.
        assertTrue(MatchTest.flag("aborted")); // the opening line-up again
        MatchTest.startPlay();
    }

    @Test
    public void t4_optionsInAMatchReturnToThePauseMenu() throws Exception {
        pause();
        item(2);
        assertEquals(13, Phone.i("subState"));
        assertEquals(3, Phone.i("gameState"));
        // The test only needs flag 4 to flip when options item 2 is confirmed, whatever its
        // starting value.
        boolean f = Phone.flag(4);
        for (int k = 0; k < 10 && Phone.i("selectedIndex") != 2; k++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!f, Phone.flag(4));
        Phone.press(Phone.RSK);
        assertEquals(12, Phone.i("subState"));
        assertEquals(3, Phone.i("gameState"));
        Phone.press(Phone.RSK);
        assertEquals(1, Phone.i("gameState"));
    }

    @Test
    public void t5_suspendAndResumeByTheHost() throws Exception {
        MatchTest.play();
        Object canvas = Phone.canvas();
        invoke(canvas, "hideNotify");
        assertEquals(3, Phone.i("gameState"));
        assertEquals(12, Phone.i("subState"));
        // Bit value 2 of runFlags is set while the host keeps the game suspended and cleared once
        // the game is shown again.
        assertEquals(2, Phone.i("runFlags") & 2);
        long clock = ((Long) Phone.get("elapsedMillis")).longValue();
        long time = ((Long) Phone.get("currentTime")).longValue();
        Thread.sleep(800);
        assertEquals(clock, ((Long) Phone.get("elapsedMillis")).longValue());
        invoke(canvas, "showNotify");
        assertEquals(0, Phone.i("runFlags") & 2);
        // the game clock goes on from where it stopped, and frames stay 110 ms apart on it
        long ran = ((Long) Phone.get("currentTime")).longValue() - time;
        // The game clock must advance less than the 800 ms that passed in real time, so the
        // suspension is not counted.
        assertTrue("the game clock ran " + ran + " ms over the pause", ran < 800);
        int frames = 0;
        // Polls currentTime every 2 ms for one real second and counts each change as a frame.
        // Frames 110 ms apart give about nine, and the limit of 12 allows some slack.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            long now = ((Long) Phone.get("currentTime")).longValue();
            if (now != time) frames++;
            time = now;
        }
        assertTrue(frames + " frames in a second", frames <= 12);
        assertEquals(12, Phone.i("subState"));
        // The host's resume leaves the pause menu open, so FIRE on item 0 is needed to go back to
        // play.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.i("gameState"));
        // the MIDlet paused and started again by its host
        invoke(Phone.midlet, "pauseApp");
        assertEquals(3, Phone.i("gameState"));
        assertEquals(2, Phone.i("runFlags") & 2);
        invoke(Phone.midlet, "startApp");
        assertEquals(0, Phone.i("runFlags") & 2);
        assertEquals(12, Phone.i("subState"));
        Phone.press(Phone.RSK);
        assertEquals(1, Phone.i("gameState"));
    }

    @Test
    public void t6_quitToTheMainMenu() throws Exception {
        pause();
        item(3);
        assertEquals(8, Phone.i("subState"));
        Phone.press(Phone.FIRE); // "no"
        assertEquals(12, Phone.i("subState"));
        item(3);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // "yes"
        MenuTest.waitForMainMenu();
    }

    @Test
    public void t7_exitFromAMatchEndsTheProgram() throws Exception {
        Phone.select(0); // quick game
        Phone.waitFor("screenState", 8, 20000);
        MatchTest.startPlay();
        pause();
        item(4);
        assertEquals(7, Phone.i("subState"));
        Object midlet = Phone.midlet;
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // "yes"
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(13, Phone.i("screenState"));
        // Once the program has ended, the MIDlet's static game field must be cleared.
        assertNull(midlet.getClass().getDeclaredField("game").get(null));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
