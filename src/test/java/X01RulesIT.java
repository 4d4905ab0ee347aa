/*
 * Plays one two-player 301 leg with exact throws and checks each dart's value, ring flags and the
 * thrower's remaining score. The throw-off, a 180, three kinds of bust and a winning double all go
 * through dart, which waits for the seat's aim before throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The x01 rules, with exact darts in a two-player 301 leg: scoring, rings and wedges, busts, the highlight, 180, double-out. */
public class X01RulesIT extends Phone {
    /**
     * Ring flags sit above bit 8, so OR-ing them onto any dart value up to 60 keeps both readable;
     * bull 50 with DOUBLE is 0x132.
     */
    static final int DOUBLE = 0x100, TREBLE = 0x200, INNER = 0x400, OUTER = 0x800;

    @Test
    public void twoPlayer301Leg() throws Exception {
        startToCarousel();
        quickMatch(1, 2);
        assertEquals("301 starts at 301", 301, GameScene.slotValues[2][0]);
        assertEquals("301 starts at 301", 301, GameScene.slotValues[2][1]);
        int[] t20 = treble(20);

        // Throw-off darts leave both scores at 301; seat 0's bull is closer than seat 1's outer 6,
        // so seat 0 starts.
        dart(0, new int[] {0, 0}, 50 | DOUBLE, 301);
        dart(1, spot(6, 3900), 6 | OUTER, 301);
        waitTurn(0);
        assertEquals("the closer throw-off dart starts", "PLAYER 1 THROWS FIRST", GameScene.messageLines[0]);

        dart(0, t20, 60 | TREBLE, 241);
        assertFalse("241 with two darts", GameScene.playerHighlight[0]);
        dart(0, t20, 60 | TREBLE, 181);
        assertFalse("181 with one dart", GameScene.playerHighlight[0]);
        dart(0, t20, 60 | TREBLE, 121);
        assertTrue("121 with the next visit's three darts", GameScene.playerHighlight[0]);
        waitScene("the 180 celebration", 11);
        assertEquals("SCORED 180", GameScene.remainingText);
        press(FIRE);

        dart(1, t20, 60 | TREBLE, 241);
        dart(1, t20, 60 | TREBLE, 181);
        dart(1, treble(12), 36 | TREBLE, 145);

        // From 121, 60 plus a miss scoring 0 plus 57 leaves 4, a visit of 117.
        dart(0, t20, 60 | TREBLE, 61);
        assertTrue("61 with two darts", GameScene.playerHighlight[0]);
        dart(0, spot(20, 5600), 0, 61);
        assertFalse("61 with one dart", GameScene.playerHighlight[0]);
        dart(0, treble(19), 57 | TREBLE, 4);
        assertTrue("4 with three darts", GameScene.playerHighlight[0]);
        assertEquals("SCORED 117", GameScene.remainingText);

        dart(1, t20, 60 | TREBLE, 85);
        dart(1, t20, 60 | TREBLE, 25);
        assertFalse("an odd 25 with one dart", GameScene.playerHighlight[1]);
        // Bull 25 on 25 would reach 0 without a double, so the score returns to the visit's start,
        // 145.
        dart(1, spot(20, 520), 25, 145);
        assertEquals("reaching 0 without a double busts", "BUST", GameScene.remainingText);

        dart(0, spot(3, 2000), 3 | INNER, 4);
        assertEquals("leaving 1 busts", "BUST", GameScene.remainingText);
        waitScene("the next visit", 2);
        assertEquals("a bust ends the visit", 1, GameScene.turnPlayer);

        // From 25, a treble 20 would go to -35, another bust back to 145.
        dart(1, t20, 60 | TREBLE, 85);
        dart(1, t20, 60 | TREBLE, 25);
        dart(1, t20, 60 | TREBLE, 145);
        assertEquals("going below 0 busts", "BUST", GameScene.remainingText);

        int[] d2 = spot(2, GameScene.assistRadii[2]);
        waitTurn(0);
        // Down first: resting at x = d2[0] on the centre line would snap onto the treble 6 middle.
        aim(new int[] {0, d2[1]});
        // Double 2 takes 4 to exactly 0 and wins the leg for seat 0.
        dart(0, d2, 4 | DOUBLE, 0);
        waitScene("the leg result", 13);
        assertEquals("a double-out wins the leg", 1, GameScene.legsWon[0]);
        assertEquals(0, GameScene.legsWon[1]);
    }

    /** The treble middle of board number n. */
    static int[] treble(int n) {
        return spot(n, GameScene.assistRadii[1]);
    }

    /** The seat's exact dart at the point: checks its value with the ring flags and the seat's score after it. */
    static void dart(int seat, int[] point, int scored, int left) throws InterruptedException {
        // Each dart waits up to 60 seconds for the seat's aim, aims to within 64 units, and throws
        // on the circle's restart tick.
        waitTurn(seat);
        throwAt(point);
        assertEquals("dart value | ring flags", scored, GameScene.lastDartScore | GameScene.lastDartFlags);
        assertEquals("seat " + seat + "'s score", left, GameScene.slotValues[2][seat]);
    }
}
