/*
 * Boots the emulated phone, walks the menus into an exhibition match and then checks each job of
 * the match by pressing keys, writing game fields through reflection and polling until a condition
 * holds. toMatch sets up the match and the shared us/them teams; every test leaves play going for
 * the next, and job8 starts a rematch from the results screen that job7 reaches. Entities 8 and up
 * are players, so owner() and controlled() below 8 (-1 included) mean the ball or control is not
 * with a player. AfterMatchTest reuses toMatch and several helpers here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Plays one match of the packaged game (and a rematch for the timed ending) through its keys: one
 * test per job of the match. The tests share the match and run in name order; set-ups put a player
 * and the ball where a job starts (SpriteOps.placeEntity, the training set-up) instead of waiting
 * for the play to get there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * Loaded through the game's own class loader at the end of toMatch, so giveBall works only
     * after toMatch has run.
     */
    static Class<?> ops;
    /** Human team (altSlot) and the CPU team (activePlayer). */
    static int us, them;

    @BeforeClass
    public static void toMatch() throws Exception {
        Phone.boot();
        Phone.waitForPrompt();
        Phone.press(Phone.DOWN); // sound prompt: no (the host has no audio line; MIDI only costs time)
        pressUntil(Phone.FIRE, 2);
        pressUntil(Phone.FIVE, 3); // title
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Exhibition
        // The tutorial offer only shows while the record store has no saved choice, so a later
        // boot goes straight on to screen 5.
        if (Phone.i("screenState") == 3 && Phone.i("subState") == 6) { // first run: tutorial offer, "no"
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("screenState", 5, 10000);
        Phone.press(Phone.FIRE); // court
        Phone.press(Phone.FIRE); // rules: 11 points, lead 1
        Phone.waitFor("screenState", 6, 10000);
        Thread.sleep(300);
        // At most 16 rounds, so a carousel that never leaves screen 6 fails at the wait for screen
        // 8 instead of looping forever.
        for (int k = 0; k < 16 && Phone.i("screenState") == 6; k++) { // two players: OK on each open card
            Phone.waitFor("scrollSpeed", 0, 3000); // the carousel takes no pick while it turns
            Phone.press(Phone.FIRE);
            Phone.waitFor("scrollSpeed", 0, 3000);
            Phone.press(Phone.RIGHT);
        }
        Phone.waitFor("screenState", 8, 20000);
        startPlay();
        ops = Phone.game.getClassLoader().loadClass("SpriteOps");
        assertEquals("a points game (the rules' default)", 0, ((short[]) Phone.get("menuValues"))[1]);
    }

    /** Presses the key (again every 4 s) until the game shows the screen. */
    static void pressUntil(int key, int screen) throws Exception {
        // Up to six presses, each with up to 4 s for the screen to appear, about 24 s in all
        // before the assertion reports the screen actually reached.
        for (int k = 0; k < 6 && Phone.i("screenState") != screen; k++) {
            Phone.press(key);
            long end = System.currentTimeMillis() + 4000;
            while (Phone.i("screenState") != screen && System.currentTimeMillis() < end) Thread.sleep(50);
        }
        assertEquals(screen, Phone.i("screenState"));
    }

    /** Skips the opening with FIRE and waits for the jump ball to give somebody the ball. */
    static void startPlay() throws Exception {
        until("the match starts", 15000, new Check() {
            public boolean ok() throws Exception {
                // While the opening runs (the aborted flag), FIRE is pressed on every poll to skip
                // it.
                if (flag("aborted")) Phone.press(Phone.FIRE);
                return Phone.i("gameState") == 1 && !flag("aborted") && owner() >= 8;
            }
        });
        // Read again on each call, so job8's rematch picks up the teams afresh.
        us = Phone.i("altSlot");
        them = Phone.i("activePlayer");
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * The check runs at least once even with no time left; an exception from ok() ends the wait at
     * once, and a timeout fails with the game state from dump.
     */
    static void until(String what, long ms, Check c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what + " " + dump());
            Thread.sleep(40);
        }
    }

    static String dump() throws Exception {
        StringBuffer b = new StringBuffer("(screen " + Phone.i("screenState") + ", sub-state " + Phone.i("gameState")
                + ", owner " + owner() + ", controlled " + controlled() + ", score " + Phone.i("scoreValues", 0) + "-"
                + Phone.i("scoreValues", 1) + ", clock stopped " + flag("isClockStopped") + "; states/x/y/z");
        // Player data (entities 5 to 11) is only read on screen 8; outside a match the loop adds
        // nothing.
        for (int i = 5; Phone.i("screenState") == 8 && i < 12; i++) {
            short[] d = data(i);
            b.append(" " + i + ":" + d[18] + "/" + d[5] + "/" + d[6] + "/" + d[7]);
        }
        return b.append(")").toString();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) Phone.get(name)).booleanValue();
    }

    /**
     * Reaches private fields such as elapsedMillis and durationMillis; Field.set unboxes the
     * value, so it must fit the field's type.
     */
    static void set(String name, Object v) throws Exception {
        Field f = Phone.game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    /**
     * A player's data array sits in slot 1 of its entity; slot 3 holds an array whose first
     * short[] gives the team at [0] and the hoop entity's index at [1].
     */
    static Object[] entity(int i) throws Exception {
        return (Object[]) ((Object[]) Phone.get("entities"))[i];
    }

    static short[] data(int i) throws Exception {
        return (short[]) entity(i)[1];
    }

    static int team(int i) throws Exception {
        return ((short[]) ((Object[]) entity(i)[3])[0])[0];
    }

    /**
     * Matches by identity; -1 when nobody is found, for example while a pass is in the air.
     */
    static int index(Object e) throws Exception {
        Object[] all = (Object[]) Phone.get("entities");
        for (int i = 0; all != null && i < all.length; i++) if (all[i] == e) return i;
        return -1;
    }

    static int owner() throws Exception {
        return index(Phone.get("cacheObject"));
    }

    static int controlled() throws Exception {
        return index(Phone.get("activeEntity"));
    }

    static byte[] stats(int i) throws Exception {
        // playerStats starts at entity 8, so i must be a player index; the tests read [0] points,
        // [1] made, [2] attempts, [5] dunks, [7] assists and [8] steals.
        return (byte[]) ((Object[]) Phone.get("playerStats"))[i - 8];
    }

    /** Training set-up: player i at zone 1..3 (30/70/110 from the hoop it attacks) with the ball. */
    static void giveBall(int i, int zone) throws Exception {
        Method m = ops.getMethod("placeEntity", Object[].class, int.class, int.class, boolean.class, boolean.class,
                boolean.class, int.class);
        m.invoke(null, entity(i), zone, -3, true, true, false, 0);
        // Gives the game loop a few frames to take the new position before the caller presses a
        // key.
        Thread.sleep(150);
    }

    static int hoopX(int i) throws Exception {
        // The x (data [5]) of the hoop this player attacks; its sign tells the side, so a hoop at
        // -300 means moving RIGHT goes toward the middle.
        return data(((short[]) ((Object[]) entity(i)[3])[0])[1])[5];
    }

    static void hold(int key, int ms) throws Exception {
        // Sends press and release separately, so the key stays down for the whole interval, which
        // a single press does not give.
        Phone.key("keyPressed", key);
        Thread.sleep(ms);
        Phone.key("keyReleased", key);
    }

    /** Waits for play with the clocks running (skipping a replay, which a key ends). */
    static void play() throws Exception {
        until("play", 15000, new Check() {
            public boolean ok() throws Exception {
                // Sub-state 2 is the replay, which FIRE ends; play is back when the clock runs and
                // a player has the ball.
                if (Phone.i("gameState") == 2) Phone.press(Phone.FIRE);
                return Phone.i("gameState") == 1 && !flag("isClockStopped") && owner() >= 8;
            }
        });
    }

    /** FIRE starts the meter; FIRE again with the needle in the middle of the bar. */
    static void shootWithGoodStop() throws Exception {
        Phone.press(Phone.FIRE);
        until("the shot meter", 3000, new Check() {
            public boolean ok() throws Exception {
                return Phone.i("gaugeMode") == 2 && Phone.i("gaugeValue") >= 8;
            }
        });
        Phone.press(Phone.FIRE);
    }

    @Test
    public void job1_heldKeysMoveThePlayerAndTheCameraFollows() throws Exception {
        int me = controlled();
        giveBall(me, 3);
        int x0 = data(me)[5];
        int key = hoopX(me) < 0 ? Phone.RIGHT : Phone.LEFT; // toward the middle of the court
        hold(key, 900);
        Thread.sleep(300);
        // The sign makes progress toward the middle positive whichever way was pressed: LEFT from
        // x 100 to 60 gives (60-100)*-1 = 40, which passes the 30 threshold.
        int moved = (data(me)[5] - x0) * (key == Phone.RIGHT ? 1 : -1);
        assertTrue("moved " + moved, moved >= 30);
        assertSame(entity(me), Phone.get("cameraFocus"));
        // the view (176 wide) centres on the player, give or take its 44-pixel look-ahead
        int off = ((short[]) Phone.get("cameraPos"))[0] + 88 - data(me)[23];
        assertTrue("camera centre off by " + off, off >= -60 && off <= 60);
        assertEquals(me, owner());
    }

    @Test
    public void job2_passThenShotMeterScoresAndTheOtherSideKicksOff() throws Exception {
        final int passer = controlled();
        giveBall(passer, 2);
        // The 0 key throws the pass; the wait ends when a different player has the ball.
        Phone.press('0');
        until("the pass is caught", 3000, new Check() {
            public boolean ok() throws Exception {
                return owner() >= 8 && owner() != passer;
            }
        });
        final int shooter = owner();
        assertEquals(us, team(shooter));
        assertEquals("control follows the ball", shooter, controlled());
        int hx = hoopX(shooter);
        // Sixty units in front of the hoop toward the middle: a hoop at -200 puts the shooter at
        // -140, and y 0 puts him level with it.
        data(shooter)[5] = (short) (hx - (hx < 0 ? -60 : 60)); // inside the 2-point line
        data(shooter)[6] = 0;
        // Every CPU player goes to the far end of the court, so nobody contests the shot.
        for (int e = 8; e < 12; e++) {
            if (team(e) == them) data(e)[5] = (short) -hx; // the defence stays at the far end
        }
        final int before = Phone.i("scoreValues", us);
        shootWithGoodStop();
        until("the basket", 4000, new Check() {
            public boolean ok() throws Exception {
                return Phone.i("scoreValues", us) == before + 1;
            }
        });
        // Sub-state 4 is what follows a basket, before the replay or the kick-off.
        assertEquals(4, Phone.i("gameState"));
        byte[] st = stats(shooter);
        assertEquals("points", 1, st[0]);
        assertEquals("made", 1, st[1]);
        assertEquals("attempts", 1, st[2]);
        assertEquals("assist", 1, stats(passer)[7]);
        assertTrue("the replay option plays the replay back", afterBasket());
        assertEquals("the other side kicks off", them, team(owner()));
        // Player state 70 is the kick-off state that afterBasket also waits for.
        assertEquals(70, data(owner())[18]);
        // with the option off, the next basket goes to the kick-off without the replay
        ((boolean[]) Phone.get("flags"))[5] = false;
        play();
        dunk();
        assertFalse("no replay with the option off", afterBasket());
        ((boolean[]) Phone.get("flags"))[5] = true;
    }

    /** A dunk by the controlled player from under the hoop; waits for the basket. */
    static void dunk() throws Exception {
        // Both scores are summed, so a basket by either team ends the wait.
        final int before = Phone.i("scoreValues", us) + Phone.i("scoreValues", them);
        giveBall(controlled(), 1);
        Phone.press(Phone.FIRE);
        until("the basket", 4000, new Check() {
            public boolean ok() throws Exception {
                return Phone.i("scoreValues", us) + Phone.i("scoreValues", them) > before;
            }
        });
    }

    /** Waits for the kick-off after a basket (skipping the replay); true when the replay was played back. */
    static boolean afterBasket() throws Exception {
        // A one-element array, because the anonymous Check can only reach final locals.
        final boolean[] replay = { false };
        until("the kick-off after the basket", 12000, new Check() {
            public boolean ok() throws Exception {
                if (Phone.i("gameState") == 2) {
                    // The replay counts as played back if replayMode was 2 on any poll during
                    // sub-state 2.
                    replay[0] |= Phone.i("replayMode") == 2;
                    Phone.press(Phone.FIRE); // skips the replay
                }
                return Phone.i("gameState") == 1 && owner() >= 8 && data(owner())[18] == 70;
            }
        });
        return replay[0];
    }

    @Test
    public void job2v_aBasketVibratesThePhoneOnlyWithTheOptionOn() throws Exception {
        final Device device = DeviceFactory.getDevice();
        final List<Object> vibrations = new Vector<Object>();
        // The proxy records the first argument of each vibrate call and forwards every call to the
        // real device, so the game keeps working.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) vibrations.add(args[0]);
                        return m.invoke(device, args);
                    }
                }));
        boolean[] flags = (boolean[]) Phone.get("flags");
        // flags[4] is the vibration option; its old value and the real device come back in the
        // finally block even if an assertion fails.
        boolean option = flags[4];
        try {
            for (boolean on : new boolean[] { true, false }) {
                flags[4] = on;
                play();
                vibrations.clear();
                dunk();
                // With the option on, exactly one vibrate(200) per basket; with it off, none.
                assertEquals("vibration " + on, on ? Arrays.asList((Object) 200) : Arrays.asList(), vibrations);
                afterBasket();
            }
        } finally {
            flags[4] = option;
            DeviceFactory.setDevice(device);
        }
    }

    @Test
    public void job3_poundSwitchesControlToTheTeammate() throws Exception {
        int before = controlled();
        Phone.press(Phone.POUND);
        int after = controlled();
        assertTrue(after != before && after >= 8);
        // Control stays in the same team: with us on 8 and 9, control goes from one to the other.
        assertEquals(team(before), team(after));
    }

    @Test
    public void job4_fireNextToTheHolderStealsTheBall() throws Exception {
        short[] table = (short[]) Phone.get("aiTable");
        // The three AI table entries are saved so the finally block restores them for later tests.
        short[] saved = { table[0], table[30], table[31] };
        table[30] = table[31] = 255; // steals always succeed (rollSteals)
        table[0] = 0; // and the CPU does not shoot meanwhile
        try {
            until("the CPU's inbound pass", 5000, new Check() {
                public boolean ok() throws Exception {
                    return !flag("isClockStopped") && owner() >= 8;
                }
            });
            until("a steal", 8000, new Check() {
                public boolean ok() throws Exception {
                    if (owner() >= 8 && team(owner()) == them) { // (not while a pass is in the air)
                        short[] o = data(owner());
                        // Our player stands 12 units from the holder on the side of the hoop he
                        // attacks: a holder at 50 with the hoop at 300 puts him at 62.
                        data(controlled())[5] = (short) (o[5] + (hoopX(owner()) > o[5] ? 12 : -12)); // in his way
                        data(controlled())[6] = o[6];
                        Phone.press(Phone.FIRE);
                    }
                    return owner() >= 8 && team(owner()) == us;
                }
            });
            // The player who now holds the ball is credited with exactly one steal.
            assertEquals("steals", 1, stats(owner())[8]);
        } finally {
            table[0] = saved[0];
            table[30] = saved[1];
            table[31] = saved[2];
        }
    }

    @Test
    public void job5_theCpuAndTheTeammatePlayByThemselves() throws Exception {
        play();
        // With two players a side, 8 + 4 - 2 = 10.
        final int cpu = 8 + 2 * Phone.i("playerCount") - 2; // a CPU player (entities 10, 11)
        short[] table = (short[]) Phone.get("aiTable");
        short tries = table[2];
        table[2] = 0; // no steal tries by the AI, so the CPU keeps the ball until it shoots
        giveBall(cpu, 2);
        // Assumes our team holds entities 8 and 9, so the teammate is whichever of them is not
        // controlled.
        int mate = controlled() == 8 ? 9 : 8;
        // The CPU's shot attempts so far, in an array so the Check can read it.
        final int[] shots = { stats(10)[2] + stats(11)[2] };
        int x0 = data(mate)[5];
        int y0 = data(mate)[6];
        try {
            until("a CPU shot", 10000, new Check() {
                public boolean ok() throws Exception {
                    return stats(10)[2] + stats(11)[2] > shots[0];
                }
            });
        } finally {
            table[2] = tries;
        }
        // The teammate counts as having moved if either x or y changed while the CPU played.
        assertTrue("the teammate moved", data(mate)[5] != x0 || data(mate)[6] != y0);
    }

    @Test
    public void job6_theShotClockTurnsTheBallOver() throws Exception {
        play();
        short[] table = (short[]) Phone.get("aiTable");
        short tries = table[2];
        table[2] = 0; // no steal tries by the AI: we keep the ball until the clock runs out
        try {
            int me = controlled();
            giveBall(me, 3);
            set("elapsedMillis", Long.valueOf(1500));
            until("the turnover", 5000, new Check() {
                public boolean ok() throws Exception {
                    return owner() >= 8 && team(owner()) == them && data(owner())[18] == 70;
                }
            });
        } finally {
            table[2] = tries;
        }
        assertEquals(1, Phone.i("gameState"));
    }

    @Test
    public void job7_theWinningBasketOfAPointsGameEndsTheMatch() throws Exception {
        // menuValues[2] is the target: with 11, our score is set to 10 and the CPU's to 0, so the
        // dunk makes it 11 and ends the match (sub-state 7).
        int target = ((short[]) Phone.get("menuValues"))[2];
        ((int[]) Phone.get("scoreValues"))[us] = target - 1;
        ((int[]) Phone.get("scoreValues"))[them] = 0;
        final int me = controlled();
        int dunks = stats(me)[5];
        giveBall(me, 1);
        Phone.press(Phone.FIRE); // a dunk from under the hoop
        until("the end of the match", 8000, new Check() {
            public boolean ok() throws Exception {
                return Phone.i("gameState") == 7;
            }
        });
        assertEquals(target, Phone.i("scoreValues", us));
        assertTrue(flag("playerWon"));
        // The winning dunk counts in the dunker's statistics as well.
        assertEquals("dunks", dunks + 1, stats(me)[5]);
        Phone.waitFor("screenState", 11, 25000);
    }

    @Test
    public void job8_aTimedGameGoesToOvertimeOnATieAndEnds() throws Exception {
        ((short[]) Phone.get("menuValues"))[1] = 1; // timed
        Phone.press(Phone.RSK); // rematch
        Phone.waitFor("screenState", 8, 20000);
        startPlay();
        int[] score = (int[]) Phone.get("scoreValues");
        // A 2-2 tie with 300 ms left makes the clock run out on a tie, which gives overtime
        // (sub-state 9) with a new 60000 ms clock.
        score[0] = score[1] = 2;
        giveBall(controlled(), 3);
        set("durationMillis", Integer.valueOf(300));
        until("overtime", 5000, new Check() {
            public boolean ok() throws Exception {
                return Phone.i("gameState") == 9;
            }
        });
        assertEquals(60000, Phone.i("durationMillis"));
        until("the overtime jump ball", 8000, new Check() {
            public boolean ok() throws Exception {
                return Phone.i("gameState") == 1 && owner() >= 8;
            }
        });
        // 3-2 for us with the clock cut again, so the end of overtime decides the match for us.
        score[us] = 3;
        giveBall(controlled(), 3);
        set("durationMillis", Integer.valueOf(300));
        until("the end of the match", 5000, new Check() {
            public boolean ok() throws Exception {
                return Phone.i("gameState") == 7;
            }
        });
        assertTrue(flag("playerWon"));
        until("the results", 15000, new Check() {
            public boolean ok() throws Exception {
                // Either screen 25 or the results (11) is accepted after the match.
                return Phone.i("screenState") == 25 || Phone.i("screenState") == 11;
            }
        });
    }
}
