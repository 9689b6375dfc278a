import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** From the MIDlet's start to the main menu, and the saved settings read back at the next start. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
    }

    @Test
    public void startLeadsThroughSoundPromptAndTitleToMainMenu() throws Exception {
        Phone.waitForPrompt();
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 2, 5000);
        Phone.press(Phone.FIVE);
        Phone.waitFor("screenState", 3, 5000);
        assertEquals("the main menu", 1, Phone.i("subState"));
        assertEquals(0, Phone.i("selectedIndex"));
        Phone.press(Phone.UP);
        assertEquals("UP from the first item wraps to the last", 7, Phone.i("selectedIndex"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.i("selectedIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.i("selectedIndex"));
    }

    @Test
    public void settingSavedBeforeRestartIsReadAtStart() throws Exception {
        if (Phone.i("screenState") != 3) Phone.toMainMenu();
        boolean vibration = Phone.flag(4);
        for (int k = 0; k < 4; k++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("options", 2, Phone.i("subState"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("vibration toggled", !vibration, Phone.flag(4));
        Phone.press(Phone.RSK);
        assertEquals("back on the main menu", 1, Phone.i("subState"));
        Phone.restart();
        Phone.waitForPrompt();
        assertEquals("vibration as saved", !vibration, Phone.flag(4));
    }
}
