import java.util.Random;

/**
 * The device side: randomness, the vibrator, held soft keys, the tick reset and the looping sound.
 */
public final class Engine {
    public static Random random = new Random();
    public static boolean vibraSupported;
    public static boolean vibraEnabled = true;
    public static boolean musicOn = true;
    /** The device mixes sounds, so the pause menu offers music on and off. */
    public static boolean hasExtraOption = "true".equals(System.getProperty("supports.mixing"));
    public static boolean resetTicks;

    public static void vibrate() {
        Main.display.vibrate(200);
    }

    /** Whether the left soft key is held. */
    public static boolean isPressed(int key) {
        return (Main.heldKeys & Main.LEFT_SOFT_BIT) != 0;
    }

    public static void clearKeys() {
        synchronized (Main.keyQueue) {
            Main.queuedKeys = 0;
        }
        Main.heldKeys = 0;
    }

    /** The next update counts one tick, whatever time the state change took. */
    public static void reset() {
        resetTicks = true;
    }

    /** Starts the looping sound again once an effect has replaced it. */
    public static void refresh() {
        if (musicOn && Effects.loopSound >= 0 && !Effects.isPlaying()) {
            Effects.spawnEffect(Effects.loopSound, Effects.loopCount);
        }
    }
}
