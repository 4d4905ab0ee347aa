/*
 * Holds the state of the single active menu in static fields, filled by setup for a vertical list
 * or by setupCarousel for a ring of icons. Each frame handleKeys consumes the direction and FIRE
 * bits to move the selection, scroll the list window or step the selected item's value. It sets
 * confirmed and valueChanged for that frame only, and paint then draws from the same fields.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The one active menu: a vertical list of items with one or more labels each, or the main
 * carousel of icons in a ring.
 */
public final class Menu {
    public static byte selected;
    /**
     * Per item, the index into that item's row of itemIds that picks its label; reset sets every
     * entry to 0.
     */
    public static int[] values = new int[0];
    public static int count;
    public static int visibleRows;
    public static int firstVisible;
    public static int selectedY;
    /**
     * Row i holds the label indexes item i can show, and its length bounds that item's value.
     */
    public static short[][] itemIds;
    public static short[][] icons;
    public static int itemSpacingX;
    public static int itemSpacingY;
    public static boolean confirmed;
    public static boolean valueChanged;
    public static boolean carousel;
    public static String[] labels;
    public static int x;
    public static int y;
    public static int spacing;
    public static int anchor;
    public static int font;
    public static boolean wrap;

    public static void setup(short[][] itemIds, String[] labels, int x, int y, int spacing, int unused, int count,
            int visibleRows, int color, int anchor, int font, int unused2, int unused3, int unused4, int unused5,
            boolean wrap) {
        Menu.carousel = false;
        Menu.itemIds = itemIds;
        Menu.labels = labels;
        Menu.x = x;
        Menu.y = y;
        Menu.spacing = spacing;
        Menu.count = count;
        Menu.visibleRows = visibleRows;
        Menu.anchor = anchor;
        Menu.font = font;
        Menu.wrap = wrap;
        // reset sizes values from count, so count must already be stored.
        reset(0);
        selectedY = y;
    }

    public static void setupCarousel(short[][] icons, String[] labels, int x, int y, int spacingX, int spacingY,
            int selected, int captionX, int captionY, int captionAnchor, int unused, int unused2, int unused3) {
        Menu.carousel = true;
        Menu.icons = icons;
        Menu.x = x;
        Menu.y = y;
        Menu.itemSpacingX = spacingX;
        Menu.itemSpacingY = spacingY;
        Menu.count = icons.length;
        Menu.visibleRows = icons.length;
        // count comes from icons before reset, so values matches the ring size.
        reset(selected);
    }

    public static void reset(int item) {
        selected = (byte) item;
        firstVisible = 0;
        values = new int[count];
        confirmed = false;
        valueChanged = false;
    }

    public static void handleKeys() {
        confirmed = false;
        valueChanged = false;
        if (carousel) {
            if (Main.isKeyPressed(2, true)) {
                // Moves around the ring; with 5 icons, left from 0 gives (0 + 4) % 5 = 4.
                selected = (byte) ((selected + count - 1) % count);
            } else if (Main.isKeyPressed(3, true)) {
                selected = (byte) ((selected + 1) % count);
            }
        } else {
            if (Main.isKeyPressed(0, true)) {
                if (selected > 0) {
                    --selected;
                } else if (wrap) {
                    selected = (byte) (count - 1);
                }
            } else if (Main.isKeyPressed(1, true)) {
                if (selected < count - 1) {
                    ++selected;
                } else if (wrap) {
                    selected = 0;
                }
            }
            // Keeps the selection inside the window; with 4 visible rows from 0, moving to item 5
            // sets firstVisible to 2.
            if (selected < firstVisible) {
                firstVisible = selected;
            } else if (selected >= firstVisible + visibleRows) {
                firstVisible = selected - visibleRows + 1;
            }
            int value = values[selected];
            // Left and right step the value within 0 to the row length minus 1; a press at a limit
            // is still consumed and leaves the value unchanged.
            if (Main.isKeyPressed(2, true) && value > 0) {
                --value;
            } else if (Main.isKeyPressed(3, true) && value < itemIds[selected].length - 1) {
                ++value;
            }
            valueChanged = value != values[selected];
            values[selected] = value;
        }
        // FIRE and the left soft key both set bit 4, so either confirms the menu.
        confirmed = Main.isKeyPressed(4, true);
    }

    public static void setValue(int item, int value) {
        values[item] = value;
    }

    /**
     * List: draws the visible items with an index below n (n < 0: all). Carousel: the selected item
     * and its two neighbours, leaving out the selected one when n is 1.
     */
    public static void paint(Graphics g, int n) {
        if (carousel) {
            // Column 1 of each icon row is the sprite id; the neighbours are drawn itemSpacingX to
            // each side and offset by itemSpacingY.
            Gfx.drawSprite(icons[(selected + count - 1) % count][1], x - itemSpacingX, y + itemSpacingY, 0, 0);
            Gfx.drawSprite(icons[(selected + 1) % count][1], x + itemSpacingX, y + itemSpacingY, 0, 0);
            if (n != 1) {
                Gfx.drawSprite(icons[selected][1], x, y, 0, 0);
            }
            return;
        }
        for (int i = firstVisible; i < count && i < firstVisible + visibleRows; ++i) {
            if (n < 0 || i < n) {
                // Visible rows are drawn spacing pixels apart, with the row for firstVisible at y.
                Gfx.drawString(g, font, labels[itemIds[i][values[i]]], x, y + (i - firstVisible) * spacing, 0, anchor);
            }
        }
    }
}
