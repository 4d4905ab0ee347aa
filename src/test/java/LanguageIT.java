/*
 * Starts the game with no carousel setup, picks the third language row in the first-run language
 * menu, and checks that the sound prompt, the main carousel and a dialog line then read from
 * German tables.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language menu: a language picked at the start replaces the English tables. */
public class LanguageIT extends Phone {
    @Test
    public void germanPickedAtStartShowsGermanTexts() throws Exception {
        start();
        waitFor("the language menu", 11);
        press(DOWN);
        press(DOWN);
        // The language names sit in Main.commonTexts from index 48, so the selected row picks its
        // label there.
        assertEquals("DEUTSCH", Main.commonTexts[48 + Menu.selected]);
        press(FIRE);
        waitFor("the sound prompt", 16);
        assertEquals("TON: LAUT", Main.texts[GameFlow.stateSequences[16][0][Menu.values[0]]]);
        press(FIRE);
        waitFor("the main carousel", 10);
        assertEquals("KARRIERE", Main.texts[GameFlow.stateSequences[10][Menu.selected][Menu.values[Menu.selected]]]);
        assertEquals("BEREIT? DRÜCKE FEUER ZUM START.", Main.dialogTexts[27]);
    }
}
