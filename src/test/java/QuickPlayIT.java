/*
 * Walks the quick play menus in one emulator that startUp starts once, so game state is shared
 * across tests. Each test drives keys, then checks labels, locked prices and the settings a
 * started match picks up. Tests run in name order because b_'s about-page sequence unlocks modes,
 * opponents and extras for the rest of the run, and a_ must see them locked first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quick play: the modes list, players, legs, opponents and extras, with what is locked until the about-page sequence. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickPlayIT extends Phone {
    /** One emulator for the class. */
    @BeforeClass
    public static void startUp() throws Exception {
        // Both tests begin at the main carousel, so the language and sound prompts are answered
        // once here.
        startToCarousel();
    }

    /** Job 6: locked modes and opponents show their prices and refuse FIRE; 301 against the second opponent, first to 5 legs. */
    @Test
    public void a_onePlayerAgainstPickedOpponent() throws Exception {
        open(1, 23);
        press(FIRE);
        waitFor("the game modes list", 7);
        String[] modes = {"501", "301", "LOCKED", "LOCKED", "LOCKED", "LOCKED", "LOCKED"};
        for (int row = 0; row < modes.length; row++) {
            assertEquals("mode row " + row, modes[row], label(row));
        }
        // UP from row 0 wraps to the last row and shows its price; four more UPs walk rows 6 to 2,
        // the cheapest lock.
        press(UP);
        assertEquals("590000 POINTS TO UNLOCK", GameFlow.message);
        for (int row = 5; row >= 2; row--) {
            press(UP);
        }
        assertEquals("20000 POINTS TO UNLOCK", GameFlow.message);
        // FIRE on a locked row leaves the list open with row 2 still selected.
        press(FIRE);
        waitFor("the game modes list", 7);
        assertEquals(2, Menu.selected);
        press(UP);
        press(FIRE);
        waitFor("the players menu", 1);
        press(FIRE);
        waitFor("the legs menu", 19);
        assertEquals("9 LEGS", label(3));
        // DOWN from the first legs row gives first to 5 legs, which the match holds as
        // targetScore.
        press(DOWN);
        press(FIRE);
        waitFor("the opponent", 18);
        // Two RIGHTs reach the third opponent, which is locked; FIRE keeps the opponent screen,
        // and LEFT goes back to the second.
        press(RIGHT);
        press(RIGHT);
        assertEquals("35000 POINTS TO UNLOCK", GameFlow.message);
        press(FIRE);
        waitFor("the opponent", 18);
        press(LEFT);
        press(FIRE);
        toFirstAim();
        assertEquals(1, GameFlow.cursorPos);
        assertEquals("the mode", 1, GameScene.gameMode);
        assertEquals("legs to win", 5, GameScene.targetScore);
        assertTrue(GameScene.vsComputer);
        assertEquals("the opponent", 2, GameScene.stageIndex);
        assertEquals("JESSE", GameScene.playerNames[1]);
        // Leaving the match returns to the carousel, where b_ expects to start.
        leaveMatch();
    }

    /** Job 6: extras stay locked with their prices; after the about-page sequence both switch on for a 2-player match of 9 legs. */
    @Test
    public void b_extrasAndTwoPlayers() throws Exception {
        open(1, 23);
        press(DOWN);
        press(FIRE);
        waitFor("the extras menu", 17);
        assertEquals("LOCKED", label(0));
        assertEquals("110000 POINTS TO UNLOCK", GameFlow.message);
        // RIGHT on the locked row leaves its value at 0.
        press(RIGHT);
        assertEquals(0, Menu.values[0]);
        press(DOWN);
        assertEquals("530000 POINTS TO UNLOCK", GameFlow.message);
        press(BACK);
        waitFor("the quick play menu", 23);
        press(BACK);
        waitFor("the main carousel", 10);

        // Unlocking starts and ends at the carousel, hence the two BACKs above.
        unlockEverything();
        open(1, 23);
        press(DOWN);
        press(FIRE);
        waitFor("the extras menu", 17);
        press(RIGHT);
        assertEquals("RANDOM RHYTHM: ON", label(0));
        press(DOWN);
        assertEquals("THROW CLOCK: OFF", label(1));
        press(RIGHT);
        assertEquals("THROW CLOCK: ON", label(1));
        press(BACK);
        waitFor("the quick play menu", 23);
        press(UP);
        press(FIRE);
        waitFor("the game modes list", 7);
        press(FIRE);
        waitFor("the players menu", 1);
        press(DOWN);
        press(FIRE);
        waitFor("the legs menu", 19);
        // UP from the first legs row wraps to the last, 9 LEGS, so the match needs 9 legs.
        press(UP);
        press(FIRE);
        toFirstAim();
        assertFalse("both seats human", GameScene.vsComputer);
        assertEquals("legs to win", 9, GameScene.targetScore);
        assertEquals("PLAYER 2", GameScene.playerNames[1]);
        assertTrue("random rhythm", GameScene.timedBonus);
        assertTrue("throw clock", GameScene.forcePlay);
    }
}
