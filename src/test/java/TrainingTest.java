import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 9, training (screen 10). One boot for the class, on a fresh record store; the tests run
 * in name order: job1 enters training from the main menu, job2 to job4 pick, start, play, move on
 * and stop lessons, job5 leaves through menu 8 and then through menu 15 (from a mode's tutorial offer).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {

    /**
     * The class boots once and the jobs run in name order, so each job starts from the screen,
     * lesson and ball owner that the previous one left.
     */
    @BeforeClass
    public static void boot() throws Exception {
        SetupTest.boot(); // fresh record store, sound prompt "no", main menu
    }

    @Test
    public void job1_mainMenuItem3StartsTrainingAtLesson1() throws Exception {
        Phone.select(3);
        Phone.waitFor("screenState", 10, 20000);
        Phone.waitFor("selectedIndex", 1, 5000);
        assertEquals("1/10", Phone.get("counterText"));
        // Before LSK starts a lesson, no entity is active.
        assertNull(Phone.get("activeEntity"));
    }

    @Test
    public void job2_pickStartPassAndNextLesson() throws Exception {
        Phone.press(Phone.RIGHT);
        Phone.waitFor("selectedIndex", 2, 3000);
        assertEquals("2/10", Phone.get("counterText"));
        Phone.press(Phone.LSK); // start lesson 2 (pass)
        assertSame(MatchTest.entity(8), Phone.get("activeEntity"));
        assertEquals(8, MatchTest.owner());
        // The '0' key makes the pass; the wait ends once entity 9 holds the ball.
        Phone.press('0');
        MatchTest.until("the pass reaches the teammate", 3000, new MatchTest.Check() {
            public boolean ok() throws Exception {
                return MatchTest.owner() == 9;
            }
        });
        Phone.press(Phone.LSK); // next: lesson 3
        Phone.waitFor("selectedIndex", 3, 3000);
        // Lesson 3 starts with entity 10 holding the ball.
        assertEquals(10, MatchTest.owner());
    }

    @Test
    public void job3_lesson4StealThenPlayOnWithTheBall() throws Exception {
        Phone.press(Phone.LSK); // next: lesson 4
        Phone.waitFor("selectedIndex", 4, 3000);
        short[] table = (short[]) Phone.get("aiTable");
        table[30] = table[31] = 255; // steals always succeed (rollSteals)
        MatchTest.until("the steal", 5000, new MatchTest.Check() {
            public boolean ok() throws Exception {
                if (MatchTest.owner() == 10) {
                    // This runs on every poll while 10 holds the ball, so the pupil is put back 12
                    // to the right of the holder at the same height and fires again until the
                    // steal lands.
                    MatchTest.data(8)[5] = (short) (MatchTest.data(10)[5] + 12); // beside the holder
                    MatchTest.data(8)[6] = MatchTest.data(10)[6];
                    Phone.press(Phone.FIRE);
                }
                return MatchTest.owner() == 8;
            }
        });
        // LEFT is held only once field 18 of entity 8 reads 12, so the whole 600 ms falls inside
        // the lesson's move.
        MatchTest.until("the lesson's move", 3000, new MatchTest.Check() {
            public boolean ok() throws Exception {
                return MatchTest.data(8)[18] == 12;
            }
        });
        int x0 = MatchTest.data(8)[5];
        MatchTest.hold(Phone.LEFT, 600);
        // A falling x means a move to the left; at least 20 within 600 ms, with the ball still
        // held by the pupil.
        assertTrue("moved " + (x0 - MatchTest.data(8)[5]), x0 - MatchTest.data(8)[5] >= 20);
        assertEquals(8, MatchTest.owner());
    }

    @Test
    public void job4_lesson5CatchThenShootAndStop() throws Exception {
        Phone.press(Phone.LSK); // next: lesson 5, the teammate passes to the pupil
        Phone.waitFor("selectedIndex", 5, 3000);
        MatchTest.until("the lesson's move with the ball", 5000, new MatchTest.Check() {
            public boolean ok() throws Exception {
                return MatchTest.owner() == 8 && MatchTest.data(8)[18] == 11;
            }
        });
        Phone.press(Phone.FIRE);
        MatchTest.until("the shot leaves the pupil's hands", 5000, new MatchTest.Check() {
            public boolean ok() throws Exception {
                return MatchTest.owner() != 8;
            }
        });
        Phone.press(Phone.RSK); // stop
        assertNull(Phone.get("activeEntity"));
        // Stop keeps training open on lesson 5 instead of leaving it.
        assertEquals(10, Phone.i("screenState"));
        assertEquals(5, Phone.i("selectedIndex"));
    }

    @Test
    public void job5_backAsksAndYesLeavesToMenuOrMode() throws Exception {
        Phone.press(Phone.RSK); // no lesson running: menu 8 (entered from the main menu)
        Phone.waitFor("subState", 8, 3000);
        Phone.press(Phone.UP); // yes
        Phone.press(Phone.FIRE);
        MenuTest.waitForMainMenu();
        // from a mode's tutorial offer: Exhibition, "yes", then BACK asks with menu 15
        // the main menu's training answered the offer for good (exitRequested, as "no" does)
        Phone.game.getField("exitRequested").setBoolean(null, false);
        Phone.select(1);
        Phone.waitFor("subState", 6, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 10, 20000);
        Phone.waitFor("selectedIndex", 1, 5000);
        Phone.press(Phone.RSK);
        Phone.waitFor("subState", 15, 3000);
        Phone.press(Phone.FIRE); // go on to the chosen mode: Exhibition's court and rules
        Phone.waitFor("screenState", 5, 10000);
    }
}
