/*
 * Draws sprites and text through the Graphics held in currentGraphics, using spriteInfo to cut
 * each sprite's frame out of a shared image and shift it by its anchor. Screens name the images
 * they need with requestImages and, optionally, setSpriteFlags. loadImages then frees the other
 * images and loads the missing ones, repainting the canvas between images while loading is set so
 * loadedCount can show progress. Text widths come from the phone fonts plus extra per-letter
 * spacing. wrapLines splits table strings into lines, and drawWrapped lays them out with the
 * anchor rules of drawString.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites, images and text. Images come from the jar as /id.png (recolour n of image i as
 * /i_n.png); text uses the phone's own fonts: 0 bold medium, 1 plain small.
 */
public final class Gfx {
    /** Per sprite id: image id, x and y of the frame in that image, width, height, anchor x, anchor y. */
    public static final short[][] spriteInfo = {
        {0, 0, 0, 48, 48, 24, 24}, // 0
        {0, 48, 0, 48, 48, 24, 24}, // 1
        {1, 0, 0, 1, 1, 0, 0}, // 2 (unused)
        {0, 96, 0, 48, 48, 24, 24}, // 3
        {0, 144, 0, 48, 48, 24, 24}, // 4
        {0, 192, 0, 48, 48, 24, 24}, // 5
        {0, 0, 48, 48, 48, 24, 24}, // 6
        {0, 48, 48, 48, 48, 24, 24}, // 7
        {1, 0, 0, 1, 1, 0, 0}, // 8 (unused)
        {0, 96, 48, 48, 48, 24, 24}, // 9
        {0, 144, 48, 48, 48, 24, 24}, // 10
        {0, 192, 48, 48, 48, 24, 24}, // 11
        {2, 0, 0, 36, 36, 0, 0}, // 12
        {1, 0, 0, 1, 1, 0, 0}, // 13 (unused)
        {1, 0, 0, 1, 1, 0, 0}, // 14 (unused)
        {1, 0, 0, 1, 1, 0, 0}, // 15 (unused)
        {1, 0, 0, 10, 10, 5, 5}, // 16
        {1, 10, 0, 10, 10, 5, 5}, // 17
        {1, 20, 0, 10, 10, 5, 5}, // 18
        {1, 30, 0, 10, 10, 5, 5}, // 19
        {20, 0, 0, 170, 170, 85, 85}, // 20
        {6, 0, 0, 240, 27, 0, 0}, // 21
        {8, 0, 0, 24, 40, 12, 38}, // 22
        {8, 24, 0, 20, 34, 10, 32}, // 23
        {8, 44, 0, 16, 28, 8, 26}, // 24
        {1, 0, 0, 1, 1, 0, 0}, // 25 (unused)
        {7, 0, 40, 16, 16, 8, 8}, // 26
        {7, 16, 40, 16, 16, 8, 8}, // 27
        {1, 0, 0, 1, 1, 0, 0}, // 28 (unused)
        {1, 0, 0, 1, 1, 0, 0}, // 29 (unused)
        {8, 60, 0, 24, 24, 0, 0}, // 30
        {12, 0, 0, 120, 130, 60, 130}, // 31
        {13, 0, 0, 120, 130, 60, 130}, // 32
        {14, 0, 0, 120, 130, 60, 130}, // 33
        {15, 0, 0, 120, 130, 60, 130}, // 34
        {16, 0, 0, 120, 130, 60, 130}, // 35
        {17, 0, 0, 120, 130, 60, 130}, // 36
        {19, 0, 0, 120, 130, 60, 130}, // 37
        {26, 0, 0, 120, 130, 60, 130}, // 38
        {30, 0, 0, 120, 130, 60, 130}, // 39
        {39, 0, 0, 120, 130, 60, 130}, // 40
        {31, 0, 0, 200, 120, 0, 0}, // 41
        {32, 0, 0, 200, 120, 0, 0}, // 42
        {33, 0, 0, 200, 120, 0, 0}, // 43
        {34, 0, 0, 200, 120, 0, 0}, // 44
        {1, 0, 0, 1, 1, 0, 0}, // 45 (unused)
        {1, 0, 0, 1, 1, 0, 0}, // 46 (unused)
        {18, 0, 0, 30, 40, 0, 40}, // 47
        {18, 30, 0, 30, 40, 0, 40}, // 48
        {18, 60, 0, 30, 40, 0, 40}, // 49
        {18, 90, 0, 30, 40, 0, 40}, // 50
        {1, 0, 0, 1, 1, 0, 0}, // 51 (unused)
        {1, 0, 0, 1, 1, 0, 0}, // 52 (unused)
        {1, 0, 0, 1, 1, 0, 0}, // 53 (unused)
        {1, 0, 0, 1, 1, 0, 0}, // 54 (unused)
        {1, 0, 0, 1, 1, 0, 0}, // 55 (unused)
        {22, 0, 0, 120, 40, 0, 0}, // 56
        {9, 0, 0, 160, 80, 0, 0}, // 57
        {10, 0, 0, 160, 80, 0, 0}, // 58
        {11, 0, 0, 240, 320, 0, 0}, // 59
        {21, 0, 0, 40, 40, 0, 20}, // 60
        {21, 40, 0, 40, 40, 0, 20}, // 61
        {21, 80, 0, 40, 40, 0, 20}, // 62
        {41, 0, 0, 40, 180, 0, 0}, // 63
        {40, 0, 0, 160, 180, 80, 0}, // 64
        {21, 120, 0, 48, 28, 24, 14}, // 65
        {7, 0, 0, 240, 40, 0, 0}, // 66
        {1, 0, 0, 1, 1, 0, 0}, // 67 (unused)
        {24, 0, 0, 320, 180, 160, 0}, // 68
        {25, 0, 0, 30, 40, 0, 40}, // 69
        {25, 30, 0, 30, 40, 0, 40}, // 70
        {1, 0, 0, 1, 1, 0, 0}, // 71 (unused)
        {1, 0, 0, 1, 1, 0, 0}, // 72 (unused)
        {28, 0, 0, 85, 320, 0, 0}, // 73
        {28, 85, 0, 85, 320, 0, 0}, // 74
        {29, 0, 0, 88, 88, 0, 0}, // 75
        {1, 0, 0, 1, 1, 0, 0}, // 76 (unused)
        {1, 0, 10, 24, 16, 0, 16}, // 77
        {1, 24, 10, 24, 16, 24, 16}, // 78
        {1, 48, 10, 24, 16, 24, 16}, // 79
        {1, 72, 10, 24, 16, 0, 16}, // 80
        {1, 96, 10, 24, 16, 24, 16}, // 81
        {1, 120, 10, 24, 16, 0, 16}, // 82
        {1, 0, 0, 1, 1, 0, 0}, // 83 (unused)
        {21, 168, 0, 16, 16, 8, 8}, // 84
        {21, 184, 0, 16, 16, 8, 8}, // 85
        {27, 0, 0, 100, 28, 50, 14}, // 86
        {27, 0, 28, 100, 28, 50, 14}, // 87
        {27, 0, 56, 100, 28, 50, 14}, // 88
        {27, 0, 84, 100, 28, 50, 14}, // 89
        {27, 0, 112, 100, 28, 50, 14}, // 90
        {27, 0, 140, 100, 28, 50, 14}, // 91
        {27, 0, 168, 100, 28, 50, 14}, // 92
        {27, 0, 196, 100, 28, 50, 14}, // 93
        {27, 0, 224, 100, 28, 50, 14}, // 94
    };
    /** [imageId][variant]: the loaded Image, or null when not loaded. */
    public static Image[][] sprites = new Image[42][];
    /**
     * Main.Screen.paint sets this before each paint, and drawSprite draws into it, so sprites go
     * to the Graphics of the current paint call.
     */
    public static Graphics currentGraphics;
    /**
     * While set, loadImages repaints after each image so a loading screen can show loadedCount out
     * of loadTotal.
     */
    public static boolean loading;
    public static int loadedCount;
    public static int loadTotal;
    /** The images the next screens need, and per image the variant flags it gets and was loaded with. */
    public static short[] requested = new short[0];
    public static byte[][] spriteFlags = new byte[42][];
    /**
     * Compared with flagsOf in loadImages to tell whether a loaded image must be reloaded with new
     * variants.
     */
    public static byte[][] loadedFlags = new byte[42][];
    public static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
    public static final byte[] fontHeights = {(byte) fonts[0].getHeight(), (byte) fonts[1].getHeight()};
    /**
     * Baseline positions, used by drawString to move baseline-anchored text up to its top edge.
     */
    public static final byte[] fontOffsets = {(byte) fonts[0].getBaselinePosition(), (byte) fonts[1].getBaselinePosition()};
    public static final byte[] baselineOffsets = {0, 0};
    /** [font][charIndex][1] = the width of that char. */
    public static final byte[][][] fontMetrics = new byte[2][256][2];
    /** sin(i * 2 * PI / 512) * 16384; index 128 + a gives the cosine. */
    public static final int[] sinTable = new int[640];

