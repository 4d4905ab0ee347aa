/*
 * Starts the program on the first startApp: it builds the full-screen Screen, opens the menus with
 * StartMode(1, ...) and runs a loop thread until destroyApp clears running. Keys arrive on the UI
 * thread through Screen into a locked queue. Each loop pass drains that queue into heldKeys and
 * calls the active half's input handlers. It then turns elapsed time into 50 ms ticks, runs one
 * update of GameFlow or GameScene with ms_iFrameTicks set, and repaints. loadProgress and
 * saveProgress keep career fields of GameFlow and GameScene in a single record of the save store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts. It owns the full-screen canvas and the loop thread that queues the
 * keys, runs update of the active half (menus or match), and repaints.
 */
public class Main extends MIDlet implements Runnable {
    public static Main ms_Main;
    public static Display display;
    public static final int ms_iMillisPerTick = 50;
    /**
     * 1000 / 50 gives 20 ticks per second.
     */
    public static final int ticksPerSecond = 1000 / ms_iMillisPerTick;
    /**
     * Counts loop passes that ran an update; while it is 0 the loop does not repaint and paint
     * returns at once.
     */
    public static int ms_iFrame;
    /**
     * How many 50 ms ticks the current update covers; it is at least 1 whenever an update runs.
     */
    public static int ms_iFrameTicks;
    /**
     * Set by showNotify after the canvas was hidden, and cleared once the next paint finishes.
     */
    public static boolean ms_bUnpauseFirstFrame;
    public static String[] texts = new String[239];
    public static String[] extraTexts = new String[44];
    public static String[] commonTexts = new String[67];
    public static String[] dialogTexts = new String[34];
    public static final String[] resourceNames = {"/t.bin"};
    public static final String saveName = "save";
    public static Screen canvas;
    /** 1 while GameFlow (the menus) is active, 2 while GameScene (a match) is. */
    public static int activeMode;
    /**
     * Target length of one loop pass in milliseconds; run sleeps for whatever the work leaves of
     * it.
     */
    public static int frameDelay = 20;
    public static boolean running;
    public static long lastTickTime;
    /** Held keys: bits 0..6 for the keys of isKeyPressed, code - 32 for the digits, bit 30 the left soft key. */
    public static int heldKeys;
    public static final int LEFT_SOFT_BIT = 1 << 30;
    /** Key events from the UI thread, in order: the key code and whether it was a release. */
    public static final int[] keyQueue = new int[64];
    public static final boolean[] keyReleases = new boolean[64];
    /**
     * Number of events waiting in keyQueue; it is read and written only under the keyQueue lock,
     * because the UI thread adds events and the loop thread drains them.
     */
    public static int queuedKeys;

    /** The full-screen canvas: paints the active half and queues the keys. */
    public static final class Screen extends Canvas {
        public boolean hidden;

        public Screen() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            if (ms_iFrame == 0) {
                return;
            }
            Gfx.currentGraphics = g;
            if (activeMode == 2) {
                GameScene.paint(g);
            } else {
                GameFlow.paint(g);
            }
            ms_bUnpauseFirstFrame = false;
        }

        protected void keyPressed(int keyCode) {
            queueKey(keyCode, false);
        }

        protected void keyReleased(int keyCode) {
            queueKey(keyCode, true);
        }

        protected void hideNotify() {
            hidden = true;
        }

