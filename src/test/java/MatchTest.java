/*
 * Drives matches in the emulated game by key codes, touch presses and display changes, and checks
 * the game's state after each step. All tests share one game started once for the class, and each
 * test begins from the main menu. Game state is read and set by name. Writes that must not be
 * split by a game update go through Game.still. Touch tests find where to press with regionPoint,
 * which scans the touch regions from the latest frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 5, 6, 7, 11 and 12: setting up and playing a single match, the pause menu, touch. */
public class MatchTest {
  @BeforeClass
  public static void startGame() {
    // The game is started once for the whole class, and each test relies on mainMenu rather than a
    // restart.
    Game.start(true);
  }

  /** Each test starts on the main menu with no match. */
  @Before
  public void mainMenu() {
    Game.menu();
  }

  /**
   * The point of a touch region whose row is index, or whose key is key when index is -1. The
   * paint thread refills the regions every frame, so each try reads a copy of them.
   */
  static int[] regionPoint(int index, int key) {
    // Up to five tries, 300 ms apart, cover frames where the wanted region has not been painted
    // yet; after about 1.5 s with no hit, the AssertionError below fails the test.
    for (int tries = 0; tries < 5; tries++) {
      Game.sleep(300);
      Object[] regions = ((Vector<?>) Game.get("touchAreas")).toArray();
      // The grid covers a 240 by 320 screen in steps of 4 across and 2 down, so the point returned
      // is the first hit in row order, top row first.
      for (int y = 0; y < 320; y += 2) {
        for (int x = 2; x < 240; x += 4) {
          for (Object o : regions) {
            TouchRegion r = (TouchRegion) o;
            // An index of 0 or more matches the row and ignores key; an index of -1 matches the
            // key instead, so regionPoint(-1, 54) finds the region whose key is 54.
            if (r.contains(x, y) && (index >= 0 ? r.getIndex() == index : r.getKey() == key)) {
              return new int[] { x, y };
            }
          }
        }
      }
    }
    throw new AssertionError("no region " + index + " " + key);
  }

  @Test
  public void job05PickersCycleTeamsAndStartTheMatch() {
    // Fire (-5) on main-menu row 3 opens picker screen 2, with row 2 highlighted.
    Game.set("menuIndex", 3);
    Game.key(-5);
    assertEquals(2, Game.i("screen"));
    assertEquals(2, Game.i("menuIndex"));
    // Team 31 is set as the last team, so right (-4) must wrap to 0 and left (-3) must wrap back
    // to 31.
    Game.set("teamIdx", new int[] { 31, 0 });
    Game.key(-4);
    assertEquals("right wraps past the last team", 0, ((int[]) Game.get("teamIdx"))[0]);
    Game.key(-3);
    assertEquals(31, ((int[]) Game.get("teamIdx"))[0]);
    Game.key(-5);
    assertEquals("fire cycles forward", 0, ((int[]) Game.get("teamIdx"))[0]);
    // The left soft key (-6) goes on to screen 3, where the opponent starts at 1 because team 0 is
    // already taken.
    Game.key(-6);
    assertEquals(3, Game.i("screen"));
    assertEquals(1, ((int[]) Game.get("teamIdx"))[1]);
    // Left from 1 would reach 0, the team already chosen, so it lands on 31.
    Game.key(-3);
    assertEquals("the opponent skips your own team", 31, ((int[]) Game.get("teamIdx"))[1]);
    Game.key(-6);
    // Another -6 starts the match; gameState 1 is awaited for up to 3 s rather than checked at
    // once.
    assertTrue(Game.waitFor(() -> Game.i("gameState") == 1, 3000));
    short[][] points = (short[][]) Game.get("fieldPoints");
    // 880 shorts is the size of one formation table (36 zone blocks of 20, then the restart
    // blocks), held for each of the two sides.
    assertEquals(880, points[0].length);
    assertEquals(880, points[1].length);
    // The 23 actors include the ball at index 22, which job06 moves.
    assertEquals(23, ((Vector<?>) Game.get("actors")).size());
    assertFalse(Game.b("loadingScreen"));
  }

