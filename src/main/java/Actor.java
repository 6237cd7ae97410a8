/*
 * Holds a packed list of int cells, each pairing a text index in the upper half with a value in
 * the lower 15 bits, built by one of three constructors that differ in which extra fields they
 * set. Every constructor ends with readTrailer, which copies the last two cells into tagA and
 * tagB, and the static helpers unpack a cell and look its text up in GameScreen.texts.
 */
import javax.microedition.lcdui.Image;

public final class Actor
  implements Renderable
{
  public int[] cells;
  public String label;
  public String description;
  public int tagA, tagB;
  public int kind;
  public int width;
  public int offsetX;
  public int flags;
  public static int counter;
  public short imageId;
  public int height, extra;
  public Image image;

  /**
   * Copies the first count entry pairs into cells; entries must hold at least count rows, and
   * count must be at least 2 or readTrailer throws.
   */
  public Actor(int[][] entries, int count, int kind, int titleText, int extra)
  {
    this.kind = kind;
    this.extra = extra;
    this.cells = new int[count];
    for (int i = 0; i < this.cells.length; i++) {
      // For the pair {5, 7} the cell is 5 << 16 | 7 = 327687, from which getTextIndex returns 5
      // and getValueBits returns 7.
      this.cells[i] = (entries[i][0] << 16 | entries[i][1]);
    }
    this.height = titleText;

    readTrailer();
  }

  /**
   * Fixes kind at 1, keeps pageKind in width and rows in flags; an image is loaded only when
   * imageId is zero or more.
   */
  public Actor(int[][] entries, int count, int pageKind, int titleText, int extra, short imageId, int rows)
  {
    this.kind = 1;
    this.width = pageKind;
    this.imageId = imageId;
    if (this.imageId > -1) {
      this.image = GameCanvas.loadImage(this.imageId);
    }
    this.flags = rows;
    this.extra = extra;
    this.cells = new int[count];
    for (int i = 0; i < this.cells.length; i++) {
      this.cells[i] = (entries[i][0] << 16 | entries[i][1]);
    }
    this.height = titleText;

    readTrailer();
  }

  /**
   * Builds languages + 2 cells with text index 0 and value bits 300, 301 and so on, then
   * overwrites the last two with fixed trailer values.
   */
  public Actor(int languages)
  {
    this.kind = 3;
    this.cells = new int[languages + 2];
    for (int i = 0; i < this.cells.length; i++) {
      this.cells[i] = (0 | 300 + i);
    }
    this.cells[(this.cells.length - 2)] = 24182785;
    this.cells[(this.cells.length - 1)] = 24051714;

    readTrailer();
  }

  public final void readTrailer() {
    this.tagA = this.cells[(this.cells.length - 2)];
    this.tagB = this.cells[(this.cells.length - 1)];
  }

  public static final String getText(int cell) {
    // The mask drops the sign bit, so the index is bits 16 to 30 (0 to 32767); texts must already
    // be loaded.
    return GameScreen.texts[((cell & 0x7FFF0000) >> 16)];
  }

  public static final int getTextIndex(int cell) {
    return (cell & 0x7FFF0000) >> 16;
  }

  public static final int getValueBits(int cell) {
    return cell & 0x7FFF;
  }
}
