/*
 * Starts one emulator for the whole class and runs the tests in name order, because they share its
 * state: each test returns to the main carousel for the next, a_ must leave English selected for
 * later label checks, b_ unlocks every mode before opening the game modes list, and d_ ends the
 * MIDlet. Between presses the tests read static fields of Menu, GameFlow, Effects, Main and Gfx to
 * check sound levels, menu wrapping, help and about paging, the unlock key sequence, the key
 * queue, text wrapping and drawing anchors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options, help, about-page unlock and quit, with the menu, key queue and text rules they rest on; quitting runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusIT extends Phone {
    /** One emulator for the class. */
    @BeforeClass
    public static void startUp() throws Exception {
        // The emulator is not restarted between tests, so one that stops midway leaves the later
        // ones on an unexpected screen.
        startToCarousel();
    }

    /** Job 2: the sound row sets the level (values stay within off..high), the wrapping list reaches the language row and back. */
    @Test
    public void a_optionsSoundLevelAndLanguage() throws Exception {
        open(2, 3);
        assertEquals("SOUND: HIGH", label(0));
        // From HIGH, value 3, RIGHT stays at 3; LEFT gives MEDIUM 2, and three more presses give
        // 1, 0 and 0 again, so OFF is the floor.
        press(RIGHT);
        assertEquals("past the last value", 3, Menu.values[0]);
        press(LEFT);
        assertEquals("SOUND: MEDIUM", label(0));
        assertEquals(2, Effects.level);
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals("SOUND: OFF", label(0));
        assertEquals(0, Effects.level);
        assertFalse(Effects.enabled);
        press(RIGHT);
        assertEquals("SOUND: LOW", label(0));
        assertEquals(1, Effects.level);
        assertTrue(Effects.enabled);

        // UP on row 0 reaching row 2 shows the options list has three rows.
        press(UP);
        assertEquals("up on the first row wraps to the last", 2, Menu.selected);
        assertEquals("LANGUAGE", label(2));
        press(FIRE);
        waitFor("the language menu", 11);
        // Two DOWN presses select German; back in options, the selection stays on the language row
        // and the sound value 1 is kept.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("the options menu", 3);
        assertEquals("back on the language row", 2, Menu.selected);
        assertEquals("SPRACHE", label(2));
        assertEquals("the level kept", 1, Menu.values[0]);
        press(DOWN);
        assertEquals("down on the last row wraps to the first", 0, Menu.selected);
        // DOWN wrapped to row 0, so UP wraps back to the language row; picking English here
        // restores the labels the later tests assert.
        press(UP);
        press(FIRE);
        waitFor("the language menu", 11);
        assertEquals("ENGLISH", label(0));
        press(FIRE);
        waitFor("the options menu", 3);
        assertEquals("LANGUAGE", label(2));
        press(BACK);
        waitFor("the main carousel", 10);
    }

    /** Job 3: how-to-play and about pages; a broken key sequence unlocks nothing, the whole one unlocks every mode. */
    @Test
    public void b_helpPagesAndUnlockSequence() throws Exception {
        open(3, 4);
        press(FIRE);
        waitFor("how to play", 6);
        // The page index clamps at 0 and at 7: RIGHT, RIGHT, LEFT from 0 gives 1, and FIRE also
        // turns pages.
        press(LEFT);
        assertEquals("left on the first page", 0, GameFlow.levelIndex);
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        assertEquals(1, GameFlow.levelIndex);
        for (int page = 2; page < 8; page++) {
            press(FIRE);
            assertEquals(page, GameFlow.levelIndex);
        }
        press(RIGHT);
        assertEquals("right on the last page", 7, GameFlow.levelIndex);
        press(FIRE);
        waitFor("the help menu", 4);

        press(DOWN);
        press(FIRE);
        waitFor("the about pages", 8);
        press(RIGHT);
        assertEquals(1, GameFlow.layoutIndex);
        // The whole sequence is UP, DOWN, LEFT, RIGHT three times; this one breaks it at the
        // seventh press (DOWN where LEFT is due), so the mask stays 3.
        int[] broken = {UP, DOWN, LEFT, RIGHT, UP, DOWN, DOWN, LEFT, RIGHT, UP, DOWN, LEFT, RIGHT};
        for (int i = 0; i < broken.length; i++) {
            press(broken[i]);
        }
        assertFalse("a wrong key in the sequence", GameFlow.cheatDone);
        assertEquals(3, GameFlow.unlockMask);
        // FIRE turns about pages up to index 6; one more FIRE leaves to the help menu with the
        // about row kept.
        while (GameFlow.layoutIndex < 6) {
            press(FIRE);
        }
        press(FIRE);
        waitFor("the help menu", 4);
        assertEquals("back on the about row", 1, Menu.selected);
        press(FIRE);
        waitFor("the about pages", 8);
        for (int i = 0; i < 12; i++) {
            press(new int[] {UP, DOWN, LEFT, RIGHT}[i % 4]);
        }
        assertTrue(GameFlow.cheatDone);
        // 2047 is the low eleven bits set, in all three masks.
        assertEquals(2047, GameFlow.unlockMask);
        assertEquals(2047, GameFlow.progressMask);
        assertEquals(2047, GameFlow.flagMask);
        press(BACK);
        waitFor("the help menu", 4);
        press(BACK);
        waitFor("the main carousel", 10);

        // The modes list is checked after the unlock, and BACK must step out through each menu in
        // turn to the carousel.
        open(1, 23);
        press(FIRE);
        waitFor("the game modes list", 7);
        press(UP);
        assertEquals("CHECKOUT", label(6));
        press(UP);
        press(UP);
        press(UP);
        assertEquals("GOLF", label(3));
        press(FIRE);
        waitFor("the players menu", 1);
        press(BACK);
        waitFor("the game modes list", 7);
        press(BACK);
        waitFor("the quick play menu", 23);
        press(BACK);
        waitFor("the main carousel", 10);
    }

    /** Rules: the carousel wraps both ways, key events queued within one frame are each handled, text wraps and anchors. */
    @Test
    public void c_carouselKeyQueueAndText() throws Exception {
        turnTo(0);
        press(LEFT);
        // LEFT from item 0 wrapping to 4 shows the carousel has five items.
        assertEquals("left from the first item", 4, Menu.selected);
        press(RIGHT);
        assertEquals("right from the last item", 0, Menu.selected);
        // Waiting for a frame before calling the canvas directly puts all three press and release
        // pairs within one frame; two more frames let them be handled, and 0 becoming 3 shows none
        // was dropped.
        nextUpdate();
        for (int i = 0; i < 3; i++) {
            Main.canvas.keyPressed(RIGHT);
            Main.canvas.keyReleased(RIGHT);
        }
        nextUpdate();
        nextUpdate();
        assertEquals("three queued presses", 3, Menu.selected);

        // Entry 0 is four AA words: 240 pixels fit one line, the width of "AA AA" fits two words
        // per line (2 lines), and one pixel less fits one word per line (4 lines). Two ids add
        // their lines (2 + 2). A word wider than the line stays one line, and 0x8000 marks an id
        // into the common table.
        String[] table = {"AA AA AA AA", "WWWWWWWW"};
        int two = Gfx.textWidth(1, "AA AA", 0);
        assertEquals(1, Gfx.wrapText(new int[] {0}, table, new byte[1], 240, 1, 0));
        assertEquals(2, Gfx.wrapText(new int[] {0}, table, new byte[1], two, 1, 0));
        assertEquals(4, Gfx.wrapText(new int[] {0}, table, new byte[1], two - 1, 1, 0));
        assertEquals("two ids", 4, Gfx.wrapText(new int[] {0, 0}, table, new byte[2], two, 1, 0));
        assertEquals("a word wider than the line", 1, Gfx.wrapText(new int[] {1}, table, new byte[1], 10, 1, 0));
        assertEquals("a common text id", 1, Gfx.wrapText(new int[] {0x8000 | 48}, table, new byte[1], 240, 1, 0));

        // The anchor bits as the assertions read them: 1 centres, 2 right-aligns, 4 or no vertical
        // bit is top, 8 is the baseline, which lifts the text by fontOffsets[0].
        int w = Gfx.textWidth(0, "W", 0);
        int[] topLeft = inked(4);
        assertTrue("left, top: right of and below the point", topLeft[0] >= 60 && topLeft[0] < 60 + w && topLeft[1] >= 30);
        assertEquals("centred", topLeft[0] - w / 2, inked(1 | 4)[0]);
        assertEquals("right", topLeft[0] - w, inked(2 | 4)[0]);
        assertEquals("no vertical bit is top", topLeft[1], inked(0)[1]);
        assertEquals("baseline", topLeft[1] - Gfx.fontOffsets[0], inked(8)[1]);
    }

    /** The leftmost and topmost white pixels of a W drawn with Gfx.drawString at 60, 30 with that anchor. */
    static int[] inked(int anchor) {
        // The image is filled black first so that only the drawn W counts as ink.
        Image image = Image.createImage(120, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 120, 60);
        Gfx.drawString(g, 0, "W", 60, 30, 0, anchor);
        int[] rgb = new int[120 * 60];
        image.getRGB(rgb, 0, 120, 0, 0, 120, 60);
        // 999 lies beyond both image sides, so it stays only when no pixel is inked.
        int[] first = {999, 999};
        for (int i = 0; i < rgb.length; i++) {
            // A pixel counts as ink when its low (blue) byte is above 0x80; index i gives column i
            // % 120 and row i / 120.
            if ((rgb[i] & 0xFF) > 0x80) {
                first[0] = Math.min(first[0], i % 120);
                first[1] = Math.min(first[1], i / 120);
            }
        }
        assertTrue("the W was drawn", first[0] < 999);
        return first;
    }

    /** Job 4: QUIT opens the prompt; NO returns to the carousel, YES ends the MIDlet. */
    @Test
    public void d_quitPrompt() throws Exception {
        // NO keeps the carousel on the QUIT item and the MIDlet running, so FIRE reopens the
        // prompt; YES must end both Main.running and Main as the emulator's current MIDlet, which
        // is why this test runs last.
        open(4, 5);
        assertEquals("NO", label(0));
        press(FIRE);
        waitFor("the main carousel", 10);
        assertEquals(4, Menu.selected);
        assertTrue(Main.running);
        press(FIRE);
        waitFor("the quit prompt", 5);
        press(DOWN);
        assertEquals("YES", label(1));
        press(FIRE);
        for (long end = System.currentTimeMillis() + 5000; Main.running || org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main; Thread.sleep(50)) {
            assertTrue("timed out waiting for the MIDlet to end", System.currentTimeMillis() < end);
        }
    }
}
