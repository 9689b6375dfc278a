import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 8: after a match. Results (screen 11), rematch, continue, and the tournament's progress
 * (placeholder ladder: two stages of one win each, each a points game to 11 with a lead of 1).
 * One boot on a fresh record store; every match is ended by a dunk at one point from the target.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AfterMatchTest {

    @BeforeClass
    public static void toMatch() throws Exception {
        // These tests continue from the match set up by the match tests: one boot on a fresh
        // record store, with play already running.
        MatchTest.toMatch();
    }

    static void win() throws Exception {
        play(true);
        assertTrue(MatchTest.flag("playerWon"));
    }

    /**
     * Plays until the ball is in play (skipping intro and line-up), then our player dunks (again
     * every 6 s while the match goes on). To win, we are one point from the target and the CPU
     * far below it; to lose, the CPU is at the target and we far below it.
     */
    static void play(boolean weWin) throws Exception {
        // 45 s covers the opening, the line-up and several dunk tries six seconds apart.
        long end = System.currentTimeMillis() + 45000;
        long dunk = 0;
        // Screen 11 is the results; screen 18 is the victory shown when the last stage is won
        // (t6).
        while (Phone.i("screenState") != 11 && Phone.i("screenState") != 18) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the match did not end " + MatchTest.dump());
            if (Phone.i("screenState") == 8) {
                if (Phone.i("gameState") == 6) Phone.press(Phone.LSK);
                // While the match is aborted, FIRE moves it on before any dunk is tried.
                if (Phone.i("gameState") == 1 && MatchTest.flag("aborted")) Phone.press(Phone.FIRE);
                if (Phone.i("gameState") == 1 && !MatchTest.flag("aborted") && MatchTest.owner() >= 8
                        && System.currentTimeMillis() > dunk) {
                    int us = Phone.i("altSlot");
                    int target = ((short[]) Phone.get("menuValues"))[2];
                    int[] score = (int[]) Phone.get("scoreValues");
                    // Math.max keeps a higher score rather than lowering it. With a target of 11
                    // we are set to 10 and the CPU to -50, so the dunk's point reaches 11 with a
                    // lead well over 1.
                    score[us] = weWin ? Math.max(score[us], target - 1) : -50;
                    // To lose, the CPU already holds the target and we stay far below it, so the
                    // next basket ends the match in the CPU's favour.
                    score[1 - us] = weWin ? -50 : target;
                    // The scores are rewritten before every try, so a basket in between cannot
                    // change the outcome.
                    MatchTest.giveBall(MatchTest.controlled(), 1);
                    Phone.press(Phone.FIRE); // a dunk
                    // Six seconds leaves time for the basket and the kick-off before the next try.
                    dunk = System.currentTimeMillis() + 6000;
                }
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void t1_resultsShowBothTeamsStatistics() throws Exception {
        final int me = MatchTest.controlled();
        win();
        assertEquals(11, Phone.i("screenState"));
        Object[] stats = (Object[]) Phone.get("playerStats");
        assertNotNull(stats);
        int dunks = 0;
        // Byte 5 of each player's statistics counts dunks. The scores are set directly, so across
        // both teams only the one dunk counts.
        for (int i = 0; i < stats.length; i++) dunks += ((byte[]) stats[i])[5];
        assertEquals("the match's dunk", 1, dunks);
        assertFalse(MatchTest.flag("anyChanged")); // an exhibition unlocks nothing
        int team = Phone.i("selectedIndex");
        Phone.press(Phone.RIGHT);
        assertEquals(1 - team, Phone.i("selectedIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(team, Phone.i("selectedIndex"));
    }

    @Test
    public void t2_backIsARematchFromZero() throws Exception {
        // On the results of an exhibition, RSK starts a rematch from 0-0.
        Phone.press(Phone.RSK);
        Phone.waitFor("screenState", 8, 20000);
        assertEquals(0, Phone.i("scoreValues", 0));
        assertEquals(0, Phone.i("scoreValues", 1));
        win();
    }

    @Test
    public void t3_okContinuesToTheMainMenu() throws Exception {
        Phone.press(Phone.FIRE);
        MenuTest.waitForMainMenu();
    }

    @Test
    public void t4_winningAStageMovesOnAndUnlocksItsPlayers() throws Exception {
        assertTrue(isLocked(14));
        SetupTest.toMatchup();
        assertEquals(0, Phone.i("stageIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 8, 20000);
        win();
        assertEquals(11, Phone.i("screenState"));
        assertEquals(1, Phone.i("stageIndex"));
        assertTrue(MatchTest.flag("anyChanged"));
        boolean[] cards = (boolean[]) Phone.get("unlockedCards");
        assertTrue(cards[14] && cards[15] && !cards[12]);
        // In the tournament, RSK leaves the results screen as it is.
        Phone.press(Phone.RSK); // no rematch in the tournament
        assertEquals(11, Phone.i("screenState"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 24, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 4, 10000); // the next stage's court
        assertFalse(isLocked(14));
    }

    @Test
    public void t5_losingAStageLeavesItAsItWas() throws Exception {
        Phone.press(Phone.RSK);
        MenuTest.waitForMainMenu();
        SetupTest.toMatchup();
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 8, 20000);
        play(false);
        assertFalse(MatchTest.flag("playerWon"));
        assertEquals(11, Phone.i("screenState"));
        assertEquals(1, Phone.i("stageIndex"));
        assertFalse(MatchTest.flag("anyChanged"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 4, 10000); // the same stage's court
    }

    @Test
    public void t6_progressIsSavedAndTheLastStageWinsTheTournament() throws Exception {
        Phone.press(Phone.RSK);
        MenuTest.waitForMainMenu();
        // what the record store holds comes back (loadState, as at start-up)
        Phone.game.getField("stageIndex").setInt(null, 0);
        Phone.game.getField("maxStageIndex").setInt(null, 0);
        Phone.game.getMethod("loadState").invoke(null);
        assertEquals(1, Phone.i("stageIndex"));
        assertFalse(isLocked(14));
        assertTrue(isLocked(12));
        SetupTest.toMatchup();
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 8, 20000);
        win();
        assertEquals(18, Phone.i("screenState")); // victory
        // Winning the last stage sends stageIndex back to 0 and stagePlayed to -1.
        assertEquals(0, Phone.i("stageIndex"));
        assertEquals(-1, Phone.i("stagePlayed"));
        assertFalse(isLocked(12));
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 11, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 24, 10000);
        Phone.press(Phone.FIRE);
        MenuTest.waitForMainMenu();
    }

    /**
     * Returns the game's isKeyAllowed for the player; these tests treat true as "still locked".
     */
    static boolean isLocked(int player) throws Exception {
        return ((Boolean) Phone.game.getMethod("isKeyAllowed", int.class).invoke(null, player)).booleanValue();
    }
}
