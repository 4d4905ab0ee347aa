import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts Main in MicroEmulator (headless, in this JVM) and walks from the splash to the main carousel. */
public class StartIT {
    static final int FIRE = -5;

    static void waitFor(String what, int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (GameFlow.state != state || GameFlow.nextState != state) {
            assertTrue("timed out waiting for " + what + ", at state " + GameFlow.state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(300);
    }

    static void press(int keyCode) throws InterruptedException {
        Main.canvas.keyPressed(keyCode);
        Thread.sleep(60);
        Main.canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    @Test
    public void walksFromSplashToCarousel() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", "target/darts.jad", "Main"});
        waitFor("the splash", 20);
        waitFor("the language menu", 11);
        assertEquals("ENGLISH", Main.commonTexts[48]);
        press(FIRE);
        waitFor("the sound prompt", 16);
        assertEquals("SOUND: HIGH", Main.texts[GameFlow.stateSequences[16][0][Menu.values[0]]]);
        press(FIRE);
        waitFor("the main carousel", 10);
        assertTrue(Effects.enabled);
        assertEquals("CAREER", Main.texts[GameFlow.stateSequences[10][Menu.selected][Menu.values[Menu.selected]]]);
    }
}