        protected void showNotify() {
            if (hidden) {
                hidden = false;
                // Only a show that follows a hide sets the flag, so the first show after start
                // leaves it false.
                ms_bUnpauseFirstFrame = true;
            }
        }
    }

    public static void queueKey(int keyCode, boolean release) {
        synchronized (keyQueue) {
            // With 64 events waiting, further events are dropped until handleKeys empties the
            // queue.
            if (queuedKeys < keyQueue.length) {
                keyReleases[queuedKeys] = release;
                keyQueue[queuedKeys++] = keyCode;
            }
        }
    }

    /** The isKeyPressed bits that a key code holds. */
    public static int keyBits(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            // Digit keys map to bit keyCode - 32, so '0' (48) is bit 16 and '9' (57) is bit 25,
            // the same bits isKeyPressed computes for those codes.
            return 1 << keyCode - 32;
        }
        if (keyCode == -6) {
            // Code -6 gives bit 4 plus LEFT_SOFT_BIT, so it confirms menus and is also seen by
            // Engine.isPressed.
            return 1 << 4 | LEFT_SOFT_BIT;
        }
        if (keyCode == -7) {
            return 1 << 5;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for an invalid code; action then stays
            // 0 and the method returns no bits.
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.UP:
                return 1 << 0;
            case Canvas.DOWN:
                return 1 << 1;
            case Canvas.LEFT:
                return 1 << 2;
            case Canvas.RIGHT:
                return 1 << 3;
            case Canvas.FIRE:
                return 1 << 4 | 1 << 6;
        }
        return 0;
    }

    /** Handles the key events queued since the last frame, in order. */
    public static void handleKeys() {
        int[] events;
        boolean[] releases;
        // The queue is copied and emptied under the lock and then handled outside it, so the UI
        // thread can keep queuing while the handlers run.
        synchronized (keyQueue) {
            events = new int[queuedKeys];
            releases = new boolean[queuedKeys];
            System.arraycopy(keyQueue, 0, events, 0, queuedKeys);
            System.arraycopy(keyReleases, 0, releases, 0, queuedKeys);
            queuedKeys = 0;
        }
        for (int i = 0; i < events.length; ++i) {
            if (!releases[i]) {
                // The bits are set before the handler runs, so the handler sees the new key
                // through isKeyPressed.
                heldKeys |= keyBits(events[i]);
                if (activeMode == 2) {
                    GameScene.handleInput();
                } else {
                    GameFlow.handleInput();
                }
            } else {
                heldKeys &= ~keyBits(events[i]);
                // Releases are passed on only to GameScene; the menus react to presses alone.
                if (activeMode == 2) {
                    GameScene.handleReleaseInput();
                }
            }
        }
    }

    public static boolean isKeyPressed(int key, boolean consume) {
        if (key >= 7 && key <= 10) {
            return false;
        }
        // Values below 48 are bit numbers; larger values are key codes shifted down by 32 as in
        // keyBits, so 53 reads bit 21.
        int bit = 1 << (key < 48 ? key : key - 32);
        boolean held = (heldKeys & bit) != 0;
        if (consume) {
            // Clearing the bit means a held key reports once until a new press sets it again.
            heldKeys &= ~bit;
        }
        return held;
    }

    public static void setDelay(int ms) {
        frameDelay = ms;
    }

    public static void StartMode(int mode, int level, boolean computer, boolean useProfileName, int stage) {
        // Mode 1 starts the menus; any other value stores the match choices in GameScene and then
        // starts a match.
        if (mode == 1) {
            activeMode = 1;
            GameFlow.start();
        } else {
            GameScene.pendingLevel = level;
            GameScene.pendingVsComputer = computer;
            GameScene.useProfileName = useProfileName;
            GameScene.pendingStageSelect = stage;
            activeMode = 2;
            GameScene.startGame();
        }
    }

    public void run() {
        lastTickTime = System.currentTimeMillis();
        while (running) {
            long frameStart = System.currentTimeMillis();
            handleKeys();
            // Whole ticks since lastTickTime; 130 ms elapsed gives 2 ticks.
            int ticks = (int) ((frameStart - lastTickTime) / ms_iMillisPerTick);
            if (Engine.resetTicks) {
                Engine.resetTicks = false;
                ticks = 1;
                // After Engine.reset the pass counts exactly one tick, and lastTickTime moves to
                // one tick back, so time spent in the state change is not replayed.
                lastTickTime = frameStart - ms_iMillisPerTick;
            }
            if (ticks >= 1) {
                ms_iFrameTicks = ticks;
                // Advancing by whole ticks only carries the remainder, the 30 ms left in the
                // example, into the next pass.
                lastTickTime += ticks * ms_iMillisPerTick;
                if (activeMode == 2) {
                    GameScene.update();
                } else {
                    GameFlow.update();
                }
                ++ms_iFrame;
            }
            if (ms_iFrame > 0) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            long wait = frameDelay - (System.currentTimeMillis() - frameStart);
            try {
                // Sleeps at least 1 ms even when the pass took longer than frameDelay.
                Thread.sleep(Math.max(1, wait));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void startApp() {
        // Only the first startApp builds the canvas and starts the thread; later calls, on resume,
        // just show the canvas again.
        if (ms_Main == null) {
            ms_Main = this;
            display = Display.getDisplay(this);
            canvas = new Screen();
            display.setCurrent(canvas);
            StartMode(1, 0, false, false, 0);
            // running is set before the thread starts, so its loop does not exit at once.
            running = true;
            new Thread(this).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        Effects.stopAll();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Reads the career save; a missing store is a first run and keeps the defaults. */
    public static void loadProgress() {
        try {
            // Opening without create throws when no store exists; the catch then keeps current
            // values, and fields are assigned one at a time, so a short record leaves the fields
            // read so far already set.
            RecordStore store = RecordStore.openRecordStore(saveName, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // The fields are read in exactly the order saveProgress writes them, so a change to
            // either method needs the same change in the other.
            GameFlow.hasSave = in.readBoolean();
            GameFlow.savedLevel = in.readInt();
            GameFlow.profileName = in.readUTF();
            GameFlow.unlockMask = in.readInt();
            GameFlow.progressMask = in.readInt();
            GameFlow.flagMask = in.readInt();
            GameFlow.upgradeIndex = in.readInt();
            GameFlow.bonusUnlocked = in.readBoolean();
            GameScene.carryOverScore = in.readInt();
            GameScene.gameTotalScore = in.readInt();
            for (int i = 0; i < GameFlow.slotUnlocked.length; ++i) {
                // slotUnlocked is not stored; slot i is rebuilt from bit i of flagMask.
                GameFlow.slotUnlocked[i] = (GameFlow.flagMask & 1 << i) != 0;
            }
        } catch (Exception e) {
        }
    }

    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(GameFlow.hasSave);
            out.writeInt(GameFlow.savedLevel);
            out.writeUTF(GameFlow.profileName);
            out.writeInt(GameFlow.unlockMask);
            out.writeInt(GameFlow.progressMask);
            out.writeInt(GameFlow.flagMask);
            out.writeInt(GameFlow.upgradeIndex);
            out.writeBoolean(GameFlow.bonusUnlocked);
            out.writeInt(GameScene.carryOverScore);
            out.writeInt(GameScene.gameTotalScore);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(saveName, true);
            // The first save adds the record, which a new store numbers 1; later saves overwrite
            // record 1, the one loadProgress reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void triggerFeedback() {
        if (Engine.vibraEnabled) {
            Engine.vibrate();
        }
    }
}
