/*
 * Starts the game in a fresh emulator and follows the first screens, checking the row each one
 * shows by default: ENGLISH, SOUND: HIGH, and CAREER on the carousel, with effects enabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts Main in MicroEmulator and walks from the splash to the main carousel. */
public class StartIT extends Phone {
    @Test
    public void walksFromSplashToCarousel() throws Exception {
        start();
        waitFor("the splash", 20);
        waitFor("the language menu", 11);
        assertEquals("ENGLISH", Main.commonTexts[48]);
        press(FIRE);
        waitFor("the sound prompt", 16);
        // The prompt's text is looked up through the selected value in that state's sequence
        // table.
        assertEquals("SOUND: HIGH", Main.texts[GameFlow.stateSequences[16][0][Menu.values[0]]]);
        press(FIRE);
        waitFor("the main carousel", 10);
        assertTrue(Effects.enabled);
        assertEquals("CAREER", Main.texts[GameFlow.stateSequences[10][Menu.selected][Menu.values[Menu.selected]]]);
    }
}
