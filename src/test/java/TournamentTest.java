/*
 * Checks the tournament rules in two ways: by starting a tournament through the menus, and by
 * calling game methods by name with Game.call on tables the test fills in. The tables belong to
 * the game and are not copies, so changes stay across tests; aTeamOutOfTheKnockouts reads the
 * bracket as it is found. The save test writes every table into one 351-byte array and loads it
 * back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8 and the rules it rests on: fixtures, results, rankings, knockout ties, the save. */
public class TournamentTest {
  @BeforeClass
  public static void startGame() {
    Game.toMainMenu();
  }

  /** Each test starts on the main menu with no match. */
  @Before
  public void mainMenu() {
    Game.menu();
  }

  /**
   * The array returned is the game's own, so writes to it change the game's table.
   */
  static byte[] bytes(String f) {
    return (byte[]) Game.get(f);
  }

  static byte[][][] bracket() {
    return (byte[][][]) Game.get("knockoutBracket");
  }

  /** Starts a tournament for team through the menus, up to the draw screen. */
  static void newTournament(int team) {
    // Fire on main-menu row 1 opens team choice; the team is written in, and -6 goes on to draw
    // screen 13.
    Game.key(-5);
    ((int[]) Game.get("teamIdx"))[0] = team;
    Game.key(-6);
    assertEquals(13, Game.i("screen"));
  }

  @Test
  public void job08DrawFixtureMatchAndGroupTable() {
    newTournament(3);
    assertEquals(0, Game.i("roundNo"));
    // The draw is cloned before and after fire, in case the game redraws in place; sorted, the new
    // draw must be 0..31, each of the 32 teams once.
    byte[] order = bytes("teamDraw").clone();
    Game.key(-5);
    byte[] drawn = bytes("teamDraw").clone();
    assertFalse("fire redraws the groups", Arrays.equals(order, drawn));
    Arrays.sort(drawn);
    for (int i = 0; i < 32; i++) assertEquals(i, drawn[i]);
    Game.key(-6);
    assertEquals("the first fixture", 8, Game.i("screen"));
    assertEquals(1, Game.i("roundNo"));
    int[] teams = (int[]) Game.get("teamIdx");
    // Both sides of the first fixture come from the same group.
    assertEquals(Game.call("groupOf", teams[0]), Game.call("groupOf", teams[1]));
    Game.winFixture(2);
    assertEquals("the group table follows", 7, Game.i("screen"));
    // The test expects winFixture(2) to leave team 3 with 3 points and a goal difference of 2.
    assertEquals(3, bytes("points")[3]);
    assertEquals(2, bytes("goalDiff")[3]);
    Game.key(-5);
    assertEquals("the next group round", 8, Game.i("screen"));
    assertEquals(2, Game.i("roundNo"));
  }

  @Test
  public void groupFixturesPairEveryTeamOnceAndSimulateTheRest() {
    newTournament(0);
    Game.key(-6);
    // The plan is indexed as [group][round][slot][team, goals], and slots k and k+1 meet; three
    // rounds must cover all 6 pairs of a four-team group, and only round 0 has scores, apart from
    // the fixture of team 0, the human side.
    byte[][][][] plan = (byte[][][][]) Game.get("groupFixtures");
    for (int g = 0; g < 8; g++) {
      Set<String> pairs = new HashSet<>();
      for (int r = 0; r < 3; r++) {
        for (int k = 0; k < 4; k += 2) {
          int a = plan[g][r][k][0];
          int b = plan[g][r][k + 1][0];
          pairs.add(Math.min(a, b) + "-" + Math.max(a, b));
          boolean human = a == 0 || b == 0;
          assertEquals("only round 0 is played", r == 0 && !human, plan[g][r][k][1] >= 0);
        }
      }
      assertEquals(6, pairs.size());
    }
  }

