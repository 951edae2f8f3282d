/**
 * A rectangle of the screen that answers a touch: the key it sends on release and, for a menu
 * row, the row it highlights on press.
 */
final class TouchRegion
{
  /** The rectangle. */
  private int x;
  private int y;
  private int width;
  private int height;
  /** Key sent on release: 0 for fire, -998 and -999 for the soft keys, 52 and 54 for arrows. */
  private int key;
  /** Menu row of the region, or -1 when it has none. */
  private int index = -1;

  /** A region with no menu row. */
  TouchRegion(int x, int y, int width, int height, int key)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.key = key;
  }

  /** Gives the region its menu row. */
  void setIndex(int index)
  {
    this.index = index;
  }

  /** The region's menu row, below 0 when it has none. */
  int getIndex()
  {
    return index;
  }

  /** The key the region sends. */
  int getKey()
  {
    return key;
  }

  /** True when (px, py) lies inside the rectangle. */
  boolean contains(int px, int py)
  {
    return px >= x && py >= y && px < x + width && py < y + height;
  }
}
