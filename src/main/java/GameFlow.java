/*
 * Runs a set of front-end screens: a splash sequence, a loading bar, menus, an options screen,
 * paged text, a slot picker and name entry, each identified by an integer state. Transitions are
 * deferred: setNextState only records nextState, and the next update() call runs enterState, which
 * rebuilds the Menu and resets the per-state counters before that state's own update logic runs.
 * handleInput mostly requests states through nextStateMap, and paint draws the current state while
 * advancing animation counters such as fadeLevel and transitionAlpha. Tables indexed by state
 * number (transitionTable, stateSequences, panelMetrics, stateTitleIds, nextStateMap) describe the
 * menu graph. The upgrade and cheat code set the bit masks and slot flags that lock or unlock menu
 * rows.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * All members are static, so the screen state lives in this single class.
 */
public final class GameFlow {
    /**
     * Only drawSelection reads this, to pick the start x and the run length of the shimmer on the
     * highlighted row.
     */
    public static Random random = new Random();
    /**
     * state is the screen being run and nextState the one requested; enterState makes them equal,
     * so any difference means a transition is pending for the next update.
     */
    public static int state;
    public static int nextState;
    /**
     * stateTime sums Main.ms_iFrameTicks since the state was entered, and stateFrames counts
     * update calls. drawFrame uses stateFrames to reveal the title one character per frame, and
     * drawMenu uses it to reveal one row every two frames.
     */
    public static int stateTime;
    public static int stateFrames;
    /**
     * Holds two kinds of value. In state 12 it becomes a target state through indexMap, and in
     * states 13 and 14 it is mapped back through indexLookup and then replaced by the carousel
     * position.
     */
    public static int menuIndex;
    public static final short[] languageMenuItems = {17};
    /**
     * Row item lists for the options menu (state 3): sound, optional vibration, then language, so
     * at most three rows are used.
     */
    public static short[][] sequences = new short[3][];
    /**
     * Row numbers inside the options menu; vibrationRow stays -1 when vibration is unsupported.
     */
    public static int soundRow;
    public static int vibrationRow;
    public static int languageRow;
    /**
     * autoTimer is -1 while idle and is set to 0 when sound gets enabled on the options screen. It
     * then counts frame ticks until it reaches autoTimeout (two seconds of ticks) and triggers
     * Effects.spawnEffect(0, 100).
     */
    public static int autoTimer;
    public static int autoTimeout;
    public static final int softKeyHeight = 2 + Gfx.spriteInfo[79][4];
    public static int languageIndex;
    public static int topImageHeight;
    public static int headerIcon;
    public static int textIndex;
    /**
     * Set to 256 on entering states 12, 13 or 14 and halved on each paint, so it goes 256, 128 and
     * so on down to 1, then 0. The ninth paint reaches 0 and requests the next state.
     */
    public static int transitionAlpha;
    public static int maxVisible;
    /**
     * Frame ticks summed outside the carousel states (10, 12, 13). The draw routines clamp it to
     * 15 and use it to grow the frame lines and the tiled panel. A carousel confirm resets it so
     * the growth replays.
     */
    public static int idleTicks;
    /**
     * Top and bottom adjustments of the menu area. The initial 300 only lasts until
     * applyPanelMetrics copies the pair for a state.
     */
    public static int panelOffsetY = 300;
    public static int panelBottomOffset = 0;
    /**
     * Three segments of the selection bar, each weight being a percentage of 241 pixels, so the
     * segment widths are 241, 24 and 24.
     */
    public static final int[] barColors = {0xFF9C00, 0xFF5000, 0xB03030};
    public static final int[] barWeights = { 100, 10, 10 };
    /**
     * colorIndex selects a window of three consecutive colours here, so its largest usable value
     * is length - 3 = 2.
     */
    public static final int[] shakeColors = {0xFF9C00, 0xFF9C00, 0xFFCD7F, 0xFFE1B2, 0xFFFFFF };
    /**
     * Shimmer state for a fully faded-in selection: shakeX is the x position, shakeCount counts
     * paints against shakeLimit, and shakeDir is the step applied to colorIndex.
     */
    public static int shakeCount;
    public static int shakeLimit;
    public static int shakeDir;
    public static int shakeX;
    /**
     * Reset to -2 whenever the selection changes, so the shimmer starts again from a fresh random
     * position.
     */
    public static int colorIndex;
    public static final int iconSize = Gfx.spriteInfo[17][3];
    /**
     * Set to 256 when the highlighted row changes and multiplied by 2/3 on each paint: 256, 170,
     * 113, 75, 50, 33, 22, 14, 9, 6, 4, 2, 1, 0. It reaches 0 after thirteen paints, which is when
     * drawSelection switches to solid lines.
     */
    public static int fadeLevel;
    public static int lastSelected;
    public static int rowHeight;
    public static int optionCount;
    /**
     * Bit j of unlockMask unlocks row j of state 7; the starting value 3 opens rows 0 and 1.
     * progressMask bits 0 and 2 unlock the two rows of state 17. flagMask collects slot bits from
     * upgrades.
     */
    public static int unlockMask = 3;
    public static int progressMask = 0;
    public static int flagMask = 3;
    /**
     * selectedGameMode is the row confirmed in state 7, and gameType is the state-1 row plus one
     * (or a fixed value set elsewhere here).
     */
    public static int selectedGameMode;
    public static int gameType;
    /**
     * Set from the state-19 row as 3 + 2 * row, which gives 3, 5, 7 or 9.
     */
    public static int selectedLegs;
    public static int spareValue;
    /**
     * Title text id per state for drawFrame. The -1 entries sit at states whose paint branch never
     * calls drawFrame (12 to 15 and 20).
     */
    public static final short[] stateTitleIds = {1, 96, 3, 4, 5, 7, 18, 21, 19, 6, 0, 3, -1, -1, -1, -1, 3, 50, 62, 71, -1, 99, 3, 2};
    /**
     * Five carousel entries passed to Menu.setupCarousel; the position in this table is the
     * carousel index.
     */
    public static final short[][] spriteTable = {
        {0, 6},
        {1, 7},
        {3, 9},
        {4, 10},
        {5, 11}};
    /**
     * indexMap turns a carousel position into the state it opens (position 1 opens state 23).
     * indexLookup goes the other way, with 99 for states that no carousel item opens, so
     * indexLookup[23] = 1.
     */
    public static final int[] indexMap = { 0, 23, 3, 4, 5 };
    public static final int[] indexLookup = { 0, 99, 99, 2, 3, 4, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 1 };
    /**
     * The state that the back key (key 5) requests from each state. States 6 and 8 also use it
     * when the confirm key is pressed on their last page, and both lead to state 4.
     */
    public static final short[] nextStateMap = { 13, 7, -1, 13, 13, 13, 4, 23, 4, -1, -1, 3, -1, -1, -1, -1, -1, 23, 19, 1, -1, 0, -1, 13 };
    /**
     * One-item row lists for the seven rows of state 7, rewritten on each entry; the last three
     * entries are not used by that menu.
     */
    public static short[][] unlockSlots = {{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}};
    /**
     * Labels for the state-17 menu, built by reloadTexts; item ids 0 to 6 from sequenceSets index
     * into it.
     */
    public static String[] menuLabels;
    /**
     * For each menu state, the state that each row leads to when confirmed. A -1 entry clears
     * Menu.confirmed instead, and null rows belong to states without a menu. optionChecked takes
     * its length from row 17.
     */
    public static final short[][] transitionTable;
    /**
     * Item-id lists swapped into the two rows of state 17: pairs for unlocked rows and the single
     * entry {6} for locked ones.
     */
    public static final short[][] sequenceSets;
    /**
     * For each state, one item-id list per menu row. A row with more than one id is a value
     * choice, which drawSelection marks with side arrows. The state-10 lists give carousel
     * captions indexed by Menu.values.
     */
    public static final short[][][] stateSequences;
    /**
     * Pairs of panelOffsetY and panelBottomOffset per state, applied by applyPanelMetrics.
     */
    public static final int[][] panelMetrics;
    /**
     * Page-arrow flags for state 6, refreshed on each update from levelIndex.
     */
    public static boolean canLeft;
    public static boolean canRight;
    public static int levelIndex;
    /**
     * Pages of text ids for state 6, one row per page, drawn with Gfx.drawWrapped.
     */
    public static int[][] levelTable;
    /**
     * One zeroed byte buffer per page, matching that page's length; row 0 is also passed when
     * drawing slot text in state 18.
     */
    public static byte[][] levelFlags;
    /**
     * Left at 100, so each price expression keeps its literal value, for example 20000 * 100 / 100
     * = 20000.
     */
    public static int percentBase;
    public static int[][] upgradeTable;
    public static int[] upgradeIds;
    /**
     * Upgrade prices grouped by type: row 0 holds type 60, row 1 type 61, row 2 type 62. The lock
     * messages of states 7, 18 and 17 read them.
     */
    public static int[][] costTable;
    /**
     * Page-arrow flags for state 8, recomputed in update from layoutIndex.
     */
    public static boolean pageCanLeft;
    public static boolean pageCanRight;
    /**
     * layoutIndex is the current page of state 8. layoutHeight is the line count that Gfx.wrapText
     * returns for that page and is used to centre it.
     */
    public static int layoutIndex;
    public static int layoutHeight;
    /**
     * Pages of text ids for state 8. Values with bit 0x8000 set select Main.commonTexts: 32821 is
     * 0x8035, which is commonTexts[53].
     */
    public static final int[][] layoutTable;
    /**
     * Scratch buffers for Gfx.wrapText.
     */
    public static final byte[][] bufferTable;
    /**
     * Slot under the cursor in state 18, from 0 to slotCount - 1.
     */
    public static int cursorPos;
    public static boolean canMoveLeft;
    public static boolean canMoveRight;
    /**
     * The slot values shown by state 18, in cursor order. The ninth value 0 still reads a row of
     * slotSprites, since that array has one spare last row.
     */
    public static final int[] slotValues;
    public static final int slotCount;
    /**
     * The new slot image is loaded only after elapsedTicks reaches slideLimit (one second of
     * ticks) since the cursor last moved. loaded stays false until then.
     */
    public static int slideLimit;
    public static int elapsedTicks;
    public static boolean loaded;
    public static int lastCursor;
    /**
     * A slide offset from 0 to 256, halved on each update. slideLeft selects whether the sprite is
     * sliding in from the left (true) or out to the right (false).
     */
    public static int slideOffset;
    public static boolean slideLeft;
    /**
     * The slot id whose sprite 31 + id is drawn; 9 stands in for a locked slot.
     */
    public static int selectedId;
    /**
     * Index of the spare last row of slotSprites, used for the text of locked slots.
     */
    public static int defaultSlot;
    public static int[] slotCodes;
    /**
     * Only slots 0 and 1 start unlocked; applyUpgrade and the cheat set the others.
     */
    public static boolean[] slotUnlocked;
    /**
     * Three text ids per slot for Gfx.drawWrapped, plus one extra row for locked slots.
     */
    public static int[][] slotSprites;
    /**
     * splashStep is 0 while images cycle and 2 once the last one has timed out. lastSplashTime is
     * the millisecond time when the current image began, and splashIndex runs from 0 to 2.
     */
    public static int splashStep;
    public static long lastSplashTime;
    public static long nowTime;
    public static int splashIndex;
    /**
     * splashImages are sprite ids used only to measure each splash image for centring,
     * splashSprites are the ids actually drawn, and splashColors fill the screen behind the first
     * two.
     */
    public static final int[] splashImages;
    public static final int[] splashSprites;
    public static final int[] splashColors;
    public static int splashHalfW;
    public static int splashHalfH;
    /**
     * Makes start() divert to the splash state until the splash sequence clears it.
     */
    public static boolean firstRun;
    /**
     * True on the path that follows the splash: loading then leads to language selection, the back
     * key is ignored there, and the sound prompt follows. Entering the carousel (state 10) clears
     * it.
     */
    public static boolean fromMenu;
    /**
     * Vertical distance of the blinking arrows above and below the selected letter in name entry.
     */
    public static final int arrowOffset;
    public static int selectedChar;
    public static final int charWidth;
    public static final int charStartX;
    /**
     * Index 0 is a space and 1 to 26 are 'A' to 'Z'; nameChars holds indices into it.
     */
    public static char[] alphabet;
    public static int[] defaultName;
    public static int[] nameChars;
    public static String enteredName;
    /**
     * savedLevel / 3 selects the pair of difficulty texts and savedLevel % 3 selects one more line
     * of the continue panel.
     */
    public static boolean hasSave;
    public static int savedLevel;
    public static boolean pendingSave;
    /**
     * Makes sure Main.loadProgress runs only on the first start() after the splash.
     */
    public static boolean initialized;
    /**
     * Size and top of the continue panel drawn under the state-0 menu.
     */
    public static int panelHeight;
    public static int panelY;
    public static String profileName;
    public static String nameLine;
    public static String difficultyLine;
    /**
     * The scrolling banner text. setMessage sets it together with the scroll bounds below.
     */
    public static String message;
    public static int scrollX;
    public static int scrollLimit;
    public static int scrollDir;
    /**
     * The row or slot for which the current message was built. enterState resets it to -1 so the
     * first update rebuilds the message.
     */
    public static int lastSubIndex;
    /**
     * False when the highlighted row or slot is locked. It blocks confirmation in state 7 and
     * switches the drawing to the price message.
     */
    public static boolean selectable;
    /**
     * Banner geometry: the banner ends one pixel above y = 289, the bottom of the framed area, and
     * messageY is its vertical centre.
     */
    public static final int bannerHeight;
    public static final int bannerY;
    public static final int messageY;
    /**
     * Check state of the state-17 rows, indexed by the row's bit number (row * 2).
     */
    public static boolean[] optionChecked;
    /**
     * Image ids to request. The last element is rewritten to the current slot's image, or to -1 so
     * the list ends with the fixed entries.
     */
    public static short[] commandSeq;
    /**
     * barDrawn tells update that drawLoading has painted at least once, and barFinished keeps the
     * remaining image load to a single run.
     */
    public static boolean barDrawn;
    public static boolean barFinished;
    /**
     * Twelve key numbers, 0 to 3 three times over, matched by the state-8 input code.
     */
    public static final int[] cheatPattern;
    public static int cheatIndex;
    public static boolean cheatDone;
    public static int upgradeIndex;
    public static boolean bonusUnlocked;

