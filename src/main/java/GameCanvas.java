import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Full-screen canvas under MatchCanvas: it holds the game state that MatchCanvas reads and writes,
 * draws the bitmap font, the sprites and the pitch view, plays the tunes and lays out the touch
 * panel. Each frame goes to paintFrame, and everything drawn goes into that frame's Graphics in
 * call order.
 */
abstract class GameCanvas extends Canvas
{
  /** Size of a pitch tile in pixels; the view buffer is drawn in whole tiles. */
  private static final int TILE = 16;

  /**
   * 0 menus, 1 kick-off walk-in, 2 open play, 3 keeper restart, 4 and 5 corner, 6 throw-in, 7 free
   * kick, 8 penalty.
   */
  int gameState = 0;
  /** Menu screen on show, as MatchCanvas numbers them. */
  int screen = 0;
  /** True while the match waits behind the pause menu. */
  boolean paused = false;
  /** Frames counted down by MatchCanvas during the kick-off walk-in. */
  int timer = 0;
  /** Language in use; -1 until a language has been saved. */
  int langIndex = -1;
  /** The reader of the data files. */
  ResourceReader resources = new ResourceReader();

  /** Font image, the characters of each of its rows, and its metrics (see setScreen(0)). */
  Image fontImage;
  String[] fontChars;
  int[] fontMetrics;
  /** Per character code: x in fontImage, row y and width; width 0 means no glyph. */
  int[][] glyphTable;
  /** Height of a text line in pixels. */
  int lineHeight = 10;
  /** Game logo loaded with the menu assets. */
  Image logoImg;

  /**
   * Touch panel below the pitch view. topOffset is the panel's top (the canvas height when there
   * is no panel). The pad's left x is dpadX and its top, below topOffset, is dpadY.
   */
  int topOffset;
  int dpadX;
  int dpadY;
  int dpadSize;
  /** The two soft buttons: one column at softX, tops softY1 and softY2 below topOffset. */
  int softX;
  int softY1;
  int softY2;
  int softSize;
  /** The '#' and '5' buttons: one column at actionX, tops actionY1 and actionY2. */
  int actionX;
  int actionY1;
  int actionY2;
  int actionW;
  int actionH;
  /** Parts of the panel held down by a touch, drawn pressed. */
  boolean dpadLeft;
  boolean dpadUp;
  boolean dpadUpLeft;
  boolean dpadRight;
  boolean dpadUpRight;
  boolean dpadDown;
  boolean dpadDownLeft;
  boolean dpadDownRight;
  boolean softLeftDown;
  boolean softMenuDown;
  boolean actionDown;
  boolean selectDown;

  /** Graphics of the frame being painted; drawSprite and setCamera draw into it. */
  private Graphics frame;

  /** Sprite sources as ARGB pixels with their sizes, the kit colours set, and the drawn images. */
  private int[][] spritePixels = new int[100][];
  private int[] spriteW = new int[100];
  private int[] spriteH = new int[100];
  private int[][] spriteColors = new int[100][];
  private Image[] spriteImages = new Image[100];

  /** View buffer of the pitch and the tile it starts at; -1 when it must be drawn again. */
  private Image viewBuffer;
  private int bufferTileX = -1;
  private int bufferTileY = -1;

  /** The tune playing, or null. */
  private Player player;

  /** Makes the canvas full screen: MatchCanvas draws its own soft keys. */
  GameCanvas()
  {
    setFullScreenMode(true);
  }

  /** Draws one frame of the game. */
  public abstract void paintFrame(Graphics g);

  /** Hands the frame to paintFrame, then draws the touch panel during a match. */
  protected void paint(Graphics g)
  {
    layoutPanel();
    frame = g;
    paintFrame(g);
    if (topOffset < getHeight()) {
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      g.setClip(0, 0, getWidth(), getHeight());
      drawPanel(g);
    }
    frame = null;
  }

  /**
   * Sets topOffset and the panel geometry: the panel takes the bottom quarter of a match in play,
   * and the pause menu has the whole screen.
   */
  private void layoutPanel()
  {
    int w = getWidth();
    int h = getHeight() / 4;
    topOffset = hasPointerEvents() && gameState >= 1 && !paused ? getHeight() - h : getHeight();
    dpadX = 2;
    dpadY = 2;
    dpadSize = h - 4;
    softSize = h / 2 - 3;
    softX = dpadSize + 10;
    softY1 = 2;
    softY2 = h - softSize - 2;
    actionX = softX + softSize + 6;
    actionW = w - actionX - 2;
    actionH = softSize;
    actionY1 = softY1;
    actionY2 = softY2;
  }