  @Test
  public void simulatedResultsFollowTheRatingsAndScorePoints() {
    // teamStats holds 4 bytes per team; entries 1..3 of teams 4 and 5 are set so team 5 must win,
    // and teamIdx 31, 30 keeps both off the human side.
    byte[] stats = bytes("teamStats");
    byte[] saved = stats.clone();
    Game.set("teamIdx", new int[] { 31, 30 });
    Arrays.fill(bytes("points"), (byte) 0);
    Arrays.fill(bytes("goalDiff"), (byte) 0);
    stats[4 * 4 + 1] = 0;
    stats[4 * 4 + 2] = 0;
    stats[4 * 4 + 3] = 0;
    stats[5 * 4 + 1] = 20;
    stats[5 * 4 + 3] = 20;
    byte[] a = { 4, -1 };
    byte[] b = { 5, -1 };
    // playMatch writes goals into index 1 of each side's array and updates the tables: 0-4 gives
    // team 4 no points and -4, and team 5 three points.
    Game.call("playMatch", a, b);
    assertArrayEquals(new byte[] { 4, 0 }, a);
    assertArrayEquals(new byte[] { 5, 4 }, b);
    assertEquals(0, bytes("points")[4]);
    assertEquals(3, bytes("points")[5]);
    assertEquals(-4, bytes("goalDiff")[4]);
    // The swapped stats give a draw, 1 point each, so team 5 goes from 3 to 4.
    stats[4 * 4 + 3] = 20;
    stats[5 * 4 + 1] = 0;
    Game.call("playMatch", a, b);
    assertEquals("a draw is a point each", 1, bytes("points")[4]);
    assertEquals(4, bytes("points")[5]);
    System.arraycopy(saved, 0, stats, 0, saved.length);

    // A fixture with team 31, the human side, is not simulated; the opponent goes to teamIdx[1]
    // instead, with topSide 1.
    byte[] c = { 31, -1 };
    Game.call("playMatch", c, b);
    assertEquals("the human fixture is left to the match", -1, c[1]);
    assertEquals(5, ((int[]) Game.get("teamIdx"))[1]);
    assertEquals(1, Game.i("topSide"));
  }

  @Test
  public void groupsRankByPointsThenGoalDifference() {
    byte[] order = bytes("teamDraw");
    byte[] points = bytes("points");
    byte[] diff = bytes("goalDiff");
    Arrays.fill(points, (byte) 0);
    Arrays.fill(diff, (byte) 0);
    // Only group 0, the first four drawn, is checked: 6 points with +2 beats 6 with 0, which beats
    // 3, which beats 0.
    points[order[0]] = 3;
    points[order[1]] = 6;
    points[order[2]] = 6;
    diff[order[2]] = 2;
    Game.call("sortRankings");
    byte[] rank = bytes("rankOrder");
    assertArrayEquals(new byte[] { order[2], order[1], order[0], order[3] }, Arrays.copyOf(rank, 4));
  }

  @Test
  public void knockoutTiesPairGroupWinnersAndRunersUpToTheFinal() {
    Game.set("inTournament", true);
    Game.set("roundNo", (byte) 3);
    byte[] order = bytes("teamDraw");
    byte[] points = bytes("points");
    Arrays.fill(points, (byte) 0);
    Arrays.fill(bytes("goalDiff"), (byte) 0);
    // The fourth drawn team of each group wins it on 9 points; among the teams level on 0, the
    // first drawn ends up runner-up.
    for (int g = 0; g < 8; g++) points[order[g * 4 + 3]] = 9;
    int human = order[3];
    Game.set("teamIdx", new int[] { human, 0 });
    Game.call("advanceKnockout");
    // The bracket is [tie][side][team, goals]; the winners of ties 2n and 2n+1 meet in tie 8+n, so
    // tie 6 feeds side 0 of tie 11, and ties 12 and 13 feed the final, 14.
    byte[][][] k = bracket();
    assertEquals("winner of group 0 v runner-up of group 1", order[3], k[0][0][0]);
    assertEquals(order[4], k[0][1][0]);
    assertEquals("runner-up of group 0 v winner of group 1", order[0], k[4][0][0]);
    assertEquals(order[7], k[4][1][0]);
    assertEquals(8, Game.i("screen"));
    assertEquals(order[4], ((int[]) Game.get("teamIdx"))[1]);

    // In the last 16, points decide: side 0 wins tie 0 and side 1 wins every other tie.
    points[k[0][0][0]] = 3;
    for (int t = 1; t < 8; t++) points[k[t][1][0]] = 3;
    Game.call("advanceKnockout");
    assertEquals("the human side won tie 0", human, k[8][0][0]);
    assertEquals(k[1][1][0], k[8][1][0]);
    assertEquals(k[6][1][0], k[11][0][0]);

    // Tie 9 is level on points here, so its second side goes through.
    Arrays.fill(points, (byte) 0);
    points[human] = 3;
    points[k[10][0][0]] = 3;
    Game.call("advanceKnockout");
    assertEquals(human, k[12][0][0]);
    assertEquals("level ties send the second side", k[9][1][0], k[12][1][0]);

    // From the semi-finals, goals decide: tie 12 ends 1-0, and 2-2 in tie 13 sends side 1.
    k[12][0][1] = 1;
    k[12][1][1] = 0;
    k[13][0][1] = 2;
    k[13][1][1] = 2;
    Game.call("advanceKnockout");
    assertEquals(human, k[14][0][0]);
    assertEquals(k[13][1][0], k[14][1][0]);
    assertEquals(8, Game.i("screen"));
    assertEquals(7, Game.i("roundNo"));

    // Winning the final 3-1 gives champions screen 9 and resets roundNo to 0.
    k[14][0][1] = 3;
    k[14][1][1] = 1;
    Game.call("advanceKnockout");
    assertEquals("champions", 9, Game.i("screen"));
    assertFalse(Game.b("inTournament"));
    assertEquals(0, Game.i("roundNo"));
  }