    static {
        // Seven labels filled by reloadTexts: three pairs and one single entry.
        menuLabels = new String[7];
        // Example: state 4 leads to 6 from row 0 and to 8 from row 1. State 0 row 1 is -1 because
        // confirming it starts a game directly.
        transitionTable = new short[][] {
            { 21, -1},
            { 19, 19},
            { -1 },
            { 11, 11, 11 },
            { 6, 8 },
            { 13, 15},
            null,
            { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
            null,
            null,
            null,
            {3, 3, 3, 3, 3},
            null,
            null,
            null,
            null,
            {14, 14},
            {-1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1},
            {18, 18, 18, 18},
            null,
            null,
            null,
            {7, 17}};
        sequenceSets = new short[][] {
            {0, 1},
            {2, 3},
            {4, 5},
            {6}
        };
        // The two rows of state 17 are replaced on each entry to that state, so their initial
        // contents are only placeholders.
        stateSequences = new short[][][] {
            {{8}, {9}},
            {{10}, {11}},
            null,
            {{12, 13, 14}, {15, 16}, {17}},
            {{18}, {19}},
            {{40}, {39}},
            null,
            {{22}, {23}, {24}, {25}, {26}, {27}, {28}, {29}, {30}},
            null,
            {{3}, {50}},
            {{1}, {2}, {4}, {5}, {7}},
            {{48}, {49}, {50}, {51}, {52}},
            null,
            null,
            null,
            null,
            {{52, 53, 54}, {16}},
            {{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}},
            {{42}, {41}, {40}, {39}, {38}, {37}, {36}},
            {{73}, {74}, {75}, {76}},
            null,
            null,
            null,
            {{21}, {50}}
        };
        panelMetrics = new int[][] {
            {0, 0},
            {0, 0},
            {60, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            null,
            {0, 0},
            null,
            {0, 0},
            null,
            {0, 0},
            null,
            null,
            null,
            {0, 0},
            {0, 0},
            {0, 0},
            null,
            {0, 0},
            null,
            null,
            null,
            {0, 0}
        };
        // Each row lists the text ids of one page of state 6.
        levelTable = new int[][] {
            {193, 194, 195},
            {196, 194, 197},
            {196, 194, 198},
            {199, 194, 200},
            {201, 194, 202},
            {203, 194, 204},
            {205, 194, 206, 194, 207, 208, 209},
            {205, 194, 210, 194, 211, 212, 213}
        };
        percentBase = 100;
        // Each row: type (60..62), unused, text id, flag, price, value.
        upgradeTable = new int[][] {
            {60, 0, 25, 0, 20000 * percentBase / 100, 4},
            {61, 0, 32, 1, 35000 * percentBase / 100, 2},
            {61, 0, 33, 1, 70000 * percentBase / 100, 3},
            {62, 0, 158, 0, 110000 * percentBase / 100, 1},
            {61, 0, 34, 1, 150000 * percentBase / 100, 4},
            {61, 0, 35, 1, 190000 * percentBase / 100, 5},
            {60, 0, 26, 0, 230000 * percentBase / 100, 8},
            {61, 0, 36, 1, 270000 * percentBase / 100, 6},
            {60, 0, 27, 0, 310000 * percentBase / 100, 16},
            {61, 0, 37, 1, 350000 * percentBase / 100, 7},
            {60, 0, 28, 0, 410000 * percentBase / 100, 32},
            {61, 0, 29, 1, 470000 * percentBase / 100, 8},
            {62, 0, 160, 0, 530000 * percentBase / 100, 4},
            {60, 0, 29, 0, 590000 * percentBase / 100, 64}
        };
        upgradeIds = new int[] { 120, 121, 122 };
        // Collect the prices per upgrade type in table order.
        costTable = new int[3][7];
        byte[] count = new byte[3];
        // Groups prices by type in table order: type 60 gives 20000, 230000, 310000, 410000,
        // 590000; type 61 fills all seven columns from 35000 to 470000; type 62 gives 110000,
        // 530000. Seven columns fit the largest group, and count tracks the next free column for
        // each type.
        for (int i = 0; i < upgradeTable.length; ++i) {
            costTable[upgradeTable[i][0] - 60][count[upgradeTable[i][0] - 60]] = upgradeTable[i][4];
            ++count[upgradeTable[i][0] - 60];
        }
        // Row 0 includes id 215, to which reloadTexts appends the application version.
        layoutTable = new int[][] {
            { 214, 194, 215 },
            { 216, 217, 194, 218, 219, 194, 220, 221 },
            { 223, 224, 194, 225, 226 },
            { 32821, 32822, 32823, 194, 32824, 32825, 32826 },
            { 32827, 32828, 32829, 32830, 32831, 194, 32832, 32833, 32834 },
            { 227, 194, 228, 229 },
            { 230, 194, 231, 232, 194, 233, 234, 194, 235, 236, 194, 237, 238 }
        };
        bufferTable = new byte[][] {
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }
        };
        // slotCount and defaultSlot both become 9. defaultSlot therefore points at the extra row
        // of slotSprites.
        slotValues = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 0};
        slotCount = slotValues.length;
        defaultSlot = slotValues.length;
        slotCodes = new int[slotValues.length];
        slotUnlocked = new boolean[slotValues.length];
        slotSprites = new int[slotValues.length + 1][3];
        splashImages = new int[] {9, 10, 11};
        splashSprites = new int[] {57, 58, 59};
        splashColors = new int[] {-1, 0, 0};
        firstRun = true;
        fromMenu = false;
        arrowOffset = Gfx.fontHeights[0];
        // Width of the glyph for 'W'.
        charWidth = Gfx.fontMetrics[0][Gfx.charIndex(87) & 0xFF][1];
        // Centres nine character widths on the 240-pixel screen; with a width of 20 the start is
        // (240 - 180) / 2 = 30.
        charStartX = (240 - charWidth * 9) / 2;
        alphabet = new char[27];
        defaultName = new int[] { 16, 12, 1, 25, 5, 18, 0, 15, 14, 5 };
        nameChars = new int[10];
        alphabet[0] = ' ';
        // Fills indices 1 to 26 with the consecutive characters from 65 ('A') onwards.
        for (int i = 1; i < alphabet.length; ++i) {
            alphabet[i] = (char) (65 + (i - 1));
        }
        // The name editor starts from the default indices, so a name confirmed without edits
        // yields the default name.
        for (int i = 0; i < defaultName.length; ++i) {
            nameChars[i] = defaultName[i];
        }
        // Each code is 31 plus the slot value, the same base that slot sprites use (31 +
        // selectedId).
        for (int i = 0; i < slotValues.length; ++i) {
            slotCodes[i] = 31 + slotValues[i];
        }
        for (int i = 0; i < slotValues.length; ++i) {
            slotUnlocked[i] = i < 2;
        }
        // Value 1 gives text ids 5, 6 and 7, and value 0 (the ninth slot) gives 2, 3 and 4.
        for (int i = 0; i < slotValues.length; ++i) {
            slotSprites[i][0] = slotValues[i] * 3 + 2;
            slotSprites[i][1] = slotValues[i] * 3 + 3;
            slotSprites[i][2] = slotValues[i] * 3 + 4;
        }
        // The spare row used in place of a locked slot's own text.
        slotSprites[slotSprites.length - 1][0] = 3;
        slotSprites[slotSprites.length - 1][1] = 22;
        slotSprites[slotSprites.length - 1][2] = 3;
        // One zeroed buffer per page, sized to match that page's id list.
        levelFlags = new byte[levelTable.length][];
        for (int i = 0; i < levelFlags.length; ++i) {
            levelFlags[i] = new byte[levelTable[i].length];
            for (int j = 0; j < levelFlags[i].length; ++j) {
                levelFlags[i][j] = 0;
            }
        }
        hasSave = false;
        savedLevel = 0;
        pendingSave = false;
        initialized = false;
        profileName = "";
        // With a font height of 12: bannerHeight 14, bannerY 274 and messageY 282.
        bannerHeight = Gfx.fontHeights[1] + 2;
        bannerY = 289 - bannerHeight - 1;
        messageY = bannerY + 1 + bannerHeight / 2;
        // Eight flags, the length of transitionTable[17].
        optionChecked = new boolean[transitionTable[17].length];
        // The trailing -1 is overwritten with a slot image id before a request that needs one.
        commandSeq = new short[] {0, 6, 1, 23, 2, 5, 7, 4, -1};
        cheatPattern = new int[] { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };
        cheatDone = false;
    }

