import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Drives the game as a player does: starts Main in MicroEmulator (headless, in this JVM) and presses its keys. */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    /** What the emulator prints (the device stand-in's pulses), kept besides printing it. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Starts the built MIDlet on the device stand-in, as the README's start command does, with more emulator arguments. */
    static void start(String... more) {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public synchronized void write(int b) {
                printed.write(b);
                console.write(b);
            }
        }, true));
        String[] args = {"--device", "VibratingDevice", "--appclassloader", "system", "--propertiesjad", "target/darts.jad"};
        String[] all = new String[args.length + more.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        all[all.length - 1] = "Main";
        org.microemu.app.Headless.main(all);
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

    /** Waits for the game loop's next update. */
    static void nextUpdate() throws InterruptedException {
        int frame = Main.ms_iFrame;
        while (Main.ms_iFrame == frame) {
            Thread.sleep(1);
        }
    }

    /** Holds a key down for exactly that many updates. */
    static void hold(int keyCode, int updates) throws InterruptedException {
        nextUpdate();
        Main.canvas.keyPressed(keyCode);
        for (int i = 0; i < updates; i++) {
            nextUpdate();
        }
        Main.canvas.keyReleased(keyCode);
        nextUpdate();
    }

    /** Waits until the resting aim (pulled by the aim assist) stops moving. */
    static void settle() throws InterruptedException {
        int x, y;
        do {
            x = GameScene.aimX;
            y = GameScene.aimY;
            for (int i = 0; i < 3; i++) {
                nextUpdate();
            }
        } while (x != GameScene.aimX || y != GameScene.aimY);
    }

    /** The aim point on board number n at the given radius, as the aim assist places it (radius 0: the bull). */
    static int[] spot(int number, int radius) {
        int wedge = 0;
        while (GameScene.segmentOrder[wedge] != number) {
            wedge++;
        }
        int angle = (wedge + 1) * 512 / 20 % 512;
        return new int[] {Gfx.sinTable[128 + angle] * radius >> 14, Gfx.sinTable[angle] * radius >> 14};
    }

    /** Moves the aim with the arrow keys, one axis at a time, until it rests within 64 units of the point. */
    static void aim(int[] point) throws InterruptedException {
        for (int tries = 0; tries < 40; tries++) {
            settle();
            int dx = point[0] - GameScene.aimX;
            int dy = point[1] - GameScene.aimY;
            if (Math.abs(dx) <= 64 && Math.abs(dy) <= 64) {
                return;
            }
            if (Math.abs(dx) > 64) {
                hold(dx < 0 ? LEFT : RIGHT, steps(Math.abs(dx)));
            } else {
                hold(dy < 0 ? UP : DOWN, steps(Math.abs(dy)));
            }
        }
        assertTrue("could not aim at " + point[0] + ", " + point[1], false);
    }

    /** The most updates a held arrow key may move the aim without passing the distance by more than 64. */
    static int steps(int distance) {
        int n = 0;
        for (int moved = 0, speed = 64; moved + Math.min(speed + 64, 512) <= distance + 64; n++) {
            speed = Math.min(speed + 64, 512);
            moved += speed;
        }
        return n;
    }

    /** From aiming: starts the throw circle and throws on the tick it restarts, so the dart lands on the aim; waits for its result. */
    static void throwExact() throws InterruptedException {
        press(FIRE);
        waitScene("the throw circle", 3);
        do {
            nextUpdate();
        } while (GameScene.currentState != 3 || GameScene.dartDepth != GameScene.zTarget);
        Main.canvas.keyPressed(FIRE);
        nextUpdate();
        Main.canvas.keyReleased(FIRE);
        waitScene("the landed dart", 5);
        assertEquals("an exact throw", 1, GameScene.throwPower);
    }

    /** Aims at the point and throws there exactly. */
    static void throwAt(int[] point) throws InterruptedException {
        aim(point);
        throwExact();
    }

    /** Waits for the player's seat to aim. */
    static void waitTurn(int seat) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (Main.activeMode != 2 || GameScene.currentState != 2 || GameScene.turnPlayer != seat) {
            assertTrue("timed out waiting for seat " + seat + " to aim, at scene state " + GameScene.currentState, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** From the main carousel: a quick play match of that mode with the first rows (1 player, 3 legs, the first opponent), up to the first aim. */
    static void quickMatch(int mode) throws InterruptedException {
        while (Menu.selected != 1) {
            press(Menu.selected < 1 ? RIGHT : LEFT);
        }
        press(FIRE);
        waitFor("the quick play menu", 23);
        press(FIRE);
        waitFor("the game modes list", 7);
        while (Menu.selected != mode) {
            press(DOWN);
        }
        press(FIRE);
        while (Main.activeMode != 2) {
            Thread.sleep(300);
            if (Main.activeMode == 1 && GameFlow.state == GameFlow.nextState) {
                press(FIRE);
            }
        }
        while (GameScene.currentState != 2) {
            Thread.sleep(300);
            if (GameScene.currentState == 28 || GameScene.currentState == 18) {
                press(FIRE);
            }
        }
    }

    /** From the main carousel: enters the about-page key sequence (up, down, left, right, three times) and goes back to the carousel. */
    static void unlockEverything() throws InterruptedException {
        while (Menu.selected != 3) {
            press(Menu.selected < 3 ? RIGHT : LEFT);
        }
        press(FIRE);
        waitFor("the help menu", 4);
        press(DOWN);
        press(FIRE);
        waitFor("the about pages", 8);
        for (int i = 0; i < 3; i++) {
            press(UP);
            press(DOWN);
            press(LEFT);
            press(RIGHT);
        }
        assertTrue("the about-page key sequence", GameFlow.cheatDone);
        press(BACK);
        waitFor("the help menu", 4);
        press(BACK);
        waitFor("the main carousel", 10);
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