    static {
        for (int f = 0; f < 2; ++f) {
            for (int c = 0; c < 256; ++c) {
                // Widths are kept for char codes 0 to 255 and truncated to a byte.
                fontMetrics[f][c][1] = (byte) fonts[f].charWidth((char) c);
            }
        }
        // The 640 entries cover 512 steps of a full turn plus 128 more, so the cosine lookup at
        // 128 + a stays in range for a up to 511; for example sinTable[128] is 16384 and
        // sinTable[256] is 0.
        for (int i = 0; i < sinTable.length; ++i) {
            sinTable[i] = (int) (Math.sin(i * 2 * Math.PI / 512) * 16384);
        }
    }

    public static int charIndex(int c) {
        return c;
    }

    public static void drawSprite(int sprite, int x, int y, int variant, int transform) {
        short[] s = spriteInfo[sprite];
        // The frame at (s[1], s[2]) of size s[3] by s[4] is drawn with its anchor at (x, y);
        // sprite 0 drawn at (100, 50) has its top-left corner at (76, 26). The image must already
        // be loaded by loadImages.
        currentGraphics.drawRegion(sprites[s[0]][variant], s[1], s[2], s[3], s[4], transform, x - s[5], y - s[6],
                Graphics.TOP | Graphics.LEFT);
    }