    /**
     * The first call only requests the splash state 20, whose update later clears firstRun and
     * calls start again. That second call counts the option rows, loads progress once and enters
     * loading state 22 directly rather than through nextState.
     */
    public static void start() {
        if (firstRun) {
            setNextState(20);
            return;
        }
        menuIndex = 0;
        Main.setDelay(20);
        // Sound is always a row; vibration adds a second one only when supported.
        optionCount = 0;
        ++optionCount;
        if (Engine.vibraSupported) {
            ++optionCount;
        }
        applyPanelMetrics(4);
        if (!initialized) {
            Main.loadProgress();
            initialized = true;
        }
        enterState(22);
    }

    /**
     * Only records the request; update applies it on its next call.
     */
    private static void setNextState(int newState) {
        nextState = newState;
    }

    /**
     * Resets the per-state counters, then builds whatever the new state needs. A menu state gets
     * its rows, layout and Menu setup; the other states prepare the carousel, transition, slot or
     * splash data. Finally both state and nextState are set to the new state.
     */
    private static void enterState(int newState) {
        int oldState = state;
        stateFrames = 0;
        stateTime = 0;
        lastSubIndex = -1;
        selectable = true;
        switch (newState) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 11:
            case 16:
            case 17:
            case 19:
            // Every menu state goes through the shared code below, which computes the row count
            // and vertical placement and calls Menu.setup.
            case 23: {
                short[][] options = null;
                int items = 0;
                applyPanelMetrics(newState);
                if (newState == 0) {
                    options = stateSequences[newState];
                    // With a save there are two rows, and the continue panel needs its size and
                    // text lines.
                    items = hasSave ? 2 : 1;
                    if (hasSave) {
                        // 17 + 4 * fontHeight - 1: with a font height of 12 that is 64 pixels.
                        panelHeight = 17 + (-1 + 4 * Gfx.fontHeights[1]);
                        // savedLevel 4 gives 4 / 3 * 2 = 2, so texts[125] and texts[126] are
                        // joined.
                        difficultyLine = Main.texts[123 + savedLevel / 3 * 2] + " " + Main.texts[124 + savedLevel / 3 * 2];
                        nameLine = new StringBuffer().append("'").append(profileName).append("'").toString();
                    }
                } else if (newState == 3) {
                    // options stays null here; the Menu.setup selection below uses sequences for
                    // state 3 instead.
                    vibrationRow = -1;
                    soundRow = -1;
                    autoTimeout = Main.ticksPerSecond * 2;
                    autoTimer = -1;
                    // Row order is sound, then vibration if supported, then the language row.
                    // languageRow is therefore 1 or 2.
                    sequences[items++] = GameScene.soundMenuItems;
                    soundRow = 0;
                    if (Engine.vibraSupported) {
                        sequences[items++] = GameScene.vibrationMenuItems;
                        vibrationRow = 1;
                    }
                    languageRow = items++;
                    sequences[languageRow] = languageMenuItems;
                } else if (newState == 7) {
                    // Rows whose unlockMask bit is set get item 23 + j, and locked rows item 22.
                    // With the mask at 3, rows 0 and 1 show items 23 and 24.
                    for (int j = 0; j < 7; ++j) {
                        if ((unlockMask & 1 << j) != 0) {
                            unlockSlots[j][0] = (short)(22 + (j + 1));
                            continue;
                        }
                        unlockSlots[j][0] = 22;
                    }
                    items = 7;
                    options = unlockSlots;
                } else if (newState == 17) {
                    // Row 0 tests bit 0 and row 1 bit 2. Unlocked rows get the pairs {0, 1} and
                    // {4, 5}, which are value choices with two labels, and locked rows get {6}.
                    for (int i = 0; i < 2; ++i) {
                        if ((progressMask & 1 << i * 2) != 0) {
                            stateSequences[newState][i] = sequenceSets[i * 2];
                            continue;
                        }
                        stateSequences[newState][i] = sequenceSets[3];
                    }
                    options = stateSequences[newState];
                    items = 2;
                } else {
                    options = stateSequences[newState];
                    items = options.length;
                }
                // menuHeight spans items - 1 row steps plus one text line. With five items and a
                // font height of 12 that is 24 * 4 + 12 = 108.
                rowHeight = 24;
                maxVisible = 8;
                int menuHeight = rowHeight * Math.min(maxVisible - 1, items - 1) + Gfx.fontHeights[1];
                // Centres the menu in the band from 27 + panelOffsetY down to 289 +
                // panelBottomOffset. With both offsets 0 and a height of 108, menuY = 27 + (262 -
                // 108) / 2 = 104, plus the font offset.
                int menuY = 27 + panelOffsetY + (289 + panelBottomOffset - (27 + panelOffsetY) - menuHeight) / 2 + Gfx.fontOffsets[1];
                // Lifts the menu by half of the panel height plus 10 and places the continue panel
                // 10 pixels below it, so menu and panel are centred together.
                if (newState == 0) {
                    menuY -= (panelHeight + 10) / 2;
                    panelY = menuY + menuHeight + 10;
                }
                lastSelected = 0;
                // Starts the highlight grow-in animation in drawSelection.
                fadeLevel = 256;
                short[][] menuOptions;
                String[] labels;
                // When called from update nextState already equals newState, so these tests choose
                // the labels for the new state: common texts for language, sequences for options,
                // menuLabels for state 17.
                if (nextState == 11) {
                    menuOptions = options;
                    labels = Main.commonTexts;
                } else if (nextState == 3) {
                    menuOptions = sequences;
                    labels = Main.texts;
                } else if (nextState == 17) {
                    menuOptions = options;
                    labels = menuLabels;
                } else {
                    menuOptions = options;
                    labels = Main.texts;
                }
                Menu.setup(menuOptions, labels, 120, menuY, rowHeight, 0, items, maxVisible, 65535, 9, 1, 0, 0, 0, 0, newState != 16);
                // Returning from state 17 to 23, or from 8 to 4, preselects row 1, the row that
                // leads back there. A state-0 menu with a save preselects Continue.
                if (newState == 23 && oldState == 17 || newState == 0 && hasSave) {
                    Menu.selected = 1;
                } else if (newState == 3) {
                    Menu.setValue(soundRow, Effects.level);
                    if (Engine.vibraSupported) {
                        Menu.setValue(vibrationRow, Engine.vibraEnabled ? 1 : 0);
                    }
                    // Coming back from the language screen puts the cursor on the language row.
                    if (oldState == 11) {
                        Menu.selected = (byte) languageRow;
                    }
                } else if (newState == 16) {
                    Menu.setValue(0, 2);
                } else if (newState == 17) {
                    for (int k = 0; k < Menu.count; ++k) {
                        // Each row's value shows its check flag at bit index k * 2.
                        Menu.setValue(k, optionChecked[k * 2] ? 1 : 0);
                    }
                } else if (newState == 4 && oldState == 8) {
                    Menu.selected = 1;
                }
                // Makes the shimmer reseed once the highlight finishes fading in.
                colorIndex = -2;
                break;
            }
            case 6: {
                levelIndex = 0;
                break;
            }
            case 8: {
                layoutIndex = 0;
                cheatIndex = 0;
                layoutHeight = Gfx.wrapText(layoutTable[layoutIndex], Main.texts, bufferTable[0], 201, 1, 0);
                break;
            }
            case 10: {
                fromMenu = false;
                gameType = 1;
                // menuIndex is the carousel position at this point, so the carousel reopens at the
                // item used last.
                Menu.setupCarousel(spriteTable, null, 120, 224, 75, -42, menuIndex, 120, 268, 17, 0, 0, -1);
                break;
            }
            case 12: {
                // Keeps the icon and caption of the chosen item for the transition, and turns the
                // position into the target state.
                headerIcon = Menu.icons[Menu.selected][0];
                textIndex = stateSequences[10][Menu.selected][Menu.values[Menu.selected]];
                menuIndex = indexMap[Menu.selected];
                transitionAlpha = 256;
                break;
            }
            case 13:
            case 14: {
                if (newState == 14) {
                    textIndex = stateSequences[10][0][0];
                }
                transitionAlpha = 256;
                // After a submenu, menuIndex still holds that submenu's state, and indexLookup
                // gives its carousel position: leaving state 23 reopens at position 1. menuIndex
                // then becomes that position again.
                Menu.setupCarousel(spriteTable, null, 120, 224, 75, -42, fromMenu ? 0 : indexLookup[menuIndex], 120, 268, 17, 0, 0, -1);
                headerIcon = Menu.icons[Menu.selected][0];
                menuIndex = Menu.selected;
                break;
            }
            case 15: {
                Main.ms_Main.exit();
                break;
            }
            case 18: {
                cursorPos = 0;
                // Sets the cursor on slot 0 and loads its image at once; loaded = true skips the
                // one-second delay for this first image.
                if (newState == 18) {
                    slideLimit = Main.ticksPerSecond;
                    elapsedTicks = slideLimit + 1;
                    loaded = true;
                    lastCursor = 0;
                    cursorPos = 0;
                    selectedId = slotValues[0];
                    commandSeq[commandSeq.length - 1] = Gfx.spriteInfo[31 + selectedId][0];
                    Gfx.requestImages(commandSeq);
                    Gfx.loadImages();
                    slideLeft = true;
                    slideOffset = 0;
                }
                break;
            }
            case 20: {
                // Splash images are requested together with the fixed image set, and
                // Display.vibrate(0) is used only to learn whether vibration can be controlled.
                Gfx.requestImages(new short[]{6, 1, 23, 2, 5, 4});
                Gfx.loadImages();
                Gfx.requestImages(new short[]{9, 10, 11, 6, 1, 23, 2, 5, 4});
                Gfx.loadImages();
                lastSplashTime = System.currentTimeMillis();
                splashStep = 0;
                // Centres the current splash image using the half sizes of its sprite.
                splashHalfW = Gfx.sprites[splashImages[splashIndex]][0].getWidth() / 2;
                splashHalfH = Gfx.sprites[splashImages[splashIndex]][0].getHeight() / 2;
                Engine.vibraSupported = Main.display.vibrate(0);
                break;
            }
            case 21: {
                selectedChar = 0;
                break;
            }
            case 22: {
                Gfx.loading = true;
                Gfx.loadedCount = 0;
                // Loading progress counts toward 10. drawLoading fills the bar in proportion, and
                // update finishes the load after the first paint.
                Gfx.loadTotal = 10;
                barFinished = false;
                barDrawn = false;
                break;
            }
        }
        // Leaving options for the language screen or the carousel while the sound timer still runs
        // stops the timer and triggers the effect at once.
        if (autoTimer != -1 && oldState == 3 && (newState == 11 || newState == 13)) {
            autoTimer = -1;
            Effects.spawnEffect(0, 100);
        }
        nextState = newState;
        state = newState;
    }

    /**
     * Applies a pending transition first, so the new state's logic runs in the same call.
     */
    public static void update() {
        if (nextState != state) {
            enterState(nextState);
        }
        if (state != 10 && state != 12 && state != 13) {
            idleTicks += Main.ms_iFrameTicks;
        }
        switch (state) {
            case 22: {
                // The heavy load runs only after drawLoading has shown the bar once. It reads
                // topImageHeight for the header sprite, then goes to the carousel intro (14), or
                // to language selection (11) on the post-splash path.
                if (barDrawn && !barFinished) {
                    barFinished = true;
                    commandSeq[commandSeq.length - 1] = -1;
                    Gfx.requestImages(commandSeq);
                    Gfx.loadImages();
                    Gfx.loading = false;
                    topImageHeight = Gfx.sprites[Gfx.spriteInfo[21][0]][0].getHeight();
                    if (!fromMenu) {
                        setNextState(14);
                        Effects.spawnEffect(0, 100);
                    } else {
                        setNextState(11);
                    }
                }
                break;
            }
            case 20: {
                // After the last splash image times out, the next call loads the common texts from
                // entry 0 and calls start again, which now skips the splash. The return also skips
                // the time counters.
                if (splashStep == 2) {
                    firstRun = false;
                    fromMenu = true;
                    loadTexts(9999, 0, Main.commonTexts);
                    start();
                    return;
                }
                nowTime = System.currentTimeMillis();
                // Each splash image stays for 2000 ms, and the Math.min clamp keeps splashIndex at
                // most 2.
                if (nowTime - lastSplashTime > 2000L) {
                    if (splashIndex == 2) {
                        splashStep = 2;
                        break;
                    }
                    lastSplashTime = System.currentTimeMillis();
                    splashIndex = Math.min(2, splashIndex + 1);
                    splashHalfW = Gfx.sprites[splashImages[splashIndex]][0].getWidth() / 2;
                    splashHalfH = Gfx.sprites[splashImages[splashIndex]][0].getHeight() / 2;
                }
                break;
            }
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 11:
            case 16:
            case 17:
            case 19:
            case 23: {
                String text = null;
                selectable = true;
                // Builds 1 << Menu.selected; row 3 gives 8.
                int mask = 1;
                for (int i = 0; i < Menu.selected; ++i) {
                    mask <<= 1;
                }
                if (state == 7) {
                    selectable = (unlockMask & mask) != 0;
                    if (!selectable && lastSubIndex != Menu.selected) {
                        // Row 2 reads costTable[0][0], 20000, because the type-60 upgrades unlock
                        // rows 2 to 6 in price order. The message is rebuilt only when the row
                        // changes.
                        text = costTable[0][Menu.selected - 2] + Main.texts[139];
                        setMessage(text);
                        lastSubIndex = Menu.selected;
                    }
                } else if (state == 17) {
                    // Row 1 of state 17 is guarded by bit 2, not bit 1, matching the type-62
                    // upgrade values 1 and 4.
                    if (mask == 2) {
                        mask <<= 1;
                    }
                    selectable = (progressMask & mask) != 0;
                    if (lastSubIndex != Menu.selected) {
                        // Locked rows show their price, and unlocked rows show the description
                        // texts[140 + row * 2].
                        text = !selectable ? costTable[2][Menu.selected] + Main.texts[139] : Main.texts[140 + Menu.selected * 2];
                        setMessage(text);
                        lastSubIndex = Menu.selected;
                    }
                }
                if (Menu.confirmed) {
                    if (state == 0) {
                        if (Menu.selected == 0) {
                            GameScene.gameTotalScore = 0;
                        }
                        if (Menu.selected == 1) {
                            // Continue starts play at savedLevel.
                            Main.StartMode(2, savedLevel, true, true, 0);
                        }
                    } else if (state == 19) {
                        selectedLegs = 3 + 2 * Menu.selected;
                        if (gameType == 2) {
                            Main.StartMode(2, -1, false, false, 0);
                        }
                    } else if (state == 1) {
                        gameType = Menu.selected + 1;
                    } else if (state == 7) {
                        selectedGameMode = Menu.selected;
                    } else if (state == 3) {
                        // Confirming in options applies vibration, and on the sound row applies
                        // the level and arms the two-second timer.
                        if (Engine.vibraSupported) {
                            Engine.vibraEnabled = Menu.values[vibrationRow] == 1;
                        }
                        if (Menu.selected == soundRow) {
                            Effects.enabled = Menu.values[soundRow] != 0;
                            Effects.level = Menu.values[soundRow];
                            Effects.apply();
                            autoTimer = Effects.enabled ? 0 : -1;
                        }
                    } else if (state == 16) {
                        // Row 0 enables sound at level Menu.values[0] + 1, while any other row
                        // disables it.
                        Effects.enabled = Menu.selected == 0;
                        if (Effects.enabled) {
                            Effects.level = Menu.values[0] + 1;
                            Effects.spawnEffect(0, 100);
                        }
                        setNextState(transitionTable[state][Menu.selected]);
                    }
                    // The chosen row becomes languageIndex and every language-dependent text table
                    // is reloaded.
                    if (state == 11) {
                        languageIndex = Menu.selected;
                        reloadTexts();
                    }
                    // Rows mapped to -1 only clear the confirmation. In state 7, rows from 5 up
                    // start a game with the slot at cursorPos, and locked rows are refused.
                    if (transitionTable[state][Menu.selected] != -1) {
                        if (state == 7 && selectable) {
                            if (Menu.selected >= 5) {
                                gameType = 1;
                                Main.StartMode(2, -1, true, false, slotValues[cursorPos]);
                            } else {
                                setNextState(transitionTable[state][Menu.selected]);
                            }
                        } else if (state == 7 && !selectable) {
                            Menu.confirmed = false;
                        } else if (state == 11 && fromMenu) {
                            setNextState(16);
                        } else {
                            setNextState(transitionTable[state][Menu.selected]);
                        }
                    } else {
                        Menu.confirmed = false;
                    }
                } else if (Menu.valueChanged) {
                    if (state == 3) {
                        if (Engine.vibraSupported) {
                            Engine.vibraEnabled = Menu.values[vibrationRow] == 1;
                            if (Engine.vibraEnabled && Menu.selected == vibrationRow) {
                                Engine.vibrate();
                            }
                        }
                        if (Menu.selected == soundRow) {
                            Effects.enabled = Menu.values[soundRow] != 0;
                            Effects.level = Menu.values[soundRow];
                            Effects.apply();
                            autoTimer = Effects.enabled ? 0 : -1;
                        }
                    } else if (state == 17) {
                        // optionChecked is indexed by bit number, the same k * 2 that enterState
                        // reads back and the lock check above tests.
                        int index = Menu.selected * 2;
                        optionChecked[index] = Menu.values[Menu.selected] != 0;
                    }
                    Menu.valueChanged = false;
                }
                // Counts frame ticks until two seconds have passed since sound was enabled, then
                // fires the effect once and disarms.
                if (state == 3 && autoTimer >= 0) {
                    autoTimer += Main.ms_iFrameTicks;
                    if (autoTimer >= autoTimeout) {
                        autoTimer = -1;
                        Effects.spawnEffect(0, 100);
                    }
                }
                break;
            }
            case 10: {
                // Confirming a carousel item starts transition 12 and restarts the frame-growth
                // animation.
                if (Menu.confirmed) {
                    setNextState(12);
                    idleTicks = 0;
                }
                break;
            }
            case 6: {
                // The first page shows only the right arrow and the last page only the left arrow.
                if (levelIndex == 0) {
                    canLeft = false;
                    canRight = true;
                    break;
                }
                if (levelIndex == levelTable.length - 1) {
                    canLeft = true;
                    canRight = false;
                    break;
                }
                canLeft = true;
                canRight = true;
                break;
            }
            case 8: {
                if (layoutIndex == 0) {
                    pageCanLeft = false;
                    pageCanRight = true;
                    break;
                }
                if (layoutIndex == layoutTable.length - 1) {
                    pageCanLeft = true;
                    pageCanRight = false;
                    break;
                }
                pageCanLeft = true;
                pageCanRight = true;
                break;
            }
            case 18: {
                String text = null;
                selectable = true;
                if (state == 18) {
                    // A locked slot shows its price once per slot. cursorPos 2 reads
                    // costTable[1][0], 35000, the type-61 upgrade with value 2.
                    selectable = slotUnlocked[cursorPos];
                    if (!selectable && lastSubIndex != cursorPos) {
                        text = costTable[1][cursorPos - 2] + Main.texts[139];
                        setMessage(text);
                        lastSubIndex = cursorPos;
                    }
                }
                // Halves the slide offset on each update: 256 reaches 0 after nine updates.
                slideOffset = Math.max(0, slideOffset >> 1);
                // The slot image loads only after the cursor has rested for slideLimit ticks, so
                // quick scrolling loads nothing in between. It then slides in from the left, with
                // id 9 standing in for a locked slot.
                if (!loaded) {
                    elapsedTicks += Main.ms_iFrameTicks;
                    if (elapsedTicks >= slideLimit) {
                        slideOffset = 256;
                        slideLeft = true;
                        selectedId = slotUnlocked[cursorPos] ? slotValues[cursorPos] : 9;
                        commandSeq[commandSeq.length - 1] = Gfx.spriteInfo[31 + selectedId][0];
                        Gfx.requestImages(commandSeq);
                        Gfx.loadImages();
                        loaded = true;
                    }
                }
                // Arrow flags: the first slot has no left arrow, and the last has no right arrow.
                if (cursorPos == 0) {
                    canMoveLeft = false;
                    canMoveRight = true;
                    break;
                }
                if (cursorPos == slotUnlocked.length - 1) {
                    canMoveLeft = true;
                    canMoveRight = false;
                    break;
                }
                canMoveLeft = true;
                canMoveRight = true;
                break;
            }
        }
        stateTime += Main.ms_iFrameTicks;
        ++stateFrames;
    }

    /**
     * Covers the area with 36-pixel tiles of sprite 12. The last column and row are pulled back to
     * end flush: width 100 gives columns at 0, 36 and 64.
     */
    public static void drawTiles(int x, int y, int width, int height) {
        int sy = 0;
        for (int iy = 0; iy < (height + 35) / 36; ++iy) {
            int sx = 0;
            for (int ix = 0; ix < (width + 35) / 36; ++ix) {
                Gfx.drawSprite(12, x + sx, y + sy, 0, 0);
                sx += 36;
                if (sx + 36 > width) {
                    sx = width - 36;
                }
            }
            sy += 36;
            if (sy + 36 > height) {
                sy = height - 36;
            }
        }
    }

    /**
     * The red frame grows with idleTicks, from 0 to 503 pixels. One trace runs along the top and
     * then down the right edge, the other down the left and then along the bottom. At idleTicks 9,
     * width 301 gives a full top, 61 pixels of right edge, a full left and 40 pixels of bottom.
     */
    private static void drawFrame(Graphics g) {
        if (idleTicks > 15) idleTicks = 15;
        int width = idleTicks * 503 / 15;
        Gfx.drawSprite(21, 0, 27 - topImageHeight, 0, 0);
        g.setColor(0xb03030);
        if (width > 241) {
            g.fillRect(-1, 27, 241, 1);
            g.fillRect(240, 27, 1, 1 + width - 241);
        } else {
            g.fillRect(-1, 27, width, 1);
        }
        if (width > 262) {
            g.fillRect(-1, 27, 1, 262);
            g.fillRect(-1, 289, 1 + width - 262, 1);
        } else {
            g.fillRect(-1, 27, 1, width);
        }
        // The header icon is hidden on the sound prompt and on language selection after the
        // splash.
        if (state != 16 && (state != 11 || !fromMenu)) {
            Gfx.drawSprite(headerIcon, 29, 32, 0, 0);
        }
        if (state != 11) {
            // Reveals the title one character per frame.
            int len = Math.min(stateFrames, Main.texts[stateTitleIds[state]].length());
            Gfx.drawString(g, 0, Main.texts[stateTitleIds[state]].substring(0, len), 64, 13, 0, 16);
        }
    }

    /**
     * Draws the highlight of the selected row, which fades in from its centre while fadeLevel
     * falls from 256 to 0. Coloured bars slide in along the top from the left and along the bottom
     * from the right. At 0, solid lines replace the bars and a short shimmer runs along them, then
     * blinking scroll arrows and value arrows are drawn.
     */
    public static void drawSelection(Graphics g) {
        // Row top: the selected y minus the font offset and half of the spare row height, plus the
        // row's distance from the first visible row.
        int top = Menu.selectedY - Gfx.fontOffsets[1] - (rowHeight - Gfx.fontOffsets[1]) / 2 + (Menu.selected - Menu.firstVisible) * rowHeight;
        int bottom = top + rowHeight;
        if (idleTicks > 15) idleTicks = 15;
        g.setClip(-1, 0, 241, 320);
        // The black box grows from its centre: at fadeLevel 128 it is 120 by half the row height.
        int width = 241 * (256 - fadeLevel) / 256;
        int height = (bottom - top) * (256 - fadeLevel) / 256;
        g.setColor(0);
        g.fillRect(119 - (width >> 1), top + (bottom - top + 1 - height >> 1), width, height);
        // The top bars start one full width off to the left and move right in step with the fade.
        int offset = -242;
        offset += 241 * (256 - fadeLevel) / 256;
        boolean solid = fadeLevel == 0;
        if (!solid) {
            for (int i = 0; i < 3; ++i) {
                g.setColor(barColors[i]);
                g.fillRect(offset, top, 241 * barWeights[i] / 100, 1);
                offset += 241 * barWeights[i] / 100;
            }
            // The bottom bars run in reverse colour order and move in from the right.
            offset = 240 - 241 * (256 - fadeLevel) / 256 - 241 * barWeights[1] / 100 * 2;
            for (int i = 0; i < 3; ++i) {
                g.setColor(barColors[2 - i]);
                g.fillRect(offset, bottom, 241 * barWeights[2 - i] / 100, 1);
                offset += 241 * barWeights[2 - i] / 100;
            }
        } else {
            g.setColor(barColors[0]);
            g.fillRect(-1, top, 241, 1);
            g.fillRect(-1, bottom, 241, 1);
            // Each paint moves the shimmer one pixel right. Once shakeCount passes shakeLimit,
            // colorIndex steps back down until it turns negative, which reseeds x (0 to 191) and
            // the limit (30 to 49).
            ++shakeX;
            if (++shakeCount > shakeLimit) shakeDir = -1;
            if (colorIndex < 0) {
                shakeCount = 0;
                shakeX = Math.abs(random.nextInt()) % 192;
                shakeLimit = 30 + Math.abs(random.nextInt()) % 20;
                shakeDir = 1;
            } else {
                for (int i = 0; i <= 2; ++i) {
                    g.setColor(shakeColors[colorIndex + i]);
                    g.fillRect(-1 + 5 * i + shakeX, top, 5, 1);
                    g.fillRect(-1 + 5 * (4 - i) + shakeX, top, 5, 1);
                    g.fillRect(-1 + -(bottom - top) + 5 * i + shakeX, bottom, 5, 1);
                    g.fillRect(-1 + -(bottom - top) + 5 * (4 - i) + shakeX, bottom, 5, 1);
                }
            }
            colorIndex += shakeDir;
            if (colorIndex >= shakeColors.length - 3) colorIndex = shakeColors.length - 3;
        }
        // Scroll arrows blink, shown on two frames out of every four, halfway between the area
        // edge and the rows.
        if (Menu.count > Menu.visibleRows && (Main.ms_iFrame & 3) < 2) {
            int space = Menu.selectedY - (27 + panelOffsetY) - Gfx.fontOffsets[1] >> 1;
            if (Menu.firstVisible > 0) Gfx.drawSprite(16, 119, 27 + panelOffsetY + space, 0, 0);
            if (Menu.firstVisible + Menu.visibleRows < Menu.count) {
                Gfx.drawSprite(17, 119, 289 + panelBottomOffset - space, 0, 0);
            }
        }
        // Rows with more than one item id are value choices; their side arrows jiggle by up to 3
        // pixels.
        if (Menu.itemIds[Menu.selected].length > 1) {
            Gfx.drawSprite(18, -1 + iconSize * 2 - (Main.ms_iFrame & 3), top + (bottom - top >> 1), 0, 0);
            Gfx.drawSprite(19, 240 - iconSize * 2 + (Main.ms_iFrame & 3), top + (bottom - top >> 1), 0, 0);
        }
    }

    private static void drawMenu(Graphics g) {
        // Rows appear one every two frames, while the tiled panel grows with idleTicks, rounded
        // down to an even size: at 7, 241 * 7 / 15 = 112 and 262 * 7 / 15 = 122.
        int len = Math.min(stateFrames / 2, Menu.itemIds.length);
        if (idleTicks > 15) idleTicks = 15;
        drawTiles(-1, 27, 241 * idleTicks / 15 >> 1 << 1, 262 * idleTicks / 15 >> 1 << 1);
        drawSelection(g);
        Menu.paint(g, len);
        // Restores the clip that drawSelection widened to x = -1.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * After the splash, only a white bar at y = 310 plus its fill is drawn. Otherwise the first
     * paint clears the screen and draws the loading text and dividers, with the bar at y = 176.
     * The red fill is 220 * loaded / total, 88 pixels at 4 of 10. Setting barDrawn lets update
     * start the load.
     */
    public static void drawLoading(Graphics g) {
        int barY = 310;
        int solidWidth;
        if (fromMenu) {
            g.setColor(0xffffff);
            g.fillRect(10, barY, 220, 5);
        } else {
            barY = 176;
        }
        if (!barDrawn && !fromMenu) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xff8000);
            g.fillRect(0, 107, 240, 1);
            g.fillRect(0, 213, 240, 1);
            Gfx.drawString(g, 0, Main.texts[63], 120, 142, 0, 17);
            g.setColor(0xffffff);
            g.fillRect(10, barY, 220, 5);
        }
        g.setColor(0xff0000);
        solidWidth = 220 * Gfx.loadedCount / Gfx.loadTotal;
        g.fillRect(10, barY, solidWidth, 5);
        barDrawn = true;
    }

    /**
     * -1 leaves a soft-key corner empty; the icons sit 2 pixels from the bottom corners.
     */
    public static void drawSoftKeys(final int topIcon, final int bottomIcon) {
        if (topIcon != -1) {
            Gfx.drawSprite(topIcon, 2, 320 - 2, 0, 0);
        }
        if (bottomIcon != -1) {
            Gfx.drawSprite(bottomIcon, 240 - 2, 320 - 2, 0, 0);
        }
    }

    /**
     * The loading and splash states supply their own backgrounds.
     */
    public static void drawBackground() {
        if (state != 22 && state != 20) {
            Gfx.currentGraphics.drawImage(Gfx.sprites[4][0], 0, 0, 0);
        }
    }

    public static void paint(Graphics g) {
        // The test reduces to fromMenu || !firstRun, so no background is drawn during the first
        // splash.
        if (fromMenu || (!fromMenu && !firstRun)) {
            drawBackground();
        }
        // A blinking sprite shown for 12 of every 24 frames on the carousel screens.
        if ((state == 10 || state == 13 || state == 12) && Main.ms_iFrame % 24 < 12) {
            Gfx.drawSprite(66, 0, 62, 0, 0);
        }
        switch (state) {
            case 22: {
                drawLoading(g);
                break;
            }
            case 21: {
                drawTiles(-1, 27, 241 * idleTicks / idleTicks >> 1 << 1, 262 * idleTicks / idleTicks >> 1 << 1);
                drawFrame(g);
                drawBanner(g, 0, 112, 240, 92, 0, 1, 0xff9c00);
                // Arrows above and below the selected letter blink off on one frame in six.
                if (Main.ms_iFrame % 6 != 1) {
                    Gfx.drawSprite(16, charStartX + charWidth * selectedChar, 158 - arrowOffset, 0, 0);
                }
                if (Main.ms_iFrame % 6 != 1) {
                    Gfx.drawSprite(17, charStartX + charWidth * selectedChar, 158 + arrowOffset, 0, 0);
                }
                for (int i = 0; i < 10; ++i) {
                    Gfx.drawString(g, 0, String.valueOf(alphabet[nameChars[i]]), charStartX + 1 + charWidth * i, 158, charWidth, 17);
                }
                drawSoftKeys(77, 78);
                break;
            }
            case 20: {
                // The first two splash images get a solid background; the third is drawn without
                // one.
                if (splashIndex < 2) {
                    g.setColor(splashColors[splashIndex]);
                    g.fillRect(0, 0, 240, 320);
                }
                Gfx.drawSprite(splashSprites[splashIndex], 120 - splashHalfW, 160 - splashHalfH, 0, 0);
                g.drawString(" ", 0, 0, 0);
                break;
            }
            case 18: {
                drawTiles(-1, 27, 241 * idleTicks / idleTicks >> 1 << 1, 262 * idleTicks / idleTicks >> 1 << 1);
                drawFrame(g);
                drawBanner(g, 0, 112, 240, 92, 0, 1, 0xff9c00);
                // slideLeft true places the sprite at -240 * offset / 256, so it slides in from
                // the left as the offset halves. False places it at 240 - 240 * offset / 256,
                // sliding out to the right.
                int slotX = slideLeft ? -(slideOffset * 240 / 256) : 240 - slideOffset * 240 / 256;
                Gfx.drawSprite(31 + selectedId, 120 + slotX, 202, 0, 0);
                if (canMoveLeft && Main.ms_iFrame % 6 != 1) {
                    Gfx.drawSprite(26, 15, 158, 0, 0);
                }
                if (canMoveRight && Main.ms_iFrame % 6 != 1) {
                    Gfx.drawSprite(27, 224, 158, 0, 0);
                }
                // A locked slot shows the spare text row from Main.texts, and an unlocked one its
                // own row from Main.commonTexts.
                Gfx.drawWrapped(g, slotSprites[!slotUnlocked[cursorPos] ? defaultSlot : cursorPos], !slotUnlocked[cursorPos] ? Main.texts : Main.commonTexts, levelFlags[0], 120, 158, 201, 0, 0, 17, 1);
                if (!selectable) {
                    drawMessage(g, message);
                } else {
                    // Groups the nine slots in threes: positions 0-2 use texts[145], 3-5
                    // texts[146] and 6-8 texts[147].
                    Gfx.drawString(g, 0, Main.texts[145 + cursorPos * 3 / slotValues.length], 120, 246, 0, 5);
                }
                drawSoftKeys(77, 78);
                break;
            }
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 11:
            case 16:
            case 19:
            case 23: {
                drawMenu(g);
                drawFrame(g);
                // Drives the highlight fade; see fadeLevel.
                fadeLevel = fadeLevel * 2 / 3;
                // The continue panel appears only while the Continue row is highlighted: a black
                // box, an orange divider, a grey outline and four text lines.
                if (state == 0 && hasSave && Menu.selected == 1) {
                    int gap = Gfx.fontHeights[1];
                    g.setColor(0);
                    g.fillRect(4, panelY - 1, 231, panelHeight);
                    g.setColor(0xff8000);
                    g.fillRect(4, panelY - 1 + gap + 8, 231, 1);
                    g.setColor(0xb0b0b0);
                    g.drawRect(4, panelY - 1, 231, panelHeight);
                    int y = panelY + 4;
                    Gfx.drawString(g, 1, Main.texts[102], 120, y, 0, 5);
                    Gfx.drawString(g, 1, nameLine, 120, y += gap + 1 + 8, 0, 5);
                    Gfx.drawString(g, 1, difficultyLine, 120, y += gap + 1, 0, 5);
                    // savedLevel / 3 picks the text pair in enterState, and savedLevel % 3 picks
                    // this line.
                    Gfx.drawString(g, 1, Main.texts[47 + savedLevel % 3], 120, y += gap - 3, 0, 5);
                }
                if (state == 7 && !selectable) {
                    drawMessage(g, message);
                }
                // No right soft key on the post-splash path.
                drawSoftKeys(77, fromMenu ? -1 : 78);
                break;
            }
            case 17: {
                drawMenu(g);
                drawFrame(g);
                fadeLevel = fadeLevel * 2 / 3;
                drawMessage(g, message);
                // No left soft key while the highlighted row is locked.
                drawSoftKeys(selectable ? 77 : -1, 78);
                break;
            }
            case 10: {
                Menu.paint(g, -1);
                Gfx.drawString(g, 0, Main.texts[stateSequences[state][Menu.selected][Menu.values[Menu.selected]]], 120, 268, 0, 17);
                drawSoftKeys(77, -1);
                break;
            }
            case 12:
            case 13:
            case 14: {
                // State 12 runs alpha from 256 down to 0 and states 13 and 14 from 0 up. The
                // caption slides up to 64 pixels down and the carousel spacing widens from 75, -42
                // to 195, -109. The header sprite slides in from the left while the icon moves
                // between the carousel (120, 224) and its corner (29, 32).
                int alpha = state == 12 ? transitionAlpha : 256 - transitionAlpha;
                int offset = 64 * (256 - alpha) / 256;
                transitionAlpha >>= 1;
                if (transitionAlpha <= 0) {
                    // State 12 ends in the submenu chosen in menuIndex, and states 13 and 14 end
                    // in the carousel.
                    setNextState(state == 12 ? menuIndex : 10);
                }
                if (state != 14) {
                    Gfx.drawSprite(21, -(240 * alpha) / 256, 27 - topImageHeight, 0, 0);
                }
                if (state != 14) {
                    Gfx.drawSprite(headerIcon, Math.max(29, 29 + 91 * alpha / 256), Math.max(32, 32 + 192 * alpha / 256), 0, 0);
                }
                Menu.itemSpacingX = 75 + 120 * (256 - alpha) / 256;
                Menu.itemSpacingY = -42 + -67 * (256 - alpha) / 256;
                Menu.paint(g, state == 14 ? 0 : 1);
                Gfx.drawString(g, 0, Main.texts[textIndex], 120, 268 + offset, 0, 17);
                drawSoftKeys(77, -1);
                break;
            }
            case 8: {
                drawTiles(-1, 27, 241 * idleTicks / idleTicks >> 1 << 1, 262 * idleTicks / idleTicks >> 1 << 1);
                drawFrame(g);
                if (pageCanLeft && Main.ms_iFrame % 20 != 1) {
                    Gfx.drawSprite(18, 5, 160, 0, 0);
                }
                if (pageCanRight && Main.ms_iFrame % 20 != 1) {
                    Gfx.drawSprite(19, 234, 160, 0, 0);
                }
                // Entries with bit 0x8000 set come from the common text table.
                for (int i = 0; i < layoutTable[layoutIndex].length; ++i) {
                    String[] labels = (layoutTable[layoutIndex][i] & 0x8000) != 0 ? Main.commonTexts : Main.texts;
                    int idx = (layoutTable[layoutIndex][i] & 0x8000) != 0 ? layoutTable[layoutIndex][i] ^ 0x8000 : layoutTable[layoutIndex][i];
                    Gfx.drawString(g, 1, labels[idx], 120, 27 + (262 - ((layoutTable[layoutIndex][i] & 0x8000) != 0 ? layoutTable[layoutIndex].length : layoutHeight) * 14) / 2 + i * 14, 0, 5);
                }
                drawSoftKeys(80, 78);
                break;
            }
            case 6: {
                drawTiles(-1, 27, 241 * idleTicks / idleTicks >> 1 << 1, 262 * idleTicks / idleTicks >> 1 << 1);
                drawFrame(g);
                if (canLeft && Main.ms_iFrame % 20 != 1) {
                    Gfx.drawSprite(18, 5, 160, 0, 0);
                }
                if (canRight && Main.ms_iFrame % 20 != 1) {
                    Gfx.drawSprite(19, 234, 160, 0, 0);
                }
                Gfx.drawWrapped(g, levelTable[levelIndex], Main.texts, levelFlags[levelIndex], 28, 76, 201, 1, 0, 14, 8);
                drawSoftKeys(80, 78);
                break;
            }
        }
    }

    /**
     * Text wider than the screen ping-pongs by half its overflow plus 8: width 300 gives a limit
     * of 38. Narrow text gets direction 0 and a limit of 1000, so it never moves.
     */
    private static void setMessage(String text) {
        message = text;
        int textWidth = Gfx.textWidth(1, message, 0);
        if (textWidth >= 240) {
            scrollLimit = (textWidth - 240) / 2 + 8;
            scrollDir = 1;
        } else {
            scrollDir = 0;
            scrollLimit = 1000;
        }
        scrollX = 0;
    }

    /**
     * Moves the text one pixel per paint; past the limit it is pinned to the edge and reverses
     * direction.
     */
    private static void drawMessage(Graphics g, String message) {
        drawBanner(g, -1, bannerY, 241, bannerHeight, 0, 1, 0xff9c00);
        g.setColor(0xffffff);
        scrollX += scrollDir;
        if (Math.abs(scrollX) > scrollLimit) {
            scrollX = scrollLimit * scrollDir;
            scrollDir = -scrollDir;
        }
        Gfx.drawString(g, 1, message, 120 + scrollX, messageY, 0, 17);
    }

    /**
     * Copies the state's top and bottom offsets, which Menu placement and the scroll arrows use.
     */
    private static void applyPanelMetrics(int stateId) {
        panelOffsetY = panelMetrics[stateId][0];
        panelBottomOffset = panelMetrics[stateId][1];
    }

    /**
     * Fills the box, then draws border-thick lines in the given colour along its top and bottom
     * edges.
     */
    public static void drawBanner(Graphics g, int x, int y, int w, int h, int bgColor, int border, int color) {
        g.setColor(bgColor);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, border);
        g.fillRect(x, y + h - border, w, border);
    }

    /**
     * Reads one string block from the text resource. The header is a table of 4-byte block
     * offsets, and entry len * 2 + offset is used (entry 0 whenever offset is 0). A block holds a
     * string count, a buffer size, the lengths and then the bytes, each widened to a char from 0
     * to 255. Strings fill target from index 0, and any exception ends reading silently.
     */
    private static void loadTexts(int len, int offset, String[] target) {
        int totalStrings = offset == 0 ? 0 : len * 2 + offset;

        DataInputStream in = null;
        try {
            // Start to open the text file.
            (in = new DataInputStream(Main.ms_Main.getClass().getResourceAsStream(Main.resourceNames[0]))).skip(totalStrings * 4);
            // The offset just read is absolute, so the skip subtracts the bytes already consumed
            // (the table entries up to this one plus the int itself).
            in.skip(in.readInt() - totalStrings * 4 - 4);
            short count = in.readShort();
            int[] lengths = new int[count];
            char[] buffer = new char[in.readShort()];

            // Start to read the length of each string.
            for(int i = 0; i < count; i++) {
                lengths[i] = in.readByte();
                // Lengths of 128 or more take two bytes: the low seven bits come from the first
                // byte and the second byte is shifted left by 7. Bytes 0x85, 0x02 give 5 | 256 =
                // 261.
                if((lengths[i] & 0x80) != 0) {
                    int t = in.readByte();
                    lengths[i] = lengths[i] & 0x7F | t << 7;
                }
            }

            // Start to read the string and add to local array.
            for(int i = 0; i < count; i++) {
                for(int j = 0; j < lengths[i]; j++) {
                    int value;
                    if((value = in.readByte()) < 0) value = 256 + value;
                    buffer[j] = (char)value;
                }
                target[i] = new String(buffer, 0, lengths[i]);
            }
        } catch (Exception exception) { } finally {
            // The stream is closed whether the read ended or threw.
            try { in.close(); } catch (Exception exception) { }
        }
    }

    /**
     * Loads the language's text blocks: entry 2L + 1 into extraTexts, 2L + 2 into texts, and 2L +
     * 11 into dialogTexts, where L is languageIndex. It then rebuilds the strings composed from
     * them.
     */
    public static void reloadTexts() {
        int i = 0;
        loadTexts(languageIndex, 1, Main.extraTexts);
        loadTexts(languageIndex, 2, Main.texts);
        loadTexts(languageIndex + 5, 1, Main.dialogTexts);
        for (i = 0; i < 3; ++i) {
            // Pairs of labels for the state-17 value rows: the same name followed by texts[117] at
            // even ids and texts[116] at odd ids.
            menuLabels[i * 2] = Main.texts[158 + i] + Main.texts[117];
            menuLabels[i * 2 + 1] = Main.texts[158 + i] + Main.texts[116];
        }
        menuLabels[6] = Main.texts[22];
        // Builds texts[73] to texts[76], the item ids of the four state-19 rows, from common texts
        // 44 to 47 and a shared suffix.
        for (i = 0; i < stateSequences[19].length; ++i) {
            Main.texts[73 + i] = Main.commonTexts[44 + i] + " " + Main.texts[72];
        }
        // Text 215 appears on the first state-8 page, followed by the value of the application's
        // MIDlet-Version property.
        Main.texts[215] = Main.texts[215] + Main.ms_Main.getAppProperty("MIDlet-Version");
    }

    /**
     * Column 5 means something different for each type. For 60 it is a bit mask for the state-7
     * rows (4 opens row 2). For 61 it is a slot index, which is also shifted into flagMask. For 62
     * it is a bit mask for the state-17 rows (1 opens row 0, 4 opens row 1).
     */
    public static void applyUpgrade(int index) {
        switch (upgradeTable[index][0]) {
            case 60: {
                unlockMask |= upgradeTable[index][5];
                break;
            }
            case 61: {
                slotUnlocked[upgradeTable[index][5]] = true;
                flagMask |= 1 << upgradeTable[index][5];
                break;
            }
            case 62: {
                progressMask |= upgradeTable[index][5];
                break;
            }
        }
    }

    /**
     * Key 5 in any listed state requests nextStateMap[state]; on the post-splash path language
     * selection ignores it. Menu states pass keys to Menu and restart the highlight animation when
     * the row changes. The page, slot and name screens handle keys 0 to 4 themselves.
     */
    public static void handleInput() {
        if ((state == 0 ||
                state == 3 ||
                state == 1 ||
                state == 23 ||
                state == 4 ||
                state == 7 ||
                state == 11 && !fromMenu ||
                state == 5 ||
                state == 6 ||
                state == 8 ||
                state == 17 ||
                state == 18 ||
                state == 19 ||
                state == 21) && Main.isKeyPressed(5, true)) {
            setNextState(nextStateMap[state]);
        }
        switch (state) {
            case 0:
            case 3:
            case 17:
            case 23:
            case 7:
            case 1:
            case 19:
            case 10:
            case 4:
            case 5:
            case 11: {
                Menu.handleKeys();
                // A new row restarts both the fade-in and the shimmer.
                if (Menu.selected != lastSelected) {
                    fadeLevel = 256;
                    lastSelected = Menu.selected;
                    colorIndex = -2;
                }
                break;
            }
            case 16: {
                Menu.handleKeys();
                break;
            }
            case 6: {
                // Keys 2 and 3 turn pages within bounds. Key 4 advances, and on the last page
                // leaves through nextStateMap.
                if (Main.isKeyPressed(2, true) && levelIndex > 0) {
                    --levelIndex;
                } else if (Main.isKeyPressed(3, true) && levelIndex < levelTable.length - 1) {
                    ++levelIndex;
                } else if (Main.isKeyPressed(4, true)) {
                    if (levelIndex < levelTable.length - 1) {
                        ++levelIndex;
                    } else {
                        setNextState(nextStateMap[state]);
                    }
                }
                break;
            }
            case 8: {
                // Entering the key sequence in cheatPattern unlocks everything.
                if (!cheatDone) {
                    cheatIndex = (Main.isKeyPressed(0, false) && cheatPattern[cheatIndex] == 0) || (Main.isKeyPressed(1, false) && cheatPattern[cheatIndex] == 1) || (Main.isKeyPressed(2, false) && cheatPattern[cheatIndex] == 2) || (Main.isKeyPressed(3, false) && cheatPattern[cheatIndex] == 3) ? cheatIndex + 1 : 0;
                    if (cheatIndex == cheatPattern.length) {
                        cheatDone = true;
                        unlockMask = 2047;
                        progressMask = 2047;
                        flagMask = 2047;
                        for (int i = 0; i < slotUnlocked.length; ++i) slotUnlocked[i] = true;
                    }
                }
                int old = layoutIndex;
                if (Main.isKeyPressed(2, true) && layoutIndex > 0) {
                    --layoutIndex;
                } else if (Main.isKeyPressed(3, true) && layoutIndex < layoutTable.length - 1) {
                    ++layoutIndex;
                } else if (Main.isKeyPressed(4, true)) {
                    if (layoutIndex < layoutTable.length - 1) {
                        ++layoutIndex;
                    } else {
                        setNextState(nextStateMap[state]);
                    }
                }
                // The line count is recomputed only when the page changes, for centring in paint.
                if (old != layoutIndex) {
                    layoutHeight = Gfx.wrapText(layoutTable[layoutIndex], Main.texts, bufferTable[0], 201, 1, 0);
                }
                break;
            }
            case 18: {
                // Only the first move of a slide starts the outgoing slide; further moves leave it
                // running.
                if (Main.isKeyPressed(2, true) && cursorPos > 0) {
                    --cursorPos;
                    if (slideLeft) {
                        slideOffset = 256;
                        slideLeft = false;
                    }
                }
                if (Main.isKeyPressed(3, true) && cursorPos < slotUnlocked.length - 1) {
                    ++cursorPos;
                    if (slideLeft) {
                        slideOffset = 256;
                        slideLeft = false;
                    }
                }
                // Confirm starts a game only for an unlocked slot.
                if (Main.isKeyPressed(4, true) && slotUnlocked[cursorPos]) {
                    Main.StartMode(2, -1, true, false, slotValues[cursorPos]);
                }
                // Any cursor move restarts the one-second wait and marks the image as not yet
                // loaded.
                if (cursorPos != lastCursor) {
                    lastCursor = cursorPos;
                    elapsedTicks = 0;
                    loaded = false;
                }
                break;
            }
            case 21: {
                // Keys 2 and 3 move between the ten letter positions, 0 to 9.
                if (Main.isKeyPressed(2, true) && selectedChar > 0) {
                    --selectedChar;
                } else if (Main.isKeyPressed(3, true) && selectedChar < 9) {
                    ++selectedChar;
                }
                // Keys 0 and 1 cycle the letter through the 27 alphabet entries with wrap-around:
                // key 0 turns index 0 into (0 + 26) % 27 = 26 and key 1 turns 26 into 0.
                if (Main.isKeyPressed(0, true)) {
                    nameChars[selectedChar] = (nameChars[selectedChar] + alphabet.length - 1) % alphabet.length;
                } else if (Main.isKeyPressed(1, true)) {
                    nameChars[selectedChar] = (nameChars[selectedChar] + 1) % alphabet.length;
                }
                // Confirm converts the indices to characters and trims surrounding spaces, then
                // calls Main.StartMode; the return skips the rest of this call.
                if (Main.isKeyPressed(4, true)) {
                    final char[] buf = new char[10];
                    for (int i = 0; i < 10; ++i) {
                        buf[i] = alphabet[nameChars[i]];
                    }
                    enteredName = new String(buf).trim();
                    Main.StartMode(2, 0, true, false, 0);
                    return;
                }
                break;
            }
        }
    }
}
