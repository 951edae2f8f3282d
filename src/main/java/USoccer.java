import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts: it makes the game canvas, loads its assets, opens the start-up
 * settings screen and runs the game loop on its own thread.
 */
public final class USoccer extends MIDlet
{
  /** The one game canvas, kept across pauseApp. */
  private MatchCanvas canvas;

  /**
   * On the first start loads the menu assets and the match sprites that the team pickers show,
   * opens screen 15 and starts the game loop; later starts show the same canvas again.
   */
  protected void startApp()
  {
    if (canvas == null) {
      canvas = new MatchCanvas(this);
      canvas.setScreen(0);
      canvas.setScreen(1);
      canvas.screen = 15;
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    } else {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  /** The canvas pauses a match itself when it is hidden. */
  protected void pauseApp()
  {
  }

  /** Stores the settings and ends the MIDlet, so that the host closes it. */
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {
    GameSettings.syncStore(true);
    notifyDestroyed();
  }
}