  @Test
  public void job06PlayPassScoreAndFinish() {
    Game.startMatch(3, 13);
    assertEquals(2, Game.i("gameState"));
    // Both writes happen inside Game.still so the game cannot act between them; zeroing kickTarget
    // makes any kick by fire show as a nonzero second entry.
    Game.still(() -> {
      Game.set("activeIdx", 5);
      Game.set("kickTarget", new int[2]);
    });
    Game.key(-5);
    assertTrue("fire passes or shoots", ((int[]) Game.get("kickTarget"))[1] != 0);
    // The clock is read before the wait, so the check shows it growing rather than just being
    // nonzero.
    long t = (Long) Game.get("matchTimeMs");
    assertTrue("the clock runs", Game.waitFor(() -> (Long) Game.get("matchTimeMs") > t, 2000));

    // The ball's position is in 16.16 fixed point, here (336, 70) with entry 8 zeroed; the test
    // expects this spot to give a goal within 3 s, which returns gameState to 1.
    Game.still(() -> {
      Game.set("activeIdx", 255);
      int[] ball = Game.actor(22);
      ball[1] = 336 << 16;
      ball[2] = 70 << 16;
      ball[8] = 0;
    });
    assertTrue("a goal", Game.waitFor(() -> Game.i("gameState") == 1, 3000));
    int[] score = (int[]) Game.get("score");
    // Exactly one goal counts, whichever side scored it.
    assertEquals(1, score[0] + score[1]);
    Game.snap();

    // topSide is read before endPeriod so the half-time swap can be shown.
    int side = Game.i("topSide");
    Game.endPeriod();
    assertEquals("half time", 1, Game.i("periodNo"));
    assertNotEquals("sides swap", side, Game.i("topSide"));
    Game.snap();
    // The second endPeriod ends the match; the intro (screen 14) is awaited for up to 5 s, with
    // gameState back at 0.
    Game.endPeriod();
    assertTrue("full time leads to the intro", Game.waitFor(() -> Game.i("screen") == 14, 5000));
    assertEquals(0, Game.i("gameState"));
  }

  @Test
  public void job07PauseMenuFormationInfoOptionsAndQuit() {
    Game.startMatch(0, 1);
    // The right soft key (-7) in play pauses on pause-menu screen 11 at row 0; down (-2) moves to
    // row 1, the formation row.
    Game.key(-7);
    assertTrue(Game.b("paused"));
    assertEquals(11, Game.i("screen"));
    assertEquals(0, Game.i("menuIndex"));
    Game.key(-2);
    // The array is kept from before the change and must differ from the one read after, so the
    // game has to fill in new points, not leave the old ones.
    short[] before = ((short[][]) Game.get("fieldPoints"))[0];
    Game.key(-4);
    // This assumes the first team's formation starts at 0; right steps it to 1.
    assertEquals("4-4-2 becomes 4-3-3", 1, ((byte[]) Game.get("teamFormation"))[0]);
    short[] after = ((short[][]) Game.get("fieldPoints"))[0];
    assertEquals(880, after.length);
    assertFalse(java.util.Arrays.equals(before, after));
    // Down to row 2 and fire open screen 19; -7 returns to the pause menu, and row 3 opens screen
    // 18 the same way.
    Game.key(-2);
    Game.key(-5);
    assertEquals(19, Game.i("screen"));
    Game.key(-7);
    assertEquals(11, Game.i("screen"));
    Game.set("menuIndex", 3);
    Game.key(-5);
    assertEquals(18, Game.i("screen"));
    Game.key(-7);
    assertEquals(11, Game.i("screen"));
    Game.set("menuIndex", 0);
    Game.key(-5);
    assertFalse("resume", Game.b("paused"));
    // The first -7 pauses again; the second, from the pause menu, opens quit prompt 17.
    Game.key(-7);
    Game.key(-7);
    assertEquals("quit prompt", 17, Game.i("screen"));
    Game.key(-7);
    assertEquals("no goes back to the pause menu", 11, Game.i("screen"));
    // -7 reopens the prompt and -6 answers yes, which ends the match on main menu 1 without the
    // pause.
    Game.key(-7);
    Game.key(-6);
    assertEquals(0, Game.i("gameState"));
    assertEquals(1, Game.i("screen"));
    assertFalse(Game.b("paused"));
  }

