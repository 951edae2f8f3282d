/*
 * A single emulated game serves every test. Before each test it is sent back to the menu and a new
 * match of team 0 against team 1 starts at open play. Tests place the ball (actor 22) and the
 * players by writing their int records, with positions in 16.16 fixed point. They then wait for
 * gameState to reach the restart they expect, using the codes GameCanvas lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a match rests on: restarts, fouls, extra time, the shootout and the next match. */
public class MatchRulesTest {
  @BeforeClass
  public static void startGame() {
    Game.toMainMenu();
  }

  /** Each test plays a fresh single match, team 0 against team 1, from open play. */
  @Before
  public void newMatch() {
    Game.menu();
    // A plain Random replaces the fixed one foulAt may have left behind.
    Game.set("random", new Random());
    Game.startMatch(0, 1);
  }

  /** Puts the loose, still ball at (x, y) after the given team touched it last. */
  static void looseBall(int x, int y, int lastSide) {
    // The fields are written while the loop holds the match still, so it never reads half-set
    // state.
    Game.still(() -> {
      // 255 leaves the ball with no player in charge.
      Game.set("activeIdx", 255);
      Game.set("lastSide", lastSide);
      Game.set("ballHeight", 0);
      int[] ball = Game.actor(22);
      // Positions are kept in 16.16 fixed point: x 30 is stored as 30 << 16 and read back with >>
      // 16.
      ball[1] = x << 16;
      ball[2] = y << 16;
      ball[8] = 0;
    });
  }

  /** Waits for a set piece to be taken and open play to resume, aiming with fire if asked. */
  static void resumes() {
    Game.sleep(300);
    // When a human takes the set piece, play waits for fire.
    if (Game.b("humanControl")) Game.key(-5);
    assertTrue("play resumes", Game.waitFor(() -> Game.i("gameState") == 2, 10000));
  }

  @Test
  public void ballOverTheLinesGivesThrowInGoalKickAndCorner() {
    int topSide = Game.i("topSide");
    // x 30 lies outside the touch line at 66. Team 0 touched the ball last, so team 1 (actors 11
    // and up) throws in from x 66.
    looseBall(30, 400, 0);
    assertTrue(Game.waitFor(() -> Game.i("gameState") == 6, 2000));
    assertTrue("team 1 throws", Game.i("activeIdx") >= 11);
    assertEquals("from the side line", 66, Game.actor(Game.i("activeIdx"))[1] >> 16);
    resumes();

    // y 60 is past the top goal line at 81. When the attacking side touched it last the restart is
    // a goal kick; with lastSide = topSide it is a corner.
    looseBall(200, 60, 1 - topSide);
    assertTrue(Game.waitFor(() -> Game.i("gameState") == 3, 3000));
    assertEquals("the keeper of the top goal", topSide == 0 ? 0 : 11, Game.i("activeIdx"));
    resumes();

    looseBall(200, 60, topSide);
    assertTrue(Game.waitFor(() -> Game.i("gameState") == 4, 2000));
    int taker = Game.i("activeIdx");
    assertEquals("the near-side taker of the attacking team", topSide == 1 ? 1 : 12, taker);
    int[] t = Game.actor(taker);
    // The ball went out at x 200, left of centre 336, so the taker's target (fields 6 and 7) must
    // reach the top-left flag near (66, 81).
    assertTrue("he walks to the flag", Game.waitFor(() -> (t[6] >> 16) < 100 && (t[7] >> 16) < 110, 2000));
    resumes();
  }

  /** A foul on team 1's carrier at (x, y) by home player 5, with every random draw 10. */
  static void foulAt(int x, int y) {
    Game.still(() -> {
      // Only nextInt() is overridden, so each draw made through it returns 10 and the foul
      // decision comes out the same every run.
      Game.set("random", new Random() {
        @Override
        public int nextInt() {
          return 10;
        }
      });
      // Actor 15 is a team 1 player; activeIdx 15 makes him the carrier, and home player 5 stands
      // 8 px above him.
      int[] owner = Game.actor(15);
      owner[1] = owner[6] = x << 16;
      owner[2] = owner[7] = y << 16;
      owner[4] = 4;
      owner[9] = 0;
      int[] rival = Game.actor(5);
      rival[1] = rival[6] = x << 16;
      rival[2] = rival[7] = (y - 8) << 16;
      rival[4] = 16;
      rival[9] = 0;
      rival[12] = 0;
      Game.set("activeIdx", 15);
      Game.set("closestHome", 5);
      Game.set("ballHeight", 0);
    });
  }

