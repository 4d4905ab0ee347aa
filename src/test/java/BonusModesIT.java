import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bonus modes, checkout and memory: their goals, the game over and the play-again menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusModesIT extends Phone {
    static final int TREBLE = ModesIT.TREBLE;

    @BeforeClass
    public static void unlock() throws Exception {
        startToCarousel();
        unlockEverything();
    }

    /** Checkout: an exact total brings a new goal and a shorter clock, going over retries the goal, the clock ends the game; NO leaves. */
    @Test
    public void checkoutGoalsBustAndClock() throws Exception {
        quickMatch(6, 1);
        int goal = GameScene.checkoutGoal;
        assertTrue("goal " + goal, goal >= 61 && goal <= 170);
        assertEquals("first clock", 64 * Main.ticksPerSecond, GameScene.checkoutTimeLimit);
        for (int[] dart : darts(goal)) {
            ModesIT.throwOn(dart[0], dart[1]);
        }
        assertEquals("total", goal, GameScene.checkoutRunningTotal);
        waitScene("the next goal", 2);
        assertEquals("goal round", 2, GameScene.roundNumber);
        assertEquals("second clock", 63 * Main.ticksPerSecond, GameScene.checkoutTimeLimit);

        goal = GameScene.checkoutGoal;
        while (GameScene.checkoutRunningTotal <= goal) {
            ModesIT.throwOn(goal - GameScene.checkoutRunningTotal == 60 ? 19 : 20, TREBLE);
        }
        waitScene("the retry", 2);
        assertEquals("the same goal after going over", goal, GameScene.checkoutGoal);
        assertEquals("goal round", 2, GameScene.roundNumber);
        assertEquals("total", 0, GameScene.checkoutRunningTotal);

        waitScene("the clock", 30, -1, 70000);
        assertEquals("game over text", "TIME UP!", GameScene.subMessage);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitFor("the main carousel", 10);
    }

    /** Memory: hit the shown sequence in order to lengthen it; a wrong dart costs a life and replays; no lives ends the game; YES plays again. */
    @Test
    public void memorySequenceLivesAndPlayAgain() throws Exception {
        quickMatch(5, 1);
        assertEquals("first sequence", 3, GameScene.targetCount);
        int[] shown = Arrays.copyOf(GameScene.targetSequence, 3);
        ModesIT.throwOn(shown[0], ModesIT.INNER);
        ModesIT.throwOn(shown[1], TREBLE);
        ModesIT.throwOn(shown[2], ModesIT.OUTER);
        watchSequence();
        assertEquals("grown sequence", 4, GameScene.targetCount);
        assertArrayEquals("the same start", shown, Arrays.copyOf(GameScene.targetSequence, 3));
        for (int lives = 2; lives >= 0; lives--) {
            ModesIT.throwOn(GameScene.targetSequence[0] % 20 + 1, ModesIT.INNER);
            assertEquals("lives", lives, GameScene.livesLeft);
            if (lives > 0) {
                watchSequence();
                assertEquals("replayed sequence", 4, GameScene.targetCount);
            }
        }
        waitScene("the game over", 30);
        assertEquals("game over text", "NO LIVES LEFT!", GameScene.subMessage);
        press(FIRE);
        press(FIRE);
        waitScene("the mode's start", 18);
        assertEquals("lives", 3, GameScene.livesLeft);
        assertEquals("sequence", 0, GameScene.targetCount);
    }

    /** Waits for the shown sequence and skips with FIRE to its last target. */
    static void watchSequence() throws InterruptedException {
        waitScene("the sequence", 29);
        while (GameScene.currentState == 29 && GameScene.currentTargetIndex < GameScene.targetCount - 1) {
            press(FIRE);
        }
    }

    /** Up to three darts, as number and radius (treble, double, bull or inner single), whose values add up to the goal. */
    static int[][] darts(int goal) {
        int[][] darts = new int[62][];
        int[] values = new int[62];
        for (int n = 1; n <= 20; n++) {
            darts[n] = new int[] {n, ModesIT.INNER};
            values[n] = n;
            darts[20 + n] = new int[] {n, ModesIT.DOUBLE};
            values[20 + n] = 2 * n;
            darts[40 + n] = new int[] {n, TREBLE};
            values[40 + n] = 3 * n;
        }
        darts[61] = new int[] {20, ModesIT.BULL};
        values[61] = 50;
        for (int a = 61; a > 0; a--) {
            for (int b = 61; b >= 0; b--) {
                for (int c = b == 0 ? 0 : 61; c >= 0; c--) {
                    if (values[a] + values[b] + values[c] == goal) {
                        return c > 0 ? new int[][] {darts[a], darts[b], darts[c]} : b > 0 ? new int[][] {darts[a], darts[b]} : new int[][] {darts[a]};
                    }
                }
            }
        }
        throw new AssertionError("no darts for " + goal);
    }
}
