import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts USoccer in MicroEmulator's headless host as the README's command does
 * (240 x 320, file record store under this JVM's user.home), then drives the canvas through its
 * own key and pointer handlers and reads the game's state back by reflection.
 */
final class Game {
  static MatchCanvas canvas;

  /** Starts the game; with fresh true the record store is emptied first. */
  static MatchCanvas start(boolean fresh) {
    if (fresh) delete(new File(System.getProperty("user.home"), ".microemulator"));
    MatchCanvas old = canvas;
    Headless.main(new String[] { "--rms", "file", "--resizableDevice", "240", "320",
      "--appclassloader", "system", "USoccer" });
    waitFor(() -> current() instanceof MatchCanvas && current() != old, 10000);
    canvas = (MatchCanvas) current();
    return canvas;
  }

  /** Starts the game and skips the splash screens to the main menu. */
  static MatchCanvas toMainMenu() {
    start(true);
    menu();
    return canvas;
  }

  /** Leaves whatever is on (a match included) for the main menu at its first row. */
  static void menu() {
    set("paused", true);
    sleep(250);
    set("gameState", 0);
    set("screen", 1);
    set("menuIndex", 1);
    set("menuFirst", 1);
    set("matchOver", false);
    set("pendingAction", 0);
    set("actionCode", 0);
    set("paused", false);
    sleep(150);
  }

  static Object current() {
    MIDlet m = MIDletBridge.getCurrentMIDlet();
    return m == null ? null : Display.getDisplay(m).getCurrent();
  }

  static void delete(File f) {
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) delete(k);
    f.delete();
  }

  /** Presses and releases a key, then waits for the game loop to take it. */
  static void key(int code) {
    canvas.keyPressed(code);
    canvas.keyReleased(code);
    waitFor(() -> i("pendingAction") == 0, 2000);
    sleep(150);
  }

  /** A tap: press and release at one point. */
  static void tap(int x, int y) {
    canvas.pointerPressed(x, y);
    canvas.pointerReleased(x, y);
    waitFor(() -> i("pendingAction") == 0, 2000);
    sleep(150);
  }

  static boolean waitFor(BooleanSupplier cond, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      if (cond.getAsBoolean()) return true;
      sleep(20);
    }
    return cond.getAsBoolean();
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  static Field field(String name) {
    for (Class<?> c = MatchCanvas.class; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new IllegalArgumentException(name);
  }

  static Object get(String name) {
    try {
      return field(name).get(canvas);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  static int i(String name) {
    return ((Number) get(name)).intValue();
  }

  static boolean b(String name) {
    return (Boolean) get(name);
  }

  static void set(String name, Object value) {
    try {
      field(name).set(canvas, value);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /** Calls one of MatchCanvas's own methods by name. */
  static Object call(String name, Object... args) {
    for (Method m : MatchCanvas.class.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        try {
          m.setAccessible(true);
          return m.invoke(canvas, args);
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e);
        }
      }
    }
    throw new IllegalArgumentException(name);
  }

  /** Actor record n (0..21 players, 22 the ball). */
  static int[] actor(int n) {
    return (int[]) ((java.util.Vector<?>) get("actors")).elementAt(n);
  }

  /** Runs code while the game loop holds the match still (paused), then lets it run again. */
  static void still(Runnable r) {
    set("paused", true);
    sleep(250);
    r.run();
    set("paused", false);
  }

  /** From the main menu: single match, team a against team b, up to open play. */
  static void startMatch(int a, int b) {
    set("menuIndex", 3);
    key(-5);
    set("teamIdx", new int[] { a, b });
    key(-6);
    ((int[]) get("teamIdx"))[1] = b;
    key(-6);
    waitFor(() -> i("gameState") >= 1, 5000);
    snap();
  }

  /** From a fixture screen: plays the match and ends it home - 0, up to the group table. */
  static void winFixture(int home) {
    key(-5);
    waitFor(() -> i("gameState") >= 1, 3000);
    still(() -> {
      set("score", new int[] { home, 0 });
      set("matchOver", true);
      set("showMessage", false);
    });
    waitFor(() -> i("screen") == 7, 3000);
  }

  /** Runs the clock out with the ball loose in the lower half, where a period may end. */
  static void endPeriod() {
    int period = i("periodNo");
    still(() -> {
      set("matchTimeMs", (long) i("matchLengthMs") + 500);
      set("activeIdx", 255);
      actor(22)[2] = 600 << 16;
      actor(22)[8] = 0;
    });
    org.junit.Assert.assertTrue("the period ends", waitFor(() -> i("periodNo") != period, 3000));
  }

  /** Ends a kick-off walk-in at once with the left soft key, as a player may. */
  static void snap() {
    waitFor(() -> i("gameState") == 1 && i("timer") > 0, 3000);
    key(-6);
    waitFor(() -> i("gameState") == 2, 5000);
  }
}
