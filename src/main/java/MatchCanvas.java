import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Reads and writes the inherited GameCanvas state directly (gameState, screen, paused, timer,
 * resources, langIndex, lineHeight and the font tables), and its run() method serves as the game
 * loop.
 */
final class MatchCanvas extends GameCanvas
  implements Runnable
{
  /**
   * Number of teams; it bounds team-index cycling and the length of the per-team byte tables that
   * saveGame and loadGame copy.
   */
  private int teamCount = 32;
  private boolean ready = false;
  /**
   * Language used by setScreen(0) when no saved language index is set; setLanguage turns -1 or any
   * other out-of-range value into language 0.
   */
  public int defaultLang = -1;
  /**
   * Touch targets for the last drawn frame: paintFrame empties the vector and the menu drawing
   * code adds one TouchRegion per visible button, so the pointer handlers always hit-test what is
   * on screen.
   */
  private static Vector touchAreas = new Vector();
  /**
   * Count read from main.tmr; language cycling wraps at it, and setLanguage rejects indexes at or
   * above it.
   */
  private int langCount = 1;
  private USoccer app;
  private String[] strings;
  private String[] infoLines;
  private String[] aboutLines;
  private Random random = new Random(System.currentTimeMillis());
  /**
   * Last key after normalizeKey; the menu code in run() reads -1 up, -2 down, -3 left, -4 right,
   * -5 fire, -6 and -7 the soft keys, and sets it back to 0 once handled.
   */
  private int pendingAction;
  /**
   * keyHeld slot of the last pressed key as given by keyToSlot; the match code compares it with
   * slot numbers (6 fire, 7 '#', 8 left soft and others) and clears it once the action is taken.
   */
  private int actionCode;
  private int releasedAction;
  /**
   * One flag per keyToSlot slot, true while that key is down; movement, aiming and curl poll slots
   * 0 to 3 (left, right, up, down) every frame.
   */
  private boolean[] keyHeld = new boolean[11];
  // all pitch coordinates are 16.16 fixed point
  private static int screenW = 11534336;
  private static int screenH = 13631488;
  private static int halfScreenW = 5767168;
  private static int halfScreenH = 6815744;
  /**
   * Half-width and depth in pixels of the area in front of each goal where a foul gives a spot
   * kick instead of a free kick.
   */
  private static int kickRangeX = 115;
  private static int kickRangeY = 100;
  /**
   * Index into score for the team that just scored; on a period's first reset it is set from
   * periodNo % 2. resetPositions gives the team with this number the layout at offset 740.
   */
  private int currentSide;
  /**
   * Team number (0 or 1) that defends the goal at small y. It flips at each period change, and
   * this team's formation targets are mirrored through the pitch centre.
   */
  private int topSide;
  /**
   * Team of the player who kicked last; it decides who restarts after the ball leaves over a goal
   * line or side line.
   */
  private int lastSide;
  /**
   * Frames left for hand aiming; it is refilled to 120 when it reaches 0, and the aim is committed
   * when it runs out.
   */
  private int timeoutTicks;
  /**
   * Actor the camera follows early in the kickoff walk-in; kickTo sets it to the kicker.
   */
  private int selectedPlayer;
  /**
   * Kicker barred from the closest-player search after a set-piece kick so that he cannot collect
   * his own kick at once; 255 when there is none.
   */
  private int lastSelected;
  /**
   * Time played in the current period; run() adds to it only while the ball is live.
   */
  private long matchTimeMs;
  /**
   * Wall time at the start of the current loop pass; paintFrame measures frameDeltaMs from it.
   */
  private long frameStartMs = 0L;
  /**
   * Length of the last frame in ms, at least 1 while running and 0 while paused.
   */
  private long frameDeltaMs = 1L;
  private long tickCounter = 0L;
  /**
   * Time of the last steering turn; the carrier turns at most one step every 250 ms.
   */
  private long lastMoveMs = 0L;
  private int matchLengthMs;
  /**
   * 0 is the first half and 1 the second; 2 and 3 are the extra-time periods, and 4 and above the
   * shootout.
   */
  private int periodNo;
  /**
   * Set at a period change so that the banner shows the period text instead of the plain kickoff
   * text.
   */
  private boolean wasRestarted;
  /**
   * True while a shot by team 0 can still be curled with the held keys; it is cleared when the
   * ball slows below 10 px a frame, is owned again, or was kicked sideways.
   */
  private boolean curling;
  /**
   * Net curl applied to the current shot, drawn as the bar at the bottom of the pitch view; each
   * frame of curl moves it by one.
   */
  private int spinOffset;
  /**
   * Left true by advanceKnockout only for knockout rounds. When it is set, a level score at full
   * time leads to extra time instead of ending the match.
   */
  private boolean extraTimeOnDraw = true;
  private boolean extraTime;
  private boolean penaltyPhase;
  /**
   * Marks the match as finished; once the banner clears, run() records the result and leaves the
   * match.
   */
  private boolean matchOver;
  /**
   * Shootout turn counter: even turns are kicks by team 0 and odd turns kicks by team 1.
   */
  private int penaltyRound;
  /**
   * Frames until the next shootout turn after a spot kick; it is set to 20 after each kick.
   */
  private int penaltyTimer;
  /**
   * While true, the menus skip the animated team sprite because sprite data is being reloaded.
   */
  private boolean loadingScreen = true;
  private boolean resetFlag;
  /**
   * One-frame request that makes every player jump straight to his target; the left soft key sets
   * it during a banner or the walk-in, and updateWorld clears it at the end.
   */
  private boolean snapToTarget;
  /**
   * Highlighted menu row and the first row that can be selected; rows above menuFirst are titles
   * or team displays.
   */
  private int menuIndex = 1;
  private int menuFirst = 1;
  /**
   * Animated scroll position and its goal; drawScreen moves the first toward the second, and moves
   * the goal when the highlight leaves the drawn rows.
   */
  private int scrollOffset = 0;
  private int scrollTarget = 0;
  /**
   * Top y for lists taller than the screen; up and down presses move it in 10 px steps within the
   * range that menuHeight allows.
   */
  private int scrollY = 0;
  private int menuHeight = 0;
  private int menuX = 0;
  /**
   * Counter from 0 to 47 for the team preview: animFrame / 6 picks one of the eight running
   * animations and animFrame % 6 picks the frame within it.
   */
  private int animFrame = 0;
  /**
   * Rows of each menu screen, indexed by screen number. Positive values index strings; -1 and -2
   * show the two chosen teams with faces, -11 and -12 their running sprite and rating panel, and
   * -30 the four-team group table.
   */
  private int[][] menuItems = { 
    new int[0], 
    new int[] { 3, 30, 31, 4, 5, 6 }, 
    new int[] { 9, -11, -1 }, 
    new int[] { 10, -12, -2 }, 
    new int[] { 6, 12, 13, 52, 7 }, 
    new int[] { 11 }, new int[] { 14 }, 
    new int[] { 32, -30 }, 
    new int[] { 35, 60, -1, 36, -2 }, 
    new int[] { 40, -1, 41, 42 }, 
    new int[] { 37, -1, 38, 39 }, 
    new int[] { 15, 43, 5, 6 }, 
    new int[] { 44, 45, 46, 47 }, 
    new int[] { 32, -30, 33 }, 
    new int[0], 
    new int[] { 6, 12, 13, 52 }, 
    new int[] { 8 }, 
    new int[] { 8 }, 
    new int[] { 6, 12, 13, 52, 7 } };

  /**
   * Parallel to menuItems: true rows are drawn with arrow buttons and get left and right touch
   * strips, marking values that change with left and right.
   */
  private boolean[][] menuEnabled = { 
    new boolean[0], 
    new boolean[] { false, false, false, false, false, false }, 
    new boolean[] { false, false, true }, 
    new boolean[] { false, false, true }, 
    new boolean[] { false, true, true, true, false }, 
    new boolean[] { false }, new boolean[] { false }, 
    new boolean[] { false, false }, 
    new boolean[] { false, false, false, false, false }, 
    new boolean[] { false, false, false, false }, 
    new boolean[] { false, false, false, false }, 
    new boolean[] { false, true, false, false }, 
    new boolean[] { false, false, false, false }, 
    new boolean[] { false, false, false }, 
    new boolean[0], 
    new boolean[] { false, true, true, true }, 
    new boolean[] { false }, 
    new boolean[] { false }, 
    new boolean[] { false, true, true, true, false } };

  private boolean blinkOn = false;
  private int blinkCounter = 0;
  /**
   * Top-left corner of the view in 16.16 pitch coordinates; each frame it eases toward the cursor
   * and is clamped to the map size.
   */
  private int cameraX;
  private int cameraY;
  /**
   * Set to -1 once the menu tune has been started, so that returnToMenu and the main menu do not
   * start it again.
   */
  private int playingMusic = 0;
  /**
   * Face image width plus 5 px, applied as textShift to rows that carry a team face.
   */
  private static int menuIndent = 0;
  /**
   * Shift for the next drawMenuBody call only, leaving room for a face icon; drawMenuBody resets
   * it to 0.
   */
  private int textShift = 0;

  /**
   * Tune ids read from main.tmr. The kick and penalty tunes share the game tune, and the pass
   * sound is -1.
   */
  private int menuMusic;
  private int gameMusic;
  private int kickMusic;
  private int penaltyMusic;
  private int passMusic;
  private int sirenMusic;

  /**
   * The 23 int[16] records built by resetMatch: 0..10 are team 0 and 11..21 team 1 (0 and 11 the
   * keepers), and 22 is the ball. The slots hold: 0 kind (0 player, 1 ball); 1-2 position; 3
   * sprite frame; 4 animation; 5 frame step; 6-7 target (the direction for the ball); 8 facing to
   * take on stopping (the speed for the ball); 9 freeze frames (the lift for the ball); 10-11
   * slide direction (the bounce reserve for the ball); 12 slide speed; 13 team; 14 zone; 15 sprite
   * bank offset.
   */
  Vector actors = new Vector();

  /**
   * Snapshot of the actors sorted by y, written by run() and read by paintFrame. Both lock on this
   * array, so a paint never sees a half-sorted list; it has room for 30 entries.
   */
  private Object[] drawOrder = new Object[30];
  /**
   * Number of valid entries in drawOrder.
   */
  private int drawCount = 0;
  /**
   * Positions of actors 0 and 11 in drawOrder, kept up to date while run() sorts it.
   */
  private int homeKeeperIdx;
  private int awayKeeperIdx;
  private Image upArrowImg;
  private Image downArrowImg;
  private Image introImg;
  private Image splashImg;
  private Image titleImg;
  private Image[] buttonImgs = new Image[5];
  private Image[] menuSkin = new Image[5];
  private Image[] softKeyImgs = new Image[2];
  private Image[] starImgs = new Image[4];

  /**
   * One face image per team, indexed by team number.
   */
  private Image[] faceImgs = new Image[32];
  private Image clockImg;
  /**
   * One formation table per team, loaded in setScreen(1): (x, y) short pairs in pixels, 20 shorts
   * (ten outfield players) per zone. Offsets 0, 240 and 480 hold the 12-zone tables for a loose
   * ball, for the other team in possession and for the player's own team in possession; from 720
   * on, each 20-short block is a single kickoff or set-piece layout.
   */
  private short[][] fieldPoints = new short[2][];
  /**
   * teamFormation values 0 to 3 pick these file base names; the pause-menu label for the formation
   * is strings[44 + value].
   */
  private String[] formationNames = { "442", "433", "343", "451" };
  /**
   * True while the player aims a set piece with the cursor; the match clock stops and restarts
   * wait until it is cleared.
   */
  private boolean humanControl;
  /**
   * Height of the aiming marker's bob in 16.16; run() eases it from 15 toward 30 px and wraps it
   * back to 15 at 29.
   */
  private int pulseScale;
  /**
   * Spot-kick geometry in pixels: the x of the spot, the spot's distance from each end line (y 147
   * at the top, 832 - 147 at the bottom), and how far beyond the spot the aim starts.
   */
  private int spotX = 336;
  private int spotY = 147;
  private int aimOffset = 62;
  /**
   * Point the next set-piece or keeper kick goes to; after use it is reset to the pitch centre
   * (336, 416).
   */
  private int focusX;
  private int focusY;
  /**
   * View target and aiming point; it follows the ball or selectedPlayer unless the human is
   * aiming.
   */
  private int cursorX;
  private int cursorY;
  /**
   * Set after the first kickoff walk-in of a period so that later resets keep players where they
   * stand instead of lining them up along the side.
   */
  private boolean skipKickoff;
  /**
   * Team numbers of the human side (0) and the opponent (1); advanceKnockout uses -1 for "no
   * fixture" and a copy of teamIdx[0] for "won the final".
   */
  private int[] teamIdx = new int[2];
  /**
   * Kit offset per team into kitColors: 0 for the first kit, 6 for the second.
   */
  private int[] teamKit = new int[2];
  private String[] teamNames;
  /**
   * Twelve entries per team: two kits of six colour components, at offsets 0 and 6.
   */
  private short[] kitColors;
  /**
   * Four bytes per team. Byte 0 is compared between the teams to choose kits; bytes 1 to 3 drive
   * simulated scores, star ratings, running speed, shot spread and AI chasing.
   */
  private byte[] teamStats;
  private byte[] teamFormation;
  /**
   * Base offsets into fieldPoints used outside open play: A for players of the team without the
   * ball, B for players of the team with it.
   */
  private int tacticsOffsetA;
  private int tacticsOffsetB;
  private int[] score = new int[2];
  /**
   * True in tournament play, set by the first main-menu row or by loading a save; match results
   * then feed the tables and advanceKnockout.
   */
  private boolean inTournament;
  /**
   * Group (0..7) containing the human team, used to show its table.
   */
  private byte teamGroup;
  /**
   * -1 when no tournament exists; 0 to 2 are the group rounds, 3 to 6 the knockout rounds, and 7
   * follows the final.
   */
  private byte roundNo = -1;
  /**
   * The human team's fixture entry at [0] and the opponent's at [1]. They are the same arrays as
   * in groupFixtures or knockoutBracket, so writing the live score into them updates the schedule.
   */
  private byte[][] roundPairs = new byte[2][];

  /**
   * The draw: team numbers in groups of four by position. It is shuffled on the draw screen and
   * saved.
   */
  private byte[] teamDraw = { 
    9, 8, 31, 17, 6, 4, 26, 24, 
    3, 13, 29, 23, 22, 1, 7, 25, 
    16, 19, 18, 12, 2, 15, 21, 30, 
    28, 10, 20, 0, 5, 27, 11, 14 };

  /**
   * Group fixtures as [group][round][slot][0 team, 1 goals]. Slots 0 and 1 play each other, as do
   * slots 2 and 3; goals are -1 until the fixture is played.
   */
  private byte[][][][] groupFixtures = new byte[8][3][4][2];

  /**
   * Knockout ties as [tie][side][0 team, 1 goals]: 0..7 are the first knockout round, 8..11 the
   * next, 12..13 the one after, and 14 the final.
   */
  private byte[][][] knockoutBracket = new byte[15][2][2];
  /**
   * Per-team points and goal difference, reset for a new tournament; points are reset again at the
   * first knockout round so that they count knockout wins.
   */
  private byte[] points = new byte[32];
  private byte[] goalDiff = new byte[32];
  /**
   * The draw sorted within each group by sortRankings; knockout pairings and the group table read
   * it.
   */
  private byte[] rankOrder = new byte[32];

  /**
   * Rows 0 to 2 give, for each group round, the group positions that meet (0 v 1 and 2 v 3, then 1
   * v 2 and 3 v 0, then 2 v 0 and 3 v 1), so each team plays the other three once. Row 3 lists the
   * rankOrder indexes for the eight first knockout ties, two per tie.
   */
  private byte[][] groupIdxTable = { 
    { 0, 1, 2, 3 }, 
    { 1, 2, 3, 0 }, 
    { 2, 0, 3, 1 }, 
    { 0, 5, 8, 13, 16, 21, 24, 29, 1, 4, 9, 12, 17, 20, 25, 28 } };

  /**
   * AI dribble timer: it is refilled with 30 to 70 when below zero, and while it is above 40 the
   * carrier also sidesteps.
   */
  private int dribbleTimer = 0;
  /**
   * Team-0 outfield player who owns the ball and can be steered, or 255.
   */
  private int controlledIdx = 0;
  /**
   * Closest home and away players to the ball (or the carrier's search point); 255 or a keeper
   * index disables the home marker and pointer direction.
   */
  private int closestHome = 0;
  private int closestAway = 0;
  /**
   * Home player skipped by the closest-player search after slot 9 asks to switch players; -1 when
   * none.
   */
  private int excludeIdx = -1;

  /**
   * Squared pixel distances of closestHome and closestAway from the ball.
   */
  private long[] closestDist = new long[2];
  /**
   * Actor holding the ball, or 255 when the ball is loose.
   */
  private int activeIdx = 255;
  /**
   * Steering mode set by slot 9. When on, the carrier stands still until he is steered; when off,
   * he keeps running the way he faces.
   */
  private boolean dpadMode = false;
  /**
   * Speed bonus for each team-0 player, set to 400000 by the left soft key and divided by 5 every
   * loop pass: 400000, 80000, 16000, 3200, and so on, reaching 0 after nine passes.
   */
  private int[] speedBonus = new int[11];
  /**
   * Direction output shared by vectorTo (16.16 unit components, 65536 = 1) and setDirection (whole
   * -1, 0 or 1); callers must know which of the two last wrote it.
   */
  private int[] dirVec = new int[2];
  /**
   * Target of the last kick; keepers track its x while the ball is loose.
   */
  private int[] kickTarget = new int[2];
  /**
   * Ball height in pixels: each frame it gains the ball's lift, and it is subtracted from the
   * ball's drawn y. At 15 or more the ball cannot be won or score.
   */
  private int ballHeight = 0;
  /**
   * Time a set-piece banner started; paintFrame dismisses the banner 1.5 s later.
   */
  private long stateStartMs = -1L;
  /**
   * Timer shared by the splash screens and the match clock; run() uses it as the last timestamp to
   * add to matchTimeMs, and -1 means none yet.
   */
  private long msgStartMs = -1L;

  /**
   * Banner countdown in ms; it is refilled to 1500 when it reaches 0 and reduced by frameDeltaMs,
   * except during the final banner.
   */
  private int msgTimer;
  private boolean showMessage;
  /**
   * Chance in percent that the away side presses the ball, indexed by the zone (0..11) of the
   * closest home player, mirrored when topSide is 1; a loose ball always uses 100.
   */
  private int[] tackleChances = { 5, 10, 5, 
    15, 25, 15, 
    40, 50, 40, 
    90, 90, 90 };

  /**
   * Animations per actor kind ([0] players, [1] ball): each list holds sprite frames, and its last
   * entry is the index of the animation to chain to. Players use 0..7 standing, 8..15 running and
   * 16..23 tackling; the ball uses 0 still and 1 rolling.
   */
  private int[][][] animFrames = { { 
    { 1, 0 }, 
    { 2, 1 }, 
    { 3, 2 }, 
    { 4, 3 }, 
    { 5, 4 }, 
    { 6, 5 }, 
    { 7, 6 }, 
    { 8, 7 }, 
    { 9, 9, 1, 10, 10, 1, 8 }, 
    { 11, 11, 2, 12, 12, 2, 9 }, 
    { 13, 13, 3, 14, 14, 3, 10 }, 
    { 15, 15, 4, 16, 16, 4, 11 }, 
    { 17, 17, 5, 18, 18, 5, 12 }, 
    { 19, 19, 6, 20, 20, 6, 13 }, 
    { 21, 21, 7, 22, 22, 7, 14 }, 
    { 23, 23, 8, 24, 24, 8, 15 }, 
    { 25, 16 }, 
    { 26, 17 }, 
    { 27, 18 }, 
    { 28, 19 }, 
    { 29, 20 }, 
    { 30, 21 }, 
    { 31, 22 }, 
    { 32, 23 } }, { 
    { 33, 0 }, 
    { 33, 34, 1 } } };

  /**
   * Direction (1..8) currently held by a touch and the area it began in: 0 pitch, 1 pad, 2
   * buttons, -1 none.
   */
  private int pointerMode = 0;
  private int pointerZone = -1;

  /**
   * Maps a normalized code to a keyHeld slot: 0 left, 1 right, 2 up, 3 down, 6 fire or '5', 7 '#',
   * 8 left soft, 10 right soft, and -1 for codes with no slot. The diagonal digits 1, 3, 7 and 9
   * return the left or right slot and also press or release up or down through keyPressed or
   * keyReleased, so one key holds two slots.
   */
  private int keyToSlot(int key, boolean held)
  {
    switch (key) {
    case -7:
      return 10;
    case -6:
      return 8;
    case -5:
    case 53:
      return 6;
    case -4:
      return 1;
    case -3:
      return 0;
    case -2:
      return 3;
    case -1:
      return 2;
    case 35:
      return 7;
    // Trace for pressing '1': keyPressed(49) calls here, and the nested keyPressed(-1) sets
    // pendingAction to -1 and keyHeld[2]. This call then returns 0, so the outer call sets
    // keyHeld[0]; pendingAction stays -1, so menus see an up press.
    case 49:
      if (held)
        keyPressed(-1); else {
        keyReleased(-1);
      }return 0;
    case 51:
      if (held)
        keyPressed(-1); else {
        keyReleased(-1);
      }return 1;
    case 55:
      if (held)
        keyPressed(-2); else {
        keyReleased(-2);
      }return 0;
    case 57:
      if (held)
        keyPressed(-2); else {
        keyReleased(-2);
      }return 1;
    default:
      return -1;
    }
  }

  /**
   * Turns device codes into the codes the class compares. -998 and -999, sent by the touch
   * soft-key regions, become the soft keys -6 and -7. Digits 2, 4, 5, 6 and 8 become up -1, left
   * -3, fire -5, right -4 and down -2, while 0, 1, 3, 7 and 9 pass through for keyToSlot's
   * diagonal handling.
   */
  private int normalizeKey(int key)
  {
    if (key == -998) return -6;
    if (key == -999) return -7;
    if (key == -6) return -6;
    if (key == -7) return -7;
    switch (key) {
    case 48:
    case 49:
    case 51:
    case 55:
    case 57:
      return key;
    case 50:
      return -1;
    case 52:
      return -3;
    case 53:
      return -5;
    case 54:
      return -4;
    case 56:
      return -2;
    default:
      // Any other key goes through the MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE; a key
      // with no game action is returned unchanged and gets no slot.
      switch (getGameAction(key)) {
      case 1:
        return -1;
      case 2:
        return -3;
      case 5:
        return -4;
      case 6:
        return -2;
      case 8:
        return -5;
      default:
        return key;
      }
    }
  }

  /**
   * Hit-tests the touch regions first: a press on a menu row only moves the highlight, and the
   * row's key is sent on release. Otherwise the press is classed by area: above topOffset is the
   * pitch, left of the pad edge is the on-screen pad, and the rest holds the soft and action
   * buttons, whose flags are only armed here.
   */
  public final void pointerPressed(int x, int y)
  {
    for (int i = 0; i < touchAreas.size(); i++) {
      TouchRegion r = (TouchRegion)touchAreas.elementAt(i);
      if ((r.contains(x, y)) && (r.getIndex() >= 0)) {
        menuIndex = r.getIndex();
        return;
      }
    }
    // On the pitch, the reference point (the aiming cursor or the closest home player) is turned
    // from 16.16 pitch coordinates into screen pixels by subtracting the camera and shifting right
    // 16 bits, so pickDirection compares it with the touch in the same units.
    if (y < super.topOffset) {
      if ((humanControl) || ((closestHome != 255) && (closestHome != 0) && (closestHome != 11)))
      {
        int px; int py;
        if (humanControl) {
          px = cursorX - cameraX >> 16;
          py = cursorY - cameraY >> 16;
        } else {
          int[] a = (int[])actors.elementAt(closestHome);
          px = a[1] - cameraX >> 16;
          py = a[2] - cameraY >> 16;
        }
        pointerMode = pickDirection(x, y, px, py);
      }
      pointerZone = 0;
    } else if (x <= dpadX + dpadSize) {
      pointerZone = 1;
      pointerMode = pickDirection(x, y, dpadX + dpadSize / 2, super.topOffset + (dpadY + dpadSize / 2));
      if (pointerMode == 1) dpadLeft = true;
      else if (pointerMode == 2) dpadUp = true;
      else if (pointerMode == 3) dpadUpLeft = true;
      else if (pointerMode == 4) dpadRight = true;
      else if (pointerMode == 5) dpadUpRight = true;
      else if (pointerMode == 6) dpadDown = true;
      else if (pointerMode == 7) dpadDownLeft = true;
      else if (pointerMode == 8) dpadDownRight = true;
    }
    else {
      // Only one button flag is armed; pointerReleased sends that button's key only if the finger
      // lifts inside the same button with its flag still set.
      pointerZone = 2;
      if ((x >= softX) && (x <= softX + softSize) && (y >= super.topOffset + softY1) && (y <= super.topOffset + softY1 + softSize))
      {
        softLeftDown = true;
      }
      else if ((x >= softX) && (x <= softX + softSize) && (y >= super.topOffset + softY2) && (y <= super.topOffset + softY2 + softSize))
      {
        softMenuDown = true;
      }
      else if ((x >= actionX) && (x <= actionX + actionW) && (y >= super.topOffset + actionY1) && (y <= super.topOffset + actionY1 + actionH))
      {
        actionDown = true;
      }
      else if ((x >= actionX) && (x <= actionX + actionW) && (y >= super.topOffset + actionY2) && (y <= super.topOffset + actionY2 + actionH))
      {
        selectDown = true;
      }
    }
    // Turns the chosen direction into held arrow keys: 1 left, 2 up, 3 up-left, 4 right, 5
    // up-right, 6 down, 7 down-left, 8 down-right. pointerReleased releases the same set.
    if (pointerMode == 1) keyPressed(-3);
    else if (pointerMode == 2) keyPressed(-1);
    else if (pointerMode == 3) {
      keyPressed(-1);
      keyPressed(-3);
    } else if (pointerMode == 4) keyPressed(-4);
    else if (pointerMode == 5) {
      keyPressed(-1);
      keyPressed(-4);
    } else if (pointerMode == 6) keyPressed(-2);
    else if (pointerMode == 7) {
      keyPressed(-2);
      keyPressed(-3);
    } else if (pointerMode == 8) {
      keyPressed(-2);
      keyPressed(-4);
    }
  }

  /**
   * Follows a finger sliding between directions. An unchanged direction returns early so that keys
   * are not pressed again; a new one first releases the old keys through pointerReleased and then
   * presses the new set.
   */
  public final void pointerDragged(int x, int y)
  {
    for (int i = 0; i < touchAreas.size(); i++) {
      TouchRegion r = (TouchRegion)touchAreas.elementAt(i);
      if (r.contains(x, y)) {
        if (r.getIndex() >= 0) {
          menuIndex = r.getIndex();
        }
        return;
      }
    }
    int dir;
    if (pointerZone == 0) {
      if ((humanControl) || ((closestHome != 255) && (closestHome != 0) && (closestHome != 11))) {
        int px; int py;
        if (humanControl) {
          px = cursorX - cameraX >> 16;
          py = cursorY - cameraY >> 16;
        } else {
          int[] a = (int[])actors.elementAt(closestHome);
          px = a[1] - cameraX >> 16;
          py = a[2] - cameraY >> 16;
        }
        dir = pickDirection(x, y, px, py);
        if (dir == pointerMode) {
          return;
        }
        // pointerReleased resets pointerZone and pointerMode to -1, so the zone and the new
        // direction are stored again after the call.
        pointerReleased(x << 1, y << 1);
        pointerZone = 0;
        pointerMode = dir;
      }
    }
    else if (pointerZone == 1) {
      dir = pickDirection(x, y, dpadX + dpadSize / 2, super.topOffset + (dpadY + dpadSize / 2));
      if (dir == pointerMode) {
        return;
      }
      pointerReleased(x, y);
      pointerZone = 1;
      if (dir == 1) dpadLeft = true;
      else if (dir == 2) dpadUp = true;
      else if (dir == 3) dpadUpLeft = true;
      else if (dir == 4) dpadRight = true;
      else if (dir == 5) dpadUpRight = true;
      else if (dir == 6) dpadDown = true;
      else if (dir == 7) dpadDownLeft = true;
      else if (dir == 8) dpadDownRight = true;
      pointerMode = dir;
    }

    if (pointerMode == 1) keyPressed(-3);
    else if (pointerMode == 2) keyPressed(-1);
    else if (pointerMode == 3) {
      keyPressed(-1);
      keyPressed(-3);
    } else if (pointerMode == 4) keyPressed(-4);
    else if (pointerMode == 5) {
      keyPressed(-1);
      keyPressed(-4);
    } else if (pointerMode == 6) keyPressed(-2);
    else if (pointerMode == 7) {
      keyPressed(-2);
      keyPressed(-3);
    } else if (pointerMode == 8) {
      keyPressed(-2);
      keyPressed(-4);
    }
  }

  /**
   * Sends a touched region's key as a press and release pair, where key 0 means fire and is sent
   * as '5'. Otherwise it releases the arrow keys held for pointerMode and, in the button area,
   * sends the button's key. All touch flags, the mode and the zone are cleared at the end.
   */
  public final void pointerReleased(int x, int y)
  {
    for (int i = 0; i < touchAreas.size(); i++) {
      TouchRegion r = (TouchRegion)touchAreas.elementAt(i);
      if (r.contains(x, y)) {
        if (r.getKey() == 0) {
          keyPressed(53);
          keyReleased(53);
        } else {
          keyPressed(r.getKey());
          keyReleased(r.getKey());
        }return;
      }
    }
    if (pointerMode == 1) keyReleased(-3);
    else if (pointerMode == 2) keyReleased(-1);
    else if (pointerMode == 3) {
      keyReleased(-1);
      keyReleased(-3);
    } else if (pointerMode == 4) keyReleased(-4);
    else if (pointerMode == 5) {
      keyReleased(-1);
      keyReleased(-4);
    } else if (pointerMode == 6) keyReleased(-2);
    else if (pointerMode == 7) {
      keyReleased(-2);
      keyReleased(-3);
    } else if (pointerMode == 8) {
      keyReleased(-2);
      keyReleased(-4);
    }
    // Button keys: the left soft button sends -6, the right soft button -999 (which normalizeKey
    // turns into -7), the action button '#', and the select button '5'.
    if (pointerZone == 2) {
      if ((x >= softX) && (x <= softX + softSize) && (y >= super.topOffset + softY1) && (y <= super.topOffset + softY1 + softSize) && (softLeftDown))
      {
        keyPressed(-6);
        keyReleased(-6);
      }
      else if ((x >= softX) && (x <= softX + softSize) && (y >= super.topOffset + softY2) && (y <= super.topOffset + softY2 + softSize) && (softMenuDown))
      {
        keyPressed(-999);
        keyReleased(-999);
      }
      else if ((x >= actionX) && (x <= actionX + actionW) && (y >= super.topOffset + actionY1) && (y <= super.topOffset + actionY1 + actionH) && (actionDown))
      {
        keyPressed(35);
        keyReleased(35);
      }
      else if ((x >= actionX) && (x <= actionX + actionW) && (y >= super.topOffset + actionY2) && (y <= super.topOffset + actionY2 + actionH) && (selectDown))
      {
        keyPressed(53);
        keyReleased(53);
      }
    }

    softLeftDown = false;
    softMenuDown = false;
    actionDown = false;
    selectDown = false;
    dpadLeft = false;
    dpadUp = false;
    dpadUpLeft = false;
    dpadRight = false;
    dpadUpRight = false;
    dpadDown = false;
    dpadDownLeft = false;
    dpadDownRight = false;
    pointerMode = -1;
    pointerZone = -1;
  }

  /**
   * Picks one of eight directions for the point (px, py) around the centre (cx, cy). In each
   * quadrant it measures the point's distance to three references at radius d: one on the
   * horizontal axis, one on the vertical axis, and one at (d/2, d/2) between them; it returns the
   * code of the nearest, or 0 when the point lies on an axis. Example: 30 px left of and 5 px
   * above the centre gives d 30 and distances 5, 39 and 18, so 1 (left).
   */
  private int pickDirection(int px, int py, int cx, int cy)
  {
    int dx = px - cx; int dy = py - cy;
    int d = distance(px, py, cx, cy);
    int d1 = 0; int d2 = 0; int d3 = 0;
    if ((dx < 0) && (dy < 0)) {
      d1 = distance(px, py, cx - d, cy);
      d2 = distance(px, py, cx, cy - d);
      d3 = distance(px, py, cx - d / 2, cy - d / 2);
      if ((d1 < d2) && (d1 < d3)) return 1;
      if ((d2 < d1) && (d2 < d3)) return 2;
      return 3;
    }
    if ((dx > 0) && (dy < 0)) {
      d1 = distance(px, py, cx + d, cy);
      d2 = distance(px, py, cx, cy - d);
      d3 = distance(px, py, cx + d / 2, cy - d / 2);
      if ((d1 < d2) && (d1 < d3)) return 4;
      if ((d2 < d1) && (d2 < d3)) return 2;
      return 5;
    }
    if ((dx < 0) && (dy > 0)) {
      d1 = distance(px, py, cx - d, cy);
      d2 = distance(px, py, cx, cy + d);
      d3 = distance(px, py, cx - d / 2, cy + d / 2);
      if ((d1 < d2) && (d1 < d3)) return 1;
      if ((d2 < d1) && (d2 < d3)) return 6;
      return 7;
    }
    if ((dx > 0) && (dy > 0)) {
      d1 = distance(px, py, cx + d, cy);
      d2 = distance(px, py, cx, cy + d);
      d3 = distance(px, py, cx + d / 2, cy + d / 2);
      if ((d1 < d2) && (d1 < d3)) return 4;
      if ((d2 < d1) && (d2 < d3)) return 6;
      return 8;
    }
    return 0;
  }

  /**
   * Euclidean distance truncated to int; callers pass screen pixels, which keeps the squared terms
   * within int range.
   */
  private static int distance(int x1, int y1, int x2, int y2)
  {
    int d = (int)Math.sqrt(Math.abs(x1 - x2) * Math.abs(x1 - x2) + Math.abs(y1 - y2) * Math.abs(y1 - y2));
    return d;
  }

  /**
   * Stores both the normalized code for the menus and the slot for match actions; run() and
   * updateWorld consume them and reset them to 0.
   */
  public final void keyPressed(int key)
  {
    pendingAction = normalizeKey(key);
    actionCode = keyToSlot(pendingAction, true);
    if (actionCode >= 0) keyHeld[actionCode] = true;
    // With the final banner up (matchOver), fire plays the penalty tune and sets msgTimer to -1.
    if ((matchOver) && (actionCode == 6)) {
      playMusic(penaltyMusic, -1);
      msgTimer = -1;
    }
  }

  /**
   * Only clears the held flag; pendingAction and actionCode keep the last press until it is
   * consumed.
   */
  public final void keyReleased(int key) {
    releasedAction = keyToSlot(normalizeKey(key), false);
    if (releasedAction >= 0) keyHeld[releasedAction] = false;
  }

  /**
   * Pauses whenever the canvas is hidden; run() then handles menu input instead of the match.
   */
  public final void hideNotify()
  {
    System.out.println("AZA hideNotify " + super.gameState + " " + super.screen + " " + 11);
    super.paused = true;
  }

  public final void showNotify()
  {
    System.out.println("AZA showNotify " + super.gameState + " " + super.screen + " " + 11);
    // Coming back to a match opens the pause menu (screen 11) at row 0 with input cleared, so a
    // press made before hiding does not act; on the menus the game simply unpauses.
    if ((super.gameState >= 1) && (super.screen != 11)) {
      menuFirst = 0;
      menuIndex = 0;
      super.screen = 11;
      pendingAction = (actionCode = 0);
    }
    if (super.gameState == 0)
      super.paused = false;
  }

  public MatchCanvas(USoccer app)
  {
    this.app = app;
  }

  /**
   * Takes the absolute value of a random int modulo |maxVal|, so randomInt(10) serves as 0..9 and
   * randomInt(1) always gives 0; maxVal must not be 0.
   */
  private int randomInt(int maxVal) {
    int r = this.random.nextInt();
    r = Math.abs(r);
    int d = Math.abs(maxVal);
    int p = r % d;
    return p;
  }

  /**
   * Finds the team's position in the draw and divides it by 4 to get the group.
   */
  private byte groupOf(int team) {
    byte i;
    for (i = 0; i < this.teamDraw.length && this.teamDraw[i] != team; i = (byte)(i + 1)) {}
    return (byte)(i / 4);
  }

  /**
   * Turns a rating sum into a goal count: 0 or less gives 0, 1 to 6 gives 1, 7 to 10 gives 2, 11
   * to 13 gives 3, and above 13 gives 4.
   */
  private static int statBucket(int x)
  {
    if (x <= 0)
      return 0;
    if (x <= 6)
      return 1;
    if (x <= 10)
      return 2;
    if (x <= 13) {
      return 3;
    }
    return 4;
  }

  /**
   * Settles one fixture, each side given as {team, goals}. If either side is the human team, its
   * opponent goes into teamIdx[1], topSide is set and the two arrays are kept in roundPairs
   * (human first), leaving the goals to the live match. Otherwise both scores are simulated and
   * points (3 for a win, 1 each for a draw) and goal difference are updated.
   */
  private void playMatch(byte[] a, byte[] b)
  {
    if (a[0] == this.teamIdx[0]) {
      this.teamIdx[1] = b[0];
      this.topSide = 1;
      this.roundPairs[0] = a;
      this.roundPairs[1] = b;
      return;
    }if (b[0] == this.teamIdx[0]) {
      this.teamIdx[1] = a[0];
      this.topSide = 0;
      this.roundPairs[1] = a;
      this.roundPairs[0] = b;
      return;
    }

    // Goals for a = statBucket(a's byte 1 + a random 0..9 - b's byte 3 + a's byte 2 / 2). Example:
    // 8 + 5 - 6 + 4 / 2 = 9, which gives 2 goals.
    a[1] = (byte)statBucket(this.teamStats[((a[0] << 2) + 1)] + 
      randomInt(10) - this.teamStats[((b[0] << 2) + 3)] + 
      this.teamStats[((a[0] << 2) + 2)] / 2);
    b[1] = (byte)statBucket(this.teamStats[((b[0] << 2) + 1)] + 
      randomInt(10) - this.teamStats[((a[0] << 2) + 3)] + 
      this.teamStats[((b[0] << 2) + 2)] / 2);

    if (a[1] == b[1])
    {
      this.points[a[0]]++;
      this.points[b[0]]++;
    }
    else if (a[1] > b[1])
    {
      this.points[a[0]] += 3;
    }
    else
    {
      this.points[b[0]] += 3;
    }

    this.goalDiff[a[0]] += a[1] - b[1];
    this.goalDiff[b[0]] += b[1] - a[1];
  }

  /**
   * Copies the draw into rankOrder, then bubble-sorts each group of four: highest points first,
   * with goal difference breaking ties. Teams level on both keep their draw order.
   */
  private void sortRankings()
  {
    System.arraycopy(this.teamDraw, 0, this.rankOrder, 0, this.teamCount);

    for (int j = 0; j < 8; j++)
    {
      for (int pass = 0; pass < 4; pass++)
      {
        for (int i = 0; i < 4 - pass - 1; i++)
        {
          byte a = this.rankOrder[((j << 2) + i)];
          byte b = this.rankOrder[((j << 2) + i + 1)];
          if ((this.points[a] < this.points[b]) || ((this.points[a] == this.points[b]) && (this.goalDiff[a] < this.goalDiff[b])))
          {
            byte temp = this.rankOrder[((j << 2) + i)];
            this.rankOrder[((j << 2) + i)] = this.rankOrder[((j << 2) + i + 1)];
            this.rankOrder[((j << 2) + i + 1)] = temp;
          }
        }
      }
    }
  }

  /**
   * Writes a fixed 351-byte layout: round, human team, then the 32-byte draw, points and goal
   * difference, 192 bytes of group fixtures, 60 bytes of knockout ties and the language index (2 +
   * 96 + 192 + 60 + 1 = 351). loadGame reads the same order, so the two must change together.
   */
  private void saveGame() {
    int idx = 0;
    GameSettings.savedData = new byte[351];
    GameSettings.savedData[(idx++)] = this.roundNo;

    GameSettings.savedData[(idx++)] = (byte)this.teamIdx[0];
    System.arraycopy(this.teamDraw, 0, GameSettings.savedData, idx, 
      this.teamCount);
    idx += this.teamCount;

    System.arraycopy(this.points, 0, GameSettings.savedData, idx, 
      this.teamCount);
    idx += this.teamCount;

    System.arraycopy(this.goalDiff, 0, GameSettings.savedData, idx, 
      this.teamCount);
    idx += this.teamCount;

    for (int i = 0; i < 8; i++)
      for (int j = 0; j < 3; j++)
        for (int k = 0; k < 4; k++)
          for (int l = 0; l < 2; l++)
            GameSettings.savedData[(idx++)] = this.groupFixtures[i][j][k][l];
    for (int i = 0; i < 15; i++)
      for (int j = 0; j < 2; j++)
        for (int k = 0; k < 2; k++)
          GameSettings.savedData[(idx++)] = this.knockoutBracket[i][j][k];
    GameSettings.savedData[(idx++)] = (byte)super.langIndex;
  }

  /**
   * With no save data, only inTournament is cleared; otherwise inTournament is set and every
   * field saveGame writes is read back in the same order.
   */
  private void loadGame() {
    if ((GameSettings.savedData == null) || (GameSettings.savedData.length == 0)) 
    {
      this.inTournament = false;
      return;
    }
    this.inTournament = true;

    int idx = 0;
    this.roundNo = GameSettings.savedData[(idx++)];

    this.teamIdx[0] = GameSettings.savedData[(idx++)];
    this.teamGroup = groupOf(this.teamIdx[0]);

    System.arraycopy(GameSettings.savedData, idx, this.teamDraw, 0, 
      this.teamCount);
    idx += this.teamCount;

    System.arraycopy(GameSettings.savedData, idx, this.points, 0, 
      this.teamCount);
    idx += this.teamCount;

    System.arraycopy(GameSettings.savedData, idx, this.goalDiff, 0, 
      this.teamCount);
    idx += this.teamCount;

    for (int i = 0; i < 8; i++)
      for (int j = 0; j < 3; j++)
        for (int k = 0; k < 4; k++)
          for (int l = 0; l < 2; l++)
            this.groupFixtures[i][j][k][l] = GameSettings.savedData[(idx++)];
    for (int i = 0; i < 15; i++)
      for (int j = 0; j < 2; j++)
        for (int k = 0; k < 2; k++)
          this.knockoutBracket[i][j][k] = GameSettings.savedData[(idx++)];
    super.langIndex = GameSettings.savedData[(idx++)];
  }

  /**
   * Returns to the main menu with scrolling reset; the menu tune starts only when playingMusic is
   * not already -1, so repeated returns leave the tune playing.
   */
  private void returnToMenu() {
    super.screen = 1;
    menuFirst = 1;
    scrollY = 0; menuHeight = 0;
    scrollTarget = 0;
    if (this.playingMusic >= 0) playMusic(this.menuMusic, 0);
    this.playingMusic = -1;
  }

  /**
   * Saves, then plays the next tournament round. Simulated fixtures run through playMatch, which
   * also finds the human team's fixture and sets teamIdx[1]. roundNo then advances, and the next
   * screen is 8 (a fixture), 9 (teamIdx[1] equals teamIdx[0] after the human team won the final)
   * or 10 (no fixture for the human team).
   */
  private void advanceKnockout()
  {
    saveGame();
    GameSettings.syncStore(true);
    // -1 means no fixture for the human team this round; playMatch overwrites it when one is
    // found.
    teamIdx[1] = -1;
    sortRankings();

    // When true, a level match at full time goes to extra time. Round 0 and the group rounds fall
    // into the branch that clears it, so only knockout rounds keep it.
    extraTimeOnDraw = true;
    switch (roundNo) {
    case 0:
      for (int i = 0; i < 8; i++) {
        for (int tactic = 0; tactic < 3; tactic++) {
          for (int j = 0; j < 4; j++) {
            // Round 0 first builds all group fixtures from groupIdxTable and then falls through to
            // play round 0 like rounds 1 and 2.
            groupFixtures[i][tactic][j][0] = teamDraw[((i << 2) + groupIdxTable[tactic][j])];
            groupFixtures[i][tactic][j][1] = -1;
          }
        }
      }
      // group schedule is set up, then the first round is played
    case 1:
    case 2:
      extraTimeOnDraw = false;

      // Each group plays two fixtures per round, slot 0 against 1 and slot 2 against 3 of
      // groupFixtures[group][round].
      for (int i = 0; i < 8; i++) {
        playMatch(groupFixtures[i][roundNo][0], groupFixtures[i][roundNo][1]);
        playMatch(groupFixtures[i][roundNo][2], groupFixtures[i][roundNo][3]);
      }
      break;
    case 3:
      // Round 3 starts the knockouts. Points are cleared so they can count knockout wins, and each
      // of the eight ties takes two ranked teams through groupIdxTable row 3; for example, tie 0
      // is rankOrder[0] (top of group 0) against rankOrder[5] (second of group 1).
      for (int i = 0; i < 32; i++)
        points[i] = 0;
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 2; j++)
          {
          knockoutBracket[i][j][0] = rankOrder[groupIdxTable[3][((i << 1) + j)]];
          knockoutBracket[i][j][1] = -1;
        }
        playMatch(knockoutBracket[i][0], knockoutBracket[i][1]);
      }
      break;
    case 4:
      for (int i = 0; i < 4; i++) {
        for (int j = 0; j < 2; j++)
          {
          // Tie i + 8, side j takes the winner of tie 2i + j by knockout points, and equal points
          // send the second side through. Example: tie 11 draws its sides from ties 6 and 7.
          knockoutBracket[(i + 8)][j][0] = ((points[knockoutBracket[((i << 1) + j)][0][0]] > points[knockoutBracket[((i << 1) + j)][1][0]]) ? 
            knockoutBracket[((i << 1) + j)][0][0] : knockoutBracket[((i << 1) + j)][1][0]);
          knockoutBracket[(i + 8)][j][1] = -1;
        }
        playMatch(knockoutBracket[(i + 8)][0], knockoutBracket[(i + 8)][1]);
      }
      break;
    case 5:
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 2; j++) {
          // The same rule builds ties 12 and 13 from the winners of ties 8 to 11.
          knockoutBracket[(i + 12)][j][0] = ((this.points[this.knockoutBracket[((i << 1) + j + 8)][0][0]] > this.points[this.knockoutBracket[((i << 1) + j + 8)][1][0]]) ? 
            this.knockoutBracket[((i << 1) + j + 8)][0][0] : this.knockoutBracket[((i << 1) + j + 8)][1][0]);
          this.knockoutBracket[(i + 12)][j][1] = -1;
        }
        playMatch(this.knockoutBracket[(i + 12)][0], this.knockoutBracket[(i + 12)][1]);
      }
      break;
    case 6:
      for (int i = 0; i < 2; i++) {
        // The final's sides are chosen by the goals stored in ties 12 and 13 instead of by points;
        // equal goals send the second side through.
        knockoutBracket[14][i][0] = (knockoutBracket[(i + 12)][0][1] > knockoutBracket[(i + 12)][1][1] ? knockoutBracket[(i + 12)][0][0] : knockoutBracket[(i + 12)][1][0]);
        knockoutBracket[14][i][1] = -1;
      }
      playMatch(knockoutBracket[14][0], knockoutBracket[14][1]);
      break;
    case 7:
      // After the final, if the human team has more goals in tie 14, teamIdx[1] copies teamIdx[0],
      // which selects screen 9 below. The tournament closes, and roundNo reads 0 after the
      // increment.
      if (knockoutBracket[14][0][1] > knockoutBracket[14][1][1]) {
        if (knockoutBracket[14][0][0] == teamIdx[0]) teamIdx[1] = teamIdx[0];
      }
      else if (knockoutBracket[14][1][0] == teamIdx[0]) teamIdx[1] = teamIdx[0];

      inTournament = false;
      roundNo = -1;
      break;
    default:
      break;
    }

    roundNo = ((byte)(roundNo + 1));
    // Out of the tournament: teamIdx[1] takes a real team again, since the menus colour its kit.
    if (teamIdx[1] == -1) { super.screen = 10; teamIdx[1] = teamIdx[0]; }
    else if (teamIdx[1] == teamIdx[0]) super.screen = 9; else
      super.screen = 8;
    menuFirst = 5;

    scrollY = 0; menuHeight = 0;
    scrollTarget = 0;
  }

  /**
   * Scales base by a team rating: base + base * (rating - 3) / 16, so a rating of 3 leaves it
   * unchanged. Example: base 40 with rating 7 gives 40 + 160 / 16 = 50.
   */
  private int applyStat(int base, int teamIndex, int statIndex)
  {
    return base + (base * (this.teamStats[((this.teamIdx[teamIndex] << 2) + statIndex)] - 3) >> 4);
  }

  /**
   * Sets up shootout turn j, where team j % 2 shoots, or ends the shootout. After an even j both
   * teams have taken j / 2 kicks.
   */
  private void shootoutTurn(int j)
  {
    playMusic(gameMusic, 1);
    penaltyPhase = true;

    // The shootout ends after an even turn: from turn 10 on when the scores differ, before that
    // when the leader's margin exceeds 4 - j / 2 (at j = 4 a lead of 3). Ending sets matchOver
    // and shows the final banner.
    if (((j >= 10) && (j % 2 == 0) && (score[0] != score[1])) || 
      ((j < 10) && (j % 2 == 0) && (Math.max(score[0], score[1]) > 
      Math.min(score[0], score[1]) + (4 - j / 2))))
    {
      matchOver = true;
      penaltyPhase = false;
      showMessage = true;

      playMusic(penaltyMusic, 1);
      return;
    }

    // The shooter is outfield slot 9 of team j % 2, and topSide becomes that team, so a goal at
    // the bottom end is credited to it.
    activeIdx = (j % 2 * 11 + 9);
    topSide = (j % 2);
    setupSpotKick(0, j % 2);

    // Slot 9 of the other team moves to the top spot out of the way. The shooter takes the bottom
    // spot at y 832 - spotY; his own keeper stands at y 91 and the other keeper at 741, facing up.
    int[] a = (int[])actors.elementAt((j + 1) % 2 * 11 + 9);
    a[1] = (a[6] = cursorX);
    a[2] = (a[7] = spotY << 16);
    a = (int[])actors.elementAt(activeIdx);
    a[9] = 50;
    setAnim(a, 0);
    humanControl = (a[13] == 0);
    showMessage = true;
    a[1] = (a[6] = cursorX);
    a[2] = (a[7] = 54525952 - (spotY << 16));
    a = (int[])actors.elementAt(j % 2 * 11);
    a[1] = (a[6] = cursorX);
    a[7] = 5963776;
    a[2] = 5963776;
    a = (int[])actors.elementAt((j + 1) % 2 * 11);
    a[1] = (a[6] = cursorX);
    a[7] = 48562176;
    a[2] = 48562176;
    setAnim(a, 4);
  }

  /**
   * Prepares a spot kick in gameState 8, aiming at x 336 and, for end 1, y 147 - 62 = 85 near the
   * top goal, otherwise 832 - 147 + 62 = 747 near the bottom goal; set-piece tactics return to the
   * default offsets.
   */
  private void setupSpotKick(int end, int team)
  {
    playMusic(this.gameMusic, 1);
    super.gameState = 8;

    tacticsOffsetA = 840;
    tacticsOffsetB = 860;
    focusX = (cursorX = spotX << 16);
    if (end == 1) {
      focusY = (cursorY = (spotY << 16) - (aimOffset << 16));
    } else {
      focusY = (cursorY = 54525952 - (spotY << 16) + (aimOffset << 16));
    }

    // When team 1 shoots, the aim x is randomised over 274..393, that is 336 - 62 plus 0..119.
    if (team == 1) focusX = (22020096 - (aimOffset << 16) + (randomInt(120) << 16));
  }

  /**
   * Credits the goal to the team attacking that end: team is 1 for the top goal and 0 for the
   * bottom. Since topSide defends the top, currentSide picks the scorer's slot; for example,
   * with topSide 1 a top-goal goal raises score[0].
   */
  private void scoreGoal(int team)
  {
    playMusic(this.sirenMusic, 1);
    // Freezes play for one second after the siren; sleepMs restarts the frame clock so the
    // pause is not counted.
    sleepMs(1000);

    showMessage = true;
    currentSide = (this.topSide == team ? 0 : 1);
    this.score[this.currentSide] += 1;

    // In open play everyone lines up again; in the shootout only the ball returns to the bottom
    // spot with its motion cleared, and penaltyTimer brings the next turn.
    if (!penaltyPhase) {
      resetPositions();
      return;
    }

    int[] a = (int[])actors.elementAt(22);
    a[6] = 22020096;
    a[1] = 22020096;
    a[2] = (a[7] = 54525952 - (this.spotY << 16));
    a[8] = 0;
    a[7] = 0;
    a[6] = 0;
    a[11] = 0;
    a[10] = 0;
    a[9] = 0;
    a[12] = 0;
  }

  /**
   * Gives the ball to a keeper after it crosses a goal line: end 1 picks the keeper of the
   * topSide team at the top, end 0 the other keeper at the bottom. Outside the shootout he
   * stands at (256, 81) or (416, 751); if he belongs to team 0 he faces the pitch with the ball 10
   * px in front and the human aims. Play resumes in gameState 3 with the aim at the pitch centre.
   */
  private void setupGoalKick(int end)
  {
    playMusic(this.gameMusic, 1);
    sleepMs(500);

    showMessage = true;
    if (end == 1) this.activeIdx = (this.topSide == 0 ? 0 : 11); else {
      this.activeIdx = (this.topSide == 0 ? 11 : 0);
    }
    int[] a = (int[])actors.elementAt(this.activeIdx);
    int[] p = (int[])actors.elementAt(22);
    if (end == 1) {
      if (!penaltyPhase) { a[1] = (a[6] = 16777216);
        a[2] = 5308416; }
      if (this.topSide == 0) {
        setAnim(a, 0);
        p[1] = a[1];
        p[2] = (a[2] + 655360);
        this.humanControl = true;
      }
    } else {
      if (!penaltyPhase) { a[1] = (a[6] = 27262976);
        a[2] = 49217536; }
      if (this.topSide == 1) {
        setAnim(a, 4);
        p[1] = a[1];
        p[2] = (a[2] - 655360);
        this.humanControl = true;
      }
    }
    // Keeper restarts during the shootout are never aimed by hand.
    if (penaltyPhase) this.humanControl = false;

    this.cursorX = (this.focusX = 22020096);
    this.cursorY = (this.focusY = 27262976);
    super.gameState = 3;
    this.tacticsOffsetA = 840;
    this.tacticsOffsetB = 860;
  }

  /**
   * Loads assets: screen 0 loads everything the menus use, screen 1 the match data for the two
   * chosen teams. The reads from each .tmr file must follow its stored order, since each read
   * takes the next block.
   */
  final void setScreen(int screen)
  {
    switch (screen) {
    case 0:
      GameSettings.syncStore(false);
      loadGame();
      // Screen size is kept in 16.16 so that it can be compared with camera positions.
      screenW = getWidth() << 16;
      screenH = getHeight() << 16;
      halfScreenW = screenW >> 1;
      halfScreenH = screenH >> 1;

      clearSprites();
      try
      {
        this.upArrowImg = Image.createImage("/up.png");
        this.downArrowImg = Image.createImage("/down.png");
      } catch (Exception e) {
      }
      super.resources.openFile("/main.tmr");
      byte[] b = super.resources.readBlock();
      this.introImg = Image.createImage(b, 0, b.length);
      b = super.resources.readBlock();
      this.titleImg = Image.createImage(b, 0, b.length);
      b = super.resources.readBlock();
      this.splashImg = Image.createImage(b, 0, b.length);
      // The first entry of this int table is the language count, which bounds setLanguage.
      this.langCount = super.resources.readIntTable()[0];

      DataInputStream in = super.resources.openStream();
      try
      {
        this.kitColors = super.resources.readShortTable();
        this.teamFormation = super.resources.readByteTable();
        this.teamStats = super.resources.readByteTable();

        this.menuMusic = readInt();
        this.sirenMusic = readInt();
        this.gameMusic = readInt();
        this.kickMusic = this.gameMusic;
        this.penaltyMusic = this.gameMusic;
        this.passMusic = -1;

        for (int i = 0; i < 4; i++) {
          b = super.resources.readBlock();
          this.buttonImgs[i] = Image.createImage(b, 0, b.length);
        }
        for (int i = 0; i < 5; i++) {
          b = super.resources.readBlock();
          this.menuSkin[i] = Image.createImage(b, 0, b.length);
        }

        for (int i = 0; i < 4; i++) {
          b = super.resources.readBlock();
          this.starImgs[i] = Image.createImage(b, 0, b.length);
        }

        b = super.resources.readBlock();
        this.buttonImgs[4] = Image.createImage(b, 0, b.length);

        for (int i = 0; i < 2; i++) {
          b = super.resources.readBlock();
          this.softKeyImgs[i] = Image.createImage(b, 0, b.length);
        }
        b = super.resources.readBlock();
        super.logoImg = Image.createImage(b, 0, b.length);

        b = super.resources.readBlock();
        this.clockImg = Image.createImage(b, 0, b.length);

        b = super.resources.readBlock();
        super.fontImage = Image.createImage(b, 0, b.length);
        super.fontChars = super.resources.readStringTable();
        super.fontMetrics = super.resources.readIntTable();
        String[] chars = super.fontChars;
        int y = super.fontMetrics[2];
        super.glyphTable = new int[256][3];
        // glyph table: x offset, row y and width for each character code
        int id = 4;
        // For each font row, fontMetrics from index 4 onward holds each glyph's right edge; a
        // glyph starts one past the previous edge, and its width is the difference. Example: edges
        // 5 and 11 give glyphs at x 0 and x 6, each 6 wide. Rows start at fontMetrics[2] and are
        // fontMetrics[3] + 1 apart.
        for (int i = 0; i < super.fontMetrics[1]; i++) {
          int col = 0;
          int xCol = -1;
          while (col < chars[i].length())
          {
            int c = chars[i].charAt(col);
            if (c < 0) c += 256;
            super.glyphTable[c][0] = (xCol + 1);
            super.glyphTable[c][1] = y;
            super.glyphTable[c][2] = (super.fontMetrics[id] - xCol);
            xCol = super.fontMetrics[id];

            col++;
            id++;
          }

          y += super.fontMetrics[3] + 1;
        }
        super.lineHeight = (super.fontMetrics[3] + 1);

        for (int i = 0; i < 32; i++) { System.out.println("AZA load5 ");
          b = super.resources.readBlock();
          System.out.println("AZA load6 ");
          this.faceImgs[i] = Image.createImage(b, 0, b.length);
          System.out.println("AZA load7 ");
        }

        menuIndent = this.faceImgs[0].getWidth() + 5;

        initFont();
        in.readInt();
        super.resources.closeStream(in);
        super.resources.close();
        // A saved language index is used if set; otherwise defaultLang, which setLanguage turns
        // into 0 when out of range. setLanguage also saves.
        if (super.langIndex >= 0) setLanguage(super.langIndex); else
          setLanguage(this.defaultLang); 
      }
      catch (Exception e)
      {
      }
      return;
    case 1:
      this.loadingScreen = true;
      clearSprites();

      // The previous table is dropped and collected before the next is read, so two tables are
      // never held at once.
      this.fieldPoints[0] = null;
      System.gc();
      super.resources.openFile(this.formationNames[this.teamFormation[this.teamIdx[0]]] + ".tmr");

      this.fieldPoints[0] = super.resources.readShortTable();
      for (int i = 0; i < this.fieldPoints[0].length; i++) {
        int s = this.fieldPoints[0][i];
        int j = this.fieldPoints[0][(i + 1)];
        // Table points are rescaled as x' = (x - 40) * 540 / 544 + 66 and y' = (y - 40) * 670 /
        // 640 + 81. Example: (40, 40) maps to (66, 81) and (584, 680) to (606, 751), the same
        // side-line and goal-line limits the match code checks.
        this.fieldPoints[0][i] = (short)((s - 40) * 540 / 544 + 66);
        this.fieldPoints[0][(i + 1)] = (short)((j - 40) * 670 / 640 + 81);
        i++;
      }
      this.fieldPoints[1] = null;
      System.gc();

      super.resources.openFile(this.formationNames[this.teamFormation[this.teamIdx[1]]] + ".tmr");

      this.fieldPoints[1] = super.resources.readShortTable();
      for (int i = 0; i < this.fieldPoints[1].length; i++) {
        int s = this.fieldPoints[1][i];
        int j = this.fieldPoints[1][(i + 1)];
        this.fieldPoints[1][i] = (short)((s - 40) * 540 / 544 + 66);
        this.fieldPoints[1][(i + 1)] = (short)((j - 40) * 670 / 640 + 81);
        i++;
      }

      super.resources.close();
      super.resources.openFile("/match.tmr");
      // Sprites 0..31 are loaded with the extra arguments 100 and 32, sprites 96..99 without them;
      // refreshSprites then colours 0..95.
      resetSpriteTable();

      for (int i = 0; i < 32; i++) {
        loadSprite(super.resources.readBlock(), i, 100, 32);
      }
      for (int i = 96; i < 100; i++) {
        loadSprite(super.resources.readBlock(), i);
      }

      super.resources.close();

      refreshSprites();

      // The buffer is width + 16 rounded up to a multiple of 16 each way; for example, a 240 px
      // wide canvas gets 256.
      resizeBuffer(getWidth() + 16 + 15 >> 4 << 4, 
        getHeight() + 16 + 15 >> 4 << 4);

      this.loadingScreen = false;
      break;
    default:
      break;
    }
  }

  /**
   * Out-of-range indexes fall back to 0. The four string tables must be read in this order: menu
   * strings, info page, about page, team names.
   */
  private void setLanguage(int lang)
  {
    super.langIndex = lang;
    if ((super.langIndex < 0) || (super.langIndex >= this.langCount)) {
      super.langIndex = 0;
    }
    super.resources.openFile("/Lang" + super.langIndex + ".tmr");

    this.strings = super.resources.readStringTable();
    this.infoLines = super.resources.readStringTable();
    this.aboutLines = super.resources.readStringTable();
    this.teamNames = super.resources.readStringTable();
    super.resources.close();
    System.gc();
    // The language index is the last byte of the save, so a change is stored at once.
    saveGame();
    GameSettings.syncStore(true);
  }

  /**
   * Colours the sprite banks from kitColors: 0..31 in team 0's kit, 32..63 in team 1's, and 64..95
   * in a fixed grey.
   */
  private void refreshSprites()
  {
    this.teamKit[1] = 0; this.teamKit[0] = 0;
    // When byte 0 of both teams' teamStats is equal, outside the team-0 picker and after setup,
    // one team (randomInt(1) gives 0, so team 0) wears its second kit; the team-0 picker shows
    // team 1 in its second kit.
    if ((super.screen != 2) && (this.teamStats[(this.teamIdx[0] << 2)] == this.teamStats[(this.teamIdx[1] << 2)]) && 
      (!GameSettings.freshStart)) this.teamKit[randomInt(1)] = 6;
    else if (super.screen == 2) { this.teamKit[0] = 0; this.teamKit[1] = 6;
    }
    // With freshStart set, the opponent picker (screen 3) recolours only team 1 and other screens
    // only team 0; without it both teams are recoloured.
    if (((GameSettings.freshStart) && (super.screen != 3)) || (!GameSettings.freshStart)) {
      for (int i = 0; i < 32; i++) {
        setSpriteColors(i, this.kitColors[(this.teamIdx[0] * 12 + this.teamKit[0])], 
          this.kitColors[(this.teamIdx[0] * 12 + this.teamKit[0] + 1)], 
          this.kitColors[(this.teamIdx[0] * 12 + this.teamKit[0] + 2)], 
          this.kitColors[(this.teamIdx[0] * 12 + this.teamKit[0] + 3)], 
          this.kitColors[(this.teamIdx[0] * 12 + this.teamKit[0] + 4)], 
          this.kitColors[(this.teamIdx[0] * 12 + this.teamKit[0] + 5)]);
      }
    }
    if (((GameSettings.freshStart) && (super.screen == 3)) || (!GameSettings.freshStart)) {
      for (int i = 32; i < 64; i++) {
        setSpriteColors(i, this.kitColors[(this.teamIdx[1] * 12 + this.teamKit[1])], 
          this.kitColors[(this.teamIdx[1] * 12 + this.teamKit[1] + 1)], 
          this.kitColors[(this.teamIdx[1] * 12 + this.teamKit[1] + 2)], 
          this.kitColors[(this.teamIdx[1] * 12 + this.teamKit[1] + 3)], 
          this.kitColors[(this.teamIdx[1] * 12 + this.teamKit[1] + 4)], 
          this.kitColors[(this.teamIdx[1] * 12 + this.teamKit[1] + 5)]);
      }
    }
    for (int i = 64; i < 96; i++)
      setSpriteColors(i, 128, 128, 128, 40, 40, 40);
  }

  /**
   * Lines everyone up for a kickoff: gameState 1 with 100 timer frames and no ball owner. Each
   * outfield player gets a target from his team's fieldPoints layout, and run() ends the walk-in
   * when nobody moves.
   */
  private void resetPositions()
  {
    super.gameState = 1;
    this.activeIdx = 255;
    this.curling = false;
    this.ballHeight = 0;
    super.timer = 100;

    // On a period's first reset the kicking side alternates with periodNo; team currentSide then
    // reads its layout from offset 740 and the other team from 720.
    if (this.matchTimeMs == 0L) {
      this.currentSide = (this.periodNo % 2);
    }
    int[] xStart = { this.currentSide == 0 ? 740 : 720, 
      this.currentSide == 1 ? 740 : 720 };

    int j = 0;
    for (int i = 0; i < 23; i++) { 
      int[] a = (int[])this.actors.elementAt(i);
      switch (a[0]) {
      case 0:
        if (i == 11) j = 0;
        a[13] = (i / 11);
        // Unless skipKickoff is set, players start along the edge at x equal to 5 px per table
        // entry read so far, at y 406 (topSide team) or 426 (other team) with a few pixels of
        // random jitter, and then walk in.
        if (!skipKickoff) a[1] = (j * 327680);
        if (a[13] == this.topSide) {
          if (!skipKickoff) {
            a[2] = (26607616 - randomInt(5));
          }
          if ((i != 0) && (i != 11)) {
            // The topSide team's targets are mirrored through the pitch centre (672 - x, 832 -
            // y), so both teams share one table orientation.
            a[6] = (44040192 - (this.fieldPoints[this.topSide][(xStart[this.topSide] + j++)] << 16));
            a[7] = (54525952 - (this.fieldPoints[this.topSide][(xStart[this.topSide] + j++)] << 16));
            System.out.println("actor[PARAM0] " + (a[6] >> 16) + 
              " " + (a[7] >> 16));
          }
          // Stopping facing, applied as setAnim(p[8] - 1): the topSide team faces down (1) and
          // the other team up (5), while slots 9 and 10 face left (3) or right (7).
          if (i % 11 == 10) a[8] = 3; else
            if (i % 11 == 9) a[8] = 7; else
            a[8] = 1;
        } else {
          if (!skipKickoff) {
            a[2] = (27918336 + randomInt(5));
          }
          if ((i != 0) && (i != 11)) {
            a[6] = (this.fieldPoints[(this.topSide == 1 ? 0 : 1)][(xStart[(this.topSide == 1 ? 0 : 1)] + j++)] << 16);
            a[7] = (this.fieldPoints[(this.topSide == 1 ? 0 : 1)][(xStart[(this.topSide == 1 ? 0 : 1)] + j++)] << 16);
          }
          if (i % 11 == 10) a[8] = 7; else
            if (i % 11 == 9) a[8] = 3; else
            a[8] = 5;
        }
        a[12] = 0;
        a[11] = 0;
        a[9] = 0;
        // Outfield sprites use bank 32 * team. Keepers use bank 64 and stand at x 336 on y 81
        // (topSide team) or 751.
        if ((i != 0) && (i != 11)) {
          a[15] = (32 * a[13]);
          break;
        }
        if (a[13] == this.topSide) a[7] = 5308416; else {
          a[7] = 49217536;
        }
        a[6] = 22020096;
        a[15] = 64;
        break;
      case 1:
        // The ball returns to the centre (336, 416) with its motion, lift and animation cleared.
        a[1] = 22020096;
        a[2] = 27262976;
        a[8] = 0;
        a[7] = 0;
        a[6] = 0;
        a[11] = 0;
        a[10] = 0;
        a[9] = 0;
        a[12] = 0;
        a[15] = 64;
        break;
      default:
        break;
      }
    }
  }

  /**
   * Draws a skinned box: menuSkin[4] tiled as the fill, [3] along the top (rotated 180) and bottom
   * edges, [1] down both sides (mirrored on the right), and [0] and [2] as corners. x is the side
   * margin, y + dy the top edge and bottom the bottom edge. It returns y + dy + 10, the first text
   * line inside; the clip rectangles keep each tile run inside its band.
   */
  private int drawBox(Graphics g, int x, int y, int dy, int bottom)
  {
    g.setClip(x + this.menuSkin[4].getWidth(), y + dy + this.menuSkin[4].getHeight(), 
      getWidth() - (x + this.menuSkin[4].getWidth()) - (x + this.menuSkin[4].getWidth()), 
      bottom - (y + dy + this.menuSkin[4].getHeight()));

    for (int xCol = x + this.menuSkin[4].getWidth(); 
      xCol < getWidth() - (x + this.menuSkin[4].getWidth()); 
      xCol += this.menuSkin[4].getWidth()) {
      for (int ty = y + dy + this.menuSkin[4].getHeight(); 
        ty < 
        bottom; 
        ty += this.menuSkin[4].getHeight()) {
        g.drawRegion(this.menuSkin[4], 0, 0, this.menuSkin[4].getWidth(), this.menuSkin[4].getHeight(), 0, xCol, ty, 0);
      }
    }
    g.setClip(x + this.menuSkin[4].getWidth(), 0, 
      getWidth() - (x + this.menuSkin[4].getWidth()) - 
      (x + this.menuSkin[4].getWidth()), 
      800);

    for (int xCol = x + this.menuSkin[3].getWidth(); 
      xCol < getWidth() - (x + this.menuSkin[4].getWidth()); 
      xCol += this.menuSkin[3].getWidth()) {
      g.drawRegion(this.menuSkin[3], 0, 0, this.menuSkin[3].getWidth(), this.menuSkin[3].getHeight(), 3, xCol, 
        y + dy, 0);
      g.drawRegion(this.menuSkin[3], 0, 0, this.menuSkin[3].getWidth(), this.menuSkin[3].getHeight(), 0, xCol, bottom, 
        0);
    }
    g.setClip(0, y + dy + this.menuSkin[4].getHeight(), 800, 
      bottom - (y + dy + this.menuSkin[4].getHeight()));

    for (int ty = y + dy + this.menuSkin[1].getHeight(); 
      ty < bottom; 
      ty += this.menuSkin[2].getHeight()) {
      g.drawRegion(this.menuSkin[1], 0, 0, this.menuSkin[1].getWidth(), this.menuSkin[1].getHeight(), 2, 
        getWidth() - (x + this.menuSkin[4].getWidth()), ty, 
        0);
      g.drawRegion(this.menuSkin[1], 0, 0, this.menuSkin[1].getWidth(), this.menuSkin[1].getHeight(), 0, x, ty, 
        0);
    }
    g.setClip(0, 0, 800, 800);
    g.drawImage(this.menuSkin[0], x, y + dy, 0);
    g.drawRegion(this.menuSkin[0], 0, 0, this.menuSkin[0].getWidth(), this.menuSkin[0].getHeight(), 2, 
      getWidth() - (x + this.menuSkin[4].getWidth()), y + dy, 0);

    g.drawRegion(this.menuSkin[2], 0, 0, this.menuSkin[0].getWidth(), this.menuSkin[0].getHeight(), 2, 
      getWidth() - (x + this.menuSkin[4].getWidth()), bottom, 0);

    g.drawImage(this.menuSkin[2], x, bottom, 0);

    return dy + (y + 10);
  }

  /**
   * Clears all per-match state and sets the period length: 150 s when GameSettings.shortPeriods is
   * set, else 300 s. It rebuilds the 23 actor records (the ball last) and lines them up. A single
   * match (inTournament false) sets topSide to 1; in the tournament playMatch has already chosen
   * it.
   */
  private void resetMatch()
  {
    this.timeoutTicks = 0;
    this.msgStartMs = -1L;
    this.wasRestarted = false;
    this.matchOver = false;
    this.extraTime = false; this.penaltyPhase = false;
    this.periodNo = 0;
    this.penaltyRound = 0;
    this.msgTimer = 0;
    this.matchTimeMs = 0L;
    this.score[1] = 0; this.score[0] = 0;
    this.pulseScale = 983040;
    this.humanControl = false;
    this.skipKickoff = false;
    super.paused = false;
    this.resetFlag = false;
    this.selectedPlayer = 10;
    this.lastSelected = 255;

    this.pendingAction = 0;
    this.drawCount = 0;

    this.currentSide = 0;
    if (!this.inTournament) this.topSide = 1;
    this.cameraX = 0;
    this.cameraY = 27262976;

    this.focusX = 22020096;
    this.focusY = 27262976;
    this.showMessage = false;

    if (GameSettings.shortPeriods) this.matchLengthMs = 150000; else {
      this.matchLengthMs = 300000;
    }
    resizeBuffer(getWidth() + 16 + 15 >> 4 << 4, 
      getHeight() + 16 + 15 >> 4 << 4);

    this.actors.removeAllElements();

    int i = 0; try {
      for (; i < 23; i++) {
        int[] a = new int[16];
        if (i != 22) a[0] = 0; else {
          a[0] = 1;
        }
        a[4] = 0;
        this.actors.addElement(a);
      }
    }
    catch (Throwable t)
    {
    }

    playMusic(this.sirenMusic, 1);

    resetPositions();
    System.gc();

    this.pendingAction = 0;
  }

  /**
   * Style 1 draws the row on the plain header image (a tap sends the right soft key); any other
   * value draws the boxed group table with team faces.
   */
  private int drawMenuCentered(String[] names, boolean[] unselected, Graphics g, int cx, int y, boolean centered, int style, boolean enabled, int ev)
  {
    if (style == 1)
      return drawMenuBody(names, unselected, g, cx, y, centered, true, enabled, false, true, false, ev);
    return drawMenuBody(names, unselected, g, cx, y, centered, false, enabled, false, true, true, ev);
  }

  /**
   * Draws rows without header or box styling; buttons chooses whether button images are drawn
   * behind them.
   */
  private int drawMenuPlain(String[] names, boolean[] unselected, Graphics g, int cx, int y, boolean centered, boolean buttons, boolean enabled, int ev)
  {
    return drawMenuBody(names, unselected, g, cx, y, centered, buttons, enabled, false, false, false, ev);
  }

  /**
   * Lays out a column of text rows centred on cx, starting at y, and returns the height used.
   * centered picks the text anchor, highlighted draws button images, outline uses the header
   * image, checkboxes boxes the rows with team faces, and textPage makes a boxed scrolling text
   * page. unselected marks rows that are not the highlighted one, enabled adds left and right
   * arrows, and ev plus the row is stored in each touch region as its menu row.
   */
  private int drawMenuBody(String[] names, boolean[] unselected, Graphics g, int cx, int y, boolean centered, boolean highlighted, boolean enabled, boolean textPage, boolean outline, boolean checkboxes, int ev)
  {
    if (textPage) {
      y = 30;
    }
    int maxW = 0;
    int count = names.length;
    // The block width is the widest label plus 5 and any face indent; boxed lists cap it at the
    // screen width minus 30.
    for (int i = 0; i < count; i++) {
      int w = textWidth(names[i], 0, names[i].length()) + 5;
      if (this.textShift != 0) w += Math.abs(this.textShift);
      if (w > maxW) maxW = w;
      if (((checkboxes) || (textPage)) && (maxW > getWidth() - 30)) maxW = getWidth() - 30;
    }

    maxW += 4;
    int rowH = super.lineHeight;
    int textOff = 0;
    // Button rows are as tall as the button image with the text centred in them, and every row
    // gets 3 px of spacing.
    if (highlighted) { 
      rowH = this.buttonImgs[0].getHeight();
      textOff = this.buttonImgs[0].getHeight() / 2 - super.lineHeight / 2;
    }
    rowH += 3;
    int totalH = rowH * count;
    totalH--;

    if (checkboxes)
      drawBox(g, 10, y, textOff - 10, y + textOff + totalH - 10);
    if (textPage) {
      drawBox(g, 10, y, textOff, getHeight() - getHeight() / 5);
      g.setClip(10, 
        y + this.menuSkin[0].getHeight(), 
        getWidth() - this.menuSkin[4].getWidth() - 10, 
        getHeight() - getHeight() / 5 - y - 
        this.menuSkin[0].getHeight());
    }
    // Lists taller than the screen start at scrollY instead, and menuHeight records their full
    // height so that run() can bound scrolling.
    if (totalH > getHeight() - (textPage ? getHeight() / 5 : 0)) {
      y = this.scrollY;
      if (textPage) this.menuHeight = (totalH + getHeight() / 5); else
        this.menuHeight = totalH;
    } else if (textPage) {
      y += this.menuSkin[0].getHeight();
    }
    // Left edge of the text block; drawScreen places face icons from it.
    this.menuX = (cx - (maxW >> 1) + 1);
    if (this.textShift > 0) this.menuX += this.textShift;

    int tx;
    if (this.textShift > 0)
      tx = cx + 1 + this.textShift / 2;
    else if (this.textShift < 0)
      tx = cx + 1 + this.textShift / 2;
    else {
      tx = cx + 1;
    }
    int drawn = 0;
    int baseX = cx;
    int extra = 0;

    for (int row = 0; row < count; row++) {
      if (checkboxes)
        cx = baseX - textWidth(names[row], 0, names[row].length()) / 2;
      // On the pause menu each row's arrows come from menuEnabled, whatever enabled was passed.
      if (super.screen == 11) {
        enabled = this.menuEnabled[super.screen][row];
      }
      if ((outline) && (highlighted)) {
        if (super.screen != 15) {
          touchAreas.addElement(new TouchRegion(0, 
            y + (rowH * row + 1), 
            getWidth(), 
            this.buttonImgs[4].getHeight(), -999));
        }
        g.drawImage(this.buttonImgs[4], (getWidth() - 
          this.buttonImgs[4].getWidth()) / 2, y + (rowH * row + 1), 0);
      } else if ((highlighted) && (enabled) && ((unselected == null) || (unselected[row]))) {
        touchAreas.addElement(new TouchRegion(this.buttonImgs[2].getWidth() / 5, 
          y + (rowH * row + 1), getWidth() - this.buttonImgs[2].getWidth() / 5 - this.buttonImgs[2].getWidth() / 5, this.buttonImgs[4].getHeight(), 0));
        ((TouchRegion)touchAreas.lastElement()).setIndex(ev + row);

        touchAreas.addElement(new TouchRegion(0, 
          y + (rowH * row + 1), 
          this.buttonImgs[2].getWidth() / 5, this.buttonImgs[4].getHeight(), 52));
        ((TouchRegion)touchAreas.lastElement()).setIndex(ev + row);

        touchAreas.addElement(new TouchRegion(getWidth() - this.buttonImgs[2].getWidth() / 5, 
          y + (rowH * row + 1), 
          this.buttonImgs[2].getWidth() / 5, this.buttonImgs[4].getHeight(), 54));
        ((TouchRegion)touchAreas.lastElement()).setIndex(ev + row);

        g.drawImage(this.buttonImgs[2], (getWidth() - 
          this.buttonImgs[2].getWidth()) / 2, y + (rowH * row + 1), 0);
      } else if ((highlighted) && (enabled) && (!unselected[row])) {
        touchAreas.addElement(new TouchRegion(this.buttonImgs[2].getWidth() / 5, 
          y + (rowH * row + 1), getWidth() - this.buttonImgs[2].getWidth() / 5 - this.buttonImgs[2].getWidth() / 5, this.buttonImgs[4].getHeight(), 0));
        ((TouchRegion)touchAreas.lastElement()).setIndex(ev + row);

        touchAreas.addElement(new TouchRegion(0, 
          y + (rowH * row + 1), 
          this.buttonImgs[2].getWidth() / 5, this.buttonImgs[4].getHeight(), 52));
        ((TouchRegion)touchAreas.lastElement()).setIndex(ev + row);

        touchAreas.addElement(new TouchRegion(getWidth() - this.buttonImgs[2].getWidth() / 5, 
          y + (rowH * row + 1), 
          this.buttonImgs[2].getWidth() / 5, this.buttonImgs[4].getHeight(), 54));
        ((TouchRegion)touchAreas.lastElement()).setIndex(ev + row);

        g.drawImage(this.buttonImgs[3], (getWidth() - 
          this.buttonImgs[3].getWidth()) / 2, y + (rowH * row + 1), 0);
      } else if ((highlighted) && ((unselected == null) || (unselected[row]))) {
        touchAreas.addElement(new TouchRegion(0, 
          y + (rowH * row + 1), 
          getWidth(), 
          this.buttonImgs[4].getHeight(), 0));
        ((TouchRegion)touchAreas.lastElement()).setIndex(ev + row);

        g.drawImage(this.buttonImgs[0], (getWidth() - 
          this.buttonImgs[0].getWidth()) / 2, y + (rowH * row + 1), 0);
      } else if ((highlighted) && (!unselected[row])) {
        touchAreas.addElement(new TouchRegion(0, 
          y + (rowH * row + 1), 
          getWidth(), 
          this.buttonImgs[4].getHeight(), 0));
        ((TouchRegion)touchAreas.lastElement()).setIndex(ev + row);

        g.drawImage(this.buttonImgs[1], (getWidth() - 
          this.buttonImgs[1].getWidth()) / 2, y + (rowH * row + 1), 0);
      }
      // A label wider than the block is split at the last space at or before its middle plus 4 and
      // drawn on two lines; the following rows and menuHeight move down by one row.
      if (textWidth(names[row], 0, names[row].length()) + 5 > maxW)
      {
        // too wide: break the line at a space near the middle
        for (int a = names[row].length() / 2 + 4; a >= 0; a--)
          if (names[row].charAt(a) == ' ')
          {
            if (centered)
              drawText(names[row].substring(0, a), 12, 
                tx, 
                y + rowH * row + 1 + textOff, -1, -1, 
                g);
            else
              drawText(names[row].substring(0, a), 9, 
                cx, 
                y + rowH * row + 1 + textOff, -1, -1, 
                g);
            if (checkboxes) {
              drawFace(this.rankOrder[(this.teamGroup << 2) + row], g, 25, 
                y + rowH * row + 1 + textOff + super.lineHeight / 2);

              System.out.println("AAZAazazazaza   asdfffffffa");
            }

            textOff += rowH + 1;
            extra += rowH + 1;
            if (centered) {
              drawText(names[row].substring(a, 
                names[row].length()), 
                12, 
                tx, 
                y + rowH * row + 1 + textOff, -1, -1, 
                g);
            }
            else drawText(names[row].substring(a, 
                names[row].length()), 
                9, 
                cx, 
                y + rowH * row + 1 + textOff, -1, -1, 
                g);
            this.menuHeight += (rowH + 1);

            break;
          } 
      }
      else
      {
        if (centered)
          drawText(names[row], 12, 
            tx, 
            y + rowH * row + 1 + textOff, -1, -1, 
            g);
        else {
          drawText(names[row], 9, 
            cx, 
            y + rowH * row + 1 + textOff, -1, -1, 
            g);
        }

        if (checkboxes) {
          drawFace(this.rankOrder[(this.teamGroup << 2) + row], g, 25, 
            y + rowH * row + 1 + textOff + super.lineHeight / 2);
        }
      }

      drawn = rowH * (row + 1) + extra;
    }

    if (this.textShift > 0) {
      this.menuX -= this.textShift;
    }

    this.textShift = 0;
    return drawn;
  }

  /**
   * Draws a team's rating panel: a skinned box with four labelled rows of stars for the three
   * ratings in teamStats bytes 1 to 3 and their average, rounded as (sum + 3) / 3. Example: 6, 8
   * and 7 give 24 / 3 = 8 stars. It returns the y just below the panel.
   */
  private int drawRatings(int team, Graphics g, int cx, int top)
  {
    int[][] cols = { 
      { 255, 20, 20 }, 
      { 20, 255, 20 }, 
      { 20, 20, 255 }, 
      { 255, 255, 9 } };

    int[][] diag = { 
      { -1, -1 }, 
      { -1, 1 }, 
      { 1, -1 }, 
      { 1, 1 } };

    int y = 0;
    int[] skills = new int[4];
    skills[0] = this.teamStats[((team << 2) + 1)];
    skills[1] = this.teamStats[((team << 2) + 2)];
    skills[2] = this.teamStats[((team << 2) + 3)];
    skills[3] = (
      (this.teamStats[((team << 2) + 1)] + 
      this.teamStats[((team << 2) + 2)] + 
      this.teamStats[((team << 2) + 3)] + 3) / 3);

    int hdrH = super.lineHeight + 10;
    int py = drawBox(g, 9, top, hdrH, top + hdrH + (super.lineHeight << 2));

    for (int row = 0; row < 4; row++) {
      y = py;
      drawText(
        this.strings[(48 + row)], -1, -1, 
        false, 
        false, 
        false, 17, 
        y, g);
      y++;
      for (int a = 0; a < skills[row]; a++)
      {
        int sx = cx + (21 + this.starImgs[0].getWidth() * a);

        g.drawImage(this.starImgs[row], sx, y, 0);
      }

      py += super.lineHeight;
    }

    y += super.lineHeight;

    return y + 3;
  }

  /**
   * The face is drawn with its left edge at x and centred vertically on cy.
   */
  private void drawFace(int team, Graphics g, int x, int cy)
  {
    g.drawImage(this.faceImgs[team], x, cy - this.faceImgs[team].getHeight() / 2, 0);
  }

  /**
   * Draws the menu screen selected by super.screen and runs the splash timers, then eases the
   * scroll offset and draws the soft-key images and labels.
   */
  private void drawScreen(Graphics g)
  {
    int w = g.getClipWidth();
    int h = g.getClipHeight();
    int baseY = 0; int hide = 99;
    int show = 0;

    int y = 10;

    switch (super.screen) {
    case 0:
    case 14:
      this.scrollTarget = 0;
      this.scrollOffset = 0;
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, getWidth(), getHeight());
      if (super.screen == 0) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(this.splashImg, w / 2 - this.splashImg.getWidth() / 2, h / 2 - this.splashImg.getHeight() / 2, 0);

        // The splash shows for 3 s and the intro image (screen 14) for 5 s before the main menu;
        // msgStartMs serves as the timer for both.
        if (System.currentTimeMillis() - this.msgStartMs > 3000L) {
          super.screen = 14;
          this.scrollY = 0;
          this.msgStartMs = System.currentTimeMillis();
          return;
        }
        break;
      }
      g.drawImage(this.introImg, 0, 0, 0);

      if (System.currentTimeMillis() - this.msgStartMs > 5000L) {
        this.scrollTarget = 0;
        this.scrollOffset = 0;
        this.msgStartMs = -1L;
        returnToMenu();
        return;
      }
      break;
    case 1:
    case 2:
    case 3:
    case 4:
    case 7:
    case 8:
    case 9:
    case 10:
    case 13:
    case 15:
    case 16:
    case 17:
    case 18:
    {
      int extraY = 0;

      if (super.screen == 1) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(this.titleImg, getWidth() - this.titleImg.getWidth() >> 1, 10, 0);

        y = 10 + this.titleImg.getHeight();
      }

      // Walks the screen's menuItems, adding each row's drawn height to y and a 10 px gap before
      // the first selectable row.
      for (int i = 0; i < this.menuItems[super.screen].length; i++)
      {
        if (i == this.menuFirst) { y += 10;
        }
        int ev = this.menuItems[super.screen][i];
        // Knockout round titles: string 60 becomes 61, 62 or 63 for roundNo 4, 5 and 6.
        if ((ev == 60) && (this.roundNo > 3)) ev += this.roundNo - 3;
        // The row for string 31 is hidden while no tournament exists (roundNo -1); run() skips its
        // index when moving the highlight.
        if ((ev != 31) || (this.roundNo != -1)) {
          int faceIdx = -1;
          String[] ss = new String[1];
          boolean[] f = new boolean[1];

          if ((y > 0) && (i < hide)) hide = i;
          if (((super.screen == 4) || (super.screen == 15) || (super.screen == 18)) && (i == 1))
          {
            ss[0] = (this.strings[ev] + 
              (GameSettings.soundOn ? this.strings[26] : this.strings[27]));
          }
          else if (((super.screen == 4) || (super.screen == 15) || (super.screen == 18)) && (i == 2))
          {
            ss[0] = (this.strings[ev] + 
              (GameSettings.shortPeriods ? this.strings[28] : this.strings[29]));
          }
          else if (((super.screen == 4) || (super.screen == 15) || (super.screen == 18)) && (i == 3))
          {
            // Language names are stored as consecutive strings, so ev + langIndex names the
            // current language.
            ss[0] = this.strings[(ev + super.langIndex)];
          }
          else if (ev == -1)
          {
            faceIdx = this.teamIdx[0];
            ss[0] = this.teamNames[faceIdx];
            this.textShift = menuIndent;
          } else if (ev == -2)
          {
            faceIdx = this.teamIdx[1];
            ss[0] = this.teamNames[faceIdx];
            this.textShift = menuIndent;
          }
          else if ((ev == -11) || (ev == -12))
          {
            if (++this.animFrame >= 48) this.animFrame = 0;
          }
          else if (ev == -30)
          {
            // The group table lists the human team's group in ranked order, with names only before
            // any group round is played and points before the name afterwards.
            ss = new String[4];
            f = new boolean[4];

            y += 10;
            for (int j = 0; j < 4; j++)
            {
              faceIdx = this.rankOrder[((this.teamGroup << 2) + j)];
              if (this.roundNo == 0) {
                ss[j] = this.teamNames[faceIdx];
                this.textShift = menuIndent;
              } else {
                ss[j] = (this.points[faceIdx] + 
                  this.strings[34] + 
                  this.teamNames[faceIdx]);
                this.textShift = menuIndent;
              }
              f[j] = true;
            }
          }
          else
          {
            ss[0] = this.strings[ev];
          }

          // f[0] is false only on the highlighted row; drawMenuBody reads false as "selected".
          f[0] = this.menuIndex != i;
          if (ev == -11) {
            // The preview shows running animation 8 + animFrame / 6 at frame animFrame % 6, so the
            // chain entry at index 6 is never shown; adding 32 switches to team 1's sprite bank.
            if (!this.loadingScreen) {
              drawSprite(
                this.animFrames[0][(8 + this.animFrame / 6)][(this.animFrame % 6)], 
                w >> 1, 
                getHeight() / 4);
            }
            y = drawRatings(this.teamIdx[0], g, w >> 1, getHeight() / 4);
          }
          else if (ev == -12) {
            if (!this.loadingScreen) {
              drawSprite(
                this.animFrames[0][(8 + this.animFrame / 6)][(this.animFrame % 6)] + 32, 
                w >> 1, 
                getHeight() / 4);
            }
            y = drawRatings(this.teamIdx[1], g, w >> 1, getHeight() / 4);
          }
          else if (y < h - 3) {
            if ((super.screen == 8) && (ev >= 60)) {
              drawBox(g, 10, y, 0, y + (super.lineHeight << 2) + 10);
              y += 5;
            }
            if (ev == -30) {
              extraY = drawMenuCentered(ss, f, g, w >> 1, y, ev != -30, 2, this.menuEnabled[super.screen][i], i);
            }
            else if ((i == 0) && (super.screen != 1)) {
              extraY = drawMenuCentered(ss, f, g, w >> 1, y, ev != -30, 1, this.menuEnabled[super.screen][i], i);
            } else if (((super.screen == 1) && (i != 0)) || (super.screen != 1)) {
              extraY = drawMenuPlain(ss, f, g, w >> 1, y, ev != -30, 
                i == 0 ? false : ss.length > 1 ? false : i >= this.menuFirst, this.menuEnabled[super.screen][i], i);
            }
            y += extraY;
            show = this.menuItems[super.screen].length - 1;
            if (i > baseY) baseY = i;

            if ((super.screen == 1) && (i == 0))
            {
              continue;
            }
          }
          if ((ev != -30) && (faceIdx >= 0)) {
            if (i < this.menuFirst)
              drawFace(faceIdx, g, this.menuX + 2, y + super.lineHeight / 2 - extraY);
            else {
              drawFace(faceIdx, g, this.menuX + 2, y + super.lineHeight - extraY);
            }
          }
        }
      }

      // Arcs in the top corners hint at rows above the drawn area; arcs at the bottom appear when
      // the last drawn row is not the last item.
      if (hide > 0) {
        g.setColor(3775727);
        g.fillArc(0, -10, 20, 20, 245, 50);
        g.fillArc(w - 20 - 1, -10, 20, 20, 245, 50);
      }

      if (baseY < show) {
        g.setColor(3775727);
        g.fillArc(0, h - 11, 20, 20, 65, 50);
        g.fillArc(w - 20 - 1, h - 11, 20, 20, 65, 50);
      }
      break;
    }
    case 5:
    case 19:
    {
      int top;
      if (this.infoLines.length * (super.lineHeight + 3) > getHeight()) top = 10; else
        top = getHeight() - this.infoLines.length * super.lineHeight >> 1;
      drawMenuBody(this.infoLines, null, g, w >> 1, top, true, false, false, true, false, false, 0);
      break;
    }
    case 6:
    case 20:
    {
      int top;
      if (this.aboutLines.length * (super.lineHeight + 3) > getHeight()) top = 10 + super.lineHeight; else
        top = getHeight() - this.aboutLines.length * super.lineHeight >> 1;
      drawMenuBody(this.aboutLines, null, g, w >> 1, top, true, false, false, true, false, false, 0);
      break;
    }
    case 11:
    case 12:
    {
      String[] s = new String[this.menuItems[super.screen].length];
      boolean[] v = new boolean[this.menuItems[super.screen].length];
      int i;
      for (i = 0; i < this.menuItems[super.screen].length; i++) {
        s[i] = this.strings[this.menuItems[super.screen][i]];
        if (this.menuItems[super.screen][i] == 43) {
          s[i] += this.strings[(44 + this.teamFormation[this.teamIdx[0]])];
        }
        v[i] = (this.menuIndex != i);
      }

      drawMenuPlain(s, v, g, w >> 1, 
        getHeight() - 
        (s.length * this.buttonImgs[0].getHeight() + 3) >> 1, 
        true, true, false, 0);
      break;
    }
    default:
      break;
    }

    // scrollOffset approaches scrollTarget by up to 4 px per frame; once there, the target shifts
    // 10 px whenever the highlighted row is outside the drawn range.
    if (this.scrollOffset < this.scrollTarget) {
      this.scrollOffset += 2;
      if (this.scrollOffset < this.scrollTarget) this.scrollOffset += 2;
    } else if (this.scrollOffset > this.scrollTarget) {
      this.scrollOffset -= 2;
      if (this.scrollOffset > this.scrollTarget) this.scrollOffset -= 2;
    } else {
      if (this.menuIndex > baseY) this.scrollTarget -= 10;
      if (this.menuIndex < hide) this.scrollTarget += 10;
    }

    if ((super.screen != 14) && (super.screen != 0))
    {
      g.setClip(0, 0, 800, 800);

      if ((super.screen != 6) && (super.screen != 5) && (super.screen != 20) && (super.screen != 19))
        g.drawImage(this.softKeyImgs[0], 2, getHeight() - this.softKeyImgs[0].getHeight() - 1, 0);
      // The left soft region sends -998, which normalizeKey maps to -6; the right one sends -999,
      // mapped to -7.
      touchAreas.addElement(new TouchRegion(2, 
        getHeight() - this.softKeyImgs[0].getHeight() - 1, 
        this.softKeyImgs[1].getWidth(), 
        this.softKeyImgs[1].getHeight(), -998));

      if (super.screen != 15)
      {
        g.drawImage(this.softKeyImgs[1], getWidth() - this.softKeyImgs[1].getWidth() - 2, getHeight() - this.softKeyImgs[1].getHeight() - 1, 0);

        touchAreas.addElement(new TouchRegion(getWidth() - this.softKeyImgs[1].getWidth() - 2, 
          getHeight() - this.softKeyImgs[1].getHeight() - 1, 
          this.softKeyImgs[1].getWidth(), 
          this.softKeyImgs[1].getHeight(), -999));
      }

      // The soft-key labels default to strings 0 and 1; the main and pause menus use string 8 on
      // the right, and the two confirm screens use strings 58 and 59.
      String softLeft = this.strings[0];
      String softRight = this.strings[1];
      if ((super.screen == 1) || (super.screen == 11)) {
        softRight = this.strings[8];
      }
      if ((super.screen == 17) || (super.screen == 16)) {
        softLeft = this.strings[58];
        softRight = this.strings[59];
      }

      int txtY = getHeight() - this.softKeyImgs[0].getHeight() / 2 - 1 - super.lineHeight / 2;

      int textX1 = 2 + this.softKeyImgs[1].getWidth() / 2 - textWidth(softLeft, 0, softLeft.length()) / 2;

      int textX2 = getWidth() - this.softKeyImgs[1].getWidth() - 2 + 
        this.softKeyImgs[1].getWidth() / 2 - 
        textWidth(softRight, 0, softRight.length()) / 2;
      if ((super.screen != 6) && (super.screen != 5) && (super.screen != 20) && (super.screen != 19))
        drawText(softLeft, 0, textX1, txtY, -1, -1, g);
      if (super.screen != 15) {
        drawText(softRight, 0, textX2, txtY, -1, -1, g);
      }
    }
  }

  /**
   * Draws one frame. In a match (gameState 1 and up) it sets the tile camera and draws the goal
   * arrows, a marker under the closest home player, the actors in drawOrder, the aiming cursor,
   * the curl bar, any banner, and the score and clock. On menus it centres the camera and calls
   * drawScreen, and while paused drawScreen is drawn over the match. Finally it sets frameDeltaMs;
   * exceptions inside the drawing are caught.
   */
  public final void paintFrame(Graphics g)
  {
    // Touch regions are re-added by the drawing below, so those from the previous frame are
    // dropped first.
    touchAreas.removeAllElements();
    int w = g.getClipWidth();
    int h = g.getClipHeight();
    try {
      if (super.gameState >= 1) {
        setCamera(this.cameraX >> 16, this.cameraY >> 16);

        g.drawImage(this.upArrowImg, 22020096 - this.cameraX >> 16, (5308416 - this.cameraY >> 16) + 8, 33);
        g.drawImage(this.downArrowImg, 22020096 - this.cameraX >> 16, (49217536 - this.cameraY >> 16) - 24, 17);

        // The yellow ellipse marks the closest home outfield player; no marker is drawn while that
        // is a keeper or 255.
        if ((this.closestHome != 255) && (this.closestHome != 0) && (this.closestHome != 11)) {
          int[] a = (int[])this.actors.elementAt(this.closestHome);

          g.setColor(16776960);
          g.fillArc((a[1] - this.cameraX >> 16) - 7, a[2] - this.cameraY >> 16, 15, 10, 0, 360);
        }
        // Locks the same array that run() rewrites and sorts.
        synchronized (this.drawOrder) {
          int a = -1;
          for (int i = 0; i < this.drawCount; i++) {
            int[] t = (int[])this.drawOrder[i];
            if (t[0] == 1) {
              a = i;
              // The ball gets a shadow sprite (99) at ground level one pixel offset, and the ball
              // sprite itself is raised by ballHeight.
              drawSprite(99, 
                (t[1] - this.cameraX >> 16) + 1, 
                (t[2] - this.cameraY >> 16) + 1);

              drawSprite(t[3], t[1] - this.cameraX >> 16, (t[2] - this.cameraY >> 16) - this.ballHeight);
            }
            else {
              int x = t[1] - this.cameraX >> 16;
              int y = t[2] - this.cameraY >> 16; int hx = 0;
              // player off screen: draw a small marker at the edge instead
              if ((drawSprite(t[3], x, y) < 0) && (Math.abs(t[3]) < 64))
              {
                // hx sums how far the player lies beyond each edge. The edge square is 6 px within
                // 42 px, 256 / hx px up to 256 px (64 px away gives 4 px), and is not drawn
                // farther out. Sprite numbers below 32 belong to team 0 and get its kit colour.
                if (x < 0) { hx = 0 - x; x = 0; }
                if (x >= w) hx += x - w;
                if (y < 0) { hx -= y; y = 0; }
                if (y >= h) hx += y - h;
                int sz;
                if (hx > 256) { sz = 0; }
                else if (hx < 42) sz = 6; else
                  sz = 256 / hx;
                if (x >= w) x = w - sz;
                if (y >= h) y = h - sz;
                if (sz > 0) {
                  g.setColor(0);
                  g.drawRect(x - 1, y - 1, sz + 1, sz + 1);
                  if (Math.abs(t[3]) < 32) g.setColor(this.kitColors[(this.teamIdx[0] * 12 + this.teamKit[0])], 
                      this.kitColors[(this.teamIdx[0] * 12 + this.teamKit[0] + 1)], 
                      this.kitColors[(this.teamIdx[0] * 12 + this.teamKit[0] + 2)]); else {
                    g.setColor(this.kitColors[(this.teamIdx[1] * 12 + this.teamKit[1])], 
                      this.kitColors[(this.teamIdx[1] * 12 + this.teamKit[1] + 1)], 
                      this.kitColors[(this.teamIdx[1] * 12 + this.teamKit[1] + 2)]);
                  }g.fillRect(x, y, sz, sz);
                }
              }
            }
          }

          // The goal arrows are drawn again so they sit above the players.
          g.drawImage(this.upArrowImg, 22020096 - this.cameraX >> 16, (5308416 - this.cameraY >> 16) + 8, 33);
          g.drawImage(this.downArrowImg, 22020096 - this.cameraX >> 16, (49217536 - this.cameraY >> 16) - 24, 17);

          // A ball 15 px or more high is redrawn last, above the arrows.
          if ((this.ballHeight >= 15) && (a >= 0)) {
            int[] t = (int[])this.drawOrder[a];
            drawSprite(t[3], t[1] - this.cameraX >> 16, (t[2] - this.cameraY >> 16) - this.ballHeight);
          }

        }

        if (this.humanControl)
        {
          drawSprite(99, this.cursorX - this.cameraX >> 16, this.cursorY - this.cameraY >> 16);

          g.setColor(16711680);
          // The aiming marker sits 40 - pulseScale px above the cursor, so it bobs between 25 and
          // 11 px as pulseScale cycles from 15 to 29.
          g.fillArc((this.cursorX - this.cameraX >> 16) - 10, this.cursorY - this.cameraY - (2621440 - this.pulseScale) >> 16, 20, 20, 45, 90);

          g.setColor(16746632);
          g.fillArc((this.cursorX - this.cameraX >> 16) - 10, this.cursorY - this.cameraY - (2621440 - this.pulseScale) >> 16, 20, 20, 45, 45);

          g.drawArc((this.cursorX - this.cameraX >> 16) - 10, this.cursorY - this.cameraY - (2621440 - this.pulseScale) >> 16, 20, 20, 45, 90);
        }

        // The curl bar grows 6 px per unit of spinOffset, to the right of centre for positive
        // values and to the left for negative.
        if (this.curling) {
          g.setColor(16711680);
          g.fillRect((w >> 1) - 2, h - 6, 4, 4);

          g.setColor(0);
          g.drawRect((w >> 1) - 3, h - 3, 5, 5);

          g.setColor(16746632);
          if (this.spinOffset > 0) {
            g.fillRect((w >> 1) + 2, h - 5, this.spinOffset * 6, 2);
          } else if (this.spinOffset < 0) {
            g.fillRect((w >> 1) - 2 + this.spinOffset * 6, h - 5, 
              -this.spinOffset * 6, 2);
          }
        }

        String[] ss = new String[1];
        boolean[] map = { true, true };
        if (this.showMessage) {
          if (this.matchOver) {
            ss = new String[2];
            ss[0] = (this.teamNames[this.teamIdx[0]] + " - " + this.teamNames[this.teamIdx[1]]);
            ss[1] = (this.score[0] + " - " + this.score[1]);
          }
          else {
            // Set-piece banners: 1 kickoff or period start, 3 keeper restart, 4 and 5 corner, 6
            // throw-in, 7 free kick, 8 spot kick; any other state drops the banner.
            switch (super.gameState) {
            case 1:
              if (!this.wasRestarted) ss[0] = this.strings[21]; else
                if (this.periodNo > 3) ss[0] = this.strings[14]; else
                if (this.periodNo > 1) ss[0] = this.strings[11]; else
                ss[0] = this.strings[22];
              break;
            case 3:
              ss[0] = this.strings[19]; break;
            case 4:
            case 5:
              ss[0] = this.strings[20]; break;
            case 6:
              ss[0] = this.strings[23]; break;
            case 7:
              ss[0] = this.strings[17]; break;
            case 8:
              ss[0] = this.strings[18]; break;
            default:
              this.showMessage = false;
              break;
            }
          }
          if (ss[0] != null) {
            drawMenuPlain(ss, map, g, w >> 1, h >> 1, true, false, false, 0);
          }
          // msgTimer is refilled to 1500 when it reaches 0 and counts down by frameDeltaMs except
          // during the final banner. The banner itself is dismissed 1.5 s after stateStartMs,
          // which also clears the pending action.
          if (this.msgTimer == 0) this.msgTimer = 1500;
          if (!this.matchOver) this.msgTimer = (int)(this.msgTimer - this.frameDeltaMs);
          if (System.currentTimeMillis() - this.stateStartMs > 1500L)
          {
            this.msgTimer = 0;
            this.showMessage = false;
            this.wasRestarted = false;
            this.actionCode = 0;
          }
        }
        // The score and clock show while paused, during a banner, or always on screens wider than
        // 150 px.
        if ((super.paused) || (this.showMessage) || (w > 150)) {
          String[] sScore = new String[1];
          int sy = 5 + this.clockImg.getHeight() / 2 - super.lineHeight / 2;

          // Team names are cut to their first three characters, so every name needs at least
          // three.
          sScore[0] = (this.teamNames[this.teamIdx[0]].substring(0, 3) + " " + 
            this.score[0] + "-" + this.score[1] + " " + 
            this.teamNames[this.teamIdx[1]].substring(0, 3));
          this.textShift = menuIndent;
          drawMenuPlain(sScore, map, g, 8, sy, false, false, false, 0);
          // Scales the period to 45 minutes: with a 300000 ms period, 150 s played shows 150 *
          // 2700 / 300 / 60 = 22. In extra time the length was divided by 3 and the result is
          // divided by 3 again; periods add 45, 45 and 15 minutes. Example: 50 s into the first
          // extra period shows 7 + 90 = 97.
          long secs = this.matchTimeMs / 1000L * 2700L / (this.matchLengthMs / 1000) / 60L;

          if (this.extraTime) secs /= 3L;
          if (this.periodNo > 0) {
            secs += 45L;

            if (this.extraTime) {
              if (this.periodNo > 1) secs += 45L;
              if (this.periodNo > 2) secs += 15L;
              if (this.penaltyPhase) secs += 15L;
            }
          }
          sScore[0] = (secs + ":00");
          int sScoreW = textWidth(sScore[0], 0, sScore[0].length());

          g.drawImage(this.clockImg, w - this.clockImg.getWidth() - 5, 5, 0);

          drawMenuPlain(sScore, map, g, w - 5 - this.clockImg.getWidth() / 2 - sScoreW / 2, sy, false, false, false, 0);
        }
      }
      else if (super.gameState == 0)
      {
        this.cameraX = (22020096 - (screenW >> 1));
        this.cameraY = (27262976 - (screenH >> 1));

        setCamera(this.cameraX >> 16, this.cameraY >> 16);
        g.setClip(0, 0, getWidth(), getHeight());
        drawScreen(g);
      }

      if (super.paused) {
        g.setClip(0, 0, getWidth(), getHeight());
        drawScreen(g);
      }
    }
    catch (Exception e) {
    }
    // frameDeltaMs is 0 while paused and at least 1 otherwise, so time-based countdowns stop
    // during a pause.
    if (!super.paused) {
      this.frameDeltaMs = (System.currentTimeMillis() - this.frameStartMs);
      if (this.frameDeltaMs == 0L) this.frameDeltaMs = 1L;
    } else {
      this.frameDeltaMs = 0L;
    }
  }

  /**
   * Game loop, one pass per frame, leaving only through the exit screen. Each pass updates the
   * clock, handles menu input while on menus or paused, then in a match runs end-of-period checks,
   * aiming, updateWorld, the camera and the draw sort, and finally repaints. An exception in a
   * pass is caught and the loop goes on.
   */
  public final void run()
  {
    while (true) {
      this.frameStartMs = System.currentTimeMillis();
      // The team-0 speed bonus fades by a factor of 5 per pass.
      for (int i = 0; i < 11; i++)
        if (this.speedBonus[i] > 0) {
          this.speedBonus[i] /= 5;
        }
      try
      {
        // The clock runs only while the ball is live; at other times the timestamp is refreshed so
        // the stopped time is never added.
        if ((super.gameState >= 1) && (!this.showMessage) && (super.timer == 0) && (!this.humanControl) && (!super.paused))
        {
          if (this.msgStartMs != -1L) this.matchTimeMs += System.currentTimeMillis() - this.msgStartMs;
          this.msgStartMs = System.currentTimeMillis();
        }
        else if (super.gameState >= 1) this.msgStartMs = System.currentTimeMillis();
        // Menu input is handled while on the menus or while a match is paused.
        if ((super.gameState == 0) || (super.paused))
        {
          if (++this.blinkCounter >= 5) { this.blinkCounter = 0; this.blinkOn = (!this.blinkOn);
          }

          if (this.pendingAction == -1)
          {
            // On the main menu with no tournament, the highlight moves between rows 1 and 3
            // directly, skipping the hidden row 2.
            if ((super.screen == 1) && (this.roundNo == -1) && (this.menuIndex == 3)) {
              this.menuIndex = 1;
            } else {
              this.menuIndex = (
                this.menuIndex > this.menuFirst ? this.menuIndex - 1 : 
                this.menuItems[super.screen].length - 1);
              this.pendingAction = (this.actionCode = 0);
              // Up moves the list down 10 px, down to at most 10 + 2 lines from the top; down
              // moves it up, but not past the screen height minus menuHeight minus 10.
              if (this.scrollY + 10 < 10 + (super.lineHeight << 1)) this.scrollY += 10; else
                this.scrollY = (10 + (super.lineHeight << 1));
            }
          } else if (this.pendingAction == -2)
          {
            if ((super.screen == 1) && (this.roundNo == -1) && (this.menuIndex == 1)) {
              this.menuIndex = 3;
            } else {
              this.menuIndex = (
                this.menuIndex < this.menuItems[super.screen].length - 1 ? this.menuIndex + 1 : 
                this.menuFirst);
              this.pendingAction = (this.actionCode = 0);
              if (this.scrollY - 10 > getHeight() - this.menuHeight - 10) this.scrollY -= 10; else
                this.scrollY = (getHeight() - this.menuHeight - 10);
            }
          } else if ((this.pendingAction != -6) && (this.pendingAction != -5) && (this.pendingAction != 53)) {
            // The right soft key goes back one level: to the exit prompt (16) from the main menu,
            // to the quit-match prompt (17) from the pause menu, and otherwise toward the main
            // menu or the parent screen.
            if (this.pendingAction == -7) {
              switch (super.screen) {
              case 1:
                this.menuIndex = 1;
                super.screen = 16;
                this.scrollY = 0;
                break;
              case 2:
                this.menuIndex = 1;
                returnToMenu();
                this.scrollY = 0;
                break;
              case 3:
                this.menuIndex = 1;
                returnToMenu();
                this.scrollY = 0;
                refreshSprites();
                break;
              case 4:
                this.menuIndex = 1;
                returnToMenu();
                this.scrollY = 0;
                break;
              case 5:
              case 9:
              case 10:
              case 14:
                this.menuIndex = 1;
                this.scrollTarget = 0;
                this.scrollOffset = 0;
                returnToMenu();
                break;
              case 6:
                this.menuIndex = 1;
                super.screen = 4;
                this.scrollY = 0;
                break;
              case 7:
                this.menuIndex = 1;
                returnToMenu();
                break;
              case 8:
                this.menuIndex = 1;
                returnToMenu();
                break;
              case 11:
                this.menuIndex = 1;
                super.screen = 17;
                this.scrollY = 0;
                break;
              case 13:
                this.menuIndex = 1;
                returnToMenu();
                break;
              case 16:
                this.menuIndex = 1;
                this.scrollTarget = 0;
                this.scrollOffset = 0;
                returnToMenu();
                break;
              case 17:
                this.menuFirst = 0;
                this.menuIndex = 1;
                super.screen = 11;
                this.actionCode = 0;
                this.pendingAction = 0;
                super.paused = true;
                break;
              case 18:
              case 19:
                this.menuFirst = 0;
                this.menuIndex = 1;
                super.screen = 11;
                this.actionCode = 0;
                this.pendingAction = 0;
                super.paused = true;
                break;
              case 20:
                this.menuIndex = 1;
                super.screen = 18;
                this.scrollY = 0;
                break;
              default:
                break;
              }
            } else if ((this.pendingAction == -3) || (this.pendingAction == -4)) {
              switch (super.screen) {
              case 2:
                switch (this.menuIndex) {
                case 2:
                  if (this.pendingAction == -3) this.teamIdx[0] -= 1; else this.teamIdx[0] += 1;
                  if (this.teamIdx[0] >= this.teamCount) this.teamIdx[0] = 0;
                  if (this.teamIdx[0] < 0) this.teamIdx[0] = this.teamCount - 1;
                  refreshSprites();
                  break;
                default:
                  break;
                }
                break;
              case 3:
                switch (this.menuIndex) {
                case 2:
                  if (this.pendingAction == -3) this.teamIdx[1] -= 1; else this.teamIdx[1] += 1;
                  if (this.teamIdx[1] >= this.teamCount) this.teamIdx[1] = 0;
                  if (this.teamIdx[1] < 0) this.teamIdx[1] = this.teamCount - 1;
                  refreshSprites();
                  // The opponent skips past the human team's choice in the same direction.
                  if (this.teamIdx[1] == this.teamIdx[0]) {
                    if (this.pendingAction == -3) this.teamIdx[1] -= 1; else this.teamIdx[1] += 1;
                    if (this.teamIdx[1] >= this.teamCount) this.teamIdx[1] = 0;
                    if (this.teamIdx[1] < 0) this.teamIdx[1] = this.teamCount - 1;
                  }
                  refreshSprites();
                  break;
                default:
                  break;
                }
                break;
              case 4:
              case 15:
              case 18:
                switch (this.menuIndex) {
                case 1:
                  GameSettings.soundOn = (!GameSettings.soundOn);
                  if ((super.screen != 4) && (super.screen != 18)) {
                    break;
                  }
                  if (GameSettings.soundOn) {
                    if (super.gameState == 0) playMusic(this.menuMusic, 0);
                    break;
                  }
                  playMusic(-1, 0);
                  break;
                case 2:
                  GameSettings.shortPeriods = (!GameSettings.shortPeriods);
                  break;
                case 3:
                  if (this.pendingAction == -4) {
                    super.langIndex += 1;
                    if (super.langIndex >= this.langCount) super.langIndex = 0;
                  } else {
                    super.langIndex -= 1;
                    if (super.langIndex < 0) super.langIndex = this.langCount - 1;
                  }
                  setLanguage(super.langIndex);
                  break;
                default:
                  break;
                }
                break;
              case 11:
                this.scrollTarget = 0;
                switch (this.menuIndex) {
                case 1:
                  // Changing the formation reloads team 0's table from its file and rescales it as
                  // setScreen(1) does, then resizes the buffer.
                  this.loadingScreen = true;
                  clearSprites();
                  this.fieldPoints[0] = null;
                  System.gc();
                  if (this.pendingAction == -3) {
                    this.teamFormation[this.teamIdx[0]] = (this.teamFormation[this.teamIdx[0]] > 0 ? 
                      (byte)(this.teamFormation[this.teamIdx[0]] - 1) : 
                      3);
                  } else {
                    this.teamFormation[this.teamIdx[0]] = (this.teamFormation[this.teamIdx[0]] < 3 ? 
                      (byte)(this.teamFormation[this.teamIdx[0]] + 1) : 
                      0);
                  }
                  super.resources.openFile(this.formationNames[this.teamFormation[this.teamIdx[0]]] + ".tmr");
                  this.fieldPoints[0] = super.resources.readShortTable();
                  for (int i = 0; i < this.fieldPoints[0].length; i++) {
                    int s = this.fieldPoints[0][i];
                    int j = this.fieldPoints[0][(i + 1)];
                    this.fieldPoints[0][i] = (short)((s - 40) * 540 / 544 + 66);
                    this.fieldPoints[0][(i + 1)] = (short)((j - 40) * 670 / 640 + 81);
                    i++;
                  }
                  super.resources.close();
                  System.gc();
                  resizeBuffer(getWidth() + 16 + 15 >> 4 << 4, 
                    getHeight() + 16 + 15 >> 4 << 4);
                  System.gc();
                  this.loadingScreen = false;
                  break;
                default:
                  break;
                }
                break;
              default:
                break;
              }
              this.pendingAction = 0;
              this.actionCode = 0;
            }
          } else {
            // Select handling; previousScreen lets the highlight be reset when the screen changes.
            int previousScreen = super.screen;
            this.scrollY = 10;
            actionSwitch:
            switch (super.screen) {
            case 1:
              if (this.playingMusic >= 0) playMusic(this.menuMusic, -1);
              this.playingMusic = -1;
              this.scrollTarget = 0;
              this.inTournament = false;
              // Row 1 starts a tournament (inTournament true) and row 3 a single match; both
              // continue to the team picker. Row 2 loads the saved tournament; rows 4 and 5 open
              // screens 5 and 4.
              switch (this.menuIndex) {
              case 1:
                this.inTournament = true;
                break;
              case 2:
                // If GameSettings.syncStore(false) returns false, the player stays on the main
                // menu.
                if (!GameSettings.syncStore(false)) {
                  returnToMenu();
                  break actionSwitch;
                }
                this.scrollY = 0;
                loadGame();
                sortRankings();
                // A loaded tournament still in its group rounds shows the group table; later
                // rounds go straight to advanceKnockout.
                if (this.roundNo < 4) {
                  super.screen = 7;
                  this.menuFirst = 2;
                  break actionSwitch;
                }
                advanceKnockout();
                break actionSwitch;
              case 3:
                break;
              case 4:
                super.screen = 5;
                this.scrollY = 10 + (super.lineHeight << 1);
                break actionSwitch;
              case 5:
                super.screen = 4;
                this.scrollY = 0;
                break actionSwitch;
              default:
                break actionSwitch;
              }
              super.screen = 2;
              this.scrollY = 0;
              this.menuFirst = 2;
              refreshSprites();
              break;
            case 2:
              if (this.pendingAction == -6) {
                this.scrollTarget = 0;
                // Tournament start: all tables are reset, the human team's group is found and the
                // draw screen (13) is shown. A single match goes on to pick the opponent,
                // defaulting to the next team.
                if (this.inTournament) {
                  this.roundNo = 0;

                  for (int i = 0; i < 32; i++) this.points[i] = 0;
                  for (int i = 0; i < 32; i++) this.goalDiff[i] = 0;
                  for (int i = 0; i < 8; i++)
                    for (int j = 0; j < 3; j++)
                      for (int k = 0; k < 4; k++)
                        for (int l = 0; l < 2; l++)
                          this.groupFixtures[i][j][k][l] = -1;
                  for (int i = 0; i < 15; i++)
                    for (int j = 0; j < 2; j++)
                      for (int k = 0; k < 2; k++)
                        this.knockoutBracket[i][j][k] = -1;
                  this.teamGroup = groupOf(this.teamIdx[0]);
                  sortRankings();

                  super.screen = 13;
                  this.menuFirst = 2;
                  this.scrollY = 0;
                  break;
                }
                super.screen = 3;
                this.teamIdx[1] = (this.teamIdx[0] + 1);
                if (this.teamIdx[1] >= this.teamCount) this.teamIdx[1] = 0;
                refreshSprites();
                this.scrollY = 0;
                break;
              }
              // Fire on the picker cycles the team forward.
              this.teamIdx[0] += 1;
              if (this.teamIdx[0] >= this.teamCount) this.teamIdx[0] = 0;
              refreshSprites();
              break;
            case 3:
              if (this.pendingAction == -6) {
                // The left soft key confirms: match assets load, the match is reset, and screen 11
                // is set with row 1 highlighted.
                GameSettings.freshStart = false;
                setScreen(1);
                resetMatch();
                this.menuFirst = 0;
                this.menuIndex = 1;
                super.screen = 11;
                this.scrollY = 0;
                break;
              }
              this.teamIdx[1] += 1;
              if (this.teamIdx[1] >= this.teamCount) this.teamIdx[1] = 0;
              refreshSprites();
              if (this.teamIdx[1] == this.teamIdx[0]) {
                this.teamIdx[1] += 1;
                if (this.teamIdx[1] >= this.teamCount) this.teamIdx[1] = 0;
              }
              refreshSprites();
              break;
            case 4:
              switch (this.menuIndex) {
              case 1:
                if (GameSettings.soundOn = !GameSettings.soundOn) {
                  if (super.gameState == 0) playMusic(this.menuMusic, 0);
                  break;
                }
                playMusic(-1, 0);
                break;
              case 2:
                GameSettings.shortPeriods = (!GameSettings.shortPeriods);
                break;
              case 3:
                super.langIndex += 1;
                if (super.langIndex >= this.langCount) super.langIndex = 0;
                setLanguage(super.langIndex);
                break;
              case 4:
                super.screen = 6;
                this.scrollY = 10 + (super.lineHeight << 1);
                break;
              default:
                break;
              }
              break;
            case 5:
            case 9:
            case 10:
            case 14:
              this.scrollTarget = 0;
              this.scrollOffset = 0;
              returnToMenu();
              break;
            case 6:
              super.screen = 4;
              this.scrollY = 0;
              break;
            case 7:
              advanceKnockout();
              this.scrollY = 0;
              break;
            case 8:
              GameSettings.freshStart = false;
              setScreen(1);
              resetMatch();
              this.menuFirst = 0;
              this.menuIndex = 1;
              super.screen = 11;
              this.scrollY = 0;
              break;
            case 11:
              this.scrollTarget = 0;
              this.scrollY = 0;
              switch (this.menuIndex) {
              case 0:
                super.paused = false;
                break;
              case 1:
                this.loadingScreen = true;
                clearSprites();

                this.fieldPoints[0] = null;
                System.gc();

                this.teamFormation[this.teamIdx[0]] = (this.teamFormation[this.teamIdx[0]] < 3 ? 
                  (byte)(this.teamFormation[this.teamIdx[0]] + 1) : 
                  0);
                super.resources.openFile(this.formationNames[this.teamFormation[this.teamIdx[0]]] + ".tmr");
                this.fieldPoints[0] = super.resources.readShortTable();
                for (int i = 0; i < this.fieldPoints[0].length; i++) {
                  int s = this.fieldPoints[0][i];
                  int j = this.fieldPoints[0][(i + 1)];
                  this.fieldPoints[0][i] = (short)((s - 40) * 540 / 544 + 66);
                  this.fieldPoints[0][(i + 1)] = (short)((j - 40) * 670 / 640 + 81);
                  i++;
                }
                super.resources.close();

                System.gc();

                resizeBuffer(getWidth() + 16 + 15 >> 4 << 4, 
                  getHeight() + 16 + 15 >> 4 << 4);

                System.gc();
                this.loadingScreen = false;
                break;
              case 2:
                super.screen = 19;
                this.scrollY = 10 + (super.lineHeight << 1);
                this.menuFirst = 1;
                break;
              case 3:
                super.screen = 18;
                this.menuFirst = 1;
                break;
              default:
                break;
              }
              break;
            case 13:
              if (this.pendingAction == -6) {
                advanceKnockout();
              } else if (this.pendingAction == -5) {
                // shuffle the team order into new groups
                for (int i = 0; i < this.teamCount; i++) {
                  // Each position swaps with a random one, then the human team's group and the
                  // rankings are recomputed.
                  int k = randomInt(this.teamCount);
                  byte t = this.teamDraw[i];
                  this.teamDraw[i] = this.teamDraw[k];
                  this.teamDraw[k] = t;
                }
                this.teamGroup = groupOf(this.teamIdx[0]);
                sortRankings();
              }
              this.scrollY = 0;
              break;
            case 15:
              if (this.pendingAction != -6) {
                switch (this.menuIndex) {
                case 1:
                  GameSettings.soundOn = (!GameSettings.soundOn);
                  break;
                case 2:
                  GameSettings.shortPeriods = (!GameSettings.shortPeriods);
                  break;
                case 3:
                  super.langIndex += 1;
                  if (super.langIndex >= this.langCount) super.langIndex = 0;
                  setLanguage(super.langIndex);
                  break;
                case 4:
                  super.screen = 6;
                  this.scrollY = 10 + (super.lineHeight << 1);
                  break;
                default:
                  break;
                }
                break;
              }
              super.screen = 0;
              this.scrollY = 0;
              this.msgStartMs = System.currentTimeMillis();
              break;
            case 16:
            {
              // Exits the application; run() returns here.
              try {
                this.app.destroyApp(true);
                return;
              } catch (MIDletStateChangeException e) {
                return;
              }
            }
            // Abandoning a match unpauses, returns to gameState 0, reloads the match sprites and
            // goes back to the main menu.
            case 17:
              super.paused = false;
              GameSettings.freshStart = true;
              super.gameState = 0;
              setScreen(1);
              playMusic(this.menuMusic, 0);
              this.menuIndex = 1;
              this.menuFirst = 1;
              this.scrollTarget = 0;
              this.scrollOffset = 0;
              returnToMenu();
              break;
            case 18:
              switch (this.menuIndex) {
              case 1:
                if (GameSettings.soundOn = !GameSettings.soundOn) {
                  if (super.gameState == 0) playMusic(this.menuMusic, 0);
                  break;
                }
                playMusic(-1, 0);
                break;
              case 2:
                GameSettings.shortPeriods = (!GameSettings.shortPeriods);
                break;
              case 3:
                super.langIndex += 1;
                if (super.langIndex >= this.langCount) super.langIndex = 0;
                setLanguage(super.langIndex);
                break;
              case 4:
                super.screen = 20;
                this.scrollY = 10 + (super.lineHeight << 1);
                break;
              default:
                break;
              }
              break;
            case 19:
              this.menuFirst = 0;
              this.menuIndex = 1;
              super.screen = 11;
              this.actionCode = 0;
              this.pendingAction = 0;
              super.paused = true;
              break;
            case 20:
              super.screen = 18;
              this.scrollY = 0;
              break;
            default:
              break;
            }

            // On entering a new screen the highlight moves to its first selectable row.
            if (super.screen != previousScreen) this.menuIndex = this.menuFirst;
            this.pendingAction = 0;
            this.actionCode = 0;
          }
          // Any code still pending on the text screens returns to the main menu.
          if (this.pendingAction != 0) {
            switch (super.screen) {
            case 5:
            case 9:
            case 10:
            case 14:
              returnToMenu();
              break;
            default:
              break;
            }
            this.pendingAction = 0;
            this.actionCode = 0;
          }

          if ((super.paused) && (super.screen == 1)) this.menuFirst = 0;
        }
        // The right soft key during a match opens the pause menu at row 0.
        if (this.pendingAction == -7) {
          this.menuFirst = 0;
          this.menuIndex = 0;
          super.screen = 11;
          this.actionCode = 0;
          this.pendingAction = 0;
          super.paused = true;
        }
        // The left soft key during a banner or the walk-in snaps everyone to their targets for one
        // frame.
        if ((this.actionCode == 8) && ((this.showMessage) || (super.timer > 0)))
        {
          this.snapToTarget = true;
          this.pendingAction = 0;
        }

        super.resources.pause(0L);
        if ((super.gameState >= 1) && (!super.paused))
        {
          // Otherwise the left soft key gives the closest home player the decaying speed bonus,
          // unless his bonus has not yet run out.
          if ((this.actionCode == 8) && (this.closestHome != 255) && (this.speedBonus[this.closestHome] == 0)) {
            this.speedBonus[this.closestHome] = 400000;
            this.pendingAction = 0;
            this.actionCode = 0;
          }
          // u falls by one per millisecond of overtime, with a floor of 1, and the period ends
          // with chance 1 / u per frame; at 50 ms over that is 1 in 50, and from 99 ms over the
          // chance is certain.
          int u = 100 - (int)(this.matchTimeMs - this.matchLengthMs);
          if (u < 1) u = 1;
          if (this.matchTimeMs >= this.matchLengthMs)
          {
            int ballCheck;
            int[] ball = (int[])this.actors.elementAt(22);

            if (!this.penaltyPhase) {
              // ballCheck is 1 when the ball is below the centre and not owned by a topSide
              // player (a loose ball counts), or above the centre and owned by one. The shootout
              // never ends this way.
              if ((ball[2] > 27262976) && (this.activeIdx / 11 != this.topSide)) ballCheck = 1; else
                if ((ball[2] < 27262976) && (this.activeIdx / 11 == this.topSide)) ballCheck = 1; else
                ballCheck = 0;
            } else {
              ballCheck = 0;
            }

            // the period ends only once the ball is in a safe half
            if ((ballCheck != 0) && (!this.showMessage) && (!this.humanControl) && (randomInt(u) == 0)) {
              this.showMessage = true;
              this.wasRestarted = true;
              this.matchTimeMs = 0L;
              this.topSide = (this.topSide == 0 ? 1 : 0);
              this.skipKickoff = false;
              this.selectedPlayer = 10;
              // Period changes: sides swap, and halftime lines everyone up for the second half.
              if (this.periodNo == 0) {
                this.periodNo = 1;
                playMusic(this.kickMusic, 1);
                resetPositions();
              } else if (this.periodNo == 1) {
                this.periodNo = 2;
                // At full time a level knockout match gets extra time with a third of the period
                // length; any other result ends the match.
                if ((this.extraTimeOnDraw) && (this.score[0] == this.score[1])) {
                  this.extraTime = true;
                  this.matchLengthMs /= 3;
                  playMusic(this.kickMusic, 1);
                  resetPositions();
                } else {
                  this.matchOver = true;
                  playMusic(this.penaltyMusic, 1);
                }
              } else if (this.periodNo >= 2) {
                this.periodNo += 1;
                // In extra time a level score after the first period starts the second and after
                // the second starts the shootout at turn 0; otherwise the match is over.
                if (this.score[0] == this.score[1])
                {
                  if (this.periodNo >= 4) {
                    shootoutTurn(this.penaltyRound++);
                  } else {
                    resetPositions();
                    playMusic(this.kickMusic, 1);
                  }
                } else { this.matchOver = true;
                  playMusic(this.penaltyMusic, 1); }
              }
            }
          }

          // Runs once the final banner has gone.
          if ((this.matchOver) && (!this.showMessage)) {
            if (this.inTournament) {
              // roundPairs aliases the schedule entries, so this stores the live score into
              // groupFixtures or knockoutBracket.
              this.roundPairs[0][1] = (byte)this.score[0];
              this.roundPairs[1][1] = (byte)this.score[1];
              if (this.score[0] == this.score[1]) {
                this.points[this.teamIdx[0]]++;
                this.points[this.teamIdx[1]]++;
              }
              else if (this.score[0] > this.score[1])
              {
                this.points[this.teamIdx[0]] += 3;
              }
              else
              {
                this.points[this.teamIdx[1]] += 3;
              }
              this.goalDiff[this.teamIdx[0]] += this.score[0] - this.score[1];
              this.goalDiff[this.teamIdx[1]] += this.score[1] - this.score[0];
              sortRankings();
            }

            if (this.inTournament) {
              super.paused = false;
              GameSettings.freshStart = true;
              this.scrollTarget = 0;
              this.scrollOffset = 0;
              super.gameState = 0;
              // After a group round (roundNo already advanced to 1 to 3) the group table is shown;
              // knockout rounds go straight on to advanceKnockout.
              if (this.roundNo < 4) {
                super.screen = 7;
                this.menuFirst = 2;
                this.menuIndex = 2;
              } else {
                advanceKnockout();
              }
            } else {
              // A single match ends on the intro screen, which leads back to the main menu.
              super.paused = false;
              GameSettings.freshStart = true;
              super.gameState = 0;

              setScreen(1);

              playMusic(this.menuMusic, 0);
              super.screen = 14;
              this.menuIndex = 1;
            }

            this.pendingAction = 0;
            this.actionCode = 0;
          }

          // The kickoff walk-in ends once nobody moved and the timer has run out; play starts in
          // gameState 2.
          int events = updateWorld();
          if ((super.gameState == 1) && (events == 0) && (super.timer == 0)) {
            playMusic(this.gameMusic, 1);

            this.skipKickoff = true;
            super.gameState += 1;
          }

          if (this.humanControl) {
            // Aiming: the arrow keys move the cursor 10 px per frame for up to 120 frames.
            if (this.timeoutTicks == 0) this.timeoutTicks = 120;
            this.timeoutTicks -= 1;

            if (this.keyHeld[0]) this.cursorX -= 655360;
            else if (this.keyHeld[1]) this.cursorX += 655360;
            if (this.keyHeld[2]) this.cursorY -= 655360;
            else if (this.keyHeld[3]) this.cursorY += 655360;

            // Fire, '#' or the timeout commits the cursor as the kick target and hands play back.
            if ((!this.showMessage) && ((this.actionCode == 6) || (this.actionCode == 7) || (this.timeoutTicks == 0)))
            {
              this.focusX = this.cursorX;
              this.focusY = this.cursorY;
              this.pendingAction = 0;
              this.actionCode = 0;
              this.humanControl = false;
            }

            if (this.cursorX < 0) this.cursorX = 0; else
              if (this.cursorX > 44040192) this.cursorX = 44040192;
            if (this.cursorY < 0) this.cursorY = 0; else
              if (this.cursorY > 54525952) this.cursorY = 54525952;
            // pulseScale eases a fifth of the way toward 30 px each frame (15, 18, 20.4, and so
            // on) and wraps back to 15 once it reaches 29.
            this.pulseScale += (1966080 - this.pulseScale) / 5;
            if (this.pulseScale >= 1900544) this.pulseScale = 983040;

          }

          // Without aiming, the view follows the ball, except during the first 50 of the walk-in's
          // 100 timer frames, when it follows selectedPlayer.
          if ((!this.humanControl) && ((super.gameState != 1) || (super.timer <= 50))) {
            this.cursorX = ((int[])this.actors.elementAt(22))[1];
            this.cursorY = ((int[])this.actors.elementAt(22))[2];
          } else if (!this.humanControl) {
            this.cursorX = ((int[])this.actors.elementAt(this.selectedPlayer))[1];
            this.cursorY = ((int[])this.actors.elementAt(this.selectedPlayer))[2];
          }

          // The camera closes a third of the gap to centring the cursor each frame; 90 px away, it
          // moves 30 px.
          int camDx = this.cursorX - (this.cameraX + halfScreenW);
          int camDy = this.cursorY - (this.cameraY + halfScreenH);
          this.cameraX += camDx / 3;
          this.cameraY += camDy / 3;
          if (super.timer > 0) super.timer -= 1;

          if (this.cameraX < 0) this.cameraX = 0; else
            if (this.cameraX > (super.resources.mapWidth << 16) - screenW) this.cameraX = ((super.resources.mapWidth << 16) - screenW);
          if (this.cameraY < 0) this.cameraY = 0; else
            if (this.cameraY > (super.resources.mapHeight << 16) - screenH) this.cameraY = ((super.resources.mapHeight << 16) - screenH);
          synchronized (this.drawOrder) {
            // sort by y so nearer actors are drawn last
            this.actors.copyInto(this.drawOrder);
            // drawCount is the actor count; the exchange sort below orders by y and tracks where
            // actors 0 and 11 end up.
            this.drawCount = this.actors.size();
            this.homeKeeperIdx = 0;
            this.awayKeeperIdx = 11;
            for (int i = 0; i < this.drawCount; i++)
              for (int j = i + 1; j < this.drawCount; j++) {
                int[] t = (int[])this.drawOrder[i];
                int[] tt = (int[])this.drawOrder[j];
                if (tt[2] < t[2]) {
                  this.drawOrder[i] = tt;
                  this.drawOrder[j] = t;
                  if (i == this.homeKeeperIdx) this.homeKeeperIdx = j; else
                    if (j == this.homeKeeperIdx) this.homeKeeperIdx = i;
                  if (i == this.awayKeeperIdx) this.awayKeeperIdx = j; else
                    if (j == this.awayKeeperIdx) this.awayKeeperIdx = i;
                }
              }
          }
        }
        repaint();
        serviceRepaints();
        super.resources.pause(100L);
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Starts animation action at its first frame; the sprite frame includes the actor's bank offset
   * p[15].
   */
  private void setAnim(int[] p, int action) {
    p[4] = action; p[5] = 0;
    p[3] = this.animFrames[p[0]][action][0];
    p[3] += p[15];
  }

  /**
   * Returns the 16.16 distance between two 16.16 points and leaves the unit direction in dirVec in
   * 16.16. Example: 30 px right and 40 px down gives 50 px and dirVec (39321, 52428), that is 0.6
   * and 0.8. Under one pixel apart, dirVec is zero.
   */
  private long vectorTo(long x1, long y1, long x2, long y2)
  {
    long x = x2 - x1; long y = y2 - y1;
    // Each square is shifted right 16 bits to stay in 16.16 before isqrt, and long arithmetic
    // keeps the products from overflowing.
    long d = isqrt((x * x >> 16) + (y * y >> 16));

    if (d >> 16 > 0L) {
      this.dirVec[0] = (int)(x / (d >> 16));
      this.dirVec[1] = (int)(y / (d >> 16));
    } else { this.dirVec[1] = 0; this.dirVec[0] = 0; }
    return d;
  }

  /**
   * Kicks the ball from where it is toward (tx, ty): the direction comes from vectorTo, the launch
   * speed is isqrt(2 * distance) px per frame plus power, and the lift is lift, or comes
   * from the speed for long kicks. It records the target, the kicking team and the kicker and
   * releases possession; with barKicker the kicker is also barred from winning the ball back at
   * once.
   */
  private void kickTo(long tx, long ty, int power, int lift, boolean barKicker)
  {
    int[] b = (int[])this.actors.elementAt(22);
    long d = vectorTo(b[1], b[2], tx, ty);
    // The distance is held between 1 px and 18175317 (16.16), so very long kicks all get the same
    // speed.
    if (d >> 16 == 0L) d = 65536L; else
      if (d >= 18175317L) d = 18175317L;
    b[6] = this.dirVec[0];
    b[7] = this.dirVec[1];
    // Example: for 100 px, isqrt(200 << 16) gives 14 px, and power 2 makes 16 px per frame;
    // updateWorld then slows the ball by 54613 (about 0.83 px) each frame.
    b[8] = ((int)isqrt(d << 1) + (power << 16));
    // Beyond 220 px the lift and bounce reserve are (speed - power) / 2; a speed of 22 with power
    // 8 gives 7. Shorter kicks use lift for both.
    if (d > 14417920L) b[10] = (b[9] = (b[8] >> 16) - power >> 1); else {
      b[9] = lift;
      b[10] = lift;
    }
    this.kickTarget[0] = ((int)tx);
    this.kickTarget[1] = ((int)ty);
    // activeIdx must name the kicker when this is called, since his team becomes lastSide.
    this.lastSide = (((int[])this.actors.elementAt(this.activeIdx))[13]);
    this.selectedPlayer = this.activeIdx;
    this.activeIdx = 255;
    if (barKicker) { this.lastSelected = this.selectedPlayer; return; }
    this.lastSelected = 255;
  }

  /**
   * Starts a sliding tackle by the closest player of side 0 (home) or 1 (away) if he is within 100
   * px of the ball. He slides along the unit vector to the ball at 10 px per frame, and
   * updateWorld slows him 2 px per frame (10 + 8 + 6 + 4 + 2 = 30 px). Returns false when he is
   * too far.
   */
  private boolean attemptTackle(int side) {
    int[] ch = (side == 0 ? 
      (int[])this.actors.elementAt(this.closestHome) : 
      (int[])this.actors.elementAt(this.closestAway));
    int[] b = (int[])this.actors.elementAt(22);

    if (vectorTo(ch[1], ch[2], b[1], b[2]) > 6553600L) return false;
    ch[10] = this.dirVec[0];
    ch[11] = this.dirVec[1];
    ch[12] = 655360;
    int tackleAnim = 0;
    int leanX = Math.abs(this.dirVec[0]);
    int leanY = Math.abs(this.dirVec[1]);
    // A direction component under 21845 (a third of 65536) counts as zero, so the slide uses a
    // straight or diagonal tackle animation from 16..23 in setDirection order: 16 down, 18 left,
    // 20 up, 22 right.
    if ((leanX <= 21845) && (this.dirVec[1] < 0)) tackleAnim = 20; else
      if ((leanX <= 21845) && (this.dirVec[1] > 0)) tackleAnim = 16; else
      if ((leanY <= 21845) && (this.dirVec[0] < 0)) tackleAnim = 18; else
      if ((leanY <= 21845) && (this.dirVec[0] > 0)) tackleAnim = 22; else
      if ((leanX > 21845) && (this.dirVec[1] > 0) && (this.dirVec[0] > 0)) tackleAnim = 23; else
      if ((leanX > 21845) && (this.dirVec[1] < 0) && (this.dirVec[0] > 0)) tackleAnim = 21; else
      if ((leanX > 21845) && (this.dirVec[1] > 0) && (this.dirVec[0] < 0)) tackleAnim = 17; else
      if ((leanX > 21845) && (this.dirVec[1] < 0) && (this.dirVec[0] < 0)) tackleAnim = 19;
    setAnim(ch, tackleAnim);
    playMusic(this.passMusic, 1);
    return true;
  }

  /**
   * Kick by the ball owner, used for the human's fire press and by the AI. In an attacking corner
   * zone with a teammate found in zone 1 or 10 it passes there. Otherwise, facing the goal it
   * attacks within 220 px of that goal line and with no pass target, it shoots; failing that it
   * passes to a teammate in the facing direction or kicks 80 px ahead. Returns false only when no
   * one has the ball.
   */
  private boolean kickBall()
  {
    if (this.activeIdx == 255) return false;
    int[] p = (int[])this.actors.elementAt(this.activeIdx);
    int dir = setDirection(p[4]);
    int zone = zoneOf(p);
    int pitchZone = zone;
    // pitchZone mirrors the zone (11 - zone) for the topSide team, so zones 0 and 2 are the
    // corners next to the goal each team attacks.
    if (p[13] == this.topSide) pitchZone = 11 - zone;
    boolean isDiving = false;
    // isDiving is true when the owner faces the goal he attacks: up (3 to 5) for the team
    // attacking upward, down (7, 0, 1) for the topSide team.
    if ((((p[13] != this.topSide) && (dir > 2) && (dir < 6)) || ((p[13] == this.topSide) && ((dir < 2) || (dir > 6)))))
      isDiving = true;
    int safeLanding;
    if (p[13] != this.topSide) { safeLanding = findPlayerInZone(p[13], 1, this.activeIdx);
    } else safeLanding = findPlayerInZone(p[13], 10, this.activeIdx);
    // The corner pass applies only in zones 0 or 2 after mirroring, only with a teammate found,
    // and only while the owner is outside x 150..522.
    if (((pitchZone != 0) && (pitchZone != 2)) || (safeLanding == 255) || ((p[1] >= 9830400) && (p[1] <= 34209792)))
    {
      int passTarget = pickPassTarget(this.activeIdx, dir);
      if ((passTarget == 255) && (isDiving) && (((p[2] < 14417920) && (this.topSide != p[13])) || ((p[2] > 40108032) && (this.topSide == p[13]))))
      {
        if (this.topSide == p[13]) {
          if (this.activeIdx < 11) {
            this.curling = true;
            this.spinOffset = 0;
            // Team 0 shoots at the far line (y 832 or 0), offset sideways by the facing step times
            // the remaining distance, so a diagonal facing angles the shot at 45 degrees; curl is
            // switched on.
            kickTo(p[1] + this.dirVec[0] * (54525952 - p[2]), 54525952L, 8, 4 + randomInt(3), false);
          }
          else
          {
            // Team 1 aims at 336 - (90 - s / 2) plus 0..(179 - s) px, with s = applyStat(40, 1,
            // 1); s = 50 spreads shots over x 271..400, and better ratings narrow the spread.
            kickTo(22020096 - (90 - (applyStat(40, 1, 1) >> 1) << 16) + (randomInt(180 - applyStat(40, 1, 1)) << 16), 54525952L, 8, 4 + randomInt(3), false);
          }
        }
        else if (this.activeIdx < 11) {
          this.curling = true;
          this.spinOffset = 0;
          kickTo(p[1] + this.dirVec[0] * p[2], 0L, 8, 4 + randomInt(3), false);
        }
        else {
          kickTo(22020096 - (90 - (applyStat(40, 1, 1) >> 1) << 16) + (randomInt(180 - applyStat(40, 1, 1)) << 16), 0L, 8, 4 + randomInt(3), false);
        }
      }
      else if (passTarget != 255) {
        int[] a = (int[])this.actors.elementAt(passTarget);
        kickTo(a[1], a[2], 2, 0, false);
      }
      else {
        kickTo(p[1] + this.dirVec[0] * 5242880, p[2] + this.dirVec[1] * 5242880, 2, 0, false);
      }
      // Sideways kicks (direction 2 or 6) never curl.
      if ((dir == 2) || (dir == 6)) this.curling = false;
      return true;
    }
    int[] a = (int[])this.actors.elementAt(safeLanding);
    kickTo(a[1], a[2], 2, 5, false);
    return true;
  }

  /**
   * Squared distance in whole pixels between two 16.16 points; 3 px by 4 px gives 25.
   */
  private static int distSq(int x1, int y1, int x2, int y2) {
    int x = x2 - x1 >> 16; int y = y2 - y1 >> 16;
    int d = x * x + y * y;

    return d;
  }

  /**
   * Zone 0..11 in a 3-column, 4-row grid of 224 by 208 px cells, counted row by row from the top
   * left. Example: (300, 500) is column 1, row 2, zone 7.
   */
  private static int zoneOf(int[] actor) {
    int zone = (actor[1] >> 16) / 224 + (actor[2] >> 16) / 208 * 3;
    return zone;
  }

  /**
   * Returns the actor index of the first player of the team whose stored zone p[14] matches,
   * skipping actor skip; 255 when there is none.
   */
  private int findPlayerInZone(int team, int zone, int skip) {
    for (int i = team * 11; i < team * 11 + 11; i++) {
      int[] p = (int[])this.actors.elementAt(i);
      if ((i != skip) && (p[14] == zone)) return i;
    }
    return 255;
  }

  /**
   * Nearest teammate along x on one side (side 1 to the right, -1 to the left, anything else
   * either side) inside a 45-degree cone: |dy| must be under |dx|, and the distance is |dx|.
   * Returns 255 when there is none.
   */
  private int findNearest(int team, int skip, int x, int y, int side) {
    int nearest = 16777215;
    int result = 255;
    for (int i = 0; i < 22; i++) {
      int[] p = (int[])this.actors.elementAt(i);
      if ((p[13] == team) && (i != skip) && ((side != 1) || (x <= p[1])) && 
        ((side != -1) || (x >= p[1])))
      {
        int laneD = Math.abs(x - p[1]);
        if ((p[2] > y - laneD) && (p[2] < y + laneD) && (laneD < nearest)) {
          nearest = laneD;
          result = i;
        }
      }
    }
    return result;
  }

  /**
   * The direction from setDirection picks the search: vertical cones for 0 (down) and 4 (up),
   * horizontal cones for 2 (left) and 6 (right), and quadrants with the nearest by |dx| + |dy| for
   * the diagonals.
   */
  private int pickPassTarget(int idx, int dir)
  {
    int[] p = (int[])this.actors.elementAt(idx);
    if (dir == 0) return findNearestVertical(p[13], idx, p[1], p[2], 1);
    if (dir == 1) return findClosestIn(p[13], idx, p[1], p[2], -1, 1);
    if (dir == 7) return findClosestIn(p[13], idx, p[1], p[2], 1, 1);
    if (dir == 4) return findNearestVertical(p[13], idx, p[1], p[2], -1);
    if (dir == 3) return findClosestIn(p[13], idx, p[1], p[2], -1, -1);
    if (dir == 5) return findClosestIn(p[13], idx, p[1], p[2], 1, -1);
    if (dir == 2) return findNearest(p[13], idx, p[1], p[2], -1);
    if (dir == 6) return findNearest(p[13], idx, p[1], p[2], 1);
    return 255;
  }

  /**
   * Vertical counterpart of findNearest: side 1 looks down (larger y) and -1 up; |dx| must be
   * under |dy|, and the distance is |dy|.
   */
  private int findNearestVertical(int team, int skip, int x, int y, int side) {
    int nearest = 16777215;
    int result = 255;
    for (int i = 0; i < 22; i++) {
      int[] p = (int[])this.actors.elementAt(i);
      if ((p[13] == team) && (i != skip) && ((side != 1) || (y <= p[2])) && 
        ((side != -1) || (y >= p[2])))
      {
        int laneD = Math.abs(y - p[2]);
        if ((p[1] > x - laneD) && (p[1] < x + laneD) && (laneD < nearest)) {
          nearest = laneD;
          result = i;
        }
      }
    }
    return result;
  }

  /**
   * Closest teammate by |dx| + |dy| inside the quadrant given by the signs of dx and dy, where 0
   * leaves that axis open; 255 when there is none.
   */
  private int findClosestIn(int team, int skip, int x, int y, int dx, int dy) {
    int nearest = 16777215;
    int result = 255;
    for (int i = 0; i < 22; i++) {
      int[] p = (int[])this.actors.elementAt(i);
      int d;
      if ((p[13] == team) && (i != skip) && ((dx <= 0) || (x <= p[1])) && 
        ((dx >= 0) || (x >= p[1])) && ((dy <= 0) || (y <= p[2])) && 
        ((dy >= 0) || (y >= p[2])) && 
        ((d = Math.abs(x - p[1]) + Math.abs(y - p[2])) < nearest)) {
        nearest = d;
        result = i;
      }
    }
    return result;
  }

  // integer square root of a 16.16 value
  private static long isqrt(long u) {
    // Bitwise integer square root of the integer part of u, rounded up when the remainder exceeds
    // the root and returned in 16.16. Example: 15 gives 3 with remainder 6, so 4; 2500 gives
    // exactly 50; any fraction in u is ignored.
    long v = u >> 16; long r = 0L;
    for (long a = 4294967296L; a != 0L; a >>= 2) {
      long b;
      if ((b = r + a) <= v) {
        v -= b;
        r = b + a;
      }
      r >>= 1;
    }
    if (v > r) r += 1L;
    return r << 16;
  }

  /**
   * Advances every actor one frame and returns 1 if any player moved. First the human steers his
   * ball carrier; then each actor takes an animation step and either moves (players) or runs the
   * ball logic, which also drives the AI, tackles, restarts and goal checks; finally each actor is
   * clamped to the pitch. The ball is the last actor, so its logic sees players already moved this
   * frame.
   */
  private int updateWorld()
  {
    int result = 0;

    int ballTeam = 0;
    int ballTouch = 0;
    // Steering applies only in open play and only to a team-0 outfield carrier; his target starts
    // at his own position.
    if ((super.gameState == 2) && (this.controlledIdx != 255)) {
      int[] cp = (int[])this.actors.elementAt(this.controlledIdx);
      cp[6] = cp[1];
      cp[7] = cp[2];
      // Slot 9 toggles dpadMode: when on, the carrier holds position until he is steered; when
      // off, he keeps running the way he faces.
      if (this.actionCode == 9) {
        this.dpadMode = (!this.dpadMode);
        this.pendingAction = 0;
        this.actionCode = 0;
      }
      int dir = setDirection(cp[4]);
      int newDir = -1;
      int spd = 8;

      // Slots 5 and 4 turn him one step in setDirection order (+1 or -1); spd 8 means no turn
      // while dpadMode is on, and 0 keeps him running straight.
      if (this.actionCode == 5) {
        spd = 1;
        this.pendingAction = 0;
        this.actionCode = 0;
      } else if (this.actionCode == 4) {
        spd = -1;
        this.pendingAction = 0;
        this.actionCode = 0;
      } else if (!this.dpadMode) spd = 0;
      if (this.keyHeld[2]) {
        newDir = (this.keyHeld[1] ? 5 : this.keyHeld[0] ? 3 : 4);
      } else if (this.keyHeld[1]) {
        newDir = (this.keyHeld[3] ? 7 : 6);
      } else if (this.keyHeld[3]) {
        newDir = (this.keyHeld[0] ? 1 : 0);
      } else if (this.keyHeld[0]) {
        newDir = (this.keyHeld[2] ? 3 : 2);
      }

      if ((spd == 8) && (newDir == -1))
      {
        this.lastMoveMs = 0L;
      } else { if ((newDir != -1) && (this.lastMoveMs + 250L < this.frameStartMs))
        {
          this.lastMoveMs = this.frameStartMs;
          int diff = (newDir - dir) % 8;
          if (diff > 4) diff -= 8;
          if (diff < -4) diff += 8;
          if (diff > 0) dir++;
          if (diff < 0) dir--;
          this.dpadMode = false;
        }
        else if (spd != 8) {
          dir += spd;
          this.dpadMode = false;
        }
        if (dir < 0) dir = 7; else
          if (dir > 7) dir = 0;
        setDirection(dir);
        cp[6] += 16 * this.dirVec[0] << 16;
        cp[7] += 16 * this.dirVec[1] << 16;
      }

    }

    this.tickCounter += 1L;
    for (int ai = 0; ai < this.actors.size(); ai++) {
      int[] p = (int[])this.actors.elementAt(ai);

      if (p[5] == this.animFrames[p[0]][p[4]].length - 1)
        setAnim(p, this.animFrames[p[0]][p[4]][p[5]]);
      p[3] = this.animFrames[p[0]][p[4]][p[5]];
      p[3] += p[15];
      p[5] += 1;
      switch (p[0]) {
      case 0:
      {
        if (p[9] > 0) p[9] -= 1;
        if ((p[12] == 0) && (p[9] == 0)) {
          int dx = 0; int dy = 0;
          int base;
          if (this.activeIdx == ai) base = 262144; else
            base = 327680;
          int speed = (base >> 1) + applyStat(base >> 1, ai / 11, 2);
          if ((ai < 11) && (this.speedBonus[ai] > 0)) speed += this.speedBonus[ai];
          int fastTrack = 1;
          if ((super.gameState == 2) && ((ai == 0) || (ai == 11))) fastTrack = 2;
          if (this.snapToTarget) {
            dx = p[6] - p[1];
            dy = p[7] - p[2];
            super.timer = 0;
          }
          else {
            if (p[1] < p[6] - speed * fastTrack) dx = speed * fastTrack; else
              if (p[1] > p[6] + speed * fastTrack) dx = -speed * fastTrack; else
              if (p[1] != p[6]) dx = p[6] - p[1];
            if (p[2] < p[7] - speed) dy = speed; else
              if (p[2] > p[7] + speed) dy = -speed; else
              if (p[2] != p[7]) dy = p[7] - p[2];
          }
          if ((ai == this.controlledIdx) || (ai / 11 == 0) || (ai / 11 == 1)) {
            p[1] += dx; p[2] += dy;
            int playing = (p[4] >= 8) && (p[4] <= 15) ? 1 : 0;
            if (playing != 0) {
              ballTeam = 1;
              if (ai == this.activeIdx) ballTouch = 1;
            }
            if ((dx != 0) || (dy != 0)) {
              result = 1;
              p[14] = zoneOf(p);
            }
            int pose = 0;
            if ((dx == 0) && (dy > 0)) pose = 8; else
              if ((dx < 0) && (dy > 0)) pose = 9; else
              if ((dx < 0) && (dy == 0)) pose = 10; else
              if ((dx < 0) && (dy < 0)) pose = 11; else
              if ((dx == 0) && (dy < 0)) pose = 12; else
              if ((dx > 0) && (dy < 0)) pose = 13; else
              if ((dx > 0) && (dy == 0)) pose = 14; else
              if ((dx > 0) && (dy > 0)) pose = 15;
            if ((p[4] != pose) && (Math.abs(dx) + Math.abs(dy) > 163840)) {
              setAnim(p, pose);
            }
            else if ((playing != 0) && (p[8] > 0) && (dx == 0) && (dy == 0)) {
              setAnim(p, p[8] - 1);
              p[8] = 0;
            } else if ((playing != 0) && (dx == 0) && (dy == 0)) {
              setAnim(p, p[4] - 8);
            }
          }
        } else if (p[12] != 0) {
          p[1] += p[10] * (p[12] >> 16);
          p[2] += p[11] * (p[12] >> 16);
          p[12] -= 131072;
          if (p[12] <= 0) {
            p[12] = 0;
            if (p[4] >= 16) setAnim(p, p[4] - 16); else
              if (p[4] >= 8) setAnim(p, p[4] - 8);
            p[14] = zoneOf(p);
            p[6] = p[1];
            p[7] = p[2];
          }
        }
        if (((ai == 0) || (ai == 11)) && ((!this.humanControl) || (super.gameState >= 7)))
        {
          // goalkeepers stay on their line and follow the ball sideways
          int homeSide = ai / 11 == this.topSide ? 1 : 0;
          int goalY; int holdY;
          if (homeSide != 0) { goalY = 5963776; holdY = 5963776 + 983040; } else {
            goalY = 48562176; holdY = 48562176 - 983040;
          }
          if ((this.activeIdx == ai) && (holdY == p[2]) && (!this.penaltyPhase)) {
            super.gameState = 2;
            kickTo(this.focusX, this.focusY, 3, 5, false);
            this.focusX = 22020096; this.focusY = 27262976;
          }
          else if (this.activeIdx == ai) {
            p[7] = holdY;
          }
          else if ((ai != this.closestHome) && (ai != this.closestAway))
          {
            int[] b = (int[])this.actors.elementAt(22);
            if (this.activeIdx != 255) {
              p[6] = b[1];
            } else {
              p[6] = this.kickTarget[0];
            }
            if (p[6] < 20381696) p[6] = 20381696;
            if (p[6] > 23658496) p[6] = 23658496;
            p[7] = goalY;

            if (homeSide != 0) p[8] = 1; else
              p[8] = 5;
          }
        }

        if ((super.gameState >= 2) && (ai != 0) && (ai != 11))
        {
          int ti = ai - 1 - 11 * p[13] << 1;
          int mirror = 0;
          int[] ref;
          int refZone;
          if (this.activeIdx == 255) {
            ref = (int[])this.actors.elementAt(22);
            refZone = ref[14];
            if (p[13] == this.topSide) {
              mirror = 1;
              refZone = 11 - refZone;
            }
            if (super.gameState == 2) ti += 0 + refZone * 20;
          }
          else if (this.activeIdx / 11 == p[13]) {
            ref = (int[])this.actors.elementAt(this.activeIdx);
            refZone = ref[14];
            if (p[13] == this.topSide) {
              mirror = 1;
              refZone = 11 - refZone;
            }
            if ((super.gameState != 2) && (super.gameState != 6) && (super.gameState != 7)) ti += this.tacticsOffsetB; else
              ti += 480 + refZone * 20;
          } else {
            ref = (int[])this.actors.elementAt(this.activeIdx);
            refZone = ref[14];
            if (p[13] == this.topSide) {
              mirror = 1;
              refZone = 11 - refZone;
            }
            if ((super.gameState != 2) && (super.gameState != 6) && (super.gameState != 7)) ti += this.tacticsOffsetA; else
              ti += 240 + refZone * 20;
          }
          if ((((ai != this.closestHome) && (ai != this.closestAway)) || (super.gameState != 2)) && 
            (((super.gameState != 6) && (super.gameState != 7) && (super.gameState != 8)) || (ai != this.activeIdx)))
          {
            if (ti < 720) {
              // blend the formation spots of the four nearest zones
              int x = ref[1] >> 16;
              int y = ref[2] >> 16;
              if (mirror != 0) { x = 672 - x; y = 832 - y; }
              int offX = x - (refZone % 3 * 224 + 112);
              int offY = y - (refZone / 3 * 208 + 104);
              int xGrid = offX >= 0 ? refZone % 3 + 1 : refZone % 3 - 1;
              int yGrid = offY >= 0 ? refZone / 3 + 1 : refZone / 3 - 1;
              int nextX = xGrid >= 2 ? 2 : xGrid < 0 ? 0 : xGrid;
              int nextY = yGrid >= 3 ? 3 : yGrid < 0 ? 0 : yGrid;
              int vx = Math.abs((offX << 8) / 224);
              int vy = Math.abs((offY << 8) / 208);
              if (vx > 255) vx = 255;
              if (vy > 255) vy = 255;
              if (vx < 0) vx = 0;
              if (vy < 0) vy = 0;
              int side = mirror != 0 ? this.topSide : this.topSide == 1 ? 0 : 1;
              int slot = ti - refZone * 20;
              int[] cells = new int[4];
              int[][] pos = new int[4][2];
              cells[0] = refZone;
              cells[1] = (nextX + refZone / 3 * 3);
              cells[2] = (refZone % 3 + nextY * 3);
              cells[3] = (nextX + nextY * 3);
              for (int j = 0; j < 4; j++) {
                pos[j][0] = this.fieldPoints[side][(slot + 20 * cells[j])];
                pos[j][1] = this.fieldPoints[side][(slot + 20 * cells[j] + 1)];
              }
              for (int j = 0; j < 2; j++) {
                pos[0][j] = (pos[0][j] * (256 - vx) + pos[1][j] * vx >> 8);
                pos[2][j] = (pos[2][j] * (256 - vx) + pos[3][j] * vx >> 8);
                pos[1][j] = (pos[0][j] * (256 - vy) + pos[2][j] * vy >> 8);
              }
              if (mirror == 0) {
                p[6] = (pos[1][0] << 16);
                p[7] = (pos[1][1] << 16);
              } else {
                p[6] = (44040192 - (pos[1][0] << 16));
                p[7] = (54525952 - (pos[1][1] << 16));
              }
            }
            else if (mirror == 0) {
              p[6] = (this.fieldPoints[(this.topSide == 1 ? 0 : 1)][ti] << 16);
              p[7] = (this.fieldPoints[(this.topSide == 1 ? 0 : 1)][(ti + 1)] << 16);
            } else {
              p[6] = (44040192 - (this.fieldPoints[this.topSide][ti] << 16));
              p[7] = (54525952 - (this.fieldPoints[this.topSide][(ti + 1)] << 16));
            }

            if (this.activeIdx != 255) {
              int[] a = (int[])this.actors.elementAt(this.activeIdx);
              if ((super.gameState > 2) && (super.gameState != 5) && (super.gameState != 4) && (super.gameState != 8) && 
                (Math.abs(p[6] - a[6]) < 6553600) && (Math.abs(p[7] - a[7]) < 6553600)) {
                if (p[7] < 27262976) {
                  if (p[7] > 9830400) p[7] -= 6553600;
                  break;
                }
                if (p[7] + 9830400 < 54525952) p[7] += 6553600;
              }
            }
          }
        }
        break;
      }
      case 1:
      {
        int prevActive = this.activeIdx;
        if ((super.gameState == 2) && (this.actionCode == 6) && (this.activeIdx < 11) && (this.activeIdx != 0)) {
          kickBall();
          this.pendingAction = 0;
          this.actionCode = 0;
        } else if ((super.gameState == 2) && (this.actionCode == 7) && (this.activeIdx < 11) && (this.activeIdx != 0)) {
          int[] owner = (int[])this.actors.elementAt(this.activeIdx);
          setDirection(owner[4]);
          kickTo(owner[1] + this.dirVec[0] * 13107200, owner[2] + this.dirVec[1] * 13107200, 2, 6, false);
          this.pendingAction = 0;
          this.actionCode = 0;
        } else if ((this.closestHome != 255) && (this.activeIdx != 0) && (this.activeIdx != 11) && (super.gameState == 2) && (this.actionCode == 6)) {
          if (((int[])this.actors.elementAt(this.closestHome))[4] < 16) {
            attemptTackle(0);
          }
          this.pendingAction = 0;
          this.actionCode = 0;
        }
        if ((this.penaltyPhase) && (--this.penaltyTimer == 0)) {
          shootoutTurn(this.penaltyRound++);
        }
        if ((this.activeIdx == 255) && (p[8] > 0)) {
          if ((p[9] <= 0) && (this.ballHeight <= 0)) {
            if (p[9] != 0) {
              p[10] >>= 1;
              p[9] = p[10];
            }
          } else {
            this.ballHeight += p[9];
            p[9] -= 2;
            if (this.ballHeight < 0) this.ballHeight = 0;
          }
          int speed = p[8] >> 16;
          if (speed < 10) this.curling = false;
          if (this.curling) {
            int spin = 0;
            if (!this.keyHeld[1]) {
              if (this.keyHeld[0]) {
                spin = 1;
              } else if (this.actionCode == 5) {
                if (this.topSide != 1) spin = 1; else spin = -1;
              } else if (this.actionCode == 4) {
                if (this.topSide == 1) spin = 1; else spin = -1;
              }
            } else {
              spin = -1;
            }
            if (spin != 0) {
              this.spinOffset -= spin;
              if (spin < 0) {
                p[6] += 6144;
                p[7] -= 6144;
              } else {
                p[6] -= 6144;
                p[7] += 6144;
              }
              this.pendingAction = 0;
              this.actionCode = 0;
            }
          }
          if (p[4] != 1) setAnim(p, 1);
          p[1] += p[6] * speed;
          p[2] += p[7] * speed;
          p[14] = zoneOf(p);
          p[8] -= 54613;
        } else if ((p[4] == 1) && (this.activeIdx == 255)) {
          setAnim(p, 0);
          this.ballHeight = 0;
          p[9] = 0;
        } else if ((this.activeIdx != 255) && ((super.gameState == 2) || (super.gameState == 3) || (super.gameState == 7) || (super.gameState == 8))) {
          // ball sits at the feet of its owner
          int[] owner = (int[])this.actors.elementAt(this.activeIdx);
          setDirection(owner[4]);
          p[1] = owner[1] + 524288 * this.dirVec[0];
          p[2] = owner[2] + 524288 * this.dirVec[1];
          p[14] = zoneOf(p);
          if ((owner[4] >= 8) && (owner[4] < 15) && (p[4] != 1)) {
            setAnim(p, 1);
          } else if (((owner[4] < 8) || (owner[4] > 15)) && (p[4] == 1)) {
            setAnim(p, 0);
          }
          this.ballHeight = 0;
          p[9] = 0;
          this.curling = false;
        } else if (this.activeIdx != 255) {
          int[] owner = (int[])this.actors.elementAt(this.activeIdx);
          setAnim(p, 0);
          p[1] = owner[6];
          p[2] = owner[7];
          p[9] = 0;
          p[14] = zoneOf(p);
          this.ballHeight = 0;
          this.curling = false;
        }
        this.closestDist[1] = 6553600L;
        this.closestDist[0] = 6553600L;
        int fromTeam;
        int toTeam;
        if (this.activeIdx == 255) {
          fromTeam = 0;
          toTeam = 1;
          if (this.actionCode == 9) {
            this.excludeIdx = this.closestHome;
            this.pendingAction = 0;
            this.actionCode = 0;
          }
        } else if (this.activeIdx >= 11) {
          fromTeam = 0;
          toTeam = 0;
          this.closestDist[1] = 0L;
          this.closestAway = this.activeIdx;
          if (this.actionCode == 9) {
            this.excludeIdx = this.closestHome;
            this.pendingAction = 0;
            this.actionCode = 0;
          }
        } else {
          fromTeam = 1;
          toTeam = 1;
          this.closestDist[0] = 0L;
          this.closestHome = this.activeIdx;
        }
        int refX;
        int refY;
        if (this.activeIdx == 255) {
          refX = p[1];
          refY = p[2];
        } else {
          setDirection(((int[])this.actors.elementAt(this.activeIdx))[4]);
          refX = p[1] + this.dirVec[0] * 1310720;
          refY = p[2] + this.dirVec[1] * 1310720;
        }
        for (int k = fromTeam * 11; k < 11 * (toTeam + 1); k++) {
          int[] q = (int[])this.actors.elementAt(k);
          int d;
          if ((k != this.excludeIdx) && ((d = distSq(q[1], q[2], refX, refY)) < this.closestDist[k / 11]) && 
            ((this.activeIdx == 255) || ((k != 0) && (k != 11))) && (k != this.lastSelected)) {
            this.closestDist[k / 11] = d;
            if (k / 11 == 0) {
              this.closestHome = k;
            } else {
              this.closestAway = k;
            }
          }
        }
        if (this.closestHome != this.activeIdx) {
          int[] q = (int[])this.actors.elementAt(this.closestHome);
          this.closestDist[0] = distSq(q[1], q[2], p[1], p[2]);
        }
        if (this.closestAway != this.activeIdx) {
          int[] q = (int[])this.actors.elementAt(this.closestAway);
          this.closestDist[1] = distSq(q[1], q[2], p[1], p[2]);
        }
        if (super.gameState == 2) {
          int[] away = (int[])this.actors.elementAt(this.closestAway);
          int[] home = (int[])this.actors.elementAt(this.closestHome);
          int offset = 0;
          if (this.activeIdx != 255) {
            offset = 393216;
          }
          if (((this.closestHome != 0) || ((this.activeIdx == 255) && (this.closestDist[0] <= this.closestDist[1]) && (p[8] < 262144))) && 
            (this.activeIdx != this.closestHome) && (home[9] == 0)) {
            home[6] = p[1] + offset;
            home[7] = p[2] + offset;
          }
          if ((this.closestAway != 11) || ((this.activeIdx == 255) && (this.closestDist[1] <= this.closestDist[0]) && (p[8] < 262144))) {
            int tackleChance;
            if (this.activeIdx == 255) {
              tackleChance = 100;
            } else if (this.topSide == 1) {
              tackleChance = this.tackleChances[11 - home[14]];
            } else {
              tackleChance = this.tackleChances[home[14]];
            }
            int roll = randomInt(100);
            if ((this.activeIdx != this.closestAway) && (away[9] == 0) && (roll < tackleChance) && 
              ((this.closestDist[1] < tackleChance * 50) || (randomInt(100) < applyStat(25, 1, 3)))) {
              away[6] = p[1] - offset;
              away[7] = p[2] - offset;
              if ((((this.activeIdx == this.closestHome) && (randomInt(100) < 15 + tackleChance / 10)) || ((away[6] == away[1]) && (away[7] == away[2]))) && 
                (away[9] == 0)) {
                attemptTackle(1);
              }
            }
          }
          if ((this.activeIdx == this.closestAway) && (this.activeIdx != 11)) {
            // computer-controlled dribble towards goal
            if (away[13] == this.topSide) {
              away[7] = away[2] + 1048576;
            } else {
              away[7] = away[2] - 1048576;
            }
            if (this.dribbleTimer < 0) {
              this.dribbleTimer = randomInt(5) * 10 + 30;
            }
            if ((away[1] >= 23330816) && (away[1] <= 36175872) && (away[2] > 6553600) && (away[2] < 47972352) && 
              (this.dribbleTimer > 40)) {
              away[6] = away[1] - 1048576;
            } else if ((away[1] < 20709376) && (away[1] >= 7864320) && (away[2] > 6553600) && 
              (away[2] < 47972352) && (this.dribbleTimer > 40)) {
              away[6] = away[1] + 1048576;
            }
            this.dribbleTimer -= 1;
            int forward = 0;
            int dir = setDirection(away[4]);
            if (((away[13] != this.topSide) && (dir > 2) && (dir < 6)) || ((away[13] == this.topSide) && ((dir < 2) || (dir > 6)))) {
              forward = 1;
            }
            if ((forward == 1) && 
              (((away[2] < 14417920) && (this.topSide != away[13])) || ((away[2] > 40108032) && (this.topSide == away[13])))) {
              kickBall();
            } else if (randomInt(100) < 7) {
              kickBall();
            }
          }
          if (this.activeIdx == 255) {
            int homeBonus = this.closestHome == 0 ? 30 : 0;
            int awayBonus = this.closestAway == 11 ? 30 : 0;
            if ((prevActive != this.closestHome) && (this.closestDist[0] <= this.closestDist[1]) && (this.closestDist[0] < homeBonus + 70) && (this.ballHeight < 15 + homeBonus / 2)) {
              this.activeIdx = this.closestHome;
              home[11] = 0;
              home[10] = 0;
              if (this.topSide == 0) {
                setAnim(home, 8);
              } else {
                setAnim(home, 12);
              }
            } else if ((prevActive != this.closestAway) && (this.closestDist[1] < this.closestDist[0]) && (this.closestDist[1] < awayBonus + 70) && 
              (this.ballHeight < 15 + awayBonus / 2)) {
              this.activeIdx = this.closestAway;
              away[11] = 0;
              away[10] = 0;
            }
          } else if ((this.activeIdx != 255) && (this.ballHeight < 15)) {
            int other = this.activeIdx == this.closestHome ? this.closestAway : this.closestHome;
            long otherDist;
            int[] rival;
            if (((otherDist = this.activeIdx == this.closestHome ? this.closestDist[1] : this.closestDist[0]) < 80L) && 
              ((((rival = (int[])this.actors.elementAt(other))[4] >= 16) && 
              ((other / 11 != 0) || (randomInt(100) < 50))) || ((otherDist == 0L) && (randomInt(100) < 50)))) {
              int[] owner;
              (owner = (int[])this.actors.elementAt(this.activeIdx))[9] = 10;
              int roll = randomInt(100);
              if ((otherDist < 50L) && (roll < 15)) {
                // foul: free kick or penalty
                this.focusX = (this.cursorX = owner[1]);
                if (owner[13] != this.topSide) {
                  setAnim(owner, 4);
                  this.focusY = (this.cursorY = owner[2] - 3932160);
                } else {
                  setAnim(owner, 0);
                  this.focusY = (this.cursorY = owner[2] + 3932160);
                }
                this.humanControl = (owner[13] == 0);
                super.gameState = 7;
                this.stateStartMs = System.currentTimeMillis();
                this.showMessage = true;
                if ((owner[13] != this.topSide) && (owner[1] > 22020096 - (kickRangeX << 16)) && 
                  (owner[1] < 22020096 + (kickRangeX << 16)) && (owner[2] > 5308416) && 
                  (owner[2] < 5308416 + (kickRangeY << 16))) {
                  setupSpotKick(1, owner[13]);
                  owner[1] = (owner[6] = this.cursorX);
                  owner[2] = (owner[7] = this.spotY << 16);
                } else if ((owner[13] == this.topSide) && (owner[1] > 22020096 - (kickRangeX << 16)) && 
                  (owner[1] < 22020096 + (kickRangeX << 16)) && (owner[2] < 49217536) && 
                  (owner[2] > 54525952 - (5308416 + (kickRangeY << 16)))) {
                  setupSpotKick(0, owner[13]);
                  owner[1] = (owner[6] = this.cursorX);
                  owner[2] = (owner[7] = 54525952 - (this.spotY << 16));
                } else {
                  playMusic(this.gameMusic, 1);
                }
              } else if ((roll < 90) && (other == this.closestHome)) {
                this.activeIdx = other;
                this.excludeIdx = -1;
              } else if (roll < 60) {
                this.activeIdx = other;
                this.excludeIdx = -1;
              } else {
                this.activeIdx = other;
                this.excludeIdx = -1;
                kickTo(rival[1] + rival[10] * 60, rival[2] + rival[11] * 60, 3, 10, false);
              }
            }
          }
          if ((this.activeIdx > 0) && (this.activeIdx < 11)) {
            this.controlledIdx = this.activeIdx;
          } else {
            this.controlledIdx = 255;
          }
          if (((this.activeIdx == 0) || (this.activeIdx == 11)) && (super.gameState != 3)) {
            super.gameState = 3;
            this.tacticsOffsetA = 840;
            this.tacticsOffsetB = 860;
          }
        }
        int ownerAway = this.activeIdx / 11 != 0 ? 1 : 0;
        int settled = (ballTouch == 0) && (!this.humanControl) && (!this.showMessage) ? 1 : 0;
        int canPlay = (ballTeam != 0) && (randomInt(100) >= 5) && (ownerAway != 0) ? 0 : 1;
        if ((settled != 0) && ((ballTeam == 0) || (ownerAway == 0)) && ((super.gameState == 4) || (super.gameState == 5))) {
          kickTo(this.focusX, this.focusY, 2, 5, true);
          super.gameState = 2;
          this.focusX = 22020096;
          this.focusY = 27262976;
          break;
        }
        if ((settled != 0) && (canPlay != 0) && (super.gameState == 6)) {
          int target = 255;
          if ((p[1] >= 22020096) && (this.activeIdx / 11 != 0)) {
            target = pickPassTarget(this.activeIdx, 2);
          } else if (this.activeIdx / 11 != 0) {
            target = pickPassTarget(this.activeIdx, 6);
          }
          if (target == 255) {
            kickTo(this.focusX, this.focusY, 0, 2, true);
          } else {
            int[] mate = (int[])this.actors.elementAt(target);
            kickTo(mate[1], mate[2], 0, 2, true);
          }
          super.gameState = 2;
          this.focusX = 22020096;
          this.focusY = 27262976;
          break;
        }
        if ((settled != 0) && (canPlay != 0) && ((super.gameState == 7) || (super.gameState == 8))) {
          int power = 3;
          if (super.gameState == 8) {
            power = 6;
          }
          int target;
          if (this.activeIdx / 11 == this.topSide) {
            target = pickPassTarget(this.activeIdx, 0);
          } else {
            target = pickPassTarget(this.activeIdx, 4);
          }
          if ((target != 255) && (super.gameState != 8)) {
            if (this.activeIdx / 11 == 1) {
              int[] mate = (int[])this.actors.elementAt(target);
              kickTo(mate[1], mate[2], power, 2, true);
            } else {
              kickTo(this.focusX, this.focusY, power, 2, true);
            }
          } else {
            if (this.penaltyPhase) {
              this.topSide = this.activeIdx / 11;
            }
            int aim = 0;
            if (this.activeIdx / 11 == 1) {
              if (!this.keyHeld[1]) {
                if (this.keyHeld[0]) {
                  aim = 1;
                } else if (this.actionCode != 5) {
                  if (this.actionCode == 4) {
                    if (this.topSide == 1) aim = 1; else aim = -1;
                  }
                } else if (this.topSide != 1) {
                  aim = 1;
                } else {
                  aim = -1;
                }
              } else {
                aim = -1;
              }
            } else {
              switch (randomInt(3)) {
              case 0:
                aim = 0;
                break;
              case 1:
                aim = 1;
                break;
              case 2:
                aim = -1;
                break;
              default:
                break;
              }
            }
            if (aim != 0) {
              int[] keeper = (int[])this.actors.elementAt(this.activeIdx / 11 == 1 ? 0 : 11);
              if (aim < 0) {
                keeper[1] += 1966080;
              } else {
                keeper[1] -= 1966080;
              }
              this.pendingAction = 0;
              this.actionCode = 0;
            }
            kickTo(this.focusX, this.focusY, power, 2, true);
            if (this.penaltyPhase) {
              this.penaltyTimer = 20;
            }
          }
          super.gameState = 2;
          this.focusX = 22020096;
          this.focusY = 27262976;
          break;
        }
        if (super.gameState == 2) {
          if (this.activeIdx != 255) {
            this.selectedPlayer = this.activeIdx;
            this.lastSide = this.activeIdx / 11;
          }
          if ((p[1] > 20054016) && (p[1] < 23986176) && (this.ballHeight < 15)) {
            if (p[2] < 5308416) {
              scoreGoal(1);
              break;
            }
            if (p[2] > 49217536) {
              scoreGoal(0);
            }
            break;
          }
          if ((p[2] < 5308416) && (this.lastSide != this.topSide)) {
            setupGoalKick(1);
            break;
          }
          if ((p[2] > 49217536) && (this.lastSide == this.topSide)) {
            setupGoalKick(0);
            break;
          }
          if ((p[2] >= 5308416) && (p[2] <= 49217536)) {
            if ((p[1] >= 4325376) && (p[1] <= 39714816)) {
              break;
            }
            // ball over the side line: throw-in
            playMusic(this.gameMusic, 1);
            this.stateStartMs = System.currentTimeMillis();
            this.showMessage = true;
            if (this.lastSide == 1) {
              this.humanControl = true;
              if (this.closestHome >= 0) {
                this.activeIdx = this.closestHome;
              } else {
                this.activeIdx = 4;
              }
            } else if (this.closestAway >= 0) {
              this.activeIdx = this.closestAway;
            } else {
              this.activeIdx = 15;
            }
            int[] thrower = (int[])this.actors.elementAt(this.activeIdx);
            if (p[1] < 4325376) {
              this.cursorX = 6291456;
              this.focusX = 6291456;
              thrower[1] = 4325376;
              thrower[6] = 4325376;
              thrower[8] = 7;
            } else {
              this.cursorX = 37748736;
              this.focusX = 37748736;
              thrower[1] = 39714816;
              thrower[6] = 39714816;
              thrower[8] = 3;
            }
            this.focusY = (this.cursorY = p[2]);
            thrower[7] = p[2];
            super.gameState = 6;
            break;
          }
          // ball over the goal line: corner
          playMusic(this.gameMusic, 1);
          this.stateStartMs = System.currentTimeMillis();
          this.showMessage = true;
          int endSide;
          int nearSide;
          if (p[2] < 5308416) {
            super.gameState = 4;
            this.cursorY = 8585216;
            this.focusY = 8585216;
            endSide = 1;
            if (p[1] < 22020096) {
              nearSide = 1;
            } else {
              nearSide = 0;
            }
          } else {
            super.gameState = 5;
            this.cursorY = 45940736;
            this.focusY = 45940736;
            endSide = 0;
            if (p[1] >= 22020096) {
              nearSide = 1;
            } else {
              nearSide = 0;
            }
          }
          this.cursorX = 22020096;
          this.focusX = 22020096;
          if (this.topSide == endSide) {
            this.humanControl = true;
            if (nearSide == 0) {
              if (this.teamFormation[this.teamIdx[0]] == 2) {
                this.activeIdx = 3;
              } else {
                this.activeIdx = 4;
              }
            } else {
              this.activeIdx = 1;
            }
          } else if (nearSide == 0) {
            if (this.teamFormation[this.teamIdx[1]] == 2) {
              this.activeIdx = 14;
            } else {
              this.activeIdx = 15;
            }
          } else {
            this.activeIdx = 12;
          }
          int[] taker = (int[])this.actors.elementAt(this.activeIdx);
          if (nearSide == 0) {
            if (endSide == 1) {
              taker[8] = 2;
            } else {
              taker[8] = 8;
            }
            this.tacticsOffsetA = 820;
            this.tacticsOffsetB = 800;
            break;
          }
          if (endSide == 1) {
            taker[8] = 8;
          } else {
            taker[8] = 4;
          }
          this.tacticsOffsetA = 780;
          this.tacticsOffsetB = 760;
        }
        break;
      }
      default:
        break;
      }
      int hitX = 0;
      int hitY = 0;
      int r = 655360;
      if (p[1] - r < 0) { p[1] = (r + 1); hitX = 1; }
      else if (p[1] + r > 44040192) { p[1] = (44040192 - r - 1); hitX = 1; }
      if (p[2] - r < 0) { p[2] = (r + 1); hitY = 1; }
      else if (p[2] + r > 54525952) { p[2] = (54525952 - r - 1); hitY = 1; }
      if (p[0] == 1)
      {
        // the ball bounces off the pitch edges
        if (hitX != 0) p[6] = (-p[6]);
        if (hitY != 0) p[7] = (-p[7]);
      }
    }
    this.snapToTarget = false;
    return result;
  }

  private void sleepMs(int ms) {
    repaint();
    serviceRepaints();
    try {
      Thread.sleep(ms);
    }
    catch (Exception e) {
    }
    this.frameStartMs = System.currentTimeMillis();
  }

  private int setDirection(int dir) {
    int dirShort = dir;
    if (dirShort >= 16) dirShort -= 16; else
      if (dirShort >= 8) dirShort -= 8;
    if (dirShort == 0) { this.dirVec[0] = 0; this.dirVec[1] = 1;
    } else if (dirShort == 1) { this.dirVec[0] = -1; this.dirVec[1] = 1;
    } else if (dirShort == 2) { this.dirVec[0] = -1; this.dirVec[1] = 0;
    } else if (dirShort == 3) { this.dirVec[0] = -1; this.dirVec[1] = -1;
    } else if (dirShort == 4) { this.dirVec[0] = 0; this.dirVec[1] = -1;
    } else if (dirShort == 5) { this.dirVec[0] = 1; this.dirVec[1] = -1;
    } else if (dirShort == 6) { this.dirVec[0] = 1; this.dirVec[1] = 0;
    } else if (dirShort == 7) { this.dirVec[0] = 1; this.dirVec[1] = 1;
    }
    return dirShort;
  }

}
