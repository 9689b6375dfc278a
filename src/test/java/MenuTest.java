import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Issue 5, the main menu. One boot for the whole class, on a fresh record store (first run). The
 * tests run in name order: t01 and t02 pass the sound prompt ("no") and the title; t04 answers
 * the tutorial offer "no"; t05 resets the progress (so t06 is offered the tutorial again) and
 * saves settings that t10 finds after a restart, where the prompt is answered "yes"; t11 ends the
 * program. Every other test starts and ends on the main menu. Sound stays off until t10: with
 * sound on, every menu key starts a MIDI track, which takes a second or more here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void boot() throws Exception {
        delete(new File("target/phone-home"));
        Phone.boot();
        waitForPrompt();
    }

    @Test
    public void t01_soundPromptNoLeavesSoundOffAndShowsTitle() throws Exception {
        press(Phone.DOWN);
        assertEquals(1, Phone.i("selectedIndex"));
        press(Phone.FIRE);
        Phone.waitFor("screenState", 2, 10000);
        assertFalse(Phone.flag(0));
        assertNull(Phone.get("midiPlayer"));
    }

    @Test
    public void t02_fiveOnTitleOpensMainMenu() throws Exception {
        press(Phone.FIVE);
        waitForMainMenu();
        assertEquals(0, Phone.i("selectedIndex"));
    }

    @Test
    public void t03_upDownWrapAndSkipHiddenItems() throws Exception {
        press(Phone.UP);
        assertEquals(7, Phone.i("selectedIndex"));
        press(Phone.DOWN);
        assertEquals(0, Phone.i("selectedIndex"));
        // options: items 7..9 are hidden outside the debug layout
        select(4);
        Phone.waitFor("subState", 2, 5000);
        press(Phone.UP);
        assertEquals(6, Phone.i("selectedIndex"));
        press(Phone.DOWN);
        assertEquals(0, Phone.i("selectedIndex"));
        press(Phone.RSK);
        waitForMainMenu();
    }

    @Test
    public void t04_gameModesSetRulesAndGoOnAfterTutorialNo() throws Exception {
        // Exhibition: the tutorial is offered (first run); "no" goes on to court and rules
        select(1);
        Phone.waitFor("subState", 6, 5000);
        assertEquals(1, Phone.i("difficulty"));
        assertEquals(0, Phone.i("menuValues", 1));
        assertEquals(11, Phone.i("menuValues", 2));
        press(Phone.DOWN);
        press(Phone.FIRE);
        Phone.waitFor("screenState", 5, 10000);
        assertEquals(1, savedRecord()[15]);
        press(Phone.RSK);
        waitForMainMenu();
        // Tournament: the choice is kept, so it goes straight to its entry (menu 11)
        select(2);
        Phone.waitFor("subState", 11, 5000);
        assertEquals(2, Phone.i("difficulty"));
        press(Phone.RSK);
        waitForMainMenu();
        // Quick game: random rules, random court, then the match loads
        select(0);
        Phone.waitFor("screenState", 8, 20000);
        assertEquals(0, Phone.i("difficulty"));
        int timed = Phone.i("menuValues", 1);
        assertEquals(timed == 0 ? 11 : 3, Phone.i("menuValues", 2));
        assertEquals(1, Phone.i("menuValues", 3));
        assertTrue(Phone.flag(3));
        quitMatch();
    }

    @Test
    public void t05_optionsChangeSaveAndReset() throws Exception {
        select(4);
        Phone.waitFor("subState", 2, 5000);
        // AI level (menu 14)
        press(Phone.FIRE);
        Phone.waitFor("subState", 14, 5000);
        press(Phone.UP);
        press(Phone.FIRE);
        Phone.waitFor("subState", 2, 5000);
        assertEquals(2, Phone.i("menuValues", 0));
        // vibration (item 2), item 4 and item 5 flip; then sound (item 1) flips on and off (with
        // sound on every menu key plays a MIDI track, so it is switched off again)
        boolean[] before = ((boolean[]) Phone.get("flags")).clone();
        press(Phone.DOWN); // nothing is selected after menu 14: item 0
        press(Phone.DOWN);
        press(Phone.DOWN);
        press(Phone.FIRE);
        press(Phone.DOWN);
        press(Phone.DOWN);
        press(Phone.FIRE);
        press(Phone.DOWN);
        press(Phone.FIRE);
        boolean[] after = (boolean[]) Phone.get("flags");
        for (int f : new int[] { 4, 5, 6 }) assertEquals("flags[" + f + "]", !before[f], after[f]);
        for (int k = 0; k < 4; k++) press(Phone.UP);
        assertEquals(1, Phone.i("selectedIndex"));
        press(Phone.FIRE);
        assertEquals(!before[0], Phone.flag(0));
        press(Phone.FIRE);
        assertEquals(before[0], Phone.flag(0));
        // item 3 opens its page and comes back to item 3
        select(3);
        Phone.waitFor("screenState", 23, 5000);
        press(Phone.RSK);
        Phone.waitFor("screenState", 3, 5000);
        assertEquals(2, Phone.i("subState"));
        assertEquals(3, Phone.i("selectedIndex"));
        // reset progress asks (menu 5, "no" first), then clears the tournament progress
        set("animationIndex", 1);
        set("maxAnimationIndex", 1);
        select(6);
        Phone.waitFor("subState", 5, 5000);
        assertEquals(1, Phone.i("selectedIndex"));
        press(Phone.UP);
        press(Phone.FIRE);
        Phone.waitFor("subState", 2, 5000);
        assertEquals(0, Phone.i("animationIndex"));
        assertEquals(0, Phone.i("maxAnimationIndex"));
        // BACK saves the 22-byte record 1 and returns to main menu item 4
        press(Phone.RSK);
        waitForMainMenu();
        assertEquals(4, Phone.i("selectedIndex"));
        byte[] saved = savedRecord();
        assertEquals(22, saved.length);
        assertEquals(before[0] ? 1 : 0, saved[0]);
        assertEquals(after[4] ? 1 : 0, saved[5]);
        assertEquals(2, saved[13]);
        assertEquals(after[5] ? 1 : 0, saved[14]);
        assertEquals(after[6] ? 1 : 0, saved[19]);
        assertEquals(0, saved[11]);
    }

    @Test
    public void t06_tutorialYesStartsTraining() throws Exception {
        select(1);
        Phone.waitFor("subState", 6, 5000);
        press(Phone.FIRE);
        Phone.waitFor("screenState", 10, 20000);
        Phone.waitFor("selectedIndex", 1, 5000); // lesson 1 set up
        // leave: BACK opens menu 15, its item 1 returns to the main menu
        press(Phone.RSK);
        Phone.waitFor("subState", 15, 5000);
        press(Phone.DOWN);
        press(Phone.FIRE);
        waitForMainMenu();
    }

    @Test
    public void t07_moreGamesPagesOpenLinksAndPopUp() throws Exception {
        select(5);
        Phone.waitFor("screenState", 29, 10000);
        assertEquals(0, Phone.i("iCount25"));
        assertEquals("http://localhost/asp2", Phone.get("statusText"));
        press(Phone.RIGHT);
        Phone.waitFor("iCount25", 1, 2000); // the page slides in on the next frame
        assertEquals("http://localhost/rf06", Phone.get("statusText"));
        press(Phone.LEFT);
        Phone.waitFor("iCount25", 0, 2000);
        press(Phone.LEFT);
        Phone.waitFor("iCount25", 3, 2000);
        assertEquals("http://localhost/operator", Phone.get("statusText"));
        press(Phone.FIVE); // platformRequest(statusText); the emulator only logs it
        assertEquals(29, Phone.i("screenState"));
        press(Phone.LSK);
        assertEquals(16, Phone.i("subState"));
        assertEquals(1, Phone.i("gameState"));
        press(Phone.FIRE); // item 0: back to the pages
        assertEquals(0, Phone.i("gameState"));
        press(Phone.RSK);
        waitForMainMenu();
    }

    @Test
    public void t08_helpPagesAndBackToItem6() throws Exception {
        select(6);
        Phone.waitFor("screenState", 15, 10000);
        String version = (String) Phone.midlet.getAppProperty("MIDlet-Version");
        assertTrue(((String) Phone.get("infoText")).endsWith(version));
        press(Phone.RIGHT);
        press(Phone.FIRE);
        assertEquals(2, Phone.i("selectedIndex"));
        press(Phone.LEFT);
        assertEquals(1, Phone.i("selectedIndex"));
        press(Phone.RSK);
        waitForMainMenu();
        assertEquals(6, Phone.i("selectedIndex"));
    }

    @Test
    public void t09_exitNoReturnsToMenu() throws Exception {
        select(7);
        Phone.waitFor("subState", 10, 5000);
        assertEquals(1, Phone.i("selectedIndex"));
        press(Phone.FIRE);
        waitForMainMenu();
        assertEquals(1, Phone.i("flags2") & 1);
    }

    @Test
    public void t10_restartKeepsSettingsAndSoundYesStartsMusic() throws Exception {
        byte[] saved = savedRecord();
        Phone.boot();
        waitForPrompt();
        // the settings saved by t05 are back
        assertEquals(saved[13], Phone.i("menuValues", 0));
        assertEquals(saved[5] == 1, Phone.flag(4));
        assertEquals(saved[14] == 1, Phone.flag(5));
        assertEquals(saved[19] == 1, Phone.flag(6));
        assertEquals(0, Phone.i("selectedIndex"));
        press(Phone.FIRE);
        Phone.waitFor("screenState", 2, 10000);
        assertTrue(Phone.flag(0));
        // the menu music (track 0) is created and started: start() returned, so startMidi kept
        // the track index. There is no audio device here: MicroEmulator logs a
        // MidiUnavailableException and still reports STARTED; when the short silent track ends,
        // its MidiAudioPlayer closes itself (no loop count is set), so CLOSED is also seen.
        Player player = (Player) Phone.get("midiPlayer");
        assertNotNull(player);
        assertEquals(0, Phone.i("midiTrackIndex"));
        int state = player.getState();
        assertTrue("player state " + state, state == Player.STARTED || state == Player.CLOSED);
        press(Phone.FIVE);
        waitForMainMenu();
    }

    @Test
    public void t11_exitYesEndsTheProgram() throws Exception {
        Object midlet = Phone.midlet;
        select(7);
        Phone.waitFor("subState", 10, 5000);
        press(Phone.UP);
        press(Phone.FIRE);
        // screen 13: paintFrame returns false, the run loop ends and calls destroyApp, which
        // clears GloftAND1.game and notifies the emulator (Headless without --quit does not call
        // System.exit; it starts its launcher instead)
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(13, Phone.i("screenState"));
        assertEquals(0, Phone.i("flags2") & 1);
        assertNull(midlet.getClass().getDeclaredField("game").get(null));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Presses and releases a key (Phone.key), waits until a frame has taken it (counter cleared)
     * and finished, then lets one more frame run. Waiting on the frame instead of a fixed time
     * keeps two presses apart also while a frame is slow (with sound on, starting a MIDI track
     * takes a second here).
     */
    static void press(int keyCode) throws Exception {
        Phone.key("keyPressed", keyCode);
        Thread.sleep(50);
        Phone.key("keyReleased", keyCode);
        long end = System.currentTimeMillis() + 5000;
        while ((Phone.i("counter") != 0 || Boolean.TRUE.equals(Phone.get("inPaint")))
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(60);
    }

    /** Moves to item n of the current list (the shorter way round the 8 main items) and confirms. */
    static void select(int n) throws Exception {
        for (int k = 0; k < 10 && Phone.i("selectedIndex") != n; k++) {
            int at = Phone.i("selectedIndex");
            press(at >= 0 && (n - at + 8) % 8 > 4 ? Phone.UP : Phone.DOWN);
        }
        assertEquals(n, Phone.i("selectedIndex"));
        press(Phone.FIRE);
    }

    static void waitForPrompt() throws Exception {
        Phone.waitFor("frameLimit", 14, 30000);
        Phone.waitFor("subState", 4, 30000);
        Phone.waitFor("screenState", 14, 30000);
    }

    static void waitForMainMenu() throws Exception {
        Phone.waitFor("screenState", 3, 10000);
        Phone.waitFor("subState", 1, 5000);
    }

    /** Pause menu (LSK), item 3 (quit), "yes": back to the main menu. */
    static void quitMatch() throws Exception {
        // during the opening line-up the left soft key skips it; once play runs it pauses
        for (int k = 0; k < 10 && Phone.i("subState") != 12; k++) press(Phone.LSK);
        Phone.waitFor("subState", 12, 5000);
        for (int k = 0; k < 5 && Phone.i("selectedIndex") != 3; k++) press(Phone.DOWN);
        press(Phone.FIRE);
        Phone.waitFor("subState", 8, 5000);
        press(Phone.UP);
        press(Phone.FIRE);
        waitForMainMenu();
    }

    static void set(String field, int value) throws Exception {
        java.lang.reflect.Field f = Phone.game.getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    static byte[] savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("RockTheRim", false);
        try {
            assertEquals(1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) delete(c);
        f.delete();
    }
}
