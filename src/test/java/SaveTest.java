/*
 * Checks that a tournament and the settings come back after the MIDlet is exited and started
 * again, and that the exit prompt's no keeps the game while yes closes it. exit() reaches the
 * prompt from main menu 1 and waits up to 3 s for the USoccer MIDlet to go. The class has no
 * per-test setup, so each test calls Game.toMainMenu itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 9 and 10: the tournament saved, the game exited and started again, and the exit. */
public class SaveTest {
  /** Exits through the main menu's exit prompt. */
  static void exit() {
    // Setting screen 1 directly brings up the main menu from whatever screen is showing, so -7
    // opens exit prompt 16 and -6 answers yes.
    Game.set("screen", 1);
    Game.key(-7);
    assertEquals(16, Game.i("screen"));
    Game.key(-6);
    assertTrue("the MIDlet is destroyed",
      Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof USoccer), 3000));
  }

  @Test
  public void job09TournamentAndSettingsComeBackAfterARestart() {
    Game.toMainMenu();
    Game.set("menuIndex", 5);
    // In options, fire turns sound off, then down and fire turn short periods on.
    Game.key(-5);
    Game.key(-5);
    Game.key(-2);
    Game.key(-5);
    assertFalse(GameSettings.soundOn);
    assertTrue(GameSettings.shortPeriods);
    Game.key(-7);

    // Fire on row 1 starts a tournament; team 5 is written in before the two left soft presses go
    // through the draw.
    Game.set("menuIndex", 1);
    Game.key(-5);
    ((int[]) Game.get("teamIdx"))[0] = 5;
    Game.key(-6);
    Game.key(-6);
    // After the round-1 fixture the table (7) shows, and fire moves on to round 2's fixture (8).
    Game.winFixture(1);
    assertEquals(7, Game.i("screen"));
    Game.key(-5);
    assertEquals(8, Game.i("screen"));
    assertEquals(2, Game.i("roundNo"));
    int opponent = ((int[]) Game.get("teamIdx"))[1];
    exit();

    // The statics are set to the opposite values and savedData is cleared, so the checks after the
    // restart pass only if the values were read back from the store.
    GameSettings.soundOn = true;
    GameSettings.shortPeriods = false;
    GameSettings.savedData = null;
    Game.start(false);
    assertFalse(GameSettings.soundOn);
    assertTrue(GameSettings.shortPeriods);
    Game.set("screen", 1);
    // With a stored tournament, down from row 1 stops on continue (row 2).
    Game.key(-2);
    assertEquals("continue is shown", 2, Game.i("menuIndex"));
    Game.key(-5);
    assertEquals(7, Game.i("screen"));
    assertEquals(5, ((int[]) Game.get("teamIdx"))[0]);
    // Team 5 holds the 3 points from the round-1 win.
    assertEquals(3, ((byte[]) Game.get("points"))[5]);
    Game.key(-5);
    assertEquals("the same round as before the exit", 2, Game.i("roundNo"));
    assertEquals(opponent, ((int[]) Game.get("teamIdx"))[1]);
  }

  @Test
  public void continueWithNothingStoredStaysOnTheMainMenu() throws Exception {
    Game.toMainMenu();
    // With the settings store deleted there is nothing to load, so continue leaves the game on
    // screen 1 and roundNo at the 3 set here.
    javax.microedition.rms.RecordStore.deleteRecordStore("settings");
    Game.set("roundNo", (byte) 3);
    Game.set("menuIndex", 2);
    Game.key(-5);
    assertEquals(1, Game.i("screen"));
    assertEquals(3, Game.i("roundNo"));
  }

  @Test
  public void job10ExitPromptNoStaysYesCloses() {
    Game.toMainMenu();
    Game.key(-7);
    assertEquals(16, Game.i("screen"));
    Game.key(-7);
    assertEquals("no", 1, Game.i("screen"));
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof USoccer);
    exit();
    // After the exit the display shows something other than the game canvas.
    assertNotEquals(Game.canvas, Game.current());
  }
}
