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
        waitScene(what, state, -1, 20000);
    }

    /**
     * Waits for the match's state (and, unless seat is -1, that seat's turn), then for the end of the update that
     * entered it: enterState sets currentState before the state's entry has run.
     */
    static void waitScene(String what, int state, int seat, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (Main.activeMode != 2 || GameScene.currentState != state || seat >= 0 && GameScene.turnPlayer != seat) {
            assertTrue("timed out waiting for " + what + ", at scene state " + GameScene.currentState, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        nextUpdate();
    }

    /** Presses a key and holds it until an update has run since the game took the press (a menu reads held keys in update), then releases it. */
    static void press(int keyCode) throws InterruptedException {
        Main.canvas.keyPressed(keyCode);
        // The update that ends first may have begun before the press was queued; the one after it sees the key.
        nextUpdate();
        nextUpdate();
        Main.canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits for the game loop's next update (or for the MIDlet's end, after which there is none). */
    static void nextUpdate() throws InterruptedException {
        int frame = Main.ms_iFrame;
        while (Main.ms_iFrame == frame && Main.running) {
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

    /** Moves the aim with the arrow keys, both axes at once so that it rests only at the end, until it rests within 64 units of the point. */
    static void aim(int[] point) throws InterruptedException {
        for (int tries = 0; tries < 10; tries++) {
            settle();
            int dx = point[0] - GameScene.aimX;
            int dy = point[1] - GameScene.aimY;
            if (Math.abs(dx) <= 64 && Math.abs(dy) <= 64) {
                return;
            }
            int[] keys = {dx < 0 ? LEFT : RIGHT, dy < 0 ? UP : DOWN};
            int[] updates = {Math.abs(dx) > 64 ? steps(Math.abs(dx)) : 0, Math.abs(dy) > 64 ? steps(Math.abs(dy)) : 0};
            nextUpdate();
            for (int axis = 0; axis < 2; axis++) {
                if (updates[axis] > 0) {
                    Main.canvas.keyPressed(keys[axis]);
                }
            }
            for (int u = 1; u <= Math.max(updates[0], updates[1]); u++) {
                nextUpdate();
                for (int axis = 0; axis < 2; axis++) {
                    if (updates[axis] == u) {
                        Main.canvas.keyReleased(keys[axis]);
                    }
                }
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
        waitScene("seat " + seat + " to aim", 2, seat, 60000);
    }

    /** Turns the carousel to that item. */
    static void turnTo(int item) throws InterruptedException {
        assertEquals("at the carousel", 10, GameFlow.state);
        while (Menu.selected != item) {
            press(Menu.selected < item ? RIGHT : LEFT);
        }
    }

    /** Turns the carousel to that item and opens it. */
    static void open(int item, int state) throws InterruptedException {
        turnTo(item);
        press(FIRE);
        waitFor("carousel item " + item, state);
    }

    /** The label a list menu row shows now. */
    static String label(int row) {
        return Menu.labels[Menu.itemIds[row][Menu.values[row]]];
    }

    /** From the main carousel: a quick play match of that mode for 1 or 2 players, the first rows elsewhere (3 legs, the first opponent), up to the first aim. */
    static void quickMatch(int mode, int players) throws InterruptedException {
        open(1, 23);
        press(FIRE);
        waitFor("the game modes list", 7);
        if (mode >= 5) {
            // The bonus modes play alone even after 2 PLAYERS was picked for 501 and left again.
            press(FIRE);
            waitFor("the players menu", 1);
            press(DOWN);
            press(FIRE);
            waitFor("the legs menu", 19);
            press(BACK);
            waitFor("the players menu", 1);
            press(BACK);
            waitFor("the game modes list", 7);
        }
        while (Menu.selected != mode) {
            press(DOWN);
        }
        press(FIRE);
        for (long end = System.currentTimeMillis() + 30000; Main.activeMode != 2; Thread.sleep(300)) {
            assertTrue("timed out on the way to the match, at state " + GameFlow.state, System.currentTimeMillis() < end);
            if (GameFlow.state == GameFlow.nextState) {
                while (GameFlow.state == 1 && Menu.selected != players - 1) {
                    press(DOWN);
                }
                press(FIRE);
            }
        }
        toFirstAim();
    }

    /** From a started match: presses FIRE through the get-ready box and help pages up to the first aim. */
    static void toFirstAim() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; Main.activeMode != 2 || GameScene.currentState != 2; Thread.sleep(300)) {
            assertTrue("timed out waiting for the first aim", System.currentTimeMillis() < end);
            if (Main.activeMode == 2 && (GameScene.currentState == 28 || GameScene.currentState == 18)) {
                press(FIRE);
            }
        }
    }

    /** Waits for the player's aim and quits the match with the pause menu, back to the carousel. */
    static void leaveMatch() throws InterruptedException {
        waitScene("aiming", 2);
        press(BACK);
        waitScene("the pause menu", 15);
        quitFromPause();
    }

    /** From the pause menu: QUIT, then YES, back to the carousel. */
    static void quitFromPause() throws InterruptedException {
        while (Menu.selected != GameScene.quitItemIndex) {
            press(DOWN);
        }
        press(FIRE);
        waitScene("the quit prompt", 16);
        press(DOWN);
        press(FIRE);
        waitFor("the main carousel", 10);
    }

    /** From the main carousel: enters the about-page key sequence (up, down, left, right, three times) and goes back to the carousel. */
    static void unlockEverything() throws InterruptedException {
        open(3, 4);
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

    /** Starts the game (with more emulator arguments) and answers the language menu and the sound prompt with their first rows. */
    static void startToCarousel(String... more) throws InterruptedException {
        start(more);
        waitFor("the language menu", 11);
        press(FIRE);
        waitFor("the sound prompt", 16);
        press(FIRE);
        waitFor("the main carousel", 10);
    }
}
