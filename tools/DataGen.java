import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Makes the game's data files from the plain-text sources in data/: main.tmr, Lang0.tmr and
 * Lang1.tmr, the four formation tables, match.tmr, up.png, down.png and the tunes. Every item is
 * written as ResourceReader reads it: an int count, then the values. The art is plain
 * placeholder images; the font is rendered from a system font.
 * Usage: java tools/DataGen.java DATA_DIR OUT_DIR
 */
public class DataGen {
  /** Number of languages: data/lang0.txt, data/lang1.txt. */
  static final int LANGS = 2;

  static File dataDir;
  static File outDir;

  public static void main(String[] args) throws IOException {
    dataDir = new File(args[0]);
    outDir = new File(args[1]);
    outDir.mkdirs();
    List<int[]> teams = new ArrayList<>();
    for (String l : lines("teams.txt")) {
      String[] f = l.split("\\s+");
      int[] t = new int[17];
      for (int i = 0; i < 5; i++) t[i] = Integer.parseInt(f[i]);
      for (int k = 0; k < 4; k++) {
        int rgb = Integer.parseInt(f[5 + k], 16);
        t[5 + k * 3] = rgb >> 16;
        t[6 + k * 3] = rgb >> 8 & 255;
        t[7 + k * 3] = rgb & 255;
      }
      teams.add(t);
    }
    writeMain(teams);
    for (int i = 0; i < LANGS; i++) writeLang(i);
    writeFormations();
    writeMatch();
    Files.write(new File(outDir, "up.png").toPath(), png(plain(16, 12, 0xFFFFE000)));
    Files.write(new File(outDir, "down.png").toPath(), png(plain(16, 12, 0xFFFFE000)));
    writeTunes();
  }

  /** The lines of a source file, less comments and blank lines. */
  static List<String> lines(String name) throws IOException {
    List<String> out = new ArrayList<>();
    for (String l : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
      if (!l.startsWith("# ") && !l.trim().isEmpty()) out.add(l);
    }
    return out;
  }

  /** main.tmr: the menu images, the team tables, the tune ids, the skin, the font, the faces. */
  static void writeMain(List<int[]> teams) throws IOException {
    DataOutputStream o = open("main.tmr");
    block(o, png(plain(240, 320, 0xFF1E5A28)));   // intro
    block(o, png(plain(200, 48, 0xFF1A3A8C)));    // title
    block(o, png(plain(160, 96, 0xFFF0F0F0)));    // splash
    ints(o, new int[] { LANGS });
    o.writeInt(teams.size() * 12);
    for (int[] t : teams) for (int i = 5; i < 17; i++) o.writeShort(t[i]);
    byte[] formation = new byte[teams.size()];
    byte[] stats = new byte[teams.size() * 4];
    for (int i = 0; i < teams.size(); i++) {
      int[] t = teams.get(i);
      formation[i] = (byte) t[1];
      stats[i * 4] = (byte) t[0];
      for (int k = 1; k < 4; k++) stats[i * 4 + k] = (byte) t[k + 1];
    }
    block(o, formation);
    block(o, stats);
    o.writeInt(0);   // menu tune
    o.writeInt(1);   // goal siren
    o.writeInt(2);   // game tune
    block(o, png(plain(200, 22, 0xFF23407A)));    // row button
    block(o, png(plain(200, 22, 0xFFD08020)));    // row button, highlighted
    block(o, png(plain(230, 22, 0xFF2F5A9A)));    // row button with arrows
    block(o, png(plain(230, 22, 0xFFE09030)));    // with arrows, highlighted
    int[] skin = { 0xFF8090B0, 0xFF8090B0, 0xFF8090B0, 0xFF8090B0, 0xC0102040 };
    for (int c : skin) block(o, png(plain(8, 8, c)));
    int[] stars = { 0xFFFF1414, 0xFF14FF14, 0xFF1414FF, 0xFFFFFF09 };
    for (int c : stars) {
      BufferedImage star = plain(11, 10, 0);
      fill(star, 0, 0, 10, 10, c);
      block(o, png(star));
    }
    block(o, png(plain(240, 22, 0xFF101C40)));    // header bar
    block(o, png(plain(64, 20, 0xFF303030)));     // soft key, left
    block(o, png(plain(64, 20, 0xFF303030)));     // soft key, right
    block(o, png(plain(64, 32, 0xFF1A3A8C)));     // logo
    block(o, png(plain(56, 20, 0xFF202020)));     // clock
    writeFont(o);
    for (int[] t : teams) block(o, png(plain(18, 12, 0xFF000000 | t[5] << 16 | t[6] << 8 | t[7])));
    o.writeInt(1);
    o.close();
  }

