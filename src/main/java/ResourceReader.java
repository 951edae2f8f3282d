import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's data files (.tmr) item by item. Each item is a big-endian int count followed
 * by that many values: bytes for a block or a byte table, ints, shorts, or strings in modified
 * UTF-8. A file that is missing or cut short stops the caller with a RuntimeException.
 */
final class ResourceReader
{
  /** Size of the pitch in pixels, the bounds of the camera. */
  int mapWidth = 672;
  int mapHeight = 832;

  /** The file being read, or null. */
  private DataInputStream in;
  /** Time the last pause call returned. */
  private long lastPause = System.currentTimeMillis();

  /** Opens a file from the application's resources; a leading slash is optional. */
  void openFile(String name)
  {
    close();
    InputStream s = getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    if (s == null) {
      throw new RuntimeException("missing resource " + name);
    }
    in = new DataInputStream(s);
  }

  /** The next block: its bytes, such as a PNG image. */
  byte[] readBlock()
  {
    try {
      byte[] b = new byte[in.readInt()];
      in.readFully(b);
      return b;
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** The next byte table. */
  byte[] readByteTable()
  {
    return readBlock();
  }

  /** The next int table. */
  int[] readIntTable()
  {
    try {
      int[] t = new int[in.readInt()];
      for (int i = 0; i < t.length; i++) {
        t[i] = in.readInt();
      }
      return t;
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** The next short table. */
  short[] readShortTable()
  {
    try {
      short[] t = new short[in.readInt()];
      for (int i = 0; i < t.length; i++) {
        t[i] = in.readShort();
      }
      return t;
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** The next string table. */
  String[] readStringTable()
  {
    try {
      String[] t = new String[in.readInt()];
      for (int i = 0; i < t.length; i++) {
        t[i] = in.readUTF();
      }
      return t;
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /** The stream of the open file, for reading plain values from it. */
  DataInputStream openStream()
  {
    return in;
  }

  /** Closes a stream from openStream; the reader then has no file open. */
  void closeStream(DataInputStream s)
  {
    if (s == null) {
      return;
    }
    try {
      s.close();
    } catch (IOException e) {
    }
    if (s == in) {
      in = null;
    }
  }

  /** Closes the open file, if any. */
  void close()
  {
    closeStream(in);
  }

  /**
   * Waits until ms milliseconds have passed since the last call returned, so that a loop pass
   * framed by pause(0) and pause(100) takes about 100 ms (never more than ms, should the clock go
   * back); pause(0) only marks the time.
   */
  void pause(long ms)
  {
    long wait = lastPause + ms - System.currentTimeMillis();
    if (wait > ms) {
      wait = ms;
    }
    if (wait > 0) {
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {
      }
    } else {
      Thread.yield();
    }
    lastPause = System.currentTimeMillis();
  }
}
