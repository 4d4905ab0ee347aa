/*
 * Plays one quick match against the computer in the emulator, reading GameScene's static fields
 * after each key or wait helper inherited from Phone. The steps build on each other in order: aim
 * keys move the aim, player throw-off darts land on the bull until the closer dart decides who
 * starts, one assisted exact treble and two freely flown darts make the visit, the computer
 * answers, and the pause menu is walked through to the quit prompt's YES. It then calls
 * GameScene's private aimAt and scoreAt by reflection to check the computer's aim.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** A quick 501 match against the computer: aiming, the throw, the bull throw-off, the computer's visit and the pause menu. */
public class MatchIT extends Phone {
    /** Keys that move the aim, with the direction each must move it (x, y; y grows downwards). */
    static final int[][] MOVES = {{UP, 0, -1}, {RIGHT, 1, 0}, {'2', 0, -1}, {'6', 1, 0}, {'8', 0, 1}, {'4', -1, 0},
            {'1', -1, -1}, {'3', 1, -1}, {'9', 1, 1}, {'7', -1, 1}};

    @Test
    public void playsAVisitEachAndPauses() throws Exception {
        startToCarousel();
        quickMatch(0, 1);
        assertTrue("the match opens with the bull throw-off", GameScene.isThrowOff);
        assertEquals(501, GameScene.slotValues[2][0]);
        for (int i = 0; i < MOVES.length; i++) {
            int x = GameScene.aimX;
            int y = GameScene.aimY;
            // Only the sign of the change is compared, so the test holds however far a key moves
            // the aim per frame; settle lets the motion stop first.
            hold(MOVES[i][0], 3);
            settle();
            assertEquals("x move of key " + MOVES[i][0], MOVES[i][1], Integer.signum(GameScene.aimX - x));
            assertEquals("y move of key " + MOVES[i][0], MOVES[i][2], Integer.signum(GameScene.aimY - y));
        }

        // Each player dart goes at the centre and must score distance 0; waitTurn(0) waits through
        // the computer's dart, and the loop repeats for as long as the throw-off goes on.
        do {
            throwAt(new int[] {0, 0});
            assertEquals("the player's throw-off dart is on the bull", 0, GameScene.lastDistances[0]);
            waitTurn(0);
        } while (GameScene.isThrowOff);
        // The computer's dart is farther than the player's 0, so the player must be announced as
        // starting.
        assertTrue("the computer threw its throw-off dart", GameScene.lastDistances[1] > 0);
        assertEquals("the closer dart starts", "PLAYER THROWS FIRST", GameScene.messageLines[0]);

        // Aiming at the 20 away from the treble middle and holding UP lets the assist pull the aim
        // onto spot(20, assistRadii[1]), which the next lines require exactly.
        aim(spot(20, 2300));
        hold(UP, 4);
        settle();
        int[] treble = spot(20, GameScene.assistRadii[1]);
        assertEquals("the assist snaps onto the treble middle", treble[0], GameScene.aimX);
        assertEquals("the assist snaps onto the treble middle", treble[1], GameScene.aimY);
        throwExact();
        // Treble 20 is 60 points, so 501 drops to 441.
        assertEquals("treble 20", 441, GameScene.slotValues[2][0]);
        // These darts go through the normal key flow, throw circle (3), flight (4) and landing
        // (5), so their score is unknown and is checked only against lastDartScore.
        for (int dart = 0; dart < 2; dart++) {
            waitTurn(0);
            int before = GameScene.slotValues[2][0];
            press(FIRE);
            waitScene("the throw circle", 3);
            press(FIRE);
            waitScene("the dart's flight", 4);
            waitScene("the landed dart", 5);
            assertEquals("the dart's score is taken off", before - GameScene.lastDartScore, GameScene.slotValues[2][0]);
        }

        // Waiting for the computer's turn and then the player's spans the whole computer visit.
        waitTurn(1);
        waitTurn(0);
        assertTrue("the computer's visit scores", GameScene.slotValues[2][1] < 501);

        press(BACK);
        waitScene("the pause menu", 15);
        assertEquals("RESUME", GameScene.resumeItemIndex, Menu.selected);
        press(FIRE);
        waitScene("aiming again", 2);
        press(BACK);
        waitScene("the pause menu", 15);
        press(DOWN);
        press(FIRE);
        waitScene("the help page", 18);
        press(FIRE);
        waitScene("the pause menu after help", 15);
        assertEquals("back on HELP", GameScene.helpItemIndex, Menu.selected);
        // DOWN from HELP lands on the sound row, where LEFT lowers Effects.level by one.
        press(DOWN);
        int level = Effects.level;
        press(LEFT);
        assertEquals("the sound row", level - 1, Effects.level);
        // Stepping until quitItemIndex keeps the test from depending on the number of rows.
        while (Menu.selected != GameScene.quitItemIndex) {
            press(DOWN);
        }
        press(FIRE);
        waitScene("the quit prompt", 16);
        // FIRE on the prompt's default choice returns to the pause menu; DOWN then FIRE leaves the
        // match.
        press(FIRE);
        waitScene("NO goes back to the pause menu", 15);
        assertEquals("back on QUIT", GameScene.quitItemIndex, Menu.selected);
        press(FIRE);
        waitScene("the quit prompt", 16);
        press(DOWN);
        press(FIRE);
        waitFor("the main carousel", 10);
        assertFalse("the match has ended", Main.activeMode == 2);

        // The computer's aim at single 6, whose wedge is at angle 0, with the lowest accuracy (1):
        // every angle jitter, the negative ones too, leaves the aim on the 6.
        Method aimAt = GameScene.class.getDeclaredMethod("aimAt", int.class, int.class, int.class);
        Method scoreAt = GameScene.class.getDeclaredMethod("scoreAt", int.class, int.class);
        aimAt.setAccessible(true);
        scoreAt.setAccessible(true);
        // The same call is repeated many times so that many jitter values are checked; the
        // expected value is 6 combined with the OUTER bit.
        for (int i = 0; i < 100; i++) {
            aimAt.invoke(null, 6, 7, 1);
            assertEquals("an aim at single 6", 6 | X01RulesIT.OUTER, scoreAt.invoke(null, GameScene.aimX, GameScene.aimY));
        }
    }
}