  /**
   * The font image, fontChars and fontMetrics: codes 33..126 and 161..255 in rows of 32, white
   * with a black outline; each glyph is followed by its right edge in fontMetrics.
   */
  static void writeFont(DataOutputStream o) throws IOException {
    List<String> rows = new ArrayList<>();
    StringBuilder row = new StringBuilder();
    for (int c = 33; c < 256; c++) {
      if (c >= 127 && c <= 160) continue;
      row.append((char) c);
      if (row.length() == 32) {
        rows.add(row.toString());
        row.setLength(0);
      }
    }
    if (row.length() > 0) rows.add(row.toString());
    Font font = new Font("DejaVu Sans", Font.BOLD, 11);
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    FontMetrics fm = probe.createGraphics().getFontMetrics(font);
    int rowH = fm.getAscent() + fm.getDescent() + 2;
    int width = 1;
    for (String r : rows) {
      int w = 0;
      for (char c : r.toCharArray()) w += fm.charWidth(c) + 1;
      width = Math.max(width, w);
    }
    BufferedImage img = new BufferedImage(width, rowH * rows.size(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setFont(font);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    List<Integer> metrics = new ArrayList<>();
    metrics.add(0);
    metrics.add(rows.size());
    metrics.add(0);
    metrics.add(rowH - 1);
    for (int r = 0; r < rows.size(); r++) {
      int x = 0;
      int base = r * rowH + 1 + fm.getAscent();
      for (char c : rows.get(r).toCharArray()) {
        String s = String.valueOf(c);
        g.setColor(Color.BLACK);
        for (int dx = -1; dx <= 1; dx++)
          for (int dy = -1; dy <= 1; dy++) g.drawString(s, x + 1 + dx, base + dy);
        g.setColor(Color.WHITE);
        g.drawString(s, x + 1, base);
        x += fm.charWidth(c) + 1;
        metrics.add(x - 1);
      }
    }
    block(o, png(img));
    strings(o, rows);
    int[] m = new int[metrics.size()];
    for (int i = 0; i < m.length; i++) m[i] = metrics.get(i);
    ints(o, m);
  }

  /** Lang<n>.tmr: the menu strings, the info page, the about page and the team names. */
  static void writeLang(int n) throws IOException {
    List<List<String>> parts = new ArrayList<>();
    List<String> strings = new ArrayList<>();
    for (String l : lines("lang" + n + ".txt")) {
      if (l.startsWith("[")) {
        parts.add(new ArrayList<>());
        continue;
      }
      parts.get(parts.size() - 1).add(l);
    }
    for (String l : parts.get(0)) {
      int sp = l.indexOf(' ');
      int idx = Integer.parseInt(l.substring(0, sp));
      while (strings.size() <= idx) strings.add("");
      strings.set(idx, l.substring(sp + 1));
    }
    DataOutputStream o = open("Lang" + n + ".tmr");
    strings(o, strings);
    for (int i = 1; i < 4; i++) strings(o, parts.get(i));
    o.close();
  }

  /**
   * 442.tmr and the others: 880 shorts of (x, y) places in table space, 20 a block. Blocks 0..11
   * a loose ball, 12..23 the other team on the ball, 24..35 this team on the ball, one a zone of
   * the ball; then the kick-offs (720 not kicking, 740 kicking), the corners (760 / 780 side 1
   * with / without the ball, 800 / 820 side 0) and the other restarts (840 without, 860 with).
   */
  static void writeFormations() throws IOException {
    List<String> src = lines("formations.txt");
    int[] attack = numbers(src.get(4), 1);
    int[] defend = numbers(src.get(5), 1);
    for (int f = 0; f < 4; f++) {
      String[] words = src.get(f).split("\\s+");
      int[] base = numbers(src.get(f), 1);
      int taker = Integer.parseInt(words[words.length - 1]);
      short[] t = new short[880];
      int[] shift = { 0, 50, -50 };
      for (int mode = 0; mode < 3; mode++) {
        for (int z = 0; z < 12; z++) {
          int bx = (z % 3 * 224 + 112 - 66) * 544 / 540 + 40;
          int by = (z / 3 * 208 + 104 - 81) * 640 / 670 + 40;
          for (int i = 0; i < 10; i++) {
            int x = base[i * 2] + (bx - 312) * 45 / 100;
            int y = base[i * 2 + 1] + (by - 360) * 55 / 100 + shift[mode];
            if (mode == 2 && base[i * 2 + 1] < 420) y -= 30;
            put(t, mode * 240 + z * 20 + i * 2, x, y);
          }
        }
      }
      for (int i = 0; i < 10; i++) {
        int x = base[i * 2];
        int y = base[i * 2 + 1];
        put(t, 720 + i * 2, x, Math.max(y + 30, 420));
        put(t, 740 + i * 2, x, Math.max(y + 20, 400));
        put(t, 840 + i * 2, x, Math.min(y + 20, 570));
        put(t, 860 + i * 2, x, y - 20);
      }
      put(t, 740 + 16, 298, 372);
      put(t, 740 + 18, 330, 380);
      corner(t, 760, attack, 0, 44, 44, false);
      corner(t, 780, defend, -1, 0, 0, false);
      corner(t, 800, attack, taker, 580, 44, true);
      corner(t, 820, defend, -1, 0, 0, true);
      DataOutputStream o = open(words[0] + ".tmr");
      o.writeInt(t.length);
      for (short s : t) o.writeShort(s);
      o.close();
    }
  }

  /** One corner layout at offset: the taker (if any) at (fx, fy), the others from places. */
  static void corner(short[] t, int offset, int[] places, int taker, int fx, int fy, boolean mirror) {
    int k = 0;
    for (int i = 0; i < 10; i++) {
      if (i == taker) {
        put(t, offset + i * 2, fx, fy);
        continue;
      }
      int p = Math.min(k++, places.length / 2 - 1);
      int x = places[p * 2];
      put(t, offset + i * 2, mirror ? 624 - x : x, places[p * 2 + 1]);
    }
  }

  /** Stores (x, y) at offset, kept inside the table space. */
  static void put(short[] t, int offset, int x, int y) {
    t[offset] = (short) Math.max(44, Math.min(580, x));
    t[offset + 1] = (short) Math.max(44, Math.min(676, y));
  }

  /** The whole numbers of a line, from its word first on, up to the first word that is not one. */
  static int[] numbers(String line, int first) {
    String[] w = line.split("\\s+");
    List<Integer> out = new ArrayList<>();
    for (int i = first; i < w.length && w[i].matches("-?\\d+"); i++) out.add(Integer.parseInt(w[i]));
    int[] a = new int[out.size()];
    for (int i = 0; i < a.length; i++) a[i] = out.get(i);
    return a;
  }

  /**
   * match.tmr: 32 player frames (1..8 standing, 9..24 running, 25..32 tackling, in the eight
   * directions) with the shirt in pure red and the shorts in pure blue for the kit colours; then
   * the ball, the rolling ball, the shadow and a spare.
   */
  static void writeMatch() throws IOException {
    DataOutputStream o = open("match.tmr");
    for (int f = 0; f < 32; f++) {
      BufferedImage img;
      if (f >= 24) {
        img = plain(14, 8, 0xFFFF0000);
        fill(img, 9, 0, 5, 8, 0xFF0000FF);
      } else {
        img = plain(8, 14, 0xFFFF0000);
        int legs = f >= 8 && f % 2 == 1 ? 1 : 0;
        fill(img, 0, 8 + legs, 8, 6 - legs, 0xFF0000FF);
      }
      block(o, png(img));
    }
    block(o, png(plain(6, 6, 0xFFFFFFFF)));
    block(o, png(plain(6, 6, 0xFFD0D0D0)));
    block(o, png(plain(6, 3, 0x80000000)));
    block(o, png(plain(6, 3, 0x80000000)));
    o.close();
  }

  /** tune<id>.mid: format-0 MIDI files of the notes in data/tunes.txt. */
  static void writeTunes() throws IOException {
    int id = 0;
    for (String l : lines("tunes.txt")) {
      String[] w = l.trim().split("\\s+");
      int beatMs = Integer.parseInt(w[0]);
      ByteArrayOutputStream track = new ByteArrayOutputStream();
      int tempo = beatMs * 1000;
      track.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo });
      track.write(new byte[] { 0, (byte) 0xC0, 80 });
      int rest = 0;
      for (int i = 1; i < w.length; i++) {
        String[] nl = w[i].split(":");
        int note = Integer.parseInt(nl[0]);
        int ticks = Integer.parseInt(nl[1]) * 96;
        if (note == 0) {
          rest += ticks;
          continue;
        }
        varLen(track, rest);
        track.write(new byte[] { (byte) 0x90, (byte) note, 100 });
        varLen(track, ticks);
        track.write(new byte[] { (byte) 0x80, (byte) note, 0 });
        rest = 0;
      }
      varLen(track, rest);
      track.write(new byte[] { (byte) 0xFF, 0x2F, 0 });
      DataOutputStream o = open("tune" + id++ + ".mid");
      o.writeBytes("MThd");
      o.writeInt(6);
      o.writeShort(0);
      o.writeShort(1);
      o.writeShort(96);
      o.writeBytes("MTrk");
      o.writeInt(track.size());
      track.writeTo(o);
      o.close();
    }
  }