  /** Draws the pad, the soft buttons and the action buttons, pressed parts lighter. */
  private void drawPanel(Graphics g)
  {
    g.setColor(0x202020);
    g.fillRect(0, topOffset, getWidth(), getHeight() - topOffset);
    int cx = dpadX + dpadSize / 2;
    int cy = topOffset + dpadY + dpadSize / 2;
    int s = dpadSize / 3;
    // The cells run from the top-left corner, row by row.
    boolean[] held = { dpadUpLeft, dpadUp, dpadUpRight, dpadLeft, false, dpadRight,
      dpadDownLeft, dpadDown, dpadDownRight };
    for (int i = 0; i < 9; i++) {
      g.setColor(held[i] ? 0xC0C0C0 : 0x606060);
      g.fillRect(cx - s * 3 / 2 + i % 3 * s + 1, cy - s * 3 / 2 + i / 3 * s + 1, s - 2, s - 2);
    }
    drawButton(g, softX, topOffset + softY1, softSize, softSize, softLeftDown, "L");
    drawButton(g, softX, topOffset + softY2, softSize, softSize, softMenuDown, "R");
    drawButton(g, actionX, topOffset + actionY1, actionW, actionH, actionDown, "#");
    drawButton(g, actionX, topOffset + actionY2, actionW, actionH, selectDown, "5");
  }

  /** Draws one panel button with its label centred. */
  private void drawButton(Graphics g, int x, int y, int w, int h, boolean down, String label)
  {
    g.setColor(down ? 0xC0C0C0 : 0x606060);
    g.fillRect(x, y, w, h);
    drawText(label, 12, x + w / 2, y + (h - lineHeight) / 2, -1, -1, g);
  }

  /**
   * Completes the glyph table once setScreen(0) has built it: the space becomes a blank glyph
   * and every other printable code with no glyph borrows the one of '?'.
   */
  final void initFont()
  {
    int[] space = glyphTable[' '];
    if (space[2] == 0) {
      space[0] = -1;
      space[2] = Math.max(2, lineHeight / 3);
    }
    for (int c = 33; c < 256; c++) {
      if (glyphTable[c][2] == 0 && c != 127) {
        glyphTable[c] = glyphTable['?'];
      }
    }
  }

  /** Width in pixels of text.substring(from, to) in the bitmap font. */
  final int textWidth(String text, int from, int to)
  {
    int w = 0;
    for (int i = from; i < to; i++) {
      w += glyphTable[text.charAt(i) & 255][2];
    }
    return w;
  }

  /**
   * Draws text with its top at y: anchor 12 centres it on x, any other anchor starts it at x.
   * maxW and maxH, when not -1, clip the text to that box.
   */
  final void drawText(String text, int anchor, int x, int y, int maxW, int maxH, Graphics g)
  {
    if (anchor == 12) {
      x -= textWidth(text, 0, text.length()) / 2;
    }
    if (maxW == -1 && maxH == -1) {
      drawGlyphs(text, x, y, g);
      return;
    }
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    g.clipRect(x, y, maxW == -1 ? cw : maxW, maxH == -1 ? ch : maxH);
    drawGlyphs(text, x, y, g);
    g.setClip(cx, cy, cw, ch);
  }