  @Test
  public void foulsGiveAFreeKickOrInTheAreaAPenalty() {
    assertEquals("team 1 attacks the bottom goal", 1, Game.i("topSide"));
    // (336, 400) lies just above the halfway line at 416, outside both penalty areas, so the foul
    // gives a free kick (7).
    foulAt(336, 400);
    assertTrue(Game.waitFor(() -> Game.i("gameState") == 7, 2000));
    assertEquals(15, Game.i("activeIdx"));
    // The real Random comes back before the kick, so the set piece itself isn't rigged.
    Game.set("random", new Random());
    resumes();

    // y 700 lies inside the bottom penalty area (651 to 751) that team 1 attacks, so the foul
    // gives a penalty (8).
    foulAt(336, 700);
    assertTrue(Game.waitFor(() -> Game.i("gameState") == 8, 2000));
    // The spot is measured from the pitch height: 832 - 147 = 685.
    assertEquals("from the spot", 832 - 147, Game.actor(15)[2] >> 16);
    Game.set("random", new Random());
    resumes();
  }

  @Test
  public void theCornerPassGoesToTheTeammateInTheTargetZone() {
    assertEquals("team 1 attacks the bottom goal", 1, Game.i("topSide"));
    int[] target = new int[2];
    Game.still(() -> {
      for (int n = 11; n < 22; n++) Game.actor(n)[14] = 0;
      int[] carrier = Game.actor(13);
      carrier[1] = 100 << 16;
      carrier[2] = 700 << 16;
      carrier[14] = 10;
      int[] mate = Game.actor(18);
      mate[1] = 336 << 16;
      mate[2] = 700 << 16;
      mate[14] = 10;
      Game.set("activeIdx", 13);
      // kickBall runs directly on the placed carrier at (100, 700); the target is copied while the
      // match is still held, before the loop runs again.
      Game.call("kickBall");
      System.arraycopy(Game.get("kickTarget"), 0, target, 0, 2);
    });
    // kickTarget is in 16.16 too.
    assertEquals("to the teammate, not a home player", 336, target[0] >> 16);
    assertEquals(700, target[1] >> 16);
  }

  @Test
  public void aLevelKnockoutGoesToExtraTimeThenPenaltiesAndTheNextMatchIsPlain() {
    // From 0-0 the score stays level, so the flag sends the match on past two periods.
    Game.set("extraTimeOnDraw", true);
    int length = Game.i("matchLengthMs");
    Game.endPeriod();
    // snap ends each kick-off walk-in so the next endPeriod can run the clock out.
    Game.snap();
    Game.endPeriod();
    // Extra-time periods are a third as long: 300000 ms becomes 100000.
    assertTrue(Game.waitFor(() -> Game.i("matchLengthMs") == length / 3, 1000));
    assertTrue(Game.b("extraTime"));
    Game.snap();
    Game.endPeriod();
    Game.snap();
    Game.endPeriod();
    // Two normal and two extra periods give periodNo 4, and a level score then leads to the
    // shootout.
    assertEquals(4, Game.i("periodNo"));
    assertTrue("the shootout", Game.waitFor(() -> Game.i("gameState") == 8, 2000));
    assertTrue(Game.b("penaltyPhase"));

    Game.key(-7);
    Game.key(-7);
    Game.key(-6);
    assertEquals("quit to the main menu", 0, Game.i("gameState"));
    // The next match must come back plain, with normal length and no extra time or shootout.
    Game.startMatch(0, 1);
    assertFalse("no extra time left over", Game.b("extraTime"));
    assertFalse("no shootout left over", Game.b("penaltyPhase"));
    assertEquals(length, Game.i("matchLengthMs"));
    Game.endPeriod();
    assertEquals("the period ends as usual", 1, Game.i("periodNo"));
  }

  @Test
  public void theShootoutEndsOnceALeadCannotBeCaught() {
    Game.still(() -> {
      Game.set("score", new int[] { 2, 0 });
      // The argument counts kicks taken, so 4 means two each; still keeps the loop from acting
      // between the calls.
      Game.call("shootoutTurn", 4);
      assertTrue("2-0 after two kicks each goes on", Game.b("penaltyPhase"));
      Game.set("score", new int[] { 3, 0 });
      Game.call("shootoutTurn", 4);
      assertTrue("3-0 after two kicks each is decided", Game.b("matchOver"));
      assertFalse(Game.b("penaltyPhase"));
      // matchOver is cleared again so the loop does not end the match after the block.
      Game.set("matchOver", false);
      Game.set("score", new int[] { 5, 5 });
      // After ten kicks, five each, a level score goes on; after twelve, 6-5 decides it.
      Game.call("shootoutTurn", 10);
      assertTrue("level after five each goes on", Game.b("penaltyPhase"));
      Game.set("score", new int[] { 6, 5 });
      Game.call("shootoutTurn", 12);
      assertTrue(Game.b("matchOver"));
      Game.set("matchOver", false);
    });
  }
}