  @Test
  public void job11TouchRowsSoftKeysPitchAndPad() {
    // Press and release are sent separately: the press only moves the highlight, and the release
    // acts on it.
    int[] row = regionPoint(3, 0);
    Game.canvas.pointerPressed(row[0], row[1]);
    assertEquals("press highlights", 3, Game.i("menuIndex"));
    Game.canvas.pointerReleased(row[0], row[1]);
    assertTrue("release selects", Game.waitFor(() -> Game.i("screen") == 2, 2000));
    int[] arrow = regionPoint(-1, 54);
    int team = ((int[]) Game.get("teamIdx"))[0];
    Game.tap(arrow[0], arrow[1]);
    assertEquals("the right end of a row", team + 1, ((int[]) Game.get("teamIdx"))[0]);
    // Region keys -998 and -999 are the drawn soft keys: left moves on to screen 3, as -6 did in
    // job05, and right returns to menu 1.
    int[] soft = regionPoint(-1, -998);
    Game.tap(soft[0], soft[1]);
    assertEquals("the drawn left soft key", 3, Game.i("screen"));
    soft = regionPoint(-1, -999);
    Game.tap(soft[0], soft[1]);
    assertEquals("the drawn right soft key", 1, Game.i("screen"));

    Game.startMatch(0, 1);
    // keyHeld is read once; the checks below rely on the game updating this same array in place,
    // with entry 0 for left and 2 for up.
    boolean[] held = (boolean[]) Game.get("keyHeld");
    Game.still(() -> {
      Game.set("closestHome", 5);
      int[] p = Game.actor(5);
      // Screen point = (fixed-point position minus camera) >> 16; for example, x 100 << 16 with
      // cameraX 40 << 16 gives px 60, so the press lands at 20.
      int px = (p[1] - Game.i("cameraX")) >> 16;
      int py = (p[2] - Game.i("cameraY")) >> 16;
      Game.canvas.pointerPressed(px - 40, py + 2);
      assertTrue("a touch left of the player steers left", held[0]);
      Game.canvas.pointerReleased(px - 40, py + 2);
      assertFalse(held[0]);
    });
    // The pad and soft button are placed relative to topOffset, so it must come below the 320 px
    // screen height before they can be pressed.
    assertTrue(Game.waitFor(() -> Game.i("topOffset") < 320, 1000));
    int top = Game.i("topOffset");
    // The pad centre is its corner plus half its size; a press 20 px above the centre counts as
    // up.
    int cx = Game.i("dpadX") + Game.i("dpadSize") / 2;
    int cy = top + Game.i("dpadY") + Game.i("dpadSize") / 2;
    Game.canvas.pointerPressed(cx + 2, cy - 20);
    assertTrue("the pad's up", held[2]);
    Game.canvas.pointerReleased(cx + 2, cy - 20);
    assertFalse(held[2]);
    // The second soft button of the panel is pressed 2 px inside its corner and pauses on screen
    // 11.
    Game.tap(Game.i("softX") + 2, top + Game.i("softY2") + 2);
    assertTrue("the panel's right soft button pauses", Game.b("paused"));
    assertEquals(11, Game.i("screen"));
    // Key 52 on pause row 1 is the row's left end; stepping formation f back gives (f + 3) % 4, so
    // 0 becomes 3.
    int[] formation = regionPoint(1, 52);
    int before = ((byte[]) Game.get("teamFormation"))[0];
    Game.canvas.pointerPressed(formation[0], formation[1]);
    assertEquals("a pause menu row", 1, Game.i("menuIndex"));
    Game.canvas.pointerReleased(formation[0], formation[1]);
    assertTrue("its left end steps the formation back",
      Game.waitFor(() -> ((byte[]) Game.get("teamFormation"))[0] == (before + 3) % 4, 2000));
  }

  @Test
  public void job12HiddenMatchComesBackPaused() {
    Game.startMatch(0, 1);
    assertFalse(Game.b("paused"));
    // Showing a Form hides the canvas; the game must pause within 2 s and still be paused on
    // screen 11 half a second after the canvas comes back.
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    display.setCurrent(new Form("Incoming call"));
    assertTrue(Game.waitFor(() -> Game.b("paused"), 2000));
    display.setCurrent(Game.canvas);
    Game.sleep(500);
    assertTrue(Game.b("paused"));
    assertEquals(11, Game.i("screen"));
  }
}