    public static void requestImages(short[] ids) {
        // Only stores the list; nothing changes until loadImages runs, which skips negative ids.
        requested = ids;
    }

    public static void setSpriteFlags(int image, byte[] flags) {
        spriteFlags[image] = flags;
    }

    /** Drops the images that are not requested and loads the missing ones and those whose flags changed. */
    public static void loadImages() {
        // Every requested id must be below 42, the size of sprites.
        boolean[] wanted = new boolean[sprites.length];
        for (int i = 0; i < requested.length; ++i) {
            if (requested[i] >= 0) {
                wanted[requested[i]] = true;
            }
        }
        int total = 0;
        for (int i = 0; i < sprites.length; ++i) {
            // Unwanted images, and wanted ones whose loaded flags differ from the current ones,
            // are freed so they reload with the right variants.
            if (!wanted[i] || !sameFlags(flagsOf(i), loadedFlags[i])) {
                sprites[i] = null;
                loadedFlags[i] = null;
            }
            // total counts the images this call will load and is the divisor for the progress
            // value.
            if (wanted[i] && sprites[i] == null) {
                ++total;
            }
        }
        int done = 0;
        for (int i = 0; i < sprites.length; ++i) {
            if (wanted[i] && sprites[i] == null) {
                byte[] flags = flagsOf(i);
                Image[] variants = new Image[flags.length];
                try {
                    for (int v = 0; v < flags.length; ++v) {
                        // A negative flag loads the plain /i.png; otherwise flag f loads /i_f.png,
                        // so image 7 with flag 2 reads /7_2.png.
                        variants[v] = Image.createImage(flags[v] < 0 ? "/" + i + ".png" : "/" + i + "_" + flags[v] + ".png");
                    }
                } catch (java.io.IOException e) {
                }
                sprites[i] = variants;
                loadedFlags[i] = flags;
                if (loading) {
                    // Scales progress to loadTotal; with 4 images to load and loadTotal 100,
                    // loadedCount goes 25, 50, 75, 100. total is at least 1 here because this
                    // image was counted.
                    loadedCount = ++done * loadTotal / total;
                    Main.canvas.repaint();
                    // serviceRepaints waits for the paint, so the progress is drawn before the
                    // next image loads.
                    Main.canvas.serviceRepaints();
                }
            }
        }
    }

    /** The variant flags of an image: one plain variant unless setSpriteFlags gave others. */
    public static byte[] flagsOf(int image) {
        // The default {-1} means one variant loaded from the plain file.
        return spriteFlags[image] == null ? new byte[] {-1} : spriteFlags[image];
    }

