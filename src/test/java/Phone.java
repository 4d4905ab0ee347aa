import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Drives the game as a player does: starts Main in MicroEmulator (headless, in this JVM) and presses its keys. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    /** What the emulator prints (the device stand-in's pulses), kept besides printing it. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Starts the built MIDlet on the device stand-in, as the README's start command does. */
    static void start() {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public synchronized void write(int b) {
                printed.write(b);
                console.write(b);
            }
        }, true));
        org.microemu.app.Headless.main(new String[] {"--device", "VibratingDevice", "--appclassloader", "system", "--propertiesjad", "target/darts.jad", "Main"});
    }

    /** The vibrator pulses printed so far. */
    static int pulses() {
        return printed.toString().split("vibrate ", -1).length - 1;
    }

    static void waitFor(String what, int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (GameFlow.state != state || GameFlow.nextState != state) {
            assertTrue("timed out waiting for " + what + ", at state " + GameFlow.state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(300);
    }

    static void waitScene(String what, int state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (Main.activeMode != 2 || GameScene.currentState != state) {
            assertTrue("timed out waiting for " + what + ", at scene state " + GameScene.currentState, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void press(int keyCode) throws InterruptedException {
        Main.canvas.keyPressed(keyCode);
        Thread.sleep(60);
        Main.canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Starts the game and answers the language menu and the sound prompt with their first rows. */
    static void startToCarousel() throws InterruptedException {
        start();
        waitFor("the language menu", 11);
        press(FIRE);
        waitFor("the sound prompt", 16);
        press(FIRE);
        waitFor("the main carousel", 10);
    }
}
