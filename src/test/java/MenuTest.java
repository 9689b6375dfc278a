import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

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
        Phone.boot();
        Phone.waitForPrompt();
    }

    @Test
    public void t01_soundPromptNoLeavesSoundOffAndShowsTitle() throws Exception {
        Phone.press(Phone.DOWN);
        // DOWN selects "no", item 1.
        assertEquals(1, Phone.i("selectedIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 2, 10000);
        // flags[0] is sound, and no MIDI player is created while it is off.
        assertFalse(Phone.flag(0));
        assertNull(Phone.get("midiPlayer"));
    }

    @Test
    public void t02_fiveOnTitleOpensMainMenu() throws Exception {
        Phone.press(Phone.FIVE);
        waitForMainMenu();
        assertEquals(0, Phone.i("selectedIndex"));
    }

    @Test
    public void t03_upDownWrapAndSkipHiddenItems() throws Exception {
        Phone.press(Phone.UP);
        // UP from item 0 wraps to item 7, the last visible item.
        assertEquals(7, Phone.i("selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.i("selectedIndex"));
        // options: items 7..9 are hidden outside the debug layout
        Phone.select(4);
        Phone.waitFor("subState", 2, 5000);
        Phone.press(Phone.UP);
        // In options, UP wraps to 6 because items 7..9 are hidden.
        assertEquals(6, Phone.i("selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.i("selectedIndex"));
        Phone.press(Phone.RSK);
        waitForMainMenu();
    }

    @Test
    public void t04_gameModesSetRulesAndGoOnAfterTutorialNo() throws Exception {
        // Exhibition: the tutorial is offered (first run); "no" goes on to court and rules
        Phone.select(1);
        Phone.waitFor("subState", 6, 5000);
        assertEquals(1, Phone.i("difficulty"));
        assertEquals(0, Phone.i("menuValues", 1));
        assertEquals(11, Phone.i("menuValues", 2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 5, 10000);
        // The tutorial answer is saved straight away in byte 15; this is why Tournament then skips
        // the offer.
        assertEquals(1, savedRecord()[15]);
        Phone.press(Phone.RSK);
        waitForMainMenu();
        // Tournament: the choice is kept, so it goes straight to its entry (menu 11)
        Phone.select(2);
        Phone.waitFor("subState", 11, 5000);
        assertEquals(2, Phone.i("difficulty"));
        Phone.press(Phone.RSK);
        waitForMainMenu();
        // Quick game: random rules, random court, then the match loads
        Phone.select(0);
        Phone.waitFor("screenState", 8, 20000);
        assertEquals(0, Phone.i("difficulty"));
        int timed = Phone.i("menuValues", 1);
        // A timed game gets a target of 3; a points game gets 11.
        assertEquals(timed == 0 ? 11 : 3, Phone.i("menuValues", 2));
        assertEquals(1, Phone.i("menuValues", 3));
        assertTrue(Phone.flag(3));
        quitMatch();
    }

    @Test
    public void t05_optionsChangeSaveAndReset() throws Exception {
        Phone.select(4);
        Phone.waitFor("subState", 2, 5000);
        // AI level (menu 14)
        Phone.press(Phone.FIRE);
        Phone.waitFor("subState", 14, 5000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("subState", 2, 5000);
        assertEquals(2, Phone.i("menuValues", 0));
        // vibration (item 2), item 4 and item 5 flip; then sound (item 1) flips on and off (with
        // sound on every menu key plays a MIDI track, so it is switched off again)
        boolean[] before = ((boolean[]) Phone.get("flags")).clone();
        Phone.press(Phone.DOWN); // nothing is selected after menu 14: item 0
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        boolean[] after = (boolean[]) Phone.get("flags");
        // Items 2, 4 and 5 flip flags 4, 5 and 6.
        for (int f : new int[] { 4, 5, 6 }) assertEquals("flags[" + f + "]", !before[f], after[f]);
        // Four presses of UP from item 5 reach item 1, sound.
        for (int k = 0; k < 4; k++) Phone.press(Phone.UP);
        assertEquals(1, Phone.i("selectedIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(!before[0], Phone.flag(0));
        Phone.press(Phone.FIRE);
        assertEquals(before[0], Phone.flag(0));
        // item 3 opens its page and comes back to item 3
        Phone.select(3);
        Phone.waitFor("screenState", 23, 5000);
        Phone.press(Phone.RSK);
        Phone.waitFor("screenState", 3, 5000);
        assertEquals(2, Phone.i("subState"));
        assertEquals(3, Phone.i("selectedIndex"));
        // reset progress asks (menu 5, "no" first), then clears the tournament progress
        set("stageIndex", 1);
        set("maxStageIndex", 1);
        Phone.select(6);
        Phone.waitFor("subState", 5, 5000);
        // "No" is preselected, so UP then FIRE answers "yes".
        assertEquals(1, Phone.i("selectedIndex"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("subState", 2, 5000);
        assertEquals(0, Phone.i("stageIndex"));
        assertEquals(0, Phone.i("maxStageIndex"));
        // BACK saves the 22-byte record 1 and returns to main menu item 4
        Phone.press(Phone.RSK);
        waitForMainMenu();
        assertEquals(4, Phone.i("selectedIndex"));
        // Bytes of the record: 0 sound, 5 flags[4], 11 stage progress, 13 AI level, 14 flags[5],
        // 15 tutorial answer, 19 flags[6].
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
        Phone.select(1);
        Phone.waitFor("subState", 6, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 10, 20000);
        // selectedIndex 1 shows that lesson 1 has been set up.
        Phone.waitFor("selectedIndex", 1, 5000); // lesson 1 set up
        // leave: BACK opens menu 15, its item 1 returns to the main menu
        Phone.press(Phone.RSK);
        Phone.waitFor("subState", 15, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitForMainMenu();
    }

    @Test
    public void t07_moreGamesPagesOpenLinksAndPopUp() throws Exception {
        Phone.select(5);
        Phone.waitFor("screenState", 29, 10000);
        assertEquals(0, Phone.i("adPage"));
        // statusText holds the link of the page being shown.
        assertEquals("http://localhost/asp2", Phone.get("statusText"));
        Phone.press(Phone.RIGHT);
        Phone.waitFor("adPage", 1, 2000); // the page slides in on the next frame
        assertEquals("http://localhost/rf06", Phone.get("statusText"));
        Phone.press(Phone.LEFT);
        Phone.waitFor("adPage", 0, 2000);
        // LEFT from page 0 wraps to the last page, 3.
        Phone.press(Phone.LEFT);
        Phone.waitFor("adPage", 3, 2000);
        assertEquals("http://localhost/operator", Phone.get("statusText"));
        final List<String> asked = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                asked.add(text);
            }
        });
        // Only the message text is compared; it must end with the page's link.
        Phone.press(Phone.FIVE); // platformRequest(statusText): the emulator reports the URL
        MatchTest.until("the page's URL asked of the host", 3000, new MatchTest.Check() {
            public boolean ok() {
                return asked.size() == 1 && asked.get(0).endsWith(": http://localhost/operator");
            }
        });
        assertEquals(29, Phone.i("screenState"));
        Phone.press(Phone.LSK);
        // LSK opens menu 16 as a pop-up (gameState 1) over the pages, which stay on screen 29.
        assertEquals(16, Phone.i("subState"));
        assertEquals(1, Phone.i("gameState"));
        Phone.press(Phone.FIRE); // item 0: back to the pages
        assertEquals(0, Phone.i("gameState"));
        Phone.press(Phone.RSK);
        waitForMainMenu();
    }

    @Test
    public void t08_helpPagesAndBackToItem6() throws Exception {
        Phone.select(6);
        Phone.waitFor("screenState", 15, 10000);
        String version = (String) Phone.midlet.getAppProperty("MIDlet-Version");
        // The help text ends with the MIDlet-Version application property.
        assertTrue(((String) Phone.get("infoText")).endsWith(version));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.i("selectedIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.i("selectedIndex"));
        Phone.press(Phone.RSK);
        waitForMainMenu();
        assertEquals(6, Phone.i("selectedIndex"));
    }

    @Test
    public void t09_exitNoReturnsToMenu() throws Exception {
        Phone.select(7);
        Phone.waitFor("subState", 10, 5000);
        // "No" is preselected, so FIRE alone keeps the program running.
        assertEquals(1, Phone.i("selectedIndex"));
        Phone.press(Phone.FIRE);
        waitForMainMenu();
        // Bit 0 of runFlags stays set while the program runs; t11 sees it cleared.
        assertEquals(1, Phone.i("runFlags") & 1);
    }

    @Test
    public void t10_restartKeepsSettingsAndSoundYesStartsMusic() throws Exception {
        // Read before the restart, which reloads these settings from the store.
        byte[] saved = savedRecord();
        Phone.boot();
        Phone.waitForPrompt();
        // the settings saved by t05 are back
        assertEquals(saved[13], Phone.i("menuValues", 0));
        assertEquals(saved[5] == 1, Phone.flag(4));
        assertEquals(saved[14] == 1, Phone.flag(5));
        assertEquals(saved[19] == 1, Phone.flag(6));
        assertEquals(0, Phone.i("selectedIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 2, 10000);
        assertTrue(Phone.flag(0));
        // the menu music (track 0) is created and started: start() returned, so startMidi kept
        // the track index. There is no audio device here: MicroEmulator logs a
        // MidiUnavailableException and still reports STARTED; when the short silent track ends,
        // its MidiAudioPlayer closes itself (no loop count is set), so CLOSED is also seen.
        Player player = (Player) Phone.get("midiPlayer");
        assertNotNull(player);
        // Track 0 is kept as the current track.
        assertEquals(0, Phone.i("midiTrackIndex"));
        int state = player.getState();
        assertTrue("player state " + state, state == Player.STARTED || state == Player.CLOSED);
        Phone.press(Phone.FIVE);
        waitForMainMenu();
    }

    @Test
    public void t11_exitYesEndsTheProgram() throws Exception {
        Object midlet = Phone.midlet;
        Phone.select(7);
        Phone.waitFor("subState", 10, 5000);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // screen 13: paintFrame returns false, the run loop ends and calls destroyApp, which
        // clears GloftAND1.game and notifies the emulator (Headless without --quit does not call
        // System.exit; it starts its launcher instead)
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(13, Phone.i("screenState"));
        assertEquals(0, Phone.i("runFlags") & 1);
        assertNull(midlet.getClass().getDeclaredField("game").get(null));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // ---------------------------------------------------------------------------------------

    static void waitForMainMenu() throws Exception {
        Phone.waitFor("screenState", 3, 10000);
        Phone.waitFor("subState", 1, 5000);
    }

    /** Pause menu (LSK), item 3 (quit), "yes": back to the main menu. */
    static void quitMatch() throws Exception {
        // during the opening line-up the left soft key skips it; once play runs it pauses
        for (int k = 0; k < 10 && Phone.i("subState") != 12; k++) Phone.press(Phone.LSK);
        Phone.waitFor("subState", 12, 5000);
        // At most five presses of DOWN to reach item 3.
        for (int k = 0; k < 5 && Phone.i("selectedIndex") != 3; k++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("subState", 8, 5000);
        // UP selects "yes" on the confirmation (menu 8).
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        waitForMainMenu();
    }

    static void set(String field, int value) throws Exception {
        java.lang.reflect.Field f = Phone.game.getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    static byte[] savedRecord() throws Exception {
        // With false, the store must already exist; MIDP throws RecordStoreNotFoundException
        // otherwise.
        RecordStore rs = RecordStore.openRecordStore("RockTheRim", false);
        try {
            // Settings are kept in a single record, with id 1.
            assertEquals(1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            // Closed in finally, so every open is matched by a close even when an assertion fails.
            rs.closeRecordStore();
        }
    }
}