  /** Draws the glyphs of text one after the other from (x, y). */
  private void drawGlyphs(String text, int x, int y, Graphics g)
  {
    for (int i = 0; i < text.length(); i++) {
      int[] gl = glyphTable[text.charAt(i) & 255];
      if (gl[0] >= 0 && gl[2] > 0) {
        g.drawRegion(fontImage, gl[0], gl[1], gl[2], lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
      x += gl[2];
    }
  }

  /**
   * Draws text.substring(from, to), where -1 stands for the start or the end, with its top at y;
   * centred on x, ending at x (right), or starting at x; vCentre centres the line on y instead.
   */
  final void drawText(String text, int from, int to, boolean centred, boolean right, boolean vCentre, int x, int y, Graphics g)
  {
    String s = text.substring(from == -1 ? 0 : from, to == -1 ? text.length() : to);
    if (right) {
      x -= textWidth(s, 0, s.length());
    }
    drawText(s, centred ? 12 : 0, x, vCentre ? y - lineHeight / 2 : y, -1, -1, g);
  }

  /** Forgets every sprite: sources, colours and drawn images. */
  final void resetSpriteTable()
  {
    for (int i = 0; i < 100; i++) {
      spritePixels[i] = null;
      spriteColors[i] = null;
      spriteImages[i] = null;
    }
  }

  /** Loads a PNG block as sprite i. */
  final void loadSprite(byte[] png, int i)
  {
    Image img = Image.createImage(png, 0, png.length);
    int w = img.getWidth();
    int h = img.getHeight();
    int[] pixels = new int[w * h];
    img.getRGB(pixels, 0, w, 0, 0, w, h);
    spritePixels[i] = pixels;
    spriteW[i] = w;
    spriteH[i] = h;
    spriteImages[i] = null;
  }

  /** Loads a PNG block as sprite i and again every step sprites on, below limit. */
  final void loadSprite(byte[] png, int i, int limit, int step)
  {
    for (int k = i; k < limit; k += step) {
      loadSprite(png, k);
    }
  }

  /**
   * Gives sprite i its kit: the source's pure red pixels take the shirt colour and its pure blue
   * pixels the shorts colour.
   */
  final void setSpriteColors(int i, int r1, int g1, int b1, int r2, int g2, int b2)
  {
    spriteColors[i] = new int[] { 0xFF000000 | r1 << 16 | g1 << 8 | b1, 0xFF000000 | r2 << 16 | g2 << 8 | b2 };
    spriteImages[i] = null;
  }

  /** Drops the drawn sprite images; drawSprite makes them again from the sources. */
  final void clearSprites()
  {
    for (int i = 0; i < 100; i++) {
      spriteImages[i] = null;
    }
  }

  /**
   * Draws animation frame n (sprite n - 1) centred on x with its bottom at y + 4 in the frame
   * being painted. Returns -1, drawing nothing, when it lies outside the canvas, else 0.
   */
  final int drawSprite(int n, int x, int y)
  {
    int i = n - 1;
    if (i < 0 || i >= 100 || spritePixels[i] == null) {
      return 0;
    }
    int left = x - spriteW[i] / 2;
    int top = y + 4 - spriteH[i];
    if (left + spriteW[i] <= 0 || top + spriteH[i] <= 0 || left >= getWidth() || top >= getHeight()) {
      return -1;
    }
    if (spriteImages[i] == null) {
      int[] pixels = spritePixels[i];
      int[] colors = spriteColors[i];
      if (colors != null) {
        int[] tinted = new int[pixels.length];
        for (int k = 0; k < pixels.length; k++) {
          int p = pixels[k];
          tinted[k] = p == 0xFFFF0000 ? colors[0] : p == 0xFF0000FF ? colors[1] : p;
        }
        pixels = tinted;
      }
      spriteImages[i] = Image.createRGBImage(pixels, spriteW[i], spriteH[i], true);
    }
    frame.drawImage(spriteImages[i], left, top, Graphics.TOP | Graphics.LEFT);
    return 0;
  }

  /** Makes the view buffer w by h pixels; setCamera fills it in whole tiles. */
  final void resizeBuffer(int w, int h)
  {
    viewBuffer = Image.createImage(w, h);
    bufferTileX = -1;
  }

  /**
   * Draws the part of the pitch whose top-left corner is (x, y) in the frame being painted,
   * under everything drawn after it. The buffer is drawn again only when the view moves to
   * another tile.
   */
  final void setCamera(int x, int y)
  {
    if (viewBuffer == null) {
      resizeBuffer(getWidth() + TILE + 15 >> 4 << 4, getHeight() + TILE + 15 >> 4 << 4);
    }
    int tx = x >> 4;
    int ty = y >> 4;
    if (tx != bufferTileX || ty != bufferTileY) {
      bufferTileX = tx;
      bufferTileY = ty;
      Graphics b = viewBuffer.getGraphics();
      b.translate(-tx * TILE, -ty * TILE);
      drawPitch(b, tx * TILE, ty * TILE, viewBuffer.getWidth(), viewBuffer.getHeight());
    }
    frame.drawImage(viewBuffer, tx * TILE - x, ty * TILE - y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the placeholder pitch art in pitch coordinates: grass in bands, the touch and goal
   * lines at x 66..606 and y 81..751, the halfway line, the centre circle, the penalty areas and
   * the goals.
   */
  private void drawPitch(Graphics b, int x, int y, int w, int h)
  {
    for (int row = y; row < y + h; row += TILE) {
      b.setColor(row / 64 % 2 == 0 ? 0x2E8B3A : 0x34973F);
      b.fillRect(x, row, w, TILE);
    }
    b.setColor(0xFFFFFF);
    b.drawRect(66, 81, 540, 670);
    b.drawLine(66, 416, 606, 416);
    b.drawArc(276, 356, 120, 120, 0, 360);
    b.drawRect(221, 81, 230, 100);
    b.drawRect(221, 651, 230, 100);
    b.fillRect(334, 414, 5, 5);
    b.drawRect(306, 69, 60, 12);
    b.drawRect(306, 751, 60, 12);
  }

  /**
   * Plays a tune once (loops 1) or over and over (0 or -1), stopping the one before; a negative
   * tune only stops. Nothing plays while sound is off, and a device that cannot play stays silent.
   */
  final synchronized void playMusic(int tune, int loops)
  {
    if (player != null) {
      player.close();
      player = null;
    }
    if (tune < 0 || !GameSettings.soundOn) {
      return;
    }
    try {
      InputStream in = getClass().getResourceAsStream("/tune" + tune + ".mid");
      player = Manager.createPlayer(in, "audio/midi");
      player.setLoopCount(loops > 0 ? loops : -1);
      player.start();
    } catch (Exception e) {
      player = null;
    }
  }

  /** Reads the next int of the file the reader has open. */
  final int readInt() throws IOException
  {
    return resources.openStream().readInt();
  }
}
