import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Golf, random targets and round the clock: each mode's scoring rule, with darts placed by exact throws. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesIT extends Phone {
    static final int SOFT_LEFT = -6;
    static final int BULL = 0;
    /** The treble and double middles, GameScene.assistRadii[1] and [2]. */
    static final int TREBLE = 2976, DOUBLE = 4768;
    static final int INNER = 2000, OUTER = 3900, OFF = 5600;

    @BeforeClass
    public static void unlock() throws Exception {
        startToCarousel();
        unlockEverything();
    }

    /** Golf: no throw-off; the visit's last dart gives its strokes; the hole moves on; the left soft key stands after a dart. */
    @Test
    public void golfCountsTheLastDartAndStands() throws Exception {
        quickMatch(3, 1);
        assertEquals("golf starts without the throw-off", false, GameScene.isThrowOff);
        assertEquals("hole", 1, GameScene.roundPoints[0]);
        press(SOFT_LEFT);
        assertEquals("no stand before the first dart", 2, GameScene.currentState);
        golfDart(OFF, 5);
        golfDart(TREBLE, 2);
        golfDart(DOUBLE, 1);
        waitTurn(0);
        assertEquals("hole", 2, GameScene.roundPoints[0]);
        golfDart(INNER, 1 + 3);
        golfDart(OUTER, 1 + 4);
        waitScene("aiming", 2);
        press(SOFT_LEFT);
        waitScene("standing", 19);
        assertEquals("standing drops the last dart", 0, GameScene.dartsRemaining);
        waitTurn(0);
        assertEquals("hole", 3, GameScene.roundPoints[0]);
        assertEquals("strokes kept by standing", 5, GameScene.slotValues[3][0]);
        leaveMatch();
    }

    /** Random targets: one target per dart; single 1, double 2, treble 3 points, a wrong number or a miss 0. */
    @Test
    public void randomTargetsScoreEachDartOnItsNumber() throws Exception {
        quickMatch(4, 1);
        throwOn(20, BULL);
        waitTurn(0);
        int[] t = GameScene.randomTargets.clone();
        randomDart(t[0], INNER, 1);
        randomDart(t[1], DOUBLE, 3);
        randomDart(t[2], TREBLE, 6);
        waitTurn(0);
        t = GameScene.randomTargets.clone();
        randomDart(t[1], INNER, 6);
        randomDart(t[1], OFF, 6);
        leaveMatch();
    }

    /** Round the clock: single, double, treble on the number advance 1, 2, 3; a miss stays; past 20 is the bull, which wins the leg. */
    @Test
    public void roundTheClockAdvancesToTheBull() throws Exception {
        quickMatch(2, 1);
        throwOn(20, BULL);
        int[] rings = {INNER, DOUBLE, OFF, TREBLE, TREBLE, TREBLE, TREBLE, TREBLE, TREBLE};
        int[] targets = {2, 4, 4, 7, 10, 13, 16, 19, 50};
        for (int i = 0; i < rings.length; i++) {
            if (i % 3 == 0) {
                waitTurn(0);
            }
            int number = GameScene.roundPoints[0];
            throwOn(number, rings[i]);
            assertEquals("target after dart " + (i + 1) + " on " + number, targets[i], GameScene.roundPoints[0]);
        }
        waitTurn(0);
        throwOn(20, BULL);
        waitScene("the leg result", 13);
        assertEquals("legs won", 1, GameScene.legsWon[0]);
    }

    /** Throws at the current golf hole's number and checks the strokes shown. */
    static void golfDart(int radius, int strokes) throws InterruptedException {
        throwOn(GameScene.roundPoints[0], radius);
        assertEquals("strokes after a dart at " + radius, strokes, GameScene.slotValues[3][0]);
    }

    /** Throws at the number and checks the points shown. */
    static void randomDart(int number, int radius, int points) throws InterruptedException {
        throwOn(number, radius);
        assertEquals("points after " + number + " at " + radius, points, GameScene.slotValues[3][0]);
    }

    /** Waits to aim and throws exactly at the number, at that radius. */
    static void throwOn(int number, int radius) throws InterruptedException {
        waitScene("aiming", 2);
        throwAt(spot(number, radius));
    }
}
