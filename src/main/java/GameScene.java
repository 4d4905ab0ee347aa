import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so one match exists at a time and every method reads and writes these
 * fields directly instead of passing values between them.
 */
public final class GameScene
{
    /**
     * State whose branch runs in update, paint and handleInput. Only enterState assigns it, after
     * copying the old value into previousState.
     */
    public static int currentState;
    /**
     * Target of the latest requestState call. update enters it at the start of its next call
     * whenever it differs from currentState, so a later request in the same tick replaces an
     * earlier one.
     */
    public static int requestedState;
    public static int previousState;
    /**
     * Makes update re-enter requestedState even when it equals currentState. handleInput in state
     * 18 uses this to rebuild the help panel for its confirmation page.
     */
    public static boolean stateChangeRequested;
    /**
     * Ticks spent in the current state. enterState clears it at its end and update adds
     * Main.ms_iFrameTicks at the end of every call, so a long frame counts all the ticks it
     * covered.
     */
    public static int stateTicks;
    /**
     * Number of update calls since the state was entered. Several slides wait until it exceeds 1
     * before moving, and paint state 3 blits the cached view only from the second frame on.
     */
    public static int stateFrames;
    /**
     * Non-zero while enterState runs. update, paint and handleInput return as soon as they see it,
     * so no state code runs against half-set fields.
     */
    public static int reentrancyDepth;
    /**
     * Rule set of the match: 0 and 1 count down from 501 and 301, 2 to 4 score by the per-mode
     * rules in processThrowResult, and 5 and 6 are the one-seat bonus games. Career play always
     * uses 0.
     */
    public static int gameMode;
    /**
     * True for gameMode 5 or 6. It gives the scoreboard one row, keeps state 12 from passing the
     * turn to seat 1, and sends state 1 in mode 5 to the target show in state 29.
     */
    public static boolean isBonusMode;
    /**
     * 1 for quick play, which startGame detects from a negative level, and 0 for career play.
     */
    public static int isQuickPlay;
    /**
     * Set to level % 3 in states 8 and 14 and read when choosing the flags for sprite 8.
     */
    public static int variant;
    /**
     * Career level, indexing rows 0 to 11 of opponentTable; a negative value marks quick play.
     * Levels form groups of three, with level / 3 choosing the difficulty and level % 3 the
     * variant.
     */
    public static int level;
    /**
     * Read by paint in state 28 as the vertical position of sprite 31, with textBoxShadowX one
     * pixel lower for the text box image.
     */
    public static int textBoxX;
    public static int textBoxShadowX;
    /**
     * Aim position in aim units, where 6400 units are 100 pixels, measured from the board centre
     * with y growing downwards. update clamps both to -6400..6400 while the player moves it.
     */
    public static int aimX;
    public static int aimY;
    /**
     * Aim speed in aim units per update. handleInput sets ±64 for a held key, update adds 64 to
     * the magnitude up to 512 before moving, and handleReleaseInput zeroes an axis when its keys
     * are let go.
     */
    public static int aimVelX;
    public static int aimVelY;
    /**
     * Colours cycled by drawCrosshair, three ticks per entry, so the arms of the crosshair appear
     * to ripple outwards.
     */
    public static final int[] ringColors = {16777215, 13684991, 10526975, 7368959, 4210943, 16777215, 16765136,
            16752800, 16740464, 16728128};
    /**
     * Force-play limit and clock: 5 seconds of ticks from entering state 2 (not counting returns
     * from state 3), after which update starts the power phase.
     */
    public static int flyTimeLimit;
    public static int flyTimer;
    /**
     * Output of setBoardPoint: an aim-unit point at a wedge centre and radius.
     */
    public static int boardPointX;
    public static int boardPointY;
    /**
     * Side of the square cached view for state 3, computed in startGame to hold the largest circle
     * any pulse can draw; halfImageSize centres it on the aim point.
     */
    public static int imageSize;
    public static int halfImageSize;
    /**
     * Offscreen copy of the board around the aim, drawn once on entering state 3 and blitted by
     * paint on later frames instead of redrawing the whole board.
     */
    public static Image frameImage;
    public static Graphics frameGraphics;
    /**
     * Holds Gfx.currentGraphics while drawBoard is pointed at frameGraphics, so the screen target
     * can be put back afterwards.
     */
    public static Graphics savedGraphics;
    /**
     * Radius of the pulsing power circle in aim units. It grows from zTarget and falls back each
     * pulse, and its value plus depthOffset at the moment of the throw becomes throwPower, the
     * landing spread.
     */
    public static int dartDepth;
    public static int zVelocity;
    /**
     * Circle radius in pixels for paint; aim-unit values are scaled by 100 / 6400.
     */
    public static int depthPercent;
    /**
     * Smallest radius of a pulse: when dartDepth falls to or below it, update restarts the pulse
     * here, and throwing while it sits exactly here makes a perfect throw.
     */
    public static int zTarget;
    /**
     * Radius one pulse reaches, from the loop in startGame; paint outlines it as the outer guide
     * circle unless timedBonus randomises the pulses.
     */
    public static int zPeak;
    public static int zStartVelocity;
    public static int zAcceleration;
    /**
     * Extra radius added to every circle and to throwPower. After two full pulses in state 3 it
     * grows by 12 per update up to 1280 (20 pixels), so waiting makes throws less accurate.
     */
    public static int depthOffset;
    /**
     * Pulses completed in the power phase. State 2 clears it only when not coming back from state
     * 3, so cancelling a throw and trying again keeps the count.
     */
    public static int throwCount;
    /**
     * Set by startGame; the growth of depthOffset in state 3 runs only while it is true.
     */
    public static boolean isThrowing;
    /**
     * Quick-play option 0: each pulse takes a random launchTable row instead of the seat's fixed
     * settings, and paint then omits the outer guide circle.
     */
    public static boolean timedBonus;
    /**
     * Quick-play option 2: a timer bar is drawn and update starts the power phase by itself once
     * flyTimeLimit runs out.
     */
    public static boolean forcePlay;
    /**
     * Seat 0 pulse settings from launchTable row 0: launchDepth is the start radius, zBase the
     * start velocity, launchAcceleration the change per tick and computedDepth the radius one
     * pulse reaches.
     */
    public static int launchDepth;
    public static int zBase;
    public static int launchAcceleration;
    public static int computedDepth;
    /**
     * The same four settings for seat 1, also filled from row 0 by startGame; state 1 copies the
     * set of the seat about to throw into the z fields.
     */
    public static int altLaunchDepth;
    public static int altLaunchBase;
    public static int altLaunchAcceleration;
    public static int altComputedDepth;
    /**
     * Landing point of the current dart in aim units, set by pickDartLanding.
     */
    public static int throwTargetX;
    public static int throwTargetY;
    /**
     * Landing spread in aim units, or 1 for a perfect throw. Value 1 also picks the spark effect,
     * the streak bonus and the other effect and sound in state 4.
     */
    public static int throwPower;
    /**
     * Vertical flight of the dart in state 4: animPosition starts at throwTargetY and moves by
     * animVelocity, which starts at -1280 and gains 128 per tick, so the dart rises and comes back
     * down.
     */
    public static int animVelocity;
    public static int animPosition;
    public static int animStepX;
    public static int animTicks;
    /**
     * Ticks of one flight, 21 from the static block; paint divides animTicks by it to move the
     * dart sideways from aimX to throwTargetX.
     */
    public static int animDuration;
    /**
     * Random angle of the sparks drawn around a perfect throw.
     */
    public static int animPhase;
    /**
     * Ticks state 5 shows the floating score before moving on: 20 normally, 40 when a countdown
     * visit ends or busts.
     */
    public static int displayTicksLimit;
    /**
     * Outer radius of each ring in aim units from the centre outwards: inner bull, outer bull,
     * inner single, treble, outer single, double. The outer double edge is 4928 units, 77 pixels,
     * from the centre.
     */
    public static final int[] ringRadii;
    /**
     * Squares of ringRadii, so scoreAt can compare a squared distance without taking a square
     * root.
     */
    public static final int[] ringRadiiSquared;
    /**
     * Board number of each wedge, indexed by the wedge number that segmentAt returns.
     */
    public static final int[] segmentOrder;
    /**
     * Twenty wedge boundary directions as (x, y) pairs scaled to about 1000, 18 degrees apart
     * starting near 9 degrees; wedge s lies between pairs s and s + 1.
     */
    public static final int[] segmentVectors;
    /**
     * Angle of each board number's wedge centre, 512 steps per turn, indexed by number minus one.
     * Number 20 gives 384, the same phase setBoardPoint gives its wedge 14: (14 + 1) * 512 / 20 =
     * 384.
     */
    public static final int[] segmentAngles;
    /**
     * One-dart scores from 60 down to 1 that chooseAiThrow tries as setup shots.
     */
    public static final int[] scoreValues;
    /**
     * Highest totals isFinishable accepts for two and three darts at index 1 and 2; index 0 is not
     * read, because one dart has its own rule.
     */
    public static final int[] bullThresholds;
    /**
     * Totals under those limits that isFinishable still rejects, two darts in row 1 and three in
     * row 2. Row 0 is null and is not read.
     */
    public static final int[][] checkoutValues;
    /**
     * Squared distance of each seat's last dart from the centre, written by scoreAt and compared
     * in the throw for the bull.
     */
    public static int[] lastDistances;
    public static int turnPlayer;
    /**
     * Seat that starts the next leg: state 0 flips it and gives that seat the first turn, and the
     * throw for the bull overwrites it with the winner.
     */
    public static int nextTurnPlayer;
    public static boolean vsComputer;
    /**
     * Cleared when the visit must end with darts still in hand: a bust, a win, a mode 5 miss, a
     * decided checkout or the end of a seat's throw for the bull. State 12 then ends the visit.
     */
    public static boolean canThrow;
    /**
     * Darts left in the visit. State 4 takes one per throw except in mode 5, where state 2 refills
     * it to 3, so darts there run until a miss.
     */
    public static int dartsRemaining;
    /**
     * Darts drawn on the board; each landing fills the next entry of landedDartX, landedDartY and
     * landedDartFrame.
     */
    public static int landedDartCount;
    /**
     * Countdown remainder at the start of the visit in modes 0 and 1. A bust restores it, and
     * leadingRemaining minus the current remainder is the visit total.
     */
    public static int leadingRemaining;
    /**
     * Mode 3 total before this visit; each dart sets slot 3 to this plus its own points, so a
     * later dart replaces the earlier one's result.
     */
    public static int roundBase;
    /**
     * Three different numbers from 1 to 20 drawn each mode 4 visit; dart n of the visit must hit
     * target n.
     */
    public static int[] randomTargets;
    public static String randomTargetText;
    public static int lastDartScore;
    /**
     * Flags part of scoreAt's result: 0x100 double, 0x200 treble, 0x400 and 0x800 the inner and
     * outer single areas.
     */
    public static int lastDartFlags;
    /**
     * True when a countdown visit scored 150 or more, which makes paint flash the visit total.
     */
    public static boolean isBigScore;
    /**
     * Run of perfect throws within the visit for the career streak bonus; any other throw resets
     * it to 0, and state 1 clears it.
     */
    public static int consecutiveHits;
    /**
     * True during the throw for the bull that decides who starts. Each seat throws one dart and
     * scoreAt records its distance in lastDistances.
     */
    public static boolean isThrowOff;
    /**
     * When true, each change of seat in state 12 advances turnCounter. It stays false during the
     * throw for the bull and is set on the first real visit.
     */
    public static boolean isTwoLegMode;
    /**
     * Texts floated above the landed dart in state 5; processThrowResult empties both before
     * scoring.
     */
    public static String scoreText;
    public static String remainingText;
    /**
     * True while the leg is in play. checkLegWon clears it on a won leg, which sends state 5 to
     * the leg result in state 13.
     */
    public static boolean isRoundStarted;
    /**
     * Legs started in the match, -1 before the first; the legs column is cleared only when it
     * reaches 0.
     */
    public static int roundIndex;
    /**
     * Seat that won the last leg; also read after the match to choose the win or loss screens and
     * the career bonus tier.
     */
    public static int lastWinner;
    public static int[] legsWon;
    /**
     * Set once state 0 has started a leg; confirming the help screen then returns to the pause
     * menu instead of starting play.
     */
    public static boolean hasLegStarted;
    /**
     * Second help page: when set, state 18 and paint use the last entry of helpTextIds and title
     * text 163.
     */
    public static boolean isConfirmPending;
    /**
     * Visits played in the leg while isTwoLegMode is on. Mode 3 ends with visit 17, so 18 visits,
     * 9 per seat; mode 4 ends once turnCounter is at least 15 and the visit's darts are gone, and
     * shows turnCounter / 2 + 1 as the round.
     */
    public static int turnCounter;
    /**
     * Darts each seat has thrown in the leg, not counting the throw for the bull. paint shows
     * extra texts when it reads 8 in states 2 and 3 and 9 in state 13 of mode 0.
     */
    public static int[] throwsPerPlayer;
    /**
     * Legs needed to win the match: the quick-play choice, or 5 in career play. Also appended to
     * the first header of the scoreboard.
     */
    public static int targetScore;
    /**
     * Index into multiplierPercents and multiplierLabels for the career round score. State 10 sets
     * it to 0 and each leg lost by seat 0 adds one, lowering the multiplier from 300% down.
     */
    public static int bonusTier;
    /**
     * Per seat: in mode 2 the number aimed at, becoming 50 for the bull; in mode 3 the number of
     * the current visit, advanced in state 1.
     */
    public static int[] roundPoints;
    /**
     * Mode 2 progress per seat, raised together with roundPoints on each hit and set to 50 once it
     * reaches 20.
     */
    public static int[] roundBonus;
    /**
     * Per palette row: gradient top colour, gradient bottom colour and border colour of a
     * scoreboard slot.
     */
    public static final int[][] gradientColors;
    /**
     * Scoreboard columns per gameMode as (text id, font) pairs. An id with bit 0x8000 reads
     * Main.extraTexts at the id without that bit; the text's width sizes the column.
     */
    public static final int[][] levelData;
    /**
     * Header text id of each column for each gameMode.
     */
    public static final int[][] levelTextIds;
    /**
     * Palette row of each column for the default modes, mode 5 and mode 6, in that order.
     */
    public static final int[][] slotColorIndex;
    /**
     * Scoreboard values by [column][row]. In two-seat modes column 1 holds legs, column 2 the
     * remainder or mode progress and column 3 mode points; the bonus modes reuse columns for
     * lives, targets, darts and totals.
     */
    public static int[][] slotValues;
    public static int[] slotWidths;
    public static int panelX;
    public static int panelY;
    public static int panelHeight;
    public static int panelWidth;
    public static Image panelImage;
    public static Graphics panelGraphics;
    /**
     * Baseline y of row 0 text inside the panel image; row r sits (1 + rowHeight) * r lower.
     */
    public static int panelTextBaseY;
    public static int rowHeight;
    public static int headerHeight;
    /**
     * Centre x of each column's text and left edge of each column inside the panel image.
     */
    public static int[] slotTextX;
    public static int[] slotX;
    /**
     * Per seat: the countdown remainder can be finished with the darts available, so drawBackdrop
     * blinks it.
     */
    public static boolean[] playerHighlight;
    /**
     * Last non-empty text drawn in each slot, kept so drawBackdrop can blink a slot by drawing it
     * empty and then drawing this text again.
     */
    public static String[][] slotLabels;
    /**
     * Bar along the bottom of the screen with the current message, or the round score in career
     * play.
     */
    public static Image messageImage;
    public static Graphics messageGraphics;
    public static int messageImageHeight;
    /**
     * Up to three message lines shown one after another; messageIndex is the one on show.
     */
    public static String[] messageLines;
    public static int messageIndex;
    public static int scoreboardTextWidth;
    public static int messageWidth;
    public static int scoreboardIconWidth;
    /**
     * True while a message is up; drawBackdrop clears it once messageElapsed reaches
     * messageDuration and no later line is waiting.
     */
    public static boolean messageVisible;
    /**
     * While a message started with this flag is up, state 5 does not move on, so the throw result
     * waits for the message to end.
     */
    public static boolean messageSkippable;
    /**
     * Blinks the bar during the first messageFadeTicks of a message.
     */
    public static boolean messageFlashing;
    public static final int messageFadeTicks;
    public static int messageElapsed;
    public static int messageDuration;
    public static int blinkTick;
    /**
     * Copies of the names and legs won for the leg result in state 13.
     */
    public static String[] resultNames;
    public static String[] resultLegs;
    /**
     * Layout of the two result rows in state 13, worked out on entering it from the font height.
     */
    public static int rowsTopY;
    public static int rowsTextY;
    public static int rowSpacing;
    public static int rowInnerHeight;
    public static int labelX;
    public static int labelWidth;
    /**
     * Angle and radius of the four circling sprites in state 11; the radius shrinks with
     * slideSpeed.
     */
    public static int spinAngle;
    public static int spinRadius;
    /**
     * Time the circling in state 11 stopped, or -1 before then; the state moves on two seconds
     * later.
     */
    public static long idleStartMillis;
    /**
     * Per seat run of visits scoring exactly 180. State 11 adds one, a visit whose last dart does
     * not lead to state 11 resets it, and paint shows a label from a run of 2.
     */
    public static int[] checkoutStreak;
    /**
     * Name plus text 78 per seat, built in state 10 for the countdown modes and shown in state 11.
     */
    public static String[] playerStatusLabels;
    /**
     * Sprite ids per difficulty drawn large in the intro of state 8; entry 3 is also used on the
     * bonus unlock page.
     */
    public static final int[] menuIdsMain;
    public static final int[] menuIdsExtra;
    public static int statsBaseX;
    public static int statsY;
    /**
     * Shared animation values of the slide screens. 256 starts a movement, each update multiplies
     * slideSpeed and slideSpeed2 by 2/3 (or 10/11) until 0, and slideOffset moves 12 per tick.
     * hasSliding tells an opening screen (true) from one closing after the confirm key (false).
     */
    public static int slideSpeed;
    public static int slideSpeed2;
    public static int slideOffset;
    public static boolean hasSliding;
    /**
     * Set to level / 3; picks the scenery, sprites and intro texts of the difficulty.
     */
    public static int difficultyIndex;
    /**
     * Centre y of the status box drawn in states 8, 9 and 20.
     */
    public static int statusLineY;
    /**
     * Size of the difficulty picture in state 8; when narrower than the screen the background and
     * a frame are drawn around it.
     */
    public static int spriteWidth;
    public static int spriteHeight;
    public static final int timeoutTicks;
    public static int messageY;
    /**
     * Sway direction of the scenery: true moves backdropOffset up to 12800, false back down to
     * -12800.
     */
    public static boolean backdropDirection;
    /**
     * Sprite ids per difficulty placed in screenLayout for loading; entries 1 to 3 also get the
     * flag in aimSpriteTypes.
     */
    public static final int[] wheelSpriteSizes;
    /**
     * Sprite id per difficulty drawn as the main scenery layer in drawScenery.
     */
    public static final int[] aimSpriteSizes;
    public static final byte[] aimSpriteTypes;
    /**
     * Per crowd band: y position (bandSpeeds), first sprite id, ticks per frame, frame count and
     * scroll rate in percent of backdropOffset. Bands are drawn from the last to the first, so
     * band 0 ends on top.
     */
    public static final int[] bandSpeeds;
    public static final int[] bandSprites;
    public static final int[] bandFrameTicks;
    public static final int[] bandFrameCounts;
    public static final int[] bandParallax;
    public static final byte[] spriteFlags;
    public static final byte[] menuEntryFlags;
    /**
     * Ticks counted for the crowd's wave pattern, which steps every 5 ticks.
     */
    public static int backdropSpeedTicks;
    /**
     * Scenery sway, changing by 64 per tick between -12800 and 12800; each layer shifts by its
     * percentage of it, divided by 64 for pixels.
     */
    public static int backdropOffset;
    /**
     * Height of the text box image: two lines of font 0 plus 6 pixels.
     */
    public static int textBoxHeight;
    public static Image textBoxImage;
    public static Graphics textBoxGraphics;
    /**
     * One-entry arrays handed to Gfx.wrapText and Gfx.drawWrapped: the text id and its flag.
     */
    public static int[] textBoxLayout;
    public static byte[] textBoxAlign;
    /**
     * Opponent whose names, sprites and stats are shown; career levels take it from column 0 of
     * opponentTable.
     */
    public static int stageIndex;
    public static String[] playerNames;
    /**
     * Opponent chosen for quick play, copied to stageIndex in state 28 except in bonus modes,
     * which use 0.
     */
    public static int pendingStage;
    /**
     * Per stage, offsets that centre the opponent's sprite in the 60-pixel portrait; row 9 is used
     * for the player's portrait.
     */
    public static final int[][] playerAvatarOffsets;
    /**
     * 60 by 60 portraits drawn at the top right: previewImage for the opponent, thumbImage for the
     * player, picked by drawPreview from whose turn it is.
     */
    public static Image previewImage;
    public static Graphics previewGraphics;
    public static Image thumbImage;
    public static Graphics thumbGraphics;
    /**
     * Two numbers per stage appended to scroll labels 0 and 3 in state 9.
     */
    public static final int[][] stageInfo;
    /**
     * Labels scrolled across state 9 in a loop of scrollLoopWidth pixels; each width includes a
     * 20-pixel gap.
     */
    public static String[] scrollLabels;
    public static int[] scrollLabelWidths;
    public static int scrollLoopWidth;
    public static int scrollOffset;
    /**
     * Rows 0 to 11 serve career levels and rows from 12 the quick-play opponents picked by
     * GameFlow.cursorPos; column 3 goes to aimAt as skill, capped there at 99.
     */
    public static final int[][] opponentTable;
    /**
     * Row 0 sets both seats' pulses, row 3 sizes the cached view, and under timedBonus any row is
     * picked at random for each pulse.
     */
    public static final int[][] launchTable;
    /**
     * Camera shift in pixels that paint eases towards a third of the aim offset, so the board
     * slides as the cursor moves.
     */
    public static int aimScrollX;
    public static int aimScrollY;
    /**
     * Screen y of the board centre, set in state 10 midway in the space above the scoreboard and
     * message bar.
     */
    public static int centerY;
    /**
     * Vertical nudge added to landed and flying dart sprites, from the sprite data of id 24.
     */
    public static final int scoreRowOffset;
    /**
     * Up to three landed darts in pixels from the board centre, each with its seat as sprite
     * frame, kept sorted by y so lower darts are drawn later.
     */
    public static final int[] landedDartX;
    public static final int[] landedDartY;
    public static final int[] landedDartFrame;
    /**
     * Where the last dart landed, for the floating score text in state 5.
     */
    public static int landedSpotX;
    public static int landedSpotY;
    /**
     * Flag for sprite 28 by difficulty.
     */
    public static final byte[] spriteFlags2;
    /**
     * Menu row height, font 0 plus 6 pixels; halfLineHeight centres titles and rows.
     */
    public static int lineHeight;
    public static int halfLineHeight;
    /**
     * Text ids of the pause menu rows; the sound row carries four values and the music row two.
     */
    public static final short[] resumeMenuItems;
    public static final short[] helpMenuItems;
    public static final short[] soundMenuItems;
    public static final short[] vibrationMenuItems = {14, 15};
    public static final short[] musicMenuItems;
    public static final short[] quitMenuItems;
    /**
     * Rows of the pause menu built in state 15; only the first menuItemCount entries are set.
     */
    public static short[][] menuGroups;
    /**
     * Text ids of the two-row quit confirmation.
     */
    public static short[][] quitConfirmGroups;
    public static int menuTitleId;
    /**
     * Row of each pause menu entry, set in state 15; music stays -1 when Engine.hasExtraOption is
     * false, so no row matches it.
     */
    public static int resumeItemIndex;
    public static int helpItemIndex;
    public static int soundItemIndex;
    public static int musicItemIndex;
    public static int quitItemIndex;
    /**
     * Half the height of the menu panel: rowHeight times one more than the row count, halved.
     */
    public static int menuHalfHeight;
    public static int menuItemCount;
    /**
     * Help text ids by gameMode; the last entry is the confirmation page before the throw for the
     * bull.
     */
    public static final int[][] helpTextIds;
    public static final byte[] helpTextFlags;
    /**
     * Help panel height and top, from the wrapped line count, so the panel is centred on the
     * 320-pixel screen.
     */
    public static int resultPanelHeight;
    public static int resultPanelY;
    public static final int resultLineHeight;
    /**
     * Career bonuses: entries 0 to 2 multiply a dart's score for 1 to 3 perfect throws in a row,
     * entry 4 is added for a visit of 150 or more, and entry 5 is added on a bust. Entry 3 appears
     * only in its label.
     */
    public static final int[] bonusMultipliers;
    public static String[] bonusLabels;
    /**
     * Career points of the current level from darts, bonuses and bust penalties. State 21
     * multiplies it by the bonusTier percentage.
     */
    public static int roundScore;
    /**
     * Last roundScore turned into roundScoreText, so the string is rebuilt only when the score
     * changes.
     */
    public static int lastRoundScore;
    /**
     * Part of roundScore already moved into carryOverScore on the result screen, counted up 200
     * per tick.
     */
    public static int bonusAwarded;
    public static String roundScoreText;
    /**
     * Points banked across career levels; state 21 adds roundScore to it and compares it with the
     * upgrade thresholds.
     */
    public static int carryOverScore;
    /**
     * Sum of the multiplied round scores, ranked on the final end panel.
     */
    public static int gameTotalScore;
    public static String resultLine2;
    public static String resultLine3;
    /**
     * Round score multiplier per bonusTier as a percentage and as its label: tier 0 triples the
     * score, tier 4 halves it.
     */
    public static final int[] multiplierPercents;
    public static final String[] multiplierLabels;
    /**
     * Difficulty name for the end panel, and the position of its title sprite.
     */
    public static String levelTitleText;
    public static int titleX;
    public static int titleY;
    /**
     * Per GameFlow.languageIndex, text ids of the three end-panel lines; -1 puts levelTitleText in
     * that place.
     */
    public static final int[][] endingLineIds;
    public static final int[] lineOneTextIds;
    public static final int[] lineTwoTextIds;
    public static final byte[] textFlags;
    public static int lineOneY;
    public static int lineTwoY;
    /**
     * Page of the end panel in state 25: 0 to 4 on the final level, 5 for the bonus unlock page.
     */
    public static int endPanelPhase;
    public static String finalScoreText;
    public static String rankText;
    /**
     * Radii aim assist tries in order: the centre, the treble middle 2976 and the double middle
     * 4768.
     */
    public static final int[] assistRadii;
    /**
     * Point aim assist pulls towards; hitFound ends the search and hitSearchDone turns on the
     * pull.
     */
    public static int assistTargetX;
    public static int assistTargetY;
    public static boolean hitSearchDone;
    public static boolean hitFound;
    /**
     * Image ids for Gfx.requestImages; setupScreenLayout and states 25 and 26 rewrite its last
     * five entries for each screen.
     */
    public static short[] screenLayout;
    /**
     * Flags for sprite 8, chosen by the current variant or bonus mode.
     */
    public static byte[] screenTypeFlags;
    public static final byte[] menuFlags;
    /**
     * Height of the info box in state 14, rounded down to an even number.
     */
    public static final int infoBoxHeight;
    /**
     * x of the stage sprite in state 14, and y of the description text below the info box.
     */
    public static final int previewX;
    public static final int descriptionY;
    /**
     * Row of descriptionIds shown in state 14: level % 5, or 5 for levels 8 and 11.
     */
    public static int descriptionIndex;
    /**
     * Quit menu inside state 14: the back key sets menuOpening, update then builds the menu and
     * sets menuActive.
     */
    public static boolean menuActive;
    public static boolean menuOpening;
    /**
     * Dialog text ids 28 to 33 and their flags, one row per description.
     */
    public static int[][] descriptionIds;
    public static byte[][] descriptionFlags;
    /**
     * Height of the quick-play hint bar and the y of its text, centred in the bar drawn from y 32.
     */
    public static final int hintBarHeight;
    public static final int hintTextY;
    /**
     * Hint shown in quick play when timedBonus or forcePlay is on; hintText is refreshed every
     * hintDuration ticks.
     */
    public static int hintTimer;
    public static int hintDuration;
    public static boolean hintActive;
    public static int hintIndex;
    public static String hintText;
    /**
     * Round number text on the bonus game over screen.
     */
    public static String resultText;
    /**
     * Two seconds of ticks: the pause before the mode 5 targets are shown and while the mode 6
     * goal text is up.
     */
    public static int pauseDuration;
    /**
     * Mode 5 lives, starting at 3; a miss takes one.
     */
    public static int livesLeft;
    /**
     * Rounds reached in the bonus modes, shown in messages and on the game over screen; in mode 6
     * it also shortens the time limit.
     */
    public static int roundNumber;
    /**
     * Overlay text shown in state 2 once a bonus game is lost.
     */
    public static String subMessage;
    /**
     * State 30 flow: the first confirm sets exitRequested, update then builds the retry menu and
     * sets resultShown.
     */
    public static boolean resultShown;
    public static boolean exitRequested;
    /**
     * Rows of the bonus retry menu: row 0 restarts in state 10, row 1 goes to state 22.
     */
    public static short[][] retryGroups;
    /**
     * Mode 5 numbers to hit in order; the first round has three, each cleared round adds one, and
     * no number equals the one before it.
     */
    public static int[] targetSequence;
    public static int targetCount;
    /**
     * Mode 5 targets hit this round, which is also the index of the next target to hit.
     */
    public static int targetsHit;
    /**
     * Target the show in state 29 is pointing at, -1 before the first.
     */
    public static int currentTargetIndex;
    /**
     * When true, the next entry to state 29 adds a target and counts a new round.
     */
    public static boolean isSegmentRound;
    /**
     * Ticks between targets in the show, and the tick at which the next one appears.
     */
    public static int targetInterval;
    public static int nextTargetTick;
    /**
     * Mode 6 goal, drawn in state 1 from 61 to 180 among totals isFinishable accepts for three
     * darts, and the visit's running total towards it.
     */
    public static int checkoutGoal;
    public static int checkoutRunningTotal;
    /**
     * Mode 6: set when the goal was met, so the next visit draws a new goal and restarts the
     * clock; otherwise the same goal is tried again.
     */
    public static boolean isCheckoutCelebration;
    /**
     * Mode 6 clock: (64 - roundNumber) seconds per goal, counted in states 2 to 5.
     */
    public static int checkoutTimeLimit;
    public static int checkoutTimer;
    /**
     * Ticks the game-over overlay has been shown; while it is non-zero the player cannot aim.
     */
    public static int overlayTimer;
    /**
     * Goal text shown in state 2 at the start of a mode 6 visit.
     */
    public static String checkoutHint;
    /**
     * Minimum gameTotalScore for each rank, checked from lowest to highest.
     */
    public static final int[] rankThresholds;
    /**
     * Choices made before startGame copies them: level, opponent mode, whether to use the saved
     * name, and the quick-play opponent.
     */
    public static int pendingLevel;
    public static boolean pendingVsComputer;
    public static boolean useProfileName;
    public static int pendingStageSelect;
    /**
     * Five start colours, each paired with 0, expanded into ten-step fades in the static block.
     */
    public static final int[] fadeColorPairs;
    public static int[][] fadeColors;
    /**
     * Text lines built for state 14, state 27 and the result screens.
     */
    public static String[] menuInfoLines;
    public static String[] levelLabels;
    public static String[] introLines;
    public static String[] resultLines;
    public static String[] winnerLines;

