import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options menu's vibration row and the pause menu's music row, on the device stand-in. */
public class VibrationIT extends Phone {
    @Test
    public void landedDartPulsesOnlyWhileVibrationIsOn() throws Exception {
        startToCarousel();
        setVibration(LEFT);
        assertFalse(Engine.vibraEnabled);
        assertEquals("switching vibration off pulses", 0, pulses());
        throwFirstDart();
        assertEquals("a dart landed with vibration off pulses", 0, pulses());

        waitTurn(0);
        press(BACK);
        waitScene("the pause menu", 15);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(LEFT);
        assertFalse("the pause menu's music row", Engine.musicOn);
        quitFromPause();

        setVibration(RIGHT);
        assertTrue(Engine.vibraEnabled);
        assertEquals("switching vibration on pulses once", 1, pulses());
        throwFirstDart();
        assertTrue("a dart landed with vibration on pulses", pulses() > 1);
    }

    /** Moves the carousel to OPTIONS, sets the vibration row with the given key, and goes back. */
    static void setVibration(int key) throws InterruptedException {
        open(2, 3);
        press(DOWN);
        press(key);
        press(BACK);
        waitFor("the main carousel", 10);
    }

    /** Starts a quick 501 match against the first opponent and throws the bull throw-off dart. */
    static void throwFirstDart() throws InterruptedException {
        quickMatch(0, 1);
        press(FIRE);
        waitScene("the throw circle", 3);
        press(FIRE);
        waitScene("the landed dart", 5);
    }
}
