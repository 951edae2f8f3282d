/*
 * Walks the start-up and the menus by key codes, with the tests run in name order. job01 needs the
 * splash screen that Game.start leaves, and the later tests each begin with Game.menu. Sound,
 * period length and language are GameSettings statics shared with other tests, so job03 ends with
 * each back at its starting value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 4: the start, the menus by keys, the options and the info page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
  @BeforeClass
  public static void startGame() {
    Game.start(true);
  }

  /** True while the game has a tune started in the emulator's player (with or without a device). */
  static boolean playing() {
    // player may be null before any tune is loaded; only a Player in the STARTED state counts.
    Object p = Game.get("player");
    return p != null && ((Player) p).getState() == Player.STARTED;
  }

  @Test
  public void job01StartLeadsThroughSplashAndIntroToTheMainMenu() {
    // Just after start the game shows screen 15 in language 0 with no tune; the left soft key
    // moves to screen 0, and the intro (14) and main menu (1) follow on their own within the
    // waits.
    assertEquals(15, Game.i("screen"));
    assertEquals(0, Game.i("langIndex"));
    assertEquals("Options", ((String[]) Game.get("strings"))[6]);
    assertEquals("no tune yet", 0, Game.i("playingMusic"));
    Game.key(-6);
    assertEquals(0, Game.i("screen"));
    assertTrue(Game.waitFor(() -> Game.i("screen") == 14, 5000));
    assertTrue(Game.waitFor(() -> Game.i("screen") == 1, 7000));
    // playingMusic -1 marks the menu tune as started; playing() then checks that the emulator's
    // player really runs.
    assertTrue("the menu tune is started", Game.waitFor(() -> Game.i("playingMusic") == -1, 2000));
    assertTrue(Game.waitFor(() -> playing(), 3000));
  }

  @Test
  public void job02MenusMoveSelectAndGoBack() {
    Game.menu();
    // The menu opens on row 1; down skips continue (row 2) while no tournament exists, and up from
    // 1 wraps to the last row, 5.
    Game.key(-2);
    assertEquals("continue is skipped while no tournament exists", 3, Game.i("menuIndex"));
    Game.key(-1);
    assertEquals(1, Game.i("menuIndex"));
    Game.key(-1);
    assertEquals("up from the first row wraps to the last", 5, Game.i("menuIndex"));
    // Fire on row 5 opens options screen 4, and -7 goes back.
    Game.key(-5);
    assertEquals(4, Game.i("screen"));
    Game.key(-7);
    assertEquals(1, Game.i("screen"));
    Game.set("menuIndex", 4);
    Game.key(-6);
    assertEquals("the left soft key selects too", 5, Game.i("screen"));
    Game.key(-7);
    assertEquals(1, Game.i("screen"));
  }

  @Test
  public void job03OptionsChangeSoundLengthAndLanguage() {
    Game.menu();
    Game.set("menuIndex", 5);
    Game.key(-5);
    assertEquals(4, Game.i("screen"));
    assertEquals(1, Game.i("menuIndex"));
    // Options open on row 1, where fire turns sound off and right (-4) turns it back on.
    Game.key(-5);
    assertFalse(GameSettings.soundOn);
    assertFalse("sound off stops the tune", playing());
    Game.key(-4);
    assertTrue(GameSettings.soundOn);
    assertTrue("sound on starts it again", Game.waitFor(() -> playing(), 3000));
    // Down then fire sets short periods on row 2; down then right steps the language on row 3.
    Game.key(-2);
    Game.key(-5);
    assertTrue(GameSettings.shortPeriods);
    Game.key(-2);
    Game.key(-4);
    assertEquals(1, Game.i("langIndex"));
    assertEquals("Opciones", ((String[]) Game.get("strings"))[6]);
    assertEquals("Bélgica", ((String[]) Game.get("teamNames"))[2]);
    // savedData is cleared so that syncStore(false) must rebuild it; byte 350, the last of 351,
    // holds the language index.
    GameSettings.savedData = null;
    assertTrue(GameSettings.syncStore(false));
    assertEquals("the language is saved", 1, GameSettings.savedData[350]);
    Game.key(-4);
    assertEquals("the language cycles back", 0, Game.i("langIndex"));
    Game.key(-2);
    Game.key(-5);
    assertEquals(6, Game.i("screen"));
    Game.key(-7);
    assertEquals(4, Game.i("screen"));
    Game.key(-7);
    assertEquals(1, Game.i("screen"));
    // Short periods is put back by hand, because these statics outlive the test.
    GameSettings.shortPeriods = false;
  }

  @Test
  public void job04InfoPageScrolls() {
    Game.menu();
    Game.set("menuIndex", 4);
    Game.key(-5);
    assertEquals(5, Game.i("screen"));
    assertTrue(((String[]) Game.get("infoLines")).length > 10);
    // menuHeight is awaited instead of read at once.
    assertTrue("the page is taller than the screen", Game.waitFor(() -> Game.i("menuHeight") > 320, 1000));
    // Each down lowers scrollY by 10 and each up raises it by 10: two downs give top - 20, then
    // one up gives top - 10.
    int top = Game.i("scrollY");
    Game.key(-2);
    Game.key(-2);
    assertEquals(top - 20, Game.i("scrollY"));
    Game.key(-1);
    assertEquals(top - 10, Game.i("scrollY"));
    Game.key(-7);
    assertEquals(1, Game.i("screen"));
  }
}
