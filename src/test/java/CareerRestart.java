import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Run by CareerIT in a second JVM on the same record store (not alone): the career menu continues the saved career. */
public class CareerRestart extends Phone {
    /** The saved level, total, upgrade index, masks and name that CareerIT passes in -Dcareer. */
    static final String[] SAVED = System.getProperty("career", "").split(",", 7);

    @Test
    public void continueResumesTheSavedLevel() throws Exception {
        startToCarousel("--rms", "file");
        press(FIRE);
        waitFor("the career menu", 0);
        int level = Integer.parseInt(SAVED[0]);
        assertEquals("a save offers Continue", 2, Menu.count);
        assertEquals("CONTINUE", Menu.labels[Menu.itemIds[Menu.selected][0]]);
        assertEquals("'" + SAVED[6] + "'", GameFlow.nameLine);
        assertEquals(Main.texts[123 + level / 3 * 2] + " " + Main.texts[124 + level / 3 * 2], GameFlow.difficultyLine);
        assertEquals("the total", SAVED[1], String.valueOf(GameScene.carryOverScore));
        assertEquals("the upgrades", SAVED[2], String.valueOf(GameFlow.upgradeIndex));
        assertEquals("the masks", SAVED[3] + "," + SAVED[4] + "," + SAVED[5],
                GameFlow.unlockMask + "," + GameFlow.progressMask + "," + GameFlow.flagMask);
        press(FIRE);
        waitScene("the saved level's screen", 14);
        assertEquals(level, GameScene.level);
        assertEquals(SAVED[6], GameScene.playerNames[0]);
        assertEquals(Main.texts[101] + " " + SAVED[1], GameScene.menuInfoLines[0]);
        press(FIRE);
        waitScene("the saved level's intro", 8);
        assertEquals(Main.texts[47 + level % 3], GameScene.introLines[2]);
    }
}
