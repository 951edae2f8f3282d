import javax.microedition.rms.RecordStore;

/**
 * The game's settings and the tournament save, kept in the MIDlet's record store "settings" as
 * one record: sound on, short periods, then the saved tournament bytes.
 */
final class GameSettings
{
  /** Name of the record store. */
  private static final String STORE = "settings";

  /** Music and sounds on. */
  static boolean soundOn = true;
  /** Periods of 150 s instead of 300 s. */
  static boolean shortPeriods = false;
  /** Set when a match ends or is abandoned, cleared when one starts. */
  static boolean freshStart = false;
  /** The tournament save written by MatchCanvas.saveGame, or null. */
  static byte[] savedData;

  /**
   * With true writes the settings and savedData to the record store and returns whether that
   * worked; with false reads them back and returns false when nothing is stored.
   */
  static boolean syncStore(boolean write)
  {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(STORE, write);
      if (write) {
        int n = savedData == null ? 0 : savedData.length;
        byte[] rec = new byte[2 + n];
        rec[0] = (byte)(soundOn ? 1 : 0);
        rec[1] = (byte)(shortPeriods ? 1 : 0);
        if (n > 0) System.arraycopy(savedData, 0, rec, 2, n);
        if (rs.getNumRecords() == 0) rs.addRecord(rec, 0, rec.length);
        else rs.setRecord(1, rec, 0, rec.length);
        return true;
      }
      if (rs.getNumRecords() == 0) return false;
      byte[] rec = rs.getRecord(1);
      soundOn = rec[0] != 0;
      shortPeriods = rec[1] != 0;
      savedData = new byte[rec.length - 2];
      System.arraycopy(rec, 2, savedData, 0, savedData.length);
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      if (rs != null) {
        try {
          rs.closeRecordStore();
        } catch (Exception e) {
        }
      }
    }
  }
}