    public static boolean sameFlags(byte[] a, byte[] b) {
        // A null b counts as different, so an image that was never loaded always loads.
        if (b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static int textWidth(int font, String s, int spacing) {
        // Adds spacing once per gap between letters, n - 1 gaps; max keeps an empty string at zero
        // extra.
        return fonts[font].stringWidth(s) + spacing * Math.max(0, s.length() - 1);
    }

    /**
     * Anchor bits: horizontal 0 left, 1 centre, 2 right; vertical 4 top, 8 baseline, 16 centre
     * (none = top). spacing is extra pixels between letters.
     */
    public static void drawString(Graphics g, int font, String s, int x, int y, int spacing, int anchor) {
        if ((anchor & 3) != 0) {
            // Horizontal bit 1 moves x left by half the width and bit 2 by the whole width; a 60
            // pixel string centred at 120 starts at 90.
            x -= textWidth(font, s, spacing) * (anchor & 3) / 2;
        }
        if ((anchor & 8) != 0) {
            // Baseline anchoring shifts y up by the baseline position so the text can be drawn
            // from its top.
            y -= fontOffsets[font];
        } else if ((anchor & 16) != 0) {
            // Vertical centring shifts y up by half the font height.
            y -= fontHeights[font] / 2;
        }
        g.setFont(fonts[font]);
        g.setColor(0xFFFFFF);
        // Without spacing the whole string is drawn in one call; otherwise each letter is placed
        // by its own width plus spacing.
        if (spacing == 0) {
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < s.length(); ++i) {
            g.drawChar(s.charAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            x += fonts[font].charWidth(s.charAt(i)) + spacing;
        }
    }

    /** The lines of each table[id] (ids with bit 0x8000 read Main.commonTexts) word-wrapped to width. */
    public static String[] wrapLines(int[] ids, String[] table, int width, int font, int spacing) {
        java.util.Vector lines = new java.util.Vector();
        for (int i = 0; i < ids.length; ++i) {
            // The high bit selects Main.commonTexts, and the low 15 bits are the index there.
            String text = (ids[i] & 0x8000) != 0 ? Main.commonTexts[ids[i] & 0x7FFF] : table[ids[i]];
            int start = 0;
            do {
                int end = text.length();
                // When the rest of the text fits, it all becomes one line.
                if (textWidth(font, text.substring(start), spacing) > width) {
                    end = start;
                    int space = text.indexOf(' ', start + 1);
                    // Extends the line to the last space whose text before it still fits the
                    // width.
                    while (space >= 0 && textWidth(font, text.substring(start, space), spacing) <= width) {
                        end = space;
                        space = text.indexOf(' ', space + 1);
                    }
                    // When not even the first word fits, the line breaks at the next space, or
                    // takes the rest of the text, so a long word overruns the width instead of
                    // stalling the loop.
                    if (end == start) {
                        end = space < 0 ? text.length() : space;
                    }
                }
                lines.addElement(text.substring(start, end).trim());
                start = end;
                // Skips the spaces after the break, so the next line starts on a letter; an empty
                // text still yields one empty line because the loop body runs once.
                while (start < text.length() && text.charAt(start) == ' ') {
                    ++start;
                }
            } while (start < text.length());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int wrapText(int[] ids, String[] table, byte[] flags, int width, int font, int spacing) {
        // Counts lines by wrapping the same way drawWrapped does, so both agree on the line count.
        return wrapLines(ids, table, width, font, spacing).length;
    }

    /**
     * Draws the wrapped lines lineHeight apart (negative: the font's height). The vertical anchor
     * bits place the first line (top or baseline), or centre the block (16).
     */
    public static void drawWrapped(Graphics g, int[] ids, String[] table, byte[] flags, int x, int y, int width, int font,
            int spacing, int lineHeight, int anchor) {
        String[] lines = wrapLines(ids, table, width, font, spacing);
        if (lineHeight < 0) {
            lineHeight = fontHeights[font];
        }
        if ((anchor & 16) != 0) {
            // Centring moves the first line up by half the block; 3 lines of 16 pixels start 24
            // pixels above y, and the lines are then drawn top-anchored.
            y -= lines.length * lineHeight / 2;
            anchor = anchor & 3 | 4;
        }
        for (int i = 0; i < lines.length; ++i) {
            drawString(g, font, lines[i], x, y + i * lineHeight, spacing, anchor);
        }
    }
}