    static {
        // Counts the ticks a dart needs to fall from the top of its arc onto the board
        animPosition = 0;
        // A dart thrown from 0 is at -1280k + 64k(k - 1) after k ticks: 0 again at k = 21 and
        // first positive at k = 22. The loop stops there with animDuration = 21, the tick count
        // after which state 4's >= test lands a dart.
        animVelocity = -1280;
        int index = -1;
        while (true) {
            animDuration = index;
            if (animPosition > 0) {
                break;
            }
            animPosition += animVelocity;
            animVelocity += 128;
            index = animDuration + 1;
        }

        // Aim units, 64 per pixel, so the outer double edge is 77 pixels from the centre.
        ringRadii = new int[] {320, 640, 2752, 3200, 4608, 4928};
        ringRadiiSquared = new int[ringRadii.length];
        for (int i = 0; i < ringRadii.length; i++) {
            ringRadiiSquared[i] = ringRadii[i] * ringRadii[i];
        }

        segmentOrder = new int[] {10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5, 20, 1, 18, 4, 13, 6};
        segmentVectors = new int[] {987, 156, 891, 453, 707, 707, 453, 891, 156, 987, -156, 987, -453, 891, -707,
                707, -891, 453, -987, 156, -987, -156, -891, -453, -707, -707, -453, -891, -156, -987, 156, -987, 453,
                -891, 707, -707, 891, -453, 987, -156};
        segmentAngles = new int[] {410, 77, 128, 461, 358, 0, 179, 230, 307, 26, 256, 333, 486, 282, 51, 205, 102,
                435, 154, 384};
        scoreValues = new int[] {60, 57, 54, 51, 50, 48, 45, 42, 40, 39, 38, 36, 34, 33, 32, 30, 27, 28, 26, 25, 24,
                22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
        bullThresholds = new int[] {50, 110, 170};
        checkoutValues = new int[][] {null, {109, 108, 106, 105, 103, 102, 99}, {169, 168, 166, 165, 163, 162, 159}};
        // Per-seat arrays sized for the two seats.
        lastDistances = new int[2];
        randomTargets = new int[3];
        legsWon = new int[2];
        throwsPerPlayer = new int[2];
        roundPoints = new int[2];
        roundBonus = new int[2];
        gradientColors = new int[][] {{67429, 7065086, 39423}, {6250848, 12829635, 16777215}};
        levelData = new int[][] {{32768, 1, 41, 1, 42, 1}, {32768, 1, 41, 1, 42, 1}, {32768, 1, 41, 1, 65, 1},
                {32768, 1, 41, 1, 66, 1, 67, 1}, {32768, 1, 41, 1, 68, 1, 69, 1}, {166, 1, 167, 1},
                {172, 1, 173, 1, 174, 1, 175, 1, 176, 1}};
        levelTextIds = new int[][] {{51, 41, 42}, {51, 41, 42}, {51, 41, 65}, {51, 41, 66, 67}, {51, 41, 68, 69},
                {166, 167}, {172, 173, 174, 175, 176}};
        slotColorIndex = new int[][] {{0, 1, 1, 1}, {1, 1, 1}, {1, 1, 1, 1, 0}};
        slotWidths = new int[5];
        slotTextX = new int[5];
        slotX = new int[5];
        playerHighlight = new boolean[2];
        messageLines = new String[3];
        // Half a second of ticks.
        messageFadeTicks = Main.ticksPerSecond / 2;
        resultNames = new String[2];
        resultLegs = new String[2];
        checkoutStreak = new int[2];
        playerStatusLabels = new String[2];
        menuIdsMain = new int[] {31, 32, 33, 34};
        menuIdsExtra = new int[] {41, 42, 43, 44};
        timeoutTicks = 3 * Main.ms_iMillisPerTick / 2;
        wheelSpriteSizes = new int[] {40, 24, 24, 24};
        aimSpriteSizes = new int[] {64, 68, 68, 68};
        aimSpriteTypes = new byte[] {-1, 6, 7, -1};
        bandSpeeds = new int[] {320, 295, 260};
        bandSprites = new int[] {47, 47, 69};
        bandFrameTicks = new int[] {5, 4, 5};
        bandFrameCounts = new int[] {4, 4, 2};
        bandParallax = new int[] {48, 34, 20};
        spriteFlags = new byte[] {-1, 8};
        menuEntryFlags = new byte[] {-1, 9};
        backdropSpeedTicks = 0;
        textBoxLayout = new int[1];
        textBoxAlign = new byte[1];
        playerNames = new String[2];
        playerAvatarOffsets = new int[][] {{62, 37}, {53, 28}, {56, 29}, {50, 22}, {28, 24}, {84, 25}, {66, 23},
                {56, 33}, {68, 34}, {53, 35}};
        stageInfo = new int[][] {{46, 1}, {48, 9}, {22, 8}, {36, 7}, {37, 6}, {37, 5}, {35, 4}, {42, 3}, {24, 2}};
        scrollLabels = new String[4];
        scrollLabelWidths = new int[4];
        // Per level: stage, smallest and largest launch depth, accuracy
        opponentTable = new int[][] {{1, 576, 1920, 1}, {2, 512, 1792, 30}, {3, 448, 1664, 30}, {4, 384, 1280, 30},
                {5, 320, 1216, 99}, {6, 320, 1152, 99}, {7, 256, 1088, 30}, {8, 256, 1024, 60}, {0, 192, 960, 99},
                {3, 192, 832, 1}, {6, 128, 768, 50}, {0, 64, 576, 99}, {2, 512, 1792, 30}, {3, 448, 1664, 30},
                {5, 384, 1536, 99}, {6, 320, 1280, 30}, {7, 256, 1152, 30}, {8, 256, 1024, 60}, {0, 192, 960, 99},
                {3, 192, 768, 1}, {0, 64, 576, 99}};
        // Start velocity, acceleration and depth of the aiming circle
        launchTable = new int[][] {{832, -108, 960}, {640, -96, 960}, {640, -106, 960}, {512, -42, 960},
                {384, -64, 960}};
        // Read once when the class initialises, from sprite 24's data.
        scoreRowOffset = Gfx.spriteInfo[24][6] - 26;
        landedDartX = new int[3];
        landedDartY = new int[3];
        landedDartFrame = new int[3];
        spriteFlags2 = new byte[] {-1, 0, 1, 2};
        resumeMenuItems = new short[] {55};
        helpMenuItems = new short[] {58};
        soundMenuItems = new short[] {16, 52, 53, 54};
        musicMenuItems = new short[] {13, 12};
        quitMenuItems = new short[] {56};
        menuGroups = new short[6][];
        quitConfirmGroups = new short[][] {{40}, {39}};
        helpTextIds = new int[][] {{150}, {150}, {151}, {152}, {153}, {155}, {156}, {154}};
        helpTextFlags = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        resultLineHeight = Gfx.fontHeights[1] - 2;
        bonusMultipliers = new int[] {2, 5, 10, 500, 1000, -300};
        bonusLabels = new String[5];
        carryOverScore = 0;
        gameTotalScore = 0;
        multiplierPercents = new int[] {300, 200, 150, 100, 50};
        multiplierLabels = new String[] {" x 3", " x 2", " x 1.5", " x 1", " x 0.5"};
        endingLineIds = new int[][] {{109, -1, 110}, {109, -1, 110}, {109, 110, -1}, {109, -1, 110}, {109, -1, 110}};
        lineOneTextIds = new int[] {37};
        lineTwoTextIds = new int[] {144};
        textFlags = new byte[] {0};
        // Shift binds more loosely than +, so these are the midpoints (2752 + 3200) / 2 = 2976 and
        // (4608 + 4928) / 2 = 4768.
        assistRadii = new int[] {0, ringRadii[2] + ringRadii[3] >> 1, ringRadii[4] + ringRadii[5] >> 1};
        screenLayout = new short[] {6, 1, 23, 2, 5, 8, 25, 4, 18, 21, 39, 20, 22, 27, -1, -1, -1, -1, -1};
        menuFlags = new byte[] {-1, -1};
        // Halving and doubling rounds down to an even height: if 129 - softKeyHeight - 1 is 101,
        // the box is 100 high.
        infoBoxHeight = (129 - GameFlow.softKeyHeight - 1) / 2 * 2;
        previewX = 240 - Gfx.spriteInfo[31][3] / 4;
        descriptionY = 191 + Gfx.fontHeights[1];
        descriptionIds = new int[6][1];
        descriptionFlags = new byte[6][1];
        // Row i shows dialog text 28 + i.
        for (int i = 0; i < descriptionIds.length; i++) {
            descriptionIds[i][0] = 28 + i;
        }
        for (int i = 0; i < descriptionFlags.length; i++) {
            descriptionFlags[i][0] = 0;
        }
        hintBarHeight = Gfx.fontHeights[1] + 2;
        hintTextY = 33 + hintBarHeight / 2;
        retryGroups = new short[][] {{39}, {40}};
        targetSequence = new int[20];
        rankThresholds = new int[] {0, 330000, 370000, 410000, 450000};
        fadeColorPairs = new int[] {13635086, 0, 4210848, 0, 1609752, 0, 10518528, 0, 7368816, 0};
        fadeColors = new int[5][10];
        for (int i = 0; i < 5; i++) {
            // Channels are interpolated separately so one cannot borrow into another.
            int startColor = fadeColorPairs[i * 2];
            int endColor = fadeColorPairs[i * 2 + 1];
            for (int step = 0; step < 10; step++) {
                // Each channel moves step / 10 of the way from start to end. With an end of 0, a
                // channel of 200 gives 200, 180, 160 and so on; step 3 gives 200 + (-600) / 10 =
                // 140.
                fadeColors[i][step] = ((startColor >> 16) + ((endColor >> 16) - (startColor >> 16)) * step / 10 << 16)
                        + ((startColor >> 8 & 0xff) + ((endColor >> 8 & 0xff) - (startColor >> 8 & 0xff)) * step / 10 << 8)
                        + ((startColor & 0xff) + ((endColor & 0xff) - (startColor & 0xff)) * step / 10);
            }
        }
        menuInfoLines = new String[4];
        levelLabels = new String[4];
        introLines = new String[3];
        resultLines = new String[4];
        winnerLines = new String[2];
    }

    /**
     * Only records the wish; update enters the state on its next call, so code after the call
     * still runs in the old state.
     */
    private static void requestState(int state)
    {
        requestedState = state;
        stateChangeRequested = true;
    }

    /**
     * Copies the pending menu choices, sets names, pulse settings, options and the cached view,
     * then enters loading state 26 directly. Must run before update, paint or handleInput are used
     * for a match.
     */
    public static void startGame()
    {
        level = pendingLevel;
        pendingStage = pendingStageSelect;
        // The second seat is computer-controlled whenever vsComputer is set, as isPlayerTurn
        // shows. Otherwise both seats take input.
        vsComputer = pendingVsComputer || level >= 0;
        isQuickPlay = level < 0 ? 1 : 0;
        // Career play always uses gameMode 0; quick play takes the mode chosen in GameFlow.
        gameMode = isQuickPlay == 0 ? 0 : GameFlow.selectedGameMode;
        isBonusMode = gameMode == 5 || gameMode == 6;
        // Legs to win: the quick-play choice, or 5 in career play.
        targetScore = level < 0 ? GameFlow.selectedLegs : 5;

        // Against the computer the human's name comes from the profile or the entered text in
        // career play, or text 95 in quick play, and the computer seat is named from stageIndex.
        // Two humans get text 95 with 1 and 2.
        if (vsComputer) {
            if (isQuickPlay == 0) {
                playerNames[0] = useProfileName ? GameFlow.profileName : GameFlow.enteredName.trim();
            }
            else {
                playerNames[0] = Main.texts[95];
            }
            playerNames[1] = Main.extraTexts[29 + stageIndex];
        }
        else {
            playerNames[0] = Main.texts[95] + " 1";
            playerNames[1] = Main.texts[95] + " 2";
        }

        Main.setDelay(30);
        // Seeded from the clock so each match draws different targets, goals and landings.
        Engine.random.setSeed(System.currentTimeMillis());

        // Both seats start with launchTable row 0.
        zBase = launchTable[0][0];
        launchAcceleration = launchTable[0][1];
        launchDepth = launchTable[0][2];
        altLaunchBase = launchTable[0][0];
        altLaunchAcceleration = launchTable[0][1];
        altLaunchDepth = launchTable[0][2];

        // Runs update state 3's step (add acceleration, then velocity) until the velocity is no
        // longer positive. Row 0 passes 960, 1684, 2300, 2808, 3208, 3500, 3684, 3760 and stops at
        // 3728, the first depth reached with a non-positive velocity.
        int accel = zBase;
        int depth = launchDepth;
        while (true) {
            computedDepth = depth;
            if (accel <= 0) {
                break;
            }
            accel += launchAcceleration;
            depth = computedDepth + accel;
        }

        altComputedDepth = computedDepth;
        // Row 3 reaches the largest depth of all rows by the same loop, 3794, so it sizes the
        // cached view that must hold any pulse timedBonus may pick.
        int accel2 = launchTable[3][0];
        int depth2 = launchTable[3][2];
        while (true) {
            imageSize = depth2;
            if (accel2 <= 0) {
                break;
            }
            accel2 += launchTable[3][1];
            depth2 = imageSize + accel2;
        }

        // Adds the largest depthOffset, 1280, converts to pixels and doubles for a diameter with a
        // margin: (3794 + 1280) * 100 / 6400 = 79, so imageSize = 169 and halfImageSize = 84.
        imageSize = (imageSize + 1280) * 100 / 6400 * 2 + 11;
        halfImageSize = imageSize / 2;
        // The two options only apply to quick play; career play clears them.
        if (isQuickPlay == 1) {
            timedBonus = GameFlow.optionChecked[0];
            forcePlay = GameFlow.optionChecked[2];
        }
        else {
            forcePlay = false;
            timedBonus = false;
        }

        isThrowing = true;
        lineHeight = 6 + Gfx.fontHeights[0];
        halfLineHeight = lineHeight / 2;

        // The cached view is created once and kept for later matches.
        if (frameImage == null) {
            frameImage = Image.createImage(imageSize, imageSize);
            frameGraphics = frameImage.getGraphics();
        }

        stateChangeRequested = false;
        enterState(26);
    }

    private static void setBoardPoint(int segment, int radius)
    {
        // Wedge s is centred (s + 1) * 512 / 20 steps around. Wedge 0 is at 25, about 18 degrees,
        // and wedge 19 wraps to 0. The result is an aim-unit position at the given radius.
        int phase = (segment + 1) * 512 / 20 % 512;

        // During the throw for the bull the computer's point is pulled in to a quarter of the
        // radius.
        int p = radius;
        if (isThrowOff && !isPlayerTurn()) {
            p /= 4;
        }

        // Gfx.sinTable has 512 steps per turn with 1 << 14 as one, read 128 steps later for the
        // cosine. Wedge 4 gives phase 128, so the point is (0, radius), straight below the centre.
        boardPointX = Gfx.sinTable[(128 + phase) % 512] * p >> 14;
        boardPointY = Gfx.sinTable[phase % 512] * p >> 14;
    }

    /**
     * Fills the last five entries of screenLayout for the current screen, asks Gfx to load those
     * images, sets sprite flags and loads them. useAlt puts sprite 12 in the last entry; otherwise
     * it holds the opponent's sprite, or -1 when GameFlow.gameType is 2.
     */
    private static void setupScreenLayout(boolean useAlt)
    {
        short value;
        if (useAlt) {
            value = 12;
        }
        else {
            value = GameFlow.gameType == 2 ? (short) -1 : Gfx.spriteInfo[31 + stageIndex][0];
        }

        screenLayout[screenLayout.length - 1] = value;
        screenTypeFlags = new byte[] {
            -1, (byte) (variant != 8 && variant != 11 ? 3 : 4)
        };

        // Career screens add the difficulty scenery and its flags; quick play leaves those entries
        // as they are.
        if (isQuickPlay == 0) {
            screenLayout[screenLayout.length - 4] = (short) wheelSpriteSizes[difficultyIndex];
            screenLayout[screenLayout.length - 5] = (short) (difficultyIndex == 0 ? 41 : -1);
            screenLayout[screenLayout.length - 2] = Gfx.spriteInfo[41 + difficultyIndex][0];
        }

        // Picks image 28 for career play and 29 for quick play.
        screenLayout[screenLayout.length - 3] = (short) (isQuickPlay == 0 ? 28 : 29);
        Gfx.requestImages(screenLayout);
        if (isQuickPlay == 0) {
            if (difficultyIndex != 0) {
                Gfx.setSpriteFlags(wheelSpriteSizes[difficultyIndex], new byte[] {
                    aimSpriteTypes[difficultyIndex]
                });
            }
            Gfx.setSpriteFlags(18, spriteFlags);
            Gfx.setSpriteFlags(25, menuEntryFlags);
        }

        if (isQuickPlay == 0) {
            Gfx.setSpriteFlags(28, new byte[] {
                spriteFlags2[difficultyIndex]
            });
        }

        Gfx.setSpriteFlags(6, menuFlags);
        Gfx.setSpriteFlags(8, screenTypeFlags);
        Gfx.loadImages();
    }

    /**
     * Switches to stateId and runs its one-time setup. Many cases end with requestState, which
     * takes effect on the next update, so chains such as 10 to 18 or 0 to 1 to 2 pass through in
     * consecutive ticks.
     */
    private static void enterState(int stateId)
    {
        try {
            // Raised for the whole setup so update, paint and handleInput return while it runs;
            // lowered again after stateTicks is reset.
            reentrancyDepth++;
            previousState = currentState;
            currentState = stateId;
            requestedState = stateId;
            stateFrames = 0;
            stateChangeRequested = false;
            switch (stateId) {
                // Starts a leg: the starting seat alternates, per-leg counters are cleared and the
                // mode's scores reset, then state 1 begins the first visit.
                case 0: {
                    Engine.reset();
                    hasLegStarted = true;
                    // State 10 leaves it at 1, so the first leg, or its throw for the bull, starts
                    // with seat 0; the throw then sets it to the winner, and the next leg's flip
                    // gives the other seat the start.
                    nextTurnPlayer = 1 - nextTurnPlayer;
                    throwsPerPlayer[1] = 0;
                    throwsPerPlayer[0] = 0;
                    turnPlayer = nextTurnPlayer;
                    aimScrollY = 0;
                    aimScrollX = 0;
                    roundIndex++;
                    turnCounter = 0;
                    checkoutStreak[1] = 0;
                    checkoutStreak[0] = 0;
                    buildMessageBar(null, 0, 1);
                    messageFlashing = false;
                    messageSkippable = false;
                    messageVisible = false;
                    initRoundScores();
                    requestState(1);
                    isConfirmPending = false;
                    isRoundStarted = true;
                    canThrow = true;
                    if (GameFlow.gameType == 2 && messageVisible) {
                        showMessage("", null, null, false, false, Main.ticksPerSecond);
                    }
                    break;
                }
                // Starts a visit: three darts, aim at the centre, then per-mode preparation and
                // the seat's pulse settings.
                case 1: {
                    dartsRemaining = 3;
                    landedDartCount = 0;
                    aimY = 0;
                    aimX = 0;
                    consecutiveHits = 0;
                    canThrow = true;
                    depthOffset = 0;

                    // The first visit after the throw for the bull turns on turnCounter counting.
                    if (!isThrowOff) {
                        isTwoLegMode = true;
                    }
                    if (gameMode == 0 || gameMode == 1) {
                        leadingRemaining = slotValues[2][turnPlayer];
                    }
                    else if (gameMode == 3) {
                        roundBase = slotValues[3][turnPlayer];
                        roundPoints[turnPlayer]++;
                        slotValues[2][turnPlayer]++;
                        drawScoreSlot(2, turnPlayer, null, slotValues[2][turnPlayer] + 1);
                    }
                    else if (gameMode == 4) {
                        // Mode 4 draws three different targets for the visit; during the throw for
                        // the bull there are none.
                        if (isThrowOff) {
                            randomTargetText = null;
                        }
                        else {
                            randomTargets[0] = Math.abs(Engine.random.nextInt()) % 20 + 1;
                            // Each redraw repeats until the number differs from those already
                            // drawn.
                            do {
                                randomTargets[1] = Math.abs(Engine.random.nextInt()) % 20 + 1;
                            } while (randomTargets[0] == randomTargets[1]);
                            do {
                                randomTargets[2] = Math.abs(Engine.random.nextInt()) % 20 + 1;
                            } while (randomTargets[0] == randomTargets[2] || randomTargets[1] == randomTargets[2]);
                            randomTargetText = Main.texts[70] + randomTargets[0] + " - " + randomTargets[1] + " - "
                                    + randomTargets[2];
                        }

                        // Both seats show the round number turnCounter / 2 + 1, a round being one
                        // visit by each seat.
                        slotValues[2][0] = turnCounter / 2 + 1;
                        slotValues[2][1] = turnCounter / 2 + 1;
                        for (int p = 0; p < 2; p++) {
                            drawScoreSlot(2, p, null, turnCounter / 2 + 1);
                        }
                    }
                    else if (gameMode == 6) {
                        // Mode 6 draws a new goal only after a success or at the start; the loop
                        // redraws until isFinishable accepts it with three darts, so 169 and
                        // anything above 170 are skipped.
                        checkoutRunningTotal = 0;
                        if (isCheckoutCelebration) {
                            do {
                                checkoutGoal = 61 + Math.abs(Engine.random.nextInt() % 120);
                            } while (!isFinishable(checkoutGoal, 3));
                            slotValues[4][0] = checkoutGoal;
                            drawScoreSlot(4, 0, null, checkoutGoal);
                            checkoutHint = Main.texts[137] + checkoutGoal;
                            // The first goal gets 64 seconds, and each cleared goal shortens the
                            // next limit by a second.
                            checkoutTimeLimit = (64 - roundNumber) * Main.ticksPerSecond;
                            checkoutTimer = 0;
                            roundNumber++;
                        }
                        showMessage(Main.texts[164] + roundNumber, null, null, false, isCheckoutCelebration,
                                1000 * Main.ticksPerSecond);
                        isCheckoutCelebration = false;
                        // Clears the three dart slots and the total for the new visit.
                        slotValues[3][0] = 0;
                        drawScoreSlot(0, 0, "", 1);
                        drawScoreSlot(1, 0, "", 1);
                        drawScoreSlot(2, 0, "", 1);
                        drawScoreSlot(3, 0, null, 0);
                    }

                    // During the throw for the bull seat 1's count of darts on the board becomes
                    // 1, not 0, so the dart seat 0 threw, still in slot 0, stays drawn and the new
                    // one goes into slot 1.
                    if (isThrowOff && turnPlayer == 1) {
                        dartsRemaining--;
                        landedDartCount++;
                    }

                    // Picks the pulse settings of the seat about to throw.
                    if (turnPlayer == 0) {
                        zTarget = launchDepth;
                        zPeak = computedDepth;
                        zStartVelocity = zBase;
                        zAcceleration = launchAcceleration;
                    }
                    else {
                        zTarget = altLaunchDepth;
                        zPeak = altComputedDepth;
                        zStartVelocity = altLaunchBase;
                        zAcceleration = altLaunchAcceleration;
                    }

                    // Mode 5 first shows the targets in state 29.
                    if (gameMode == 5) {
                        requestState(29);
                        break;
                    }
                    requestState(2);
                    break;
                }
                // Aiming: clears the aim assist, starts the force-play clock unless coming back
                // from the power phase, and lets the computer choose its aim.
                case 2: {
                    hitFound = false;
                    hitSearchDone = false;
                    // Mode 5 never uses darts up: the count is refilled for every throw.
                    if (gameMode == 5) {
                        landedDartCount = 0;
                        dartsRemaining = 3;
                    }
                    if (previousState != 3) {
                        throwCount = 0;
                        depthOffset = 0;
                        flyTimeLimit = 5 * Main.ticksPerSecond;
                        flyTimer = 0;
                    }

                    // The targets message lasts far longer than a visit, so it stays until another
                    // message replaces it.
                    if (gameMode == 4 && randomTargetText != null) {
                        showMessage(randomTargetText, null, null, false, false, 10000 * Main.ticksPerSecond);
                    }

                    // chooseAiThrow sets aimX and aimY. A computer seat that has already thrown in
                    // the visit goes straight on to the power phase; on its first dart update
                    // waits a second. -1 means it chose state 19 instead.
                    if (!isPlayerTurn() && chooseAiThrow() != -1 && dartsRemaining != 3) {
                        requestState(3);
                    }
                    break;
                }
                // Player: the view around the aim is cached and the pulse starts. Computer: a
                // random spread is drawn from its opponentTable row and the dart is released at
                // once.
                case 3: {
                    if (isPlayerTurn()) {
                        aimVelY = 0;
                        aimVelX = 0;
                        // Same camera easing as paint, applied once more so the cached view
                        // matches where paint will place it.
                        int scaleX = aimX * 100 / 6400;
                        int scaleY = aimY * 100 / 6400;
                        aimScrollX = (aimScrollX + scaleX / 3) / 2;
                        aimScrollY = (aimScrollY + scaleY / 3) / 2;
                        int drawX = 120 - aimScrollX + scaleX;
                        int drawY = centerY - aimScrollY + scaleY;
                        // Pre-render the board around the aim point for the zoomed view
                        savedGraphics = Gfx.currentGraphics;
                        Gfx.currentGraphics = frameGraphics;
                        drawBoard(drawX - halfImageSize, drawY - halfImageSize);
                        Gfx.currentGraphics = savedGraphics;
                        if (timedBonus) {
                            int pick = Math.abs(Engine.random.nextInt() % launchTable.length);
                            zVelocity = launchTable[pick][0];
                            zAcceleration = launchTable[pick][1];
                            dartDepth = launchTable[pick][2];
                        }
                        else {
                            zVelocity = zStartVelocity;
                            dartDepth = zTarget;
                        }
                        break;
                    }
                    // Career levels use rows 0 to 11, and quick play uses rows 12 onwards by the
                    // opponent picked in GameFlow.cursorPos.
                    int low = opponentTable[isQuickPlay == 0 ? level : 12 + GameFlow.cursorPos][1];
                    int high = opponentTable[isQuickPlay == 0 ? level : 12 + GameFlow.cursorPos][2];
                    // Spread from low up to high - 1: career level 0 gives 576..1919 units, about
                    // 30 pixels at most, and level 11 gives 64..575, about 9 pixels.
                    dartDepth = low + Math.abs(Engine.random.nextInt() % (high - low));
                    pickDartLanding();
                    requestState(4);
                    break;
                }
                // Dart released: counts it, starts the flight from the landing y, scores the
                // landing and, for a human in career play, adds points and bonuses.
                case 4: {
                    int busted = 0;
                    if (!isThrowOff) {
                        throwsPerPlayer[turnPlayer]++;
                    }
                    animVelocity = -1280;
                    animPosition = throwTargetY;
                    animStepX = 0;
                    animTicks = 0;
                    if (gameMode != 5) {
                        dartsRemaining--;
                    }
                    // A perfect throw gets a random spark angle.
                    if (throwPower == 1) {
                        animPhase = Math.abs(Engine.random.nextInt() % 512);
                        Engine.refresh();
                    }
                    // scoreAt runs twice; each call also records the seat's distance for the throw
                    // for the bull.
                    lastDartScore = scoreAt(throwTargetX, throwTargetY) & 0xff;
                    lastDartFlags = scoreAt(throwTargetX, throwTargetY) & 0xf00;
                    // Career points for the human's darts: the dart's score first, then a bust
                    // check with the same rules as processThrowResult; only darts that do not bust
                    // earn bonuses.
                    if (isQuickPlay == 0 && isPlayerTurn() && !isThrowOff) {
                        roundScore += lastDartScore;
                        int remaining;
                        if ((remaining = slotValues[2][turnPlayer] - lastDartScore) < 0 || remaining == 1
                                || remaining == 0 && (lastDartFlags & 0x100) == 0) {
                            busted = 1;
                        }

                        if (busted == 0) {
                            int bonusCount = 0;
                            String bonusText1 = null;
                            String bonusText2 = null;
                            // Streak bonus: with k perfect throws in a row the dart earns score
                            // times bonusMultipliers[k - 1] extra, so a second perfect 60 in a row
                            // adds 60 + 60 * 5 = 360.
                            consecutiveHits = throwPower == 1 ? consecutiveHits + 1 : 0;
                            if (consecutiveHits > 0) {
                                bonusText1 = bonusLabels[consecutiveHits - 1] + lastDartScore + "x"
                                        + bonusMultipliers[consecutiveHits - 1];
                                bonusCount++;
                                roundScore += lastDartScore * bonusMultipliers[consecutiveHits - 1];
                            }

                            // The last dart of a visit that took 150 or more off the remainder
                            // earns 1000; 501 down to 351 qualifies.
                            if (dartsRemaining == 0 && leadingRemaining - remaining >= 150) {
                                if (bonusCount == 0) {
                                    bonusText1 = bonusLabels[4];
                                }
                                else {
                                    bonusText2 = bonusLabels[4];
                                }
                                bonusCount++;
                                roundScore += bonusMultipliers[4];
                            }

                            // One or two bonus lines; skippable holds state 5 until the message
                            // has run.
                            if (bonusCount > 0) {
                                showMessage(bonusText1, bonusText2, null, true, true, Main.ticksPerSecond * 3 / 2);
                            }
                        }
                    }

                    if (GameFlow.gameType == 2 && messageVisible) {
                        showMessage("", null, null, false, false, Main.ticksPerSecond);
                    }
                    if (throwPower == 1) {
                        Effects.spawnEffect(2, 1);
                        Effects.playSfx(2);
                        Main.triggerFeedback();
                        break;
                    }
                    Effects.spawnEffect(3, 1);
                    Effects.playSfx(3);
                    Main.triggerFeedback();
                    break;
                }
                // The dart has landed: store it in pixels with the seat as frame, sort it into
                // place and score it.
                case 5:
                    landedDartX[landedDartCount] = throwTargetX * 100 / 6400;
                    landedDartY[landedDartCount] = throwTargetY * 100 / 6400 + scoreRowOffset;
                    landedDartFrame[landedDartCount] = turnPlayer;
                    landedSpotX = landedDartX[landedDartCount];
                    landedSpotY = landedDartY[landedDartCount];
                    // Keep the landed darts sorted by height for drawing
                    for (int i = landedDartCount - 1; i >= 0; i--) {
                        if (landedDartY[i] > landedDartY[i + 1]) {
                            int tmpY = landedDartY[i];
                            landedDartY[i] = landedDartY[i + 1];
                            landedDartY[i + 1] = tmpY;
                            int tmpX = landedDartX[i];
                            landedDartX[i] = landedDartX[i + 1];
                            landedDartX[i + 1] = tmpX;
                            int tmpF = landedDartFrame[i];
                            landedDartFrame[i] = landedDartFrame[i + 1];
                            landedDartFrame[i + 1] = tmpF;
                        }
                    }
                    landedDartCount++;
                    processThrowResult();
                    break;
                // Career intro for the level: loads the difficulty screen, builds the intro texts
                // and the opponent's dialog box, and starts the slide with the banner off to the
                // right.
                case 8:
                    Engine.reset();
                    difficultyIndex = level / 3;
                    setupScreenLayout(false);
                    buildMessageBar("phil taylor's power darts", 1, 0);
                    spriteWidth = Gfx.sprites[menuIdsMain[level / 3]][0].getWidth();
                    spriteHeight = Gfx.sprites[menuIdsMain[level / 3]][0].getHeight();
                    variant = level % 3;
                    hasSliding = true;
                    slideOffset = 256;
                    slideSpeed2 = 256;
                    slideSpeed = 256;
                    backdropOffset = 0;
                    backdropDirection = true;
                    introLines[0] = Main.texts[123 + difficultyIndex * 2];
                    introLines[1] = Main.texts[124 + difficultyIndex * 2];
                    introLines[2] = Main.texts[47 + variant];
                    buildTextBox(stageIndex, Main.dialogTexts, 242, 0);
                    statusLineY = 273;
                    Effects.spawnEffect(1, 1);
                    break;
                // Opponent card: builds the scrolling labels and their loop width, and places the
                // three stat lines.
                case 9:
                    scrollLabels[0] = Main.texts[33] + stageInfo[stageIndex][0];
                    scrollLabels[1] = Main.texts[34] + Main.extraTexts[2 + stageIndex * 3 + 1];
                    scrollLabels[2] = Main.texts[35] + Main.texts[79 + stageIndex];
                    scrollLabels[3] = Main.texts[36] + stageInfo[stageIndex][1];
                    scrollLoopWidth = 0;
                    for (int i = 0; i < scrollLabels.length; i++) {
                        scrollLabelWidths[i] = Gfx.textWidth(1, scrollLabels[i], 0) + 20;
                        scrollLoopWidth += scrollLabelWidths[i];
                    }

                    scrollOffset = 0;
                    hasSliding = true;
                    slideSpeed2 = 256;
                    slideSpeed = 256;
                    slideOffset = 0;
                    statsY = 94 + Gfx.fontOffsets[0] + (132 - 3 * Gfx.fontHeights[0]) / 2;
                    statsBaseX = 60;
                    for (int i = 0; i < 3; i++) {
                        int labelW = Gfx.textWidth(0, Main.extraTexts[2 + stageIndex * 3 + i], 0);
                        // statsBaseX is the centre of the stat lines; starting at 60 it moves
                        // right until half the widest line plus 10 fits on screen.
                        if (10 + labelW / 2 > statsBaseX) {
                            statsBaseX = 10 + labelW / 2;
                        }
                    }

                    messageY = (94 - messageImageHeight + Gfx.fontOffsets[0]) / 2;
                    break;
                // Match setup: clears legs, scores and bonus counters, prepares the bonus modes,
                // portraits, labels, message bar and scoreboard, then shows the help screen.
                case 10: {
                    Engine.reset();
                    roundIndex = -1;
                    nextTurnPlayer = 1;
                    aimScrollY = 0;
                    aimScrollX = 0;
                    aimY = 0;
                    aimX = 0;
                    consecutiveHits = 0;
                    landedDartCount = 0;
                    legsWon[1] = 0;
                    legsWon[0] = 0;
                    isTwoLegMode = gameMode == 3;
                    isConfirmPending = false;
                    hasLegStarted = false;
                    lastRoundScore = 0;
                    roundScore = 0;
                    roundScoreText = String.valueOf(roundScore);
                    pauseDuration = Main.ticksPerSecond * 2;
                    subMessage = null;
                    bonusTier = 0;
                    if (gameMode == 5) {
                        isSegmentRound = true;
                        targetCount = 0;
                        targetsHit = 0;
                        livesLeft = 3;
                        roundNumber = 0;
                        overlayTimer = 0;
                    }
                    else if (gameMode == 6) {
                        isCheckoutCelebration = true;
                        roundNumber = 0;
                        overlayTimer = 0;
                    }

                    // Coming from the quick-play intro, the layout is loaded again without the
                    // alternate sprite.
                    if (previousState == 28) {
                        setupScreenLayout(false);
                    }
                    if (vsComputer) {
                        playerNames[1] = Main.extraTexts[29 + stageIndex];
                    }
                    // The player's portrait is drawn once and kept; the opponent's is redrawn
                    // every match because stageIndex can change.
                    if (thumbImage == null) {
                        thumbImage = Image.createImage(60, 60);
                        thumbGraphics = thumbImage.getGraphics();
                        thumbGraphics.setColor(128);
                        thumbGraphics.fillRect(0, 0, 60, 60);
                        thumbGraphics.drawImage(Gfx.sprites[39][0],
                                30 - Gfx.spriteInfo[40][1] - playerAvatarOffsets[9][0],
                                30 - Gfx.spriteInfo[40][2] - playerAvatarOffsets[9][1], 0);
                        thumbGraphics.setColor(10526975);
                        thumbGraphics.drawRect(0, 0, 59, 59);
                    }
                    if (vsComputer) {
                        if (previewImage == null) {
                            previewImage = Image.createImage(60, 60);
                            previewGraphics = previewImage.getGraphics();
                        }
                        previewGraphics.setColor(128);
                        previewGraphics.fillRect(0, 0, 60, 60);
                        previewGraphics.drawImage(Gfx.sprites[Gfx.spriteInfo[31 + stageIndex][0]][0],
                                30 - Gfx.spriteInfo[31 + stageIndex][1] - playerAvatarOffsets[stageIndex][0],
                                30 - Gfx.spriteInfo[31 + stageIndex][2] - playerAvatarOffsets[stageIndex][1], 0);
                        previewGraphics.setColor(10526975);
                        previewGraphics.drawRect(0, 0, 59, 59);
                    }

                    if (isQuickPlay == 0) {
                        for (int i = 0; i < 3; i++) {
                            bonusLabels[i] = Main.texts[104];
                        }

                        bonusLabels[3] = Main.texts[105] + bonusMultipliers[3];
                        bonusLabels[4] = Main.texts[106] + bonusMultipliers[4];
                    }

                    if (gameMode == 0 || gameMode == 1) {
                        playerStatusLabels[0] = playerNames[0] + " " + Main.texts[78];
                        playerStatusLabels[1] = playerNames[1] + " " + Main.texts[78];
                    }

                    buildMessageBar(null, 0, 1);
                    buildScoreboard();
                    // The board centre sits midway in the space above the scoreboard and message
                    // bar.
                    centerY = (320 - panelHeight - messageImageHeight) / 2;
                    requestState(18);
                    break;
                }
                // 180 celebration: resets the circling sprites and extends the seat's run.
                case 11:
                    idleStartMillis = -1L;
                    slideSpeed2 = 256;
                    slideSpeed = 256;
                    backdropOffset = 0;
                    spinAngle = 0;
                    spinRadius = 200;
                    checkoutStreak[turnPlayer]++;
                    break;
                // After a throw: another dart if the visit goes on, else the next visit (changing
                // seats outside bonus modes), else a new leg.
                case 12:
                    if (dartsRemaining > 0 && canThrow) {
                        requestState(2);
                        break;
                    }
                    if (isRoundStarted) {
                        if (!isBonusMode) {
                            turnPlayer = 1 - turnPlayer;
                            if (isTwoLegMode) {
                                turnCounter++;
                            }
                        }
                        requestState(1);
                        break;
                    }
                    requestState(0);
                    break;
                // Leg result. In career play a leg won by seat 1 lowers the round score
                // multiplier.
                case 13:
                    if (isQuickPlay == 0 && lastWinner != 0) {
                        bonusTier++;
                    }
                    slideSpeed2 = 256;
                    slideSpeed = 256;
                    backdropOffset = 0;
                    rowInnerHeight = 8 + Gfx.fontHeights[0];
                    rowsTopY = 310 - 2 * rowInnerHeight - 64;
                    rowsTextY = rowsTopY + 4 + Gfx.fontOffsets[0];
                    rowSpacing = rowInnerHeight + 10;
                    labelX = (94 - messageImageHeight - (2 * Gfx.fontHeights[0] + 6)) / 2;
                    labelWidth = Gfx.textWidth(0, playerNames[0], 0);
                    labelWidth = Math.max(labelWidth, Gfx.textWidth(0, playerNames[1], 0));
                    // Half of the longer name plus four wide characters: the distance of names and
                    // leg counts from the centre line.
                    labelWidth = (labelWidth + Gfx.textWidth(0, "WWWW", 0)) / 2;
                    resultLegs[0] = String.valueOf(legsWon[0]);
                    resultLegs[1] = String.valueOf(legsWon[1]);
                    resultNames[0] = playerNames[0];
                    resultNames[1] = playerNames[1];
                    winnerLines[0] = resultNames[lastWinner];
                    // Text 90 when this leg decided the match, 89 otherwise.
                    winnerLines[1] = Main.texts[legsWon[lastWinner] == targetScore ? 90 : 89];
                    Effects.spawnEffect(4, 100);
                    break;
                // Career menu for the level: sets difficulty and opponent, saves progress from
                // level 1 on, and builds the info lines.
                case 14:
                    Effects.stopAll();
                    difficultyIndex = level / 3;
                    variant = level % 3;
                    stageIndex = opponentTable[level][0];
                    if (level != 0) {
                        GameFlow.hasSave = true;
                        GameFlow.savedLevel = level;
                        GameFlow.profileName = playerNames[0];
                        Main.saveProgress();
                    }
                    menuActive = false;
                    menuOpening = false;
                    descriptionIndex = level != 8 && level != 11 ? level % 5 : 5;
                    menuInfoLines[0] = Main.texts[101] + " " + String.valueOf(carryOverScore);
                    menuInfoLines[1] = Main.texts[123 + difficultyIndex * 2];
                    menuInfoLines[2] = Main.texts[124 + difficultyIndex * 2];
                    menuInfoLines[3] = Main.texts[47 + variant];
                    setupScreenLayout(true);
                    break;
                // Pause menu: groups are added in order and each index records the row its group
                // got; music is present only with Engine.hasExtraOption.
                case 15: {
                    musicItemIndex = -1;
                    soundItemIndex = -1;
                    int count = 0;
                    resumeItemIndex = count;
                    menuGroups[count++] = resumeMenuItems;
                    helpItemIndex = count;
                    menuGroups[count++] = helpMenuItems;
                    soundItemIndex = count;
                    menuGroups[count++] = soundMenuItems;
                    if (Engine.hasExtraOption) {
                        musicItemIndex = count;
                        menuGroups[count++] = musicMenuItems;
                    }
                    quitItemIndex = count;
                    menuGroups[count++] = quitMenuItems;
                    setupMenu(menuGroups, count, 59);
                    Menu.setValue(soundItemIndex, Effects.level);
                    if (Engine.hasExtraOption) {
                        Menu.setValue(musicItemIndex, Engine.musicOn ? 1 : 0);
                    }

                    // Coming back from the quit confirmation highlights Quit; coming back from
                    // help highlights Help.
                    if (previousState == 16) {
                        Menu.selected = (byte) quitItemIndex;
                        break;
                    }
                    if (previousState == 18) {
                        Menu.selected = (byte) helpItemIndex;
                    }
                    break;
                }
                case 16:
                    setupMenu(quitConfirmGroups, 2, 60);
                    break;
                // Help page: the panel height follows the wrapped line count, and the panel is
                // centred vertically.
                case 18: {
                    int lines = Gfx.wrapText(helpTextIds[isConfirmPending ? helpTextIds.length - 1 : gameMode],
                            Main.texts, helpTextFlags, 231, 1, 0);
                    // Six wrapped lines give 5 * resultLineHeight + one font line + 10 + the title
                    // row lineHeight.
                    resultPanelHeight = (lines - 1) * resultLineHeight + Gfx.fontHeights[1] + 10 + lineHeight;
                    resultPanelY = (320 - resultPanelHeight) / 2;
                    break;
                }
                // Mode 3 stick: the seat keeps its last dart's result, no darts remain, and update
                // moves on after 40 ticks.
                case 19:
                    showMessage(playerNames[turnPlayer].toUpperCase() + Main.texts[32], null, null, false, true,
                            Main.ticksPerSecond);
                    dartsRemaining = 0;
                    break;
                // Match result: the dialog id adds GameFlow.slotCount once when seat 1 won and
                // twice when seat 0 won.
                case 20:
                    slideOffset = 256;
                    slideSpeed2 = 256;
                    slideSpeed = 256;
                    buildTextBox(GameFlow.slotCount * (lastWinner == 0 ? 2 : 1) + stageIndex, Main.dialogTexts, 242, 0);
                    hasSliding = true;
                    messageY = (94 - messageImageHeight + Gfx.fontOffsets[0]) / 2;
                    buildMessageBar(" ", 0, 0);
                    break;
                // Career score: applies the bonusTier multiplier and adds the result to
                // gameTotalScore; with tier 1 a round of 4000 becomes 8000.
                case 21:
                    bonusAwarded = 0;
                    resultLine2 = Main.texts[131] + "  " + bonusTier;
                    resultLine3 = String.valueOf(roundScore) + multiplierLabels[bonusTier] + " : ";
                    roundScore = roundScore * multiplierPercents[bonusTier] / 100;
                    gameTotalScore += roundScore;
                    resultLines[0] = resultLine2;
                    resultLines[1] = Main.texts[91];
                    // These two lines are rebuilt every update as bonusAwarded counts up.
                    resultLines[2] = resultLine3 + String.valueOf(roundScore - bonusAwarded);
                    resultLines[3] = Main.texts[92] + " : " + String.valueOf(carryOverScore + bonusAwarded);
                    break;
                case 22:
                    slideOffset = 256;
                    slideSpeed2 = 256;
                    slideSpeed = 256;
                    break;
                // End panel of a difficulty: loads the title image and, on level 8 without the
                // bonus unlocked, also the unlock picture.
                case 25: {
                    screenLayout[screenLayout.length - 5] = -1;
                    screenLayout[screenLayout.length - 4] = -1;
                    screenLayout[screenLayout.length - 1] = 35;
                    short value;
                    if (!GameFlow.bonusUnlocked && level == 8) {
                        value = (short) menuIdsMain[3];
                    }
                    else {
                        value = -1;
                    }

                    screenLayout[screenLayout.length - 2] = value;
                    Gfx.requestImages(screenLayout);
                    Gfx.setSpriteFlags(6, menuFlags);
                    Gfx.setSpriteFlags(8, screenTypeFlags);
                    Gfx.setSpriteFlags(18, spriteFlags);
                    Gfx.setSpriteFlags(25, menuEntryFlags);
                    Gfx.loadImages();
                    Image image = Gfx.sprites[35][0];
                    titleX = (240 - image.getWidth()) / 2;
                    titleY = 210 - image.getHeight();
                    levelTitleText = Main.texts[123 + level / 3 * 2] + " " + Main.texts[124 + level / 3 * 2];
                    Main.setDelay(20);
                    endPanelPhase = 0;
                    if (level == 11) {
                        finalScoreText = Main.texts[143] + "  " + gameTotalScore;
                        // The thresholds ascend, so the last one met wins: 400000 meets 0, 330000
                        // and 370000, giving (char) (69 - 2), 'C'.
                        for (int i = 0; i < rankThresholds.length; i++) {
                            if (gameTotalScore >= rankThresholds[i]) {
                                rankText = Main.texts[114] + " " + (char) (69 - i);
                            }
                        }
                    }
                    if (level == 11) {
                        Main.saveProgress();
                        // These centre a wrapped block on y = 265, so two lines of height h start at
                        // 265 - h.
                        lineOneY = (530 - Gfx.wrapText(lineOneTextIds, Main.texts, textFlags, 230, 0, 0)
                                * Gfx.fontHeights[0]) / 2;
                        lineTwoY = (530 - Gfx.wrapText(lineTwoTextIds, Main.texts, textFlags, 230, 0, 0)
                                * Gfx.fontHeights[0]) / 2;
                    }
                    break;
                }
                // Loading screen: update waits for GameFlow to report the bar drawn before loading
                // images.
                case 26:
                    Gfx.loading = true;
                    Gfx.loadedCount = 0;
                    Gfx.loadTotal = 10;
                    GameFlow.barFinished = false;
                    GameFlow.barDrawn = false;
                    screenLayout[screenLayout.length - 5] = -1;
                    screenLayout[screenLayout.length - 4] = -1;
                    break;
                // Upgrade screen: labels for the upgrade at GameFlow.upgradeIndex, which is
                // applied at once.
                case 27: {
                    int upgradeId = GameFlow.upgradeTable[GameFlow.upgradeIndex][0] - 60;
                    int[] data = GameFlow.upgradeTable[GameFlow.upgradeIndex];
                    levelLabels[0] = Main.texts[119];
                    levelLabels[1] = Main.texts[GameFlow.upgradeIds[upgradeId]];
                    int srcIndex;
                    if (data[0] == 62) {
                        srcIndex = 149;
                    }
                    else {
                        srcIndex = 148;
                    }
                    levelLabels[2] = Main.texts[srcIndex];
                    levelLabels[3] = (data[3] == 1 ? Main.extraTexts : Main.texts)[data[2]];
                    GameFlow.applyUpgrade(GameFlow.upgradeIndex);
                    break;
                }
                // Quick-play intro: bonus modes have no opponent and use stage 0 with a single
                // sprite flag.
                case 28: {
                    byte[] flags;
                    if (isBonusMode) {
                        stageIndex = 0;
                        flags = new byte[1];
                        flags[0] = -1;
                    }
                    else {
                        stageIndex = pendingStage;
                        flags = new byte[2];
                        flags[0] = -1;
                        flags[1] = 3;
                    }
                    screenTypeFlags = flags;
                    level = 0;
                    setupScreenLayout(true);
                    buildTextBox(27, Main.dialogTexts, 242, 0);
                    textBoxX = (320 - Gfx.spriteInfo[31][4] - textBoxHeight) / 2 + Gfx.spriteInfo[31][4];
                    textBoxShadowX = textBoxX + 1;
                    statusLineY = 273;
                    if (GameFlow.menuLabels[0] == null) {
                        GameFlow.reloadTexts();
                    }

                    hintDuration = Main.ticksPerSecond;
                    hintTimer = 0;
                    hintActive = false;
                    // With both options on, updateHint alternates between their two labels.
                    if (timedBonus || forcePlay) {
                        hintActive = true;
                        hintIndex = timedBonus ? 0 : 1;
                        hintText = GameFlow.menuLabels[hintIndex * 2 * 2 + 1];
                        updateHint();
                    }
                    break;
                }
                // Mode 5 round: refills darts, adds a target after a cleared round and points the
                // view at the first target.
                case 29: {
                    currentTargetIndex = -1;
                    targetsHit = 0;
                    targetInterval = Main.ticksPerSecond * 2;
                    nextTargetTick = -1;
                    landedDartCount = 0;
                    dartsRemaining = 3;
                    isRoundStarted = true;
                    canThrow = true;
                    if (isSegmentRound) {
                        roundNumber++;
                        // The outer loop adds targets until there are at least three, so the first
                        // round draws three and each later round one more; the inner loop redraws
                        // a number equal to the previous target.
                        do {
                            targetCount++;
                            do {
                                targetSequence[targetCount - 1] = Math.abs(Engine.random.nextInt() % 20) + 1;
                            } while (targetCount > 1 && targetSequence[targetCount - 1] == targetSequence[targetCount - 2]);
                        } while (targetCount < 3);
                    }

                    showMessage(Main.texts[164] + roundNumber, null, null, false, isSegmentRound,
                            1000 * Main.ticksPerSecond);
                    isSegmentRound = false;
                    int seg;
                    // Finds the wedge whose board number is the first target; the loop relies on
                    // every number 1 to 20 being in segmentOrder.
                    for (seg = 0; segmentOrder[seg] != targetSequence[0]; seg++) {
                    }

                    // Middle of the outer single area: (4608 + 3200) >> 1 = 3904.
                    setBoardPoint(seg, ringRadii[4] + ringRadii[3] >> 1);
                    aimX = 0;
                    aimY = 0;
                    slotValues[1][0] = targetCount;
                    drawScoreSlot(1, 0, null, slotValues[1][0]);
                    slotValues[0][0] = livesLeft;
                    drawScoreSlot(0, 0, null, slotValues[0][0]);
                    break;
                }
                // Bonus game over screen, with the banner and the round reached.
                case 30:
                    buildMessageBar(null, 0, 1);
                    resultText = Main.texts[164] + roundNumber;
                    hasSliding = true;
                    slideOffset = 256;
                    slideSpeed2 = 256;
                    slideSpeed = 256;
                    exitRequested = false;
                    resultShown = false;
                    Effects.spawnEffect(4, 100);
                    break;
                default:
                    break;
            }

            stateTicks = 0;
            reentrancyDepth--;
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Stores the row count and title, resets the menu highlight and builds a Menu centred on the
     * screen. With five rows, the first row sits at (320 - 60 - fontHeights[1]) / 2 plus the font
     * offset and half a line.
     */
    private static void setupMenu(short[][] groups, int count, int titleId)
    {
        menuItemCount = count;
        GameFlow.lastSelected = 0;
        GameFlow.fadeLevel = 256;
        GameFlow.rowHeight = 15;
        menuTitleId = titleId;
        menuHalfHeight = GameFlow.rowHeight * (menuItemCount + 1) / 2;
        int y = Gfx.fontOffsets[1] + (320 - GameFlow.rowHeight * (menuItemCount - 1) - Gfx.fontHeights[1]) / 2
                + halfLineHeight;
        Menu.setup(groups, Main.texts, 120, y, 15, 0, menuItemCount, menuItemCount, 65535, 9, 1, 0, 0, 0, 0, true);
    }

    /**
     * Resets the scoreboard for a new leg: the legs column is cleared on the first leg only, then
     * the mode's starting values are drawn.
     */
    private static void initRoundScores()
    {
        playerHighlight[1] = false;
        playerHighlight[0] = false;

        if (roundIndex == 0) {
            slotValues[1][0] = 0;
            slotValues[1][1] = 0;
            drawScoreSlot(1, 0, null, 0);
            drawScoreSlot(1, 1, null, 0);
        }

        switch (gameMode) {
        case 0:
        case 1:
            // Mode 0 starts at 501 and mode 1 at 301.
            slotValues[2][0] = gameMode == 0 ? 501 : 301;
            slotValues[2][1] = gameMode == 0 ? 501 : 301;
            drawScoreSlot(2, 0, null, slotValues[2][0]);
            drawScoreSlot(2, 1, null, slotValues[2][1]);
            return;

        // Mode 2 starts every seat on number 1 with no progress.
        case 2: {
            roundPoints[1] = 1;
            roundPoints[0] = 1;
            roundBonus[1] = 0;
            roundBonus[0] = 0;
            slotValues[2][0] = 1;
            slotValues[2][1] = 1;
            drawScoreSlot(2, 0, null, 1);
            drawScoreSlot(2, 1, null, 1);
            return;
        }

        // Mode 3 starts with no number chosen; state 1 moves it to 1 on the seat's first visit.
        case 3:
            for (int i = 0; i < 2; i++) {
                roundPoints[i] = 0;
                slotValues[2][i] = -1;
                slotValues[3][i] = 0;
                drawScoreSlot(2, i, null, 1);
                drawScoreSlot(3, i, null, 0);
            }
            break;

        case 4:
            for (int i = 0; i < 2; i++) {
                slotValues[3][i] = 0;
                drawScoreSlot(2, i, null, 1);
                drawScoreSlot(3, i, null, 0);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Starts a message of up to three lines shown in turn, each for duration ticks, and draws the
     * first into the bar. drawBackdrop advances the timing, so a message only runs out in states
     * whose paint calls it.
     */
    private static void showMessage(String first, String second, String third, boolean skippable, boolean flashing,
            int duration)
    {
        messageVisible = true;
        messageSkippable = skippable;
        messageFlashing = flashing;
        messageLines[0] = first;
        messageLines[1] = second;
        messageLines[2] = third;
        messageIndex = 0;
        messageWidth = Gfx.textWidth(0, messageLines[0], 0);
        messageDuration = duration;
        messageElapsed = 0;
        buildMessageBar(messageLines[messageIndex], 1, 1);
    }

    /**
     * Redraws the bottom bar image: a background strip, a one-pixel top line and optional text.
     * alignment 1 centres the text at x 120, 0 starts it at x 1; padding adds a row above and
     * below.
     */
    private static void buildMessageBar(String text, int alignment, int padding)
    {
        // The image is recreated only when padding changes its height.
        if (messageImage == null || messageImageHeight != Gfx.fontHeights[1] - 2 + padding * 2) {
            messageImageHeight = Gfx.fontHeights[1] - 2 + padding * 2;
            messageImage = Image.createImage(240, messageImageHeight);
            messageGraphics = messageImage.getGraphics();
        }

        messageGraphics.drawImage(Gfx.sprites[Gfx.spriteInfo[21][0]][1], 0, 0, 0);
        messageGraphics.setColor(16744256);
        messageGraphics.fillRect(0, 0, 240, 1);
        if (text != null) {
            Gfx.drawString(messageGraphics, 1, text, alignment == 1 ? 120 : 1, Gfx.baselineOffsets[1] - 1 + padding,
                    0, alignment | 4);
        }
    }

    /**
     * Draws dialog text id into the box image, wrapped to width - 10, centred vertically and
     * framed.
     */
    private static void buildTextBox(int id, String[] lines, int width, int padding)
    {
        try {
            if (textBoxImage == null) {
                textBoxHeight = 4 + 2 * Gfx.fontHeights[0] + 2;
                textBoxImage = Image.createImage(242, textBoxHeight);
                textBoxGraphics = textBoxImage.getGraphics();
            }
        }
        catch (Exception ex) {
        }
        textBoxGraphics.setColor(0);
        textBoxGraphics.fillRect(0, 0, width, textBoxHeight);
        textBoxLayout[0] = id;
        textBoxAlign[0] = (byte) padding;
        int lineCount = Gfx.wrapText(textBoxLayout, lines, textBoxAlign, width - 10, 1, 0);
        int blockH = Gfx.fontHeights[1] * lineCount;
        int startY = (textBoxHeight - blockH) / 2 + Gfx.baselineOffsets[1];
        Gfx.drawWrapped(textBoxGraphics, textBoxLayout, lines, textBoxAlign, width / 2, startY, width - 10, 1, 0,
                Gfx.fontHeights[1] - 2, 5);
        textBoxGraphics.setColor(16744448);
        textBoxGraphics.drawRect(0, 0, width - 1, textBoxHeight - 1);
    }

    /**
     * Builds the scoreboard image from the mode's columns: sizes each column by its header text,
     * draws the header strip and empty slots, writes the names and places the panel at the bottom
     * right above the message bar.
     */
    private static void buildScoreboard()
    {
        int rowCount = isBonusMode ? 1 : 2;
        rowHeight = Gfx.fontHeights[1] + 2;
        headerHeight = Gfx.fontHeights[1];
        int cols = levelData[gameMode].length / 2;
        slotValues = new int[levelData[gameMode].length / 2][2];
        slotLabels = new String[levelData[gameMode].length / 2][2];
        // Header, one row per seat, and border space.
        panelHeight = headerHeight + rowCount * rowHeight + (isBonusMode ? 3 : 4);
        panelWidth = 1;
        // Columns are laid out left to right with a 1-pixel gap: widths 40 and 30 put slot 0 at x
        // 1 and slot 1 at x 42, for a panel 73 wide.
        for (int c = 0; c < cols; c++) {
            int tag = levelData[gameMode][c * 2];
            slotX[c] = panelWidth;
            int font = levelData[gameMode][c * 2 + 1];
            String[] srcArr;
            int srcIdx;
            // The high bit picks the second text table
            if ((tag & 0x8000) == 0) {
                srcArr = Main.texts;
                srcIdx = tag;
            }
            else {
                srcArr = Main.extraTexts;
                // tag ^ (tag & 0x8000) clears the high bit.
                srcIdx = tag ^ tag & 0x8000;
            }

            slotWidths[c] = Gfx.textWidth(font, srcArr[srcIdx], 0) + 6;
            slotTextX[c] = panelWidth + slotWidths[c] / 2;
            panelWidth += slotWidths[c] + 1;
        }

        // The image is reused when its size still matches.
        if (panelImage == null || panelImage.getHeight() != panelHeight || panelImage.getWidth() != panelWidth) {
            panelImage = Image.createImage(panelWidth, panelHeight);
            panelGraphics = panelImage.getGraphics();
        }

        panelTextBaseY = 2 + headerHeight + 1 + Gfx.fontOffsets[1] + Gfx.baselineOffsets[1];
        panelGraphics.setColor(0);
        panelGraphics.fillRect(0, 0, panelWidth, panelHeight);
        panelGraphics.setColor(105471);
        panelGraphics.fillRect(1, 1, panelWidth - 2, headerHeight);
        // Shaded gradient across the header strip.
        for (int y = 2; y < rowHeight - 4; y++) {
            panelGraphics.setColor(1 + y * 106 / rowHeight, 7 + y * 198 / rowHeight, 101 + y * 153 / rowHeight);
            panelGraphics.fillRect(2, y, panelWidth - 4, 1);
        }

        for (int c = 0; c < cols; c++) {
            if (levelTextIds[gameMode][c] != -1) {
                // The first header of the two-seat modes gets targetScore appended.
                Gfx.drawString(panelGraphics, 1,
                        c == 0 && !isBonusMode ? Main.texts[levelTextIds[gameMode][c]] + targetScore
                        : Main.texts[levelTextIds[gameMode][c]], slotTextX[c],
                        1 + Gfx.fontOffsets[1] + Gfx.baselineOffsets[1], 0, 9);
            }
        }

        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rowCount; r++) {
                drawScoreSlot(c, r, " ", 0);
            }
        }

        if (!isBonusMode) {
            drawScoreSlot(0, 0, playerNames[0], 0);
            drawScoreSlot(0, 1, playerNames[1], 0);
        }

        // Right-aligned 2 pixels from the edge, just above the message bar.
        panelY = 320 - panelHeight - messageImageHeight - 1;
        panelX = 240 - panelWidth - 2;
        scoreboardTextWidth = Gfx.fontHeights[0] + 4 + 1;
        scoreboardIconWidth = panelY - scoreboardTextWidth - 3;
    }

    /**
     * Redraws one slot of the scoreboard image with its palette gradient and border, then its text
     * or value. Called whenever a score changes and by drawBackdrop to blink a slot.
     */
    private static void drawScoreSlot(int col, int row, String text, int value)
    {
        // Row 0 starts below the header at 2 + headerHeight; each further row adds rowHeight + 1.
        int y = 2 + headerHeight + row * (1 + rowHeight);
        int palIndex;
        switch (gameMode) {
        case 5:
            palIndex = 1;
            break;

        case 6:
            palIndex = 2;
            break;

        default:
            palIndex = 0;
            break;
        }

        int colorIdx = slotColorIndex[palIndex][col];
        int r1 = gradientColors[colorIdx][0] >> 16;
        int g1 = gradientColors[colorIdx][0] >> 8 & 0xff;
        int b1 = gradientColors[colorIdx][0] & 0xff;
        int r2 = gradientColors[colorIdx][1] >> 16;
        int g2 = gradientColors[colorIdx][1] >> 8 & 0xff;
        int b2 = gradientColors[colorIdx][1] & 0xff;
        panelGraphics.setColor(4210943);
        panelGraphics.fillRect(slotX[col], y, slotWidths[col], rowHeight);
        // Vertical gradient from the palette's first colour to its second, one line per pixel.
        for (int i = 0; i < rowHeight; i++) {
            panelGraphics.setColor(r1 + i * (r2 - r1) / rowHeight, g1 + i * (g2 - g1) / rowHeight,
                    b1 + i * (b2 - b1) / rowHeight);
            panelGraphics.fillRect(slotX[col], y + i, slotWidths[col], 1);
        }

        panelGraphics.setColor(gradientColors[colorIdx][2]);
        panelGraphics.drawRect(slotX[col], y, slotWidths[col] - 1, rowHeight - 1);
        String shown;
        // An empty string blanks the slot for a blink without replacing the remembered label.
        if ((shown = text != null ? text : String.valueOf(value)) != "") {
            slotLabels[col][row] = shown;
        }

        Gfx.drawString(panelGraphics, 1, shown, slotTextX[col], panelTextBaseY + row * (1 + rowHeight), 0, 9);
    }

    /**
     * Draws the scoreboard, the frame around the current seat and the message bar, and also runs
     * the message timing and the blinking of finishable remainders, advancing once per painted
     * frame by Main.ms_iFrameTicks.
     */
    private static void drawBackdrop(Graphics graphics)
    {
        graphics.drawImage(panelImage, panelX, panelY, 0);
        if (!isBonusMode) {
            graphics.setColor(16777215);
            graphics.drawRect(panelX + slotX[0], panelY + 2 + headerHeight + turnPlayer * (1 + rowHeight),
                    slotWidths[0] - 1, rowHeight - 1);
        }

        if (gameMode == 1 || gameMode == 0) {
            for (int r = 0; r < 2; r++) {
                if (playerHighlight[r]) {
                    // The finishable remainder shows in 2 of every 6 frames.
                    drawScoreSlot(2, r, Main.ms_iFrame % 6 >= 2 ? "" : slotLabels[2][r], 0);
                    // For a seat in mode 0 that has thrown 8 darts and can still finish, texts 184
                    // and 185 alternate each second above the panel while it aims.
                    if (r == turnPlayer && gameMode == 0 && throwsPerPlayer[turnPlayer] == 8
                            && (currentState == 2 || currentState == 3) && isPlayerTurn()) {
                        Gfx.drawString(graphics, 0,
                                Main.texts[stateTicks % (2 * Main.ticksPerSecond) <= Main.ticksPerSecond ? 184 : 185],
                                120, panelY - 2, 0, 9);
                    }
                }
            }
        }

        boolean wasVisible = messageVisible;
        // When a line runs out and another follows, the next line starts with a fresh timer and
        // blink.
        messageElapsed += Main.ms_iFrameTicks;
        messageVisible = messageElapsed < messageDuration;
        if (!messageVisible && messageIndex < 2 && messageLines[messageIndex + 1] != null) {
            messageIndex++;
            messageVisible = true;
            buildMessageBar(messageLines[messageIndex], 1, 1);
            blinkTick = 0;
            messageElapsed = 0;
        }

        // Clears the bar once the last line ends.
        if (wasVisible && !messageVisible) {
            buildMessageBar(null, 0, 1);
        }

        if (!messageVisible) {
            messageFlashing = false;
            messageSkippable = false;
        }

        // During the first half second of a flashing message, every other call fills the bar area
        // with a solid block instead of the image.
        if (messageFlashing && messageElapsed <= messageFadeTicks && (blinkTick & 1) == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 320 - messageImageHeight, 240, messageImageHeight);
        }
        else {
            graphics.drawImage(messageImage, 0, 320 - messageImageHeight, 0);
        }

        // In career play an idle bar shows the round score, its text cached until the score
        // changes.
        if (isQuickPlay == 0) {
            if (roundScore != lastRoundScore) {
                lastRoundScore = roundScore;
                roundScoreText = String.valueOf(roundScore);
            }

            if (!messageVisible && roundScore > 0) {
                buildMessageBar(Main.texts[101] + " " + roundScoreText, 1, 1);
            }
        }

        blinkTick++;
    }

    /**
     * Draws the career backdrop: a swaying scenery layer, clouds and three crowd bands with
     * parallax; quick play draws GameFlow's background instead. Also advances the sway and crowd
     * timers.
     */
    private static void drawScenery(Graphics graphics)
    {
        if (isQuickPlay == 1) {
            GameFlow.drawBackground();
            return;
        }
        // The sway moves 64 per tick, so one full sweep from -12800 to 12800 takes 400 ticks.
        backdropOffset = backdropDirection ? backdropOffset + Main.ms_iFrameTicks * 64
                : backdropOffset - Main.ms_iFrameTicks * 64;
        if (backdropOffset >= 12800) {
            backdropOffset = 12800;
            backdropDirection = false;
        }
        else if (backdropOffset <= -12800) {
            backdropOffset = -12800;
            backdropDirection = true;
        }
        backdropSpeedTicks += Main.ms_iFrameTicks;
        int crowdPhase = backdropSpeedTicks / 5 % 5;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Each layer shifts by its percentage of the sway in 1/64 pixels: at 12800 the 20% layer
        // moves 40 pixels, the clouds 24 and the crowd bands 96, 68 and 40.
        int shift = backdropOffset * 20 / 100 >> 6;
        Gfx.drawSprite(aimSpriteSizes[difficultyIndex], 120 + shift, 80, 0, 0);
        int baseX = 120 + (backdropOffset * 20 / 100 >> 6);
        Gfx.drawSprite(aimSpriteSizes[difficultyIndex], baseX, 80, 0, 0);
        // The first difficulty fills both sides of the scenery with tiles of sprite 63.
        if (difficultyIndex == 0) {
            short tileWidth = Gfx.spriteInfo[63][3];
            int tileX = baseX + Gfx.spriteInfo[aimSpriteSizes[difficultyIndex]][3]
                    - Gfx.spriteInfo[aimSpriteSizes[difficultyIndex]][5];
            while (tileX < 240) {
                Gfx.drawSprite(63, tileX, 80, 0, 0);
                tileX += tileWidth;
            }
            for (int leftX = baseX - Gfx.spriteInfo[aimSpriteSizes[difficultyIndex]][5] - tileWidth;
                    leftX > -tileWidth; leftX -= tileWidth) {
                Gfx.drawSprite(63, leftX, 80, 0, 0);
            }
        }
        int cloudX;
        // Clouds repeat every 120 pixels; a non-zero remainder is moved left so the first copy
        // starts off screen.
        if ((cloudX = (backdropOffset * 12 / 100 >> 6) % 120) != 0) {
            cloudX -= 120;
        }
        for (; cloudX < 240; cloudX += 120) {
            Gfx.drawSprite(56, cloudX, 20, 0, 0);
        }
        // Crowd bands scroll with parallax; every fifth figure waves in turn
        for (int band = bandSpeeds.length - 1; band >= 0; band--) {
            short tileWidth = Gfx.spriteInfo[bandSprites[band]][3];
            int offset = (backdropOffset * bandParallax[band] / 100 >> 6) % tileWidth;
            int tileShift = (backdropOffset * bandParallax[band] / 100 >> 6) / tileWidth;
            int frame;
            // The frame cycles through the band's frames; in four-frame bands frame 3 shows frame
            // 1 again, giving 0, 1, 2, 1.
            if ((frame = Main.ms_iFrame % (bandFrameTicks[band] * bandFrameCounts[band]) / bandFrameTicks[band]) == 3) {
                frame = 1;
            }
            int figure = 0;
            // The waving figure steps every 5 ticks, and odd bands step the other way. tileShift
            // ties the pattern to figures as they scroll, and adding 50 keeps the remainder from
            // going negative.
            for (int x = offset - tileWidth; x < 240; x += tileWidth) {
                int waving;
                if ((band & 1) == 0) {
                    waving = crowdPhase == (figure - tileShift + 50) % 5 ? bandFrameCounts[band] == 4 ? 1 : 0 : 0;
                }
                else {
                    waving = 4 - crowdPhase == (figure - tileShift + 50) % 5 ? bandFrameCounts[band] == 4 ? 1 : 0 : 0;
                }
                Gfx.drawSprite(bandSprites[band] + frame, x, bandSpeeds[band], waving, 0);
                figure++;
            }
        }
        // Blanks the area outside the 240 by 320 screen and restores the clip.
        graphics.setClip(0, 0, 1000, 1000);
        graphics.setColor(0);
        graphics.fillRect(240, 0, 100, 300);
        graphics.fillRect(0, 320, 300, 100);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Advances the game by one frame: enters a pending state, runs the current state's per-tick
     * logic, then adds Main.ms_iFrameTicks to stateTicks and counts the frame.
     */
    public static void update()
    {
        if (reentrancyDepth != 0) {
            return;
        }
        if (stateChangeRequested || currentState != requestedState) {
            enterState(requestedState);
        }
        // The mode 6 clock runs only while a dart is aimed, powered, flying or landing.
        if (gameMode == 6 && (currentState == 2 || currentState == 3 || currentState == 5 || currentState == 4)) {
            checkoutTimer += Main.ms_iFrameTicks;
        }
        switch (currentState) {
            case 2: {
                // Computer seat: waits a second before its power phase.
                if (!isPlayerTurn()) {
                    if (stateTicks >= Main.ticksPerSecond) {
                        requestState(3);
                    }
                    break;
                }
                if (forcePlay && (flyTimer += Main.ms_iFrameTicks) >= flyTimeLimit) {
                    requestState(3);
                }
                // A lost bonus game shows its overlay for three seconds, then goes to state 30.
                if (gameMode == 6 && checkoutTimer >= checkoutTimeLimit || gameMode == 5 && livesLeft == 0) {
                    subMessage = Main.texts[gameMode == 5 ? 180 : 179];
                    overlayTimer += Main.ms_iFrameTicks;
                    if (overlayTimer > 3 * Main.ticksPerSecond) {
                        requestState(30);
                    }
                }
                if (aimVelX == 0 && aimVelY == 0) {
                    // Aim assist: pull the cursor towards a nearby treble, double or outer ring
                    if (!hitFound) {
                        // Tests the centre, treble and double points of the wedge under the aim;
                        // the first within 320 units (5 pixels) locks.
                        int segment = segmentAt(aimX, aimY);
                        for (int i = 0; !hitFound && i < 3; i++) {
                            setBoardPoint(segment, assistRadii[i]);
                            assistTargetX = boardPointX;
                            assistTargetY = boardPointY;
                            int dx = assistTargetX - aimX;
                            int dy = assistTargetY - aimY;
                            if (dx * dx + dy * dy <= 102400) {
                                hitFound = true;
                                hitSearchDone = true;
                            }
                        }
                    }
                    // Each update halves the distance and snaps once within 64 units (one pixel):
                    // 200 units off becomes 100, then 50, then exact.
                    if (hitSearchDone) {
                        int dx = assistTargetX - aimX;
                        int dy = assistTargetY - aimY;
                        if (dx * dx + dy * dy <= 4096) {
                            aimX = assistTargetX;
                            aimY = assistTargetY;
                        }
                        else {
                            aimX += assistTargetX - aimX >> 1;
                            aimY = aimY + (assistTargetY - aimY >> 1);
                        }
                    }
                    break;
                }
                // Moving the aim cancels any lock.
                hitSearchDone = false;
                hitFound = false;
                // update adds 64 to the speed's magnitude, capped at 512, before moving.
                if (aimVelX != 0) {
                    aimVelX = aimVelX < 0 ? Math.max(aimVelX - 64, -512) : Math.min(aimVelX + 64, 512);
                }
                if (aimVelY != 0) {
                    aimVelY = aimVelY < 0 ? Math.max(aimVelY - 64, -512) : Math.min(aimVelY + 64, 512);
                }
                aimX += aimVelX;
                if (aimX >= 6400) {
                    aimX = 6400;
                }
                else if (aimX < -6400) {
                    aimX = -6400;
                }
                aimY += aimVelY;
                if (aimY >= 6400) {
                    aimY = 6400;
                    break;
                }
                if (aimY < -6400) {
                    aimY = -6400;
                }
                break;
            }
            case 3:
                // After two complete pulses the circle starts to widen.
                if (isThrowing && throwCount >= 2) {
                    depthOffset = Math.min(1280, depthOffset + 12);
                }
                // One step per tick, so the pulse runs at the same speed whatever the frame
                // length.
                for (int i = 0; i < Main.ms_iFrameTicks; i++) {
                    zVelocity += zAcceleration;
                    dartDepth += zVelocity;
                }
                // Pulse over: restart from zTarget, or from a random launchTable row under
                // timedBonus.
                if (dartDepth <= zTarget) {
                    if (timedBonus) {
                        int pick = Math.abs(Engine.random.nextInt() % launchTable.length);
                        zVelocity = launchTable[pick][0];
                        zAcceleration = launchTable[pick][1];
                        dartDepth = launchTable[pick][2];
                    }
                    else {
                        dartDepth = zTarget;
                        zVelocity = zStartVelocity;
                    }
                    throwCount++;
                }
                break;
            case 4:
                // The >= test lands the dart after 21 ticks, when the arc is back at throwTargetY,
                // matching animDuration; it peaks 7040 units (110 pixels) above the landing point
                // after 10 ticks.
                animTicks += Main.ms_iFrameTicks;
                for (int i = 0; i < Main.ms_iFrameTicks; i++) {
                    animPosition += animVelocity;
                    animVelocity += 128;
                }
                if (animPosition >= throwTargetY) {
                    animPosition = throwTargetY;
                    requestState(5);
                }
                break;
            case 5:
                // Waits out the floating score and any message started with skippable, then checks
                // for a won leg and moves on. A visit whose last dart does not lead to state 11
                // breaks the seat's run.
                if (stateTicks >= displayTicksLimit && !messageSkippable) {
                    checkLegWon();
                    int next;
                    requestState((next = nextStateAfterThrow()) != -1 ? next : 12);
                    if (dartsRemaining == 0 && next != 11) {
                        checkoutStreak[turnPlayer] = 0;
                    }
                }
                break;
            case 8:
                // The banner slides in at 12 per tick and the picture opens; after the confirm key
                // it closes and moves on to state 9, or in GameFlow.gameType 2 slides out left to
                // state 10.
                if (stateFrames > 1) {
                    slideOffset = slideOffset >= 0 ? Math.max(0, slideOffset - Main.ms_iFrameTicks * 12)
                            : slideOffset - Main.ms_iFrameTicks * 12;
                }
                if (slideOffset == 0) {
                    slideSpeed = slideSpeed * 2 / 3;
                    if (slideSpeed == 0 && !hasSliding) {
                        if (GameFlow.gameType != 2) {
                            requestState(9);
                            break;
                        }
                        slideOffset = -1;
                    }
                    break;
                }
                if (slideOffset <= -256 && !hasSliding) {
                    requestState(10);
                }
                break;
            // Scrolls the labels 2 pixels per tick, wrapping at scrollLoopWidth. The card opens in
            // two stages and stays at least timeoutTicks; after the confirm key it closes and the
            // banner slides back before state 10.
            case 9:
                scrollOffset = (scrollOffset + Main.ms_iFrameTicks * 2) % scrollLoopWidth;
                slideSpeed = slideSpeed * 2 / 3;
                if (slideSpeed == 0) {
                    if (slideSpeed2 == 0 && !hasSliding) {
                        slideOffset = Math.min(256, slideOffset + Main.ms_iFrameTicks * 12);
                        if (slideOffset == 256) {
                            requestState(10);
                        }
                        break;
                    }
                    if (stateTicks <= timeoutTicks && hasSliding) {
                        break;
                    }
                    slideSpeed2 = slideSpeed2 * 2 / 3;
                    if (slideSpeed2 == 0 && !hasSliding) {
                        slideSpeed = 256;
                    }
                }
                break;
            case 11:
                // slideSpeed times 10 / 11 each update; the ms_iFrameTicks factors cancel. The
                // sprites circle inwards as the radius shrinks, then the state waits two seconds
                // (not in GameFlow.gameType 2) before state 12.
                slideSpeed = slideSpeed * (10 * Main.ms_iFrameTicks) / (11 * Main.ms_iFrameTicks);
                spinAngle += Main.ms_iFrameTicks * 8;
                spinRadius = slideSpeed * 200 / 256;
                if (spinRadius == 0) {
                    if (idleStartMillis == -1L) {
                        idleStartMillis = System.currentTimeMillis();
                    }
                    else if (GameFlow.gameType != 2 && System.currentTimeMillis() - idleStartMillis >= 2000L) {
                        requestState(12);
                    }
                    if (!isPlayerTurn()) {
                        slideSpeed2 = slideSpeed2 * 2 / 3;
                    }
                }
                Engine.refresh();
                break;
            case 13:
                slideSpeed = slideSpeed * (10 * Main.ms_iFrameTicks) / (11 * Main.ms_iFrameTicks);
                break;
            case 14:
                // The quit menu is built one update after the key press, outside handleInput.
                if (menuOpening) {
                    menuOpening = false;
                    setupMenu(quitConfirmGroups, 2, 183);
                    menuActive = true;
                }
                if (menuActive) {
                    GameFlow.fadeLevel = GameFlow.fadeLevel * 2 / 3;
                    Menu.handleKeys();
                    if (Menu.selected != GameFlow.lastSelected) {
                        GameFlow.fadeLevel = 256;
                        GameFlow.lastSelected = Menu.selected;
                        GameFlow.colorIndex = -2;
                    }
                    // Row 0 closes the menu; row 1 leaves through Main.StartMode.
                    if (Menu.confirmed) {
                        switch (Menu.selected) {
                            case 0:
                                menuActive = false;
                                break;
                            case 1:
                                Main.StartMode(1, 0, false, false, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            // The pause and quit menus share key handling and the highlight fade.
            case 15:
            case 16:
                GameFlow.fadeLevel = GameFlow.fadeLevel * 2 / 3;
                Menu.handleKeys();
                if (Menu.selected != GameFlow.lastSelected) {
                    GameFlow.fadeLevel = 256;
                    GameFlow.lastSelected = Menu.selected;
                    GameFlow.colorIndex = -2;
                }
                // Resume returns to aiming, Help shows state 18, Quit asks for confirmation; sound
                // and music take effect at once, also when changed without confirming, below.
                if (Menu.confirmed) {
                    switch (currentState) {
                        case 15:
                            if (Menu.selected == resumeItemIndex) {
                                requestState(2);
                                break;
                            }
                            if (Menu.selected == helpItemIndex) {
                                requestState(18);
                                break;
                            }
                            if (Menu.selected == soundItemIndex) {
                                Effects.enabled = Menu.values[soundItemIndex] != 0;
                                Effects.level = Menu.values[soundItemIndex];
                                break;
                            }
                            if (Menu.selected == musicItemIndex) {
                                Engine.musicOn = Menu.values[musicItemIndex] != 0;
                                if (Engine.musicOn) {
                                    Engine.refresh();
                                }
                                break;
                            }
                            if (Menu.selected == quitItemIndex) {
                                requestState(16);
                                break;
                            }
                            Menu.confirmed = false;
                            break;
                        case 16:
                            if (Menu.selected == 0) {
                                requestState(15);
                                break;
                            }
                            Main.StartMode(1, 0, false, false, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (Menu.valueChanged) {
                    if (Menu.selected == soundItemIndex) {
                        Effects.enabled = Menu.values[soundItemIndex] != 0;
                        Effects.level = Menu.values[soundItemIndex];
                        break;
                    }
                    if (Menu.selected == musicItemIndex) {
                        Engine.musicOn = Menu.values[musicItemIndex] != 0;
                        if (Engine.musicOn) {
                            Engine.refresh();
                        }
                    }
                }
                break;
            case 19:
                // After 40 ticks the stick ends the visit as state 5 would, but enters the next
                // state at once.
                if (stateTicks >= 40) {
                    canThrow = false;
                    checkLegWon();
                    int next;
                    enterState((next = nextStateAfterThrow()) != -1 ? next : 12);
                }
                break;
            case 20:
                // Match result slides in, waits for the confirm key, then goes to the score screen
                // when seat 0 won a career match, or to state 22.
                if (stateFrames > 1) {
                    slideOffset = Math.max(0, slideOffset - Main.ms_iFrameTicks * 12);
                }
                if (slideOffset == 0) {
                    slideSpeed = slideSpeed * 2 / 3;
                    if (slideSpeed == 0) {
                        slideSpeed2 = slideSpeed2 * 2 / 3;
                        if (slideSpeed2 == 0 && !hasSliding) {
                            if (lastWinner == 0 && isQuickPlay == 0) {
                                requestState(21);
                                break;
                            }
                            requestState(22);
                        }
                    }
                }
                break;
            case 21:
                // Counts the banked points up by 200 per tick until all of roundScore is shown as
                // moved.
                bonusAwarded = Math.min(roundScore, bonusAwarded + Main.ms_iFrameTicks * 200);
                resultLines[2] = resultLine3 + String.valueOf(roundScore - bonusAwarded);
                resultLines[3] = Main.texts[92] + " : " + String.valueOf(carryOverScore + bonusAwarded);
                break;
            case 22:
                // Closing: quick play leaves the scene; a career win on the last level of a
                // difficulty (level % 3 == 2) goes to the end panel.
                slideSpeed = slideSpeed * 2 / 3;
                if (slideSpeed == 0) {
                    slideOffset = Math.max(0, slideOffset - Main.ms_iFrameTicks * 12);
                    if (slideOffset == 0) {
                        if (isQuickPlay == 1) {
                            Main.StartMode(1, 0, false, false, 0);
                            break;
                        }
                        if (lastWinner == 0 && level % 3 == 2) {
                            requestState(25);
                        }
                    }
                }
                break;
            case 26:
                // Once the loading bar is drawn, the layout is loaded a single time and the match
                // goes to the career menu or the quick-play intro.
                if (GameFlow.barDrawn && !GameFlow.barFinished) {
                    GameFlow.barFinished = true;
                    screenLayout[screenLayout.length - 2] = -1;
                    screenLayout[screenLayout.length - 1] = -1;
                    setupScreenLayout(true);
                    Gfx.loading = false;
                    if (isQuickPlay == 1) {
                        requestState(28);
                        break;
                    }
                    requestState(14);
                }
                break;
            case 28:
                // Refreshes the hint text every hintDuration ticks.
                if (hintActive) {
                    hintTimer += Main.ms_iFrameTicks;
                    if (hintTimer >= hintDuration) {
                        hintTimer = 0;
                        updateHint();
                    }
                }
                break;
            case 29:
                // After the opening pause shows one target per targetInterval, moving the cursor
                // onto it; the confirm key sets nextTargetTick to 0 to skip the wait. After the
                // last, the aim returns to the centre and play starts in state 2.
                if (stateTicks >= pauseDuration && stateTicks >= nextTargetTick) {
                    nextTargetTick = stateTicks + targetInterval;
                    currentTargetIndex++;
                    if (currentTargetIndex < targetCount) {
                        int seg;
                        for (seg = 0; segmentOrder[seg] != targetSequence[currentTargetIndex]; seg++) {
                        }
                        setBoardPoint(seg, ringRadii[4] + ringRadii[3] >> 1);
                        aimX = boardPointX;
                        aimY = boardPointY;
                        break;
                    }
                    aimY = 0;
                    aimX = 0;
                    showMessage(Main.texts[165], null, null, false, true, 1000 * Main.ticksPerSecond);
                    requestState(2);
                }
                break;
            case 30:
                // The retry menu is built one update after the key press, with key state cleared
                // before the menu reads keys.
                if (exitRequested) {
                    exitRequested = false;
                    setupMenu(retryGroups, 2, 138);
                    Engine.clearKeys();
                    resultShown = true;
                }
                if (resultShown) {
                    GameFlow.fadeLevel = GameFlow.fadeLevel * 2 / 3;
                    Menu.handleKeys();
                    if (Menu.selected != GameFlow.lastSelected) {
                        GameFlow.fadeLevel = 256;
                        GameFlow.lastSelected = Menu.selected;
                        GameFlow.colorIndex = -2;
                    }
                    if (Menu.confirmed) {
                        switch (Menu.selected) {
                            case 0:
                                requestState(10);
                                break;
                            case 1:
                                requestState(22);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (stateFrames > 1) {
                    slideOffset = Math.max(0, slideOffset - Main.ms_iFrameTicks * 12);
                }
                if (slideOffset == 0) {
                    slideSpeed = slideSpeed * 2 / 3;
                    if (slideSpeed == 0) {
                        slideSpeed2 = slideSpeed2 * 2 / 3;
                        if (slideSpeed2 == 0 && !hasSliding) {
                            requestState(22);
                        }
                    }
                }
                break;
            default:
                break;
        }
        stateTicks += Main.ms_iFrameTicks;
        stateFrames++;
    }

    /**
     * Chooses the state after a landed dart or a stick, or -1 to let the caller use 12: 13 once
     * the leg is won, 11 when a countdown visit scored exactly 180, and in mode 5, once the round
     * is over, a new round, a retry (29) or the lost game (2).
     */
    private static int nextStateAfterThrow()
    {
        int result = -1;
        int next;
        if (!isRoundStarted) {
            next = 13;
        }
        else if (gameMode != 0 && gameMode != 1 || leadingRemaining != slotValues[2][turnPlayer] + 180) {
            if (gameMode != 5 || canThrow) {
                return result;
            }
            // All targets hit: isSegmentRound makes the next entry to state 29 add a target.
            if (targetsHit >= targetCount) {
                isSegmentRound = true;
                requestState(29);
                return result;
            }
            // A miss with lives left replays the same targets; with none left state 2 shows the
            // overlay that ends the game.
            next = livesLeft > 0 ? 29 : 2;
        }
        else {
            next = 11;
        }
        result = next;
        return result;
    }

    private static void processThrowResult()
    {
        displayTicksLimit = 20;
        remainingText = "";
        scoreText = "";
        if (isThrowOff) {
            canThrow = false;
            if (turnPlayer == 1) {
                // Both players threw for the bull; the closer one starts
                if (lastDistances[0] == lastDistances[1]) {
                    // A tie leaves isThrowOff set and canThrow false. State 12 then hands the throw
                    // back to seat 0 and both throw for the bull again.
                    showMessage(Main.texts[30], null, null, true, true, 2 * Main.ticksPerSecond);
                    return;
                }
                int winner = lastDistances[0] < lastDistances[1] ? 0 : 1;
                showMessage(playerNames[winner] + Main.texts[31], null, null, true, true, 2 * Main.ticksPerSecond);
                turnPlayer = 1 - winner;
                nextTurnPlayer = winner;
                dartsRemaining = 0;
                isThrowOff = false;
            }
            return;
        }
        isBigScore = false;
        switch (gameMode) {
            case 0:
            case 1: {
                int bust = 0;
                int remaining = slotValues[2][turnPlayer] - lastDartScore;
                slotValues[2][turnPlayer] = remaining;
                if (remaining == 0 && ((lastDartFlags & 0x100) != 0 || lastDartScore == 50)) {
                    canThrow = false;
                }
                else if (remaining < 0 || remaining == 1 || remaining == 0 && (lastDartFlags & 0x100) == 0) {
                    remaining = leadingRemaining;
                    slotValues[2][turnPlayer] = remaining;
                    showMessage(Main.texts[43] + " " + bonusMultipliers[5], null, null, false, true,
                            Main.ticksPerSecond);
                    roundScore = Math.max(0, roundScore + bonusMultipliers[5]);
                    canThrow = false;
                    bust = 1;
                }
                drawScoreSlot(2, turnPlayer, null, remaining);
                // The remainder is highlighted when it can be finished with the darts still in
                // hand. After the last dart, or a bust that ends the visit, it uses 3, for the next
                // visit.
                playerHighlight[turnPlayer] = isFinishable(remaining, dartsRemaining == 0 || bust != 0 ? 3 : dartsRemaining);
                scoreText = String.valueOf(lastDartScore);
                if (bust == 0 && dartsRemaining != 0) {
                    remainingText = "";
                    return;
                }
                displayTicksLimit = 40;
                if (bust != 0) {
                    remainingText = Main.texts[43];
                    if (GameFlow.gameType == 2) {
                        showMessage(playerNames[turnPlayer] + Main.texts[182], null, null, false, true,
                                1000 * Main.ticksPerSecond);
                    }
                    return;
                }
                remainingText = Main.texts[88] + (leadingRemaining - slotValues[2][turnPlayer]);
                if (leadingRemaining - slotValues[2][turnPlayer] >= 150) {
                    isBigScore = true;
                }
                if (GameFlow.gameType == 2) {
                    showMessage(playerNames[turnPlayer] + Main.texts[181] + (leadingRemaining - slotValues[2][turnPlayer]),
                            null, null, false, true, 1000 * Main.ticksPerSecond);
                }
                return;
            }
            case 2: {
                if ((lastDartFlags & 0x100) != 0 && lastDartScore != 50) {
                    lastDartScore /= 2;
                }
                if ((lastDartFlags & 0x200) != 0) {
                    lastDartScore /= 3;
                }
                if (lastDartScore == roundPoints[turnPlayer]) {
                    if (roundBonus[turnPlayer] != 50) {
                        if ((lastDartFlags & 0x100) != 0) {
                            roundBonus[turnPlayer] += 2;
                            roundPoints[turnPlayer] += 2;
                            scoreText = Main.extraTexts[40];
                        }
                        else if ((lastDartFlags & 0x200) != 0) {
                            roundBonus[turnPlayer] += 3;
                            roundPoints[turnPlayer] += 3;
                            scoreText = Main.extraTexts[41];
                        }
                        else {
                            roundBonus[turnPlayer]++;
                            roundPoints[turnPlayer]++;
                            scoreText = Main.extraTexts[39];
                        }
                        if (roundBonus[turnPlayer] >= 20) {
                            roundBonus[turnPlayer] = 50;
                            roundPoints[turnPlayer] = 50;
                        }
                        drawScoreSlot(2, turnPlayer, null, roundPoints[turnPlayer]);
                    }
                    else {
                        canThrow = false;
                        scoreText = Main.texts[168];
                    }
                }
                else {
                    scoreText = Main.texts[169];
                }
                remainingText = "";
                return;
            }
            case 3: {
                if ((lastDartFlags & 0x100) != 0 && lastDartScore != 50) {
                    lastDartScore /= 2;
                }
                if ((lastDartFlags & 0x200) != 0) {
                    lastDartScore /= 3;
                }
                int points;
                if (lastDartScore == roundPoints[turnPlayer]) {
                    if ((lastDartFlags & 0x100) != 0 && lastDartScore != 50) {
                        points = 1;
                    }
                    else if ((lastDartFlags & 0x200) != 0) {
                        points = 2;
                    }
                    else if ((lastDartFlags & 0x400) != 0) {
                        points = 3;
                    }
                    else if ((lastDartFlags & 0x800) != 0) {
                        points = 4;
                    }
                    else {
                        points = 5;
                    }
                }
                else {
                    points = 5;
                }
                slotValues[3][turnPlayer] = roundBase + points;
                drawScoreSlot(3, turnPlayer, null, roundBase + points);
                scoreText = Main.extraTexts[39 + (points - 1)];
                return;
            }
            case 4: {
                if ((lastDartFlags & 0x100) != 0 && lastDartScore != 50) {
                    lastDartScore /= 2;
                }
                if ((lastDartFlags & 0x200) != 0) {
                    lastDartScore /= 3;
                }
                int points;
                if (lastDartScore == randomTargets[2 - dartsRemaining]) {
                    if ((lastDartFlags & 0x100) != 0 && lastDartScore != 50) {
                        points = 2;
                    }
                    else if ((lastDartFlags & 0x200) != 0) {
                        points = 3;
                    }
                    else if ((lastDartFlags & 0xc00) != 0) {
                        points = 1;
                    }
                    else {
                        points = 0;
                    }
                }
                else {
                    points = 0;
                }
                lastDartScore = points;
                slotValues[3][turnPlayer] += lastDartScore;
                drawScoreSlot(3, turnPlayer, null, slotValues[3][turnPlayer]);
                scoreText = Main.extraTexts[38 + lastDartScore];
                return;
            }
            case 5:
                if ((lastDartFlags & 0x100) != 0 && lastDartScore != 50) {
                    lastDartScore /= 2;
                }
                if ((lastDartFlags & 0x200) != 0) {
                    lastDartScore /= 3;
                }
                if (lastDartScore == targetSequence[targetsHit]) {
                    scoreText = Main.texts[168];
                    targetsHit++;
                    slotValues[1][0] = targetCount - targetsHit;
                    drawScoreSlot(1, 0, null, slotValues[1][0]);
                    if (targetsHit >= targetCount) {
                        canThrow = false;
                        return;
                    }
                    return;
                }
                scoreText = Main.texts[169];
                livesLeft--;
                slotValues[0][0] = livesLeft;
                drawScoreSlot(0, 0, null, slotValues[0][0]);
                canThrow = false;
                return;
            case 6: {
                slotValues[2 - dartsRemaining][0] = lastDartScore;
                drawScoreSlot(2 - dartsRemaining, 0, null, lastDartScore);
                checkoutRunningTotal += lastDartScore;
                slotValues[3][0] = checkoutRunningTotal;
                drawScoreSlot(3, 0, null, checkoutRunningTotal);
                scoreText = String.valueOf(lastDartScore);
                if (checkoutRunningTotal == checkoutGoal) {
                    isCheckoutCelebration = true;
                    showMessage(Main.texts[168], null, null, true, true, 3 * Main.ticksPerSecond / 2);
                    canThrow = false;
                    return;
                }
                if (checkoutRunningTotal > checkoutGoal) {
                    canThrow = false;
                    showMessage(Main.texts[177], null, null, true, true, 3 * Main.ticksPerSecond / 2);
                    return;
                }
                if (dartsRemaining != 0) {
                    return;
                }
                canThrow = false;
                showMessage(Main.texts[178], null, null, true, true, 3 * Main.ticksPerSecond / 2);
                return;
            }
            default:
                return;
        }
    }

    private static void checkLegWon()
    {
        if (isThrowOff) {
            return;
        }
        switch (gameMode) {
            case 0:
            case 1:
                if (slotValues[2][turnPlayer] == 0 && (lastDartFlags & 0x100) != 0) {
                    slotValues[1][turnPlayer]++;
                    drawScoreSlot(1, turnPlayer, null, slotValues[1][turnPlayer]);
                    lastWinner = turnPlayer;
                    break;
                }
                return;
            case 2:
                if (roundBonus[turnPlayer] == 50 && lastDartScore == 50) {
                    slotValues[1][turnPlayer]++;
                    drawScoreSlot(1, turnPlayer, null, slotValues[1][turnPlayer]);
                    lastWinner = turnPlayer;
                    break;
                }
                return;
            case 3:
                if (turnCounter == 17 && (!canThrow || dartsRemaining == 0)) {
                    lastWinner = slotValues[3][0] < slotValues[3][1] ? 0 : 1;
                    slotValues[1][lastWinner]++;
                    drawScoreSlot(1, lastWinner, null, slotValues[1][lastWinner]);
                    break;
                }
                return;
            case 4:
                if (dartsRemaining == 0 && turnCounter >= 15) {
                    lastWinner = slotValues[3][0] > slotValues[3][1] ? 0 : 1;
                    slotValues[1][lastWinner]++;
                    drawScoreSlot(1, lastWinner, null, slotValues[1][lastWinner]);
                    break;
                }
                return;
            default:
                return;
        }
        legsWon[lastWinner]++;
        isRoundStarted = false;
    }

    private static void aimAt(int value, int ringType, int skill)
    {
        int radius = 0;
        int number = 0;
        int ring = ringType;
        int accuracy = Math.min(skill, 99);
        if (ring == 8) {
            ring = value == 50 ? 0 : value == 25 ? 1 : value % 3 == 0 ? 3 : (value & 1) == 0 ? 5 : 7;
        }
        switch (ring) {
            case 0:
                number = value;
                radius = 0;
                break;
            case 1:
                number = value;
                radius = (ringRadii[0] + ringRadii[1]) / 2;
                break;
            case 3:
                number = value / 3;
                radius = (ringRadii[2] + ringRadii[3]) / 2;
                break;
            case 5:
                number = value / 2;
                radius = (ringRadii[4] + ringRadii[5]) / 2;
                break;
            case 7: {
                number = value;
                int inner = ringRadii[3];
                int outer = ringRadii[4];
                int spread = Math.max(1, (100 - accuracy) * ((outer - inner) / 2) / 100);
                radius = (inner + outer) / 2 + Engine.random.nextInt() % spread;
                break;
            }
            default:
                break;
        }
        int spread = Math.max(1, (100 - accuracy) * 12 / 100);
        // For the two bull rings the number is irrelevant, so a random wedge direction is used.
        // For the others segmentAngles is indexed by board number minus one. One turn (512) is
        // added so a negative jitter on angle 0 (wedge 6) still indexes the table.
        int angle = 512 + segmentAngles[ring <= 1 ? Math.abs(Engine.random.nextInt() % 20) : number - 1]
                + Engine.random.nextInt() % spread;
        aimX = Gfx.sinTable[(angle + 128) % 512] * radius >> 14;
        aimY = Gfx.sinTable[angle % 512] * radius >> 14;
    }

    private static boolean isFinishable(int value, int darts)
    {
        boolean result = true;
        if (darts == 1) {
            result = value == 50 || value <= 40 && (value & 1) == 0;
        }
        else {
            if (value <= bullThresholds[darts - 1]) {
                int i;
                for (i = checkoutValues[darts - 1].length - 1; i >= 0 && value != checkoutValues[darts - 1][i]; i--) {
                }
                if (i <= -1) {
                    return result;
                }
            }
            result = false;
        }
        return result;
    }

    private static int countHalvings(int value)
    {
        int count = 0;
        int current;
        int half;
        for (int n = current = value; (half = n / 2) > 0; n = half) {
            if (current % half == 0) {
                count++;
            }
            current /= 2;
        }
        return count;
    }

    private static int chooseAiThrow()
    {
        try {
            int skill = isQuickPlay == 0 ? opponentTable[level][3] : 99;
            if (isThrowOff) {
                aimAt(50, 0, skill);
                return 0;
            }
            int result;
            switch (gameMode) {
                case 0:
                case 1: {
                    int remaining = slotValues[2][turnPlayer];
                    int best = 0;
                    if (remaining != 50 && (remaining > 40 || (remaining & 1) != 0)) {
                        // Prefer a throw that leaves a double that halves well
                        int bestScore = 0;
                        for (int i = scoreValues.length - 1; i >= 0; i--) {
                            int left;
                            int halvings;
                            if ((left = remaining - scoreValues[i]) > 0 && (left == 50 || left <= 40 && (left & 1) == 0)
                                    && (halvings = countHalvings(left)) > bestScore) {
                                bestScore = halvings;
                                best = scoreValues[i];
                            }
                        }
                        if (bestScore > 0) {
                            aimAt(best, 8, skill);
                            return best;
                        }
                        int dartsLeftIndex = (dartsRemaining - 1 + 2) % 3;
                        int pick = 0;
                        if (dartsLeftIndex >= 1) {
                            for (; pick < scoreValues.length; pick++) {
                                int k;
                                for (k = checkoutValues[dartsLeftIndex].length - 1;
                                        k >= 0 && remaining - scoreValues[pick] != checkoutValues[dartsLeftIndex][k]; k--) {
                                }
                                if (k == -1) {
                                    break;
                                }
                            }
                        }
                        aimAt(scoreValues[pick], 8, skill);
                        return scoreValues[pick];
                    }
                    aimAt(remaining, remaining == 50 ? 0 : 5, skill);
                    return remaining;
                }
                case 2: {
                    int value;
                    int ring;
                    if (roundPoints[turnPlayer] == 50) {
                        value = 50;
                        ring = 0;
                    }
                    else {
                        value = roundPoints[turnPlayer] * 3;
                        ring = 3;
                    }
                    aimAt(value, ring, skill);
                    return roundPoints[turnPlayer];
                }
                case 3: {
                    if (dartsRemaining < 3 && lastDartScore == roundPoints[turnPlayer] && (lastDartFlags & 0x300) != 0) {
                        requestState(19);
                        return -1;
                    }
                    int value;
                    int ring;
                    if (dartsRemaining == 1) {
                        value = roundPoints[turnPlayer] * 3;
                        ring = 3;
                    }
                    else {
                        value = roundPoints[turnPlayer] * 2;
                        ring = 5;
                    }
                    aimAt(value, ring, skill);
                    result = roundPoints[turnPlayer];
                    break;
                }
                case 4:
                    aimAt(randomTargets[3 - dartsRemaining] * 3, 3, skill);
                    return 0;
                default:
                    return 0;
            }
            return result;
        }
        catch (Exception ex) {
            return 0;
        }
    }

    private static int segmentAt(int x, int y)
    {
        int segment;
        for (segment = 0; segment < segmentVectors.length - 1 >> 1
                && (cross(0, 0, segmentVectors[segment * 2], segmentVectors[1 + segment * 2], x, y) <= 0
                || cross(0, 0, segmentVectors[(segment + 1) * 2], segmentVectors[1 + (segment + 1) * 2], x, y) > 0);
                segment++) {
        }
        return segment;
    }

    // Returns the score in the low byte; 0x100 double, 0x200 treble, 0x400 inner single, 0x800 outer single
    private static int scoreAt(int x, int y)
    {
        int ring = 0;
        int distSq = x * x + y * y;
        lastDistances[turnPlayer] = distSq;
        for (; ring < ringRadiiSquared.length && distSq > ringRadiiSquared[ring]; ring++) {
        }
        int result;
        if (ring == 6) {
            result = 0;
        }
        else if (ring == 0) {
            result = 306;
        }
        else if (ring == 1) {
            result = 25;
        }
        else {
            int number = segmentOrder[segmentAt(x, y)];
            int value;
            int flags;
            if (ring == 3) {
                value = number * 3;
                flags = 512;
            }
            else if (ring == 5) {
                value = number * 2;
                flags = 256;
            }
            else if (ring == 2) {
                value = number;
                flags = 1024;
            }
            else {
                if (ring != 4) {
                    return number;
                }
                value = number;
                flags = 2048;
            }
            result = value | flags;
        }
        return result;
    }

    private static void pickDartLanding()
    {
        throwPower = dartDepth + depthOffset;
        if (throwPower == zTarget + depthOffset) {
            throwPower = 1;
        }
        int angle = Math.abs(Engine.random.nextInt() % 512);
        int spread = Math.abs(Engine.random.nextInt() % throwPower);
        throwTargetX = aimX + ((Gfx.sinTable[128 + angle] >> 7) * spread >> 7);
        throwTargetY = aimY + ((Gfx.sinTable[angle] >> 7) * spread >> 7);
    }

    /**
     * Only seat 1 is computer-controlled, and only when vsComputer is set.
     */
    private static boolean isPlayerTurn()
    {
        if (turnPlayer == 1 && vsComputer) {
            return false;
        }
        return true;
    }

    private static int cross(int x0, int y0, int x1, int y1, int x2, int y2)
    {
        return (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
    }

    private static void drawBoard(int offsetX, int offsetY)
    {
        int x = aimScrollX + offsetX;
        int y = aimScrollY + offsetY;
        if (isQuickPlay == 1) {
            int tileX;
            int startX = tileX = x >= 0 ? -(x % 88) : -(x % 88) - 88;
            for (int tileY = y >= 0 ? -(y % 88) : -(y % 88) - 88; tileY < 320; tileY += 88) {
                for (; tileX < 240; tileX += 88) {
                    Gfx.drawSprite(75, tileX, tileY, 0, 0);
                }
                tileX = startX;
            }
        }
        else {
            int tileX = x >= 0 ? -(x % 85) : -(x % 85) - 85;
            for (; tileX < 240; tileX += 85) {
                Gfx.drawSprite(73, tileX, centerY - y - 320, 0, 0);
                Gfx.drawSprite(74, tileX, centerY - y, 0, 0);
            }
        }
        Gfx.drawSprite(20, 120 - x, centerY - y, 0, 0);
        for (int i = 0; i < landedDartCount; i++) {
            Gfx.drawSprite(24, 120 - x + landedDartX[i], centerY - y + landedDartY[i], landedDartFrame[i], 0);
        }
        if (gameMode != 5 && !isThrowOff && currentState != 15 && currentState != 16 && currentState != 18) {
            for (int i = 0; i < dartsRemaining; i++) {
                Gfx.drawSprite(30, 2 + 27 * i - offsetX, 2 - offsetY, turnPlayer, 0);
            }
        }
    }

    private static void drawCrosshair(Graphics graphics, int x, int y, int size)
    {
        graphics.setColor(0);
        graphics.fillRect(x - size - 1, y - 1, size * 2 + 3, 3);
        graphics.fillRect(x - 1, y - size - 1, 3, size * 2 + 3);
        int length = ringColors.length;
        int colorIndex = stateTicks % (3 * length) / 3;
        for (int i = 4; i >= 0; i--) {
            int arm = size * (i + 1) / 5;
            graphics.setColor(ringColors[colorIndex]);
            graphics.fillRect(x - arm, y, arm * 2 + 1, 1);
            graphics.fillRect(x, y - arm, 1, arm * 2 + 1);
            colorIndex = (colorIndex + 1) % length;
        }
    }

    private static void drawTimerBar(Graphics graphics, int elapsed, int limit)
    {
        int used = Math.min(limit, elapsed);
        graphics.setColor(0);
        graphics.drawRect(81, 29, 79, 7);
        graphics.setColor(used > limit * 2 / 3 && (Main.ms_iFrame & 1) == 0 ? 16711680 : 16776960);
        graphics.fillRect(80, 28, (limit - used) * 80 / limit, 8);
        graphics.setColor(10526975);
        graphics.drawRect(80, 28, 79, 7);
    }

    private static void drawMenu(Graphics graphics)
    {
        graphics.setColor(4982272);
        graphics.fillRect(0, 160 - menuHalfHeight + halfLineHeight, 240, menuHalfHeight * 2 - 2);
        GameFlow.drawSelection(graphics);
        Menu.paint(graphics, menuItemCount);
        graphics.setClip(0, 161 - menuHalfHeight - halfLineHeight, 239, lineHeight);
        graphics.drawImage(Gfx.sprites[Gfx.spriteInfo[21][0]][0], 0, 161 - menuHalfHeight - halfLineHeight, 0);
        graphics.setClip(0, 0, 240, 320);
        Gfx.drawString(graphics, 0, Main.texts[menuTitleId], 120, 160 - menuHalfHeight - halfLineHeight + 3, 0, 5);
        graphics.setColor(16612360);
        graphics.drawRect(0, 160 - menuHalfHeight - halfLineHeight, 239, menuHalfHeight * 2 - 4 + lineHeight);
        graphics.fillRect(0, 160 - menuHalfHeight + halfLineHeight, 239, 1);
    }

    private static void drawPreview(Graphics graphics)
    {
        Image img;
        if (isPlayerTurn()) {
            img = thumbImage;
        }
        else {
            img = previewImage;
        }

        graphics.drawImage(img, 178, 2, 0);
    }

    private static void drawTextLines(Graphics graphics, String[] lines, int count, int font, int baseY, int span)
    {
        for (int i = 0; i < count; i++) {
            Gfx.drawString(graphics, font, lines[i], 120,
                    baseY + span * (i + 1) / (lines.length + 1) + Gfx.baselineOffsets[font], 0, 17);
        }
    }

    public static void paint(Graphics graphics)
    {
        int scaleX;
        int scaleY;
        int offsetY;
        int offsetX;
        if (currentState != 2 && currentState != 29 && currentState != 3 && currentState != 4 && currentState != 5
                && currentState != 19 && currentState != 15 && currentState != 16 && currentState != 18) {
            if (currentState != 1 && currentState != 12) {
                aimScrollY = 0;
                aimScrollX = 0;
                offsetY = 0;
                offsetX = 0;
                depthPercent = 0;
            }
            else {
                scaleX = aimX * 100 / 6400;
                scaleY = aimY * 100 / 6400;
                offsetX = 120 - aimScrollX + scaleX;
                offsetY = centerY - aimScrollY + scaleY;
            }
        }
        else {
            scaleX = aimX * 100 / 6400;
            scaleY = aimY * 100 / 6400;
            aimScrollX = (aimScrollX + scaleX / 3) / 2;
            aimScrollY = (aimScrollY + scaleY / 3) / 2;
            offsetX = 120 - aimScrollX + scaleX;
            offsetY = centerY - aimScrollY + scaleY;
        }
        if (reentrancyDepth != 0) {
            return;
        }
        int leftKey;
        int rightKey;
        switch (currentState) {
            case 2: {
                drawBoard(0, 0);
                drawCrosshair(graphics, offsetX, offsetY, 12);
                drawPreview(graphics);
                if (gameMode == 6) {
                    drawTimerBar(graphics, checkoutTimer, checkoutTimeLimit);
                }
                else if (forcePlay) {
                    drawTimerBar(graphics, flyTimer, flyTimeLimit);
                }
                drawBackdrop(graphics);
                if (isBonusMode) {
                    if (subMessage != null) {
                        byte half = Gfx.fontHeights[0];
                        graphics.setColor(0);
                        graphics.fillRect(0, 160 - half, 240, half * 2);
                        graphics.setColor(16612360);
                        graphics.fillRect(0, 160 - half, 240, 1);
                        graphics.fillRect(0, 160 + half, 240, 1);
                        Gfx.drawString(graphics, 0, subMessage, 120, 160, 0, 17);
                    }
                    else if (gameMode == 6 && stateTicks < pauseDuration && dartsRemaining == 3 && previousState != 3) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 160 - Gfx.fontHeights[0], 240, 2 * Gfx.fontHeights[0]);
                        graphics.setColor(16612360);
                        graphics.fillRect(0, 160 - Gfx.fontHeights[0], 240, 1);
                        graphics.fillRect(0, 160 + Gfx.fontHeights[0] - 1, 240, 1);
                        Gfx.drawString(graphics, 0, checkoutHint, 120, 160, 0, 17);
                    }
                }
                if (isPlayerTurn()) {
                    leftKey = gameMode == 3 && dartsRemaining <= 2 ? 82 : -1;
                    rightKey = 81;
                    break;
                }
                return;
            }
            case 3: {
                int targetRadius = (zTarget + depthOffset) * 100 / 6400;
                int peakRadius = (zPeak + depthOffset) * 100 / 6400;
                depthPercent = (dartDepth + depthOffset) * 100 / 6400;
                if (!Main.ms_bUnpauseFirstFrame && stateFrames >= 2) {
                    graphics.drawImage(frameImage, offsetX - halfImageSize, offsetY - halfImageSize, 0);
                }
                else {
                    drawBoard(0, 0);
                }
                drawCrosshair(graphics, offsetX, offsetY, 6);
                if (isPlayerTurn()) {
                    if (!timedBonus) {
                        drawCircleOutline(graphics, offsetX, offsetY, peakRadius, 16711935);
                    }
                    drawCircleOutline(graphics, offsetX, offsetY, targetRadius, 65280);
                    drawCircleOutline(graphics, offsetX, offsetY, depthPercent, 5765375);
                }
                drawPreview(graphics);
                if (gameMode == 6) {
                    drawTimerBar(graphics, checkoutTimer, checkoutTimeLimit);
                }
                else if (forcePlay) {
                    drawTimerBar(graphics, flyTimer, flyTimeLimit);
                }
                drawBackdrop(graphics);
                if (isPlayerTurn() && (!forcePlay || flyTimer < flyTimeLimit) && stateTicks % 6 / 3 == 0) {
                    leftKey = -1;
                    rightKey = 79;
                    break;
                }
                return;
            }
            case 4: {
                depthPercent = throwPower * 100 / 6400;
                int dartX = aimX + (throwTargetX - aimX) * animTicks / animDuration;
                drawBoard(0, 0);
                if (throwPower != 1) {
                    if ((Main.ms_iFrame & 1) == 0) {
                        drawCircleOutline(graphics, offsetX, offsetY, depthPercent, 16777215);
                    }
                }
                else {
                    // Sparks burst out of a perfect throw
                    int distance = animTicks * 3;
                    int size = 5 * (animDuration - animTicks) / animDuration;
                    for (int i = 0; i < 12; i++) {
                        int angle = (animPhase + i * 42) % 512;
                        int sparkY = offsetY + (Gfx.sinTable[angle] * distance >> 14);
                        int sparkX = offsetX + (Gfx.sinTable[128 + angle] * distance >> 14);
                        graphics.setColor(16777215);
                        graphics.fillRect(sparkX - (size >> 1), sparkY - (size >> 1), size, size);
                    }
                }
                Gfx.drawSprite(22 + Math.min(2, animTicks / 6), 120 - aimScrollX + dartX * 100 / 6400,
                        centerY - aimScrollY + animPosition * 100 / 6400 + scoreRowOffset, turnPlayer, animStepX);
                if (gameMode == 6) {
                    drawTimerBar(graphics, checkoutTimer, checkoutTimeLimit);
                }
                drawBackdrop(graphics);
                drawPreview(graphics);
                leftKey = -1;
                rightKey = -1;
                break;
            }
            case 5:
                drawBoard(0, 0);
                if (stateTicks < displayTicksLimit) {
                    Gfx.drawString(graphics, 0, scoreText, 120 - aimScrollX + landedSpotX,
                            centerY + landedSpotY - stateTicks, 0, 9);
                    if (remainingText != null && remainingText != "" && (!isBigScore || (Main.ms_iFrame & 3) > 0)) {
                        Gfx.drawString(graphics, 0, remainingText, 120 - aimScrollX + landedSpotX,
                                centerY + landedSpotY - stateTicks + Gfx.fontHeights[0], 0, 9);
                    }
                }
                if (gameMode == 6) {
                    drawTimerBar(graphics, checkoutTimer, checkoutTimeLimit);
                }
                drawBackdrop(graphics);
                drawPreview(graphics);
                leftKey = -1;
                rightKey = -1;
                break;
            case 8: {
                int open = hasSliding ? 66 - slideSpeed * 66 / 256 : slideSpeed * 66 / 256;
                drawScenery(graphics);
                graphics.drawImage(messageImage, slideOffset * 240 / 256, 160 - open - messageImageHeight, 0);
                graphics.setClip(0, 160 - open, 240, open * 2);
                if (spriteWidth < 240) {
                    GameFlow.drawBackground();
                    graphics.setColor(16777215);
                    graphics.drawRect((240 - spriteWidth >> 1) - 1, 160 - (spriteHeight >> 1) - 1, spriteWidth + 1,
                            spriteHeight + 1);
                }
                graphics.drawImage(Gfx.sprites[menuIdsMain[difficultyIndex]][0], 240 - spriteWidth >> 1,
                        160 - (spriteHeight >> 1), 0);
                graphics.setColor(16744448);
                graphics.fillRect(0, 160 - open, 240, 1);
                graphics.fillRect(0, 159 + open, 240, 1);
                graphics.setClip(0, 0, 240, 320);
                drawTextLines(graphics, introLines, 3, 0, 0, 94 - messageImageHeight);
                int boxHeight = Gfx.fontHeights[0] * 3;
                int half = hasSliding ? boxHeight / 2 - slideSpeed * (boxHeight / 2) / 256
                        : slideSpeed * (boxHeight / 2) / 256;
                graphics.setColor(0);
                graphics.fillRect(-1, statusLineY - half, 242, half * 2);
                graphics.setColor(16744448);
                graphics.drawRect(-1, statusLineY - half, 241, half * 2 - 1);
                if (slideSpeed == 0 && hasSliding) {
                    Gfx.drawString(graphics, 0, Main.texts[132 + difficultyIndex], 120, 273, 0, 17);
                }
                GameFlow.drawSoftKeys(80, GameFlow.cheatDone ? 79 : -1);
                return;
            }
            case 9: {
                int slide = hasSliding ? 240 - slideSpeed2 * 240 / 256 : slideSpeed2 * 240 / 256;
                int open = !hasSliding && (slideSpeed != 0 || slideOffset != 0) ? slideSpeed * 66 / 256
                        : 66 - slideSpeed * 66 / 256;
                drawScenery(graphics);
                graphics.drawImage(messageImage, -(slideOffset * 240) / 256, 160 - open - messageImageHeight, 0);
                graphics.setClip(0, 160 - open, 240, open * 2);
                GameFlow.drawBackground();
                graphics.setColor(16744448);
                graphics.fillRect(0, 160 - open, 240, 1);
                graphics.fillRect(0, 159 + open, 240, 1);
                graphics.setClip(0, 0, 240, 320);
                if (hasSliding && slideSpeed == 0 && slide < 120) {
                    Gfx.drawSprite(86 + stageIndex, 120 - Engine.random.nextInt() % 4,
                            160 - Engine.random.nextInt() % 4, 0, 0);
                }
                if (slideSpeed2 < 256 && (slideSpeed2 != 0 || hasSliding)) {
                    Gfx.drawSprite(31 + stageIndex, -60 + slide, 224, 0, 0);
                    for (int i = 0; i < 3; i++) {
                        Gfx.drawString(graphics, 0, Main.extraTexts[2 + stageIndex * 3 + i], statsBaseX + 240 - slide,
                                statsY + i * Gfx.fontHeights[0], 0, 9);
                    }
                    int textX = -scrollOffset;
                    int labelIdx = 0;
                    while (textX < 240) {
                        if (textX + scrollLabelWidths[labelIdx] > 0) {
                            Gfx.drawString(graphics, 1, scrollLabels[labelIdx], textX,
                                    160 + open - Gfx.fontHeights[1], 0, 0);
                        }
                        textX += scrollLabelWidths[labelIdx];
                        labelIdx = labelIdx + 1 & 3;
                    }
                    if ((slideSpeed2 == 0) == (slideSpeed == 0)) {
                        graphics.drawImage(textBoxImage, -1, statusLineY - textBoxHeight / 2, 0);
                    }
                    else {
                        int half = hasSliding ? textBoxHeight / 2 - slideSpeed2 * (textBoxHeight / 2) / 256
                                : slideSpeed2 * (textBoxHeight / 2) / 256;
                        graphics.setColor(0);
                        graphics.fillRect(-1, statusLineY - half, 242, half * 2);
                        graphics.setColor(16744448);
                        graphics.drawRect(-1, statusLineY - half, 241, half * 2 - 1);
                    }
                }
                Gfx.drawString(graphics, 0, Main.texts[46], 120, messageY, 0, 9);
                GameFlow.drawSoftKeys(80, GameFlow.cheatDone ? 79 : -1);
                return;
            }
            case 11: {
                int offset = 60 - slideSpeed2 * 60 / 256;
                drawScenery(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 145, 240, 30);
                graphics.setColor(16744448);
                graphics.drawRect(-1, 145, 242, 29);
                for (int i = 0; i < 4; i++) {
                    Gfx.drawSprite(65, 120 + (Gfx.sinTable[(i * 128 + 128 + spinAngle * 4) % 512] * spinRadius >> 14)
                            - offset, 160 + (Gfx.sinTable[(i * 128 + spinAngle * 4) % 512] * spinRadius >> 14), 0, 0);
                }
                if (checkoutStreak[turnPlayer] >= 2) {
                    Gfx.drawString(graphics, 0, playerStatusLabels[turnPlayer], 120 + Engine.random.nextInt() % 3,
                            280 + Engine.random.nextInt() % 3, 0, 17);
                }
                if (spinRadius == 0 && !isPlayerTurn()) {
                    Gfx.drawSprite(86 + stageIndex, 120 + offset, 160, 0, 0);
                }
                if (GameFlow.gameType == 2) {
                    leftKey = 80;
                    rightKey = -1;
                    break;
                }
                return;
            }
            case 13: {
                int slide = slideSpeed * 240 / 256;
                int matchWon = legsWon[lastWinner] == targetScore ? 1 : 0;
                drawScenery(graphics);
                drawTextLines(graphics, winnerLines, 2, 0, rowsTopY - (94 - messageImageHeight), 94 - messageImageHeight);
                for (int i = 0; i < 2; i++) {
                    graphics.setColor(0);
                    graphics.fillRect(0, rowsTopY + i * rowSpacing, 240, rowInnerHeight);
                    graphics.setColor(16744448);
                    graphics.fillRect(0, rowsTopY + i * rowSpacing - 1, 240, 1);
                    graphics.fillRect(0, rowsTopY + i * rowSpacing + rowInnerHeight, 240, 1);
                    if (matchWon == 0 || i != lastWinner || Main.ms_iFrame % 3 != 0) {
                        Gfx.drawString(graphics, 0, resultNames[i], 120 - labelWidth + slide, rowsTextY + i * rowSpacing,
                                0, 8);
                        Gfx.drawString(graphics, 0, resultLegs[i], 120 + labelWidth + slide, rowsTextY + i * rowSpacing,
                                0, 10);
                    }
                    slide = -slide;
                }
                if (gameMode == 0 && throwsPerPlayer[turnPlayer] == 9) {
                    Gfx.drawString(graphics, 0, Main.texts[157], 120 + Engine.random.nextInt() % 3,
                            320 - Gfx.fontHeights[0] + Engine.random.nextInt() % 3, 0, 5);
                }
                leftKey = 80;
                rightKey = -1;
                break;
            }
            case 14:
                GameFlow.drawBackground();
                if (menuActive) {
                    drawMenu(graphics);
                }
                else {
                    Gfx.drawString(graphics, 0, Main.texts[100], 120, 29, 0, 9);
                    GameFlow.drawTiles(19, 32, 206, 150);
                    drawFrame(graphics, 19, 32, 206, 150, 1, 11087910);
                    GameFlow.drawTiles(19, 191, 128, infoBoxHeight);
                    drawFrame(graphics, 19, 191, 128, infoBoxHeight, 1, 11087910);
                    Gfx.drawSprite(31, previewX, 320, 0, 0);
                    drawTextLines(graphics, menuInfoLines, 4, 0, 32, 150);
                    Gfx.drawWrapped(graphics, descriptionIds[descriptionIndex], Main.dialogTexts,
                            descriptionFlags[descriptionIndex], 22, descriptionY, 125, 1, 0, 11, 8);
                }
                leftKey = 80;
                rightKey = 78;
                break;
            case 15:
            case 16:
                drawBoard(0, 0);
                drawMenu(graphics);
                leftKey = 77;
                rightKey = 78;
                break;
            case 18:
                drawBoard(0, 0);
                graphics.setColor(4982272);
                graphics.fillRect(-1, resultPanelY + lineHeight, 241, resultPanelHeight - lineHeight);
                graphics.setClip(0, resultPanelY + 1, 240, lineHeight);
                graphics.drawImage(Gfx.sprites[Gfx.spriteInfo[21][0]][0], 0, resultPanelY + 1, 0);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(16612360);
                graphics.drawRect(0, resultPanelY, 239, resultPanelHeight - 1);
                graphics.fillRect(0, resultPanelY + lineHeight, 240, 1);
                Gfx.drawString(graphics, 0, Main.texts[isConfirmPending ? 163 : 23 + gameMode], 120, resultPanelY + 3,
                        0, 5);
                Gfx.drawWrapped(graphics, helpTextIds[isConfirmPending ? helpTextIds.length - 1 : gameMode], Main.texts,
                        helpTextFlags, 4, resultPanelY + lineHeight + 5, 231, 1, 0, resultLineHeight, 4);
                leftKey = 77;
                rightKey = -1;
                break;
            case 19:
                drawBoard(0, 0);
                drawBackdrop(graphics);
                drawPreview(graphics);
                leftKey = -1;
                rightKey = -1;
                break;
            case 20: {
                int slide = hasSliding ? 240 - slideSpeed2 * 240 / 256 : slideSpeed2 * 240 / 256;
                int linesY = slideOffset * (rowsTopY - (94 - messageImageHeight)) / 256;
                int open = 66 - slideSpeed * 66 / 256;
                drawScenery(graphics);
                graphics.drawImage(messageImage, slideOffset * 240 / 256, 160 - open - messageImageHeight, 0);
                graphics.setClip(0, 160 - open, 240, open * 2);
                GameFlow.drawBackground();
                graphics.setColor(16744448);
                graphics.fillRect(0, 160 - open, 240, 1);
                graphics.fillRect(0, 159 + open, 240, 1);
                graphics.setClip(0, 0, 240, 320);
                if (slideSpeed2 < 256 && (slideSpeed2 != 0 || hasSliding)) {
                    Gfx.drawSprite(31 + stageIndex, -120 + slide, 224, 0, 0);
                    if ((slideSpeed2 == 0) == (slideSpeed == 0)) {
                        graphics.drawImage(textBoxImage, -1, statusLineY - textBoxHeight / 2, 0);
                    }
                    else {
                        int half = hasSliding ? textBoxHeight / 2 - slideSpeed2 * (textBoxHeight / 2) / 256
                                : slideSpeed2 * (textBoxHeight / 2) / 256;
                        graphics.setColor(0);
                        graphics.fillRect(-1, statusLineY - half, 242, half * 2);
                        graphics.setColor(16744448);
                        graphics.drawRect(-1, statusLineY - half, 241, half * 2 - 1);
                    }
                }
                drawTextLines(graphics, winnerLines, 2, 0, linesY, 94 - messageImageHeight);
                leftKey = 80;
                rightKey = -1;
                break;
            }
            case 21:
                drawScenery(graphics);
                graphics.drawImage(messageImage, 0, 94 - messageImageHeight, 0);
                graphics.setClip(0, 94, 240, 132);
                GameFlow.drawBackground();
                graphics.setColor(16744448);
                graphics.setClip(0, 0, 240, 320);
                graphics.fillRect(0, 94, 240, 1);
                graphics.fillRect(0, 225, 240, 1);
                graphics.setClip(0, 0, 240, 320);
                drawTextLines(graphics, resultLines, 4, 0, 94, 132);
                drawTextLines(graphics, winnerLines, 2, 0, 0, 94 - messageImageHeight);
                leftKey = 80;
                rightKey = -1;
                break;
            case 22: {
                int open = slideSpeed * 66 / 256;
                if (previousState == 30) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                }
                else {
                    drawScenery(graphics);
                }
                graphics.drawImage(messageImage, -((256 - slideOffset) * 240) / 256, 160 - open - messageImageHeight, 0);
                graphics.setClip(0, 160 - open, 240, open * 2);
                GameFlow.drawBackground();
                graphics.setColor(16744448);
                graphics.fillRect(0, 160 - open, 240, 1);
                graphics.fillRect(0, 159 + open, 240, 1);
                graphics.setClip(0, 0, 240, 320);
                if (slideOffset == 0 && isQuickPlay == 0 && (lastWinner != 0 || level % 3 != 2)) {
                    int firstY = 138 - Gfx.fontHeights[0] / 2 + Gfx.fontOffsets[0];
                    int secondY = 182 - Gfx.fontHeights[0] / 2 + Gfx.fontOffsets[0];
                    Gfx.drawString(graphics, 0, Main.texts[lastWinner == 0 ? 93 : 107], 120, firstY, 0, 5);
                    Gfx.drawString(graphics, 0, Main.texts[lastWinner == 0 ? 94 : 108], 120, secondY, 0, 5);
                }
                leftKey = 80;
                rightKey = -1;
                break;
            }
            case 25: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (endPanelPhase != 5) {
                    int cloudX;
                    if ((cloudX = -stateTicks % 120) != 0) {
                        cloudX -= 120;
                    }
                    for (; cloudX < 240; cloudX += 120) {
                        Gfx.drawSprite(56, cloudX, 70, 0, 0);
                    }
                    for (int i = 0; i < 2; i++) {
                        Gfx.drawSprite(84 + i, 120 + Engine.random.nextInt() % 120, 161 - Engine.random.nextInt() % 35,
                                0, 0);
                    }
                    graphics.setClip(0, 70, 240, 140);
                    graphics.drawImage(Gfx.sprites[35][0], titleX, Math.max(titleY, 210 - stateTicks), 0);
                    graphics.setClip(0, 0, 240, 320);
                    Gfx.drawString(graphics, 0, Main.texts[115], 120, 35, 0, 17);
                }
                switch (endPanelPhase) {
                    case 0:
                        for (int i = 0; i < 3; i++) {
                            Gfx.drawString(graphics, 0,
                                    endingLineIds[GameFlow.languageIndex][i] == -1 ? levelTitleText
                                    : Main.texts[endingLineIds[GameFlow.languageIndex][i]], 120,
                                    265 - Gfx.fontHeights[0] + i * Gfx.fontHeights[0], 0, 17);
                        }
                        break;
                    case 1:
                        if ((Main.ms_iFrame & 7) > 1) {
                            for (int i = 0; i < 3; i++) {
                                Gfx.drawString(graphics, 0, Main.texts[111 + i], 120,
                                        265 - Gfx.fontHeights[0] + i * Gfx.fontHeights[0], 0, 17);
                            }
                        }
                        break;
                    case 2:
                        Gfx.drawString(graphics, 0, finalScoreText, 120, 265 - Gfx.fontHeights[0], 0, 17);
                        Gfx.drawString(graphics, 0, rankText, 120, 265 + Gfx.fontHeights[0], 0, 17);
                        break;
                    case 3:
                    case 4:
                        Gfx.drawWrapped(graphics, endPanelPhase == 3 ? lineOneTextIds : lineTwoTextIds, Main.texts,
                                textFlags, 120, endPanelPhase == 3 ? lineOneY : lineTwoY, 230, 0, 0, -1024, 5);
                        break;
                    case 5:
                        graphics.setColor(16744448);
                        Gfx.drawSprite(menuIdsExtra[3], (240 - Gfx.sprites[menuIdsMain[3]][0].getWidth()) / 2,
                                94, 0, 0);
                        graphics.fillRect(0, 94, 240, 1);
                        graphics.fillRect(0, 225, 240, 1);
                        Gfx.drawString(graphics, 0, Main.texts[115], 120, 23, 0, 17);
                        Gfx.drawString(graphics, 0, Main.texts[186], 120, 47, 0, 17);
                        Gfx.drawString(graphics, 0, Main.texts[187], 120, 70, 0, 17);
                        Gfx.drawString(graphics, 0, Main.texts[129], 120, 257, 0, 17);
                        Gfx.drawString(graphics, 0, Main.texts[130], 120, 288, 0, 17);
                        break;
                    default:
                        break;
                }
                leftKey = 80;
                rightKey = -1;
                break;
            }
            case 26:
                GameFlow.drawLoading(graphics);
                return;
            case 27: {
                int upgradeId = GameFlow.upgradeTable[GameFlow.upgradeIndex][0] - 60;
                int[] upgrade = GameFlow.upgradeTable[GameFlow.upgradeIndex];
                drawScenery(graphics);
                graphics.drawImage(messageImage, slideOffset * 240 / 256, 94 - messageImageHeight, 0);
                graphics.setClip(0, 94, 240, 132);
                GameFlow.drawBackground();
                graphics.setColor(16744448);
                graphics.fillRect(0, 94, 240, 1);
                graphics.fillRect(0, 225, 240, 1);
                graphics.setClip(0, 0, 240, 320);
                Gfx.drawSprite(GameFlow.upgradeTable[GameFlow.upgradeIndex][0], 24, 160, 0, 0);
                Gfx.drawString(graphics, 0, Main.texts[119], 144, 106, 0, 5);
                Gfx.drawString(graphics, 0, Main.texts[GameFlow.upgradeIds[upgradeId]], 144, 142, 0, 9);
                if (Main.ms_iFrame % 5 >= 2) {
                    Gfx.drawString(graphics, 0, (upgrade[3] == 1 ? Main.extraTexts : Main.texts)[upgrade[2]], 144, 178,
                            0, 9);
                }
                int srcIndex;
                if (upgrade[0] == 62) {
                    srcIndex = 149;
                }
                else {
                    srcIndex = 148;
                }
                Gfx.drawString(graphics, 1, Main.texts[srcIndex], 120, 226 - Gfx.fontHeights[1], 0, 5);
                leftKey = 80;
                rightKey = -1;
                break;
            }
            case 28:
                GameFlow.drawBackground();
                Gfx.drawSprite(31, 120, textBoxX, 0, 0);
                graphics.drawImage(textBoxImage, -1, textBoxShadowX, 0);
                GameFlow.drawSoftKeys(80, -1);
                if (hintActive) {
                    GameFlow.drawBanner(graphics, 0, 32, 240, hintBarHeight, 0, 1, 16751616);
                    Gfx.drawString(graphics, 1, hintText, 120, hintTextY, 0, 17);
                    return;
                }
                return;
            case 29:
                drawBoard(0, 0);
                if (stateTicks < pauseDuration) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 160 - Gfx.fontHeights[0], 240, 2 * Gfx.fontHeights[0]);
                    graphics.setColor(16612360);
                    graphics.fillRect(0, 160 - Gfx.fontHeights[0], 240, 1);
                    graphics.fillRect(0, 160 + Gfx.fontHeights[0] - 1, 240, 1);
                    Gfx.drawString(graphics, 0, Main.texts[136], 120, 160, 0, 17);
                }
                else {
                    drawCrosshair(graphics, offsetX, offsetY, 12);
                }
                graphics.drawImage(previewImage, 178, 2, 0);
                drawBackdrop(graphics);
                leftKey = 80;
                rightKey = -1;
                break;
            case 30: {
                int open = 66 - slideSpeed * 66 / 256;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(messageImage, slideOffset * 240 / 256, 160 - open - messageImageHeight, 0);
                graphics.setClip(0, 160 - open, 240, open * 2);
                GameFlow.drawBackground();
                graphics.setColor(16744448);
                graphics.fillRect(0, 160 - open, 240, 1);
                graphics.fillRect(0, 159 + open, 240, 1);
                graphics.setClip(0, 0, 240, 320);
                if (slideSpeed2 < 256 && (slideSpeed2 != 0 || hasSliding)) {
                    Gfx.drawString(graphics, 0, Main.texts[170], 120 - slideSpeed2 * 240 / 256, 160 - (open >> 1), 0, 17);
                    Gfx.drawString(graphics, 0, Main.texts[171], 120 + slideSpeed2 * 240 / 256, 160, 0, 17);
                    if (slideSpeed2 == 0) {
                        Gfx.drawString(graphics, 0, resultText, 120, 160 + (open >> 1), 0, 17);
                    }
                }
                if (resultShown) {
                    drawMenu(graphics);
                }
                leftKey = 80;
                rightKey = -1;
                break;
            }
            default:
                return;
        }
        GameFlow.drawSoftKeys(leftKey, rightKey);
    }

    private static void drawCircleOutline(Graphics graphics, int x, int y, int size, int color)
    {
        graphics.setColor(color);
        graphics.drawArc(x - size, y - size, size << 1, size << 1, 0, 360);
    }

    private static void drawFrame(Graphics graphics, int x, int y, int w, int h, int thick, int color)
    {
        graphics.setColor(color);
        if (y >= 0) {
            graphics.fillRect(x, y, w, thick);
        }
        if (y + h <= 320) {
            graphics.fillRect(x, y + h, w, thick);
        }
        if (x >= 0) {
            graphics.fillRect(x, y, thick, h);
        }
        if (x + w <= 240) {
            graphics.fillRect(x + w, y, thick, h + thick);
        }
    }

    private static void updateHint()
    {
        if (GameFlow.optionChecked[0] && GameFlow.optionChecked[2]) {
            hintIndex = 1 - hintIndex;
        }

        hintText = GameFlow.menuLabels[hintIndex * 2 * 2 + 1];
    }

    public static void handleInput()
    {
        if (reentrancyDepth != 0) {
            return;
        }

        int nextState;
        switch (currentState) {
        case 2:
            if (isPlayerTurn() && (!isBonusMode || overlayTimer == 0)) {
                if (Main.isKeyPressed(5, true)) {
                    nextState = 15;
                    break;
                }

                if (Main.isKeyPressed(2, false) || Main.isKeyPressed(52, false)) {
                    aimVelX = -64;
                }
                else if (Main.isKeyPressed(3, false) || Main.isKeyPressed(54, false)) {
                    aimVelX = 64;
                }

                if (Main.isKeyPressed(0, false) || Main.isKeyPressed(50, false)) {
                    aimVelY = -64;
                }
                else if (Main.isKeyPressed(1, false) || Main.isKeyPressed(56, false)) {
                    aimVelY = 64;
                }

                // Diagonal keys
                if (Main.isKeyPressed(7, false) || Main.isKeyPressed(55, false)) {
                    aimVelX = -64;
                    aimVelY = 64;
                }
                else if (Main.isKeyPressed(8, false) || Main.isKeyPressed(57, false)) {
                    aimVelX = 64;
                    aimVelY = 64;
                }
                else if (Main.isKeyPressed(9, false) || Main.isKeyPressed(49, false)) {
                    aimVelX = -64;
                    aimVelY = -64;
                }
                else if (Main.isKeyPressed(10, false) || Main.isKeyPressed(51, false)) {
                    aimVelX = 64;
                    aimVelY = -64;
                }

                if (Main.isKeyPressed(6, false)) {
                    requestState(3);
                }
                if (Engine.isPressed(0) && gameMode == 3 && dartsRemaining < 3) {
                    nextState = 19;
                    break;
                }
            }
            return;

        case 3:
            if (isPlayerTurn()) {
                if (Main.isKeyPressed(5, true) && (!forcePlay || flyTimer < flyTimeLimit)) {
                    nextState = 2;
                    break;
                }
                if (Main.isKeyPressed(4, false)) {
                    pickDartLanding();
                    nextState = 4;
                    break;
                }
            }
            return;

        case 8:
            if (GameFlow.cheatDone && Main.isKeyPressed(5, true)) {
                if (level < 11) {
                    level++;
                }
                nextState = 14;
                break;
            }
            if (Main.isKeyPressed(4, false) && slideSpeed == 0 && hasSliding) {
                slideSpeed = 256;
                hasSliding = false;
                return;
            }
            return;

        case 9:
            if (GameFlow.cheatDone && Main.isKeyPressed(5, true)) {
                if (level < 11) {
                    level++;
                }
                nextState = 14;
                break;
            }
            if (Main.isKeyPressed(4, false) && slideSpeed == 0 && slideSpeed2 == 0 && hasSliding) {
                slideSpeed2 = 256;
                hasSliding = false;
                return;
            }
            return;

        case 11:
            if (GameFlow.gameType == 2 && Main.isKeyPressed(4, false)) {
                nextState = 12;
                break;
            }
            return;

        case 13:
            if (Main.isKeyPressed(4, false)) {
                if (legsWon[lastWinner] == targetScore) {
                    if (isQuickPlay != 0 && GameFlow.gameType == 2) {
                        Main.StartMode(1, 0, false, false, 0);
                        return;
                    }
                    nextState = 20;
                    break;
                }
                nextState = 0;
                break;
            }
            return;

        case 14:
            if (Main.isKeyPressed(5, true)) {
                if (!menuOpening && !menuActive) {
                    menuOpening = true;
                    return;
                }
                if (menuActive) {
                    menuActive = false;
                    return;
                }
                return;
            }
            if (!menuActive && Main.isKeyPressed(4, false) && !menuOpening && !menuActive) {
                nextState = 8;
                break;
            }
            return;

        case 15:
            if (Main.isKeyPressed(5, true)) {
                nextState = 2;
                break;
            }
            return;

        case 16:
            if (Main.isKeyPressed(5, true)) {
                nextState = 15;
                break;
            }
            return;

        case 18:
            if (Main.isKeyPressed(4, true)) {
                if (hasLegStarted) {
                    nextState = 15;
                    break;
                }
                if (gameMode != 3 && !isBonusMode) {
                    if (!isConfirmPending) {
                        requestState(18);
                        isConfirmPending = true;
                        return;
                    }
                    requestState(0);
                    isThrowOff = true;
                    isTwoLegMode = false;
                    return;
                }
                requestState(0);
                isThrowOff = false;
                isTwoLegMode = true;
                return;
            }
            return;

        case 20:
            if (Main.isKeyPressed(4, false) && slideSpeed == 0 && slideSpeed2 == 0 && hasSliding) {
                slideSpeed2 = 256;
                hasSliding = false;
                return;
            }
            return;

        case 21:
            if (Main.isKeyPressed(4, false)) {
                if (bonusAwarded < roundScore) {
                    bonusAwarded = roundScore;
                    return;
                }
                carryOverScore += roundScore;
                nextState = GameFlow.upgradeIndex < GameFlow.upgradeTable.length
                        && carryOverScore >= GameFlow.upgradeTable[GameFlow.upgradeIndex][4] ? 27 : 22;
                break;
            }
            return;

        case 22:
            if (slideOffset == 0 && Main.isKeyPressed(4, false) && isQuickPlay != 1) {
                if (lastWinner == 0) {
                    level++;
                    nextState = 14;
                    break;
                }
                Main.StartMode(1, 0, false, false, 0);
                return;
            }
            return;

        case 25:
            if (Main.isKeyPressed(4, true)) {
                if (level == 11) {
                    if (endPanelPhase < 4 && (endPanelPhase < 2 || GameFlow.upgradeIndex < GameFlow.upgradeTable.length)) {
                        endPanelPhase++;
                        return;
                    }
                    level++;
                    Main.setDelay(30);
                    Main.StartMode(1, 0, false, false, 0);
                    return;
                }
                if (!GameFlow.bonusUnlocked && level == 8) {
                    if (endPanelPhase == 0) {
                        endPanelPhase = 5;
                        return;
                    }
                    GameFlow.bonusUnlocked = true;
                }
                level++;
                Main.setDelay(30);
                nextState = 14;
                break;
            }
            return;

        case 27:
            if (Main.isKeyPressed(4, false)) {
                GameFlow.upgradeIndex++;
                nextState = GameFlow.upgradeIndex < GameFlow.upgradeTable.length
                        && carryOverScore >= GameFlow.upgradeTable[GameFlow.upgradeIndex][4] ? 27 : 22;
                break;
            }
            return;

        case 28:
            if (Main.isKeyPressed(4, false)) {
                nextState = 10;
                break;
            }
            return;

        case 29:
            if (Main.isKeyPressed(4, false)) {
                nextTargetTick = 0;
                return;
            }
            return;

        case 30:
            if (Main.isKeyPressed(4, false) && !exitRequested && !resultShown) {
                exitRequested = true;
                return;
            }
            return;

        default:
            return;
        }

        requestState(nextState);
    }

    public static void handleReleaseInput()
    {
        switch (currentState) {
        case 2:
            if (!Main.isKeyPressed(2, false) && !Main.isKeyPressed(3, false)) {
                aimVelX = 0;
            }
            if (!Main.isKeyPressed(0, false) && !Main.isKeyPressed(1, false)) {
                aimVelY = 0;
            }
            break;
        default:
            break;
        }
    }
}
