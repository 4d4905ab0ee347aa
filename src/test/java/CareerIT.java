import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career: a named new career, the level screens, a won match's tally and upgrades, the trophy, the save and Continue after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerIT extends Phone {
    /** A fresh home for MicroEmulator's file record store, shared with the restarted JVM. */
    static final File HOME = new File("target/career-home-" + System.currentTimeMillis()).getAbsoluteFile();

    /** Starts the game on a file record store in an empty home, up to the main carousel. */
    @BeforeClass
    public static void startOnFileStore() throws Exception {
        assertTrue(HOME.mkdirs());
        System.setProperty("user.home", HOME.getPath());
        startToCarousel("--rms", "file");
    }

    /** Job: a new career takes the entered name, the quit prompt says no, the intros skip (unlocked) to level 2's intros. */
    @Test
    public void a_newCareerIsNamedAndReachesLevelTwo() throws Exception {
        unlockEverything();
        open(0, 0);
        assertEquals("no save: only a new career", 1, Menu.count);
        assertEquals("NEW CAREER", Menu.labels[Menu.itemIds[0][0]]);
        press(FIRE);
        waitFor("the name entry", 21);
        // "PLAYER ONE" to "PLAY": from the right, E up x5, N and O down past Z, R down past Z, E up x5.
        int[][] edits = {{9, UP, 5}, {8, DOWN, 13}, {7, DOWN, 12}, {5, DOWN, 9}, {4, UP, 5}};
        for (int[] edit : edits) {
            while (GameFlow.selectedChar != edit[0]) {
                press(GameFlow.selectedChar < edit[0] ? RIGHT : LEFT);
            }
            for (int i = 0; i < edit[2]; i++) {
                press(edit[1]);
            }
        }
        press(FIRE);
        waitScene("level 0's screen", 14);
        assertEquals("the entered name plays", "PLAY", GameScene.playerNames[0]);
        assertEquals(0, GameScene.level);

        press(BACK);
        waitQuitPrompt();
        assertEquals("NO", Menu.labels[Menu.itemIds[0][0]]);
        assertEquals("YES", Menu.labels[Menu.itemIds[1][0]]);
        press(FIRE);
        assertFalse("NO closes the prompt", GameScene.menuActive);
        assertEquals("NO stays before the level", 14, GameScene.currentState);

        for (int level = 0; level < 2; level++) {
            press(FIRE);
            waitScene("the level intro", 8);
            assertEquals(Main.texts[47 + level], GameScene.introLines[2]);
            press(BACK);
            waitScene("the next level's screen", 14);
            assertEquals("BACK in the intro skips a level", level + 1, GameScene.level);
            assertEquals("the save's level", level + 1, GameFlow.savedLevel);
            assertEquals("the save's name", "PLAY", GameFlow.profileName);
        }
        press(FIRE);
        waitScene("level 2's intro", 8);
        assertEquals("PUB", GameScene.introLines[0]);
        assertEquals("FINAL", GameScene.introLines[2]);
        fireThrough(8);
        waitScene("the opponent intro", 9);
        assertEquals("level 2's opponent", GameScene.opponentTable[2][0], GameScene.stageIndex);
    }

    /** Rules: the tally (darts, exact-dart 2x/5x/10x, 150+ visit, bust -300, one leg lost x2), upgrades at their prices, the trophy, the save. */
    @Test
    public void b_wonLevelTwoIsTalliedUpgradedAndCrowned() throws Exception {
        fireThrough(9);
        waitScene("the help page", 18);
        fireThrough(18);
        assertEquals("the match's names", "PLAY OTTO", GameScene.playerNames[0] + " " + GameScene.playerNames[1]);
        assertEquals("first to five legs", 5, GameScene.targetScore);
        while (true) {
            waitTurn(0);
            if (!GameScene.isThrowOff) {
                break;
            }
            throwExact();
        }
        int[] off = spot(20, 5600);
        int[] t20 = spot(20, GameScene.assistRadii[1]);
        int[] t19 = spot(19, GameScene.assistRadii[1]);
        int[] d12 = spot(12, GameScene.assistRadii[2]);
        while (waitPlayerOrLegEnd()) {
            visit(0, off, off, off);
        }
        assertEquals("the computer won the first leg", 1, GameScene.legsWon[1]);
        assertEquals("a lost leg raises the tier", 1, GameScene.bonusTier);
        press(FIRE);
        for (int leg = 1; leg <= 5; leg++) {
            // 180 + 120 + 300 + 600 for three exact 60s, plus 1000 for the 150+ visit.
            visit(2200, t20, t20, t20);
            visit(2200, t20, t20, t20);
            if (leg == 1) {
                // 180 + 360, then the busting 60 scores without bonus and the bust takes 300.
                visit(300, t20, t20, t20);
                assertEquals("the bust restores the visit's start", 141, GameScene.slotValues[2][0]);
            }
            // 60 x3, 57 x6, 24 x11; 141 is under 150.
            visit(786, t20, t19, d12);
            waitScene("the leg result", 13);
            assertEquals(leg, GameScene.legsWon[0]);
            press(FIRE);
        }
        waitScene("the match result", 20);
        fireThrough(20);
        waitScene("the tally", 21);
        int raw = 5 * (2200 + 2200 + 786) + 300;
        assertEquals(Main.texts[131] + "  1", GameScene.resultLines[0]);
        assertTrue(GameScene.resultLine3, GameScene.resultLine3.startsWith(raw + " x 2 : "));
        assertEquals("one leg lost doubles the round score", 2 * raw, GameScene.roundScore);
        assertEquals(2 * raw, GameScene.gameTotalScore);
        fireThrough(21);
        assertEquals(52460, GameScene.carryOverScore);
        // 52460 passes the prices 20000 and 35000, not 70000.
        String[] unlocked = {Main.texts[25], Main.extraTexts[32]};
        for (int i = 0; i < 2; i++) {
            waitScene("an upgrade", 27);
            assertEquals(i, GameFlow.upgradeIndex);
            assertTrue(GameFlow.upgradeTable[i][4] <= GameScene.carryOverScore);
            assertEquals("UNLOCKED!", GameScene.levelLabels[0]);
            assertEquals(unlocked[i], GameScene.levelLabels[3]);
            press(FIRE);
        }
        waitScene("the trophy after level 2", 25);
        assertEquals(2, GameFlow.upgradeIndex);
        assertEquals("upgrades keep what the key sequence unlocked", 2047, GameFlow.unlockMask);
        assertTrue(GameFlow.upgradeTable[2][4] > GameScene.carryOverScore);
        assertEquals("PUB LEAGUE", GameScene.levelTitleText);
        press(FIRE);
        waitScene("level 3's screen", 14);
        assertEquals(3, GameScene.level);
        assertEquals("the save's level", 3, GameFlow.savedLevel);
        assertEquals(Main.texts[101] + " 52460", GameScene.menuInfoLines[0]);
    }

    /** Job: YES in the quit prompt leaves the career; a restarted game continues the saved level under the saved name. */
    @Test
    public void c_continueAfterRestart() throws Exception {
        waitScene("the level screen", 14);
        press(BACK);
        waitQuitPrompt();
        press(DOWN);
        press(FIRE);
        waitFor("the main carousel", 10);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + HOME.getPath(), "-Djava.awt.headless=true",
                "-Dcareer=" + GameFlow.savedLevel + "," + GameScene.carryOverScore + "," + GameFlow.upgradeIndex + ","
                        + GameFlow.unlockMask + "," + GameFlow.progressMask + "," + GameFlow.flagMask + "," + GameFlow.profileName,
                "org.junit.runner.JUnitCore", "CareerRestart");
        child.redirectErrorStream(true);
        Process process = child.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = out.readLine()) != null; ) {
            System.out.println("restart: " + line);
        }
        assertEquals("the restarted game's test", 0, process.waitFor());
    }

    /** Waits for the quit-career prompt before a level. */
    static void waitQuitPrompt() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !GameScene.menuActive; Thread.sleep(20)) {
            assertTrue("timed out waiting for the quit prompt", System.currentTimeMillis() < end);
        }
        assertEquals("QUIT CAREER?", Main.texts[GameScene.menuTitleId]);
    }

    /** Presses FIRE until the match leaves that state (screens that take it once their slide has settled). */
    static void fireThrough(int state) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; GameScene.currentState == state; press(FIRE)) {
            assertTrue("timed out pressing through scene state " + state, System.currentTimeMillis() < end);
        }
    }

    /** Waits for the player's visit (true) or the leg result (false). */
    static boolean waitPlayerOrLegEnd() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; GameScene.currentState != 13; Thread.sleep(5)) {
            if (GameScene.currentState == 2 && GameScene.turnPlayer == 0) {
                return true;
            }
            assertTrue("timed out waiting for the player or the leg result", System.currentTimeMillis() < end);
        }
        waitScene("the leg result", 13);
        return false;
    }

    /** Throws a visit exactly at the points and checks what it adds to the career round score. */
    static void visit(int gain, int[]... darts) throws InterruptedException {
        waitTurn(0);
        int before = GameScene.roundScore;
        for (int[] dart : darts) {
            waitTurn(0);
            throwAt(dart);
        }
        assertEquals("the visit's career points", gain, GameScene.roundScore - before);
    }
}
