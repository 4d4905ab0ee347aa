/*
 * Plays one sound at a time from the jar resource /id.wav. It also remembers the last sound
 * started with more than one loop, so Engine.refresh can start it again after a one-shot effect
 * has replaced it. spawnEffect closes the current player before it creates, realizes and starts
 * the next one. apply sets that player's volume, or stops it when sound is off. stopAll also
 * forgets the looping sound.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound: one player at a time, sound id n from /n.wav in the jar, at the volume level 1..3.
 */
public final class Effects {
    public static boolean enabled = true;
    public static int level = 3;
    public static Player player;
    /** The last looping sound (played more than once) and its loop count; -1 when there is none. */
    public static int loopSound = -1;
    public static int loopCount;

    public static void apply() {
        if (!enabled) {
            stop();
            return;
        }
        try {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            // Maps level 1, 2 and 3 to 33, 66 and 100 by integer division.
            volume.setLevel(level * 100 / 3);
        } catch (Exception e) {
        }
    }

    public static void spawnEffect(int id, int loops) {
        if (!enabled) {
            return;
        }
        if (loops > 1) {
            loopSound = id;
            loopCount = loops;
        }
        stop();
        // The looping sound is recorded before this return, so with music off it is not played now
        // but can still be restarted later.
        if (loops > 1 && !Engine.musicOn) {
            return;
        }
        try {
            player = Manager.createPlayer(Effects.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            apply();
            player.start();
        } catch (Exception e) {
        }
    }

    public static void playSfx(int id) {
        spawnEffect(id, 1);
    }

    public static boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    public static void stopAll() {
        stop();
        loopSound = -1;
    }
}
