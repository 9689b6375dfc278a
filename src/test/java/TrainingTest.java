import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 9, training (screen 10). One boot for the class, on a fresh record store; the tests run
 * in name order: job1 enters training from the main menu, job2 picks, starts, completes, moves on
 * and stops lessons, job3 leaves through menu 8 and then through menu 15 (from a mode's tutorial offer).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {

    @BeforeClass
    public static void boot() throws Exception {
        SetupTest.boot(); // fresh record store, sound prompt "no", main menu
    }

    static int lessonDone() throws Exception {
        return Phone.game.getClassLoader().loadClass("SpriteOps").getField("lessonDone").getInt(null);
    }

    @Test
    public void job1_mainMenuItem3StartsTrainingAtLesson1() throws Exception {
        Phone.select(3);
        Phone.waitFor("screenState", 10, 20000);
        Phone.waitFor("selectedIndex", 1, 5000);
        assertEquals("1/10", Phone.get("counterText"));
        assertNull(Phone.get("activeEntity"));
    }

    @Test
    public void job2_pickStartCompleteNextAndStopLessons() throws Exception {
        Phone.press(Phone.RIGHT);
        Phone.waitFor("selectedIndex", 2, 3000);
        assertEquals("2/10", Phone.get("counterText"));
        Phone.press(Phone.LSK); // start lesson 2 (pass)
        assertSame(((Object[]) Phone.get("entities"))[8], Phone.get("activeEntity"));
        assertEquals(0, lessonDone());
        Phone.press('0');
        assertEquals(2, lessonDone());
        Phone.press(Phone.LSK); // next: lesson 3 (steal)
        Phone.waitFor("selectedIndex", 3, 3000);
        assertEquals(0, lessonDone());
        Phone.press(Phone.FIVE);
        assertEquals(3, lessonDone());
        Phone.press(Phone.RSK); // stop
        assertNull(Phone.get("activeEntity"));
        assertEquals(10, Phone.i("screenState"));
        assertEquals(3, Phone.i("selectedIndex"));
    }

    @Test
    public void job3_backAsksAndYesLeavesToMenuOrMode() throws Exception {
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
