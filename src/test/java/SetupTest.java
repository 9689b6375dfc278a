import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6: court and rules, players, the tournament matchup, loading a match and its intro. One
 * boot on a fresh record store; the prompt is answered "no" (sound off keeps every key fast) and
 * t01 answers the first tutorial offer "no". Each test starts and ends on the main menu. On a
 * first run only court 0 is open (the saved court level is 0) and the players the tournament
 * ladder lists as opponents (12..15 in the placeholder ladder) are locked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
        Phone.waitForPrompt();
        Phone.press(Phone.DOWN); // sound prompt: no (MIDI only costs time here)
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 2, 10000);
        Phone.press(Phone.FIVE);
        MenuTest.waitForMainMenu();
    }

    @Test
    public void t01_courtAndRulesThenPlayers() throws Exception {
        Phone.select(1);
        Phone.waitFor("subState", 6, 5000); // first run: the tutorial offer, "no"
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 5, 10000);
        // The three courts wrap both ways: RIGHT goes from 2 to 0, and LEFT from 0 to 2.
        assertEquals(0, Phone.i("choiceIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.i("choiceIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.i("choiceIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.i("choiceIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.i("choiceIndex"));
        // Back on court 0, the only open one, before OK.
        Phone.press(Phone.RIGHT);
        // OK opens the rule rows
        Phone.press(Phone.FIRE);
        // scrollOffset 1 means the rule rows are open; a refused court keeps it at 0 (t02).
        assertEquals(1, Phone.i("scrollOffset"));
        assertEquals(0, Phone.i("selectedIndex"));
        Phone.press(Phone.RIGHT); // row 0: AI level 0 -> 1
        assertEquals(1, Phone.i("menuValues", 0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT); // row 2: points 11 -> 15
        assertEquals(15, Phone.i("menuValues", 2));
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT); // row 1: timed game, the other mode's value (3 minutes) comes back
        assertEquals(1, Phone.i("menuValues", 1));
        // The points value of 15 gives way to the timed value of 3.
        assertEquals(3, Phone.i("menuValues", 2));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN); // row 3 (the lead) is hidden in a timed game
        // Two DOWNs from row 1 reach row 4, because row 3 is skipped.
        assertEquals(4, Phone.i("selectedIndex"));
        boolean replay = Phone.flag(2);
        Phone.press(Phone.LEFT);
        assertEquals(!replay, Phone.flag(2));
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 6, 10000);
        backToMainMenuFromPlayers();
    }

    @Test
    public void t02_lockedCourtIsRefused() throws Exception {
        toCourts();
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.i("choiceIndex"));
        // A locked court is refused: the rule rows stay shut and the court screen stays.
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.i("scrollOffset"));
        assertEquals(5, Phone.i("screenState"));
        Phone.press(Phone.RSK);
        MenuTest.waitForMainMenu();
    }

    @Test
    public void t03_pickAndUnpickPlayersAndBack() throws Exception {
        toPlayers();
        assertEquals(0, Phone.i("selectedIndex"));
        Phone.press(Phone.RIGHT);
        // The carousel is read only once it has stopped (scrollSpeed 0).
        Phone.waitFor("scrollSpeed", 0, 3000);
        assertEquals(1, Phone.i("selectedIndex"));
        Phone.press(Phone.LEFT);
        Phone.waitFor("scrollSpeed", 0, 3000);
        assertEquals(0, Phone.i("selectedIndex"));
        Phone.press(Phone.FIRE); // picks player 0, the carousel moves on
        Phone.waitFor("scrollSpeed", 0, 3000);
        assertEquals(0, Phone.i("playerChoices", 0));
        Phone.press(Phone.LEFT);
        Phone.waitFor("scrollSpeed", 0, 3000);
        Phone.press(Phone.FIRE); // OK again on player 0 unpicks it
        assertEquals(-1, Phone.i("playerChoices", 0));
        Phone.press(Phone.RSK); // BACK returns to the court
        Phone.waitFor("screenState", 5, 10000);
        Phone.press(Phone.RSK);
        MenuTest.waitForMainMenu();
    }

    @Test
    public void t04_lockedPlayerIsRefused() throws Exception {
        toPlayers();
        // LEFT from card 0 wraps to card 15, one of the locked ladder opponents on a first run.
        Phone.press(Phone.LEFT);
        Phone.waitFor("scrollSpeed", 0, 3000);
        assertEquals(15, Phone.i("selectedIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(-1, Phone.i("playerChoices", 0));
        // The refusal leaves no pick and the carousel does not move.
        assertEquals(0, Phone.i("scrollSpeed"));
        backToMainMenuFromPlayers();
    }

    @Test
    public void t05_matchLoadsFromTheChoices() throws Exception {
        toCourts();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT); // another AI level
        // A copy, since the live array would follow any later change; the match must still hold
        // these values.
        short[] rules = ((short[]) Phone.get("menuValues")).clone();
        Phone.press(Phone.FIRE);
        waitForPlayers();
        pickTwo();
        Phone.waitFor("screenState", 8, 20000);
        try {
            assertEquals(0, Phone.i("playerChoices", 0));
            assertEquals(1, Phone.i("playerChoices", 1));
            // Only the first four rule values are compared.
            for (int r = 0; r < 4; r++) assertEquals("rule " + r, rules[r], Phone.i("menuValues", r));
            assertEquals(12, Phone.i("spriteCount"));
            Object[] entities = (Object[]) Phone.get("entities");
            // The expected type of each of the 12 entities, in entity order.
            int[] types = { 4, 4, 4, 4, 3, 1, 2, 2, 0, 0, 0, 0 };
            for (int i = 0; i < 12; i++) {
                // Element 1 of each entity is its short data. data[0] is the entity's own index
                // and data[17] its type.
                short[] data = (short[]) ((Object[]) entities[i])[1];
                assertEquals("entity " + i, i, data[0]);
                assertEquals("type of entity " + i, types[i], data[17]);
            }
            // the two picks are the human team (altSlot), the two others the CPU team
            int human = Phone.i("altSlot");
            assertEquals(1 - human, Phone.i("activePlayer"));
            for (int slot = 0; slot < 4; slot++) {
                // Entities 8 to 11 are the four players in slot order; slots 0 and 1 are the two
                // picks.
                short[] info = (short[]) ((Object[]) ((Object[]) entities[8 + slot])[3])[0];
                assertEquals("team of player " + slot, slot < 2 ? human : 1 - human, info[0]);
            }
            assertTrue(Phone.i("mapWidth") > 0 && Phone.i("mapHeight") > 0);
            assertNotNull(Phone.get("logoImage"));
        } finally {
            // Quits even when an assert fails, so the next test still starts on the main menu.
            MenuTest.quitMatch();
        }
    }

    @Test
    public void t06_tournamentMatchupAndBack() throws Exception {
        toMatchup();
        assertEquals(0, Phone.i("playerChoices", 0));
        assertEquals(1, Phone.i("playerChoices", 1));
        // BACK: the second pick is dropped and the pick screen comes back; full again -> 7
        Phone.press(Phone.RSK);
        waitForPlayers();
        assertEquals(0, Phone.i("playerChoices", 0));
        assertEquals(-1, Phone.i("playerChoices", 1));
        Phone.waitFor("scrollSpeed", 0, 3000);
        if (Phone.i("selectedIndex") == 0) { // the card of the first pick: move on
            Phone.press(Phone.RIGHT);
            Phone.waitFor("scrollSpeed", 0, 3000);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 7, 10000);
        // back out: 7 -> 6 -> court 4 -> main menu
        Phone.press(Phone.RSK);
        waitForPlayers();
        Phone.press(Phone.RSK);
        Phone.waitFor("screenState", 4, 10000);
        Phone.press(Phone.RSK);
        MenuTest.waitForMainMenu();
    }

    @Test
    public void t07_anyKeyStartsTheMatchWithTheIntroThenPlay() throws Exception {
        toMatchup();
        // The row for the current stage. Its entries 2 and 3 must become picks 2 and 3 of the
        // match.
        byte[] stage = (byte[]) ((Object[]) Phone.get("stageTable"))[Phone.i("stageIndex")];
        // Kept so the line-up pop-up can be checked not to replace the round message (same
        // object).
        Object round = Phone.get("messageText");
        Phone.press(Phone.POUND); // any key
        Phone.waitFor("screenState", 8, 20000);
        assertEquals(stage[2], Phone.i("playerChoices", 2));
        assertEquals(stage[3], Phone.i("playerChoices", 3));
        assertEquals("a points game", 0, Phone.i("menuValues", 1));
        assertEquals("to 11", 11, Phone.i("menuValues", 2));
        assertEquals("with a lead of 1", 1, Phone.i("menuValues", 3));
        try {
            // the intro: its first line comes up, FIRE shows the next; with no more lines it closes
            Phone.waitFor("gameState", 6, 5000);
            Phone.waitFor("introLine", 0, 5000);
            MatchTest.set("teamNameText", "a|bc"); // a script of two lines
            Phone.press(Phone.FIRE);
            assertEquals(1, Phone.i("introLine"));
            assertEquals("bc", Phone.get("introText"));
            Phone.press(Phone.FIRE);
            Phone.waitFor("gameState", 1, 5000);
            // the line-up: each player comes on with his own line in the pop-up
            MatchTest.until("a player's line in the pop-up", 5000, new MatchTest.Check() {
                public boolean ok() throws Exception {
                    Object[] lines = (Object[]) Phone.get("introTexts");
                    // Identity, not equals: the label must be the very string held in one of
                    // entries 3 to 6.
                    for (int k = 3; k < 7; k++) if (lines[k] != null && Phone.get("labelText") == lines[k]) return true;
                    return false;
                }
            });
            assertSame(round, Phone.get("messageText"));
            // a line too wide for the pop-up whose last word is one letter keeps that letter
            // (wrapped with the game stopped by its host, so no frame draws with the font)
            PauseTest.invoke(Phone.midlet, "pauseApp");
            try {
                Object font = Phone.get("clockFont");
                // One pixel narrower than "bc d", so the line has to break before the one-letter
                // word d.
                int border = ((Integer) font.getClass().getMethod("measureWidth", String.class).invoke(font, "bc d")) - 1;
                assertEquals("bc \nd", font.getClass().getMethod("wrapText", String.class, int.class, int.class)
                        .invoke(font, "bc d", border, 1));
            } finally {
                // Restarted in finally so that a failed assert still leaves the game running for
                // quitMatch.
                PauseTest.invoke(Phone.midlet, "startApp");
            }
        } finally {
            MenuTest.quitMatch();
        }
    }

    @Test
    public void t08_introSkippedByLeftSoftKey() throws Exception {
        toMatchup();
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 8, 20000);
        try {
            Phone.waitFor("gameState", 6, 5000);
            Phone.press(Phone.LSK);
            assertEquals(1, Phone.i("gameState"));
        } finally {
            MenuTest.quitMatch();
        }
    }

    // ---------------------------------------------------------------------------------------

    /** Main menu -> Exhibition -> court screen 5 (the tutorial offer was answered in t01). */
    static void toCourts() throws Exception {
        Phone.select(1);
        Phone.waitFor("screenState", 5, 10000);
        assertEquals(0, Phone.i("scrollOffset"));
    }

    static void toPlayers() throws Exception {
        toCourts();
        Phone.press(Phone.FIRE);
        // The first FIRE opens the rule rows on court 0; the second one goes on to the players.
        Phone.press(Phone.FIRE);
        waitForPlayers();
        assertEquals(-1, Phone.i("playerChoices", 0));
    }

    /** Screen 6 after its first frame (that frame shows the card and drops the keys' moves). */
    static void waitForPlayers() throws Exception {
        Phone.waitFor("screenState", 6, 10000);
        long end = System.currentTimeMillis() + 3000;
        // Waits at most 3 s without failing; lastInputTime turns nonzero after that first frame.
        while (((Number) Phone.get("lastInputTime")).longValue() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Picks the card shown (0) and the next one. */
    static void pickTwo() throws Exception {
        // The carousel moves on after each pick, so the wait comes before every FIRE.
        Phone.waitFor("scrollSpeed", 0, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("scrollSpeed", 0, 3000);
        Phone.press(Phone.FIRE);
    }

    /** Main menu -> Tournament -> entry (menu 11) -> story 12 -> court 4 -> picks -> matchup 7. */
    static void toMatchup() throws Exception {
        // Item 2 of the main menu, the tournament, opens entry menu 11.
        Phone.select(2);
        Phone.waitFor("subState", 11, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 12, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 4, 10000);
        Phone.press(Phone.FIRE);
        waitForPlayers();
        pickTwo();
        Phone.waitFor("screenState", 7, 10000);
    }

    static void backToMainMenuFromPlayers() throws Exception {
        Phone.press(Phone.RSK);
        Phone.waitFor("screenState", 5, 10000);
        Phone.press(Phone.RSK);
        MenuTest.waitForMainMenu();
    }
}
