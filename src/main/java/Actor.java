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

  public Actor(int[][] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.kind = paramInt2;
    this.extra = paramInt4;
    this.cells = new int[paramInt1];
    for (int i = 0; i < this.cells.length; i++) {
      this.cells[i] = (paramArrayOfInt[i][0] << 16 | paramArrayOfInt[i][1]);
    }
    this.height = paramInt3;

    readTrailer();
  }

  public Actor(int[][] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3, int paramInt4, short paramShort, int paramInt5)
  {
    this.kind = 1;
    this.width = paramInt2;
    this.imageId = paramShort;
    if (this.imageId > -1) {
      this.image = GameCanvas.loadImage(this.imageId);
    }
    this.flags = paramInt5;
    this.extra = paramInt4;
    this.cells = new int[paramInt1];
    for (int i = 0; i < this.cells.length; i++) {
      this.cells[i] = (paramArrayOfInt[i][0] << 16 | paramArrayOfInt[i][1]);
    }
    this.height = paramInt3;

    readTrailer();
  }

  public Actor(int paramInt)
  {
    this.kind = 3;
    this.cells = new int[paramInt + 2];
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

  public static final String getText(int paramInt) {
    return GameScreen.texts[((paramInt & 0x7FFF0000) >> 16)];
  }

  public static final int getTextIndex(int paramInt) {
    return (paramInt & 0x7FFF0000) >> 16;
  }

  public static final int getValueBits(int paramInt) {
    return paramInt & 0x7FFF;
  }
}