  /** A MIDI variable-length quantity. */
  static void varLen(ByteArrayOutputStream out, int v) {
    int buf = v & 0x7F;
    while ((v >>= 7) > 0) buf = buf << 8 | 0x80 | v & 0x7F;
    while (true) {
      out.write(buf & 0xFF);
      if ((buf & 0x80) == 0) break;
      buf >>= 8;
    }
  }

  static DataOutputStream open(String name) throws IOException {
    return new DataOutputStream(new FileOutputStream(new File(outDir, name)));
  }

  static void block(DataOutputStream o, byte[] b) throws IOException {
    o.writeInt(b.length);
    o.write(b);
  }

  static void ints(DataOutputStream o, int[] v) throws IOException {
    o.writeInt(v.length);
    for (int x : v) o.writeInt(x);
  }

  static void strings(DataOutputStream o, List<String> v) throws IOException {
    o.writeInt(v.size());
    for (String s : v) o.writeUTF(s);
  }

  /** A w by h image of one ARGB colour. */
  static BufferedImage plain(int w, int h, int argb) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    fill(img, 0, 0, w, h, argb);
    return img;
  }

  static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
    for (int j = y; j < y + h; j++)
      for (int i = x; i < x + w; i++) img.setRGB(i, j, argb);
  }

  static byte[] png(BufferedImage img) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(img, "png", b);
    return b.toByteArray();
  }
}