  @Test
  public void aTeamOutOfTheKnockoutsIsEliminatedAndALostFinalToo() {
    byte[][][] k = bracket();
    Game.set("roundNo", (byte) 7);
    Game.set("teamIdx", new int[] { k[14][0][0], 0 });
    // Losing the final 0-1 gives screen 10.
    k[14][0][1] = 0;
    k[14][1][1] = 1;
    Game.call("advanceKnockout");
    assertEquals(10, Game.i("screen"));

    Game.set("roundNo", (byte) 4);
    Set<Integer> left = new HashSet<>();
    for (int t = 0; t < 8; t++) for (int side = 0; side < 2; side++) left.add((int) k[t][side][0]);
    // The lowest team number missing from all 16 last-16 places has no fixture left.
    int out = 0;
    while (left.contains(out)) out++;
    Game.set("teamIdx", new int[] { out, 0 });
    Game.call("advanceKnockout");
    assertEquals("no fixture left", 10, Game.i("screen"));
    Game.key(-5);
    assertEquals(1, Game.i("screen"));
    Game.set("menuIndex", 3);
    Game.key(-5);
    Game.key(-4);
    // The picker still steps from that team, wrapping at 32.
    assertEquals("the team picker still steps one team", (out + 1) % 32, ((int[]) Game.get("teamIdx"))[0]);
  }

  @Test
  public void theSaveHoldsEveryTableInItsLayout() {
    Game.set("roundNo", (byte) 2);
    Game.set("teamIdx", new int[] { 7, 0 });
    bytes("points")[5] = 4;
    bytes("goalDiff")[6] = -3;
    byte[][][][] plan = (byte[][][][]) Game.get("groupFixtures");
    plan[7][2][3][1] = 5;
    bracket()[14][1][0] = 9;
    Game.call("saveGame");
    byte[] s = GameSettings.savedData;
    // Layout: 0 round, 1 human team, 2..33 draw, 34..65 points, 66..97 goal differences, 98..289
    // fixtures (24 per group, 8 per round, 2 per slot), 290..349 bracket (4 per tie), 350
    // language; plan[7][2][3][1] sits at 98+168+16+6+1 = 289.
    assertEquals(351, s.length);
    assertEquals(2, s[0]);
    assertEquals(7, s[1]);
    assertArrayEquals(bytes("teamDraw"), Arrays.copyOfRange(s, 2, 34));
    assertEquals(4, s[34 + 5]);
    assertEquals(-3, s[66 + 6]);
    assertEquals(5, s[98 + 7 * 24 + 2 * 8 + 3 * 2 + 1]);
    assertEquals(9, s[290 + 14 * 4 + 2]);
    assertEquals(Game.i("langIndex"), s[350]);

    // A copy is kept and the tables are changed so that loadGame must restore them; saving again
    // must then give the same bytes.
    byte[] copy = s.clone();
    Game.set("roundNo", (byte) 5);
    Arrays.fill(bytes("points"), (byte) 0);
    plan[7][2][3][1] = 0;
    Game.call("loadGame");
    assertEquals(2, Game.i("roundNo"));
    assertEquals(7, ((int[]) Game.get("teamIdx"))[0]);
    assertEquals(4, bytes("points")[5]);
    assertEquals(5, plan[7][2][3][1]);
    assertTrue(Game.b("inTournament"));
    Game.call("saveGame");
    assertArrayEquals(copy, GameSettings.savedData);
  }
}
