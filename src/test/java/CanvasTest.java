/*
 * One emulated game is started for the whole class and brought to the main menu. Tests then read
 * the canvas's fields by reflection through Game, read language files with their own
 * ResourceReader, or paint a frame into an off-screen 240 x 320 image while the match is held
 * paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** What GameCanvas and its reader draw from the shipped data: the text, the kits, the errors. */
public class CanvasTest {
  @BeforeClass
  public static void startGame() {
    Game.toMainMenu();
  }

  @Test
  public void everyCharacterOfBothLanguagesHasAGlyph() {
    int[][] glyphs = (int[][]) Game.get("glyphTable");
    // initFont gives the space an x of -1, so drawGlyphs skips drawing it, and a nonzero width, so
    // the text still moves on.
    assertTrue("the space is blank but wide", glyphs[' '][2] > 0 && glyphs[' '][0] < 0);
    for (int lang = 0; lang < 2; lang++) {
      ResourceReader r = new ResourceReader();
      r.openFile("Lang" + lang + ".tmr");
      for (int t = 0; t < 4; t++) {
        for (String s : r.readStringTable()) {
          for (char c : s.toCharArray()) {
            // The c < 256 test guards the index. initFont points each glyphless code at the '?'
            // entry, so any character other than '?' that shares that array has no glyph of its
            // own.
            assertTrue("glyph for " + c, c < 256 && glyphs[c][2] > 0 && (c == ' ' || glyphs[c] != glyphs['?'] || c == '?'));
          }
        }
      }
      r.close();
    }
    // textWidth only adds glyph widths, so measuring "ab" whole must equal measuring 'a' and 'b'
    // apart.
    assertEquals(Game.canvas.textWidth("ab", 0, 1) + Game.canvas.textWidth("ab", 1, 2), Game.canvas.textWidth("ab", 0, 2));
  }

  @Test
  public void playersAreDrawnInTheirKitColours() {
    Game.startMatch(12, 13);
    short[] kits = (short[]) Game.get("kitColors");
    int[] teamKit = (int[]) Game.get("teamKit");
    Image img = Image.createImage(240, 320);
    // Painting inside still keeps the loop from moving actors while the frame is drawn.
    Game.still(() -> Game.canvas.paint(img.getGraphics()));
    int[] pixels = new int[240 * 320];
    img.getRGB(pixels, 0, 240, 0, 0, 240, 320);
    for (int team = 0; team < 2; team++) {
      // Each team takes 12 shorts in kitColors, offset by its kit choice; team 12 with kit 0 gives
      // k = 144, so the shirt RGB is at 144..146.
      int k = (12 + team) * 12 + teamKit[team];
      // Packed as setSpriteColors packs it, so a shirt's pure red pixels come out exactly this
      // value.
      int shirt = 0xFF000000 | kits[k] << 16 | kits[k + 1] << 8 | kits[k + 2];
      boolean seen = false;
      for (int p : pixels) seen |= p == shirt;
      assertTrue("team " + team + " shirt " + Integer.toHexString(shirt), seen);
    }
  }

  @Test
  public void theThreeTuneIdsNameTunesThatShip() throws Exception {
    for (String tune : new String[] { "menuMusic", "sirenMusic", "gameMusic" }) {
      // Game.i reads the static tune constant by reflection, and Java Sound parses the file; a
      // tick length above 0 means the tune has events.
      javax.sound.midi.Sequence seq = javax.sound.midi.MidiSystem.getSequence(
        GameCanvas.class.getResourceAsStream("/tune" + Game.i(tune) + ".mid"));
      assertTrue(tune, seq.getTickLength() > 0);
    }
  }

  @Test
  public void aMissingDataFileStopsTheLoad() {
    try {
      // getResourceAsStream gives null here, and openFile names the file in its exception.
      new ResourceReader().openFile("/Lang9.tmr");
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("Lang9.tmr"));
    }
  }
}
